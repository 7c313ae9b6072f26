/*
 * Text label showing whether angles are measured in degrees or radians, drawn in a font named by
 * the display's XML attribute. The owner must call showMode to refresh both visibility and text
 * from the current orientation and the application's degree mode. Text size and left padding are
 * recomputed from the view height on every size change.
 */
package com.brivirel.calculator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.utils.FontManager;

public class CalcDegreeIndicator extends TextView {

    public CalcDegreeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, context);
    }

    public void showMode() {
        // It starts visible, so any orientation other than portrait, including landscape, leaves
        // it shown. Portrait uses INVISIBLE, which hides the label but keeps its layout space.
        int degreeModeVisibility = VISIBLE;
        Configuration configuration = getContext().getResources().getConfiguration();
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                degreeModeVisibility = INVISIBLE;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
        }

        setVisibility(degreeModeVisibility);

        CalcApplication.DegreeMode degreeMode = CalcApplication.single().getDegreeMode();
        // Any mode other than DEGREE is labelled as radians.
        if (degreeMode == CalcApplication.DegreeMode.DEGREE) {
            setText(R.string.indicatorDeg);
        } else {
            setText(R.string.indicatorRad);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Text is 60% and left padding 10% of the height, so a view 100 px tall gets 60 px text
        // and 10 px padding.
        int fontHeight = (int) (h * 0.60);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHeight);
        // A zero-width space is appended on every size change and adds no visible glyph.
        this.append("\u200B");
        this.setPadding((int) (h * 0.10), 0, 0, 0);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void init(AttributeSet attrs, Context context) {
        if (attrs != null) {
            // Reads the CalcDisplay styleable, not a CalcDegreeIndicator one.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CalcDisplay);
            if (!isInEditMode()) {
                String fontName = typedArray.getString(R.styleable.CalcDisplay_display_font);
                Typeface typeface = FontManager.single().getFont(fontName);
                // A null result from FontManager leaves the default typeface in place.
                if (typeface != null) {
                    setTypeface(typeface);
                }
            }

            typedArray.recycle();
        }
    }
}
