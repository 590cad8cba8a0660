/*
 * Checks core helpers under Robolectric: tile turns and end counts, a round button's press and
 * drag rules, a stopwatch that banks time only at updates, the two clock formats, and touch
 * routing from screen points into game coordinates. Each test builds its own objects. The touch
 * test also sets MainActivity's static game rectangle and scale, which the mapping then follows.
 */
package com.belleren.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.belleren.game.MainActivity;
import com.belleren.game.state.State;
import com.belleren.ixi.puzzle.PipeTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void tileTurnsWrapAroundAndCountEnds() {
        // rotateRight moves each end one side clockwise: up (8) becomes right (4), and left (1)
        // wraps round to up (8).
        assertEquals(4, PipeTile.rotateRight(8));
        assertEquals(8, PipeTile.rotateRight(1));
        // rotateLeft is the reverse turn: up (8) becomes left (1), and left (1) becomes down (2).
        assertEquals(1, PipeTile.rotateLeft(8));
        assertEquals(2, PipeTile.rotateLeft(1));
        // All 16 four-bit values: a right turn then a left turn gives the value back, and
        // countBits counts the set bits, one per end.
        for (int bits = 0; bits < 16; bits++) {
            assertEquals(bits, PipeTile.rotateLeft(PipeTile.rotateRight(bits)));
            assertEquals(Integer.bitCount(bits), PipeTile.countBits(bits));
        }
    }

    @Test
    public void buttonClicksOnlyAfterAPressThatStaysOnIt() {
        ClickableButton button = new ClickableButton(50, 50, 10, null, null);
        // With no press yet, a release over the button is not a click.
        assertFalse(button.isClickedAt(50, 50));
        button.onPress(50, 50);
        assertTrue(button.isClickedAt(50, 50));
        assertFalse(button.isClickedAt(80, 80));
        // Dragging off cancels, even back on the button, until the next press.
        button.onMove(80, 80);
        button.onMove(50, 50);
        assertFalse(button.isClickedAt(50, 50));
        // reset clears the cancelled press, so the next press counts again.
        button.reset();
        button.onPress(50, 50);
        assertTrue(button.isClickedAt(50, 50));
        button.reset();
        // 41,41 is 9 px from the centre on each axis, about 12.7 px away, so it is outside a
        // circle of 10 but inside its square bounds.
        button.onPress(41, 41);
        assertFalse("a corner of the bounds is outside the circle", button.isClicked());
        // 50,59 is 9 px below the centre and 59,50 is 9 px right of it; both are inside the
        // circle, so a press that moves within it still clicks.
        button.onPress(50, 59);
        assertTrue(button.isClickedAt(59, 50));
        // A hidden button never clicks, whether asked after a press or at a point.
        button.hide();
        assertFalse(button.isClicked() || button.isClickedAt(50, 50));
        button.show();
        // Shown again but deactivated, it still does not click.
        button.deactivate();
        assertFalse(button.isClicked() || button.isClickedAt(50, 50));
    }

    @Test
    public void stopwatchPauseBanksTheLastUpdateAndResumeAddsOn() throws Exception {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        Thread.sleep(50);
        stopwatch.update();
        long banked = stopwatch.getElapsedMillis();
        assertTrue(banked >= 50);
        Thread.sleep(50);
        stopwatch.pause();
        // Time spent paused must not be added either.
        Thread.sleep(50);
        stopwatch.resume();
        assertEquals(banked, stopwatch.getElapsedMillis());
        Thread.sleep(30);
        stopwatch.update();
        assertTrue(stopwatch.getElapsedMillis() >= banked + 30);
    }

    @Test
    public void timeFormatsWrapAtTheHourAndTheDay() {
        // 3723000 ms is 3723 s, or 1 h 2 min 3 s; the minutes format drops the hour and gives
        // "02:03".
        assertEquals("02:03", Stopwatch.formatMinutesSeconds(3723000));
        // 90061000 ms is 90061 s, or 25 h 1 min 1 s; the hours format drops the day and gives
        // "01:01:01".
        assertEquals("01:01:01", Stopwatch.formatHoursMinutesSeconds(90061000));
    }

    @Test
    public void touchReachesTheStateOnlyInsideTheGameAreaInGameCoordinates() {
        TouchHandler handler = new TouchHandler();
        Rect rect = new Rect(0, 0, 10, 10);
        // contains counts the left and top edges but not the right and bottom ones, so a
        // zero-width rect contains no point.
        assertTrue(handler.contains(rect, 0, 0));
        assertFalse(handler.contains(rect, 10, 5));
        assertFalse(handler.contains(rect, 5, 10));
        assertFalse(handler.contains(new Rect(5, 5, 5, 9), 5, 6));

        final int[] seen = {-1, -1};
        // A state that only records the game coordinates it is given.
        handler.setState(new State() {
            public void update() {
            }

            public void layout(Rect srcRect, Rect dstRect) {
            }

            public void handle(Painter painter) {
            }

            public boolean onTouch(MotionEvent event, int x, int y) {
                seen[0] = x;
                seen[1] = y;
                return false;
            }
        });
        MainActivity.gameRect = new Rect(10, 20, 110, 220);
        MainActivity.scale = 2;
        // x = 5 is left of the game area, which starts at 10, so the state is never called and the
        // handler returns true.
        assertTrue(handler.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 50, 0)));
        assertEquals(-1, seen[0]);
        // (30, 60) maps to ((30 - 10) / 2, (60 - 20) / 2) = (10, 20), and the handler returns the
        // state's false.
        assertFalse(handler.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 60, 0)));
        assertEquals(10, seen[0]);
        assertEquals(20, seen[1]);
    }
}
