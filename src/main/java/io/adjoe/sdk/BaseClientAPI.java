/*
 * Public entry of the SDK: init hands the options and listener to SdkInitTask. Both offerwall
 * calls throw AdjoeNotInitializedException until SdkInitTask reports that init has finished.
 */
package io.adjoe.sdk;

import android.content.Context;
import android.content.Intent;

import ads.webview.SdkInitTask;
import ads.webview.SdkStateHelper;

/**
 * The SDK's entry: init, and the offerwall once init has finished.
 */
public class BaseClientAPI {

    /** Hears when the offerwall is closed. */
    public static AdjoeOfferwallListener offerwallListener;

    /**
     * EventTrackerTest expects events to carry this same number as SDKVersion "11".
     */
    private static final int VERSION = 11;
    private static final String VERSION_NAME = "1.1.0";
    private static boolean suppressCutOff;

    public static int getVersion() {
        return VERSION;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    /** Whether the offerwall asks the server not to cut its list short. */
    public static boolean isCutOffSuppressed() {
        return suppressCutOff;
    }

    public static void init(Context context, String sdkHash, Adjoe.Options options, AdjoeInitialisationListener listener) {
        SdkInitTask.initialize(context, sdkHash, options, null, null, listener);
    }

    /**
     * The init check comes first, so an uninitialised SDK throws rather than answering false. Once
     * it is initialised, the answer is false only for a blocked user.
     */
    public static boolean canShowOfferwall(Context context) throws AdjoeException {
        if (!SdkInitTask.isInitialized()) {
            throw new AdjoeNotInitializedException("the SDK is not initialised");
        }
        return !SdkStateHelper.OfferwallStore.isUserBlocked(context);
    }

    public static Intent getOfferwallIntent(Context context) throws AdjoeException {
        if (!SdkInitTask.isInitialized()) {
            throw new AdjoeNotInitializedException("the SDK is not initialised");
        }
        return new Intent(context, AdjoeActivity.class);
    }
}
