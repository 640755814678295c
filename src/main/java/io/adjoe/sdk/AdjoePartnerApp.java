/*
 * Immutable record of an installed partner app as campaign listeners receive it. It adds display
 * data, flags, dates and a multiplier to the package, click url, creative set uuid and reward
 * levels that BaseAdjoePartnerApp holds. The constructor assigns the passed dates and list
 * references directly, so the record shares them with the caller.
 */
package io.adjoe.sdk;

import java.util.Date;
import java.util.List;

/**
 * A partner app the user has installed, as getCampaigns lists it.
 */
public class AdjoePartnerApp extends BaseAdjoePartnerApp {
    public final String name;
    public final String description;
    public final String iconUrl;
    public final String imageUrl;
    public final String videoUrl;
    public final Date installedAt;
    public final boolean promoted;
    public final boolean inAppPurchaseEnabled;
    public final Date campaignCreatedAt;
    public final double multiplier;
    public final String category;
    public final String portraitImageUrl;
    public final String portraitVideoUrl;

    /**
     * The parameter order interleaves base and own fields: packageName, clickUrl, creativeSetUuid
     * and rewardLevels go to the base constructor. Many neighbouring parameters are Strings the
     * compiler cannot tell apart, so callers must keep this order exactly.
     */
    public AdjoePartnerApp(String packageName, String name, String description, String iconUrl, String imageUrl,
                           String videoUrl, Date installedAt, List<RewardLevel> rewardLevels, boolean promoted,
                           String clickUrl, String creativeSetUuid, boolean inAppPurchaseEnabled,
                           Date campaignCreatedAt, double multiplier, String category, String portraitImageUrl,
                           String portraitVideoUrl) {
        super(packageName, clickUrl, creativeSetUuid, rewardLevels);
        this.name = name;
        this.description = description;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.installedAt = installedAt;
        this.promoted = promoted;
        this.inAppPurchaseEnabled = inAppPurchaseEnabled;
        this.campaignCreatedAt = campaignCreatedAt;
        this.multiplier = multiplier;
        this.category = category;
        this.portraitImageUrl = portraitImageUrl;
        this.portraitVideoUrl = portraitVideoUrl;
    }
}
