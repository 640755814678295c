/*
 * Builds the device-identity JSON that protection requests carry: the caller's application id, api
 * key and advertising id, plus the Android id and package name read from the context.
 */
package io.adjoe.protection;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device identifiers sent with every protection request.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Receives the advertising id, or "errorReading" when it can't be read.
     */
    public interface AdvertisingIdCallback {
        void onResult(String advertisingId);
    }

    /**
     * When Settings.Secure returns no Android id, put with a null value leaves "androidId" out of
     * the object instead of storing null.
     */
    public static JSONObject computeDeviceIdJson(Context context, String applicationId, String apiKey,
                                                 String advId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("applicationId", applicationId);
        json.put("apiKey", apiKey);
        json.put("advertisingId", advId);
        json.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        json.put("packageName", context.getPackageName());
        return json;
    }
}
