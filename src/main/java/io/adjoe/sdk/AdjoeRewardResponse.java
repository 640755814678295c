package io.adjoe.sdk;

/**
 * The user's coins: all earned, available for payout, and already spent.
 */
public class AdjoeRewardResponse {
    public final int coinsSum;
    public final int availablePayoutCoins;
    public final int alreadySpentCoins;

    public AdjoeRewardResponse(int coinsSum, int availablePayoutCoins, int alreadySpentCoins) {
        this.coinsSum = coinsSum;
        this.availablePayoutCoins = availablePayoutCoins;
        this.alreadySpentCoins = alreadySpentCoins;
    }
}
