/*
 * Display variant that always uses the CALCNATIVE2 typeface and rewrites formatted numbers before
 * showing them. showResult and showArgument both store an ungrouppedText copy formatted for
 * landscape, then format again for the current orient. They replace NaN with W, E with X and e
 * with Y before calling setText. Resizing follows the same 80%-of-height rule as the non-default
 * display.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.CalcDisplay;
import com.brivirel.calculator.utils.FontManager;

public class CalcDisplayTextViewDefault extends CalcDisplay{

 public CalcDisplayTextViewDefault(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(attrs, context);
	    }
 @Override
    public void showResult()    {
    	// ungrouppedText always uses the landscape orientation with a false fourth argument,
    	// whatever orient is. Only the displayed string follows orient.
    	ungrouppedText = formatNumber(expression.getResult(), Configuration.ORIENTATION_LANDSCAPE, true, false);
        String format = formatNumber(expression.getResult(), orient, true, true);
        if (format.contains("NaN")) {
            format = format.replace("NaN", "W");
        }
        // Example: a formatted 1.5E10 is shown as 1.5X10, and a lower-case e becomes Y in the next
        // step.
        if (format.contains("E")) {
            format = format.replace("E", "X");
        }
        if (format.contains("e")) {
            format = format.replace("e", "Y");
        }
        setText(format);
    }
 @Override
    public void showArgument() {
        ungrouppedText = formatNumber(expression.getDisplayedArgument(), Configuration.ORIENTATION_LANDSCAPE, true, false);
        // Unlike showResult, the displayed argument passes false as the third formatting argument.
        String format = formatNumber(expression.getDisplayedArgument(), orient, false, true);
        if (format.contains("NaN")) {
            format = format.replace("NaN", "W");
        }
        if (format.contains("E")) {
            format = format.replace("E", "X");
        }
        if (format.contains("e")) {
            format = format.replace("e", "Y");
        }
        setText(format);
    }
    
    private void init(AttributeSet attrs, Context context) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalcDisplay);
            if (isInEditMode() == false) {
                // The font comes from FontManager's fixed typeface, not from the display_font
                // attribute. A null value keeps the inherited typeface.
                final Typeface tf = FontManager.single().CALCNATIVE2;
                if (tf != null) {
                    setTypeface(tf);
                }
            }
            a.recycle();
        }
        setEllipsize(null);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Text is 80% of the height in pixels: a 50px-tall view gets 40px text.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h * 0.8));
        resetTextSize();
        append("\u200B");
        requestLayout();
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
