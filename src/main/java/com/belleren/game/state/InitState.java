/*
 * Startup state: update() loads GameAssets, and layout() makes a LoadState current that exits this
 * state and enters a new PlayState; handle and onTouch do nothing.
 */
package com.belleren.game.state;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.belleren.core.Painter;
import com.belleren.game.GameAssets;

public class InitState extends State {

    @Override
    public void update() {
        // Runs once, through init(), before this state becomes current.
        GameAssets.init();
    }

    @Override
    public void layout(Rect srcRect, Rect dstRect) {
        changeState(new LoadState(this, new PlayState()));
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
        return "InitState";
    }
}
