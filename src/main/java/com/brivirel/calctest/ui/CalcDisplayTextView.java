/*
 * Display view that takes its font from the display_font attribute. On every resize it sizes the
 * text to 80% of the view height before the parent handles the new size.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.CalcDisplay;
import com.brivirel.calculator.utils.FontManager;

public class CalcDisplayTextView extends CalcDisplay{

 public CalcDisplayTextView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(attrs, context);
	    }

    private void init(AttributeSet attrs, Context context) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalcDisplay);
            if (isInEditMode() == false) {
                final Typeface tf = FontManager.single().getFont(a.getString(R.styleable.CalcDisplay_display_font));
                if (tf != null) {
                    setTypeface(tf);
                }
            }
            a.recycle();
        }
        // With ellipsizing turned off, long values are not cut short with an ellipsis.
        setEllipsize(null);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is in raw pixels, so a 100px-tall view gets 80px text. The parent's
        // resetTextSize runs next. The appended zero-width space changes the text without adding a
        // visible character, and then a layout pass is requested.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h * 0.8));
        resetTextSize();
        append("\u200B");
        requestLayout();
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
