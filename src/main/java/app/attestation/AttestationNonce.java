/*
 * Turns a user uuid, a second identifier and a millisecond timestamp into a SHA-256 digest that
 * serves as an attestation nonce. The timestamp is kept so a later request can carry the same
 * value the digest was built from.
 */
package app.attestation;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Class to compute digest of uuid, projectNumber and timestamp
public class AttestationNonce {

    public String uuid;
    public String projectNumber;
    public long timestamp;


    public AttestationNonce(String uuid, String projectNumber, long timestamp) {
        this.uuid = uuid;
        this.projectNumber = projectNumber;
        this.timestamp = timestamp;
    }

    public byte[] computeDigest() throws NoSuchAlgorithmException {

        // The three values are joined with no separator, e.g. "u1", "p2" and 5 give "u1p25".
        String payload = String.format("%s%s%d", uuid, projectNumber, timestamp);
        byte[]  digest = null;
        if (payload != null) {
            MessageDigest digestInstance = MessageDigest.getInstance("SHA-256");
            digest = digestInstance.digest(payload.getBytes(Charset.forName("UTF-8")));
        }
        return digest != null ? digest : new byte[0];
    }

    public long getTimestamp() {
        return timestamp;
    }
}
