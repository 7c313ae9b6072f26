/*
 * History display that scales its text size and right padding with the view height on each resize.
 * Short, narrow views (height at most 30, width under 600) get a larger factor. The zero-width
 * space appended in between changes the text without adding a visible character.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.CalcHistoryDisplay;
import com.brivirel.calculator.utils.FontManager;

public class CalcHistoryDisplayTextView extends CalcHistoryDisplay {
    public CalcHistoryDisplayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, context);
    }

    private void init(AttributeSet attrs, Context context) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalcDisplay);
            if (isInEditMode() == false) {

                final Typeface tf = FontManager.single().getFont(a.getString(R.styleable.CalcDisplay_display_font));

            }
            a.recycle();
            
        }
        	    
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // setTextSize without a unit takes scaled pixels. For h=30, w=500 it computes
        // 30*0.6/0.85*1.24 and truncates to 26. For h=50 it gives 30.
        if(h<=30&&w<600){
        	setTextSize((int)((h * 0.6)/0.85*1.24));
        }else {
        	setTextSize((int)(h * 0.6));
        }
        
        append("\u200B");
       
        if(h<=30&&w<600){
        	// The padding uses the same split. h=30 gives 30/0.85*1.20*0.1, truncated to 4; h=50
        	// gives 5.
        	setPadding(0, 0, (int) (h / 0.85 * 1.20 * 0.1), 0);
        }else {
        	setPadding(0, 0, (int) (h * 0.1), 0);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
