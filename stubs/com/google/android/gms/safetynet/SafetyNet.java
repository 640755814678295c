// Stand-in for Google Play services' SafetyNet (a device service, not rebuilt here). This is a
// device without Play services: every attestation fails with API_UNAVAILABLE (17).
package com.google.android.gms.safetynet;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static Client getClient(Context context) {
        return new Client();
    }

    public static class Client {
        public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
            Task<SafetyNetApi.AttestationResponse> task = new Task<>();
            task.complete(null, new ApiException(17, "API_UNAVAILABLE"));
            return task;
        }
    }
}
