/*
 * Hand-over state: layout() calls previous.onExit, requests garbage collection, calls
 * next.onEnter, then makes next current.
 */
package com.belleren.game.state;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.belleren.core.Painter;

public class LoadState extends State {

    private final State next;
    private final State previous;

    public LoadState(State previous, State next) {
        this.next = next;
        this.previous = previous;
    }

    @Override
    public void update() {

    }

    @Override
    public void layout(Rect srcRect, Rect dstRect) {
        previous.onExit();
        // Requested after onExit so whatever that hook released can be reclaimed before next
        // enters; System.gc is only a hint to the JVM.
        System.gc();
        next.onEnter();
        changeState(next);
    }

    @Override
    public void handle(Painter painter) {

    }

    @Override
    public boolean onTouch(MotionEvent event, int x, int y) {
        return false;
    }

    @Override
    public String toString() {
        return "LoadState";
    }
}
