/*
 * Gives a calculator button a label whose pixel size is a quarter of the button's height,
 * recomputed on every size change before the superclass handles it; a 120 px tall button gets 30
 * px text.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class DefaultEqualsButton extends CalcButton {

	public DefaultEqualsButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DefaultEqualsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DefaultEqualsButton(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.25*h));
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
