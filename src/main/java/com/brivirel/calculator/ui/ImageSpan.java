/*
 * Draws a drawable resource scaled to a height derived from the text size, with a margin of one
 * tenth of the text size on each side. The constructor picks the target height from the screen
 * size, getDrawable loads and bounds the drawable and sets the margin, getSize adds both margins
 * to the base width, and draw shifts the image vertically. draw reads mDrawable's bounds, so
 * getDrawable must have run first.
 */
package com.brivirel.calculator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;

//class dedicated to render bitmaps in TextView
public class ImageSpan extends DynamicDrawableSpan {
	private Drawable mDrawable;
	private int mResourceId;
	private Context mContext;
	private String mSource;
	private float mTextSize;
	private float mMargin;
	private float mSpanHeight;
	private boolean mIsDefault;
	

	public ImageSpan(Context context, int resourceId, int alignement, float txtSize, boolean def ) {
		super(alignement);

		mTextSize = 0;
		mMargin = 0;
		mSpanHeight = 0;
		mIsDefault = false;
		
		mIsDefault = def;
		mContext = context;
		mResourceId = resourceId;
		mTextSize = txtSize;
		
		int w = context.getResources().getDisplayMetrics().widthPixels;
		int h = context.getResources().getDisplayMetrics().heightPixels;
		
		
		// Displays whose width plus height is at most 800 px get 1.2 times the text size; larger
		// ones get 0.85 times, so a text size of 60 gives 51.
		if ( (w + h)<=800)
			mSpanHeight = mTextSize*1.2f;
		else
			mSpanHeight = mTextSize*0.85f;

	}
	

	




	@Override
	public Drawable getDrawable() {

		
		try {
			mMargin = mTextSize/10;
			mDrawable = mContext.getResources().getDrawable(
					mResourceId);			 
						
		
			// Keeps the aspect ratio: a 40x80 drawable at a span height of 51 becomes 25 px wide.
			int iWidth = (int)(mDrawable.getIntrinsicWidth()*mSpanHeight/mDrawable.getIntrinsicHeight());
			  
			mDrawable.setBounds(0, 0, iWidth, (int)(mSpanHeight));
					
			
		} catch (Exception e) {
			Log.e("sms", "Unable to find resource: " + mResourceId);
		}
		
		

		return mDrawable;
	}

	
	/**
	 * Null font metrics mean the base class only reports the width.
	 */
	public int getSize() {
		return getSize(null, null, 0, 0, null);
	}

	  
	@Override   
	  public int getSize(Paint paint, CharSequence text,   
	                     int start, int end,  
	                     Paint.FontMetricsInt fm) {  
	    // mMargin is truncated to an int before doubling, so a margin of 5.5 adds 10.
	    return super.getSize(paint, text, start, end, fm) + (int)mMargin*2;  
	  }  
	  
	  public String getSource() {  
	    return mSource;  
	  }  
	  

	@Override
	  public void draw(Canvas canvas, CharSequence text,  
	                   int start, int end, float x,  
	                   int top, int y, int bottom, Paint paint) {  
	    canvas.save();  
	    
	    float transX = x + mMargin;  
	    
	    // Aligns the image's bottom with the line bottom. A zero offset is recomputed as
	    // bottom*5/4 minus the drawable height, plus 3 px on canvases whose width plus height is
	    // under 1600.
	    int transY = bottom - mDrawable.getBounds().bottom;  	    
	    
	    if (transY == 0)	    
	    {
	    	transY = bottom * 5/4 - mDrawable.getBounds().bottom;
	    	
	    	if (canvas.getHeight() + canvas.getWidth() < (800+800))
	    		transY += 3;
	    
	    }
	    
	    else
	    {
	    	if (canvas.getHeight() + canvas.getWidth() < (800+800))
	    		;

	    }
	    
	    	
	    		    	    			    
	    if (mVerticalAlignment == ALIGN_BASELINE)
	    	transY -= paint.getFontMetricsInt().descent;

	    // Default mode scales the offset to two thirds, minus one, so an offset of 30 becomes 19.
	    if (mIsDefault)
	    	transY = ((transY/3)*2) -1;	    	
	    
	    canvas.translate(transX, transY);
	    

	    mDrawable.draw(canvas);
	    canvas.restore();  
	  }
}
