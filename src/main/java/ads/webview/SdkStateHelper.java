package ads.webview;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import app.attestation.SdkBootstrap;

import io.adjoe.sdk.AdjoeInitialisationListener;
import io.adjoe.sdk.BaseAppTrackingSetup;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's state on this device: ids, TOS and usage-permission state, device facts and dates,
 * kept in SharedPreferencesProvider under the keys of SdkInitTask's migration ("c" advertising
 * id, "f" user uuid, "g" external user id, "h" SDK hash, "i"/"j"/"k" TOS accepted, date and
 * version, "l" usage-history uploads, "m" block reason, "n" bundle version, "t" usage access).
 */
public final class SdkStateHelper {

    private SdkStateHelper() {
    }

    public static String getSdkHash(Context context) {
        return SharedPreferencesProvider.getString(context, "h", null);
    }

    /** Stores the key the SDK was initialised with ("h"). */
    public static void saveSdkHash(Context context, String sdkHash) {
        SharedPreferencesProvider.edit().putString("h", sdkHash).apply(context);
    }

    public static String getUserUuid(Context context) {
        return SharedPreferencesProvider.getString(context, "f", null);
    }

    public static void setUserUuid(Context context, String uuid) {
        SharedPreferencesProvider.edit().putString("f", uuid).apply(context);
    }

    public static String getExternalUserId(Context context) {
        return SharedPreferencesProvider.getString(context, "g", null);
    }

    public static void setExternalUserId(Context context, String externalUserId) {
        SharedPreferencesProvider.edit().putString("g", externalUserId).apply(context);
    }

    /** The user id the SDK was last registered with, to compare with an init's options. */
    public static String getStoredOptionValue(Context context) {
        return getExternalUserId(context);
    }

    public static boolean hasUserData(Context context) {
        return getUserUuid(context) != null;
    }

    public static boolean isTosAccepted(Context context) {
        return SharedPreferencesProvider.getBoolean(context, "i", false);
    }

    public static void setTosAccepted(Context context, boolean accepted) {
        SharedPreferencesProvider.edit().putBoolean("i", accepted).apply(context);
    }

    /** Stores the acceptance with its date, and tells the server where it was given. */
    public static void saveTosAcceptance(Context context, String consentSource, String consentContext, JSONObject extra) {
        SharedPreferencesProvider.edit().putBoolean("i", true).putString("j", formatDate(new Date())).apply(context);
        JSONObject consent = new JSONObject();
        try {
            consent.put("ConsentSource", consentSource).put("ConsentContext", consentContext);
        } catch (JSONException ignored) {
            // keys and values are plain strings
        }
        EventTracker.getInstance(context).sendEvent(context, "tos_accepted", "user", consent, extra, null, null, true);
    }

    public static boolean shouldReportInstall(Context context) {
        return isTosAccepted(context);
    }

    public static boolean hasUsagePermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** 1 once the granted usage permission was saved, else 0. */
    public static int getUsageAccessState(Context context) {
        return SharedPreferencesProvider.getInt(context, "t", 0);
    }

    /** Saves the granted permission, tells the server, and the listener when done. */
    public static void saveUsagePermissionState(Context context, String title, String message,
                                                AdjoeInitialisationListener listener) {
        SharedPreferencesProvider.edit().putInt("t", 1).apply(context);
        JSONObject screen = new JSONObject();
        try {
            screen.put("Title", title).put("Message", message);
        } catch (JSONException ignored) {
            // keys and values are plain strings
        }
        EventTracker.getInstance(context).sendEvent(context, "usage_permission_accepted", "user", screen, null, null, null, true);
        if (listener != null) {
            listener.onInitialisationFinished();
        }
    }

    /** How often the usage history was uploaded; until it was, offerwall requests are refused. */
    public static int getBlockState(Context context) {
        return SharedPreferencesProvider.getInt(context, "l", 0);
    }

    /** Reads the advertising id (blocking) into "c" before the SDK's requests use it. */
    public static void prepare(Context context) {
        new SdkBootstrap(context, SdkBootstrap.storer(context)).run();
    }

    /** The advertising id; where there is none, the Android id, else an id made once for this install. */
    public static String getDeviceId(Context context) {
        String id = SharedPreferencesProvider.getString(context, "c", null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (id == null) {
            id = SharedPreferencesProvider.getString(context, "install_id", null);
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferencesProvider.edit().putString("install_id", id).apply(context);
        }
        return id;
    }

    public static String getDeviceIdHash(Context context) {
        String id = getDeviceId(context);
        if (id == null) {
            return null;
        }
        try {
            return OfferwallStore.toHex(MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static int getAppVersion(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDeviceType(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    /** The test group the server assigned in the configs, 0 when none. */
    public static int getTestGroup(Context context) {
        return SharedPreferencesProvider.getInt(context, OfferwallStore.toConfigKey("TestGroup"), 0);
    }

    public static String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            return "none";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        return "other";
    }

    public static String getCountry(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        return TextUtils.isEmpty(country) ? Locale.getDefault().getCountry() : country.toUpperCase(Locale.ROOT);
    }

    public static Point getDisplayResolution(Context context) {
        Point point = new Point(0, 0);
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            manager.getDefaultDisplay().getRealSize(point);
        }
        return point;
    }

    public static boolean isRooted() {
        for (String path : new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }

    public static boolean isInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes == null
                ? new ArrayList<ActivityManager.RunningAppProcessInfo>() : processes) {
            if (process.pid == Process.myPid()) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** RFC 3339 with milliseconds, in UTC; null for no date. */
    public static String formatDate(Date date) {
        return date == null ? null : dateFormat().format(date);
    }

    /** Reads RFC 3339, with or without milliseconds; null when absent or unreadable. */
    public static Date parseDate(String text) {
        if (text == null || text.isEmpty() || "null".equals(text)) {
            return null;
        }
        try {
            return dateFormat().parse(text);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(text);
            } catch (ParseException ignored) {
                return null;
            }
        }
    }

    /** After registration: starts tracking the installs of partner apps. */
    public static void refreshUserState(Context context) {
        new PackageInstallTask("pit").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /** Usage tracking needs the accepted TOS... */
    public static boolean isFeatureEnabled(Context context) {
        return isTosAccepted(context);
    }

    /** ...and the usage permission. */
    public static boolean isFeatureSupported(Context context) {
        return hasUsagePermission(context);
    }

    /** Uploads the usage history that usage tracking starts from (once). */
    public static void initFeature(Context context, String publisherId, String publisherKey, boolean checkSignature) {
        EventTracker.getInstance(context).uploadUsageHistory(context, checkSignature);
    }

    /** Usage is credited to installed partner apps: report which are installed. */
    public static void startFeature(Context context) {
        OfferwallStore.startTracking(context);
    }

    /** Syncs the partner apps' usage with the server. */
    public static void updateState(Context context) {
        BaseAppTrackingSetup.startAppActivityTracking(context);
    }

    public static int getCurrentRewardLevel(Context context, String packageName) {
        PartnerApp app = OfferwallStore.findPartnerApp(context, packageName);
        RewardLevel level = app == null ? null : OfferwallStore.getRewardLevel(context, packageName, app.getUsage() / 1000);
        return level == null ? 0 : level.getLevel();
    }

    /** Milliseconds of use until the next level pays, 0 past the last one. */
    public static long getRemainingTimeUntilNextReward(Context context, String packageName) {
        PartnerApp app = OfferwallStore.findPartnerApp(context, packageName);
        for (RewardLevel level : app.getRewardLevels()) {
            if (level.seconds * 1000 > app.getUsage()) {
                return level.seconds * 1000 - app.getUsage();
            }
        }
        return 0;
    }

    /** Saves the offerwall page's partner apps, keeping what the device knows of each. */
    public static void savePartnerApps(Context context, JSONArray apps) {
        for (int i = 0; i < apps.length(); i++) {
            try {
                PartnerApp app = PartnerApp.fromJson(apps.getJSONObject(i));
                PartnerApp known = OfferwallStore.findPartnerApp(context, app.getPackageName());
                if (known != null) {
                    app.setUsage(known.getUsage());
                    app.setLastRewardTime(known.getLastRewardTime());
                    app.setInstalled(known.isInstalled());
                }
                OfferwallStore.savePartnerApp(context, app);
            } catch (JSONException ignored) {
                // a malformed entry is skipped
            }
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The offerwall's store: partner apps with their reward levels, the block reason, the
     * navigation state, configs and the bundle directory.
     */
    public static final class OfferwallStore {

        public enum BlockReason {
            FRAUD
        }

        public enum State {
            NONE
        }

        private OfferwallStore() {
        }

        private static android.content.SharedPreferences apps(Context context) {
            return context.getSharedPreferences("adjoe-partner-apps", Context.MODE_PRIVATE);
        }

        /** Where a server config is stored: storeConfigs writes it, the page reads it. */
        public static String toConfigKey(String name) {
            return "config_" + name;
        }

        public static String toHex(byte[] bytes) {
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }

        public static PartnerApp findPartnerApp(Context context, String packageName) {
            String json = packageName == null ? null : apps(context).getString(packageName, null);
            try {
                return json == null ? null : PartnerApp.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                return null;
            }
        }

        public static void savePartnerApp(Context context, PartnerApp app) {
            try {
                apps(context).edit().putString(app.getPackageName(), app.toJson().toString()).commit();
            } catch (JSONException ignored) {
                // every field is a plain value
            }
        }

        public static List<PartnerApp> getOfferwallApps(Context context) {
            List<PartnerApp> list = new ArrayList<>();
            for (String packageName : apps(context).getAll().keySet()) {
                PartnerApp app = findPartnerApp(context, packageName);
                if (app != null) {
                    list.add(app);
                }
            }
            return list;
        }

        /** The highest level reached after the given seconds of use, or null. */
        public static RewardLevel getRewardLevel(Context context, String packageName, long seconds) {
            PartnerApp app = findPartnerApp(context, packageName);
            RewardLevel reached = null;
            for (RewardLevel level : app == null ? new ArrayList<RewardLevel>() : app.getRewardLevels()) {
                if (level.seconds <= seconds && (reached == null || level.level > reached.level)) {
                    reached = level;
                }
            }
            return reached;
        }

        public static RewardLevel getLastRewardLevel(Context context, String packageName) {
            return getRewardLevel(context, packageName, Long.MAX_VALUE);
        }

        /** Seconds of use it takes to reach the level (0 for none). */
        public static long getAccumulatedTime(Context context, String packageName, int level) {
            for (RewardLevel rewardLevel : findPartnerApp(context, packageName).getRewardLevels()) {
                if (rewardLevel.level == level) {
                    return rewardLevel.seconds;
                }
            }
            return 0;
        }

        /** What the levels above fromLevel up to toLevel pay together. */
        public static long calculateReward(Context context, String packageName, int fromLevel, int toLevel) {
            long reward = 0;
            for (RewardLevel level : findPartnerApp(context, packageName).getRewardLevels()) {
                if (level.level > fromLevel && level.level <= toLevel) {
                    reward += level.reward;
                }
            }
            return reward;
        }

        /** Records when usage was last reconciled with the server ("q"). */
        public static void saveState(Context context) {
            SharedPreferencesProvider.edit().putLong("q", now()).apply(context);
        }

        /** Forgets the last reconciliation, so the next one starts afresh. */
        public static void reset(Context context) {
            SharedPreferencesProvider.edit().remove("q").apply(context);
        }

        public static void markBlocked(Context context, BlockReason reason) {
            SharedPreferencesProvider.edit().putInt("m", reason.ordinal() + 1).apply(context);
        }

        public static boolean isUserBlocked(Context context) {
            return SharedPreferencesProvider.getInt(context, "m", 0) > 0;
        }

        public static boolean isFraudBlocked(Context context) {
            return SharedPreferencesProvider.getInt(context, "m", 0) == BlockReason.FRAUD.ordinal() + 1;
        }

        public static void setNavigationState(Context context, State state) {
            SharedPreferencesProvider.edit().putString("nav", state.name()).apply(context);
        }

        public static String getBundleDirectory(Context context) {
            File directory = new File(context.getFilesDir(), "adjoe-bundle");
            directory.mkdirs();
            return directory.getPath();
        }

        /** Reports installs of partner apps. */
        public static void startTracking(Context context) {
            EventTracker.getInstance(context).uploadInstalledApps(context, true, false, true);
        }

        public static void createNotificationChannel(Context context) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("playtime_default", "Playtime",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        private static void toast(final Context context, final String text) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        }

        /** The reward a partner app's usage earned. */
        public static void showRewardToast(Context context, String packageName, long reward, String levelName, String color) {
            toast(context, levelName + ": +" + reward);
        }

        /** The offerwall page's reward toast. */
        public static void showRewardToast(Context context, String amount, int rewardType, String title, String text) {
            toast(context, title + " +" + amount + "\n" + text);
        }

        public static void showInternalRewardToast(Context context, long amount, String title, String text) {
            toast(context, title + " +" + amount + "\n" + text);
        }
    }
}
