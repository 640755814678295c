package app.attestation;

/**
 * Failure of protection init or of an attestation, with the error that caused it.
 */
public class AttestationException extends Exception {

    public AttestationException(String message, Throwable cause) {
        super(message, cause);
    }
}
