/*
 * The single Activity reads preferences, fixes the orientation, and computes the on-screen game
 * area and render resolution into public static fields that other classes read directly, including
 * gameRect, scale, assets and colorFilters. It then builds the GameView and adds a top-centred
 * banner ad once an ad has loaded. Its lifecycle callbacks pause and resume the ad, the sounds and
 * the game view, and they save the sound switch and lastStageDone. onCreate must finish
 * computeLayout before GameView or TouchHandler read those fields.
 */
package com.belleren.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends Activity {
    /**
     * Sixteen palettes of three ARGB colours each; setColorScheme accepts indices 0 to 15, and any
     * other index throws.
     */
    public static final int[][] PALETTES = {{0xFFFFEBEE, 0xFFE57373, 0xFFB71C1C}, {0xFFF3E5F5, 0xFF8E24AA, 0xFF6A1B9A}, {0xFFD1C4E9, 0xFF673AB7, 0xFF512DA8}, {0xFFE0F7FA, 0xFF00ACC1, 0xFF00838F}, {0xFFCFD8DC, 0xFF607D8B, 0xFF455A64}, {0xFFE8EAF6, 0xFF7986CB, 0xFF3F51B5}, {0xFFDCEDC8, 0xFF689F38, 0xFF33691E}, {0xFFF9FBE7, 0xFFAFB42B, 0xFF827717}, {0xFFD7CCC8, 0xFF795548, 0xFF5D4037}, {0xFFE0F2F1, 0xFF009688, 0xFF00796B}, {0xFFF5F5F5, 0xFF9E9E9E, 0xFF616161}, {0xFFE1F5FE, 0xFF0288D1, 0xFF01579B}, {0xFFFCE4EC, 0xFFF06292, 0xFFE91E63}, {0xFFFBE9E7, 0xFFFF8A65, 0xFFFF5722}, {0xFFC8E6C9, 0xFF388E3C, 0xFF1B5E20}, {0xFFFFF3E0, 0xFFFF9800, 0xFFF57C00}};
    public static boolean lastStageDone;
    public static int colorScheme;
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    public static int scaledWidth;
    public static int scaledHeight;
    public static Rect gameRect;
    public static int gameWidth;
    public static int gameHeight;
    public static float scale;
    public static float density;
    public static AssetManager assets;
    public static GameView gameView;
    public static AdView adView;
    public static RelativeLayout rootLayout;
    public static int[] colorSet = new int[3];
    /**
     * Entries stay null until setColorScheme runs, and ClickableButton.draw reads indices 1 and 2.
     */
    public static ColorFilter[] colorFilters = new ColorFilter[3];
    /**
     * 1 selects portrait here; any other value selects landscape.
     */
    public static int orientation = 1;
    private static String TAG = MainActivity.class.getSimpleName();
    private static SharedPreferences prefs;
    private static boolean soundOn;

    public MainActivity() {
    }

    public static void setColorScheme(int colorSchemeIndex) {
        colorScheme = colorSchemeIndex;
        // colorSet refers to the palette row itself, not a copy, so writing into colorSet changes
        // PALETTES.
        colorSet = PALETTES[colorSchemeIndex];
        // A LightingColorFilter with no additive part multiplies each RGB channel by the palette
        // colour, so a white pixel drawn through it takes exactly that colour.
        colorFilters[0] = new LightingColorFilter(colorSet[0], 0);
        colorFilters[1] = new LightingColorFilter(colorSet[1], 0);
        colorFilters[2] = new LightingColorFilter(colorSet[2], 0);
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void enableSound() {
        soundOn = true;
    }

    public static void disableSound() {
        soundOn = false;
    }

    private void loadPreferences() {
        // With no saved values, sound defaults to on and lastStageDone to false.
        soundOn = prefs.getBoolean("SOUND_ON", true);
        lastStageDone = prefs.getBoolean("LAST_STAGE_DONE", false);
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SOUND_ON", soundOn);
        editor.putBoolean("LAST_STAGE_DONE", lastStageDone);
        // commit writes the values synchronously before returning.
        editor.commit();
    }

    private void computeLayout() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        density = displayMetrics.density;
        // Physical size in inches, from pixel counts divided by the screen's dots per inch on each
        // axis.
        float widthInches = screenWidth / displayMetrics.xdpi;
        float heightInches = screenHeight / displayMetrics.ydpi;
        float diagonalSize = (float) Math.sqrt(heightInches * heightInches + widthInches * widthInches);
        float scaledW;
        float scaledH;
        // Swap the dimensions so they match the requested orientation
        if (orientation == 1) {
            if (screenWidth > screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        } else if (screenWidth < screenHeight) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }

        // When the diagonal exceeds 99 inches, both sides are scaled by 99 over the diagonal,
        // giving a 99-inch diagonal with the same aspect ratio; otherwise the full screen is used.
        if (diagonalSize > 99.0F) {
            scaledW = 99.0F * screenWidth / diagonalSize;
            scaledH = 99.0F * screenHeight / diagonalSize;
        } else {
            scaledW = screenWidth;
            scaledH = screenHeight;
        }

        scaledWidth = Math.round(scaledW);
        scaledHeight = Math.round(scaledH);
        // Centres the game rectangle; both offsets are 0 when no shrinking took place.
        offsetX = (screenWidth - scaledWidth) / 2;
        offsetY = (screenHeight - scaledHeight) / 2;
        gameRect = new Rect(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight);
        // Render width is capped at 9999. A scaledWidth of 19998 gives scale 2.0, and TouchHandler
        // divides by the same scale to map touches back.
        if (scaledWidth > 9999) {
            scale = scaledWidth / 9999.0F;
            gameWidth = 9999;
            gameHeight = screenHeight * 9999 / screenWidth;
        } else {
            scale = 1.0F;
            gameWidth = scaledWidth;
            gameHeight = scaledHeight;
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private, per-activity preferences.
        prefs = this.getPreferences(MODE_PRIVATE);
        this.loadPreferences();
        assets = this.getAssets();
        if (orientation == 1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        this.computeLayout();
        Log.d(TAG, "GameRes: " + gameWidth + "x" + gameHeight + " Scale: " + scale + " Orientation: " + this.getResources().getConfiguration().orientation);
        // Built after computeLayout because GameView copies gameRect and sizes its back buffer
        // from gameWidth and gameHeight.
        gameView = new GameView(this, gameWidth, gameHeight);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setLayoutParams(layoutParams);
        rootLayout = new RelativeLayout(this);
        rootLayout.addView(gameView);
        this.setContentView(rootLayout);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
                // The banner joins the layout only when an ad loads, and the parent check prevents
                // adding it a second time on later loads.
                if (MainActivity.adView.getParent() == null) {
                    MainActivity.rootLayout.addView(MainActivity.adView);
                }

            }

            public void onAdFailedToLoad(int errorCode) {
            }

            public void b() {
            }

            public void c() {
            }

            public void d() {
            }
        });
    }

    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
        this.savePreferences();
    }

    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
        // Releases the sound pool before pausing the view; onResume rebuilds it.
        GameAssets.stop();
        gameView.onPause();
        // Saved after the state's onPause, which sets lastStageDone, so both outlive the process.
        this.savePreferences();
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onResume() {
        super.onResume();
        // onCreate loads no sounds, so this is also where the sounds are first loaded.
        GameAssets.reloadSounds();
        // This restarts the render thread only if a state already exists; on first launch the
        // thread is started by surfaceCreated instead.
        gameView.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }
}
