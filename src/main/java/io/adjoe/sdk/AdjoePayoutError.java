package io.adjoe.sdk;

/**
 * Why a payout failed: a reason (1 when the TOS is not accepted, else 0) with the error, or the
 * server's error code.
 */
public class AdjoePayoutError {
    public final int reason;
    public final Exception exception;

    public AdjoePayoutError(int reason, Exception exception) {
        this.reason = reason;
        this.exception = exception;
    }

    public AdjoePayoutError(Exception exception) {
        this(0, exception);
    }

    public AdjoePayoutError(int reason) {
        this(reason, null);
    }
}
