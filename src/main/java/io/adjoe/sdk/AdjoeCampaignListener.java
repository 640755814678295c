/*
 * Receives the outcome of getCampaigns: the listed partner apps, or the failure.
 */
package io.adjoe.sdk;

public interface AdjoeCampaignListener {
    void onCampaignsReceived(AdjoeCampaignResponse response);

    void onCampaignsReceivedError(AdjoeCampaignResponseError error);
}
