/*
 * Extends the shared calculator button so that XML attributes can give it a view id and a font,
 * and so its label can switch between two values. Each constructor lets the parent build first,
 * then init reads the styled attributes. secondStateChanged swaps the label between the inherited
 * funcValue and funcValue2.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.utils.FontManager;

public class CalcButton extends com.brivirel.calculator.ui.CalcButton {
	public CalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}

	public CalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, context);
	}

	public CalcButton(Context context) {
		super(context);
		// With no attribute set, init has nothing to read, so the id and typeface stay as the
		// parent left them.
		init(null, context);
	}

    private void init(AttributeSet attrs, Context context) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalcButton);
            // -1 marks the attribute as absent, which keeps the current id. Any other value
            // replaces it.
            final int id = a.getInt(R.styleable.CalcButton_id, -1);
            if (id != -1) {
                setId(id);
            }
            // The layout editor preview skips font loading. A null typeface leaves the inherited
            // one in place.
            if (isInEditMode() == false) {
                final Typeface tf = FontManager.single().getFont(a.getString(R.styleable.CalcButton_font));
                if (tf != null) {
                    setTypeface(tf);
                }
            }
            // The TypedArray must be recycled once read and must not be touched afterwards.
            a.recycle();
        }
    }

	   public void secondStateChanged(boolean panelState) {
	        if (panelState) {
	            setText(funcValue2);
	        } else {
	            setText(funcValue);
	        }
	    }

}
