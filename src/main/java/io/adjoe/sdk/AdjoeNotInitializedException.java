package io.adjoe.sdk;

/**
 * The SDK was asked for the offerwall before it was initialised.
 */
public class AdjoeNotInitializedException extends AdjoeException {

    public AdjoeNotInitializedException(String message) {
        super(message);
    }
}
