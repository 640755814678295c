// Stand-in for Tap Research (a survey service, not rebuilt here). Plain: a placement is answered
// at once, with code -1 until configure and a user id were given; whether surveys are available
// is the network's to say (surveysAvailable, false: there is no network here).
package com.tapr.sdk;

import android.app.Application;

public class TapResearch {
    private static final TapResearch INSTANCE = new TapResearch();

    private String apiToken;
    private String userIdentifier;
    /** Whether the survey network has surveys for this user. */
    public boolean surveysAvailable;

    public static void configure(String apiToken, Application application) {
        INSTANCE.apiToken = apiToken;
    }

    public static TapResearch getInstance() {
        return INSTANCE;
    }

    public void setUniqueUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void initPlacement(String placementIdentifier, PlacementListener listener) {
        if (apiToken == null || userIdentifier == null) {
            listener.onPlacementReady(new TRPlacement(TRPlacement.PLACEMENT_CODE_SDK_NOT_READY, false));
        } else {
            listener.onPlacementReady(new TRPlacement(0, surveysAvailable));
        }
    }
}
