/*
 * Drawable that paints precomputed colored line segments into a 256 by 256 pixel area: colors[i]
 * is the paint color for the x1,y1,x2,y2 quadruples in dots[i], the layout the traffic tile source
 * builds.
 */
package com.alsafen.parking.map;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class VectorTileDrawable extends Drawable {

    final int[] colors;
    final float[][] dots;

    /**
     * Both arrays are kept by reference, and dots needs at least as many entries as colors.
     */
    public VectorTileDrawable(float[][] newDots, int[] newColors) {
        this.colors = newColors;
        this.dots = newDots;
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip and translation are undone in finally, so the caller's canvas state survives
        // even if drawing throws; segment coordinates are relative to the top-left corner of the
        // bounds.
        canvas.save();
        try {
            Rect bounds = getBounds();

            canvas.clipRect(bounds.left, bounds.top, bounds.left+256, bounds.top+256);
            canvas.translate(bounds.left, bounds.top);

            Paint paint = new Paint();
            paint.setStrokeWidth(3);

            for (int i=0; i<colors.length; i++) {
                paint.setColor(colors[i]);
                canvas.drawLines(dots[i], paint);
            }

        } finally {
            canvas.restore();
        }
    }

    @Override
    public int getIntrinsicWidth()
    {
        return 256;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return 256;
    }
}
