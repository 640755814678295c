// Stand-in for Google Play services' SafetyNetApi (not served by any registry here).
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
