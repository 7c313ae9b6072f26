/*
 * A LinearLayout whose three constructors each call the superclass constructor and then a private
 * setCustomHeight hook that has no statements, so it lays out like a plain LinearLayout.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class VerticalLine extends LinearLayout { 
    public VerticalLine(Context context, AttributeSet attrs, int defStyle) {     
        super(context, attrs, defStyle);
        setCustomHeight();
    } 

    public VerticalLine(Context context, AttributeSet attrs) {     
        super(context, attrs);
        setCustomHeight();
    } 

	public VerticalLine(Context context) {
        super(context);
        setCustomHeight();
    } 	

	private void setCustomHeight () {
	}

}
