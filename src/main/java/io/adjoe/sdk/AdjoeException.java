package io.adjoe.sdk;

/**
 * An error of the SDK, handed to the listener that asked for the work.
 */
public class AdjoeException extends Exception {

    public AdjoeException(String message) {
        super(message);
    }

    public AdjoeException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdjoeException(Throwable cause) {
        super(cause);
    }
}
