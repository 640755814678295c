/*
 * Runs one SafetyNet attestation at a time and reports its result to the server. attest builds a
 * nonce from the stored uuid, the hashed advertising id and the current time, starts the Play
 * services task and attaches the success and failure listeners. The success listener calls
 * sendToServer, which posts the JWS result with the nonce's timestamp. Progress and outcome reach
 * the SafetyNetCallback given at construction.
 */
package app.attestation;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

// Class of SafetyNet API handler
public class SafetyNetClient {

    public AttestationNonce nonce;
    public ApiClient apiClient;
    public UserIdentity identity;
    public Task<SafetyNetApi.AttestationResponse> attestTask;

    /**
     * Static accessor that the listener classes use to reach this client's callback.
     */
    public static ProtectionManager.SafetyNetCallback getCallback(SafetyNetClient safetyNetClient) {
        return safetyNetClient.callback;
    }

    public ProtectionManager.SafetyNetCallback callback;


    public static volatile SafetyNetClient instance;

    public SafetyNetClient(ApiClient apiClient, UserIdentity identity, ProtectionManager.SafetyNetCallback callback) {
        this.apiClient = apiClient;
        this.identity = identity;
        this.callback = callback;
    }

    /**
     * Only the first call's arguments are kept; later calls get the existing instance, and their
     * apiClient, identity and callback are ignored.
     */
    public static synchronized SafetyNetClient getInstance(ApiClient apiClient, UserIdentity identity, ProtectionManager.SafetyNetCallback callback) {
        if (instance == null) {
            instance = new SafetyNetClient(apiClient, identity, callback);
        }
        return instance;
    }

    public static void sendSafetyNet(SafetyNetClient client, Context context, String jwsResult) {
        client.sendToServer(context, jwsResult);
    }

    // Function to execute SafetyNet API
    public synchronized void attest(Context context, String apiKey) {
        // The check runs under the method lock, so two concurrent calls cannot both create a task.
        // While an earlier task is neither complete, cancelled nor successful, nothing new starts.
        if (attestTask != null && !attestTask.isComplete() && !attestTask.isCanceled() && !attestTask.isSuccessful()) {
            return;
        }
        // The nonce is set before the Play services check because sendToServer reads its
        // timestamp, on the unavailable path too.
        String uuid = context.getSharedPreferences("adjoe-protection", Context.MODE_PRIVATE).getString("uuid", "uuid");
        nonce = new AttestationNonce(uuid, identity.getAdvertisingIdHashed(), System.currentTimeMillis());
        int error = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (error != ConnectionResult.SUCCESS) {
            // On this path the server receives the text "play services unavailable" in place of a
            // JWS result, then the callback is told; no task is created.
            sendToServer(context,"play services unavailable");
            this.callback.onPlayServicesNotAvailable();
            return;
        }

        byte[] digest;
        try {
            digest = nonce.computeDigest();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 no task starts, and attestTask keeps its earlier value.
            this.callback.onError(new AttestationException("failed to get a nonce", e));
            return;
        }
        // The task is stored so that the check above can refuse a second attest while this one
        // runs.
        attestTask =
                SafetyNet.getClient(context)
                        .attest(digest, apiKey);

        attestTask
                .addOnSuccessListener(new AttestationSuccessListener(this, context));

        attestTask
                .addOnFailureListener(new AttestationFailureListener(this));

        // onScheduled means the task was started, not that attestation passed; the result arrives
        // later through the listeners.
        this.callback.onScheduled();
    }

    public final void sendToServer(Context context, String jwsResult) {
        try {
            // The external and client user ids go into the builder's applicationId and apiKey
            // parameters and are passed on to DeviceUtils.
            JSONObject requestJson = RequestPayloads.buildTimestampedRequest(context, identity.getExternalUserId(), identity.getClientUserId(), identity.getAdvertisingId(), jwsResult, nonce.getTimestamp());
            apiClient.submitSafetyNet(requestJson.toString(), new ApiClient.JsonCallback() {
                @Override
                public void onError(Exception ex) {
                    // Reached on a transport failure, a non-2xx status or a body that is not JSON,
                    // as ApiClient's send decides.
                    if (getCallback(SafetyNetClient.this) != null) {
                        getCallback(SafetyNetClient.this).onError(new AttestationException("safetynet error", ex));
                    }
                }

                @Override
                public void onResponse(JSONObject jsonResponse) {
                    // Any successful reply counts as success; the JSON body is not inspected.
                    if (getCallback(SafetyNetClient.this) != null) {
                        getCallback(SafetyNetClient.this).onSuccess();
                    }
                }
            });
        } catch (JSONException e) {
            if (this.callback != null) {
                this.callback.onError(new AttestationException("safetynet attestation error", e));
            }
        }
    }
}
