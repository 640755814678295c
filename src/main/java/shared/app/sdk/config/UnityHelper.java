/*
 * Supplies a Unity Ads initialisation listener that only logs the outcome under the tag
 * "UnityHelper".
 */
package shared.app.sdk.config;

import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

/**
 * Unity Ads setup helpers.
 */
public final class UnityHelper {

    private UnityHelper() {
    }

    /** Logs how Unity Ads' initialisation ended. */
    public static IUnityAdsInitializationListener adsListener() {
        // Each call creates a new listener. A failure is logged at error level with the error kind
        // and message, and nothing is retried.
        return new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                Log.d("UnityHelper", "Unity Ads initialised");
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsError error, String message) {
                Log.e("UnityHelper", "Unity Ads initialisation failed: " + error + " " + message);
            }
        };
    }
}
