/*
 * Equals-key form of the curved button. It uses the same pressed/selected state list, built from
 * NonScalingEqualsBackgroundDrawable, and a smaller text size. It extends CalcButton directly, so
 * CurvedCalcButton's decimal-separator swap and setSelected filter do not apply here.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.NonScalingEqualsBackgroundDrawable;

public class CurvedEqualsCalcButton extends CalcButton {

    /**
     * Each constructor fills this only after super has run CalcButton's init. With no entry for
     * the default state, an idle button shows no background. Pressed is added first, so it takes
     * priority over selected.
     */
    private final StateListDrawable mStateListDrawable = new StateListDrawable();

    public CurvedEqualsCalcButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingEqualsBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingEqualsBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        // The state list replaces any background set in the layout.
        setBackgroundDrawable(mStateListDrawable);
    }

    public CurvedEqualsCalcButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingEqualsBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingEqualsBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        setBackgroundDrawable(mStateListDrawable);
    }

    public CurvedEqualsCalcButton(Context context) {
        super(context);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingEqualsBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingEqualsBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        setBackgroundDrawable(mStateListDrawable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Text is 42.5% of the height in pixels, truncated. A 100px-tall button gets 42px text, a
        // 60px one gets 25px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h * 0.425));
    
        
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
