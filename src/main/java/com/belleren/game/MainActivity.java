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
     * Each palette holds three colours, used in order by colorFilters 0 to 2.
     */
    public static final int[][] PALETTES = {{-5138, -1739917, -4776932}, {-793099, -7461718, -9823334}, {-3029783, -10011977, -11457112}, {-2033670, -16732991, -16743537}, {-3155748, -10453621, -12232092}, {-1512714, -8812853, -12627531}, {-2298424, -9920712, -13407970}, {-394265, -5262293, -8227049}, {-2634552, -8825528, -10665929}, {-2034959, -16738680, -16746133}, {-657931, -6381922, -10395295}, {-1968642, -16611119, -16689253}, {-203540, -1023342, -1499549}, {-267801, -30107, -43230}, {-3610935, -13070788, -14983648}, {-3104, -26624, -689152}};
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
    public static ColorFilter[] colorFilters = new ColorFilter[3];
    public static int orientation = 1;
    private static String TAG = MainActivity.class.getSimpleName();
    private static SharedPreferences prefs;
    private static boolean soundOn;

    public MainActivity() {
    }

    /**
     * Index must be within PALETTES (0 to 15) or this throws.
     */
    public static void setColorScheme(int colorSchemeIndex) {
        colorScheme = colorSchemeIndex;
        colorSet = PALETTES[colorSchemeIndex];
        // LightingColorFilter multiplies by the palette colour with no added colour, tinting white
        // art to that colour.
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
        soundOn = prefs.getBoolean("SOUND_ON", true);
        lastStageDone = prefs.getBoolean("LAST_STAGE_DONE", false);
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SOUND_ON", soundOn);
        editor.putBoolean("LAST_STAGE_DONE", lastStageDone);
        editor.commit();
    }

    private void computeLayout() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        density = displayMetrics.density;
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

        // Only screens over 99 inches diagonal are shrunk, scaling both sides proportionally and
        // centring the result.
        if (diagonalSize > 99.0F) {
            scaledW = 99.0F * screenWidth / diagonalSize;
            scaledH = 99.0F * screenHeight / diagonalSize;
        } else {
            scaledW = screenWidth;
            scaledH = screenHeight;
        }

        scaledWidth = Math.round(scaledW);
        scaledHeight = Math.round(scaledH);
        offsetX = (screenWidth - scaledWidth) / 2;
        offsetY = (screenHeight - scaledHeight) / 2;
        gameRect = new Rect(offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight);
        // Caps the render width at 9999 and keeps the aspect ratio; touch coordinates are divided
        // by scale to match.
        if (scaledWidth > 9999) {
            scale = scaledWidth / 9999.0F;
            gameWidth = 9999;
            // Uses full screen sizes, not the scaled ones, for the ratio.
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

        // Must run before GameView is built, because its constructor copies gameRect.
        this.computeLayout();
        Log.d(TAG, "GameRes: " + gameWidth + "x" + gameHeight + " Scale: " + scale + " Orientation: " + this.getResources().getConfiguration().orientation);
        gameView = new GameView(this, gameWidth, gameHeight);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        adView = new AdView(this);
        // The ad view is added to the layout only after an ad loads, in the listener below.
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
                // Guards against adding the view twice if more than one ad loads.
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
        // Releases the sound pool; onResume reloads every sound.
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
        GameAssets.reloadSounds();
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
