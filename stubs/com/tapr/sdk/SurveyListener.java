// Stand-in for Tap Research's survey wall listener (a survey service, not rebuilt here).
package com.tapr.sdk;

public interface SurveyListener {
    void onSurveyWallOpened();

    void onSurveyWallDismissed();
}
