/*
 * Tests VideoChromeClient against a real Activity, a container that receives fullscreen views, and
 * a progress view. setUp locks the orientation to portrait, so a test can check that leaving
 * fullscreen restores it, and it records each fullscreen change the client reports. The prompt
 * tests cover the JavaScript bridge: a prompt message made of the configured prefix and a JSON
 * object naming a public method of Bridge and its arguments.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoChromeClientTest {
    private Activity activity;
    private FrameLayout container;
    private View progress;
    private VideoChromeClient client;
    private final List<Boolean> fullscreenChanges = new ArrayList<>();

    /**
     * The number 1 in the first prompt test reaches join's String parameter as "1", which gives
     * "a-1".
     */
    public static class Bridge {
        public String join(String a, String b) {
            return a + "-" + b;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        container = new FrameLayout(activity);
        progress = new View(activity);
        client = new VideoChromeClient(activity, container, progress, new MediaWebView(activity));
        client.setFullscreenListener(fullscreenChanges::add);
    }

    private static JsPromptResult promptResult() {
        // The result's receiver does nothing; the tests read the answer back through
        // getStringResult.
        return new JsPromptResult(result -> { });
    }

    @Test
    public void bridgePromptCallsTheNamedMethod() {
        client.setJsBridge(new Bridge(), "bridge:", true);
        JsPromptResult result = promptResult();

        // A handled prompt returns true, and the method's return value comes back as JSON under
        // "result".
        assertTrue(client.onJsPrompt(null, "https://x", "bridge:{\"name\":\"join\",\"args\":[\"a\",1]}", "", result));
        assertEquals("{\"result\":\"a-1\"}", result.getStringResult());
    }

    @Test
    public void otherPromptsAreNotHandled() {
        client.setJsBridge(new Bridge(), "bridge:", true);
        // A message without the prefix, an unknown method name and a body that is not JSON are
        // each left unhandled.
        assertFalse(client.onJsPrompt(null, "u", "hello", "", promptResult()));
        assertFalse(client.onJsPrompt(null, "u", "bridge:{\"name\":\"missing\",\"args\":[]}", "", promptResult()));
        assertFalse(client.onJsPrompt(null, "u", "bridge:not json", "", promptResult()));

        // With the last argument set to false, even a valid bridge call is not handled.
        client.setJsBridge(new Bridge(), "bridge:", false);
        assertFalse(client.onJsPrompt(null, "u", "bridge:{\"name\":\"join\",\"args\":[\"a\",\"b\"]}", "", promptResult()));
    }

    @Test
    public void fullscreenAddsTheViewAndLeavingRestoresIt() {
        FrameLayout custom = new FrameLayout(activity);
        List<String> hidden = new ArrayList<>();
        WebChromeClient.CustomViewCallback callback = () -> hidden.add("hidden");

        // Showing a FrameLayout adds it to the container, marks the client fullscreen and locks
        // the orientation.
        client.onShowCustomView(custom, callback);
        assertTrue(client.isFullscreen());
        assertSame(custom, container.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        // Completion leaves fullscreen: the view is removed, portrait is restored, the callback
        // runs once, and the listener sees true and then false. A second exit then returns false.
        client.onCompletion(null);
        assertFalse(client.isFullscreen());
        assertEquals(0, container.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(List.of("hidden"), hidden);
        assertEquals(List.of(true, false), fullscreenChanges);
        assertFalse(client.exitFullscreen());
    }

    @Test
    public void onlyAFrameLayoutGoesFullscreen() {
        // A view that is not a FrameLayout is ignored, and the listener is not called.
        client.onShowCustomView(new View(activity), null);
        assertFalse(client.isFullscreen());
        assertEquals(0, container.getChildCount());
        assertTrue(fullscreenChanges.isEmpty());
    }

    @Test
    public void loadingViewShowsAndHides() {
        // Asking for the progress view makes it visible, and onPrepared hides it again.
        progress.setVisibility(View.GONE);
        assertSame(progress, client.getVideoLoadingProgressView());
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPrepared(null);
        assertEquals(View.GONE, progress.getVisibility());

        // A client built with no arguments has no progress view to return.
        assertNull(new VideoChromeClient().getVideoLoadingProgressView());
    }
}
