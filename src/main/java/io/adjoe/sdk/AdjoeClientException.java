package io.adjoe.sdk;

/**
 * The request could not be made or answered on this side (no answer, invalid state or reply).
 */
public class AdjoeClientException extends AdjoeException {

    public AdjoeClientException(String message) {
        super(message);
    }

    public AdjoeClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
