/*
 * Draws a resource image scaled by one factor to fit the whole view and centred vertically.
 * Horizontally it is centred in the view's left half when its scaled width fits there, or placed
 * at the left edge when it doesn't. The image and context are loaded only outside edit mode, where
 * draw() does nothing; opacity, alpha and color filter go straight to the image.
 */
package com.brivirel.calculator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A drawable that fits its image into the view while keeping the image's aspect ratio,
 * shifted towards the left half of the view
 */
public class NonScalingZeroBackgroundDrawable extends Drawable {

	private Drawable sourceImage_;
	private Context context_;
	private View view_;
	
	public NonScalingZeroBackgroundDrawable(Context c, View imgView, int resourceId) {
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
			int topPadding = Math.abs(view_.getHeight() - scaled_height)/2;
		
			// Negative when the scaled image is wider than half the view; the check below clamps
			// it to zero so the image starts at the left edge.
			int additionalPadding =((view_.getWidth()/2)-scaled_width)/2;
			if ((view_.getWidth()/2-scaled_width)<0){
				additionalPadding = 0;
			} 
		
	        // Subtracting leftPadding twice brings the left edge to about 0, then
	        // additionalPadding shifts it right: with a 400×100 view and a 50×50 image, scale is
	        // 2, leftPadding 150, additionalPadding 50, giving bounds 50,0,150,100.
	        sourceImage_.setBounds(view_.getWidth() - scaled_width - leftPadding*2+additionalPadding, view_.getHeight() - scaled_height - topPadding , view_.getWidth() - leftPadding*2 +additionalPadding, view_.getHeight() - topPadding);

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
