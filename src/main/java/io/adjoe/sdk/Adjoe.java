package io.adjoe.sdk;

/**
 * Options of the SDK's init.
 */
public final class Adjoe {

    private Adjoe() {
    }

    /**
     * The kind of campaign a user came from; stored on init when set.
     */
    public enum CampaignType {
    }

    public static class Options {
        private String userId;
        private CampaignType campaignType;

        public Options setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public CampaignType getCampaignType() {
            return campaignType;
        }

        public String getUserId() {
            return userId;
        }
    }
}
