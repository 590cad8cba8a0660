/*
 * Runs one pipe-rotation puzzle level at a time: it loads the player's progress from a private
 * binary file, builds the board and tile bitmaps for the current level, and draws the header,
 * board, menu and solved screen. Touches only record intent: a board tap becomes a pending cell,
 * and button releases set request flags. The per-frame layout step applies these, rotating tiles,
 * detecting a solve, recording best times and moving between levels. Drawing in handle repaints
 * the whole scene only when the dirty flag is set, and otherwise updates just the animated tile
 * and the blinking clock. Lifecycle hooks open the menu, which pauses the timer, and save
 * progress; onExit recycles the bitmaps.
 */
package com.belleren.game.state;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import com.belleren.core.ClickableButton;
import com.belleren.core.Painter;
import com.belleren.core.Stopwatch;
import com.belleren.game.GameAssets;
import com.belleren.game.MainActivity;
import com.belleren.ixi.puzzle.PipeGrid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PlayState extends State {

    private static String TAG = PlayState.class.getSimpleName();

    /**
     * Static finals are read from MainActivity once, when this class is initialised, so the game
     * size must already be set by then and later changes to it are not seen here.
     */
    private static final int screenWidth = MainActivity.gameWidth;
    private static final int screenHeight = MainActivity.gameHeight;

    private Bitmap soundOnIcon;
    private Bitmap soundOffIcon;
    private Bitmap prevIcon;
    private Bitmap upIcon;
    private Bitmap downIcon;
    private Bitmap nextIcon;
    private Bitmap retryIcon;
    private Bitmap levelIcon;
    private Bitmap clockIcon;
    private Bitmap bestIcon;
    private Bitmap ixiIcon;
    private Bitmap aboutIcon;
    private Bitmap shareIcon;
    private Bitmap share2Icon;
    private Bitmap share3Icon;
    private Bitmap nextLevelIcon;
    private Bitmap downloadIcon;

    /**
     * Indexes into MainActivity.colorFilters; board, text and icons use INVERT, while cleared
     * areas such as the selected cell and the clock box use PLAIN.
     */
    private static final int SCHEM_PLAIN = 0, SCHEM_INVERT = 1;

    /**
     * Indexed by a tile's 4-bit connection value; slot 0 is never loaded, and every draw loop
     * skips cells whose value is 0.
     */
    private Bitmap[] tiles;

    private int world;
    /**
     * Zero-based level number; every on-screen label and file name shows levelIndex + 1.
     */
    private int levelIndex;

    /**
     * Height in pixels of the title bar; the level, clock and best-time row sits just below it.
     */
    private int headerHeight;

    /**
     * Side of one board cell in pixels, plus the grid size, all set by loadLevel and layoutBoard;
     * tile bitmaps are loaded at the menu-closed size.
     */
    private int tileSize;
    private int rows;
    private int cols;

    private int boardLeft;
    private int boardTop;
    /**
     * Board bounds used for hit-testing taps; Rect.contains excludes the right and bottom edges,
     * so a hit always maps to a row below rows and a column below cols.
     */
    private Rect boardRect;

    /**
     * Cell whose rotation is being animated, or -1 when there is none; handle clears it once the
     * animation angle reaches 0.
     */
    private int selRow = -1;
    private int selCol = -1;
    /**
     * Cell tapped but not yet rotated: onTouch sets it and layout consumes it, then resets it to
     * -1.
     */
    private int pendingRow = -1;
    private int pendingCol = -1;
    private boolean solved = false;

    private PipeGrid board;

    /**
     * Highest unlocked level index; bestTimes must always hold maxLevel + 1 entries, which
     * saveProgress relies on when sizing its buffer.
     */
    private int maxLevel;
    private Stopwatch timer;
    /**
     * Countdown for the tile turn: a tap sets it to 6 and each layout call takes one off, so it
     * runs for six steps.
     */
    private int rotationFrames;
    /**
     * Draw angle in degrees for the selected tile, from -75 up to 0 as rotationFrames counts down.
     */
    private float rotation;
    /**
     * Steps left in the solved-screen fade-in; loadLevel sets it to 8 and the next-level icon and
     * share buttons appear only once it reaches 0.
     */
    private int celebrateFrames;
    /**
     * Best solve time in milliseconds for each level index, with Integer.MAX_VALUE meaning the
     * level has no recorded time.
     */
    private ArrayList<Integer> bestTimes;

    private boolean menuOpen = false;
    /**
     * dirty makes handle repaint everything; redrawRequested asks the next play-mode layout step
     * to set dirty, since that step overwrites dirty with it.
     */
    private boolean dirty = true;
    private boolean redrawRequested = false;
    /**
     * Request flags set by onTouch on release and cleared by layout after it acts on them.
     */
    private boolean nextPressed = false;
    private boolean prevPressed = false;
    private boolean saveImageRequested = false;
    private boolean saveImage2Requested = false;
    private boolean saveDoneRequested = false;
    private boolean advanceRequested = false;

    private ClickableButton shareButton;

    private ClickableButton soundButton;
    private ClickableButton prevButton;
    private ClickableButton upButton;
    private ClickableButton nextButton;
    private ClickableButton retryButton;
    private ClickableButton aboutButton;
    private ClickableButton share2Button;
    private ClickableButton share3Button;

    /**
     * Fits a cols by rows grid between the padding bands, caps a cell at a seventh of the width
     * and centres it. With width 720, height 1280, 5 columns, 7 rows, top pad 160 and bottom pad
     * 60: min(144, 151) = 144, capped to 102, then boardLeft = 360 - 255 = 105 and boardTop = 690
     * - 357 = 333.
     */
    private void layoutBoard(int topPad, int bottomPad, float factor) {
        tileSize = Math.min(screenWidth / cols, (screenHeight - topPad - bottomPad) / rows);
        tileSize = Math.min(tileSize, screenWidth / 7);

        // Compound assignment casts the float product back to int, so the menu factor 0.9 turns
        // 102 into 91 and not 91.8.
        tileSize *= factor;

        boardLeft = screenWidth / 2 - (tileSize * cols) / 2;
        // Adding topPad and subtracting bottomPad shifts the centre line into the middle of the
        // free band, not the middle of the screen.
        boardTop = (screenHeight + topPad - bottomPad) / 2 - (tileSize * rows) / 2;
        boardRect = new Rect(boardLeft, boardTop, boardLeft + tileSize * cols, boardTop + tileSize * rows);
    }

    /**
     * Opens the system chooser to send the PNG as a stream, with a caption holding the one-based
     * level number.
     */
    private void shareImage(File file) {
        Uri imageUri = Uri.fromFile(file);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Level " + (levelIndex+1) + " at http://game.example/download");
        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        MainActivity.gameView.getContext().startActivity(Intent.createChooser(sendIntent, "Share image via"));
    }

    /**
     * Rebuilds everything that depends on the current board: header height, grid size, layout,
     * tile bitmaps and colour scheme. Callers must set board first. It marks the scene dirty and
     * restarts the celebration countdown.
     */
    private void loadLevel() {
        dirty = true;

        // Arithmetic example: density 2 with scale 1 gives 50 * 2 / 1 = 100 pixels.
        headerHeight = (int) (50.0f * MainActivity.density / MainActivity.scale);
        rows = board.getRows();
        cols = board.getColumns();
        // Tile bitmaps are scaled to the menu-closed tileSize worked out here, before any menu
        // shrink below; handle scales them again to the current tileSize when it draws.
        layoutBoard(headerHeight + screenWidth / 12, screenWidth / 12, 1.0f);

        int tileSet = board.getLevel();
        // Odd level indexes from 9 through 39 use the tile set three above the board's own, so
        // levelIndex 11 with a board level of 2 loads set 5.
        if (levelIndex >= 9 && levelIndex < 40 && levelIndex % 2 != 0) {
            tileSet += 3;
        }

        tiles = new Bitmap[16];
        for (int i = 1; i < 16; i++) {
            // The tile value is written as one uppercase hex digit, so set 2 and value 10 give
            // "tiles/T2A.png".
            String filename = "tiles/T" + tileSet + String.format("%X", i) + ".png";
            tiles[i] = GameAssets.loadScaledBitmap(filename, false, tileSize, tileSize);
        }

        MainActivity.setColorScheme(board.getTier());

        // With the menu open, the layout is redone with the taller bottom band and 0.9 scaling
        // that showMenu uses, so the board stays clear of the menu.
        if (menuOpen) {
            layoutBoard(headerHeight + screenWidth / 12, screenWidth / 12 + screenWidth * 2 / 15 + screenWidth / 45, 0.9f);
        }

        celebrateFrames = 8;
    }

    /**
     * Reads the big-endian ints written by saveProgress, building each value one byte at a time by
     * shifting left 8 and adding the next byte. If the file cannot be opened, both indexes stay 0
     * and the catch block adds a single unset best time.
     */
    private void loadProgress() {
        levelIndex = 0;
        maxLevel = 0;
        bestTimes = new ArrayList<Integer>();
        // data.bin: current level, highest unlocked level, then one best time per unlocked level (big-endian ints)
        try {
            FileInputStream fis = MainActivity.gameView.getContext().openFileInput("data.bin");
            for (int i = 0; i < 4; i++) {
                levelIndex = (levelIndex << 8) + fis.read();
            }
            for (int i = 0; i < 4; i++) {
                maxLevel = (maxLevel << 8) + fis.read();
            }
            for (int i = 0; i <= maxLevel; i++) {
                int value = 0;
                for (int k = 0; k < 4; k++) {
                    value = (value << 8) + fis.read();
                }
                bestTimes.add(value);
            }
            fis.close();
        } catch (Exception e) {
            // Gives level 0 its one bestTimes entry when there is no readable file, which keeps
            // the maxLevel + 1 entry count.
            bestTimes.add(Integer.MAX_VALUE);
        }
        // If the previous session ended on a solved level with no turn animating, this moves to
        // the next level and unlocks it when the player was on the highest one, adding an unset
        // best time for it. The next index must stay below 3000.
        if (MainActivity.lastStageDone && rotationFrames <= 0 && levelIndex + 1 < 3000) {
            if (levelIndex == maxLevel) {
                maxLevel += 1;
                bestTimes.add(Integer.MAX_VALUE);
            }
            levelIndex += 1;
            MainActivity.lastStageDone = false;
        }
    }

    /**
     * Writes levelIndex, maxLevel and every best time as 4-byte big-endian ints, overwriting the
     * private file. For maxLevel 2 the buffer is 8 + 4 * 3 = 20 bytes. Write errors are only
     * printed.
     */
    private void saveProgress() {
        // Records whether the level being left was solved, so loadProgress can advance past it
        // next time.
        MainActivity.lastStageDone = solved;
        byte[] buffer = new byte[8 + 4 * (maxLevel + 1)];
        buffer[0x0] = (byte) ((levelIndex >> 24) & 0xFF);
        buffer[0x1] = (byte) ((levelIndex >> 16) & 0xFF);
        buffer[0x2] = (byte) ((levelIndex >> 8) & 0xFF);
        buffer[0x3] = (byte) (levelIndex & 0xFF);
        buffer[0x4] = (byte) ((maxLevel >> 24) & 0xFF);
        buffer[0x5] = (byte) ((maxLevel >> 16) & 0xFF);
        buffer[0x6] = (byte) ((maxLevel >> 8) & 0xFF);
        buffer[0x7] = (byte) (maxLevel & 0xFF);
        // k walks the levels while i walks the buffer; i starts after the 8 header bytes and moves
        // 4 bytes per level.
        for (int k = 0, i = 8; k <= maxLevel; k++) {
            int v = bestTimes.get(k);
            buffer[i++] = (byte) ((v >> 24) & 0xFF);
            buffer[i++] = (byte) ((v >> 16) & 0xFF);
            buffer[i++] = (byte) ((v >> 8) & 0xFF);
            buffer[i++] = (byte) (v & 0xFF);
        }
        FileOutputStream fos;
        try {
            fos = MainActivity.gameView.getContext().openFileOutput("data.bin", Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the current level from scratch with the menu closed and the timer restarted. Tile
     * bitmaps and colour scheme are not reloaded, since the level index is unchanged.
     */
    private void restartLevel() {
        solved = false;
        menuOpen = false;
        upButton.setBitmaps(upIcon, upIcon);
        redrawRequested = true;
        layoutBoard(headerHeight + screenWidth / 12, screenWidth / 12, 1.0f);

        board = PipeGrid.load(world, levelIndex);
        timer.start();
    }

    /**
     * Undoes showMenu: full-size layout, up arrow icon, timer resumed, and a redraw requested.
     */
    private void hideMenu() {
        menuOpen = false;
        upButton.setBitmaps(upIcon, upIcon);
        redrawRequested = true;
        layoutBoard(headerHeight + screenWidth / 12, screenWidth / 12, 1.0f);
        timer.resume();
    }

    /**
     * Pauses the timer, shrinks the board by 0.9 and enlarges the bottom band for the menu row,
     * then swaps the arrow to point down. At width 720 the bottom band grows by 96 + 16 = 112
     * pixels.
     */
    private void showMenu() {
        timer.pause();
        layoutBoard(headerHeight + screenWidth / 12, screenWidth / 12 + screenWidth * 2 / 15 + screenWidth / 45, 0.9f);
        menuOpen = true;
        upButton.setBitmaps(downIcon, downIcon);
        redrawRequested = true;
    }

    /**
     * Turns sound on, loads the sounds again and plays a click so the player hears the change at
     * once.
     */
    private void enableSound() {
        MainActivity.enableSound();
        GameAssets.loadSounds();
        GameAssets.playSound(GameAssets.buttonSound);
        soundButton.setBitmaps(soundOnIcon, soundOnIcon);
    }

    /**
     * Turns sound off and releases the audio resources; enableSound loads them again.
     */
    private void disableSound() {
        MainActivity.disableSound();
        GameAssets.releaseAudio();
        soundButton.setBitmaps(soundOffIcon, soundOffIcon);
    }

    /**
     * Opens the about video through a generic view intent.
     */
    private void openVideo() {
        MainActivity.gameView.getContext().startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=VIDEO_ID")));
    }

    /**
     * Renders the current board off screen on a screen-sized bitmap, with the level number, best
     * time and a download line. It saves this as a PNG in the shared Pictures folder, asks the
     * media scanner to index the file, then hands it to shareImage.
     */
    private void saveImage() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Infinity x Infinity";
        File destination = new File(path);
        if (!destination.exists()) {
            destination.mkdirs();
        }
        File imageFile = new File(destination, "IxI_" + (levelIndex+1) + ".png");
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            // ARGB_8888 full-screen buffer; it is recycled once compressed so its pixel memory is
            // freed right away.
            Bitmap canvasBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            Canvas canvasBuffer = new Canvas(canvasBitmap);
            Painter canvasPainter = new Painter(canvasBuffer);

            int imageTileSize;
            int imageLeft, imageTop;
            int[][] tileValues = board.getValues();
            // Uses the menu-closed padding, so the image layout does not depend on whether the
            // menu is open.
            imageTileSize = Math.min(screenWidth / cols, (screenHeight - headerHeight - screenWidth / 12 - screenWidth / 12) / rows);
            imageTileSize = Math.min(imageTileSize, screenWidth / 7);
            imageLeft = screenWidth / 2 - (imageTileSize * cols) / 2;
            // Centred on the whole screen, not below the header, so equal margins are left above
            // and below for the text rows.
            imageTop = screenHeight / 2 - (imageTileSize * rows) / 2;

            canvasPainter.drawBackground(MainActivity.colorSet[0]);
            // Board, text and icons in the image use the inverted scheme, as on screen.
            canvasPainter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (tileValues[i][j] != 0) {
                        // Tiles were scaled to tileSize and are drawn unscaled here at
                        // imageTileSize spacing, so the two sizes agree only when the menu is
                        // closed.
                        canvasPainter.drawBitmap(tiles[tileValues[i][j]], imageTileSize * j + imageLeft, imageTileSize * i + imageTop);
                    }
                }
            }

            // Keeps the title row inside the top margin: imageTop 283 at width 720 gives min(188,
            // 72) = 72 pixels.
            int textMargin = Math.min(imageTop * 2 / 3, screenWidth / 10);
            canvasPainter.setFontWithAlign(null, screenWidth / 12, Paint.Align.CENTER);
            canvasPainter.drawText("#" + (levelIndex+1), screenWidth / 2, screenWidth / 180 + textMargin);
            canvasPainter.setFontWithAlign(null, screenWidth / 15, Paint.Align.RIGHT);
            // A best time under 3600000 ms (one hour) uses the shorter minutes format with the
            // icon further right; an unset time, Integer.MAX_VALUE, draws neither.
            int bestTime = bestTimes.get(levelIndex);
            if (bestTime < 3600000) {
                canvasPainter.drawText(Stopwatch.formatMinutesSeconds(bestTime) + " ", screenWidth, textMargin);
                canvasPainter.drawBitmapCentered(bestIcon, screenWidth * 31 / 40, textMargin - screenWidth / 40, screenWidth / 15, screenWidth / 15);
            } else if (bestTime < Integer.MAX_VALUE) {
                canvasPainter.drawText(Stopwatch.formatHoursMinutesSeconds(bestTime) + " ", screenWidth, textMargin);
                canvasPainter.drawBitmapCentered(bestIcon, screenWidth * 41 / 60, textMargin - screenWidth / 40, screenWidth / 15, screenWidth / 15);
            }

            textMargin = Math.min(imageTop / 3, screenWidth / 15);
            canvasPainter.setFontWithAlign(null, screenWidth / 15, Paint.Align.CENTER);
            canvasPainter.drawText("game.example/download", screenWidth / 2, screenHeight - textMargin);
            canvasPainter.drawBitmapScaled(downloadIcon, screenWidth / 2 - screenWidth / 4, screenHeight - textMargin - screenWidth / 18, screenWidth / 15, screenWidth / 15);

            // Quality 100 is passed as the library requires; PNG is lossless, so the setting does
            // not change the output.
            canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            // The scan broadcast makes the new file visible to gallery apps without waiting for a
            // full media rescan.
            MainActivity.gameView.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

            canvasBitmap.recycle();
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called after the catch block, so the chooser opens even if writing the file threw.
        shareImage(imageFile);
    }

    /**
     * Like saveImage, but with a 0xC0 black overlay like the solved screen, and it writes a
     * separate "_Done" file. Cells are placed using the live boardLeft and tileSize instead of a
     * fresh layout.
     */
    private void saveDoneImage() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Infinity x Infinity";
        File destination = new File(path);
        if (!destination.exists()) {
            destination.mkdirs();
        }
        File imageFile = new File(destination, "IxI_" + (levelIndex+1) + "_Done.png");
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            Bitmap canvasBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            Canvas canvasBuffer = new Canvas(canvasBitmap);
            Painter canvasPainter = new Painter(canvasBuffer);

            // Only the vertical position is recomputed, centring the live-size board on the full
            // screen; the horizontal position is the on-screen boardLeft.
            int imageTop = screenHeight / 2 - (tileSize * rows) / 2;

            canvasPainter.drawBackground(MainActivity.colorSet[0]);
            // 0xC0000000 is black at alpha 192, the same overlay the solved screen reaches once
            // celebrateFrames is 0.
            canvasPainter.drawBackground(0xC0000000);
            canvasPainter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Reads the current tile values, so the image shows the board as the player
                    // solved it.
                    if (board.getTileBits(i, j) != 0) {
                        canvasPainter.drawBitmap(tiles[board.getTileBits(i, j)], boardLeft + tileSize * j, tileSize * i + imageTop);
                    }
                }
            }

            int textMargin = Math.min(imageTop * 2 / 3, screenWidth / 10);
            canvasPainter.setFontWithAlign(null, screenWidth / 12, Paint.Align.CENTER);
            canvasPainter.drawText("#" + (levelIndex+1), screenWidth / 2, screenWidth / 180 + textMargin);
            canvasPainter.setFontWithAlign(null, screenWidth / 15, Paint.Align.RIGHT);
            int bestTime = bestTimes.get(levelIndex);
            if (bestTime < 3600000) {
                canvasPainter.drawText(Stopwatch.formatMinutesSeconds(bestTime) + " ", screenWidth, textMargin);
                canvasPainter.drawBitmapCentered(bestIcon, screenWidth * 31 / 40, textMargin - screenWidth / 40, screenWidth / 15, screenWidth / 15);
            } else if (bestTime < Integer.MAX_VALUE) {
                canvasPainter.drawText(Stopwatch.formatHoursMinutesSeconds(bestTime) + " ", screenWidth, textMargin);
                canvasPainter.drawBitmapCentered(bestIcon, screenWidth * 41 / 60, textMargin - screenWidth / 40, screenWidth / 15, screenWidth / 15);
            }

            textMargin = Math.min(imageTop / 3, screenWidth / 15);
            canvasPainter.setFontWithAlign(null, screenWidth / 15, Paint.Align.CENTER);
            canvasPainter.drawText("game.example/download", screenWidth / 2, screenHeight - textMargin);
            canvasPainter.drawBitmapScaled(downloadIcon, screenWidth / 2 - screenWidth / 4, screenHeight - textMargin - screenWidth / 18, screenWidth / 15, screenWidth / 15);

            canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            MainActivity.gameView.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

            canvasBitmap.recycle();
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        shareImage(imageFile);
    }

    /**
     * Builds the nine buttons and starts a fresh timer. layout, onTouch, showMenu and hideMenu all
     * use these objects, so this must run before any of them. Positions are fractions of the
     * screen width measured up from the bottom edge.
     */
    @Override
    public void update() {
        soundButton = new ClickableButton(screenWidth / 18, screenHeight - screenWidth / 18, screenWidth / 18, soundOnIcon, soundOnIcon);
        retryButton = new ClickableButton(screenWidth * 11 / 60, screenHeight - screenWidth / 15 - screenWidth / 12, screenWidth / 15, retryIcon, retryIcon);
        prevButton = new ClickableButton(screenWidth * 7 / 20, screenHeight - screenWidth / 15 - screenWidth / 12, screenWidth / 15, prevIcon, prevIcon);
        nextButton = new ClickableButton(screenWidth * 13 / 20, screenHeight - screenWidth / 15 - screenWidth / 12, screenWidth / 15, nextIcon, nextIcon);
        shareButton = new ClickableButton(screenWidth * 49 / 60, screenHeight - screenWidth / 15 - screenWidth / 12, screenWidth / 15, shareIcon, shareIcon);
        aboutButton = new ClickableButton(screenWidth * 17 / 18, screenHeight - screenWidth / 18, screenWidth / 20, aboutIcon, aboutIcon);
        upButton = new ClickableButton(screenWidth * 3 / 6, screenHeight - screenWidth / 24, screenWidth / 24, upIcon, upIcon);
        share2Button = new ClickableButton(screenWidth * 1 / 3, screenHeight - screenWidth / 20, screenWidth / 20, share2Icon, share2Icon);
        share3Button = new ClickableButton(screenWidth * 2 / 3, screenHeight - screenWidth / 20, screenWidth / 20, share3Icon, share3Icon);
        // Only the up arrow starts active; layout turns the menu row on while the menu is open and
        // the two share buttons on when a level is solved.
        soundButton.deactivate();
        prevButton.deactivate();
        nextButton.deactivate();
        retryButton.deactivate();
        aboutButton.deactivate();
        shareButton.deactivate();
        share2Button.deactivate();
        share3Button.deactivate();
        // The sound icon reflects the saved sound setting, not the default.
        if (!MainActivity.isSoundOn()) {
            soundButton.setBitmaps(soundOffIcon, soundOffIcon);
        }
        timer = new Stopwatch();
        timer.start();
    }

    /**
     * Per-frame game step. It applies the prev/next and image requests and arms the buttons for
     * the current mode. It then runs the solved screen, or else processes a pending tap and
     * advances the turn animation. srcRect and dstRect are not used.
     */
    @Override
    public void layout(Rect srcRect, Rect dstRect) {

        // A button at either end of the unlocked range is hidden but stays active, so onTouch can
        // still play the error sound for it.
        if (levelIndex == maxLevel) {
            nextButton.hide();
        } else {
            nextButton.show();
        }
        if (levelIndex == 0) {
            prevButton.hide();
        } else {
            prevButton.show();
        }

        // Moves only within the unlocked range 0..maxLevel. The timer restarts even when the index
        // does not change.
        if (nextPressed) {
            if (levelIndex + 1 <= maxLevel) {
                levelIndex += 1;
                board = PipeGrid.load(world, levelIndex);
                loadLevel();
            }
            nextPressed = false;
            timer.start();
            timer.update();
        }

        if (prevPressed) {
            if (levelIndex > 0) {
                levelIndex -= 1;
                board = PipeGrid.load(world, levelIndex);
                loadLevel();
            }
            prevPressed = false;
            timer.start();
            timer.update();
        }

        // Both request flags produce the same current-board image; the completed-board image comes
        // from saveDoneRequested.
        if (saveImageRequested) {
            saveImage();
            saveImageRequested = false;
        }

        if (saveImage2Requested) {
            saveImage();
            saveImage2Requested = false;
        }

        if (saveDoneRequested) {
            saveDoneImage();
            saveDoneRequested = false;
        }

        // With the menu open on an unsolved level, dirty is forced every frame so the board under
        // the translucent menu is repainted fresh each time.
        if (menuOpen && !solved) {
            soundButton.activate();
            prevButton.activate();
            nextButton.activate();
            retryButton.activate();
            aboutButton.activate();
            shareButton.activate();
            dirty = true;
        } else {
            soundButton.deactivate();
            prevButton.deactivate();
            nextButton.deactivate();
            retryButton.deactivate();
            aboutButton.deactivate();
            shareButton.deactivate();

            // The solved screen waits until the winning turn's animation has finished; until then
            // the else branch keeps normal play buttons.
            if (solved && rotationFrames <= 0) {
                if (celebrateFrames > 0) {
                    celebrateFrames -= 1;
                }
                dirty = true;
                upButton.deactivate();
                share2Button.activate();
                share3Button.activate();

                // The best time is checked every frame while on the solved screen; it is saved
                // only by a later saveProgress call.
                if (timer.getElapsedMillisInt() < bestTimes.get(levelIndex)) {
                    bestTimes.set(levelIndex, timer.getElapsedMillisInt());
                }

                // stay on the solved screen until the player taps to continue
                if (!advanceRequested) {
                    return;
                }
                // Moves on past a solved level, unlocking the next one with an unset best time
                // when the player was on the highest. Beyond index 2999 it stays put but still
                // leaves the solved screen.
                if (levelIndex + 1 < 3000) {
                    if (levelIndex == maxLevel) {
                        maxLevel += 1;
                        bestTimes.add(Integer.MAX_VALUE);
                    }
                    levelIndex += 1;
                    board = PipeGrid.load(world, levelIndex);
                    loadLevel();
                }
                advanceRequested = false;
                solved = false;
                redrawRequested = true;
                upButton.activate();
                share2Button.deactivate();
                share3Button.deactivate();
                timer.start();
                timer.update();
            } else {
                upButton.activate();
                share2Button.deactivate();
                share3Button.deactivate();
            }

            // Runs only in play mode: the solved screen returns before this line while it waits,
            // and in menu mode the timer was paused by showMenu.
            timer.update();

            // A pending redraw becomes this frame's dirty flag, and the request is consumed so it
            // triggers one full repaint.
            dirty = redrawRequested;
            redrawRequested = false;

            // The tile is rotated in the model as soon as the tap is processed; the animation
            // below only changes how it is drawn. A solve is tested by isValid at the rotated
            // cell.
            if (pendingRow != -1 && pendingCol != -1) {
                selRow = pendingRow;
                selCol = pendingCol;
                board.rotateTile(selRow, selCol);
                if (board.isValid(selRow, selCol)) {
                    solved = true;
                    GameAssets.playSound(GameAssets.levelUpSound);
                }
                pendingRow = -1;
                pendingCol = -1;
            }

            if (rotationFrames > 0) {
                rotationFrames -= 1;
                // Six steps from 5 down to 0 give angles -75, -60, -45, -30, -15 and 0, so the new
                // orientation is drawn turned back and eased into place.
                rotation = -90f * rotationFrames / 6;
            }
        }
    }

    /**
     * Draws one frame. When dirty it repaints background, overlay, board and header; otherwise it
     * draws only the animated tile and refreshes the clock. It must see the selection before its
     * rotation returns to 0, because the cell is cleared on that frame.
     */
    @Override
    public void handle(Painter painter) {

        if (dirty) {
            painter.drawBackground(MainActivity.colorSet[0]);

            if (solved) {
                // Multiplying by 0x01000000 puts the count in the alpha byte of black:
                // celebrateFrames 8 gives alpha 64 (0x40000000), and 0 gives alpha 192
                // (0xC0000000).
                painter.drawBackground(0x01000000 * (192 - celebrateFrames * 16));
                if (celebrateFrames <= 0) {
                    painter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);
                    painter.drawBitmapCentered(nextLevelIcon, screenWidth / 2, screenHeight - screenWidth / 20, screenWidth / 10, screenWidth / 10);
                    share2Button.draw(painter);
                    share3Button.draw(painter);
                }
            }
            painter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);

            // Tiles are scaled to the current tileSize, which differs from their loaded size while
            // the menu shrinks the board.
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (board.getTileBits(i, j) != 0) {
                        painter.drawBitmapScaled(tiles[board.getTileBits(i, j)], boardLeft + tileSize * j, boardTop + tileSize * i, tileSize, tileSize);
                    }
                }
            }
            upButton.draw(painter);
        }

        if (selRow != -1 && selCol != -1) {
            // The selected cell is cleared with the plain scheme before the turned copy is drawn,
            // since the board itself is repainted only when dirty.
            painter.setColorFilter(MainActivity.colorFilters[SCHEM_PLAIN]);
            painter.fillRect(boardLeft + tileSize * selCol, boardTop + tileSize * selRow, tileSize, tileSize);
            int tileBits = board.getTileBits(selRow, selCol);
            int graphBits = board.getConnections(selRow, selCol);
            // bits 3..0 clear the border line on the top, right, bottom and left side
            if (((graphBits >> 3) & 1) == 1) {
                painter.fillRect(boardLeft + tileSize * selCol, boardTop + tileSize * selRow - 1, tileSize, 1);
            }
            if (((graphBits >> 2) & 1) == 1) {
                painter.fillRect(boardLeft + tileSize * (selCol + 1), boardTop + tileSize * selRow, 1, tileSize);
            }
            if (((graphBits >> 1) & 1) == 1) {
                painter.fillRect(boardLeft + tileSize * selCol, boardTop + tileSize * (selRow + 1), tileSize, 1);
            }
            if ((graphBits & 1) == 1) {
                painter.fillRect(boardLeft + tileSize * selCol - 1, boardTop + tileSize * selRow, 1, tileSize);
            }
            // Sound plays on the first animated frame (count 5) and only if the cell is not empty.
            if (rotationFrames == 5 && tileBits != 0) {
                GameAssets.playSound(GameAssets.rotateSound);
            }
            if (tileBits != 0) {
                double radians = Math.toRadians(rotation);
                // Side of the bounding box of a square turned by the angle: at -45 degrees it is
                // about 1.414 tileSize. Subtracting half the extra from each offset keeps a box
                // that size centred on the cell.
                float diag = (float) (tileSize * (Math.abs(Math.sin(radians)) + Math.abs(Math.cos(radians))));
                painter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);
                painter.drawBitmap(GameAssets.rotateBitmap(tiles[tileBits], rotation), boardLeft + tileSize * selCol - (diag - tileSize) / 2, boardTop + tileSize * selRow - (diag - tileSize) / 2);
            }
            // Angle 0 is the end of the animation, so the selection is dropped and later frames
            // leave the cell as drawn.
            if (rotation == 0) {
                selRow = -1;
                selCol = -1;
            }
            painter.setColorFilter(null);
        }

        // Menu overlay: a translucent white wash, the level number between two rules, and the six
        // menu buttons.
        if (!solved && menuOpen) {
            painter.drawBackground(0xC0FFFFFF);
            painter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);
            painter.setFontWithAlign(null, screenWidth / 15, Paint.Align.CENTER);
            painter.drawText(String.valueOf(levelIndex+1), screenWidth / 2, screenHeight - screenWidth / 10 - screenWidth / 38);
            painter.fillRect(screenWidth * 7 / 20, screenHeight - screenWidth / 12 - screenWidth / 15 - screenWidth / 15, screenWidth * 3 /10, 1);
            painter.fillRect(screenWidth * 7 / 20, screenHeight - screenWidth / 12 - screenWidth / 15 + screenWidth / 15 - 1, screenWidth * 3 /10, 1);
            soundButton.draw(painter);
            prevButton.draw(painter);
            nextButton.draw(painter);
            retryButton.draw(painter);
            aboutButton.draw(painter);
            shareButton.draw(painter);
        }

        upButton.draw(painter);

        // The full header is rebuilt only on a dirty frame, which also clears dirty; the hour
        // threshold switches the clock to the longer format and moves its icon left.
        if (dirty) {
            painter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);
            painter.fillRect(0, 0, screenWidth, headerHeight);

            painter.setColorFilter(MainActivity.colorFilters[SCHEM_PLAIN]);
            painter.setFontWithAlign(null, headerHeight * 8 / 12, Paint.Align.CENTER);
            painter.drawText("Infinity     Infinity", screenWidth / 2, headerHeight * 9 / 12);
            painter.drawBitmapCentered(ixiIcon, screenWidth / 2, headerHeight / 2, headerHeight / 2, headerHeight / 2);

            painter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);
            painter.setFont(null, screenWidth / 15);
            painter.drawText(String.valueOf(levelIndex + 1), screenWidth / 15, headerHeight + screenWidth / 15);
            painter.drawBitmapCentered(levelIcon, screenWidth / 30, headerHeight + screenWidth / 24, screenWidth / 15, screenWidth / 15);
            painter.setFontWithAlign(null, screenWidth / 15, Paint.Align.CENTER);
            if (timer.getElapsedMillis() < 3600000) {
                painter.drawText(timer.getFormattedMinutes(), screenWidth / 2, headerHeight + screenWidth / 15);
                painter.drawBitmapCentered(clockIcon, screenWidth / 2 - screenWidth / 8, headerHeight + screenWidth / 24, screenWidth / 15, screenWidth / 15);
            } else {
                painter.drawText(timer.getFormattedTime(), screenWidth / 2, headerHeight + screenWidth / 15);
                painter.drawBitmapCentered(clockIcon, screenWidth / 2 - screenWidth / 6, headerHeight + screenWidth / 24, screenWidth / 15, screenWidth / 15);
            }
            painter.setFontWithAlign(null, screenWidth / 15, Paint.Align.RIGHT);
            int bestTime = bestTimes.get(levelIndex);
            if (bestTime == Integer.MAX_VALUE) {
                painter.drawText("- - : - - ", screenWidth, headerHeight + screenWidth / 15);
                painter.drawBitmapCentered(bestIcon, screenWidth * 31 / 40, headerHeight + screenWidth / 24, screenWidth / 15, screenWidth / 15);
            } else if (bestTime < 3600000) {
                painter.drawText(Stopwatch.formatMinutesSeconds(bestTime) + " ", screenWidth, headerHeight + screenWidth / 15);
                painter.drawBitmapCentered(bestIcon, screenWidth * 31 / 40, headerHeight + screenWidth / 24, screenWidth / 15, screenWidth / 15);
            } else {
                painter.drawText(Stopwatch.formatHoursMinutesSeconds(bestTime) + " ", screenWidth, headerHeight + screenWidth / 15);
                painter.drawBitmapCentered(bestIcon, screenWidth * 41 / 60, headerHeight + screenWidth / 24, screenWidth / 15, screenWidth / 15);
            }
            dirty = false;
        } else if (timer.getElapsedMillis() % 500 < 50) {
            painter.setColorFilter(MainActivity.colorFilters[SCHEM_PLAIN]);
            if (timer.getElapsedMillis() < 3600000) {
                painter.fillCenteredRect(screenWidth / 2, headerHeight + screenWidth / 24, screenWidth * 11 / 60, screenWidth / 12);
            } else {
                painter.fillCenteredRect(screenWidth / 2, headerHeight + screenWidth / 24, screenWidth * 16 / 60, screenWidth / 12);
            }
            painter.setColorFilter(MainActivity.colorFilters[SCHEM_INVERT]);
            painter.setFontWithAlign(null, screenWidth / 15, Paint.Align.CENTER);
            if (timer.getElapsedMillis() < 3600000) {
                painter.drawText(timer.getFormattedMinutes(), screenWidth / 2, headerHeight + screenWidth / 15);
            } else {
                painter.drawText(timer.getFormattedTime(), screenWidth / 2, headerHeight + screenWidth / 15);
            }
        }
        painter.setColorFilter(null);
    }

    /**
     * Handles each touch as press, move or release. Press toggles the menu at once, queues a board
     * tap and plays feedback sounds. Release turns a button click into a request flag or action,
     * or closes the menu or continues from the solved screen. It always returns true.
     */
    @Override
    public boolean onTouch(MotionEvent motionEvent, int touchX, int touchY) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            soundButton.onPress(touchX, touchY);
            prevButton.onPress(touchX, touchY);
            nextButton.onPress(touchX, touchY);
            upButton.onPress(touchX, touchY);
            retryButton.onPress(touchX, touchY);
            aboutButton.onPress(touchX, touchY);
            shareButton.onPress(touchX, touchY);
            share2Button.onPress(touchX, touchY);
            share3Button.onPress(touchX, touchY);

            // A board tap counts only in play mode with no turn in progress. Setting
            // rotationFrames to 6 blocks more taps until the animation ends.
            if (!menuOpen && !solved && rotationFrames <= 0 && boardRect.contains(touchX, touchY)) {
                // Example: boardTop 333, tileSize 102 and touchY 500 give (500 - 333) / 102 = row
                // 1.
                pendingRow = (touchY - boardTop) / tileSize;
                pendingCol = (touchX - boardLeft) / tileSize;
                rotationFrames = 6;
            }

            // The menu toggles on press, not release; the later release on the arrow only resets
            // it.
            if (upButton.isClicked() && !solved) {
                if (menuOpen) {
                    hideMenu();
                } else {
                    showMenu();
                }
                if (menuOpen) {
                    GameAssets.playSound(GameAssets.popUpSound);
                } else {
                    GameAssets.playSound(GameAssets.rotateSound);
                }
            }

            if (soundButton.isClicked()) {
                if (MainActivity.isSoundOn()) {
                    disableSound();
                } else {
                    enableSound();
                }
            }

            // The first branch that matches wins, so one press plays at most one of these sounds.
            if (retryButton.isClicked() || aboutButton.isClicked() || shareButton.isClicked() || share2Button.isClicked() || share3Button.isClicked()) {
                GameAssets.playSound(GameAssets.buttonSound);
            } else if(nextButton.getActive() && nextButton.getBounds().contains(touchX, touchY)) {
                if (nextButton.getVisible()) {
                    GameAssets.playSound(GameAssets.buttonSound);
                } else {
                    GameAssets.playSound(GameAssets.errorSound);
                }
            } else if (prevButton.getActive() && prevButton.getBounds().contains(touchX, touchY)) {
                if (prevButton.getVisible()) {
                    GameAssets.playSound(GameAssets.buttonSound);
                } else {
                    GameAssets.playSound(GameAssets.errorSound);
                }
            }
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            soundButton.onMove(touchX, touchY);
            prevButton.onMove(touchX, touchY);
            nextButton.onMove(touchX, touchY);
            upButton.onMove(touchX, touchY);
            retryButton.onMove(touchX, touchY);
            aboutButton.onMove(touchX, touchY);
            shareButton.onMove(touchX, touchY);
            share2Button.onMove(touchX, touchY);
            share3Button.onMove(touchX, touchY);
        }

        // Release actions are chained with else-if, so only the first button reporting a click at
        // the release point acts.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (soundButton.isClickedAt(touchX, touchY)) {
                soundButton.reset();
            } else if (prevButton.isClickedAt(touchX, touchY)) {
                prevButton.reset();
                prevPressed = true;
            } else if (nextButton.isClickedAt(touchX, touchY)) {
                nextButton.reset();
                nextPressed = true;
            } else if (upButton.isClickedAt(touchX, touchY)) {
                upButton.reset();
            } else if (retryButton.isClickedAt(touchX, touchY)) {
                retryButton.reset();
                restartLevel();
            } else if (aboutButton.isClickedAt(touchX, touchY)) {
                aboutButton.reset();
                openVideo();
            } else if (shareButton.isClickedAt(touchX, touchY)) {
                shareButton.reset();
                saveImageRequested = true;
            } else if (share2Button.isClickedAt(touchX, touchY)) {
                share2Button.reset();
                saveImage2Requested = true;
            } else if (share3Button.isClickedAt(touchX, touchY)) {
                share3Button.reset();
                saveDoneRequested = true;
            } else {
                // Closing the menu by tapping elsewhere ignores the prev and next areas, so a tap
                // on a hidden end-of-range arrow keeps the menu open.
                if (menuOpen && !prevButton.getBounds().contains(touchX, touchY) && !nextButton.getBounds().contains(touchX, touchY)) {
                    hideMenu();
                    GameAssets.playSound(GameAssets.rotateSound);
                } else if (solved && rotationFrames <= 0 && celebrateFrames <= 0) {
                    advanceRequested = true;
                    GameAssets.playSound(GameAssets.tapSound);
                }
                soundButton.reset();
                prevButton.reset();
                nextButton.reset();
                upButton.reset();
                retryButton.reset();
                aboutButton.reset();
                shareButton.reset();
                share2Button.reset();
                share3Button.reset();
            }
        }
        return true;
    }

    /**
     * Loads the icons, reads saved progress, then loads the board for the saved level before
     * loadLevel, which reads the board's size, tile set and tier.
     */
    @Override
    public void onEnter() {
        soundOnIcon = GameAssets.loadBitmap("ic_sound_on.png", false);
        soundOffIcon = GameAssets.loadBitmap("ic_sound_off.png", false);
        prevIcon = GameAssets.loadBitmap("ic_prev.png", false);
        upIcon = GameAssets.loadBitmap("ic_up.png", false);
        downIcon = GameAssets.loadBitmap("ic_down.png", false);
        nextIcon = GameAssets.loadBitmap("ic_next.png", false);
        retryIcon = GameAssets.loadBitmap("ic_retry.png", false);
        levelIcon = GameAssets.loadBitmap("ic_level.png", false);
        clockIcon = GameAssets.loadBitmap("ic_clock.png", false);
        bestIcon = GameAssets.loadBitmap("ic_best.png", false);
        ixiIcon = GameAssets.loadBitmap("ic_ixi.png", false);
        aboutIcon = GameAssets.loadBitmap("ic_about.png", false);
        shareIcon = GameAssets.loadBitmap("ic_share.png", false);
        share2Icon = GameAssets.loadBitmap("ic_share2.png", false);
        share3Icon = GameAssets.loadBitmap("ic_share3.png", false);
        nextLevelIcon = GameAssets.loadBitmap("ic_next2.png", false);
        downloadIcon = GameAssets.loadBitmap("ic_download.png", false);

        // Every level here loads from world 0.
        world = 0;
        loadProgress();

        board = PipeGrid.load(world, levelIndex);
        loadLevel();
    }

    /**
     * Leaving an unsolved level opens the menu, which also pauses the timer. Progress is saved
     * here, so it outlives the process being killed in the background.
     */
    @Override
    public void onPause() {
        if (!solved) {
            showMenu();
        }
        saveProgress();
    }

    /**
     * On return, an unsolved level comes back with the menu open and the timer paused until the
     * menu is closed; progress is written again.
     */
    @Override
    public void onResume() {
        if (!solved) {
            showMenu();
        }
        saveProgress();
    }

    /**
     * Frees every icon and tile bitmap; after this, handle and saveImage must not run until
     * onEnter and loadLevel reload them.
     */
    @Override
    public void onExit() {
        GameAssets.recycleBitmap(soundOnIcon);
        GameAssets.recycleBitmap(soundOffIcon);
        GameAssets.recycleBitmap(prevIcon);
        GameAssets.recycleBitmap(upIcon);
        GameAssets.recycleBitmap(downIcon);
        GameAssets.recycleBitmap(nextIcon);
        GameAssets.recycleBitmap(retryIcon);
        GameAssets.recycleBitmap(levelIcon);
        GameAssets.recycleBitmap(clockIcon);
        GameAssets.recycleBitmap(bestIcon);
        GameAssets.recycleBitmap(ixiIcon);
        GameAssets.recycleBitmap(aboutIcon);
        GameAssets.recycleBitmap(shareIcon);
        GameAssets.recycleBitmap(share2Icon);
        GameAssets.recycleBitmap(share3Icon);
        GameAssets.recycleBitmap(nextLevelIcon);
        GameAssets.recycleBitmap(downloadIcon);

        // Starts at 1, matching loadLevel, which never fills slot 0.
        for (int i = 1; i < 16; i++) {
            GameAssets.recycleBitmap(tiles[i]);
        }
    }

    @Override
    public String toString() {
        return "PlayState";
    }
}
