/*
 * Plays the launched game by touch through the harness and checks PlayState's private fields, the
 * timer, the progress file data.bin, the preferences and the intents started. A backtracking
 * search finds the right turns for whatever board is loaded, and solve() taps them in, so tests
 * need no stored answer. Progress tests write data.bin before launch and read it back after pause,
 * resume or stop. The file holds big-endian ints: the current level, the highest unlocked level,
 * then one best time per level, UNSOLVED where there is none.
 */
package com.belleren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.belleren.core.Stopwatch;
import com.belleren.ixi.puzzle.PipeGrid;
import com.belleren.ixi.puzzle.PipeTile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayTest extends GameHarness {
    /**
     * The best time of a level not yet solved, both in data.bin and in bestTimes.
     */
    private static final int UNSOLVED = Integer.MAX_VALUE;

    private PipeGrid board() throws Exception {
        return (PipeGrid) get(play, "board");
    }

    private boolean is(String flag) throws Exception {
        return (Boolean) get(play, flag);
    }

    private long elapsed() throws Exception {
        return ((Stopwatch) get(play, "timer")).getElapsedMillis();
    }

    private static int[][] bits(PipeGrid grid) {
        int[][] bits = new int[grid.getRows()][grid.getColumns()];
        for (int i = 0; i < grid.getRows(); i++) {
            for (int j = 0; j < grid.getColumns(); j++) {
                bits[i][j] = grid.getTileBits(i, j);
            }
        }
        return bits;
    }

    /** Finds the turns that make every end meet its neighbour's, cell by cell. */
    private static boolean search(int[][] bits, int[][] turns, int cell) {
        // Cells are numbered row by row, so in a 3-column grid cell 7 is row 2, column 1.
        int rows = bits.length, columns = bits[0].length, i = cell / columns, j = cell % columns;
        // Every cell has a fitting turn once cell reaches rows * columns.
        if (cell == rows * columns) {
            return true;
        }
        // Kept so that a cell with no fitting turn is left as it came.
        int start = bits[i][j];
        for (int turn = 0; turn < 4; turn++) {
            int b = bits[i][j];
            // Only the up and left sides are checked against neighbours already placed. Up (8)
            // must match the down end (2) of the tile above, and left (1) must match the right end
            // (4) of the tile to the left. The top row and left column need no end there, and the
            // last column and last row may not have a right or down end.
            boolean fits = (b >> 3 & 1) == (i > 0 ? bits[i - 1][j] >> 1 & 1 : 0)
                    && (b & 1) == (j > 0 ? bits[i][j - 1] >> 2 & 1 : 0)
                    && (j < columns - 1 || (b >> 2 & 1) == 0) && (i < rows - 1 || (b >> 1 & 1) == 0);
            if (fits && search(bits, turns, cell + 1)) {
                // Turns are written only along the path that succeeds, as the recursion returns.
                turns[i][j] = turn;
                return true;
            }
            // Tries the next quarter turn; four turns bring the tile back to start.
            bits[i][j] = PipeTile.rotateRight(b);
        }
        bits[i][j] = start;
        return false;
    }

    /** Taps the board's tiles to a solution, and lets the solved screen fade in. */
    private void solve() throws Exception {
        // The number of right turns each tile needs, 0 to 3.
        int[][] turns = new int[board().getRows()][board().getColumns()];
        assertTrue(search(bits(board()), turns, 0));
        for (int i = 0; i < turns.length; i++) {
            for (int j = 0; j < turns[i].length; j++) {
                // Tapping stops as soon as the game reports the board solved. Once solved, a tap
                // goes to the solved screen, which moves on to the next level.
                for (int turn = 0; turn < turns[i][j] && !is("solved"); turn++) {
                    tapTile(i, j);
                }
            }
        }
        assertTrue(is("solved"));
        frames(8);
    }

    /**
     * Writes four-byte big-endian ints in the order the game's data.bin uses.
     */
    private static void writeProgress(int... values) throws Exception {
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("data.bin", 0))) {
            for (int value : values) {
                out.writeInt(value);
            }
        }
    }

    private static List<Integer> readProgress() throws Exception {
        List<Integer> values = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().openFileInput("data.bin"))) {
            // Reads ints until the file has no bytes left.
            while (in.available() > 0) {
                values.add(in.readInt());
            }
        }
        return values;
    }

    /** The chooser started last shares this file; returns it. */
    private File sharedImage() {
        // The chooser wraps a SEND intent whose stream extra is the saved image.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    private static void assertScreenImage(File image, String name) throws Exception {
        assertEquals(name, image.getName());
        // The image must be under external storage's Pictures folder and be the size of the game
        // area.
        assertTrue(image.getPath().startsWith(new File(Environment.getExternalStorageDirectory(), "Pictures").getPath()));
        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(image));
        assertEquals(MainActivity.gameWidth, bitmap.getWidth());
        assertEquals(MainActivity.gameHeight, bitmap.getHeight());
    }

    @Test
    public void tapTurnsTileRightOnceAndIgnoresTapsDuringTheTurn() throws Exception {
        launch();
        int column = 0;
        // Skips tiles with no ends (0) or all four (15), since a quarter turn leaves them
        // unchanged.
        while (board().getTileBits(0, column) == 0 || board().getTileBits(0, column) == 15) {
            column++;
        }
        int before = board().getTileBits(0, column);
        tapTile(0, column);
        assertEquals(PipeTile.rotateRight(before), board().getTileBits(0, column));

        int[] centre = tileCentre(0, column);
        touch(MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        frames(1);
        touch(MotionEvent.ACTION_UP, centre[0], centre[1]);
        tap(centre[0], centre[1]);
        assertEquals(PipeTile.rotateRight(PipeTile.rotateRight(before)), board().getTileBits(0, column));
    }

    @Test
    public void solvingKeepsTheBestTimeAndATapMovesToTheNextLevel() throws Exception {
        launch();
        solve();
        // The timer's value at the solve, which becomes the level's best time.
        long solvedIn = elapsed();
        // Loaded before the tap so it can be compared with the board the game moves to.
        PipeGrid next = PipeGrid.load(0, 1);
        // A tap anywhere on the solved screen moves to the next level.
        tap(MainActivity.gameWidth / 2, MainActivity.gameHeight / 2);
        assertFalse(is("solved"));
        assertEquals(1, get(play, "levelIndex"));
        assertEquals(1, get(play, "maxLevel"));
        assertTrue(Arrays.deepEquals(bits(next), bits(board())));
        List<?> best = (List<?>) get(play, "bestTimes");
        assertEquals((int) solvedIn, best.get(0));
        // Reaching level 1 appends an UNSOLVED best time for it.
        assertEquals(UNSOLVED, best.get(1));
    }

    @Test
    public void menuPausesTheTimerAndATapOutsideItClosesIt() throws Exception {
        launch();
        int tileSize = (Integer) get(play, "tileSize");
        // Opening the menu shrinks the board, so tileSize gets smaller.
        tapButton("upButton");
        assertTrue(is("menuOpen"));
        assertTrue((Integer) get(play, "tileSize") < tileSize);
        long paused = elapsed();
        // 600 ms with the menu open must not reach the timer.
        Thread.sleep(600);
        frames(2);
        assertEquals(paused, elapsed());
        // A third of the way down the screen is outside the menu, so this tap closes it.
        tap(MainActivity.gameWidth / 2, MainActivity.gameHeight / 3);
        assertFalse(is("menuOpen"));
        assertEquals(tileSize, get(play, "tileSize"));
        // The timer is below paused + 600, so the time spent in the menu was not counted after
        // closing.
        assertTrue(elapsed() < paused + 600);
    }

    @Test
    public void prevAndNextMoveBetweenUnlockedLevelsOnly() throws Exception {
        // Level 0 is current and level 1 is unlocked; both are unsolved.
        writeProgress(0, 1, UNSOLVED, UNSOLVED);
        launch();
        tapButton("upButton");
        // At level 0, prev stays put and the menu stays open.
        tapButton("prevButton");
        assertEquals(0, get(play, "levelIndex"));
        assertTrue(is("menuOpen"));
        tapButton("nextButton");
        assertEquals(1, get(play, "levelIndex"));
        // At the highest unlocked level, next does nothing.
        tapButton("nextButton");
        assertEquals(1, get(play, "levelIndex"));
        tapButton("prevButton");
        assertEquals(0, get(play, "levelIndex"));
    }

    @Test
    public void retryBringsBackTheLevelAsItStarted() throws Exception {
        launch();
        int[][] start = bits(board());
        tapTile(0, 0);
        tapTile(1, 1);
        Thread.sleep(600);
        frames(1);
        long before = elapsed();
        tapButton("upButton");
        tapButton("retryButton");
        assertFalse(is("menuOpen"));
        assertTrue(Arrays.deepEquals(start, bits(board())));
        assertTrue(elapsed() < before);
    }

    @Test
    public void soundButtonReleasesAndReloadsAudioAndIsKeptInThePreferences() throws Exception {
        MainActivity activity = launch();
        tapButton("upButton");
        tapButton("soundButton");
        assertFalse(MainActivity.isSoundOn());
        // Sound off releases GameAssets' sound pool and shows the sound-off icon.
        assertNull(get(GameAssets.class, "soundPool"));
        assertSame(get(play, "soundOffIcon"), get(get(play, "soundButton"), "normalBitmap"));
        tapButton("soundButton");
        assertTrue(MainActivity.isSoundOn());
        assertNotNull(get(GameAssets.class, "soundPool"));
        // A third tap turns sound off again before the activity is destroyed, so the saved
        // preference is off.
        tapButton("soundButton");
        controller.pause().stop().destroy();
        assertFalse(activity.getPreferences(0).getBoolean("SOUND_ON", true));

        // The relaunch reads SOUND_ON from the preferences and starts with sound off.
        launch();
        assertFalse(MainActivity.isSoundOn());
        assertSame(get(play, "soundOffIcon"), get(get(play, "soundButton"), "normalBitmap"));
    }

    @Test
    public void aboutOpensTheVideoLink() throws Exception {
        MainActivity activity = launch();
        tapButton("upButton");
        tapButton("aboutButton");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http", intent.getData().getScheme());
    }

    @Test
    public void shareFromTheMenuWritesTheLevelImageAndOpensTheChooser() throws Exception {
        launch();
        tapButton("upButton");
        tapButton("shareButton");
        // Level index 0 is saved as "IxI_1.png".
        assertScreenImage(sharedImage(), "IxI_1.png");
    }

    @Test
    public void shareFromTheSolvedScreenWritesTheStartAndTheSolvedImage() throws Exception {
        launch();
        solve();
        // share2 shares the level as it started and share3 the solved board, with "_Done" added;
        // the solved screen stays up.
        tapButton("share2Button");
        assertScreenImage(sharedImage(), "IxI_1.png");
        tapButton("share3Button");
        assertScreenImage(sharedImage(), "IxI_1_Done.png");
        assertTrue(is("solved"));
    }

    @Test
    public void progressIsReadAtLaunchMovedOnWhenSolvedAndWrittenOnResume() throws Exception {
        // Current level 3, max 3, best times for levels 0 to 2, and level 3 unsolved. With
        // LAST_STAGE_DONE set, launch moves on to level 4 and appends an UNSOLVED time for it.
        writeProgress(3, 3, 10, 20, 30, UNSOLVED);
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putBoolean("LAST_STAGE_DONE", true).commit();
        launch();
        assertEquals(4, get(play, "levelIndex"));
        assertEquals(4, get(play, "maxLevel"));
        assertEquals(Arrays.asList(10, 20, 30, UNSOLVED, UNSOLVED), get(play, "bestTimes"));
        // Pausing and resuming writes the moved-on progress, level 4 and max 4, to data.bin.
        controller.pause().resume();
        surface(false);
        assertEquals(Arrays.asList(4, 4, 10, 20, 30, UNSOLVED, UNSOLVED), readProgress());
    }

    @Test
    public void progressIsWrittenWhenTheGameIsLeftSoItOutlivesTheProcess() throws Exception {
        launch();
        solve();
        int solvedIn = (int) elapsed();
        controller.pause().stop();
        assertEquals(Arrays.asList(0, 0, solvedIn), readProgress());
        launch();
        assertEquals(1, get(play, "levelIndex"));
        assertEquals(Arrays.asList(solvedIn, UNSOLVED), get(play, "bestTimes"));
    }

    @Test
    public void bannerIsAddedToTheRootLayoutOnceLoaded() throws Exception {
        // Launched without the harness, so no surface or draw thread is started.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(MainActivity.rootLayout, MainActivity.adView.getParent());
        // loadAd posts its loaded report to the main looper; idling runs it, after which the root
        // layout has two children.
        MainActivity.adView.loadAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MainActivity.rootLayout.getChildCount());
    }
}
