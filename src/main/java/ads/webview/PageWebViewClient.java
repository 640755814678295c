/*
 * Routes a WebView's navigation and load failures to its owning bridge. A clicked link either
 * stays in the WebView or goes to the bridge's openUrl, after an http-to-https rewrite where the
 * host blocks cleartext. The resource, HTTP and SSL error callbacks all funnel into the int-coded
 * onReceivedError. That method opens market links, retries blocked cleartext over https, or
 * reports the code. When the renderer dies, a crash report with the bridge's navigation state is
 * sent, the error is reported and the bridge resets its WebView.
 */
package ads.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.internal.Objects;

import ads.webview.WebViewService.NavigationMode;
import ads.webview.WebViewService.WebViewBridge;

public class PageWebViewClient extends WebViewClient {
    /**
     * Bridge whose navigation mode, event log, error reporting and WebView every callback here
     * reads or drives.
     */
    public final WebViewBridge owner;

    public PageWebViewClient(WebViewBridge owner) {
        this.owner = owner;
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebViewBridge.logEvent(this.owner, "shouldOverrideUrlLoading", view, url, new Object[0]);
        try {
            // Returning false lets the WebView load the link itself, which happens only in AUTO or
            // VIEW mode with outside navigation not allowed; any other combination hands the link
            // to the bridge.
            if ((WebViewBridge.getNavigationMode(this.owner) == NavigationMode.AUTO || WebViewBridge.getNavigationMode(this.owner) == NavigationMode.VIEW) && !WebViewBridge.isOutsideAllowed(this.owner)) {
                return false;
            }
            Uri uri = Uri.parse(url);
            // Cleartext traffic is blocked for this host, so switch the link to https
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && "http".equals(uri.getScheme()) && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.getHost())) {
                url = uri.buildUpon().scheme("https").toString();
            }
            WebViewBridge.openUrl(this.owner, url);
            return true;
        } catch (Exception e) {
            // A parse or openUrl failure still returns true, so the WebView never loads a link
            // that was meant to leave it.
            return true;
        }
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based callback delegates to the string overload, so both API paths share one
        // navigation rule.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override // android.webkit.WebViewClient
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Converted to the legacy int-coded overload so that every error is handled in one place.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView view, int errorCode, String description, String url) {
        // Each error is logged with its description and code before any branch is taken.
        WebViewBridge.logEvent(this.owner, "onReceivedError", view, url, new Object[]{description, Integer.valueOf(errorCode)});
        try {
            Uri uri = Uri.parse(url);
            // Unsupported schemes other than market are neither opened nor reported.
            if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                // Unsupported scheme: market links are opened outside the WebView
                if ("market".equals(uri.getScheme())) {
                    WebViewBridge.openUrl(this.owner, url);
                }
            } else if (errorCode == ERROR_UNKNOWN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && "http".equals(uri.getScheme()) && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.getHost())) {
                // Retry a blocked cleartext link over https
                String httpsUrl = uri.buildUpon().scheme("https").toString();
                // The retry goes through the same navigation rule; where that rule leaves the link
                // to the WebView, the WebView loads it.
                if (!shouldOverrideUrlLoading(view, httpsUrl)) {
                    view.loadUrl(httpsUrl);
                }
            } else {
                // Everything else is reported with its code and url, for example a 404 from
                // onReceivedHttpError or an SSL handshake failure.
                WebViewBridge.reportError(this.owner, errorCode, url);
            }
        } catch (Exception e) {
        }
    }

    @Override // android.webkit.WebViewClient
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // The HTTP status, such as 404, becomes the error code and the reason phrase becomes the
        // description. Status codes are positive, so they never match the negative ERROR_
        // constants tested in the int-coded handler.
        onReceivedError(view, response.getStatusCode(), response.getReasonPhrase(), request.getUrl().toString());
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The load is cancelled, never allowed past the error. SSL errors are reported like other
        // load errors.
        handler.cancel();
        // ERROR_FAILED_SSL_HANDSHAKE is not one of the special-cased codes, so unless something
        // throws, this ends in reportError.
        onReceivedError(view, ERROR_FAILED_SSL_HANDSHAKE, error.toString(), error.getUrl());
    }

    @Override // android.webkit.WebViewClient
    @TargetApi(Build.VERSION_CODES.O)
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The log records whether the renderer crashed and the priority it had when it exited.
        WebViewBridge.logEvent(this.owner, "onRenderProcessGone", view, view.getUrl(), new Object[]{Boolean.valueOf(detail.didCrash()), Integer.valueOf(detail.rendererPriorityAtExit())});
        try {
            CrashReport crashReport = CrashReport.create("webview");
            crashReport.setMessage("WebView crash because render process is gone");
            crashReport.putExtra("RendererPriority", String.valueOf(detail.rendererPriorityAtExit()));
            crashReport.putExtra("DidCrash", String.valueOf(detail.didCrash()));
            // These two entries show whether the bridge still holds a WebView and whether it is
            // the same instance that lost its renderer.
            crashReport.putExtra("WebViewIsNull", String.valueOf(WebViewBridge.getWebView(this.owner) == null));
            crashReport.putExtra("WebViewInstancesEqual", String.valueOf(Objects.equal(WebViewBridge.getWebView(this.owner), view)));
            Context context = view.getContext();
            // Best effort: if the package is not installed, getPackageInfo throws and the value
            // stays "unknown".
            String chromeVersion = "unknown";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.android.chrome", 0);
                if (packageInfo != null) {
                    chromeVersion = packageInfo.versionName;
                }
            } catch (Exception ignored) {
            }
            crashReport.putExtra("ChromeVersion", chromeVersion);
            crashReport.putExtra("Component", "TLL");
            crashReport.putExtra("Type", String.valueOf(NavigationMode.typeName(WebViewBridge.getNavigationMode(this.owner))));
            crashReport.putExtra("Retries", String.valueOf(WebViewBridge.getRetryCount(this.owner)));
            crashReport.putExtra("ActionLog", WebViewBridge.getActionLog(this.owner).toString());
            crashReport.putExtra("Redirects", String.valueOf(WebViewBridge.getRedirectCount(this.owner)));
            // The report also carries the bridge's navigation type, retry and redirect counts, its
            // action log and the service-wide queue.
            crashReport.putExtra("Queue", WebViewService.getInstance().getQueue().toString());
            crashReport.addDeviceInfo(view.getContext());
            crashReport.addThreadInfo();
            crashReport.addProcessInfo();
            // A fresh Throwable captures the current stack trace rather than any real exception.
            crashReport.setThrowable(new Throwable());
            crashReport.send(view.getContext());
            String url = view.getUrl();
            // The reported code differs depending on whether the renderer crashed or exited
            // without a crash.
            WebViewBridge.reportError(this.owner, detail.didCrash() ? 181472784 : 181472785, url);
            // Resetting happens only after the report and error are sent, so they still see the
            // old WebView state.
            WebViewBridge.resetWebView(this.owner);
            // True tells the WebView the app handled the renderer's loss, so the app process keeps
            // running.
            return true;
        } catch (Exception e) {
            // If reporting or the reset throws, false is returned, and Android then terminates the
            // app process.
            return false;
        }
    }
}
