/*
 * Tests MainActivity's handler for the "norratec.channel.common" channel and its SDK callbacks
 * under Robolectric. start() resets static SDK state, builds the activity, and records every call
 * the activity makes toward Dart in toDart as "method arguments". call() reads the reply as soon
 * as send returns, so it sees only replies given synchronously; a reply given later would read as
 * null. Several tests set SDK statics directly to steer what the activity sees.
 */
package app.norratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import com.tapr.sdk.TapResearch;
import com.unity3d.ads.UnityAds;

import ads.webview.EventTracker;
import ads.webview.SdkInitTask;

import io.adjoe.sdk.AdjoeActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger messenger;
    private final List<String> toDart = new ArrayList<>();

    @Before
    public void start() {
        f.a.a.a.get().onOfferWallStateChanged(0);
        // Static SDK fields are cleared before the activity is built, so each test starts with no
        // surveys available and the SDK marked as not initialised.
        TapResearch.getInstance().surveysAvailable = false;
        SdkInitTask.initialized.set(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartListener((channel, method, arguments) -> toDart.add(method + " " + arguments));
    }

    private String call(String method, Object arguments) {
        // A one-element array lets the anonymous Result store its reply where call() can return
        // it.
        String[] reply = new String[1];
        messenger.send("norratec.channel.common", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { reply[0] = "success " + result; }
            public void error(String code, String message, Object details) { reply[0] = "error '" + code + "'"; }
            public void notImplemented() { reply[0] = "not implemented"; }
        });
        return reply[0];
    }

    private String initUser(Object id, String date) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("userId", id);
        arguments.put("userAddDate", date);
        return call("initUser", arguments);
    }

    @Test
    public void initUserKeepsOnlyAPositiveIdWithADate() {
        // A zero id, an empty date and a null date are each refused and leave userId at 0. Only a
        // positive id together with a date is kept.
        assertEquals("success false", initUser(0, "2026-12-01"));
        assertEquals("success false", initUser(7, ""));
        assertEquals("success false", initUser(7, null));
        assertEquals(0, activity.userId);
        assertEquals("success true", initUser(7, "2026-12-01"));
        assertEquals(7, activity.userId);
        assertEquals("2026-12-01", activity.userAddDate);
    }

    @Test
    public void adGemWallIsSetUpForTheUserAndShownWhenReady() {
        // initAdGem answers false while no user has been set.
        assertEquals("success false", call("initAdGem", null));
        initUser(7, "2026-12-01");
        assertEquals("success true", call("initAdGem", null));
        assertEquals("7", f.a.a.a.get().getPlayerMetaData().playerId);
        assertEquals("2026-12-01", f.a.a.a.get().getPlayerMetaData().joined);
        // Showing fails until the wall state is moved to STATE_READY.
        assertEquals("success false", call("showAdGem", null));

        f.a.a.a.get().onOfferWallStateChanged(f.a.a.a.STATE_READY);
        assertEquals("success true", call("showAdGem", null));

        // After destroy, a further state change must write nothing under the MainActivity log tag.
        // The log is cleared first so that earlier output does not count.
        controller.destroy();
        ShadowLog.clear();
        f.a.a.a.get().onOfferWallStateChanged(0);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());
    }

    @Test
    public void adjoeInitStartsTheSdkWithTheUserAndTheOfferwallOpensOnceInitialised() throws Exception {
        assertEquals("success false", call("initAdjoe", null));
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"UserUUID\":\"u\",\"Permission\":{\"Accepted\":false}}"));
        server.start();
        // Clears the tracker instance and points its base URL at the mock server. The trailing
        // slash is stripped so that the request path starts with "/v1".
        EventTracker.instance = null;
        EventTracker.baseUrl = server.url("").toString().replaceAll("/$", "");
        initUser(7, "2026-12-01");

        assertEquals("success true", call("initAdjoe", null));
        // Waits up to 10 seconds and yields null if no request arrived.
        RecordedRequest register = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(register);
        assertTrue(register.getPath().startsWith("/v1/sdk/ADJOE_SDK_HASH_PLACEHOLDER/"));
        // The register body carries the user id 7 as the string "7" under ExternalUserID.
        assertEquals("7", new JSONObject(register.getBody().readUtf8()).getString("ExternalUserID"));
        server.shutdown();

        // showAdjoe follows SdkInitTask.initialized: false answers false, and true answers true
        // and starts AdjoeActivity.
        SdkInitTask.initialized.set(false);
        assertEquals("success false", call("showAdjoe", null));
        SdkInitTask.initialized.set(true);
        assertEquals("success true", call("showAdjoe", null));
        assertEquals(AdjoeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serialNumberIsTheDevices() {
        assertEquals("success " + Build.SERIAL, call("getSerialNo", null));
    }

    @Test
    public void unityVideoMissionReportsReadinessAndOutcome() {
        // Showing fails before a load. A load makes the activity tell Dart the mission can be
        // shown; one show then succeeds, and the next fails until another load.
        assertEquals("success false", call("showUnityVideoMission", "VideoMission"));
        assertEquals("success true", call("loadUnityVideoMission", null));
        assertTrue(toDart.contains("shouldShowUnityVideoMission VideoMission"));
        assertEquals("success true", call("showUnityVideoMission", "VideoMission"));
        assertEquals("success false", call("showUnityVideoMission", "VideoMission"));

        toDart.clear();
        // COMPLETED reports completion as true, SKIPPED asks Dart to close the mission, and a show
        // error reports completion as false.
        activity.onUnityAdsFinish("VideoMission", UnityAds.FinishState.COMPLETED);
        activity.onUnityAdsFinish("VideoMission", UnityAds.FinishState.SKIPPED);
        activity.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "failed");
        assertEquals(List.of("isUnityVideoMissionCompleted true", "closeUnityVideoMission null",
                "isUnityVideoMissionCompleted false"), toDart);
    }

    @Test
    public void aDestroyedActivityHearsNoMoreUnityAds() {
        // After the full teardown, a later UnityAds load must make no call toward Dart.
        controller.pause().stop().destroy();
        UnityAds.load("AfterDestroy");
        assertTrue(toDart.isEmpty());
    }

    @Test
    public void tapResearchWallFollowsThePlacement() {
        assertEquals("success true", call("initTapResearch", null));
        assertEquals("success true", call("loadTapResearch", null));
        // With no stored user id no placement is requested, so nothing reaches Dart and
        // showTapResearch answers with an empty error code.
        assertTrue("no stored user id, no placement", toDart.isEmpty());
        assertEquals("error ''", call("showTapResearch", null));

        // The activity reads the user id from Flutter's shared preferences under "flutter.userId".
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putLong("flutter.userId", 7L).commit();
        call("loadTapResearch", null);
        assertEquals(List.of("setIsTapResearchEnabled false"), toDart);
        assertEquals("error ''", call("showTapResearch", null));

        // With surveys available the wall can be shown. Dismissing it sends false and then true,
        // once each.
        TapResearch.getInstance().surveysAvailable = true;
        call("loadTapResearch", null);
        assertEquals("success true", call("showTapResearch", null));
        toDart.clear();
        activity.placement.openWall.onSurveyWallDismissed();
        assertEquals(List.of("setIsTapResearchEnabled false", "setIsTapResearchEnabled true"), toDart);

        // After configure with null and with the placement cleared, a load reports the wall as
        // disabled and a show errors.
        TapResearch.configure(null, activity.getApplication());
        toDart.clear();
        activity.placement = null;
        call("loadTapResearch", null);
        assertEquals(List.of("setIsTapResearchEnabled false"), toDart);
        assertEquals("error ''", call("showTapResearch", null));
    }

    @Test
    public void messagingRegistrantRegistersTheAppPlugins() {
        List<String> registered = new ArrayList<>();
        PluginRegistry registry = new PluginRegistry() {
            public boolean hasPlugin(String key) { return registered.contains(key); }
            public Registrar registrarFor(String key) { registered.add(key); return new Registrar() { }; }
        };
        // Started twice with the same registry, each plugin is still registered only once, because
        // hasPlugin reports the keys already taken.
        FlutterFirebaseMessagingService.startBackgroundIsolate(registry);
        FlutterFirebaseMessagingService.startBackgroundIsolate(registry);
        assertEquals(List.of("shared.app.sdk.plugins.SdkConfig", "shared.app.sdk.plugins.SdkEvents"), registered);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // A method name the handler does not know gets notImplemented.
        assertEquals("not implemented", call("fly", null));
    }
}
