// Stand-in for FaceTec's ZoomSDK (not served by any registry here): nothing is loaded on this
// device, so unloading has nothing to free.
package com.facetec.zoom.sdk;

public final class ZoomSDK {
    private ZoomSDK() {
    }

    public static void unload() {
    }
}
