/*
 * Launches the game through the harness and checks that the first level shown is record one of
 * pack00.bin. It compares the rows, columns and tile bits. It checks that the palette named by the
 * record's tier byte becomes the colour scheme and colour set, and that the header is drawn in
 * that palette. It also checks that the banner sits in the root layout.
 */
package com.belleren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.belleren.ixi.puzzle.PipeGrid;

import org.junit.Test;

import java.io.InputStream;

public class LaunchTest extends GameHarness {

    @Test
    public void launchShowsLevelOneOfPackZeroInItsPalette() throws Exception {
        launch();
        // A record starts with rows and columns, then one byte per tile row by row, then the level
        // byte and the tier byte.
        byte[] record = new byte[80];
        try (InputStream in = MainActivity.assets.open("packs/pack00.bin")) {
            in.read(record);
        }
        PipeGrid board = (PipeGrid) get(play, "board");
        assertEquals(0, get(play, "levelIndex"));
        assertEquals(record[0], board.getRows());
        assertEquals(record[1], board.getColumns());
        int at = 2;
        for (int i = 0; i < board.getRows(); i++) {
            for (int j = 0; j < board.getColumns(); j++) {
                assertEquals(record[at++], board.getTileBits(i, j));
            }
        }
        // at + 1 skips the level byte to reach the tier, which picks the palette.
        int palette = record[at + 1];
        assertEquals(palette, MainActivity.colorScheme);
        assertSame(MainActivity.PALETTES[palette], MainActivity.colorSet);
        // The draw thread drew the header in the palette's second colour.
        assertEquals(MainActivity.colorSet[1], ((Bitmap) get(MainActivity.gameView, "backBuffer")).getPixel(2, 2));
        assertSame(MainActivity.rootLayout, MainActivity.adView.getParent());
    }
}
