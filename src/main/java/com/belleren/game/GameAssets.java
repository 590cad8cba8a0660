/*
 * Provides static asset helpers that read from MainActivity.assets, so that field must be set
 * before any load. They decode bitmaps, read raw pack files and load short sound effects into a
 * SoundPool created on first use. loadSounds stores the sound ids in public static fields.
 * releaseAudio discards the pool, and reloadSounds builds a new one and reassigns every id. I/O
 * errors are printed rather than thrown: a failed sound load leaves an id of 0 and a failed pack
 * read returns null.
 */
package com.belleren.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;
import java.io.InputStream;

public class GameAssets {
    public static int rotateSound;
    public static int buttonSound;
    public static int errorSound;
    public static int popUpSound;
    public static int levelUpSound;
    public static int tapSound;
    private static SoundPool soundPool;
    private static MediaPlayer mediaPlayer;

    public GameAssets() {
    }

    private static int loadSound(String file) {
        // Stays 0 when opening or loading the file throws.
        int soundId = 0;
        if (soundPool == null) {
            // Allows up to 25 simultaneous streams on the music stream.
            soundPool = new SoundPool(25, AudioManager.STREAM_MUSIC, 0);
        }

        try {
            // The sound is loaded with priority 1, the same priority playSound uses.
            soundId = soundPool.load(MainActivity.assets.openFd(file), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return soundId;
    }

    public static Bitmap rotateBitmap(Bitmap src, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is on for smooth rotation. For angles that are not multiples of 90, the result
        // is larger than the source so that it fits the rotated content.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    public static Bitmap loadBitmap(String file, boolean transparency) {
        InputStream ins = null;

        try {
            ins = MainActivity.assets.open(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (transparency) {
            // ARGB_8888 keeps alpha at four bytes per pixel; RGB_565 has no alpha channel and uses
            // two bytes per pixel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        Bitmap bitmap = BitmapFactory.decodeStream(ins, null, options);
        try {
            if (ins != null) {
                ins.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap loadScaledBitmap(String file, boolean transparency, int width, int height) {
        Bitmap bitmap = loadBitmap(file, transparency);
        return Bitmap.createScaledBitmap(bitmap, width, height , true);
    }

    public static void init() {
    }

    public static void playSound(int id) {
        if (MainActivity.isSoundOn() && soundPool != null) {
            // Plays at full volume on both channels with priority 1, no loop and normal rate; does
            // nothing when sound is off or the pool has been released.
            soundPool.play(id, 1.0F, 1.0F, 1, 0, 1.0F);
        }

    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }

    }

    /**
     * The path joins the numbers directly, so pack 1 chunk 12 and pack 11 chunk 2 both read
     * "pack112.bin".
     */
    public static byte[] loadPackBytes(int packNumber, int chunk) {
        byte[] bytes = null;
        InputStream ins = null;

        try {
            ins = MainActivity.assets.open("packs/pack" + packNumber + chunk + ".bin");
            // The buffer is sized from available() and filled by a single read call.
            bytes = new byte[ins.available()];
            ins.read(bytes);
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any failure to open or read the file gives a null result.
            bytes = null;
        }

        return bytes;
    }

    public static void loadSounds() {
        rotateSound = loadSound("sound/rotate.mp3");
        buttonSound = loadSound("sound/button.mp3");
        errorSound = loadSound("sound/error.mp3");
        popUpSound = loadSound("sound/pop_up.mp3");
        levelUpSound = loadSound("sound/level_up.mp3");
        tapSound = loadSound("sound/tap.mp3");
    }

    public static void reloadSounds() {
        loadSounds();
    }

    public static void releaseAudio() {
        if (soundPool != null) {
            soundPool.release();
            // Nulling the pool makes playSound do nothing, and the next loadSound then creates a
            // fresh pool.
            soundPool = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer = null;
        }

    }

    public static void stop() {
        releaseAudio();
    }
}
