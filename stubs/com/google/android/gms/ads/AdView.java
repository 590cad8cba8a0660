// Stand-in for the ads SDK (not rebuilt here): a plain view that reports a loaded ad and draws "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint();
    private AdSize adSize;
    private AdListener adListener;
    private final Runnable reportLoaded = new Runnable() {
        public void run() {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Ignored here; the SDK's loadAd throws if no unit id was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports a loaded ad from the main thread, after the caller has set its listener. */
    public void loadAd(AdRequest request) {
        // Always reports success, never onAdFailedToLoad.
        handler.post(reportLoaded);
    }

    public void resume() {
    }

    public void pause() {
    }

    /** A report not yet made is dropped. */
    public void destroy() {
        handler.removeCallbacks(reportLoaded);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 2f);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.65f, paint);
    }
}
