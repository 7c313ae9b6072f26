/*
 * On each size change, sets the Equals key's text to a quarter of the button height in pixels and
 * clears its padding, then hands on to CalcButton.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Equals button of the Modern skin; it is two keys high, so its text takes a quarter of the height.
 */
public class ModernEqualsCalcButton extends CalcButton {

	public ModernEqualsCalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ModernEqualsCalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ModernEqualsCalcButton(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// For a height of 200 px the text is 50 px; the cast truncates, so 201 px also gives 50.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.25*h));
		setPadding(0, 0, 0, 0);
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
