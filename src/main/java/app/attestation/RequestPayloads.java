/*
 * Builds the JSON bodies the attestation client posts. A small identity object holds the stored
 * uuid and a device-id object from DeviceUtils, and each request type extends it with a validation
 * code, a SafetyNet JWS result and timestamp, or a phone number and app hash. A larger object adds
 * the challenge data and a device profile with display size, root check, locale, ABIs and user
 * agents. Every builder declares JSONException, so callers decide what a failed build means.
 */
package app.attestation;

import android.content.Context;
import android.graphics.Point;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebSettings;

import io.adjoe.protection.DeviceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to build the JSON request payloads
 */
public class RequestPayloads {

    /**
     * Only one environment exists; ApiClient takes both its base url and its pinned host from it,
     * so the two always name the same host.
     */
    public enum Environment {
        PRODUCTION("prod.fraud.example");

        public String host;

        Environment(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }

        /**
         * Prefixes the host with the https scheme; ApiClient appends paths such as /v0/safetynet
         * to this result.
         */
        public String getBaseUrl() {
            return "https://" + host;
        }
    }

    private static Environment Env = Environment.PRODUCTION;

    /**
     * Build payload with challenge data and full device info
     */
    public static JSONObject buildSafetyNetRequest(Context context, String applicationId, String apiKey, String advId, ChallengeParams challengeParams, String campaignType) throws JSONException {
        // The SafetyNet request is the full device profile with no extra fields.
        return buildFullDeviceInfo(context, applicationId, apiKey, advId, challengeParams, campaignType);
    }



    public static JSONObject buildValidationRequest(Context context, String applicationId, String apiKey, String advId, String validationCode) throws JSONException {
        JSONObject requestJson = buildDeviceIdentity(context, applicationId, apiKey, advId);
        requestJson.put("validationCode", validationCode);
        return requestJson;
    }

    /**
     * SafetyNetClient passes the nonce's own timestamp here, so the request carries the same value
     * that went into the attested digest.
     */
    public static JSONObject buildTimestampedRequest(Context context, String applicationId, String apiKey, String advId, String jwsResult, long timestamp) throws JSONException {
        JSONObject requestJson = buildDeviceIdentity(context, applicationId, apiKey, advId);

        requestJson.put("jwsResult", jwsResult);
        requestJson.put("timestamp", timestamp);
        return requestJson;
    }

    public static JSONObject buildPhoneRequest(Context context, String applicationId, String apiKey, String advId, String phoneNumber, String appHash) throws JSONException {
        JSONObject requestJson = buildDeviceIdentity(context, applicationId, apiKey, advId);
        requestJson.put("phoneNumber", phoneNumber);
        requestJson.put("appHash", appHash);
        return requestJson;
    }

    public static JSONObject buildUserInfo(UserIdentity userIdentity) throws JSONException {
        JSONObject userInfoJson = new JSONObject();
        userInfoJson.put("uuid" ,userIdentity.getUuid());
        userInfoJson.put("advertisingId" ,userIdentity.getAdvertisingId());
        userInfoJson.put("advertisingIdHashed" ,userIdentity.getAdvertisingIdHashed());
        userInfoJson.put("externalUserId" ,userIdentity.getExternalUserId());
        userInfoJson.put("clientUserId" ,userIdentity.getClientUserId());
        userInfoJson.put("client" ,userIdentity.getClient());
        return userInfoJson;
    }

    public static JSONObject buildDeviceIdentity(Context context, String applicationId, String apiKey, String advId) throws JSONException {
        JSONObject deviceIdJson = DeviceUtils.computeDeviceIdJson(context, applicationId, apiKey, advId);

        JSONObject identityJson = new JSONObject();
        // If no uuid has been stored by create yet, the literal text "uuid" is sent in its place.
        String uuid = context.getSharedPreferences("adjoe-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        identityJson.put("uuid", uuid);
        identityJson.put("deviceId", deviceIdJson);

        return identityJson;
    }

    public static JSONObject buildDeviceIdentityRequest(Context context, String applicationId, String apiKey, String advId) throws JSONException {
        return buildDeviceIdentity(context, applicationId, apiKey, advId);
    }

    /**
     * Challenge, token and UDS names are copied from challengeParams; a null challengeParams
     * throws here before any device data is read.
     */
    public static JSONObject buildFullDeviceInfo(Context context, String applicationId, String apiKey, String advId, ChallengeParams challengeParams, String campaignType) throws JSONException {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        JSONObject requestJson = new JSONObject();
        requestJson.put("campaignType",campaignType);
        requestJson.put("challenge", challengeParams.challenge);
        requestJson.put("token", challengeParams.token);
        requestJson.put("udsNames", challengeParams.udsNames);

        // get device identifier as object in json form
        JSONObject deviceIdJson = DeviceUtils.computeDeviceIdJson(context, applicationId, apiKey, advId);

        requestJson.put("deviceId", deviceIdJson);

        // create device
        JSONObject deviceJson = new JSONObject();
        Point point = new Point(0, 0);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            // The real size includes the system bars, while below API 17 only the size usable by
            // the app can be read. With no window service, both dimensions stay 0.
            if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) wm.getDefaultDisplay().getRealSize(point);
            else
                wm.getDefaultDisplay().getSize(point);
        }

        boolean isRooted = false;
        // The device counts as rooted if any one of these su binary or Superuser paths exists; the
        // loop stops at the first hit.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                isRooted = true;
                break;
            }
        }

        TelephonyManager telManager = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the country is an empty string; with one, it is whatever the
        // SIM reports.
        String countryIso = telManager != null ? telManager.getSimCountryIso() : "";
        String abis;
        // From API 21 every supported ABI is listed comma-joined, e.g. "arm64-v8a,armeabi-v7a";
        // older releases give CPU_ABI plus CPU_ABI2 unless the latter reads "unknown".
        if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            abis = TextUtils.join(",", android.os.Build.SUPPORTED_ABIS);
        } else {
            abis = android.os.Build.CPU_ABI + ("unknown".equals(android.os.Build.CPU_ABI2) ? "" : ("," + android.os.Build.CPU_ABI2));
        }

        deviceJson.put("abis", abis);
        deviceJson.put("androidVersion", android.os.Build.VERSION.RELEASE);
        // appVersion is a fixed 19 here, not read from the host app's package.
        deviceJson.put("appVersion", 19);
        deviceJson.put("architecture", System.getProperty("os.arch"));
        deviceJson.put("buildNumber", android.os.Build.DISPLAY);
        deviceJson.put("dataDir", context.getApplicationInfo().dataDir);
        deviceJson.put("deviceName", android.os.Build.DEVICE);


        deviceJson.put("displayHeight", point.y);
        deviceJson.put("displayWidth", point.x);


        deviceJson.put("locale", Locale.getDefault().toString());
        deviceJson.put("modelName", android.os.Build.MODEL);
        deviceJson.put("osApiLevel", currentApiVersion);
        deviceJson.put("osVersion", System.getProperty("os.version"));
        deviceJson.put("productName", android.os.Build.PRODUCT);
        deviceJson.put("countryCode", countryIso);
        deviceJson.put("rooted", isRooted);

        // The timeZone field carries the current offset from UTC formatted by this pattern, not a
        // zone name.
        SimpleDateFormat sdf = new SimpleDateFormat("ZZZZZ", Locale.getDefault());
        String currentLocation = sdf.format(System.currentTimeMillis());

        deviceJson.put("timeZone", currentLocation);
        // Phone or tablet is read from the is_tablet boolean resource rather than measured here.
        deviceJson.put("deviceType", context.getResources().getBoolean(R.bool.is_tablet) ? "tablet" : "phone");
        deviceJson.put("userAgentSystem", System.getProperty("http.agent"));
        // The WebView default user agent can be read from API 17; on older devices the key is left
        // out.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            deviceJson.put("userAgentWebView", WebSettings.getDefaultUserAgent(context));
        }

        requestJson.put("deviceInfo", deviceJson);

        return requestJson;

    }

    /**
     * Same as the full profile but with the stored uuid added, with the same "uuid" fallback when
     * none is stored.
     */
    public static JSONObject buildUserRequest(Context context, String applicationId, String apiKey, String advId, ChallengeParams challengeParams, String campaignType) throws JSONException {
        String uuid = context.getSharedPreferences("adjoe-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        JSONObject requestJson = buildFullDeviceInfo(context, applicationId, apiKey, advId, challengeParams, campaignType);
        requestJson.put("uuid",uuid);
        return requestJson;
    }
}
