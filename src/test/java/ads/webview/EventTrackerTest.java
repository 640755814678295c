/*
 * Robolectric tests of EventTracker, its response handlers and related helpers, run against the
 * mock web server inherited from SdkTestSupport. reply(...) stages answers, and take(...) returns
 * the request recorded for a path. Most tests call registeredUser() first, invoke one tracker
 * method, and then check the request's path, query, headers and JSON body. Answers given to
 * callbacks collect in heard, and await(...) waits for those that arrive later. arrives(path) is
 * used to assert that no request was sent.
 */
package ads.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.widget.FrameLayout;

import io.adjoe.sdk.AdjoeCampaignListener;
import io.adjoe.sdk.AdjoeCampaignResponse;
import io.adjoe.sdk.AdjoeCampaignResponseError;
import io.adjoe.sdk.AdjoeGender;
import io.adjoe.sdk.AdjoePayoutError;
import io.adjoe.sdk.AdjoePayoutListener;
import io.adjoe.sdk.AdjoeRewardListener;
import io.adjoe.sdk.AdjoeRewardResponse;
import io.adjoe.sdk.AdjoeRewardResponseError;
import io.adjoe.sdk.BaseAdjoePartnerApp;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest extends SdkTestSupport {
    /**
     * Shared by every callback in a test, in arrival order. It is a copy-on-write list so that
     * entries added by answers arriving later can be read safely by the test thread.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();

    /**
     * Turns every answer kind into one text entry. An error becomes "error " followed by b() and
     * its message, as in "error 500 responseFromServerError (HTTP 500)".
     */
    private BaseResponseHandler recorder() {
        return new BaseResponseHandler(context) {
            public void onResponse(JSONObject response) { heard.add(response.toString()); }
            public void onResponse(JSONArray response) { heard.add(response.toString()); }
            public void onResponse(String response) { heard.add(response); }
            public void onError(f.c.e.a error) { heard.add("error " + error.b() + " " + error.getMessage()); }
        };
    }

    private EventTracker tracker() {
        return EventTracker.getInstance(context);
    }

    /**
     * The device id that request paths and the Adjoe-DeviceID header are compared with.
     */
    private String device() {
        return SdkStateHelper.getDeviceId(context);
    }

    /**
     * Saves one partner app for packageName with click url /v1/click/<packageName>, creative set
     * cs-1 and the given RewardConfig array. For example, partner("com.partner", "[]") makes a
     * click go to /v1/click/com.partner.
     */
    private void partner(String packageName, String levels) throws Exception {
        SdkStateHelper.savePartnerApps(context, new JSONArray().put(new JSONObject("{\"AppID\":\"" + packageName
                + "\",\"ClickURL\":\"/v1/click/" + packageName + "\",\"CreativeSetUUID\":\"cs-1\",\"RewardConfig\":" + levels + "}")));
    }

    /**
     * Pins the order of the session checks: hash, availability, TOS, then usage permission. Each
     * pass expects the next refusal message and then runs the fix for it.
     */
    @Test
    public void sessionIsRefusedUntilEachConditionHolds() throws Exception {
        String[] expected = {"invalid SDK hash", "not available for this user", "user has not accepted TOS",
                "user has not accepted usage permission"};
        // The first fix stores a hash under "h" but also sets "m" to 1. The test expects "m" to
        // cause the availability refusal, which the second fix removes.
        Runnable[] fixes = {
            () -> SharedPreferencesProvider.edit().putString("h", "hash").putInt("m", 1).apply(context),
            () -> SharedPreferencesProvider.edit().remove("m").apply(context),
            () -> SdkStateHelper.setTosAccepted(context, true),
        };
        // Usage-stats access is set to ignored so the fourth check fails. With four messages and
        // only three fixes, that refusal is left for registeredUser() to clear.
        shadowOf((android.app.AppOpsManager) context.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                        context.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        for (int i = 0; i < expected.length; i++) {
            try {
                tracker().validateSession(context);
                fail("accepted before: " + expected[i]);
            } catch (io.adjoe.sdk.AdjoeClientException e) {
                assertEquals(expected[i], e.getMessage());
            }
            if (i < fixes.length) {
                fixes[i].run();
            }
        }
        // The test expects registeredUser() to satisfy every check, the usage permission included,
        // so this call must not throw.
        registeredUser();
        tracker().validateSession(context);
    }

    /**
     * Walks all four settings of "i" and "f" and checks the registration path each one produces.
     */
    @Test
    public void registrationPathFollowsUuidAndTos() throws Exception {
        SharedPreferencesProvider.edit().putString("h", "hash").apply(context);
        String id = device();
        String hash = SdkStateHelper.getDeviceIdHash(context);
        String[] expected = {"/v1/sdk/hash/devicehash/" + hash, "/v1/sdk/hash/device/" + id,
                "/v1/sdk/hash/user/u-1/devicehash/" + hash, "/v1/sdk/hash/user/u-1/device/" + id};
        for (int i = 0; i < expected.length; i++) {
            // On passes 0 and 1, "f" is stored as null, which the Editor turns into a removal, so
            // no user segment appears. "i" is true on odd passes and switches devicehash/<hash> to
            // device/<id>. For example, pass 3 expects /v1/sdk/hash/user/u-1/device/<id>.
            SharedPreferencesProvider.edit().putBoolean("i", i % 2 == 1).putString("f", i < 2 ? null : "u-1").apply(context);
            reply("/v1/sdk/", new MockResponse().setBody("{\"Permission\":{\"Accepted\":false}}"));
            tracker().registerDevice(context, null, false, false);
            RecordedRequest request = take("/v1/sdk/");
            assertEquals(expected[i], request.getRequestUrl().encodedPath());
            // DeviceID in the body follows the same switch: the raw id on odd passes, an empty
            // string otherwise.
            assertEquals(i % 2 == 1 ? id : "", body(request).getString("DeviceID"));
        }
    }

    /**
     * The first event is sent before registration; the final request count of 1 shows that only
     * the second one reached the server.
     */
    @Test
    public void eventsCarryMessageContextAndSubIds() throws Exception {
        tracker().sendEvent(context, "nobody", "system", null, null, null, null, true);
        registeredUser();
        tracker().sendEvent(context, "opened", "user", new JSONObject().put("CampaignUUID", "c-1"),
                new JSONObject().put("Extra", 1), "job", "creative", true);

        RecordedRequest event = take("/v1/user/uuid-1/device/" + device() + "/sdk/hash/event");
        assertEquals("job", event.getRequestUrl().queryParameter("sdksubid1"));
        assertEquals("creative", event.getRequestUrl().queryParameter("sdksubid2"));
        JSONObject body = body(event);
        assertEquals("opened", body.getString("Message"));
        assertEquals("c-1", body.getJSONObject("Context").getString("CampaignUUID"));
        assertEquals(context.getPackageName(), body.getJSONObject("Context").getString("AppId"));
        // Extra gains SDKVersion "11", the same number BaseClientAPI.getVersion() returns, and a
        // SessionID of 10 characters.
        assertEquals("11", body.getJSONObject("Extra").getString("SDKVersion"));
        assertEquals(10, body.getJSONObject("Extra").getString("SessionID").length());
        assertEquals(1, server.getRequestCount());
    }

    /**
     * fetchOfferwallJson returns the body as parsed JSON, object or array, on the calling thread,
     * so no await is needed.
     */
    @Test
    public void offerwallJsonIsFetchedOnTheCallingThread() throws Exception {
        registeredUser();
        reply("/v1/campaign-distribution/offerwall/", new MockResponse().setBody("{\"Apps\":[]}"),
                new MockResponse().setBody("[1]"));

        assertEquals("{\"Apps\":[]}", tracker().fetchOfferwallJson(context, "job", null).toString());
        assertEquals("[1]", tracker().fetchOfferwallJson(context, null, null).toString());
        // The assertion on sdksubid1 shows that take returns the first request, the one sent with
        // sub id job. It carries internal=true and the user and device headers.
        RecordedRequest request = take("/v1/campaign-distribution/offerwall/user/uuid-1/device/");
        assertEquals("true", request.getRequestUrl().queryParameter("internal"));
        assertEquals("job", request.getRequestUrl().queryParameter("sdksubid1"));
        assertEquals("uuid-1", request.getHeader("Adjoe-UserUUID"));
        assertEquals(device(), request.getHeader("Adjoe-DeviceID"));
    }

    /**
     * A 500 answer is tried three times before the call gives up, so three failures are staged for
     * each call.
     */
    @Test
    public void failedRequestsAreRetriedThriceAndThrow() throws Exception {
        registeredUser();
        MockResponse failure = new MockResponse().setResponseCode(500).setBody("down");
        reply("/v1/campaign-distribution/", failure, failure, failure);
        try {
            tracker().fetchOfferwallJson(context, null, null);
            fail("no error");
        } catch (ApiException e) {
            assertEquals(500, e.getCode());
        }
        assertEquals(3, server.getRequestCount());

        reply("/v1/campaign-distribution/", failure, failure, failure);
        try {
            // With these flags the call both reports the error to the handler and throws, so heard
            // holds exactly one entry when the catch runs.
            tracker().fetchOfferwallCampaigns(context, null, null, true, false, recorder());
            fail("no error");
        } catch (ApiException e) {
            assertEquals(List.of("error 500 responseFromServerError (HTTP 500)"), heard);
        }

        // With 0 stored under "l", requests are refused before sending with "request blocked"; no
        // reply is staged for this call.
        SharedPreferencesProvider.edit().putInt("l", 0).apply(context);
        try {
            tracker().fetchOfferwallJson(context, null, null);
            fail("a blocked request was sent");
        } catch (Exception e) {
            assertEquals("request blocked", e.getMessage());
        }
    }

    /**
     * A refusal reaches the handler at once, so heard.get(0) is read without waiting. A server
     * answer arrives later and needs await.
     */
    @Test
    public void campaignsAnswerTheHandlerAsynchronously() throws Exception {
        tracker().fetchOfferwallCampaigns(context, null, null, false, true, recorder());
        assertEquals("error 0 io.adjoe.sdk.AdjoeClientException: invalid SDK hash", heard.get(0));

        registeredUser();
        reply("/v1/campaign-distribution/", new MockResponse().setBody("[]"));
        tracker().fetchOfferwallCampaigns(context, null, null, false, true, recorder());
        await(() -> heard.size() == 2);
        assertEquals("[]", heard.get(1));
        // Unlike fetchOfferwallJson, this request carries internal=false.
        assertEquals("false", take("/v1/campaign-distribution/offerwall/").getRequestUrl().queryParameter("internal"));
    }

    /**
     * fetchAutoCampaigns posts each auto campaign's ClickURL with type=1 and its CreativeSetUUID.
     * It then loads the returned TrackingLink in a WebView added to the container.
     */
    @Test
    public void autoCampaignsAreClickedAndTheirLinkOpened() throws Exception {
        registeredUser();
        String link = server.url("/track").toString();
        reply("/v1/campaign-distribution/auto/", new MockResponse().setBody(
                "{\"Campaigns\":[{\"AppID\":\"com.partner\",\"ClickURL\":\"/v1/click/9\",\"CreativeSetUUID\":\"cs-9\"}]}"));
        reply("/v1/click/9", new MockResponse().setBody("{\"TrackingLink\":\"" + link + "\"}"));
        FrameLayout container = new FrameLayout(context);

        tracker().fetchAutoCampaigns(context, container, true);
        await(() -> container.getChildCount() == 1);

        RecordedRequest click = take("/v1/click/9");
        assertEquals("1", click.getRequestUrl().queryParameter("type"));
        assertEquals("cs-9", body(click).getString("CreativeSetUUID"));
        assertEquals(link, shadowOf((android.webkit.WebView) container.getChildAt(0)).getLastLoadedUrl());
        // The opened link waits in WebViewService's queue until its page reports. An error
        // reported through the client's owner empties the queue.
        assertEquals(List.of(link), WebViewService.getInstance().getQueue());
        WebViewService.WebViewBridge.reportError(
                ((PageWebViewClient) shadowOf((android.webkit.WebView) container.getChildAt(0)).getWebViewClient()).owner, -2, link);
        assertTrue(WebViewService.getInstance().getQueue().isEmpty());
    }

    /**
     * Clicks use the stored partner app's ClickURL and creative set (cs-1), while opens use the
     * passed app's own click url. Packages with no stored partner app get an error in heard and
     * send no request.
     */
    @Test
    public void partnerAppClicksAndOpensAreReported() throws Exception {
        registeredUser();
        partner("com.partner", "[]");

        tracker().reportPartnerAppClick(context, "com.partner", true, recorder());
        tracker().reportPartnerAppClick(context, "com.unknown", true, recorder());
        tracker().reportPartnerAppOpen(context, new BaseAdjoePartnerApp("com.partner", "/v1/open/1", "cs-2", null), true, recorder());
        tracker().reportPartnerAppOpen(context, new BaseAdjoePartnerApp("com.other", null, null, null), true, recorder());

        assertEquals("cs-1", body(take("/v1/click/com.partner")).getString("CreativeSetUUID"));
        RecordedRequest open = take("/v1/open/1");
        assertEquals("0", open.getRequestUrl().queryParameter("type"));
        assertEquals("offerwall", body(open).getString("AdFormat"));
        assertTrue(heard.contains("error 0 package name com.unknown does not belong to a partner app"));
        assertTrue(heard.contains("error 0 package name com.other does not belong to a partner app"));
    }

    /**
     * The birth date is 365 days after the epoch, 1971-01-01T00:00Z. The 1970-12-31 prefix is also
     * accepted because a time zone behind UTC formats the same instant on the previous day.
     */
    @Test
    public void profileIsSentWithTheDayOfBirth() throws Exception {
        registeredUser();
        tracker().updateUserProfile(context, "app", AdjoeGender.FEMALE, new Date(86_400_000L * 365), true);
        JSONObject body = body(take("/v1/user/uuid-1/device/" + device() + "/sdk/hash/profile"));
        assertEquals("female", body.getString("Gender"));
        assertEquals("app", body.getString("Source"));
        assertTrue(body.getString("DayOfBirth").startsWith("1971-01-01T") || body.getString("DayOfBirth").startsWith("1970-12-31T"));
    }

    /**
     * Records the response object itself, or the error's message, in heard.
     */
    private AdjoeCampaignListener campaigns() {
        return new AdjoeCampaignListener() {
            public void onCampaignsReceived(AdjoeCampaignResponse response) { heard.add(response); }
            public void onCampaignsReceivedError(AdjoeCampaignResponseError error) { heard.add(error.exception.getMessage()); }
        };
    }

    /**
     * com.kept has InstalledAt after UnInstalledAt and is listed, with coins from its
     * RewardConfigs entry. com.removed was uninstalled after it was installed and is left out.
     */
    @Test
    public void campaignsListInstalledPartnerAppsWithTheirLevels() throws Exception {
        registeredUser();
        String apps = "{\"com.kept\":{\"InstalledAt\":\"2026-02-01T00:00:00.000Z\",\"UnInstalledAt\":\"2026-01-01T00:00:00.000Z\","
                + "\"AppTitle\":\"Kept\",\"AppIconURL\":\"i\",\"AppImageURL\":\"m\"},"
                + "\"com.removed\":{\"InstalledAt\":\"2026-01-01T00:00:00.000Z\",\"UnInstalledAt\":\"2026-02-01T00:00:00.000Z\","
                + "\"AppTitle\":\"Gone\",\"AppIconURL\":\"i\",\"AppImageURL\":\"m\"}}";
        reply("/v1/reward/offerwall/", new MockResponse().setBody("{\"Apps\":" + apps
                + ",\"RewardConfigs\":{\"com.kept\":[{\"Level\":1,\"Seconds\":60,\"Coins\":5}]}}"),
                new MockResponse().setBody("{\"Apps\":" + apps + "}"));

        tracker().getCampaigns(context, true, campaigns());
        await(() -> heard.size() == 1);
        List<io.adjoe.sdk.AdjoePartnerApp> listed = ((AdjoeCampaignResponse) heard.get(0)).partnerApps;
        assertEquals(1, listed.size());
        assertEquals("com.kept", listed.get(0).getPackageName());
        assertEquals(5, listed.get(0).rewardLevels.get(0).coins);

        // The second reply has no RewardConfigs, and getCampaigns answers it with "Invalid server
        // response".
        tracker().getCampaigns(context, true, campaigns());
        await(() -> heard.size() == 2);
        assertEquals("Invalid server response", heard.get(1));
    }

    /**
     * Replies are used in staging order. The reward path answers coins and then three 404s; the
     * payout path answers a 500 and then a 400 with Code 3.
     */
    @Test
    public void rewardsAndPayoutsReachTheirListeners() throws Exception {
        registeredUser();
        reply("/v1/reward/offerwall/", new MockResponse().setBody("{\"CoinsSum\":9,\"AvailablePayoutCoins\":4,\"AlreadySpentCoins\":5}"),
                new MockResponse().setResponseCode(404), new MockResponse().setResponseCode(404),
                new MockResponse().setResponseCode(404));
        reply("/v1/reward/sdk/", new MockResponse().setResponseCode(500), new MockResponse().setResponseCode(400).setBody("{\"Code\":3}"));
        AdjoeRewardListener rewards = new AdjoeRewardListener() {
            public void onUserReceivesReward(AdjoeRewardResponse response) { heard.add("coins " + response.availablePayoutCoins); }
            public void onUserReceivesRewardError(AdjoeRewardResponseError error) { heard.add(error.exception.getMessage()); }
        };
        AdjoePayoutListener payouts = new AdjoePayoutListener() {
            public void onPayoutExecuted(int coins) { heard.add("paid " + coins); }
            public void onPayoutError(AdjoePayoutError error) { heard.add("payout " + error.reason); }
        };

        tracker().requestReward(context, true, rewards);
        await(() -> heard.size() == 1);
        // The second reward request meets the 404 three times and ends in "no reward available for
        // this user".
        tracker().requestReward(context, true, rewards);
        await(() -> heard.size() == 2);
        // Payouts are sent once each: the 500 gives reason 0, and the 400's Code 3 gives reason 3.
        tracker().requestPayout(context, true, payouts);
        await(() -> heard.size() == 3);
        tracker().requestPayout(context, true, payouts);
        await(() -> heard.size() == 4);
        // With TOS withdrawn, the payout fails with reason 1 and sends no request. heard is
        // checked without await, so this answer arrives before requestPayout returns.
        SdkStateHelper.setTosAccepted(context, false);
        tracker().requestPayout(context, true, payouts);

        assertEquals(List.of("coins 4", "no reward available for this user", "payout 0", "payout 3", "payout 1"), heard);
        // Six requests in all: one reward, three tries for the 404, and one for each payout that
        // was sent.
        assertEquals("the 404 is tried thrice, payouts once", 6, server.getRequestCount());
        assertTrue(take("/v1/reward/sdk/hash/user/uuid-1/device/" + device() + "/payout").getPath().endsWith("/payout"));
    }

    /**
     * With "l" at 0, a usage-history upload is sent with UserAppsUsageHistory, and the block state
     * then reads 1. The second call sends nothing.
     */
    @Test
    public void usageHistoryIsUploadedOnceAndUnblocksRequests() throws Exception {
        registeredUser();
        SharedPreferencesProvider.edit().putInt("l", 0).apply(context);
        tracker().uploadUsageHistory(context, true);
        await(() -> SdkStateHelper.getBlockState(context) == 1);
        JSONObject body = body(take("/v1/user/uuid-1/device/" + device() + "/sdk/hash/usage_history"));
        assertTrue(body.has("UserAppsUsageHistory"));

        tracker().uploadUsageHistory(context, true);
        assertFalse(arrives("/v1/user/uuid-1/device/" + device() + "/sdk/hash/usage_history"));
    }

    /**
     * com.partner is installed in the shadow package manager so the upload lists it under
     * UserApps. The reply's ClickUUID is then stored on the partner app, which is marked
     * installed.
     */
    @Test
    public void installedPartnerAppsAreMarkedInstalled() throws Exception {
        registeredUser();
        partner("com.partner", "[]");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.partner";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = "com.partner";
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(context.getPackageManager()).installPackage(info);
        reply("/v1/user/uuid-1/device/" + device() + "/sdk/hash/applist",
                new MockResponse().setBody("{\"Apps\":{\"com.partner\":{\"ClickUUID\":\"click-1\"}}}"));

        tracker().uploadInstalledApps(context, true, false, true);
        await(() -> "click-1".equals(SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.partner").getClickUuid()));

        assertTrue(SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.partner").isInstalled());
        JSONArray apps = body(take("/v1/user/uuid-1/device/" + device() + "/sdk/hash/applist")).getJSONArray("UserApps");
        assertTrue(apps.toString().contains("\"AppID\":\"com.partner\""));
        // The same upload also sends a send_device_apps event and stores a positive long under
        // "e".
        assertEquals("send_device_apps", body(take("/v1/user/uuid-1/device/" + device() + "/sdk/hash/event")).getString("Message"));
        assertTrue(SharedPreferencesProvider.getLong(context, "e", 0) > 0);
    }

    /**
     * The first reply, 90500 for com.partner, reaches level 1. The usage and the reward time 1234
     * are stored, a "Bronze: +10" toast is shown, and the current level becomes 1.
     */
    @Test
    public void usageIsReconciledWithTheBackend() throws Exception {
        registeredUser();
        partner("com.partner", "[{\"Level\":1,\"Seconds\":60,\"Coins\":10,\"Name\":\"Bronze\"}]");
        reply("/v1/user/uuid-1/device/" + device() + "/sdk/hash/usage",
                new MockResponse().setBody("{\"AppUsages\":{\"com.partner\":90500}}"),
                new MockResponse().setBody("{\"AppUsages\":{\"com.partner\":1000}}"));

        // This process is reported at cached importance before the upload, and the toast is still
        // expected.
        android.app.ActivityManager.RunningAppProcessInfo background = new android.app.ActivityManager.RunningAppProcessInfo();
        background.pid = android.os.Process.myPid();
        background.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(List.of(background));
        tracker().uploadUsage(context, true, new UsageResponseHandler(context, "com.partner", context, 1234L));
        await(() -> SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.partner").getUsage() == 90500);
        assertEquals(1234L, SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.partner").getLastRewardTime());
        assertEquals("Bronze: +10", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, SdkStateHelper.getCurrentRewardLevel(context, "com.partner"));

        // The second reply, 1000, is below the stored 90500. A frontend-error report carries
        // BackendUsage 1000, and the stored usage stays at 90500.
        tracker().uploadUsage(context, true, new UsageResponseHandler(context, "com.partner", context, 5678L));
        JSONObject report = body(take("/v1/frontend-error/error"));
        assertEquals("Frontend has more usage than backend", report.getString("Message"));
        assertEquals("1000", report.getJSONObject("Fields").getString("BackendUsage"));
        assertEquals(90500, SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.partner").getUsage());
    }

    /**
     * With RepeatMaxLevel stored as true under its config key, an answer of 200000 for an app
     * whose only level is at 60 seconds still records the reward time.
     */
    @Test
    public void repeatRewardsAlsoReachUsageBelowTheFirstLevel() throws Exception {
        registeredUser();
        partner("com.partner", "[{\"Level\":1,\"Seconds\":60,\"Coins\":10}]");
        SharedPreferencesProvider.edit().putBoolean(SdkStateHelper.OfferwallStore.toConfigKey("RepeatMaxLevel"), true).apply(context);
        reply("/v1/user/uuid-1/device/" + device() + "/sdk/hash/usage",
                new MockResponse().setBody("{\"AppUsages\":{\"com.partner\":200000}}"));

        tracker().uploadUsage(context, true, new UsageResponseHandler(context, "com.partner", context, 1234L));
        await(() -> SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.partner").getUsage() == 200000);
        assertEquals(1234L, SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.partner").getLastRewardTime());
    }

    /**
     * onError on a bare handler: an error built with 500 leaves the user unblocked and does not
     * throw. With 403 it throws "Invalid api key", and with 406 it throws with code 406 and marks
     * the user fraud-blocked.
     */
    @Test
    public void blockAndKeyErrorsThrowFromTheHandler() {
        BaseResponseHandler handler = new BaseResponseHandler(context);
        handler.onError(new f.c.e.a(500, "", "responseFromServerError"));
        assertFalse(SdkStateHelper.OfferwallStore.isUserBlocked(context));
        try {
            handler.onError(new f.c.e.a(403, "", "responseFromServerError"));
            fail("403 passed");
        } catch (ApiException e) {
            assertEquals("Invalid api key", e.getMessage());
        }
        try {
            handler.onError(new f.c.e.a(406, "", "responseFromServerError"));
            fail("406 passed");
        } catch (ApiException e) {
            assertEquals(406, e.getCode());
        }
        assertTrue(SdkStateHelper.OfferwallStore.isFraudBlocked(context));
    }

    /**
     * Two identical reports in a row produce a single request. Its Fields carry the category given
     * to create and the registered user's uuid.
     */
    @Test
    public void crashReportsAreSentOncePerInterval() throws Exception {
        registeredUser();
        Exception error = new Exception("x");
        CrashReport.create("test").setMessage("broken").setThrowable(error).send(context);
        CrashReport.create("test").setMessage("broken").setThrowable(error).send(context);
        JSONObject fields = body(take("/v1/frontend-error/error")).getJSONObject("Fields");
        assertEquals("test", fields.getString("Category"));
        assertEquals("uuid-1", fields.getString("UserUUID"));
        assertFalse(arrives("/v1/frontend-error/error"));
    }

    /**
     * Before registration the task sends nothing but still registers the package-added receiver.
     * After registration it uploads the installed apps, and the receiver count staying at 1 shows
     * the receiver is not registered twice.
     */
    @Test
    public void packageInstallTaskRegistersAndReportsInstalls() throws Exception {
        new PackageInstallTask("pit").work(context);
        assertFalse(arrives("/v1/"));
        assertEquals(1, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        registeredUser();
        new PackageInstallTask("pit").work(context);
        take("/v1/user/uuid-1/device/" + device() + "/sdk/hash/applist");
        assertEquals(1, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
