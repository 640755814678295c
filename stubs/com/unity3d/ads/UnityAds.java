// Stand-in for Unity Ads (an ad service, not rebuilt here). Plain: there is no ad network, so
// initialisation never completes on its own and no ad plays. A loaded placement is ready (the
// listeners hear so); show() starts a ready ad once. How an ad ends is the network's to say:
// it calls the listeners' onUnityAdsFinish or onUnityAdsError.
package com.unity3d.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UnityAds {
    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INTERNAL_ERROR,
        SHOW_ERROR
    }

    private static final List<IUnityAdsListener> listeners = new CopyOnWriteArrayList<>();
    private static final Set<String> ready = new HashSet<>();

    private UnityAds() {
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsInitializationListener listener, boolean testMode) {
    }

    public static void load(String placementId) {
        synchronized (ready) {
            ready.add(placementId);
        }
        for (IUnityAdsListener listener : listeners) {
            listener.onUnityAdsReady(placementId);
        }
    }

    public static boolean isReady(String placementId) {
        synchronized (ready) {
            return ready.contains(placementId);
        }
    }

    public static void show(Activity activity, String placementId) {
        synchronized (ready) {
            if (!ready.remove(placementId)) {
                return;
            }
        }
        for (IUnityAdsListener listener : listeners) {
            listener.onUnityAdsStart(placementId);
        }
    }
}
