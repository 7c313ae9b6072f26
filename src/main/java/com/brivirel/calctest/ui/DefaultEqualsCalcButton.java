/*
 * Sets a calculator button's text to a quarter of its height and pads its top by half that height,
 * so the label sits in the lower half.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class DefaultEqualsCalcButton extends CalcButton {

	public DefaultEqualsCalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DefaultEqualsCalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DefaultEqualsCalcButton(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.25*h));
		// Integer division: a 101 px tall button gets 50 px of top padding.
		setPadding(0, h/2, 0, 0);
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
