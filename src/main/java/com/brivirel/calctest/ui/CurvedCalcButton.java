/*
 * Curved calculator button whose background is a state list of non-scaling drawables, used only
 * when the button is pressed or selected. On each resize a period or comma label is swapped for
 * the locale's decimal separator, and the text is sized from the height. setSelected is filtered
 * so the parent sees only real changes of state.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.NonScalingBackgroundDrawable;

import java.text.DecimalFormat;

public class CurvedCalcButton extends CalcButton {

    /**
     * Each constructor fills this after super has run CalcButton's init, since field initializers
     * run once super returns. It holds only pressed and selected entries, so nothing is drawn
     * behind the text in the default state. Pressed is added first and wins when both states
     * apply.
     */
    private final StateListDrawable mStateListDrawable = new StateListDrawable();

    public CurvedCalcButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        setBackgroundDrawable(mStateListDrawable);
    }

    public CurvedCalcButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        setBackgroundDrawable(mStateListDrawable);
    }

    public CurvedCalcButton(Context context) {
        super(context);
        mStateListDrawable.addState(new int[]{android.R.attr.state_pressed},
            new NonScalingBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_pressed));
        mStateListDrawable.addState(new int[]{android.R.attr.state_selected},
            new NonScalingBackgroundDrawable(CalcApplication.single(), this, R.drawable.btn_curved_selected));
        setBackgroundDrawable(mStateListDrawable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	DecimalFormat df = new DecimalFormat();
    	// new DecimalFormat() uses the default locale, so a "." label becomes "," where that
    	// locale writes decimals with a comma.
    	if(getText().equals(".") || getText().equals(","))
    		setText(""+ df.getDecimalFormatSymbols().getDecimalSeparator());
        // The size is in pixels. A 100px-tall brace button gets 70px text; any other curved button
        // gets 85px.
        if (this instanceof CurvedBraceCalcButton) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h * 0.70));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h * 0.85));
        }
        super.onSizeChanged(w, h, oldw, oldh);
    } 
    
    @Override
    public void setSelected(boolean selected){
    	// The condition reads as (selected == isSelected()) == false. So super runs only when the
    	// value differs from the current state, and repeated calls with the same value are
    	// dropped.
    	if(selected==isSelected()==false)
    		super.setSelected(selected);
    }
}
