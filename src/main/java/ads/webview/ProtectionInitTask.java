/*
 * Sets up the SDK's fraud protection in two stages. The static initialize call checks its input on
 * the caller's thread and claims the shared initializing flag so runs cannot overlap. It stores
 * the hash and campaign type, then starts a task on the thread pool. work sends the start event,
 * registers the device and sets up the protection manager, packing any failure into a
 * ProtectionResult. onPostExecute reads that result, sets the two static flags, reports the
 * outcome and calls the listener.
 */
package ads.webview;

import android.content.Context;
import android.os.AsyncTask;

import app.attestation.ProtectionManager;
import app.attestation.SdkBootstrap;

import io.adjoe.sdk.Adjoe;
import io.adjoe.sdk.AdjoeClientException;
import io.adjoe.sdk.AdjoeException;
import io.adjoe.sdk.AdjoeInitialisationListener;
import io.adjoe.sdk.AdjoeServerException;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that initializes the fraud protection of the SDK.
 * */

public class ProtectionInitTask extends ContextTask {

    /**
     * Claimed with getAndSet in initialize and cleared by the early return, by a failed start or
     * by onPostExecute. A call made while a run is pending is therefore rejected with an error
     * instead of starting a second task.
     */
    public static AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Becomes true only when onPostExecute sees a result without an error. A failed run sets it
     * back to false, so a later initialize performs a full run again.
     */
    public static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Never null once the task exists, because initialize replaces a null options argument with a
     * default Options object; work relies on this when it reads the user id.
     */
    public final Adjoe.Options options;
    public final String publisherId;
    public final String publisherKey;
    /**
     * May be null; every callback site checks for it before calling.
     */
    public final AdjoeInitialisationListener listener;

    /**
     * Starts the initialization of fraud protection. Calls back the listener when finished.
     *
     * @param context        context we are initializing the SDK from
     * @param sdkHash        the SDK hash the app was given
     * @param publisherId    publisher id to identify the source of usage.
     * @param publisherKey   secret connected to publisherId.
     * @param listener       listeners that get a callback on finish
     */
    public static void initialize(final Context context, final String sdkHash,
                                  final Adjoe.Options options, final String publisherId,
                                  final String publisherKey,
                                  final AdjoeInitialisationListener listener
    ) {
        // Without a context nothing can be stored or started. The call ends here before the
        // initializing flag is touched, so later calls are not blocked.
        if (context == null) {
            if (listener != null) {
                listener.onInitialisationError(new AdjoeException("context is null"));
            }
            return;
        }

        // An exception from the bootstrap step is dropped, and the rest of the method still runs.
        try {
            SdkBootstrap.init(context);
        } catch (final Exception e) { /* ignore */ }

        // This prevents the initialization from being executed several times at once.
        if (initializing.getAndSet(true)) {
            // The flag was already true, so another run owns it; this path must not clear it.
            AdjoeLog.log("Already initializing protection.");
            if (listener != null) {
                listener.onInitialisationError(new AdjoeException("already initializing protection"));
            }

            return;
        }

        AdjoeLog.log("Started protection initialization.");

        // If protection is already initialized and the given options value matches the stored one,
        // there is no need to initialize again. Return early.
        if (initialized.get()) {
            // Only protection's own flag is checked here, not the SDK flag. The shortcut is taken
            // when no user id is given or it equals the stored value. For example, stored "u1"
            // with user id "u1" returns here, while "u2" falls through and runs the full setup
            // with the new id.
            if (options == null || options.getUserId() == null
                    || options.getUserId().equals(SdkStateHelper.getStoredOptionValue(context))) {
                AdjoeLog.log("Already initialized protection.");
                if (listener != null) {
                    listener.onInitialisationFinished();
                }

                // This return owns the flag it claimed above, so it must clear it; otherwise every
                // later call would fail with "already initializing protection".
                initializing.set(false);
                return;
            }
        }

        Adjoe.Options myOpt;

        if (options == null) {
            myOpt = new Adjoe.Options();
        } else {
            myOpt = options;
        }

        // The hash and campaign type are written on the calling thread before the task starts, so
        // they stay stored even if the background run fails.
        SdkStateHelper.saveSdkHash(context, sdkHash);
        Adjoe.CampaignType campaignType = myOpt.getCampaignType();
        // Only a campaign type that is set is written under key "s", as its enum name. A null type
        // leaves any earlier stored value in place.
        if (campaignType != null) {
            SharedPreferencesProvider.Editor edit2 = new SharedPreferencesProvider.Editor();
            edit2.putString("s", campaignType.name());
            edit2.apply(context);
        }
        // If the executor refuses the task, onPostExecute never runs. The flag is therefore
        // cleared here, and the listener receives the thrown exception directly.
        try {
            // Start the initialization.
            new ProtectionInitTask(publisherId,publisherKey,myOpt,listener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{context});

        } catch (final Exception error) {
            initializing.set(false);
            AdjoeLog.log("Failed to start the protection initialization.");
            if (listener != null) {
                listener.onInitialisationError(error);
            }
        }
    }

    /**
     * Returns true if protection or the SDK was initialized;
     * this is only true if initialization ran successfully!
     */
    public static boolean isInitialized() {
        // Also accepts a finished SDK initialization, so this can be true even when protection
        // itself has never run.
        return initialized.get() || SdkInitTask.isInitialized();
    }

    public ProtectionInitTask(final String publisherId,
                              final String publisherKey,
                              final Adjoe.Options options,
                              final AdjoeInitialisationListener listener) {
        super("pinit");
        this.options = options;
        this.listener = listener;
        this.publisherId = publisherId;
        this.publisherKey = publisherKey;
    }

    /**
     * Runs on a pool thread. The steps run in order, and the first one that throws skips the rest.
     * No exception escapes; it is carried in the ProtectionResult for onPostExecute.
     */
    @Override
    public Object work(final Context context) {
        ProtectionResult result;

        try {
            SdkStateHelper.prepare(context);
            // send tracking event
            EventTracker.getInstance(context).sendEvent(context, "init_started",
                    "publisher",
                    null, null, publisherId, publisherKey, true);

            // Initialize protection.
            EventTracker.getInstance(context).registerDevice(context, options.getUserId(),true, false);
            ProtectionManager.init(context, true);

            SdkStateHelper.refreshUserState(context);

            result = new ProtectionResult(context, null);
        } catch (final ApiException error) {
            // If an HTTP error occurs, convert it to an adjoe exception.
            final int code = error.getCode();
            // Code 0 becomes a client error. 406 becomes the fixed message "not available for this
            // user", which onPostExecute checks to skip the crash report. Any other code, e.g.
            // 500, becomes a server error reading "A server error occurred (HTTP 500)".
            if (code == 0) { // client error
                result = new ProtectionResult(context, new AdjoeClientException(
                        "A client error occurred: " + error.getMessage(), error));
            } else if (code == 406) {
                result = new ProtectionResult(context, new AdjoeException(
                        "not available for this user", error));
            } else { // server error
                result = new ProtectionResult(context, new AdjoeServerException(
                        "A server error occurred " + "(HTTP " + code + ")", error));
            }
        } catch (final Exception error) {
            // Something else went wrong.
            result = new ProtectionResult(context, error);
        }

        return result;
    }

    /**
     * Runs on the main thread after work, with work's return value. The context may have been
     * collected in the meantime; then the event and crash report are skipped, but the flags and
     * the listener are still handled.
     */
    @Override
    public void onPostExecute(Object obj) {
        ProtectionResult result = (ProtectionResult) obj;
        final Context context = result.getContextRef().get();

        if (result.getError() == null) {
            initialized.set(true);
            initializing.set(false);
            AdjoeLog.log("Initialized protection successfully.");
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

        // Clearing both flags keeps isInitialized false for protection and lets a new initialize
        // call retry.
        Exception error = result.getError();
        initialized.set(false);
        initializing.set(false);
        AdjoeLog.log("Protection initialization failed with error \"" + error.getMessage() + "\".");
        if (context != null) {
            // If put throws, the payload simply lacks the message; the error event is still sent.
            JSONObject dataValue = new JSONObject();
            try {
                dataValue.put("ErrorMessage", error.getMessage());
            } catch (final JSONException e) { /* ignore */ }
            EventTracker.getInstance(context).sendEvent(context,
                    "init_finished_error",
                    "system",
                    dataValue, null, publisherId, publisherKey, true);

            // The check compares messages, so the 406 case mapped in work is sent only as an event
            // and never as a crash report.
            if (!"not available for this user".equals(error.getMessage())) {
                // Report the error.
                CrashReport crashReport = CrashReport.create("init");
                crashReport.setMessage("Error while initializing protection");
                crashReport.setThrowable(error);
                crashReport.addThreadInfo();
                crashReport.addProcessInfo();
                crashReport.addDeviceInfo(context);
                crashReport.send(context);
            }
        }

        if (listener != null) {
            listener.onInitialisationError(error);
        }
    }

    /**
     * Pairs the context with the outcome of work; error is null on success. The context is held
     * weakly so that a pending result does not keep it alive.
     */
    public static class ProtectionResult {

        public final WeakReference<Context> contextRef;

        public final Exception error;

        public ProtectionResult(final Context context, final Exception error) {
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
