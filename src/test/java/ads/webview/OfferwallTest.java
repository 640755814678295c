/*
 * Robolectric tests drive the offerwall activity end to end, calling its page bridge the way the
 * page script would. Each test opens the activity through the SDK's offerwall intent and finds the
 * bridge registered on its WebView. It then asserts on shadowed platform state: notifications,
 * toasts, started activities, evaluated JavaScript and requests read back with take and body.
 * Tracking-link tests wait for a second WebView in the activity container, then call its
 * WebViewClient callbacks directly to simulate redirects, load errors, SSL errors and renderer
 * loss. Some static state is set by tests and restored afterwards, such as offerwallListener and
 * the cleartext policy.
 */
package ads.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Process;
import android.security.NetworkSecurityPolicy;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.adjoe.sdk.AdjoeActivity;
import io.adjoe.sdk.AdjoeException;
import io.adjoe.sdk.AdjoeNotInitializedException;
import io.adjoe.sdk.AdjoeUsageManagerCallback;
import io.adjoe.sdk.BaseClientAPI;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest extends SdkTestSupport {
    /**
     * Collects the names reported by the offerwall listener and the usage callback's outcomes. A
     * CopyOnWriteArrayList lets appends from other threads be read safely while await polls the
     * list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Sets the init flag, checks the offerwall may now be shown, and runs the activity through
     * Robolectric's setup() so its WebView and container exist before the bridge is looked up.
     */
    private AdjoeActivity open() throws Exception {
        // Without this flag canShowOfferwall throws AdjoeNotInitializedException, as the first
        // test shows.
        SdkInitTask.initialized.set(true);
        assertTrue(BaseClientAPI.canShowOfferwall(context));
        ActivityController<AdjoeActivity> controller =
                Robolectric.buildActivity(AdjoeActivity.class, BaseClientAPI.getOfferwallIntent(context));
        return controller.setup().get();
    }

    private OfferwallBridge bridge(AdjoeActivity activity) {
        // Looks the bridge up by the JavaScript interface name "Android", the name page script
        // would call it by.
        return (OfferwallBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /**
     * A tracking link adds a second child to the container, so this waits until there are two and
     * returns the one at index 1.
     */
    private WebView linkView(AdjoeActivity activity) throws InterruptedException {
        await(() -> activity.container.getChildCount() == 2);
        return (WebView) activity.container.getChildAt(1);
    }

    @Test
    public void offerwallOpensTheBundlePageAndCloses() throws Exception {
        // Runs before open() sets the init flag, so the call must throw rather than return.
        try {
            BaseClientAPI.canShowOfferwall(context);
            fail("shown before init");
        } catch (AdjoeNotInitializedException expected) {
            // not initialised
        }
        AdjoeActivity activity = open();
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().endsWith("/adjoe-bundle/index.html"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());

        // The method reference appends every name the listener reports, so the assertion below
        // checks that close() reports "offerwall" exactly once.
        BaseClientAPI.offerwallListener = heard::add;
        bridge(activity).close();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("offerwall"), heard);
        // Cleared so later tests do not append to heard through a stale listener.
        BaseClientAPI.offerwallListener = null;
    }

    @Test
    public void pageStateAndConfigsAreReadAndWritten() throws Exception {
        // The f and g values come back from getUserUUID and getExternalUserID below, and the UUID
        // also forms the event path /v1/user/uuid-9/ read at the end.
        SharedPreferencesProvider.edit().putString("h", "hash").putString("f", "uuid-9").putString("g", "ext-9").apply(context);
        OfferwallBridge bridge = bridge(open());
        assertTrue(bridge.shouldAskTOS());
        // Accepting flips shouldAskTOS to false and sends a tos_accepted event whose ConsentSource
        // is the first string, "page".
        bridge.acceptTOS(true, "page", "start");
        assertFalse(bridge.shouldAskTOS());

        // Configs arrive as Name/Value pairs; getConfig returns the same value as getConfigString,
        // and an absent name such as "Missing" yields the supplied default of 7.
        EventTracker.storeConfigs(EventTracker.getInstance(context), context, "", new JSONArray(
                "[{\"Name\":\"Limit\",\"Value\":5},{\"Name\":\"Title\",\"Value\":\"Hi\"},{\"Name\":\"On\",\"Value\":true}]"));
        assertEquals(5, bridge.getConfigInt("Limit", 0));
        assertEquals("Hi", bridge.getConfigString("Title", null));
        assertEquals("Hi", bridge.getConfig("Title", null));
        assertTrue(bridge.getConfigBoolean("On", false));
        assertEquals(7L, bridge.getConfigLong("Missing", 7L));

        // Each typed setter is read back through its matching getter with a different default, so
        // only a stored value passes.
        bridge.setSharedPreferencesInt("page_n", 3);
        bridge.setSharedPreferencesLong("page_l", 4L);
        bridge.setSharedPreferencesFloat("page_f", 1.5f);
        bridge.setSharedPreferencesString("page_s", "x");
        bridge.setSharedPreferencesBoolean("page_b", true);
        assertEquals(3, bridge.getSharedPreferencesInt("page_n", 0));
        assertEquals(4L, bridge.getSharedPreferencesLong("page_l", 0));
        assertEquals(1.5f, bridge.getSharedPreferencesFloat("page_f", 0), 0);
        assertEquals("x", bridge.getSharedPreferencesString("page_s", null));
        assertTrue(bridge.getSharedPreferencesBoolean("page_b", false));

        assertEquals("uuid-9", bridge.getUserUUID());
        assertEquals("ext-9", bridge.getExternalUserID());
        assertFalse(bridge.isFraudBlocked());
        assertFalse(bridge.getCountryCode().isEmpty());
        assertFalse(bridge.getLanguage().isEmpty());
        assertNotNull(bridge.getNetworkConnectionType());
        // An icon is registered for the package so that getAppIcon has something to encode and
        // returns a non-empty string.
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(),
                context.getDrawable(context.getApplicationInfo().icon));
        assertFalse(bridge.getAppIcon(null).isEmpty());
        JSONObject event = body(take("/v1/user/uuid-9/"));
        assertEquals("tos_accepted", event.getString("Message"));
        assertEquals("page", event.getJSONObject("Context").getString("ConsentSource"));
    }

    @Test
    public void partnerAppsAndTheirRewardsAreKept() throws Exception {
        OfferwallBridge bridge = bridge(open());
        // One partner with two reward levels; the following malformed payload must neither throw
        // nor drop the partner already stored.
        bridge.savePartnerAppsToDatabase("[{\"AppID\":\"com.partner\",\"ClickTarget\":\"t\","
                + "\"RewardConfig\":[{\"Level\":1,\"Seconds\":60,\"Coins\":5},{\"Level\":2,\"Seconds\":120,\"Coins\":9}]}]");
        bridge.savePartnerAppsToDatabase("not json");
        // The strings "undefined" and "null" count as no value: com.partner keeps click-1 with a
        // null view id, while com.new is created by the click with view id view-2.
        bridge.registerPartnerAppInstallClick("com.partner", 99L, "click-1", "undefined");
        bridge.registerPartnerAppInstallClick("com.new", 98L, "null", "view-2");

        PartnerApp partner = SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.partner");
        assertEquals("click-1", partner.getClickUuid());
        assertNull(partner.getViewUuid());
        assertEquals("view-2", SdkStateHelper.OfferwallStore.findPartnerApp(context, "com.new").getViewUuid());
        // 90,000 ms of usage passes level 1 at 60 s but not level 2 at 120 s. So the level is 1
        // and 120,000 − 90,000 = 30,000 ms remain, while an unknown app gives -1.
        partner.setUsage(90_000);
        SdkStateHelper.OfferwallStore.savePartnerApp(context, partner);
        assertEquals(1, bridge.getCurrentRewardLevel("com.partner"));
        assertEquals(30_000L, bridge.getRemainingTimeUntilNextReward("com.partner"));
        assertEquals(-1L, bridge.getRemainingTimeUntilNextReward("com.unknown"));
        // Summing the coins of levels 1 and 2 gives 5 + 9 = 14.
        assertEquals(14, SdkStateHelper.OfferwallStore.calculateReward(context, "com.partner", 0, 2));
    }

    @Test
    public void notificationsArePostedAndCancelled() throws Exception {
        AdjoeActivity activity = open();
        OfferwallBridge bridge = bridge(activity);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The vibration pattern is passed as a JSON array string and stored on the channel as the
        // long array {0, 100, 50}.
        bridge.createNotificationChannel("news", "News", "d", 3, false, null, "#FF0000", 1, true, "[0,100,50]");
        assertArrayEquals(new long[]{0, 100, 50}, manager.getNotificationChannel("news").getVibrationPattern());
        // Each show method returns the id it posted under. The extras JSON becomes string extras
        // on the content intent, so key k reads back as v.
        assertEquals(1, bridge.showSimpleNotification(1, "news", "Title", "Text", "[{\"k\":\"v\"}]"));
        // The actions JSON yields one action titled Open, whose own extras go only on that
        // action's intent.
        assertEquals(2, bridge.showNotification(2, "Text", "Big", null, "news", null, "Full", 0, true, 1, false, 0,
                null, 0, false, null, "#00FF00", false, null, false, 0, false, true, 0, false, 0, 0, 0, "[5,10]", false,
                "[{\"k\":\"v\"}]", "[{\"icon\":1,\"title\":\"Open\",\"extras\":[{\"a\":\"b\"}]}]", 1));
        // The 40 among the trailing arguments ends up as the notification's EXTRA_PROGRESS.
        assertEquals(3, bridge.showProgressNotification(3, "news", null, "Load", 0, false, 1, false, 0, null, 0, false,
                null, null, false, null, false, 0, false, true, 0, false, 0, 0, 0, null, false, 100, 40, false));

        Notification simple = shadowOf(manager).getNotification(1);
        assertEquals("Title", simple.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("v", shadowOf(simple.contentIntent).getSavedIntent().getStringExtra("k"));
        Notification full = shadowOf(manager).getNotification(2);
        assertEquals("Big", full.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Open", full.actions[0].title.toString());
        assertNull("the action's extras stay off the tap intent", shadowOf(full.contentIntent).getSavedIntent().getStringExtra("a"));
        assertEquals("b", shadowOf(full.actions[0].actionIntent).getSavedIntent().getStringExtra("a"));
        assertEquals(40, shadowOf(manager).getNotification(3).extras.getInt(Notification.EXTRA_PROGRESS));

        bridge.cancelNotification(1);
        assertNull(shadowOf(manager).getNotification(1));
        bridge.deleteNotificationChannel("news");
        assertNull(manager.getNotificationChannel("news"));
        // An unparseable pattern yields an empty array instead of an exception.
        assertArrayEquals(new long[0], bridge.parseVibrationPattern("oops"));
    }

    /**
     * Forwards to the JUnit long[] overload.
     */
    private static void assertArrayEquals(long[] expected, long[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }

    @Test
    public void toastsAndSnackbarsReachTheUser() throws Exception {
        AdjoeActivity activity = open();
        OfferwallBridge bridge = bridge(activity);
        bridge.showToast("hello", false);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        bridge.showAdvancedToast("there", true, 0, 1, 2, 0f, 0f);
        assertEquals("there", ShadowToast.getTextOfLatestToast());
        // The reward toast's text starts with the title followed by "+" and the amount. It appears
        // asynchronously, hence the await.
        bridge.showRewardToast("10", 0, "Reward", "well done");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Reward +10"));

        // The snackbar is appended as the container's last child with its button at index 1. The
        // callback argument is inserted verbatim, so "'undo'" becomes the JavaScript string
        // literal in onSnackbarClick('undo');.
        bridge.showAdvancedSnackbar("Saved", true, "Undo", "#FF00FF", "'undo'");
        LinearLayout bar = (LinearLayout) activity.container.getChildAt(activity.container.getChildCount() - 1);
        ((Button) bar.getChildAt(1)).performClick();
        assertEquals("onSnackbarClick('undo');", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void autoClickLinkEndsInTheStoreAndTellsThePage() throws Exception {
        AdjoeActivity activity = open();
        // Auto-click loads the link in a new WebView beside the offerwall.
        bridge(activity).executeAutoClick("https://track.example/1");
        WebView view = linkView(activity);
        assertEquals("https://track.example/1", shadowOf(view).getLastLoadedUrl());
        PageWebViewClient client = (PageWebViewClient) shadowOf(view).getWebViewClient();

        // Returning false lets the WebView itself follow the redirect.
        assertFalse("auto mode follows redirects in the WebView", client.shouldOverrideUrlLoading(view, "https://next.example"));
        // A load failure on a market: URL ends the chain. The page is told through
        // onTrackingLinkLoaded with the URL JSON-quoted, so slashes appear as \/. The URL is
        // started as an activity and the link WebView is removed, leaving one child.
        client.onReceivedError(view, -10, "unsupported", "market://details?id=com.partner");
        await(() -> shadowOf(activity.webView).getLastEvaluatedJavascript() != null);

        assertEquals("document.onTrackingLinkLoaded && document.onTrackingLinkLoaded(\"market:\\/\\/details?id=com.partner\");",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals("market://details?id=com.partner",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        assertEquals(1, activity.container.getChildCount());
    }

    @Test
    public void clickLinksOpenOutsideAndErrorsReachThePage() throws Exception {
        AdjoeActivity activity = open();
        // onClickInstall is given a partner that is already stored.
        SdkStateHelper.savePartnerApps(context, new JSONArray().put(new JSONObject("{\"AppID\":\"com.p\",\"ClickTarget\":\"t\"}")));
        bridge(activity).onClickInstall("https://track.example/2", "com.p");
        WebView view = linkView(activity);
        // In click mode a redirect returns true, so the URL is handled outside the WebView. The
        // link view is then removed and the page receives script mentioning the store URL.
        assertTrue(((PageWebViewClient) shadowOf(view).getWebViewClient()).shouldOverrideUrlLoading(view, "https://store.example/p"));
        await(() -> activity.container.getChildCount() == 1);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("store.example"));

        bridge(activity).loadViewTrackingLink("https://track.example/3", "com.p");
        view = linkView(activity);
        PageWebViewClient client = (PageWebViewClient) shadowOf(view).getWebViewClient();
        // JsResult has no public constructor, so an empty anonymous subclass is built around a
        // no-op receiver.
        JsResult result = new JsResult(r -> { }) { };
        // Alerts in the link WebView are consumed and cancelled, not shown. Each is logged as
        // "onJsAlert <url> <message>" in the action log kept for client.owner.
        assertTrue(((JsDialogChromeClient) shadowOf(view).getWebChromeClient()).onJsAlert(view, "u", "hi", result));
        assertTrue(shadowOf(result).wasCancelled());
        assertTrue(WebViewService.WebViewBridge.getActionLog(client.owner).contains("onJsAlert u hi"));
        // The failure code is passed through to the page as "error -2".
        client.onReceivedError(view, -2, "lookup", "https://track.example/3");
        await(() -> shadowOf(activity.webView).getLastEvaluatedJavascript().contains("error -2"));
    }

    @Test
    public void blockedCleartextLoadsOverHttpsAndSslErrorsCancel() throws Exception {
        AdjoeActivity activity = open();
        bridge(activity).executeAutoClick("https://track.example/5");
        WebView view = linkView(activity);
        PageWebViewClient client = (PageWebViewClient) shadowOf(view).getWebViewClient();

        // With cleartext blocked, a failed http URL is reloaded as https. The finally block
        // restores the process-wide policy so other tests are unaffected.
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false);
        try {
            client.onReceivedError(view, -1, "cleartext", "http://track.example/6");
        } finally {
            NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true);
        }
        assertEquals("https://track.example/6", shadowOf(view).getLastLoadedUrl());

        // An untrusted certificate makes the client call cancel on the handler.
        SslErrorHandler handler = new SslErrorHandler();
        client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("track.example", "ca", (java.util.Date) null, null), "https://track.example/6"));
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void lostRendererIsReportedAndTheWebViewDropped() throws Exception {
        registeredUser();
        AdjoeActivity activity = open();
        bridge(activity).executeAutoClick("https://track.example/4");
        WebView view = linkView(activity);
        PageWebViewClient client = (PageWebViewClient) shadowOf(view).getWebViewClient();

        // Returning true reports that renderer loss was handled, so the app process is not killed.
        // The link WebView is dropped from the bridge and a frontend-error report is sent.
        assertTrue(client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));

        assertNull(WebViewService.WebViewBridge.getWebView(client.owner));
        JSONObject fields = body(take("/v1/frontend-error/error")).getJSONObject("Fields");
        // The report's fields are strings: Type is "auto" for an auto-click view and DidCrash is
        // the text "true".
        assertEquals("auto", fields.getString("Type"));
        assertEquals("true", fields.getString("DidCrash"));
        await(() -> shadowOf(activity.webView).getLastEvaluatedJavascript() != null);
        // The page then receives an error script carrying a fixed code rather than a WebView error
        // code.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("error 181472784"));
    }

    /**
     * Sets the usage-stats app-op for this app's uid and package, which is how the requester sees
     * access as granted or refused.
     */
    private void usageAccess(int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    /**
     * The usage flow's notification is read under id 17789.
     */
    private Notification usageNotification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17789);
    }

    @Test
    public void grantedUsageAccessBringsTheUserBack() throws Exception {
        AdjoeActivity activity = open();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // With key t stored as 1 and access allowed, the notification is posted at once. It is
        // then cancelled and t removed, so the titled call below must reach it by polling.
        SharedPreferencesProvider.edit().putInt("t", 1).apply(context);
        bridge(activity).showUsagePermissionScreen();
        assertNotNull("stored and granted: back at once", usageNotification());
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        SharedPreferencesProvider.edit().remove("t").apply(context);

        bridge(activity).showUsagePermissionScreen("Title", "Message");
        await(() -> usageNotification() != null);

        // After the poll finds access allowed, the stored state reads 1 and the finishing
        // notification is posted.
        assertEquals(1, SdkStateHelper.getUsageAccessState(context));
        assertEquals("Usage access request finished", usageNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(usageNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Norratec"));
    }

    @Test
    public void withoutUsageAccessTheSettingsOpenAndThePollTimesOut() throws Exception {
        AdjoeActivity activity = open();
        usageAccess(AppOpsManager.MODE_IGNORED);
        List<Intent> started = new ArrayList<>();
        // The first two startActivity calls throw, so the requester falls back. It tries the
        // usage-access settings action, then the SubSettings component, then the security settings
        // screen, which succeeds.
        Context refusing = new ContextWrapper(activity) {
            @Override
            public void startActivity(Intent intent) {
                started.add(intent);
                if (started.size() < 3) {
                    throw new IllegalStateException("no such screen");
                }
            }
        };
        AdjoeUsageManagerCallback callback = new AdjoeUsageManagerCallback() {
            public void onUsagePermissionAccepted() { heard.add("accepted"); }
            public void onUsagePermissionError(AdjoeException exception) { heard.add(exception.getMessage()); }
        };

        // With access left ignored the poll ends without accepting, and the callback's only report
        // is the error message "timed out".
        new UsagePermissionRequester(callback, 1).requestPermission(refusing, null, null);

        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", started.get(0).getAction());
        assertEquals("com.android.settings.SubSettings", started.get(1).getComponent().getClassName());
        assertEquals("com.android.settings.Settings$SecuritySettingsActivity", started.get(2).getComponent().getClassName());
        await(() -> !heard.isEmpty());
        assertEquals(List.of("timed out"), heard);
    }
}
