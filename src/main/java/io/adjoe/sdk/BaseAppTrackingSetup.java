package io.adjoe.sdk;

import android.content.Context;

import ads.webview.EventTracker;
import ads.webview.PartnerApp;
import ads.webview.SdkStateHelper;
import ads.webview.UsageResponseHandler;

/**
 * App usage tracking: asks the server for the usage of each installed partner app and
 * reconciles it with the device's (UsageResponseHandler).
 */
public final class BaseAppTrackingSetup {

    private BaseAppTrackingSetup() {
    }

    public static void startAppActivityTracking(Context context) {
        if (!SdkStateHelper.isTosAccepted(context) || !SdkStateHelper.hasUsagePermission(context)) {
            return;
        }
        long now = SdkStateHelper.now();
        for (PartnerApp app : SdkStateHelper.OfferwallStore.getOfferwallApps(context)) {
            EventTracker.getInstance(context).uploadUsage(context, true,
                    new UsageResponseHandler(context, app.getPackageName(), context, now));
        }
    }
}
