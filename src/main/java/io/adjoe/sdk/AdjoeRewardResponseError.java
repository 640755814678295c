/*
 * Wraps the exception that made requestReward fail; listeners read its message.
 */
package io.adjoe.sdk;

/**
 * Why the request failed.
 */
public class AdjoeRewardResponseError {
    public final Exception exception;

    public AdjoeRewardResponseError(Exception exception) {
        this.exception = exception;
    }
}
