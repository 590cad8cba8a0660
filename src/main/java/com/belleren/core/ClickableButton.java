/*
 * Implements a touch button over the square around a centre point, hit-tested as the circle
 * inscribed in that square and drawn through a Painter with a tint from MainActivity.colorFilters.
 * A gesture runs onPress, then any number of onMove calls, then isClickedAt. onPress arms the
 * button when the touch lands inside it. onMove keeps the pressed look in step with the finger and
 * marks the gesture cancelled if an armed finger leaves. isClickedAt needs the button armed, not
 * cancelled, and the final point inside; reset clears pressed and armed between gestures, and
 * active and visible gate both input and drawing.
 */
package com.belleren.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belleren.game.MainActivity;

public class ClickableButton {
    private final Rect bounds;
    private final boolean circular;
    private Bitmap normalBitmap;
    private Bitmap pressedBitmap;
    private boolean visible = true;
    private boolean pressed = false;
    private boolean armed = false;
    /**
     * Set to true by the constructor, so a new button takes input and draws until deactivate is
     * called.
     */
    private boolean active;
    private boolean cancelled = false;

    public ClickableButton(int x, int y, int radius, Bitmap normalBitmap, Bitmap pressedBitmap) {
        // The bounds extend radius pixels on every side of the centre: centre (100, 50) with
        // radius 20 gives left 80, top 30, right 120, bottom 70.
        this.bounds = new Rect(x - radius, y - radius, x + radius, y + radius);
        this.normalBitmap = normalBitmap;
        this.pressedBitmap = pressedBitmap;
        this.circular = true;
        this.active = true;
    }

    public void reset() {
        this.pressed = false;
        this.armed = false;
    }

    public void setBitmaps(Bitmap normalBitmap, Bitmap pressedBitmap) {
        this.normalBitmap = normalBitmap;
        this.pressedBitmap = pressedBitmap;
    }

    public void draw(Painter painter) {
        if (this.active) {
            if (this.visible) {
                if (this.pressed) {
                    painter.setColorFilter(MainActivity.colorFilters[2]);
                    painter.drawBitmapScaled(this.pressedBitmap, this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
                } else {
                    painter.setColorFilter(MainActivity.colorFilters[1]);
                    painter.drawBitmapScaled(this.normalBitmap, this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
                }
            } else {
                // A hidden but active button is still drawn, using the pressed bitmap and filter
                // index 2, the same look as when pressed; only deactivate stops drawing.
                painter.setColorFilter(MainActivity.colorFilters[2]);
                painter.drawBitmapScaled(this.pressedBitmap, this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height());
            }

        }
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public void onMove(int x, int y) {
        if (this.active && this.visible) {
            if (this.contains(x, y)) {
                this.pressed = true;
            } else {
                // When an armed finger leaves, the gesture is flagged as cancelled, so isClickedAt
                // stays false even if the finger comes back inside; isClicked ignores this flag.
                if (this.armed) {
                    this.cancelled = true;
                }

                this.pressed = false;
            }

        }
    }

    /**
     * Unlike isClickedAt, this ignores both the cancelled flag and the position, and armed stays
     * true until reset is called.
     */
    public boolean isClicked() {
        return this.active && this.visible && this.armed;
    }

    public boolean contains(int x, int y) {
        if (!this.circular) {
            return this.bounds.contains(x, y);
        } else {
            // Circular buttons hit-test against the circle inscribed in the bounds
            int cx = this.bounds.centerX();
            int cy = this.bounds.centerY();
            // The radius is half the width. With bounds 80..120 by 30..70, the centre is (100, 50)
            // and r is 20; the point (112, 66) gives 144 + 256 = 400, which is not above 400, so
            // it counts as inside.
            int r = this.bounds.width() / 2;
            return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
        }
    }

    public boolean getActive() {
        return this.active;
    }

    public boolean isClickedAt(int x, int y) {
        return this.active && this.visible && this.armed && !this.cancelled && this.contains(x, y);
    }

    public void onPress(int x, int y) {
        if (this.active && this.visible) {
            // Every press clears cancelled. A press outside the button leaves armed unchanged, so
            // an earlier arm survives until reset.
            this.cancelled = false;
            if (this.contains(x, y)) {
                this.armed = true;
                this.pressed = true;
            } else {
                this.pressed = false;
            }

        }
    }

    public void activate() {
        this.active = true;
    }

    public void deactivate() {
        this.active = false;
    }

    public boolean getVisible() {
        return this.visible;
    }

    public void show() {
        this.visible = true;
    }

    public void hide() {
        this.visible = false;
    }
}
