// Stand-in for Unity Ads' initialisation listener (Unity Ads is not rebuilt here).
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsError error, String message);
}
