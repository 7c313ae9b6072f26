/*
 * Sizes a calculator button's label from its height on each size change, after swapping "." or ","
 * for the default locale's decimal separator. The screen's width plus height, read once in the
 * single-Context constructor, picks the fraction.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;

public class ModernCalcButton extends CalcButton {

	/**
	 * Keep their initial values, true and false, when the button is built from XML, so those
	 * buttons always use 0.54.
	 */
	private boolean fontsceale = true;
	private boolean fontsceale2 = false;

	public ModernCalcButton(Context context) {
		super(context);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		int diagonal = w + h;			
		if (diagonal > 1600) {
			fontsceale = false;
		} 

		// For example, 1080 by 1200 sums to 2280, clearing fontsceale and setting fontsceale2, so
		// a 100 px button gets 47 px text; 1080 by 1920 sums to 3000 and gets 45 px.
		if ((diagonal > 2000) && (diagonal < 2400)) {
			fontsceale2 = true;
		}		

	}	

	public ModernCalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ModernCalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		DecimalFormat df = new DecimalFormat();
        if (getText().equals(".") || getText().equals(",")) {
        	setText(df.getDecimalFormatSymbols().getDecimalSeparator()+"");
        }

		if (fontsceale) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.54*h));
		} else if (fontsceale2) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.47*h));
		} else {		
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.45*h));
		}		

		setPadding(0, 0, 0, 0);
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
