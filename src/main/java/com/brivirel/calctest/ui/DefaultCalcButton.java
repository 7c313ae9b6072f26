/*
 * Sizes a calculator button's label from the button's pixel height each time its size changes. A
 * label of "." or "," is first replaced by the default locale's decimal separator. mFromDefault
 * then picks one of two tables of fractions, and the label text picks the fraction within that
 * table.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;

public class DefaultCalcButton extends CalcButton {

	/**
	 * True only when built through the boolean constructor with true on a screen whose width plus
	 * height is at most 1600 pixels; the XML constructors leave it false, so those buttons use the
	 * second table.
	 */
	boolean mFromDefault = false;


	public DefaultCalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DefaultCalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DefaultCalcButton(Context context, boolean from_default) {
		super(context);
		mFromDefault = from_default;
		if (from_default) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int w = metrics.widthPixels;
			int h = metrics.heightPixels;
			float diagonal = w + h;			
			// For example, 480 by 800 sums to 1280 and keeps the first table, while 1080 by 1920
			// sums to 3000 and switches to the second.
			if (diagonal > 1600) {
				mFromDefault = false;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		DecimalFormat df = new DecimalFormat();
        if (getText().equals(".") || getText().equals(",")) {
        	setText(df.getDecimalFormatSymbols().getDecimalSeparator()+"");
        }
		
		if (mFromDefault) {
			
			/*
			 * начало расчета размера (в процентах от высоты) шрифтов для кнопок цифр в дефолтных размерах
			 */
			
			if (getText().equals("1\u00c3\u00b7") || getText().equals("1\u00f7")) {
				// Sizes are truncated to whole pixels: a 75 px tall button gets (int)(0.43*75) =
				// 32 px text.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.43*h));
			} else if (getText().equals("log") || getText().equals("ln") || getText().equals("log2")) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.52*h));
			} else if (getText().equals("\u00e2\u02c6\u0161") || getText().equals("cbrt")) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.62*h));
			} else {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.61*h));
			}

			/*
			 * конец расчета размера
			 */
			
		} else {
			
			setPadding(0, 0, 0, 2);
			
			if (getText().equals("2nd") || getText().equals("%") ||
					getText().equals("mc") || getText().equals("m+") ||
					getText().equals("m-") ||getText().equals("mr")) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.44*h));
				setPadding(0, 0, 0, 2);
			} else if (getText().equals(")") || getText().equals("(")) {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.4*h));
				setPadding(0, 0, 0, 2);
			} else {

				setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.5*h));
			}
		
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}

}
