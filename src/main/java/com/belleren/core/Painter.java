/*
 * Wraps one Canvas with a single reused Paint and scratch rectangles, so drawing calls allocate no
 * new objects. Colour, colour filter, style and font are set by setColorFilter and the setFont
 * methods, and they stay on the shared Paint for every later draw until changed again, so callers
 * set them just before drawing. All coordinates are in the canvas's own pixels.
 */
package com.belleren.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class Painter {
    private final Canvas canvas;
    private final Paint paint;
    /**
     * These scratch rectangles are overwritten on each draw call and hold values only for the
     * length of that call.
     */
    private final Rect srcRect;
    private final Rect dstRect;
    private final RectF dstRectF;

    public Painter(Canvas canvas) {
        this.canvas = canvas;
        this.paint = new Paint();
        this.srcRect = new Rect();
        this.dstRect = new Rect();
        this.dstRectF = new RectF();
        // Anti-aliasing, bitmap filtering and dithering apply to every draw, so scaled bitmaps are
        // sampled smoothly rather than with hard pixel edges.
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.paint.setDither(true);
    }

    public void drawBackground(int color) {
        this.canvas.drawColor(color);
    }

    public void fillCenteredRect(int x, int y, int width, int height) {
        this.paint.setStyle(Paint.Style.FILL);
        // Integer halving drops odd remainders: width 5 at x 10 spans 8 to 12, which is four
        // pixels, not five.
        this.dstRect.set(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
        this.canvas.drawRect(this.dstRect, this.paint);
    }

    public void drawBitmap(Bitmap bitmap, float x, float y) {
        this.canvas.drawBitmap(bitmap, x, y, this.paint);
    }

    public void drawBitmapScaled(Bitmap bitmap, float x, float y, float width, float height) {
        // The source rectangle covers the whole bitmap, so the bitmap is stretched to width by
        // height whatever its aspect ratio.
        this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        this.dstRectF.set(x, y, x + width, y + height);
        this.canvas.drawBitmap(bitmap, this.srcRect, this.dstRectF, this.paint);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        // White as the base colour lets the filter alone decide the tint.
        this.paint.setColor(Color.WHITE);
        this.paint.setColorFilter(colorFilter);
    }

    public void setFont(Typeface typeface, float size) {
        this.paint.setTypeface(typeface);
        this.paint.setTextSize(size);
        // setFont always resets the alignment to LEFT, which undoes an earlier setFontWithAlign.
        this.paint.setTextAlign(Paint.Align.LEFT);
    }

    public void setFontWithAlign(Typeface typeface, float size, Paint.Align align) {
        this.paint.setTypeface(typeface);
        this.paint.setTextSize(size);
        this.paint.setTextAlign(align);
    }

    public void drawText(String text, int x, int y) {
        // Canvas treats y as the text baseline, and treats x according to the current alignment on
        // the shared Paint.
        this.canvas.drawText(text, x, y, this.paint);
    }

    public void fillRect(int x, int y, int width, int height) {
        this.paint.setStyle(Paint.Style.FILL);
        this.dstRect.set(x, y, x + width, y + height);
        this.canvas.drawRect(this.dstRect, this.paint);
    }

    public void drawBitmapCentered(Bitmap bitmap, float x, float y, float width, float height) {
        this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Halving in float arithmetic keeps odd sizes exactly centred, unlike the integer math in
        // fillCenteredRect.
        this.dstRectF.set(x - width / 2.0F, y - height / 2.0F, x + width / 2.0F, y + height / 2.0F);
        this.canvas.drawBitmap(bitmap, this.srcRect, this.dstRectF, this.paint);
    }
}
