package app.attestation;

import org.json.JSONObject;

/**
 * The challenge that the register-challenge reply carries; create-user sends it back.
 */
public class ChallengeParams {

    public final String challenge;
    public final String token;
    public final Object udsNames;

    public ChallengeParams(JSONObject reply) {
        challenge = reply.optString("challenge", null);
        token = reply.optString("token", null);
        udsNames = reply.opt("udsNames");
    }
}
