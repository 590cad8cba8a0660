/*
 * Holds two protected flags, a Bundle, views and one further reference, exposed through setters
 * and getters. The View-taking a, b and c methods and e have empty bodies that subclasses may
 * override, while the final methods cannot be overridden.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.aup;

@aup
public class f {
    protected boolean a;
    protected boolean b;
    protected View d;
    private View e;
    private com.google.android.gms.ads.j f_2;
    private boolean g;
    /**
     * Starts as an empty Bundle, and c() returns this same instance, so anything callers put into
     * it is stored in this object.
     */
    protected Bundle c = new Bundle();

    public void a(View view) {
    }

    public final void a(com.google.android.gms.ads.j f_2) {
        this.f_2 = f_2;
    }

    public final void a(boolean a) {
        this.a = a;
    }

    public final boolean a() {
        return a;
    }

    public void b(View view) {
    }

    public final void b(boolean b) {
        this.b = b;
    }

    public final boolean b() {
        return b;
    }

    public final Bundle c() {
        return c;
    }

    public void c(View view) {
    }

    public View d() {
        return d;
    }

    public void e() {
    }

    public final View f() {
        return e;
    }

    public final com.google.android.gms.ads.j g() {
        return f_2;
    }

    public boolean h() {
        return g;
    }
}
