/*
 * A LinearLayout whose constructors each give it a fixed background and layout params that fill
 * the parent's width and take the intrinsic height of a second drawable. Its own drawing is done
 * on a canvas rotated 45 degrees about the view's centre.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivirel.calculator.gp.R;

public class HeaderCurvedLayout extends LinearLayout { 
    public HeaderCurvedLayout(Context context, AttributeSet attrs, int defStyle) {     
        super(context, attrs, defStyle);
        setCustomHeight();
    } 
    
    public HeaderCurvedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomHeight();
    }

    public HeaderCurvedLayout(Context context) {
        super(context);
        setCustomHeight();
    }

	private void setCustomHeight() {
		setBackgroundResource(R.drawable.bg_bottom_panel_curve_header);
		Drawable d = getResources().getDrawable(R.drawable.bg_tiled_curved_header);
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, d.getIntrinsicHeight()));
        invalidate();		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    // The save/restore pair keeps the rotation from carrying over into later drawing on the
	    // same canvas.
	    canvas.save();
	     canvas.rotate(45, this.getWidth()/2, this.getHeight()/2);
	     super.onDraw(canvas);
	     canvas.restore();
	}    
    
    
}
