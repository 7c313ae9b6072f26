/*
 * Zero-key form of the curved button. It uses NonScalingZeroBackgroundDrawable for its pressed and
 * selected states and confines the label to the left half of its width. Like the equals key, it
 * extends CalcButton directly and skips CurvedCalcButton's resize and selection logic.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.NonScalingZeroBackgroundDrawable;

public class CurvedZeroCalcButton extends CalcButton {

    /**
     * Each constructor fills this after CalcButton's init has run. Only pressed and selected have
     * drawables, with pressed checked first, so an idle button shows no background.
     */
    private final StateListDrawable mStateListDrawable = new StateListDrawable();

    public CurvedZeroCalcButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingZeroBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingZeroBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        // The state list replaces any background set in the layout.
        setBackgroundDrawable(mStateListDrawable);
    }

    public CurvedZeroCalcButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingZeroBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingZeroBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        setBackgroundDrawable(mStateListDrawable);
    }

    public CurvedZeroCalcButton(Context context) {
        super(context);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingZeroBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingZeroBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        setBackgroundDrawable(mStateListDrawable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Text is 85% of the height in pixels, and the right padding is half the width. A 200x100
        // button gets 85px text laid out in its left 100px. Left, top and bottom padding are reset
        // to 0, overriding any the layout gave.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h * 0.85));

        // Keep the text within the left half of the button
        setPadding(0,0,w/2,0);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
