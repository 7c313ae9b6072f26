/*
 * Sizes the label of a calculator button from its height and pads its right side by half its
 * width, which pushes the label into the left half. The text fraction is 0.58 when mFromDefault
 * holds and 0.5 otherwise.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DefaultZeroCalcButton extends CalcButton {

	/**
	 * Set only by the boolean constructor, and cleared again when the screen's width plus height
	 * exceeds 1600 pixels.
	 */
	boolean mFromDefault = false;


	public DefaultZeroCalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DefaultZeroCalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DefaultZeroCalcButton(Context context, boolean from_default) {
		super(context);
		mFromDefault = from_default;
		if (from_default) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int w = metrics.widthPixels;
			int h = metrics.heightPixels;
			float diagonal = w + h;			
			if (diagonal > 1600) {
				mFromDefault = false;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		if (mFromDefault) {
			
			/*
			 * начало расчета размера (в процентах от высоты) шрифтов для кнопки нуля в дефолтных размерах
			 */
			
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.58*h));			

			/*
			 * конец расчета размера
			 */
			
		} else {
			
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.5*h));

		
		}
		// A 200 px wide button gets 100 px of right padding.
		setPadding(0, 0, w/2, 0);
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
