/*
 * On each size change, sets the Zero key's text to 45 percent of its height and pads the right
 * side by half the width, so the text centres within the left half.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Zero button of the Modern skin; it is two keys wide and keeps its text in the left half.
 */
public class ModernZeroCalcButton extends CalcButton {

	public ModernZeroCalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ModernZeroCalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModernZeroCalcButton(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.45*h));
		// For a button of 300 by 100 px the text is 45 px and the right padding is 150, leaving
		// 150 px for the text.
		setPadding(0, 0, w/2, 0);
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
