/*
 * Hears the coins a payout paid, or an AdjoePayoutError with its reason.
 */
package io.adjoe.sdk;

public interface AdjoePayoutListener {
    void onPayoutExecuted(int coins);

    void onPayoutError(AdjoePayoutError error);
}
