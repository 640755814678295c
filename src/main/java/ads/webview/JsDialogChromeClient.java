/*
 * Suppresses JavaScript alert, confirm and prompt dialogs in a WebView. Each callback records the
 * dialog's text in the owning bridge's event log and cancels the pending result, so the page's
 * script carries on as if the user dismissed the dialog. Returning true keeps the WebView from
 * showing a dialog of its own.
 */
package ads.webview;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ads.webview.WebViewService.WebViewBridge;

public class JsDialogChromeClient extends WebChromeClient {
    /**
     * Bridge that receives every logged dialog event; it is set once, in the constructor.
     */
    public final WebViewBridge owner;

    public JsDialogChromeClient(WebViewBridge webViewBridge) {
        this.owner = webViewBridge;
    }

    // JavaScript dialogs are logged and dismissed without being shown
    @Override // android.webkit.WebChromeClient
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        WebViewBridge.logEvent(this.owner, "onJsAlert", view, url, new Object[]{message});
        result.cancel();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        WebViewBridge.logEvent(this.owner, "onJsConfirm", view, url, new Object[]{message});
        result.cancel();
        return true;
    }

    @Override // android.webkit.WebChromeClient
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The prompt's default value is logged along with its message; once cancelled, the
        // script's prompt() call returns null.
        WebViewBridge.logEvent(this.owner, "onJsPrompt", view, url, new Object[]{message, defaultValue});
        result.cancel();
        return true;
    }
}
