/*
 * Receives a successful SafetyNet attestation and hands its JWS result string to the owning
 * SafetyNetClient, which posts it to the server with the nonce timestamp; failures go to
 * AttestationFailureListener instead.
 */
package app.attestation;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

public class AttestationSuccessListener implements OnSuccessListener<SafetyNetApi.AttestationResponse> {
    public final SafetyNetClient owner;
    public final Context context;

    public AttestationSuccessListener(SafetyNetClient owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse response) {
        String jwsResult = response.getJwsResult();
        SafetyNetClient.sendSafetyNet(owner, context, jwsResult);
        //send it to server
    }
}
