package io.adjoe.sdk;

import java.util.List;

/**
 * A partner app of the offerwall: its click url (a path on the API host) and creative set uuid.
 */
public class BaseAdjoePartnerApp {
    public final String packageName;
    public final String clickUrl;
    public final String creativeSetUuid;
    public final List<RewardLevel> rewardLevels;

    public BaseAdjoePartnerApp(String packageName, String clickUrl, String creativeSetUuid,
                               List<RewardLevel> rewardLevels) {
        this.packageName = packageName;
        this.clickUrl = clickUrl;
        this.creativeSetUuid = creativeSetUuid;
        this.rewardLevels = rewardLevels;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCreativeSetUuid() {
        return creativeSetUuid;
    }

    /**
     * A reward level: reached after the given seconds of use, it pays the given coins.
     */
    public static class RewardLevel {
        public final int level;
        public final long seconds;
        public final long coins;

        public RewardLevel(int level, long seconds, long coins) {
            this.level = level;
            this.seconds = seconds;
            this.coins = coins;
        }
    }
}
