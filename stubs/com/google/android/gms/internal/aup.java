// Stand-in for the ads SDK (not rebuilt here): the marker annotation that mediation.f carries.
package com.google.android.gms.internal;

public @interface aup {
}
