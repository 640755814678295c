/*
 * Initializes the SDK in the same two stages as the protection task. The static initialize call
 * checks input, claims the shared initializing flag and moves old preference values to short keys
 * once. It then starts a config update, handles the already-initialized shortcut, prunes old error
 * entries, stores settings, starts tracking and a service, and launches an SdkInitTask. work
 * registers the device and may run an extra feature setup, returning an InitResult. onPostExecute
 * sets the static flags, reports the outcome and calls the listener.
 */
package ads.webview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;

import app.attestation.SdkBootstrap;

import io.adjoe.sdk.Adjoe;
import io.adjoe.sdk.AdjoeClientException;
import io.adjoe.sdk.AdjoeException;
import io.adjoe.sdk.AdjoeInitialisationListener;
import io.adjoe.sdk.AdjoeServerException;
import io.adjoe.sdk.BaseAppTrackingSetup;
import io.adjoe.sdk.BaseClientAPI;
import io.adjoe.sdk.DeviceStatusService;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that initializes the SDK.
 */
public class SdkInitTask extends ContextTask {

    /**
     * Claimed with getAndSet at the start of initialize and cleared on the early returns or in
     * onPostExecute. Overlapping calls therefore receive an "already initializing" error.
     */
    public static AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Set only when a run ends without error. ProtectionInitTask.isInitialized also reads it
     * through isInitialized.
     */
    public static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Never null once the task is built, because initialize substitutes a default Options object;
     * work calls getUserId on it.
     */
    public final Adjoe.Options options;
    public final String publisherId;
    public final String publisherKey;
    public final AdjoeInitialisationListener listener;

    /**
     * Starts the initialization of SdkInitTask.
     *
     * @param context        context we are initializing the SDK from
     * @param sdkHash        the SDK hash the app was given
     * @param options        options to configure the initialization process of the SDK
     * @param publisherId    publisher id to identify the source of usage.
     * @param publisherKey     secret connected to publisherId.
     * @param listener       listener that gets either initialization success or error message back.
     */
    public static void initialize(final Context context, final String sdkHash,
                                  final Adjoe.Options options, final String publisherId,
                                  final String publisherKey,
                                  final AdjoeInitialisationListener listener) {
        // Returns before the initializing flag is claimed, so a call with a null context leaves
        // later calls unaffected.
        if (context == null) {
            if (listener != null) {
                listener.onInitialisationError(new AdjoeException("context is null"));
            }
            return;
        }

        // A bootstrap failure is dropped, and initialization continues.
        try {
            SdkBootstrap.init(context);
        } catch (final Exception e) { /* ignore */ }

        // This prevents the initialization from being executed several times at once.
        if (initializing.getAndSet(true)) {
            // Another run owns the flag here, so this path leaves it set.
            AdjoeLog.log("Already initializing.");
            if (listener != null) {
                listener.onInitialisationError(new AdjoeException("already initializing"));
            }
            return;
        }

        AdjoeLog.log("Started initialization.");

        // One-time move of the old preference values to their new keys
        if (BaseClientAPI.getVersion() >= 11 && !SharedPreferencesProvider.getBoolean(context, "r", false)) {
            // Entered only when BaseClientAPI.getVersion() is 11 or more and key "r" is still
            // false. Every change goes into one editor applied at the end. If any read throws, the
            // catch drops the whole batch, "r" stays false, and the move is tried again on the
            // next call.
            try {
                SharedPreferencesProvider.Editor migration = new SharedPreferencesProvider.Editor();
                // load partner apps count from the old storage
                final Integer partnerAppCount = SharedPreferencesProvider.getInt(context, "partner_apps_count_offerwall", -84653231);
                // copy each old value that is set to its new key and remove the old entry
                if (partnerAppCount != -84653231) {
                    // A value equal to the default passed to getInt is treated as not stored, so
                    // only a real stored count is copied to "a" and its old key removed. Every int
                    // key below uses the same check, and the long keys use their own default in
                    // the same way.
                    migration.putInt("a", partnerAppCount);
                    migration.remove("partner_apps_count_offerwall");
                }
                final String gaid = SharedPreferencesProvider.getString(context, "gaid", null);
                // String entries use null as the not-stored check; any non-null value is copied
                // and its old key removed.
                if (gaid != null) {
                    migration.putString("c", gaid);
                    migration.remove("gaid");
                }
                final String webViewUserAgent = SharedPreferencesProvider.getString(context, "webview_user_agent", null);
                if (webViewUserAgent != null) {
                    migration.putString("d", webViewUserAgent);
                    migration.remove("webview_user_agent");
                }
                final Long lastTimeSent = SharedPreferencesProvider.getLong(context, "applist_last_time_sent", -263786244367L);
                if (lastTimeSent != -263786244367L) {
                    migration.putLong("e", lastTimeSent);
                    migration.remove("applist_last_time_sent");
                }
                final String userUUId = SharedPreferencesProvider.getString(context, "user_uuid", null);
                if (userUUId != null) {
                    migration.putString("f", userUUId);
                    migration.remove("user_uuid");
                }
                final String externalUserId = SharedPreferencesProvider.getString(context, "external_user_id", null);
                if (externalUserId != null) {
                    migration.putString("g", externalUserId);
                    migration.remove("external_user_id");
                }
                final String apiKey = SharedPreferencesProvider.getString(context, "api_key", null);
                if (apiKey != null) {
                    migration.putString("h", apiKey);
                    migration.remove("api_key");
                }
                // Booleans have no not-stored check. The old value, or false when absent, is
                // always written to "i" and the old key removed.
                migration.putBoolean("i", SharedPreferencesProvider.getBoolean(context, "tos_accepted", false));
                migration.remove("tos_accepted");
                final String tosDate = SharedPreferencesProvider.getString(context, "tos_accepted_date", null);
                if (tosDate != null) {
                    migration.putString("j", tosDate);
                    migration.remove("tos_accepted_date");
                }
                final Integer tosVersion = SharedPreferencesProvider.getInt(context, "tos_accepted_version", -84653231);
                if (tosVersion != -84653231) {
                    migration.putInt("k", tosVersion);
                    migration.remove("tos_accepted_version");
                }
                final Integer usageCount = SharedPreferencesProvider.getInt(context, "usage_history_count", -84653231);
                if (usageCount != -84653231) {
                    migration.putInt("l", usageCount);
                    migration.remove("usage_history_count");
                }
                final Integer fraudStatus = SharedPreferencesProvider.getInt(context, "fraud_status", -84653231);
                if (fraudStatus != -84653231) {
                    migration.putInt("m", fraudStatus);
                    migration.remove("fraud_status");
                }
                final Integer bundleVersion = SharedPreferencesProvider.getInt(context, "bundle_version", -84653231);
                if (bundleVersion != -84653231) {
                    migration.putInt("n", bundleVersion);
                    migration.remove("bundle_version");
                }
                migration.putBoolean("o", SharedPreferencesProvider.getBoolean(context, "is_daydreaming", false));
                migration.remove("is_daydreaming");
                // As with the flags above, but "p" receives true when the old key is absent,
                // matching the default passed for "screen_was_off".
                migration.putBoolean("p", SharedPreferencesProvider.getBoolean(context, "screen_was_off", true));
                migration.remove("screen_was_off");
                final Long lastJobRun = SharedPreferencesProvider.getLong(context, "last_job_run", -263786244367L);
                if (lastJobRun != -263786244367L) {
                    migration.putLong("q", lastJobRun);
                    migration.remove("last_job_run");
                }
                // mark the move as done
                migration.putBoolean("r", true);
                // Applies every collected move together with the "r" marker, so a completed move
                // is never repeated.
                migration.apply(context);
            } catch (Exception e) { /* ignore */ }
        }

        // Run the config update in the background.
        try {
            // Started on every call that passes the concurrency guard, including calls that take
            // the already-initialized shortcut below; a failure to start it is ignored.
            new ConfigUpdateTask("cu")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{context});
        } catch (Exception e) { /* ignore */ }

        // If the SDK is already initialized and the given options value matches the stored one,
        // there is no need to initialize the SDK again. Return early.
        if (isInitialized()) {
            // State is refreshed before the user id comparison, so even calls that return early
            // update it.
            SdkStateHelper.updateState(context);
            // The same rule as the protection task applies. For example, stored "u1" with user id
            // "u1" or null returns here, while "u2" runs a full initialization with the new id.
            if (options == null || options.getUserId() == null
                    || options.getUserId().equals(SdkStateHelper.getStoredOptionValue(context))) {
                AdjoeLog.log("Already initialized.");
                if (listener != null) {
                    listener.onInitialisationFinished();
                }
                // The shortcut claimed the flag above, so it clears it here; otherwise every later
                // call would be rejected.
                initializing.set(false);
                return;
            }
        }

        // Remove stored error entries older than the error interval, at most once a day.
        final long lastErrorCleanupTime = SharedPreferencesProvider.getLong(context, "v", 0);
        // now comes from SdkStateHelper, while the entry ages and the new "v" stamp below use
        // System.currentTimeMillis. "v" reads 0 when unset, so the first run always cleans.
        final long now = SdkStateHelper.now();

        // The default errorInterval of 5 * 60 * 1000 is 300000 ms (5 min). An "__err" entry
        // stamped 10 minutes ago (600000 ms) is removed.
        if (now - lastErrorCleanupTime > DateUtils.DAY_IN_MILLIS) {
            // The interval comes from the config key as an int and is compared with millisecond
            // differences.
            final long errorInterval = SharedPreferencesProvider.getInt(context, SdkStateHelper.OfferwallStore.toConfigKey("ErrorInterval"),
                    5 * 60 * 1000);
            final Map<String, String> prefs = SharedPreferencesProvider.getAll(context);
            final SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
            for (final Map.Entry<String, String> e : prefs.entrySet()) {
                // Each value under a key starting with "__err" is parsed as a millisecond
                // timestamp. Only entries older than the interval are removed; keys without the
                // prefix are never touched.
                if (e.getKey().startsWith("__err")) {
                    if ((System.currentTimeMillis() - Long.parseLong(e.getValue())) > errorInterval) {
                        editor.remove(e.getKey());
                    }
                }
            }
            // Stamping "v" in the same editor delays the next cleanup by at least a day. For
            // example, after a cleanup at time T, calls skip it until now exceeds T plus 86400000
            // ms.
            editor.putLong("v", System.currentTimeMillis());
            editor.apply(context);
        }

        // Parse options.
        Adjoe.Options myOptions;
        // Substituting a default here guarantees that the task built below has non-null options.
        if (options == null) {
            myOptions = new Adjoe.Options();
        } else {
            myOptions = options;
        }

        // Store the user id.
        SharedPreferencesProvider.Editor edit = new SharedPreferencesProvider.Editor();
        // Written on every full initialization, even when sdkHash is null.
        edit.putString("h", sdkHash);
        edit.apply(context);

        Adjoe.CampaignType campaignType = myOptions.getCampaignType();
        // Only a set campaign type is written under "s", as its enum name; a null type keeps the
        // earlier stored value.
        if (campaignType != null) {
            SharedPreferencesProvider.Editor edit2 = new SharedPreferencesProvider.Editor();
            edit2.putString("s", campaignType.name());
            edit2.apply(context);
        }

        // Start app usage tracking.
        BaseAppTrackingSetup.startAppActivityTracking(context);

        // Start the SDK service (if the Android version allows it)
        try {
            // The service starts only on API 17 (JELLY_BEAN_MR1) or newer. On older devices, or
            // when startService throws, initialization continues without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final Intent deviceCheckService = new Intent(context, DeviceStatusService.class);
                context.startService(deviceCheckService);
            }
        } catch (Exception e) { /* ignore */ }

        // Start the asynchronous initialization process.
        try {
            // myOptions is never null here, so runInBackground can call options.getUserId().
            new SdkInitTask(myOptions, publisherId, publisherKey, listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{context});
        } catch (final Exception e) {
            // When the executor refuses the task, onPostExecute never runs, so the flag is cleared
            // here and the listener receives the exception.
            initializing.set(false);
            AdjoeLog.log("Failed to start the initialization.");
            if (listener != null) {
                listener.onInitialisationError(e);
            }
        }

    }

    /**
     * Returns true if the SDK was initialized;
     * this is only true if initialization ran successfully!
     */
    public static boolean isInitialized() {
        // Reads only this task's flag, unlike ProtectionInitTask.isInitialized, which also accepts
        // this one.
        return initialized.get();
    }

    public SdkInitTask(final Adjoe.Options options,
                       final String publisherId,
                       final String publisherKey,
                       final AdjoeInitialisationListener listener) {
        super("init");
        this.options = options;
        this.publisherId = publisherId;
        this.publisherKey = publisherKey;
        this.listener = listener;
    }

    /**
     * Runs on a pool thread. It registers the device with false for both flags, where the
     * protection task passes true first, then refreshes user state. The feature steps run only
     * when both checks pass. Either branch yields an error-free result, and any thrown exception
     * skips the remaining steps and is carried in the result.
     */
    @Override
    public Object work(final Context context) {
        InitResult result;
        try {
            SdkStateHelper.prepare(context);
            // send tracking event
            EventTracker.getInstance(context).sendEvent(context, "init_started",
                    "publisher",
                    null, null, publisherId, publisherKey, true);

            // Register device.
            EventTracker.getInstance(context).registerDevice(context, options.getUserId(),
                    false, false);

            SdkStateHelper.refreshUserState(context);

            // Extra setup step, only when both checks pass.
            if (SdkStateHelper.isFeatureEnabled(context) && SdkStateHelper.isFeatureSupported(context)) {
                SdkStateHelper.initFeature(context, publisherId, publisherKey, false);
                SdkStateHelper.startFeature(context);
                SdkStateHelper.updateState(context);
                result = new InitResult(context, null);
            } else {
                result = new InitResult(context, null);
            }
        } catch (final ApiException error) {
            // If an HTTP error occurs, convert it to an adjoe exception.
            final int code = error.getCode();
            // Code 0 becomes a client error. 406 becomes "not available for this user", which
            // skips the crash report later. Any other code, e.g. 503, yields "A server error
            // occurred (HTTP 503)".
            if (code == 0) { // client error
                result = new InitResult(context, new AdjoeClientException(
                        "A client error occurred: " + error.getMessage(), error));
            } else if (code == 406) {
                result = new InitResult(context, new AdjoeException(
                        "not available for this user", error));
            } else { // server error
                result = new InitResult(context, new AdjoeServerException(
                        "A server error occurred " + "(HTTP " + code + ")", error));
            }
        } catch (final Exception error) {
            // Something else went wrong.
            result = new InitResult(context, error);
        }

        return result;
    }

    /**
     * Runs on the main thread with work's result and calls the base handler first. On success it
     * sets initialized, clears initializing, sends the finish event if the context survives and
     * notifies the listener.
     */
    @Override
    public void onPostExecute(final Object obj) {
        InitResult result = (InitResult) obj;
        super.onPostExecute(result);
        final Context context = result.getContextRef().get();

        if (result.getError() == null) {
            initialized.set(true);
            initializing.set(false);
            AdjoeLog.log("Initialized successfully.");
            if (context != null) {
                EventTracker.getInstance(context).sendEvent(context,
                        "init_finished",
                        "system",
                        null, null, publisherId, publisherKey, true);
            }

            if (listener != null) {
                listener.onInitialisationFinished();
            }

            return;
        }

        // When the context was collected, a failure takes a short path: it clears the flags, logs
        // and calls the listener, with no event and no crash report.
        if (context == null) {
            Exception error = result.getError();
            initialized.set(false);
            initializing.set(false);
            AdjoeLog.log("Initialization failed with error \"" + error.getMessage() + "\".");
            if (listener != null) {
                listener.onInitialisationError(error);
            }

            return;
        }

        Exception error = result.getError();

        // Both flags are cleared before reporting, so a listener that calls initialize again from
        // its error callback is not rejected as already initializing.
        initialized.set(false);
        initializing.set(false);

        JSONObject dataValue = new JSONObject();
        try {
            // If put throws, the event goes out without the message.
            dataValue.put("ErrorMessage", error.getMessage());
        } catch (final JSONException e) { /* ignore */ }
        EventTracker.getInstance(context).sendEvent(context,
                "init_finished_error",
                "system",
                dataValue, null, publisherId, publisherKey, true);

        // The 406 case mapped in work carries this exact message, so it is sent only as an event
        // and never as a crash report.
        if (!"not available for this user".equals(error.getMessage())) {
            // Report the error.
            CrashReport crashReport = CrashReport.create("init");
            crashReport.setMessage("Error while initializing the SDK");

            crashReport.setThrowable(error);

            crashReport.addThreadInfo();

            crashReport.addProcessInfo();
            crashReport.addDeviceInfo(context);
            crashReport.send(context);
        }

        if (listener != null) {
            listener.onInitialisationError(error);
        }
    }

    /**
     * Pairs the context with the outcome of work; error is null on success. The weak reference
     * lets the context be collected while the task is still pending.
     */
    public static class InitResult {

        public final WeakReference<Context> contextRef;

        public final Exception error;

        public InitResult(final Context context, final Exception error) {
            this.contextRef = new WeakReference<>(context);
            this.error = error;
        }

        public WeakReference<Context> getContextRef() {
            return contextRef;
        }

        public Exception getError() {
            return error;
        }
    }
}
