package app.attestation;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.adjoe.protection.DeviceUtils;

/**
 * Reads the advertising id, a blocking lookup meant for a background thread. The callback gets
 * exactly one value, "errorReading" when the id is null or the lookup throws.
 */
public final class SdkBootstrap implements Runnable {

    public final Context context;
    public final DeviceUtils.AdvertisingIdCallback callback;

    public SdkBootstrap(Context context, DeviceUtils.AdvertisingIdCallback callback) {
        this.context = context;
        this.callback = callback;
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
            callback.onResult("errorReading");
        }
    }
}
