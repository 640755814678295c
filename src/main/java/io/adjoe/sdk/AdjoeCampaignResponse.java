package io.adjoe.sdk;

import java.util.List;

/**
 * The partner apps the user has installed, with their reward levels.
 */
public class AdjoeCampaignResponse {
    public final List<AdjoePartnerApp> partnerApps;

    public AdjoeCampaignResponse(List<AdjoePartnerApp> partnerApps) {
        this.partnerApps = partnerApps;
    }
}
