/*
 * Runs fraud protection init one call at a time, guarded by an atomic flag, and publishes a
 * per-run ResultCallback through getResultCallback for the response callbacks to report to. The
 * stored "create-finished" preference picks the path: update-device alone, or register-challenge
 * followed by create-user. When init does not wait for the result, it leaves the flag set, and
 * only markInitialized or setInitializing clear it.
 */
package app.attestation;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fraud protection init: creates the protection user on the first run and updates its device
 * on later runs. The outcome reaches the result callback (CreateCallback, UpdateCallback).
 */
public final class ProtectionManager {

    /** Key sent as X-API-KEY to the fraud API. */
    public static String apiKey = "PROTECTION_API_KEY_PLACEHOLDER";

    /**
     * getAndSet makes the check and the claim one atomic step, so two concurrent init calls cannot
     * both proceed.
     */
    private static final AtomicBoolean initializing = new AtomicBoolean(false);
    private static ApiClient apiClient;
    /**
     * Volatile, so the threads that report results see the callback of the latest init.
     */
    private static volatile ResultCallback resultCallback;

    private ProtectionManager() {
    }

    public interface ResultCallback {
        void onFinished();

        void onError(Exception ex);
    }

    public interface SafetyNetCallback {
        void onSuccess();

        void onError(Exception ex);

        void onScheduled();

        void onPlayServicesNotAvailable();
    }

    /**
     * Reads the advertising id (blocking: call it off the main thread), then posts create-user
     * after a challenge or, once create has finished, update-device. With waitForResult it
     * returns only when the server has answered, and throws when init failed.
     */
    public static void init(final Context context, boolean waitForResult) throws AttestationException {
        if (initializing.getAndSet(true)) {
            throw new AttestationException("protection init already running", null);
        }
        // The latch and the one-slot array carry the outcome from the reporting thread back to the
        // waiting caller. countDown follows the write, so the failure slot is visible once await
        // returns.
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        // Set before any request is sent, so even a fast reply reaches this run's callback.
        resultCallback = new ResultCallback() {
            @Override
            public void onFinished() {
                done.countDown();
            }

            @Override
            public void onError(Exception ex) {
                failure[0] = ex;
                done.countDown();
            }
        };

        final String[] advertisingId = new String[1];
        // run is called on this thread and the id is read right after it, so only an id delivered
        // before run returns is used.
        new SdkBootstrap(context, id -> advertisingId[0] = id).run();
        SharedPreferences prefs = context.getSharedPreferences("adjoe-protection", Context.MODE_PRIVATE);
        // Until create has stored a uuid, the literal "uuid" is used. The advertising id is passed
        // both raw and as its SHA-256 hex.
        final UserIdentity identity = new UserIdentity(prefs.getString("uuid", "uuid"), advertisingId[0],
                sha256(advertisingId[0]), context.getPackageName(), apiKey, "android");
        final Params params = LogPayloads.buildUserParams(context, identity);
        final ApiClient client = getApiClient();

        try {
            if (prefs.getBoolean("create-finished", false)) {
                JSONObject body = RequestPayloads.buildDeviceIdentityRequest(context,
                        identity.getExternalUserId(), identity.getClientUserId(), identity.getAdvertisingId());
                client.updateDevice(body.toString(), new UpdateCallback(params, context));
            } else {
                final CreateCallback create = new CreateCallback(params, context);
                // A new user needs a challenge: create-user is sent only from the register reply
                // and carries that reply's challenge fields.
                client.registerChallenge(new ApiClient.JsonCallback() {
                    @Override
                    public void onResponse(JSONObject reply) {
                        try {
                            JSONObject body = RequestPayloads.buildUserRequest(context, identity.getExternalUserId(),
                                    identity.getClientUserId(), identity.getAdvertisingId(),
                                    new ChallengeParams(reply), null);
                            client.createUser(body.toString(), create);
                        } catch (JSONException e) {
                            create.onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        create.onError(ex);
                    }
                });
            }
        } catch (JSONException e) {
            // Clears the flag before throwing, so a failed build does not block later init calls.
            initializing.set(false);
            throw new AttestationException("Could not build the request", e);
        }

        if (waitForResult) {
            try {
                // Waits up to two minutes. The finally clears the flag on success, on timeout and
                // on interruption alike.
                if (!done.await(2, TimeUnit.MINUTES)) {
                    throw new AttestationException("protection init timed out", null);
                }
            } catch (InterruptedException e) {
                throw new AttestationException("protection init interrupted", e);
            } finally {
                initializing.set(false);
            }
            // An error reported through onError surfaces here, once the wait has ended.
            if (failure[0] != null) {
                throw new AttestationException("protection init failed", failure[0]);
            }
        }
    }

    /** The API client, which also logs the init events. */
    public static synchronized ApiClient getApiClient() {
        // Created once, on first use, with the apiKey of that moment; later changes to apiKey do
        // not reach it.
        if (apiClient == null) {
            apiClient = new ApiClient(apiKey);
        }
        return apiClient;
    }

    public static ResultCallback getResultCallback() {
        return resultCallback;
    }

    public static void markInitialized(Context context) {
        // Clears the busy flag so that the next init call may run.
        initializing.set(false);
    }

    public static void setInitializing(boolean value) {
        initializing.set(value);
    }

    /** Stores whether the user accepted the terms, so the raw advertising id may be logged. */
    public static void setProtectionState(Context context, boolean tosAccepted) {
        context.getSharedPreferences("adjoe-protection", Context.MODE_PRIVATE).edit()
                .putBoolean("tos-accepted", tosAccepted).apply();
    }

    private static String sha256(String text) {
        try {
            // Each byte becomes two lowercase hex digits, so 10 gives "0a" and the 32-byte digest
            // gives 64 characters. Null is returned when SHA-256 is unavailable.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
