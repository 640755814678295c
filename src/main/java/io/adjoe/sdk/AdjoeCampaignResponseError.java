/*
 * Wraps the exception that made getCampaigns fail; listeners read its message.
 */
package io.adjoe.sdk;

/**
 * Why the request failed.
 */
public class AdjoeCampaignResponseError {
    public final Exception exception;

    public AdjoeCampaignResponseError(Exception exception) {
        this.exception = exception;
    }
}
