/*
 * Handles the server's reply to the user-create request made during protection init. On success it
 * logs, stores the returned uuid and marks init done. On any failure it logs, reports an
 * AttestationException to the result callback and clears the initializing flag.
 */
package app.attestation;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreateCallback extends ApiClient.JsonCallback {
    public final Params params;
    public final Context context;

    public CreateCallback(Params params, Context context) {
        this.params = params;
        this.context = context;
    }

    @Override
    public void onError(Exception ex) {
        ProtectionManager.getApiClient().logError("init_fail", params, ex);
        if (ProtectionManager.getResultCallback() != null) {
            ProtectionManager.getResultCallback().onError(new AttestationException("Could not post create", ex));
        }
        ProtectionManager.setInitializing(false);
    }

    @Override
    public void onResponse(JSONObject response) {
        String uuid;
        try {
            // A reply without a string "uuid" throws here and is treated like a failed request.
            uuid = response.getString("uuid");
            params.put("user_uuid", uuid);
            ProtectionManager.getApiClient().logInfo("init_success", params);
        } catch (JSONException jsonEx) {
            ProtectionManager.getApiClient().logError("init_fail", params, jsonEx);
            if (ProtectionManager.getResultCallback() != null) {
                ProtectionManager.getResultCallback().onError(new AttestationException("Can not get uuid", jsonEx));
            }
            ProtectionManager.setInitializing(false);
            return;
        }

        // commit writes synchronously, so the uuid is on disk before markInitialized runs; the
        // payload builders later read it from this same file and key.
        context.getSharedPreferences("adjoe-protection", Context.MODE_PRIVATE).edit().putBoolean("create-finished", true).putString("uuid", uuid).commit();

        ProtectionManager.markInitialized(context);
        if (ProtectionManager.getResultCallback() != null) {
            ProtectionManager.getResultCallback().onFinished();
        }
    }
}
