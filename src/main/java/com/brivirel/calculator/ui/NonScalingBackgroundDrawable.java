package com.brivirel.calculator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A drawable that fits its image into the view while keeping the image's aspect ratio
 */
public class NonScalingBackgroundDrawable extends Drawable {

	/**
	 * The view is always set, so draw() can skip edit mode; the image and context are set only
	 * outside edit mode, and draw() and the delegating methods use the image.
	 */
	private Drawable sourceImage_;
	private Context context_;
	private View view_;
	
	public NonScalingBackgroundDrawable(Context c, View imgView, int resourceId) {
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
			int paddedVerticalRoom = view_.getHeight();
			
			// Comparing aspect ratios picks the limiting side: a 200x100 image (2.0) in a 300x300
			// view (1.0) is wider, so scale = 300/200 = 1.5, giving 300x150.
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
			
			// The casts truncate, so the scaled size can fall up to a pixel short of the room.
			int scaled_width = (int)(scale*w);
			int scaled_height = (int)(scale*h);
			
			// Both paddings are the gap each side, so the image is centered: (300-150)/2 = 75
			// gives bounds (0, 75, 300, 225).
			int leftPadding = Math.abs(view_.getWidth() - scaled_width)/2;
			int topPadding = Math.abs(view_.getHeight() - scaled_height)/2;
	    			        
	           sourceImage_.setBounds(view_.getWidth() - scaled_width - leftPadding, view_.getHeight() - scaled_height - topPadding , view_.getWidth() - leftPadding, view_.getHeight() - topPadding);
	            sourceImage_.draw(canvas);
        }
    }

	/**
	 * Opacity, alpha and color filter all go straight to the source image.
	 */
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
