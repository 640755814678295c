/*
 * Hears the user's coin totals from requestReward, or why the request failed.
 */
package io.adjoe.sdk;

public interface AdjoeRewardListener {
    void onUserReceivesReward(AdjoeRewardResponse response);

    void onUserReceivesRewardError(AdjoeRewardResponseError error);
}
