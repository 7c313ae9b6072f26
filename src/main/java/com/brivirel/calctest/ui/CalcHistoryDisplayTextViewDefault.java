/*
 * History display variant with the fixed CALCNATIVE2 typeface that reports true from isDefault. It
 * rewrites each E to X and each e to Y before the text is shown. On resize it picks a text size
 * from three height/width bands and sets a right padding that grows with the height.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.CalcHistoryDisplay;
import com.brivirel.calculator.utils.FontManager;

public class CalcHistoryDisplayTextViewDefault extends CalcHistoryDisplay {
    public CalcHistoryDisplayTextViewDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, context);
    }

    private void init(AttributeSet attrs, Context context) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalcDisplay);
            if (isInEditMode() == false) {
                final Typeface tf = FontManager.single().CALCNATIVE2;
                if (tf != null) {
                    setTypeface(tf);
                }
            }
            a.recycle();
            
        }
        	    
    }
    
    @Override
    protected boolean isDefault() {
        return true;
    }
    @Override
    protected void setTextOut(SpannableStringBuilder text) {
    	// generalBuffer is the same object as text, so the caller's builder is changed in place.
    	// Each swap replaces one char with one char, so the length and the indices stay fixed
    	// during the loop. An empty builder skips the loop.
    	SpannableStringBuilder generalBuffer=text;
    	if(generalBuffer.length()>0) {
			for(int i=0; i<generalBuffer.length(); i++) {
				if((""+generalBuffer.charAt(i)).equals("E")) {
					generalBuffer.replace(i, i+1, "X");
				} else {
					if((""+generalBuffer.charAt(i)).equals("e")) {
						generalBuffer.replace(i, i+1, "Y");
					} 	
				}
			}         	
        }
        setText(generalBuffer);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	if(h<=30&&w<600){
    		// The smallest band applies when h<=30 with w<=280, or h<=26 with w<=415. For h=30,
    		// w=280 the size is 30*0.6/0.85*1.14, truncated to 24 scaled pixels. For h=30, w=400
    		// the case falls to the 1.24 factor and gives 26.
    		if (h <=30&&w<=280||h<=26&&w<=415) {
    			setTextSize((int)((h * 0.6)/0.85*1.14));
    		}else {
    			setTextSize((int)((h * 0.6)/0.85*1.24));
    		}
    		
    	}else {
    		setTextSize((int)(h * 0.6));
    	}        
        append("\u200B");       
        if(h<=30&&w<600){
            // h=30 gives a right padding of 4. Taller or wider views get 10% of the height, so
            // h=50 gives 5.
            setPadding(0, 0, (int) (h / 0.85 * 1.20 * 0.1), 0);
        }else {
        	setPadding(0, 0, (int) (h * 0.1), 0);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
