/*
 * Receives the view's touch events, drops those outside MainActivity.gameRect, and maps the rest
 * from screen pixels into game coordinates before passing them to the State given to setState.
 * setState must be called before the first touch inside the game area, or the call on state fails.
 */
package com.belleren.core;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belleren.game.MainActivity;
import com.belleren.game.state.State;

public class TouchHandler implements View.OnTouchListener {
    private State state;

    public TouchHandler() {
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean contains(Rect rect, float x, float y) {
        // Uses half-open bounds like Rect.contains: right and bottom edges are outside, and an
        // empty or inverted rectangle contains nothing.
        return (rect.left < rect.right && rect.top < rect.bottom) && (x >= rect.left && x < rect.right && y >= rect.top && y < rect.bottom);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Touches outside the game area are consumed without reaching the state
        boolean processed = true;
        if (this.contains(MainActivity.gameRect, event.getX(), event.getY())) {
            // Subtracts the game rect's offset and then divides by scale: with left at 40 and
            // scale 2, a touch at screen x 240 maps to game x 100.
            int x = (int) ((event.getX() - MainActivity.gameRect.left) / MainActivity.scale);
            int y = (int) ((event.getY() - MainActivity.gameRect.top) / MainActivity.scale);
            processed = state.onTouch(event, x, y);
        }

        return processed;
    }
}
