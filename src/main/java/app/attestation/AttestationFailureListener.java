package app.attestation;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;

public class AttestationFailureListener implements OnFailureListener {
    public final SafetyNetClient owner;

    public AttestationFailureListener(SafetyNetClient listener) {
        this.owner = listener;
    }

    @Override
    public void onFailure(Exception e) {
        // With no callback the failure is dropped. An ApiException puts its status code and message
        // in the text; any other exception gets a generic message.
        if (SafetyNetClient.getCallback(owner) == null) return;
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            String errorMessage = "safety net attestation api error, Status code: "
                    + apiException.getStatusCode()
                    + " Message: " + e.getMessage();

            SafetyNetClient.getCallback(owner).onError(new AttestationException(errorMessage, apiException));

        } else {
            SafetyNetClient.getCallback(owner).onError(new AttestationException("safety net attestation error ", e));
        }
    }
}
