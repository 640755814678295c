// Stand-in for Tap Research's placement (a survey service, not rebuilt here). Code -1 means the
// SDK was not ready. showSurveyWall opens the wall only when surveys are available; the user
// closes it (the wall's listener hears onSurveyWallDismissed).
package com.tapr.sdk;

public class TRPlacement {
    public static final int PLACEMENT_CODE_SDK_NOT_READY = -1;

    private final int placementCode;
    private final boolean surveyWallAvailable;
    /** The listener of the open wall, which the user's dismissal reaches. */
    public SurveyListener openWall;

    public TRPlacement(int placementCode, boolean surveyWallAvailable) {
        this.placementCode = placementCode;
        this.surveyWallAvailable = surveyWallAvailable;
    }

    public int getPlacementCode() {
        return placementCode;
    }

    public boolean isSurveyWallAvailable() {
        return surveyWallAvailable;
    }

    public void showSurveyWall(SurveyListener listener) {
        if (surveyWallAvailable) {
            openWall = listener;
            listener.onSurveyWallOpened();
        }
    }
}
