/*
 * A LinearLayout whose constructors each set its width to fill the parent and its height to the
 * intrinsic height of the horizontal_line drawable.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivirel.calculator.gp.R;

public class HorizontalLine extends LinearLayout { 
    public HorizontalLine(Context context, AttributeSet attrs, int defStyle) {     
        super(context, attrs, defStyle);
        setCustomHeight();
    } 

    public HorizontalLine(Context context, AttributeSet attrs) {     
        super(context, attrs);
        setCustomHeight();
    } 

	public HorizontalLine(Context context) {
        super(context);
        setCustomHeight();
    } 	

	private void setCustomHeight () {
		Drawable d = getResources().getDrawable(R.drawable.horizontal_line);
        // If the drawable has no intrinsic height, getIntrinsicHeight returns -1, which equals
        // FILL_PARENT, so the line would fill the parent's height.
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, d.getIntrinsicHeight()));
        invalidate();
	}

}
