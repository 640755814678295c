package io.adjoe.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ads.webview.OfferwallBridge;
import ads.webview.SdkStateHelper;
import ads.webview.WebViewService;

import java.io.File;

/**
 * The offerwall screen: the page of the downloaded bundle (index.html in the bundle directory)
 * in a WebView, with OfferwallBridge as its JavaScript interface "Android".
 */
public class AdjoeActivity extends Activity {

    /** The view a Snackbar attaches to. */
    public View snackbarView;
    public WebView webView;
    public FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(new OfferwallBridge(this), "Android");
        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
        snackbarView = container;
        File page = new File(SdkStateHelper.OfferwallStore.getBundleDirectory(this), "index.html");
        webView.loadUrl(Uri.fromFile(page).toString());
    }

    /** Loads a tracking link in a WebView of its own; the callback hears where it led. */
    public void openTrackingLink(String link, String packageName, String clickTarget, String clickContext, String clickMetadata,
                                 WebViewService.NavigationMode mode, WebViewService.Callback callback) {
        WebViewService.openTrackingLink(link, container, packageName, clickTarget, clickContext, clickMetadata, mode, callback);
    }

    /** Runs script in the offerwall page. */
    public void runScript(String script) {
        webView.evaluateJavascript(script, null);
    }
}
