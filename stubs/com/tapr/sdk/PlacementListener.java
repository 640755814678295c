// Stand-in for Tap Research's placement listener (a survey service, not rebuilt here).
package com.tapr.sdk;

public interface PlacementListener {
    void onPlacementReady(TRPlacement placement);
}
