package com.belleren.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.belleren.core.ClickableButton;
import com.belleren.core.Painter;
import com.belleren.game.state.PlayState;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

/** Starts MainActivity as Android would, brings the surface up as a device would, and plays by touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameHarness {
    protected ActivityController<MainActivity> controller;
    protected PlayState play;
    /**
     * Frames draw into an offscreen bitmap, so they need no real surface.
     */
    private final Painter painter = new Painter(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
    /**
     * Left empty; layout gets the same empty rect for source and destination.
     */
    private final Rect rect = new Rect();

    /** Launches the game and waits, bounded, for the draw thread to reach PlayState; then stops it. */
    protected MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        surface(true);
        // At most 1000 polls of 10 ms, about ten seconds.
        for (int i = 0; i < 1000 && !(get(MainActivity.gameView, "currentState") instanceof PlayState); i++) {
            Thread.sleep(10);
        }
        // The draw thread is stopped, so only frames() draws and nothing races the test.
        surface(false);
        play = (PlayState) get(MainActivity.gameView, "currentState");
        return controller.get();
    }

    @After
    public void stopSurface() throws Exception {
        if (controller != null) {
            surface(false);
        }
    }

    protected void surface(boolean created) {
        // Robolectric's fake holder keeps the callbacks the view registered, so calling them plays
        // the surface lifecycle.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(MainActivity.gameView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** One frame as GameView.run draws it. */
    protected void frames(int count) {
        for (int i = 0; i < count; i++) {
            play.layout(rect, rect);
            play.handle(painter);
        }
    }

    protected void touch(int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        MainActivity.gameView.dispatchTouchEvent(event);
        // The event is recycled right away, so a handler must not keep it.
        event.recycle();
    }

    /** A tap as a player gives it, with the frames the draw thread runs meanwhile. */
    protected void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        // Eight frames let a tile turn finish; PlayTest shows a tap made mid-turn is ignored.
        frames(8);
    }

    protected void tapButton(String name) throws Exception {
        Rect bounds = ((ClickableButton) get(play, name)).getBounds();
        tap(bounds.centerX(), bounds.centerY());
    }

    /** The centre of a board tile, in game coordinates. */
    protected int[] tileCentre(int row, int column) throws Exception {
        int size = (Integer) get(play, "tileSize");
        // With size 40, boardLeft 10 and column 2, x is 10 + 80 + 20 = 110.
        return new int[]{(Integer) get(play, "boardLeft") + size * column + size / 2, (Integer) get(play, "boardTop") + size * row + size / 2};
    }

    protected void tapTile(int row, int column) throws Exception {
        int[] centre = tileCentre(row, column);
        tap(centre[0], centre[1]);
    }

    /** A private field of an object, or a static one of a class. */
    protected static Object get(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        // For a static field, the owner passed to get is ignored.
        return field.get(owner);
    }
}
