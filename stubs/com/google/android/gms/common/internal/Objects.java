// Stand-in for Google Play services' Objects (a device service, not rebuilt here), the equality
// helper the WebView client calls: null-safe equals.
package com.google.android.gms.common.internal;

public final class Objects {
    private Objects() {
    }

    public static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
