/*
 * Fetches the Play services advertising id and hands it to a callback, which gets "errorReading"
 * when the id is null or the lookup throws. storer turns that into a write of preference key "c"
 * that keeps the previous value on error.
 */
package app.attestation;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.adjoe.protection.DeviceUtils;
import io.adjoe.sdk.SharedPreferencesProvider;

public final class SdkBootstrap implements Runnable {

    public final Context context;
    public final DeviceUtils.AdvertisingIdCallback callback;

    public SdkBootstrap(Context context, DeviceUtils.AdvertisingIdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Reads the advertising id in the background into the SDK's preferences ("c"). */
    public static void init(Context context) {
        // The lookup blocks, so init runs it on a new thread; SdkStateHelper.prepare calls run
        // directly and so blocks its caller.
        new Thread(new SdkBootstrap(context, storer(context))).start();
    }

    /** Stores a read advertising id; "errorReading" leaves the stored one in place. */
    public static DeviceUtils.AdvertisingIdCallback storer(final Context context) {
        return id -> {
            if (!"errorReading".equals(id)) {
                SharedPreferencesProvider.edit().putString("c", id).apply(context);
            }
        };
    }

    @Override
    public void run() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

            if (adInfo.getId() != null) {
                callback.onResult(adInfo.getId());
            } else {
                callback.onResult("errorReading");
            }
        } catch (Exception ex) {
            // Any exception, Play services being absent included, ends in the same error sentinel.
            callback.onResult("errorReading");
        }
    }
}
