// Stand-in for the ads SDK (not rebuilt here): the hooks an ad view reports to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
