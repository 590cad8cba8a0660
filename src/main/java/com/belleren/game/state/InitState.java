package com.belleren.game.state;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.belleren.core.Painter;
import com.belleren.game.GameAssets;

public class InitState extends State {

    @Override
    public void update() {
        // Assets are initialised on every update until the first layout moves on.
        GameAssets.init();
    }

    @Override
    public void layout(Rect window, Rect level) {
        // Leaving goes through LoadState so this state's exit runs before the play state's enter.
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
