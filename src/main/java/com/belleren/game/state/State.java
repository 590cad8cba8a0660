/*
 * Base for game states: subclasses supply update, layout, handle and onTouch, and may override the
 * empty lifecycle hooks onExit, onEnter, onPause and onResume.
 */
package com.belleren.game.state;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.belleren.core.Painter;
import com.belleren.game.MainActivity;

public abstract class State {

  /**
   * Every transition goes through the static MainActivity.gameView, which must be set before any
   * state change.
   */
  public  void changeState(State state) {
      MainActivity.gameView.setCurrentState(state);
  }

    /**
     * Runs the state's one-time set-up, its update(), before it becomes current.
     */
    public void init() {
        update();
    }

    abstract public void update();

    abstract public void layout(Rect srcRect, Rect dstRect);

    abstract public void handle(Painter painter);

    abstract public boolean onTouch(MotionEvent event, int x, int y);

    public void onExit() {

    }

    public void onEnter() {

    }

    public void onPause() {

    }

    public void onResume() {

    }
}
