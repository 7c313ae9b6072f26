/*
 * Draws a jagged gray line across the view into a bitmap and shows it as the image. Whenever the
 * size changes, the old bitmap is recycled and a new one is drawn from fresh random heights, so
 * the line's shape differs after each resize. Points are spaced every 30dp along x, each with a
 * random y in roughly the upper half. The path ends at the top-right corner.
 */
package com.brivirel.calctest.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.Random;

public class CurvedHorizontalLine extends ImageView {
    public CurvedHorizontalLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CurvedHorizontalLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurvedHorizontalLine(Context context) {
        super(context);
    }

    /**
     * Only this view creates this bitmap. It is recycled before each replacement, so no other code
     * may keep using it after a resize.
     */
    private Bitmap mBitmap = null;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
            //check if size is zero
            if ((w / 2) > 0 && (h / 2) > 0) {
                // w/2 > 0 needs at least 2px in each dimension. Smaller sizes clear the image
                // instead.
                mBitmap = createBitmapHorizontal(w, h, Bitmap.Config.ARGB_8888);
                setImageBitmap(mBitmap);
            } else {
                setImageBitmap(null);
            }
        }
    }

    private Bitmap createBitmapHorizontal(int width, int height, Bitmap.Config conf) {
        // There is one point per 30dp of width, truncated. 300px at density 2 gives 300/60 = 5
        // points at x = 0, 60, 120, 180, 240. A width under 30dp gives no points, so reading x[0]
        // throws and the catch leaves the new bitmap fully transparent.
        int numOfChanges = (int) (width / dipToPixels(30));
  
        Bitmap bmp = Bitmap.createBitmap(width, height, conf);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
        paint.setStrokeWidth(dipToPixels(2));
        paint.setColor(Color.GRAY);
        // A SOLID blur of radius 1 keeps the stroke opaque and adds a soft halo outside it.
        paint.setMaskFilter(new BlurMaskFilter(1, Blur.SOLID));

        float[] x = new float[numOfChanges];

        for (int i = 0; i < numOfChanges; i++) {
            x[i] = width * ((float) i / numOfChanges);
        }

        float[] y = new float[numOfChanges];
        Random r = new Random();
        for (int i = 0; i < x.length; i++) {
            // y falls between 2dp and about half the height: height 40 at density 1 gives 2..20.
            // A height of 2dp or less gives 2dp.
            y[i] = r.nextInt(Math.max(1, height - (int) dipToPixels(2))) / 2 + dipToPixels(2);

        }

        try {
            Path path = new Path();
            path.moveTo(x[0], y[0]); //start point
            for (int i = 1; i < numOfChanges; i++) {
                // Each control point equals the segment's start, so every segment is a straight
                // line between consecutive points. The round joins soften the corners.
                path.quadTo(x[i - 1], y[i - 1], x[i], y[i]);
            }
            // The last segment runs from the last random point to (width, 0), the top-right
            // corner.
            path.quadTo(x[numOfChanges - 1], y[numOfChanges - 1], width, 0); //end point

           canvas.drawPath(path, paint);
        } catch(Exception e) {

        }
        return bmp;
    }

    /**
     * Converts dp to px with the display density: 2dp at density 1.5 gives 3px.
     */
    public float dipToPixels(float dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
}
