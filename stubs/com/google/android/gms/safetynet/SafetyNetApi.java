// Stand-in for Google Play services' SafetyNetApi (a device service, not rebuilt here).
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    /** An attestation's answer, the signed JWS. */
    class AttestationResponse {
        private final String jwsResult;

        public AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
