/*
 * Handles the reply to the device-update request of protection init. Success logs, marks init done
 * and reports finished. Failure logs, reports an AttestationException and clears the initializing
 * flag.
 */
package app.attestation;

import android.content.Context;

public final class UpdateCallback extends ApiClient.Callback {
    public final Params params;
    public final Context context;

    public UpdateCallback(Params params, Context context) {
        this.params = params;
        this.context = context;
    }

    @Override
    public void onSuccess() {
        // Unlike the create path, no uuid is stored here; the one already saved is kept.
        ProtectionManager.getApiClient().logInfo("init_success", params);
        ProtectionManager.markInitialized(context);
        if (ProtectionManager.getResultCallback() != null) {
            ProtectionManager.getResultCallback().onFinished();
        }
    }

    @Override
    public void onError(Exception ex) {
        ProtectionManager.getApiClient().logError("init_fail", params, ex);
        if (ProtectionManager.getResultCallback() != null) {
            ProtectionManager.getResultCallback().onError(new AttestationException("Could not post update", ex));
        }
        ProtectionManager.setInitializing(false);
    }
}
