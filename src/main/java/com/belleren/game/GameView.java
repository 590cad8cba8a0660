/*
 * A SurfaceView that renders the game off-screen at a fixed render size and scales each frame onto
 * the surface. Once the surface exists, it installs the TouchHandler, uses an InitState if no
 * state is set, and starts a thread. The thread loops while running: lock the canvas, let the
 * state lay out and draw into the back buffer through the Painter, then copy the buffer into the
 * game rectangle and post it. setCurrentState switches the state used by both the render loop and
 * the touch handler, and stopThread blocks until the loop ends.
 */
package com.belleren.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belleren.core.Painter;
import com.belleren.core.TouchHandler;
import com.belleren.game.state.InitState;
import com.belleren.game.state.State;

public class GameView extends SurfaceView implements Runnable {
    private static final String TAG = GameView.class.getSimpleName();
    public static int fps = 40;
    private final Rect srcRect;
    private final Rect dstRect;
    private final Bitmap backBuffer;
    private final Canvas backCanvas;
    private final Painter painter;
    /**
     * Volatile so the render thread sees a state that another thread has just switched in.
     */
    private volatile State currentState;
    private Thread gameThread;
    private volatile boolean running = false;
    private TouchHandler touchHandler;

    public GameView(Context context, int renderWidth, int renderHeight) {
        super(context);
        this.backBuffer = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
        this.srcRect = new Rect(0, 0, renderWidth, renderHeight);
        // A copy of MainActivity.gameRect taken at construction, so computeLayout must run before
        // the view is built.
        this.dstRect = new Rect(MainActivity.gameRect);
        this.backCanvas = new Canvas(this.backBuffer);
        this.painter = new Painter(this.backCanvas);
        this.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceCreated(SurfaceHolder holder) {
                GameView.this.setupTouch();
                // A state that already exists is kept when the surface is recreated; InitState is
                // used only the first time.
                if (GameView.this.currentState == null) {
                    GameView.this.setCurrentState(new InitState());
                }

                GameView.this.startThread();
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                GameView.this.stopThread();
            }
        });
    }

    // Renders the state into the back buffer, then scales it onto the surface
    private void drawFrame(Canvas canvas) {
        // The state draws into the back buffer even when lockCanvas returned null; only the copy
        // to the screen is skipped.
        this.currentState.handle(this.painter);
        if (canvas != null) {
            // Scales the whole render-size buffer into the game rectangle on screen, with no
            // Paint.
            canvas.drawBitmap(this.backBuffer, this.srcRect, this.dstRect, null);
        }

    }

    private void updateLayout(Rect srcRect, Rect dstRect) {
        this.currentState.layout(srcRect, dstRect);
    }

    private void setupTouch() {
        // The same handler is reused across surface recreations, so the state it holds carries
        // over.
        if (this.touchHandler == null) {
            this.touchHandler = new TouchHandler();
        }

        this.setOnTouchListener(this.touchHandler);
    }

    private void startThread() {
        this.running = true;
        this.gameThread = new Thread(this, "GameThread");
        this.gameThread.start();
    }

    private void stopThread() {
        this.running = false;
        // If join is interrupted the loop tries again, and it leaves as soon as join returns, so
        // this call does not finish until the render thread has ended.
        while (this.gameThread.isAlive()) {
            try {
                this.gameThread.join();
                break;
            } catch (InterruptedException e) {
                Log.d(TAG, "Exception occur at gameThread.join(): " + e.toString());
            }
        }

    }

    public void onResume() {
        if (this.currentState != null) {
            this.currentState.onResume();
            this.startThread();
        }

    }

    public void onPause() {
        if (this.currentState != null) {
            this.currentState.onPause();
            // The state is told to pause before the render thread stops.
            this.stopThread();
        }

    }

    public void run() {
        SurfaceHolder surfaceHolder = this.getHolder();

        while (this.running) {
            Canvas canvas = null;

            try {
                canvas = surfaceHolder.lockCanvas();
                // Locking the holder keeps layout and drawing of one frame together.
                synchronized (surfaceHolder) {
                    updateLayout(srcRect, dstRect);
                    drawFrame(canvas);
                }
            } finally {
                if (canvas != null) {
                    // Posts only a canvas that was actually locked; the finally block ensures that
                    // happens even if the state throws.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public void setCurrentState(State newState) {
        // touchHandler is created by setupTouch in surfaceCreated, so this must not be called
        // before the surface exists.
        System.gc();
        // init runs before the state is published, so the render loop and touch handler never see
        // a state that is not yet initialised.
        newState.init();
        this.currentState = newState;
        this.touchHandler.setState(this.currentState);
    }
}
