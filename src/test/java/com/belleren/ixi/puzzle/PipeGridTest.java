/*
 * Checks PipeGrid on its own: generated boards have every end matched, loaded levels are fresh
 * copies read from the pack bytes, and isValid and getConnections follow the end-matching rules.
 * Small boards are built by hand from four-bit tile values, with up 8, right 4, down 2 and left 1,
 * so each case is exact. Before each test, MainActivity.assets is pointed at the application's
 * assets, which load reads packs through.
 */
package com.belleren.ixi.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belleren.game.GameAssets;
import com.belleren.game.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PipeGridTest {

    @Before
    public void packsFromTheAssets() {
        // load and loadPackBytes read packs through this static field, so it must be set before
        // any load.
        MainActivity.assets = RuntimeEnvironment.getApplication().getAssets();
    }

    private static PipeGrid grid(int[]... rows) {
        // Built with the flag false and then filled tile by tile, so each test states its board
        // exactly.
        PipeGrid grid = new PipeGrid(rows.length, rows[0].length, false);
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                grid.tiles[i][j].bits = rows[i][j];
            }
        }
        return grid;
    }

    @Test
    public void generatedGridHasAllEndsMatchedAndItsValuesAreItsTiles() {
        PipeGrid grid = new PipeGrid(10, 7, true);
        // A generated 10 x 7 grid passes isValid, and getValues agrees with every tile.
        assertTrue(grid.isValid(0, 0));
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 7; j++) {
                assertEquals(grid.getValues()[i][j], grid.getTileBits(i, j));
            }
        }
    }

    @Test
    public void loadGivesAFreshCopyThatTurnsLeaveTheCachedLevelAlone() {
        PipeGrid first = PipeGrid.load(0, 7);
        int before = first.getTileBits(0, 0);
        for (int turn = 0; turn < 3; turn++) {
            first.rotateTile(0, 0);
        }
        PipeGrid again = PipeGrid.load(0, 7);
        // Each load gives a new grid with the stored bits, so turning one loaded grid never
        // changes the next load.
        assertNotSame(first, again);
        assertEquals(before, again.getTileBits(0, 0));
        assertEquals(PipeTile.rotateLeft(before), first.getTileBits(0, 0));
    }

    @Test
    public void isValidNeedsEveryEndToMeetAMatchingEnd() {
        // A lone up end (8) on a 1 x 1 grid points off the grid.
        assertFalse("an end off the grid", grid(new int[]{8}).isValid(0, 0));
        assertFalse("an unmatched neighbour", grid(new int[]{4, 0}).isValid(0, 0));
        // Two tiles with down ends (2) stacked: the top one's end meets a down end, not an up one.
        assertFalse("a neighbour facing away", grid(new int[]{2}, new int[]{2}).isValid(0, 0));
        assertTrue(grid(new int[]{4, 1}).isValid(0, 0));
        assertTrue(grid(new int[]{2, 0}, new int[]{8, 0}).isValid(0, 0));
        // A grid with no ends has nothing to match, so it counts as valid.
        assertTrue("an empty grid", grid(new int[]{0, 0}, new int[]{0, 0}).isValid(0, 0));
    }

    @Test
    public void getConnectionsMarksOpenSidesOfTheTileAndItsLeftTurn() {
        // Right end (4) and its left turn (up, 8): the top edge is open; the right side is matched.
        assertEquals(8, grid(new int[]{4, 1}).getConnections(0, 0));
        // An unmatched right end (4) leaves both it and its left turn, up (8), open: 8 | 4 = 12.
        assertEquals(8 | 4, grid(new int[]{4, 0}).getConnections(0, 0));
        // Left end (1) and its left turn (down, 2) on the bottom row.
        assertEquals(2, grid(new int[]{4, 1}).getConnections(0, 1));
        // The bottom tile's up end (8) meets the down end (2) above it, so the up side is not
        // marked.
        assertEquals(0, grid(new int[]{2}, new int[]{8}).getConnections(1, 0) & 8);
        // A tile with no ends has no open sides.
        assertEquals(0, grid(new int[]{0}).getConnections(0, 0));
    }

    @Test
    public void loadReadsTheRecordOfItsChunkAndIndex() {
        // Level 1234 is record 234 of chunk 1, pack01.bin.
        byte[] bytes = GameAssets.loadPackBytes(0, 1);
        int at = 0;
        for (int record = 0; record < 234; record++) {
            /**
             * A record takes rows * columns + 5 bytes: two size bytes, one byte per tile and three
             * more, so a 3 x 4 record takes 17. After 234 records, at is the start of record 234.
             */
            at += bytes[at] * bytes[at + 1] + 5;
        }
        PipeGrid grid = PipeGrid.load(0, 1234);
        assertEquals(bytes[at], grid.getRows());
        assertEquals(bytes[at + 1], grid.getColumns());
        at += 2;
        for (int i = 0; i < grid.getRows(); i++) {
            for (int j = 0; j < grid.getColumns(); j++) {
                assertEquals(bytes[at++], grid.getTileBits(i, j));
            }
        }
        // The first byte after the tiles is the level (tile set), the next the tier (palette).
        assertEquals(bytes[at], grid.getLevel());
        // The tier byte directly follows the level byte.
        assertEquals(bytes[at + 1], grid.getTier());
    }

    @Test
    public void loadPackBytesOfAMissingPackIsNull() {
        // A pack that is not in the assets gives null rather than an exception.
        assertNull(GameAssets.loadPackBytes(7, 0));
    }
}
