/*
 * Draws a resource image scaled by one factor so it fits inside the view's full width and half its
 * height. It is centred horizontally, with its bottom edge at about three quarters of the view's
 * height. The view is always kept, while the context and image are loaded only outside edit mode,
 * where draw() also does nothing; opacity, alpha and color filter go straight to the image.
 */
package com.brivirel.calculator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A drawable that fits its image into half the view's height while keeping the image's aspect ratio
 */
public class NonScalingEqualsBackgroundDrawable extends Drawable {

	private Drawable sourceImage_;
	private Context context_;
	private View view_;
	
	public NonScalingEqualsBackgroundDrawable(Context c, View imgView, int resourceId) {
        view_ = imgView;
        if (!imgView.isInEditMode()) {

	        context_ = c;
	        sourceImage_ = context_.getResources().getDrawable(resourceId);
        }
	}
	
    @Override
    public void draw(Canvas canvas) {

        if (!view_.isInEditMode()) {
			int w = sourceImage_.getIntrinsicWidth();
			int h = sourceImage_.getIntrinsicHeight();
			
			int paddedHorizontalRoom = view_.getWidth();
			int paddedVerticalRoom = view_.getHeight()/2;
			
			float intrinsic_aspect_ratio = (float)w/(float)h;
			float padded_canvas_aspect_ratio = (float)paddedHorizontalRoom/(float)paddedVerticalRoom;
			
			float scale;
			
			if (intrinsic_aspect_ratio > padded_canvas_aspect_ratio) {
				// horizontal letterbox, fill width
				scale = (float)paddedHorizontalRoom/(float)w;
			} else {
				// vertical letterbox, fill height
				scale = (float)paddedVerticalRoom/(float)h;
			}
			
			int scaled_width = (int)(scale*w);
			int scaled_height = (int)(scale*h);
			
			int leftPadding = Math.abs(view_.getWidth() - scaled_width)/2;
			int topPadding = Math.abs(view_.getHeight()/2 - scaled_height)/2;
			int additionalPadding= (view_.getHeight()-scaled_height )/2 ;
	
	        // The vertical terms reduce to top = 3H/4 − scaled_height and bottom = 3H/4: with a
	        // 200×400 view and a 100×100 image, the room is 200×200, scale is 2, and the bounds
	        // come out as 0,100,200,300.
	        sourceImage_.setBounds(view_.getWidth() - scaled_width - leftPadding, view_.getHeight()/2 - scaled_height - topPadding + additionalPadding, view_.getWidth() - leftPadding, view_.getHeight()/2 - topPadding + additionalPadding);
	        sourceImage_.draw(canvas);
        }
    }

	@Override
	public int getOpacity() {
		return sourceImage_.getOpacity();
	}

	@Override
	public void setAlpha(int alpha) {
		sourceImage_.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		sourceImage_.setColorFilter(cf);
	}
    
    
}
