/*
 * Exposes an offerwall page's JavaScript to the host activity through WebView-callable methods:
 * notifications and channels, toasts and snackbars, preference reads and writes, partner-app
 * records, tracking-link navigation and consent. Every bridge method reads or acts through the one
 * activity held in the field, so the bridge lives as long as that activity. Tracking links go out
 * through the activity's openTrackingLink with a TrackingCallback, whose result comes back to the
 * page as a script run on the UI thread via TrackingLinkTask. The notification methods share
 * buildNotification for common options and postNotification for posting, and report the posted id
 * or -1 to the page.
 */
package ads.webview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.snackbar.Snackbar;

import io.adjoe.sdk.AdjoeActivity;
import io.adjoe.sdk.AdjoeOfferwallListener;
import io.adjoe.sdk.BaseAppTrackingSetup;
import io.adjoe.sdk.BaseClientAPI;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferwallBridge {
    /**
     * Single host for every call; getActivity, the inner callback and TrackingLinkTask all reach
     * it through this field.
     */
    public AdjoeActivity activity;

    public OfferwallBridge(AdjoeActivity activity) {
        this.activity = activity;
    }

    /**
     * Static accessor used by the anonymous snackbar listener and by TrackingLinkTask to reach the
     * activity of a given bridge instance.
     */
    public static AdjoeActivity getActivity(OfferwallBridge bridge) {
        return bridge.activity;
    }

    /**
     * Returns the id on success so the page can later cancel the same notification; any failure,
     * such as a missing context or a platform refusal, becomes -1.
     */
    public final int postNotification(int id, Notification notification) {
        int result;
        try {
            NotificationManagerCompat.from(this.activity).notify(id, notification);
            result = id;
        }
        catch (Throwable throwable) {
            result = -1;
        }
        return result;
    }

    /**
     * Applies the options shared by showNotification and showProgressNotification, skipping each
     * one whose value means "not set": null strings, zero or negative numbers, or out-of-range
     * constants. Returns null if anything throws, and the callers' own catch then turns that into
     * -1.
     */
    public final NotificationCompat.Builder buildNotification(String channelId, String category, String title, boolean autoCancel, int visibility, boolean onlyAlertOnce, long timeoutAfter, String group, int groupAlertBehavior, boolean groupSummary, String sortKey, String color, boolean colorized, String contentInfo, boolean localOnly, int number, boolean ongoing, boolean showWhen, long when, boolean usesChronometer, int lightColor, int lightOnMs, int lightOffMs, String vibrationPattern, boolean reservedFlag) {
        NotificationCompat.Builder notificationBuilder;
        try {
            notificationBuilder = new NotificationCompat.Builder(this.activity, channelId);
            // The small icon is the app's launcher icon, so no drawable has to come from the page.
            notificationBuilder.setSmallIcon(this.activity.getApplicationInfo().icon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setAutoCancel(autoCancel);
            if (category != null) {
                notificationBuilder.setCategory(category);
            }
            // Only the three platform constants (secret -1, private 0, public 1) pass; any other
            // int leaves the builder's default visibility.
            if (visibility == NotificationCompat.VISIBILITY_SECRET
                    || visibility == NotificationCompat.VISIBILITY_PRIVATE
                    || visibility == NotificationCompat.VISIBILITY_PUBLIC) {
                notificationBuilder.setVisibility(visibility);
            }
            notificationBuilder.setOnlyAlertOnce(onlyAlertOnce);
            if (timeoutAfter > 0L) {
                notificationBuilder.setTimeoutAfter(timeoutAfter);
            }
            // An unparsable colour such as "red1" is ignored and the notification keeps its
            // default colour, rather than the whole build failing.
            if (color != null) {
                try {
                    notificationBuilder.setColor(Color.parseColor(color));
                }
                catch (Exception exception) {
                }
            }
            // Only positive ints pass, so an ARGB value with a full alpha byte such as 0xFF00FF00,
            // which is negative as a Java int, leaves lights unset.
            if (lightColor > 0) {
                notificationBuilder.setLights(lightColor, lightOnMs, lightOffMs);
            }
            notificationBuilder.setColorized(colorized);
            if (contentInfo != null) {
                notificationBuilder.setContentInfo(contentInfo);
            }
            // Alert behaviour and summary flag are only meaningful with a group, so both are
            // skipped when no group is given.
            if (group != null) {
                notificationBuilder.setGroup(group);
                if (groupAlertBehavior == NotificationCompat.GROUP_ALERT_ALL
                        || groupAlertBehavior == NotificationCompat.GROUP_ALERT_SUMMARY
                        || groupAlertBehavior == NotificationCompat.GROUP_ALERT_CHILDREN) {
                    notificationBuilder.setGroupAlertBehavior(groupAlertBehavior);
                }
                notificationBuilder.setGroupSummary(groupSummary);
            }
            notificationBuilder.setLocalOnly(localOnly);
            if (number > 0) {
                notificationBuilder.setNumber(number);
            }
            notificationBuilder.setOngoing(ongoing);
            notificationBuilder.setShowWhen(showWhen);
            if (when > 0L) {
                notificationBuilder.setWhen(when);
            }
            if (sortKey != null) {
                notificationBuilder.setSortKey(sortKey);
            }
            notificationBuilder.setUsesChronometer(usesChronometer);
            // Null or "default" in any case leaves vibration unset; any other string is read as a
            // JSON array, and bad JSON gives an empty pattern.
            if (vibrationPattern == null) return notificationBuilder;
            if (vibrationPattern.equalsIgnoreCase("default")) return notificationBuilder;
            notificationBuilder.setVibrate(this.parseVibrationPattern(vibrationPattern));
            return notificationBuilder;
        }
        catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Expects a JSON array of one-entry objects, e.g. [{"screen":"rewards"},{"offer":"42"}] puts
     * two string extras on the intent. Null input or text that is not a JSON array adds nothing.
     */
    public final void addExtrasFromJson(Intent intent, String extras) {
        if (extras == null) {
            return;
        }
        try {
            JSONArray extraArray = null;
            try {
                extraArray = new JSONArray(extras);
            }
            catch (JSONException e) {
            }
            if (extraArray != null) {
                // each entry is an object holding a single key/value pair
                for (int index = 0; index < extraArray.length(); index++) {
                    JSONObject extra;
                    try {
                        // A non-object element such as a bare string is skipped and the loop moves
                        // on.
                        extra = extraArray.getJSONObject(index);
                    }
                    catch (JSONException e) {
                        continue;
                    }
                    // Only the first key of each object is used; an empty object makes next()
                    // throw, which the outer catch absorbs and which ends the loop for the
                    // remaining entries.
                    String key = extra.keys().next();
                    try {
                        // getString turns non-string values into their string form, so {"count":3}
                        // adds the string "3".
                        intent.putExtra(key, extra.getString(key));
                    }
                    catch (JSONException e) {
                    }
                }
            }
        }
        catch (Throwable throwable) {
        }
    }

    /**
     * Turns "[0,250,100,250]" into {0, 250, 100, 250}; invalid JSON or any element that is not a
     * number gives an empty array instead of a partial one.
     */
    public final long[] parseVibrationPattern(String pattern) {
        JSONArray patternArray;
        try {
            patternArray = new JSONArray(pattern);
        }
        catch (JSONException e) {
            patternArray = null;
        }
        if (patternArray != null) {
            long[] values = new long[patternArray.length()];
            try {
                int n = 0;
                while (n < patternArray.length()) {
                    values[n] = patternArray.getLong(n);
                    ++n;
                }
                return values;
            }
            catch (JSONException e) {
            }
        }
        return new long[0];
    }

    @JavascriptInterface
    public void acceptTOS(boolean accepted) {
        this.startTracking(accepted, null, null);
    }

    @JavascriptInterface
    public void acceptTOS(boolean accepted, String consentSource, String consentContext) {
        this.startTracking(accepted, consentSource, consentContext);
    }

    @JavascriptInterface
    public void cancelNotification(int id) {
        try {
            NotificationManagerCompat.from(this.activity.getApplicationContext()).cancel(id);
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public void close() {
        this.activity.finish();
        AdjoeOfferwallListener listener = BaseClientAPI.offerwallListener;
        if (listener != null) {
            listener.onOfferwallClosed("offerwall");
        }
    }

    @JavascriptInterface
    public void createNotificationChannel(String id, String name, String description, int importance, boolean bypassDnd, String group, String lightColor, int lockscreenVisibility, boolean showBadge, String vibrationPattern) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                if (description != null) {
                    channel.setDescription(description);
                }
                channel.setBypassDnd(bypassDnd);
                if (group != null) {
                    channel.setGroup(group);
                }
                if (lightColor != null) {
                    try {
                        channel.setLightColor(Color.parseColor(lightColor));
                    }
                    catch (Exception exception) {
                    }
                }
                if (lockscreenVisibility == Notification.VISIBILITY_SECRET
                        || lockscreenVisibility == Notification.VISIBILITY_PRIVATE
                        || lockscreenVisibility == Notification.VISIBILITY_PUBLIC) {
                    channel.setLockscreenVisibility(lockscreenVisibility);
                }
                channel.setShowBadge(showBadge);
                if (vibrationPattern != null) {
                    // Unlike buildNotification, "default" is not treated specially here and bad
                    // JSON yields an empty vibration pattern on the channel.
                    channel.setVibrationPattern(this.parseVibrationPattern(vibrationPattern));
                }
                NotificationManager notificationManager = (NotificationManager)this.activity.getSystemService("notification");
                notificationManager.createNotificationChannel(channel);
            }
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public void deleteNotificationChannel(String channelId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channelId != null) {
                    NotificationManager notificationManager = (NotificationManager)this.activity.getSystemService("notification");
                    notificationManager.deleteNotificationChannel(channelId);
                }
                return;
            }
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public void executeAutoClick(String trackingLink) {
        this.activity.openTrackingLink(trackingLink, null, null, null, null, WebViewService.NavigationMode.AUTO, new TrackingCallback());
    }

    @JavascriptInterface
    public String getAppIcon(String packageName) {
        try {
            String iconPackage = packageName == null || packageName.isEmpty() ? this.activity.getPackageName() : packageName;
            Drawable icon;
            try {
                icon = this.activity.getPackageManager().getApplicationIcon(iconPackage);
            }
            catch (PackageManager.NameNotFoundException notFound) {
                // falls back to this app's own icon
                try {
                    icon = this.activity.getPackageManager().getApplicationIcon(this.activity.getPackageName());
                }
                catch (PackageManager.NameNotFoundException ownNotFound) {
                    return "";
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the bitmap or draw() paints nothing or only part of the icon.
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        }
        catch (Exception exception) {
        }
        return "";
    }

    @JavascriptInterface
    @Deprecated
    public String getConfig(String key, String defaultValue) {
        // Reads every stored preference and looks for the key after mapping it through
        // toConfigKey; any exception, during the read or the scan, falls back to defaultValue.
        Map<String, String> map;
        try {
            map = SharedPreferencesProvider.getAll(this.activity.getApplicationContext());
        }
        catch (Exception exception) {
            return defaultValue;
        }
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (!entry.getKey().equals(SdkStateHelper.OfferwallStore.toConfigKey(key))) continue;
                return entry.getValue();
            }
        }
        catch (Exception exception) {}
        return defaultValue;
    }

    @JavascriptInterface
    public boolean getConfigBoolean(String key, boolean defaultValue) {
        // The getConfig* readers map the key through toConfigKey, while the getSharedPreferences*
        // readers below use the key exactly as the page passes it.
        return SharedPreferencesProvider.getBoolean(this.activity, SdkStateHelper.OfferwallStore.toConfigKey(key), defaultValue);
    }

    @JavascriptInterface
    public float getConfigFloat(String key, float defaultValue) {
        return SharedPreferencesProvider.getFloat(this.activity, SdkStateHelper.OfferwallStore.toConfigKey(key), defaultValue);
    }

    @JavascriptInterface
    public int getConfigInt(String key, int defaultValue) {
        return SharedPreferencesProvider.getInt(this.activity, SdkStateHelper.OfferwallStore.toConfigKey(key), defaultValue);
    }

    @JavascriptInterface
    public long getConfigLong(String key, long defaultValue) {
        return SharedPreferencesProvider.getLong(this.activity, SdkStateHelper.OfferwallStore.toConfigKey(key), defaultValue);
    }

    @JavascriptInterface
    public String getConfigString(String key, String defaultValue) {
        return SharedPreferencesProvider.getString(this.activity, SdkStateHelper.OfferwallStore.toConfigKey(key), defaultValue);
    }

    @JavascriptInterface
    public String getCountryCode() {
        return SdkStateHelper.getCountry(this.activity);
    }

    @JavascriptInterface
    public int getCurrentRewardLevel(String packageName) {
        try {
            return SdkStateHelper.getCurrentRewardLevel(this.activity, packageName);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    @JavascriptInterface
    public String getExternalUserID() {
        return SdkStateHelper.getExternalUserId(this.activity);
    }

    @JavascriptInterface
    public String getLanguage() {
        // ISO language code of the device's default locale, e.g. "en".
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getNetworkConnectionType() {
        return SdkStateHelper.getConnectionType(this.activity);
    }

    @JavascriptInterface
    public long getRemainingTimeUntilNextReward(String packageName) {
        try {
            return SdkStateHelper.getRemainingTimeUntilNextReward(this.activity, packageName);
        }
        catch (Exception exception) {
            return -1L;
        }
    }

    @JavascriptInterface
    public boolean getSharedPreferencesBoolean(String key, boolean defaultValue) {
        return SharedPreferencesProvider.getBoolean(this.activity, key, defaultValue);
    }

    @JavascriptInterface
    public float getSharedPreferencesFloat(String key, float defaultValue) {
        return SharedPreferencesProvider.getFloat(this.activity, key, defaultValue);
    }

    @JavascriptInterface
    public int getSharedPreferencesInt(String key, int defaultValue) {
        return SharedPreferencesProvider.getInt(this.activity, key, defaultValue);
    }

    @JavascriptInterface
    public long getSharedPreferencesLong(String key, long defaultValue) {
        return SharedPreferencesProvider.getLong(this.activity, key, defaultValue);
    }

    @JavascriptInterface
    public String getSharedPreferencesString(String key, String defaultValue) {
        return SharedPreferencesProvider.getString(this.activity, key, defaultValue);
    }

    @JavascriptInterface
    public String getUserUUID() {
        return SdkStateHelper.getUserUuid(this.activity);
    }

    @JavascriptInterface
    public boolean isFraudBlocked() {
        return SdkStateHelper.OfferwallStore.isFraudBlocked(this.activity);
    }

    @JavascriptInterface
    public boolean isNewUser() {
        // Always reports false to the page.
        return false;
    }

    @JavascriptInterface
    public void loadViewTrackingLink(String trackingLink, String packageName) {
        this.activity.openTrackingLink(trackingLink, packageName, null, null, null, WebViewService.NavigationMode.VIEW, new TrackingCallback());
    }

    @JavascriptInterface
    public void logP(String message) {
        AdjoeLog.log(message);
    }

    @JavascriptInterface
    public void onClickInstall(String trackingLink, String packageName) {
        // Looks up the stored click target, context and metadata for the package; if no record
        // exists, the click is dropped and no link is opened.
        PartnerApp partnerApp = SdkStateHelper.OfferwallStore.findPartnerApp(this.activity, packageName);
        if (partnerApp != null) {
            this.onClickInstall(trackingLink, packageName, partnerApp.getClickTarget(), partnerApp.getClickContext(), partnerApp.getClickMetadata());
        }
    }

    @JavascriptInterface
    public void onClickInstall(String trackingLink, String packageName, String clickTarget, String clickContext, String clickMetadata) {
        this.activity.openTrackingLink(trackingLink, packageName, clickTarget, clickContext, clickMetadata, WebViewService.NavigationMode.CLICK, new TrackingCallback());
    }

    @JavascriptInterface
    public void registerPartnerAppInstallClick(String packageName, long clickTime, String clickUUID, String viewUUID) {
        try {
            PartnerApp partnerApp = SdkStateHelper.OfferwallStore.findPartnerApp(this.activity, packageName);
            if (partnerApp == null) {
                partnerApp = new PartnerApp();
                partnerApp.setPackageName(packageName);
            }
            partnerApp.setInstallClickTime(clickTime);
            // JavaScript turns undefined and null into the strings "undefined" and "null" when
            // passing them, so both are treated like a missing value.
            if (clickUUID != null && !clickUUID.equals("undefined") && !clickUUID.equals("null")) {
                partnerApp.setClickUuid(clickUUID);
            }
            if (viewUUID != null && !viewUUID.equals("undefined") && !viewUUID.equals("null")) {
                partnerApp.setViewUuid(viewUUID);
            }
            SdkStateHelper.OfferwallStore.savePartnerApp(this.activity, partnerApp);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    @JavascriptInterface
    public void savePartnerAppsToDatabase(String partnerApps) {
        if (partnerApps != null && !partnerApps.equals("null") && !partnerApps.equals("undefined")) {
            JSONArray partnerAppArray;
            try {
                partnerAppArray = new JSONArray(partnerApps);
            }
            catch (JSONException e) {
                return;
            }
            SdkStateHelper.savePartnerApps(this.activity.getApplicationContext(), partnerAppArray);
            return;
        }
    }

    @JavascriptInterface
    public void setSharedPreferencesBoolean(String key, boolean value) {
        // Each setter makes its own editor and applies one value, so writing two keys costs two
        // applies.
        SharedPreferencesProvider.Editor editor = SharedPreferencesProvider.edit();
        editor.putBoolean(key, value);
        editor.apply(this.activity);
    }

    @JavascriptInterface
    public void setSharedPreferencesFloat(String key, float value) {
        SharedPreferencesProvider.Editor editor = SharedPreferencesProvider.edit();
        editor.putFloat(key, value);
        editor.apply(this.activity);
    }

    @JavascriptInterface
    public void setSharedPreferencesInt(String key, int value) {
        SharedPreferencesProvider.Editor editor = SharedPreferencesProvider.edit();
        editor.putInt(key, value);
        editor.apply(this.activity);
    }

    @JavascriptInterface
    public void setSharedPreferencesLong(String key, long value) {
        SharedPreferencesProvider.Editor editor = SharedPreferencesProvider.edit();
        editor.putLong(key, value);
        editor.apply(this.activity);
    }

    @JavascriptInterface
    public void setSharedPreferencesString(String key, String value) {
        SharedPreferencesProvider.Editor editor = SharedPreferencesProvider.edit();
        editor.putString(key, value);
        editor.apply(this.activity);
    }

    @JavascriptInterface
    public boolean shouldAskTOS() {
        // Both checks are negated, so true means the page should show its consent or permission
        // prompt.
        return !SdkStateHelper.isTosAccepted(this.activity);
    }

    @JavascriptInterface
    public boolean shouldAskUsagePermission() {
        return !SdkStateHelper.hasUsagePermission(this.activity);
    }

    @JavascriptInterface
    public void showAdvancedSnackbar(String text, boolean longDuration, String actionText, String actionTextColor, final String clickArgument) {
        try {
            Snackbar snackbar = Snackbar.make(this.activity.snackbarView, text, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            if (actionText != null) {
                snackbar.setAction(actionText, new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        OfferwallBridge.getActivity(OfferwallBridge.this).runScript("onSnackbarClick(" + clickArgument + ");");
                    }
                });
            }
            // A bad colour string keeps the default action colour and the snackbar is still shown.
            if (actionTextColor != null) {
                try {
                    snackbar.setActionTextColor(Color.parseColor(actionTextColor));
                }
                catch (Exception exception) {
                }
            }
            snackbar.show();
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public void showAdvancedToast(String text, boolean longDuration, int gravity, int xOffset, int yOffset, float horizontalMargin, float verticalMargin) {
        try {
            Toast toast = Toast.makeText(this.activity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setGravity(gravity, xOffset, yOffset);
            toast.setMargin(horizontalMargin, verticalMargin);
            toast.show();
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public void showInternalRewardToast(long amount, String title, String text) {
        try {
            SdkStateHelper.OfferwallStore.showInternalRewardToast(this.activity, amount, title, text);
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public int showNotification(int id, String text, String bigText, String subText, String channelId, String category, String title, int priority, boolean autoCancel, int visibility, boolean onlyAlertOnce, long timeoutAfter, String group, int groupAlertBehavior, boolean groupSummary, String sortKey, String color, boolean colorized, String contentInfo, boolean localOnly, int number, boolean ongoing, boolean showWhen, long when, boolean usesChronometer, int lightColor, int lightOnMs, int lightOffMs, String vibrationPattern, boolean reservedFlag, String extras, String actions, int badgeIconType) {
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            NotificationCompat.Builder notificationBuilder = this.buildNotification(channelId, category, title, autoCancel, visibility, onlyAlertOnce, timeoutAfter, group, groupAlertBehavior, groupSummary, sortKey, color, colorized, contentInfo, localOnly, number, ongoing, showWhen, when, usesChronometer, lightColor, lightOnMs, lightOffMs, vibrationPattern, reservedFlag);
            notificationBuilder.setContentText(text);
            if (bigText != null) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(bigText);
                notificationBuilder.setStyle(bigTextStyle);
            }
            // Tapping reopens the activity in a fresh task, with the extras parsed from the page's
            // JSON.
            Intent intent = new Intent(this.activity.getApplicationContext(), AdjoeActivity.class);
            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            this.addExtrasFromJson(intent, extras);
            Context applicationContext = this.activity.getApplicationContext();
            // request codes are derived from the notification id
            int requestCode = id + 1410155;
            notificationBuilder.setContentIntent(PendingIntent.getActivity(applicationContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            if (actions != null) {
                // Expects entries such as {"icon":123,"title":"Open","extras":[{"k":"v"}]}; an
                // entry missing any of the three fields throws JSONException and is skipped
                // without affecting the others.
                JSONArray actionArray = null;
                try {
                    actionArray = new JSONArray(actions);
                }
                catch (JSONException e) {}
                if (actionArray != null) {
                    for (int index = 0; index < actionArray.length(); index++) {
                        JSONObject action;
                        try {
                            action = actionArray.getJSONObject(index);
                        }
                        catch (JSONException e) {
                            continue;
                        }
                        try {
                            Intent actionIntent = new Intent(this.activity.getApplicationContext(), AdjoeActivity.class);
                            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            } else {
                                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            this.addExtrasFromJson(actionIntent, action.getJSONArray("extras").toString());
                            // The action name sets each action's PendingIntent apart from the tap
                            // intent and from other notifications' intents with the same request code.
                            actionIntent.setAction("action" + index);
                            notificationBuilder.addAction(action.getInt("icon"), action.getString("title"), PendingIntent.getActivity(this.activity.getApplicationContext(), requestCode + index, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                        catch (JSONException e) {
                        }
                    }
                }
            }
            // Only the three badge constants (none 0, small 1, large 2) are applied; other values
            // keep the default badge.
            if (badgeIconType == NotificationCompat.BADGE_ICON_NONE
                    || badgeIconType == NotificationCompat.BADGE_ICON_SMALL
                    || badgeIconType == NotificationCompat.BADGE_ICON_LARGE) {
                notificationBuilder.setBadgeIconType(badgeIconType);
            }
            return this.postNotification(id, notificationBuilder.build());
        }
        catch (Throwable throwable) {
            return -1;
        }
    }

    @JavascriptInterface
    public int showProgressNotification(int id, String channelId, String category, String title, int priority, boolean autoCancel, int visibility, boolean onlyAlertOnce, long timeoutAfter, String group, int groupAlertBehavior, boolean groupSummary, String sortKey, String color, boolean colorized, String contentInfo, boolean localOnly, int number, boolean ongoing, boolean showWhen, long when, boolean usesChronometer, int lightColor, int lightOnMs, int lightOffMs, String vibrationPattern, boolean reservedFlag, int progressMax, int progress, boolean progressIndeterminate) {
        try {
            NotificationCompat.Builder notificationBuilder = this.buildNotification(channelId, category, title, autoCancel, visibility, onlyAlertOnce, timeoutAfter, group, groupAlertBehavior, groupSummary, sortKey, color, colorized, contentInfo, localOnly, number, ongoing, showWhen, when, usesChronometer, lightColor, lightOnMs, lightOffMs, vibrationPattern, reservedFlag);
            notificationBuilder.setProgress(progressMax, progress, progressIndeterminate);
            return this.postNotification(id, notificationBuilder.build());
        }
        catch (Throwable throwable) {
            return -1;
        }
    }

    @JavascriptInterface
    public void showRewardToast(String amount, int rewardType, String title, String text) {
        try {
            SdkStateHelper.OfferwallStore.showRewardToast(this.activity, amount, rewardType, title, text);
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public int showSimpleNotification(int id, String channelId, String title, String text, String extras) {
        try {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.activity, channelId);
            Intent intent = new Intent(this.activity.getApplicationContext(), AdjoeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.addExtrasFromJson(intent, extras);
            notificationBuilder.setSmallIcon(this.activity.getApplicationInfo().icon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            PendingIntent contentIntent = PendingIntent.getActivity(this.activity.getApplicationContext(), id + 1410155, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);
            return this.postNotification(id, notificationBuilder.build());
        }
        catch (Throwable throwable) {
            return -1;
        }
    }

    @JavascriptInterface
    public void showSnackbar(String text, boolean longDuration) {
        try {
            Snackbar.make(this.activity.snackbarView, text, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public void showToast(String text, boolean longDuration) {
        try {
            Toast.makeText(this.activity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            return;
        }
        catch (Throwable throwable) {
            return;
        }
    }

    @JavascriptInterface
    public void showUsagePermissionScreen() {
        // Both overloads relay the permission result back through UsageCallbackRelay; this one
        // passes null title and message.
        new UsagePermissionRequester(new UsageCallbackRelay(this)).requestPermission(this.activity, null, null);
    }

    @JavascriptInterface
    public void showUsagePermissionScreen(String title, String message) {
        new UsagePermissionRequester(new UsageCallbackRelay(this)).requestPermission(this.activity, title, message);
    }

    @JavascriptInterface
    public void startApp(String packageName) {
        if (packageName != null) {
            try {
                Intent launchIntent = this.activity.getPackageManager().getLaunchIntentForPackage(packageName);
                this.activity.startActivity(launchIntent);
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Nothing is saved when consent is refused. On acceptance, consent is stored before activity
     * tracking starts; then, on API 21 or later with usage permission granted, the calling thread
     * is blocked for one second before returning.
     */
    public final void startTracking(boolean accepted, String consentSource, String consentContext) {
        if (!accepted) {
            return;
        }
        SdkStateHelper.saveTosAcceptance(this.activity, consentSource, consentContext, null);
        BaseAppTrackingSetup.startAppActivityTracking(this.activity);
        try {
            if (!SdkStateHelper.hasUsagePermission(this.activity)) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
            Thread.sleep(1000L);
            return;
        }
        catch (InterruptedException interruptedException) {
            return;
        }
    }

    @JavascriptInterface
    public boolean useForegroundService() {
        return false;
    }

    /**
     * Both outcomes are handled the same way: the result string is posted to the UI thread and
     * handed to the page by TrackingLinkTask.
     */
    public class TrackingCallback implements WebViewService.Callback {
        /**
         * Read by TrackingLinkTask to reach the owning bridge and, through it, the activity.
         */
        final OfferwallBridge bridge = OfferwallBridge.this;

        @Override
        public void onError(String result) {
            OfferwallBridge.getActivity(OfferwallBridge.this).runOnUiThread(new TrackingLinkTask(this, result));
        }

        @Override
        public void onSuccess(String result) {
            OfferwallBridge.getActivity(OfferwallBridge.this).runOnUiThread(new TrackingLinkTask(this, result));
        }
    }

}
