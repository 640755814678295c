package io.adjoe.sdk;

/**
 * The server answered with an error.
 */
public class AdjoeServerException extends AdjoeException {

    public AdjoeServerException(String message) {
        super(message);
    }

    public AdjoeServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
