// Stand-in for the ads SDK (not rebuilt here): the hooks an ad view reports to.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** An ad loaded. */
    public void a() {
    }

    /** Loading failed. */
    public void a(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
