/*
 * Hosts the Flutter UI and bridges it to several native reward SDKs over one method channel. Dart
 * calls arrive in handleChannelCall, which stores the user's id and date and initializes and shows
 * two offer walls. It also loads and shows Unity video ads and the TapResearch survey wall.
 * Results go back to Dart either as the call's reply or, for asynchronous SDK events, through
 * invokeMethod on the same channel. The offer walls need initUser to have stored a positive id
 * first, while TapResearch reads its id from UserIdStore.
 */
package app.norratec.android;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.tapr.sdk.SurveyListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TapResearch;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import shared.app.sdk.config.AppKeys;
import shared.app.sdk.config.UnityHelper;
import shared.app.sdk.user.UserIdStore;

import f.a.a.a;
import f.a.a.f;
import f.a.a.g;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.adjoe.sdk.Adjoe;
import io.adjoe.sdk.AdjoeException;
import io.adjoe.sdk.AdjoeInitialisationListener;
import io.adjoe.sdk.AdjoeNotInitializedException;
import io.adjoe.sdk.BaseClientAPI;

public class MainActivity
    extends FlutterActivity
    implements IUnityAdsListener {

    /**
     * Null until configureFlutterEngine runs; every notify method checks it and drops the event
     * while it is null.
     */
    public MethodChannel channel;
    public String userAddDate;
    public a offerWall;
    public TRPlacement placement;
    /**
     * Set once setTapResearchUserId succeeds, which lets loadPlacement skip re-reading the stored
     * id.
     */
    public boolean tapResearchReady;
    /**
     * Zero until initUser stores a positive id; initOfferWall and initAdjoe refuse to run while it
     * is not positive.
     */
    public int userId;

    /**
     * Registered in initOfferWall and unregistered in onDestroy; its handlers only log.
     */
    public f offerWallCallback = new f() {
        @Override
        public void onOfferWallReward(int amount) {
            Log.d("MainActivity", "OfferWallCallback > onOfferWallReward: " + amount);
        }

        @Override
        public void onOfferWallClosed() {
            Log.d("MainActivity", "OfferWallCallback > onOfferWallClosed");
        }

        @Override
        public void onOfferWallStateChanged(int state) {
            Log.d("MainActivity", "OfferWallCallback > onOfferWallStateChanged: " + state);
        }
    };

    /**
     * These static helpers let the SurveyListener created in showSurveyWall reach this activity's
     * methods.
     */
    public static void updateSurveyWallEnabled(MainActivity activity, boolean enabled) {
        activity.setTapResearchEnabled(enabled);
    }

    public static void reloadPlacement(MainActivity activity) {
        activity.loadPlacement();
    }

    private void handleChannelCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            // userId must be present because it is unboxed into an int parameter; setUserInfo
            // rejects a non-positive id or an empty date and the reply is false.
            case "initUser":
                result.success(setUserInfo(call.argument("userId"), call.argument("userAddDate")));
                break;
            case "initAdGem":
                result.success(initOfferWall());
                break;
            case "showAdGem":
                result.success(showOfferWall());
                break;
            case "initAdjoe":
                result.success(initAdjoe());
                break;
            case "showAdjoe":
                result.success(showAdjoeOfferwall());
                break;
            case "getSerialNo":
                result.success(Build.SERIAL);
                break;

            // Unity Ads
            case "loadUnityVideoMission":
                // Loads the fixed VideoMission placement; readiness is reported later through
                // onUnityAdsReady, not through this reply.
                UnityAds.load("VideoMission");
                result.success(true);
                break;
            case "showUnityVideoMission":
                // The raw arguments must be a non-null placement id; the reply is false, with
                // nothing shown, when Unity reports it not ready.
                String placementId = call.arguments.toString();
                if (UnityAds.isReady(placementId)) {
                    UnityAds.show(this, placementId);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;

            // Tap Research
            case "initTapResearch":
                setTapResearchUserId();
                result.success(true);
                break;
            case "loadTapResearch":
                loadPlacement();
                result.success(true);
                break;
            case "showTapResearch":
                // Any other state answers with an error whose code is empty, so Dart sees an
                // exception rather than false.
                if (placement != null && placement.isSurveyWallAvailable()) {
                    showSurveyWall();
                    result.success(true);
                } else {
                    result.error("", null, null);
                }
                break;

            default:
                result.notImplemented();
        }
    }

    private void onPlacementLoaded(TRPlacement value) {
        // A not-ready code keeps any earlier placement but still turns the survey wall off in
        // Dart; any other code replaces the placement and enables the wall only if one is
        // available.
        if (value.getPlacementCode() != TRPlacement.PLACEMENT_CODE_SDK_NOT_READY) {
            placement = value;
            if (value.isSurveyWallAvailable()) {
                setTapResearchEnabled(true);
            } else {
                setTapResearchEnabled(false);
            }
        } else {
            setTapResearchEnabled(false);
            Log.e("MainActivity", "loadTapResearch() - SDK is not ready");
        }
    }

    public final void notifyVideoMissionClosed() {
        if (channel == null) {
            return;
        }
        channel.invokeMethod("closeUnityVideoMission", null);
    }

    public final boolean initOfferWall() {
        // Rejects the call until initUser has stored a positive id; e.g. with userId 0 it returns
        // false and creates nothing.
        if (0 >= userId) {
            return false;
        }
        offerWall = a.get();
        g.b builder = new g.b();
        builder.c(String.valueOf(userId));
        builder.b(userAddDate);
        g playerMetaData = builder.a();
        offerWall.setPlayerMetaData(playerMetaData);
        offerWall.registerOfferWallCallback(offerWallCallback);

        return true;
    }

    public final boolean initAdjoe() {
        if (0 >= userId) {
            return false;
        }
        Adjoe.Options options = new Adjoe.Options();
        options.setUserId(String.valueOf(userId));
        // Returns true as soon as initialization starts; success or failure only reaches the
        // listener, which logs it, so showAdjoe can still fail afterwards.
        BaseClientAPI.init(this, "ADJOE_SDK_HASH_PLACEHOLDER", options,
                new AdjoeInitialisationListener() {
                    @Override
                    public void onInitialisationError(Exception ex) {
                        Log.d("MainActivity", "Adjoe - onInitialisationError: " + ex.getMessage());
                    }

                    @Override
                    public void onInitialisationFinished() {
                        Log.d("MainActivity", "Adjoe - onInitialisationFinished");
                    }
                }
        );

        return true;
    }

    public final boolean setTapResearchUserId() {
        // Reads the id from UserIdStore, not from the userId field set by initUser; this local
        // variable shadows that field.
        int userId = UserIdStore.load(this);
        if (0 >= userId) {
            return false;
        }
        TapResearch.getInstance().setUniqueUserIdentifier(String.valueOf(userId));
        tapResearchReady = true;

        return true;
    }

    public final boolean setUserInfo(int id, String date) {
        // E.g. id 42 with an empty date is rejected, and both fields stay unchanged.
        if (0 >= id || date == null || date.isEmpty()) {
            return false;
        }
        userId = id;
        userAddDate = date;

        return true;
    }

    public final void notifyVideoMissionCompleted(boolean completed) {
        if (channel == null) {
            return;
        }
        channel.invokeMethod("isUnityVideoMissionCompleted", completed);
    }

    public final void loadPlacement() {
        // Once tapResearchReady is true the stored id is not read again; otherwise a failed read
        // (id <= 0) ends the load without any signal to Dart.
        if (!tapResearchReady && !setTapResearchUserId()) {
            return;
        }
        // The placement arrives asynchronously in onPlacementLoaded, which updates the Dart side.
        TapResearch.getInstance().initPlacement(
                AppKeys.tapResearchPlacementId(),
                this::onPlacementLoaded
        );
    }

    public final void setTapResearchEnabled(boolean value) {
        if (channel == null) {
            return;
        }
        channel.invokeMethod("setIsTapResearchEnabled", value);
    }

    public final void notifyVideoMissionReady(String placementId) {
        if (channel == null) {
            return;
        }
        channel.invokeMethod("shouldShowUnityVideoMission", placementId);
    }

    public final boolean showOfferWall() {
        // Returns false until initOfferWall has created the wall and the wall reports ready.
        if (offerWall != null && offerWall.isOfferWallReady()) {
            offerWall.showOfferWall(this);

            return true;
        }

        return false;
    }

    public final boolean showAdjoeOfferwall() {
        try {
            // Errors from either SDK call are logged and yield false, as does an offer wall that
            // cannot be shown.
            if (BaseClientAPI.canShowOfferwall(this)) {
                startActivity(BaseClientAPI.getOfferwallIntent(this));
                Log.d("MainActivity", "Adjoe - startActivity");

                return true;
            }
        } catch (AdjoeNotInitializedException exception) {
            Log.d("MainActivity", "Adjoe - notInitializedException: " + exception.getMessage());
        } catch (AdjoeException exception) {
            Log.d("MainActivity", "Adjoe - exception: " + exception.getMessage());
        }

        return false;
    }

    public final void showSurveyWall() {
        // Requires a non-null placement, which handleChannelCall checks before calling.
        placement.showSurveyWall(new SurveyListener() {
            @Override
            public void onSurveyWallOpened() {
                // Executed when the Survey Wall is shown.
            }

            @Override
            public void onSurveyWallDismissed() {
                // Executed if Survey Wall got closed.
                updateSurveyWallEnabled(MainActivity.this, false);
                // Reloading re-enables the wall through onPlacementLoaded once another survey wall
                // is available.
                reloadPlacement(MainActivity.this);
            }
        });
    }

    /* Android Life Cycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering this activity routes ready, finish and error events to the overrides below,
        // which forward them to Dart.
        UnityAds.addListener(this);
        UnityAds.initialize(this, "UNITY_GAME_ID_PLACEHOLDER", UnityHelper.adsListener(), true);
        Log.d("MainActivity", "onUnityAdsInit()");
    }

    @Override
    public void onDestroy() {
        // Added in onCreate, so a destroyed (e.g. recreated) activity hears no more ad events.
        UnityAds.removeListener(this);
        // offerWall exists only if initOfferWall ran.
        if (offerWall != null) {
            offerWall.unregisterOfferWallCallback(offerWallCallback);
        }
        super.onDestroy();
    }

    /* Flutter Method Channel */

    @Override
    public void configureFlutterEngine(FlutterEngine binding) {
        super.configureFlutterEngine(binding);

        // The channel name must match the name the Dart code uses.
        channel = new MethodChannel(binding.getDartExecutor().getBinaryMessenger(), "norratec.channel.common");
        channel.setMethodCallHandler((call, result) -> handleChannelCall(call, result));
    }

    /* Unity Ads Listener */

    @Override
    public void onUnityAdsReady(String placementId) {
        Log.d("MainActivity", "onUnityAdsReady() - " + placementId);
        notifyVideoMissionReady(placementId);
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        Log.d("MainActivity", "onUnityAdsStart() - " + placementId);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        Log.d("MainActivity", "onUnityAdsFinish() - " + placementId + " (" + result + ")");
        // Only a COMPLETED finish reports success; a skipped or errored finish tells Dart the
        // video was closed.
        if (result == UnityAds.FinishState.COMPLETED) {
            notifyVideoMissionCompleted(true);
        } else {
            notifyVideoMissionClosed();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        Log.d("MainActivity", "onUnityAdsError() - " + message);
        // Errors report the mission as not completed, whereas a finish that is not completed
        // reports a close.
        notifyVideoMissionCompleted(false);
    }
}
