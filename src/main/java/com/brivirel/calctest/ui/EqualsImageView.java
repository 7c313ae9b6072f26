/*
 * An ImageView that, whenever its size changes, pads its top by half its new height before the
 * superclass runs, so the image is drawn only in the lower half.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EqualsImageView extends ImageView {

	public EqualsImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EqualsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EqualsImageView(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		setPadding(0, h/2, 0, 0);
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
