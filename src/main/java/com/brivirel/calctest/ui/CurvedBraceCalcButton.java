/*
 * Curved button with no behaviour of its own. CurvedCalcButton checks for this type in
 * onSizeChanged and sizes its text to 70% of the height instead of 85%.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.util.AttributeSet;

public class CurvedBraceCalcButton extends CurvedCalcButton {
    public CurvedBraceCalcButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CurvedBraceCalcButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurvedBraceCalcButton(Context context) {
        super(context);
    }
}
