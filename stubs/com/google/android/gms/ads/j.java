// Stand-in for the ads SDK (not rebuilt here): the value that mediation.f holds.
package com.google.android.gms.ads;

public class j {
}
