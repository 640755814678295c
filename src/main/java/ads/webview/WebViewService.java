package ads.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads tracking links, each in a hidden WebView of its own with PageWebViewClient and
 * JsDialogChromeClient. A link ends when it leads outside (openUrl: the Callback hears the url,
 * which is opened outside) or fails (reportError: the Callback hears the error).
 */
public final class WebViewService {

    private static final WebViewService INSTANCE = new WebViewService();

    /** The links being loaded. */
    private final List<String> queue = new ArrayList<>();

    private WebViewService() {
    }

    public static WebViewService getInstance() {
        return INSTANCE;
    }

    public List<String> getQueue() {
        return queue;
    }

    public interface Callback {
        void onSuccess(String result);

        void onError(String result);
    }

    public enum NavigationMode {
        AUTO,
        VIEW,
        CLICK;

        public static String typeName(NavigationMode mode) {
            return mode == null ? null : mode.name().toLowerCase(Locale.ROOT);
        }
    }

    public static void openTrackingLink(final String link, final FrameLayout container, String packageName,
                                        String clickTarget, String clickContext, String clickMetadata,
                                        NavigationMode mode, Callback callback) {
        final WebViewBridge bridge = new WebViewBridge(link, container, mode, callback);
        synchronized (INSTANCE.queue) {
            INSTANCE.queue.add(link);
        }
        new Handler(Looper.getMainLooper()).post(bridge::load);
    }

    /** One tracking link being loaded, with what happened to it. */
    public static final class WebViewBridge {
        private final String link;
        private final FrameLayout container;
        private final NavigationMode mode;
        private final Callback callback;
        private final List<String> actionLog = new ArrayList<>();
        private WebView webView;
        private int retryCount;
        private int redirectCount;
        private boolean done;

        WebViewBridge(String link, FrameLayout container, NavigationMode mode, Callback callback) {
            this.link = link;
            this.container = container;
            this.mode = mode;
            this.callback = callback;
        }

        void load() {
            webView = new WebView(container.getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new PageWebViewClient(this));
            webView.setWebChromeClient(new JsDialogChromeClient(this));
            webView.setVisibility(View.INVISIBLE);
            container.addView(webView, new FrameLayout.LayoutParams(1, 1));
            webView.loadUrl(link);
        }

        private boolean drop() {
            if (webView == null) {
                return false;
            }
            container.removeView(webView);
            webView.destroy();
            webView = null;
            return true;
        }

        private void finish(boolean success, String result) {
            if (done) {
                return;
            }
            done = true;
            synchronized (INSTANCE.queue) {
                INSTANCE.queue.remove(link);
            }
            drop();
            if (callback != null) {
                if (success) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }
            }
        }

        public static void logEvent(WebViewBridge bridge, String event, WebView view, String url, Object[] args) {
            if ("shouldOverrideUrlLoading".equals(event)) {
                bridge.redirectCount++;
            }
            StringBuilder entry = new StringBuilder(event).append(' ').append(url);
            for (Object arg : args) {
                entry.append(' ').append(arg);
            }
            bridge.actionLog.add(entry.toString());
        }

        public static NavigationMode getNavigationMode(WebViewBridge bridge) {
            return bridge.mode;
        }

        /** Only a click may lead the user out of the tracking chain at once. */
        public static boolean isOutsideAllowed(WebViewBridge bridge) {
            return bridge.mode == NavigationMode.CLICK;
        }

        /** The link led outside: open it there (a store or browser) and end with its url. */
        public static void openUrl(WebViewBridge bridge, String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bridge.container.getContext().startActivity(intent);
            } catch (Exception ignored) {
                // nothing on this device opens it; the url is still the link's result
            }
            bridge.finish(true, url);
        }

        public static void reportError(WebViewBridge bridge, int errorCode, String url) {
            bridge.finish(false, "error " + errorCode + " " + url);
        }

        public static WebView getWebView(WebViewBridge bridge) {
            return bridge.webView;
        }

        public static int getRetryCount(WebViewBridge bridge) {
            return bridge.retryCount;
        }

        public static List<String> getActionLog(WebViewBridge bridge) {
            return bridge.actionLog;
        }

        public static int getRedirectCount(WebViewBridge bridge) {
            return bridge.redirectCount;
        }

        /** Drops the WebView, which can't be used again (e.g. after its renderer is gone). */
        public static void resetWebView(WebViewBridge bridge) {
            if (bridge.drop()) {
                bridge.retryCount++;
            }
        }
    }
}
