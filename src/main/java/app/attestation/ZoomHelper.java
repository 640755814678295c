/*
 * Reports an error to the result callback, when one is given, then always unloads ZoomSDK.
 */
package app.attestation;

import com.facetec.zoom.sdk.ZoomSDK;

public class ZoomHelper {

    public void reportError(ProtectionManager.ResultCallback callback, Exception ex) {
        if (callback != null) {
            callback.onError(ex);
        }

        ZoomSDK.unload();
    }
}
