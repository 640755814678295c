/*
 * Runs on the UI thread and hands a tracking-link result to the page by calling
 * document.onTrackingLinkLoaded, if the page defines it.
 */
package ads.webview;

import org.json.JSONObject;

public class TrackingLinkTask implements Runnable {
    public final String message;
    public final OfferwallBridge.TrackingCallback callback;

    public TrackingLinkTask(OfferwallBridge.TrackingCallback trackingCallback, String message) {
        this.callback = trackingCallback;
        this.message = message;
    }

    @Override
    public void run() {
        // the message is passed as a quoted JavaScript string literal
        String script = "document.onTrackingLinkLoaded && document.onTrackingLinkLoaded(" + JSONObject.quote(String.valueOf(this.message)) + ");";
        // String.valueOf turns a null message into the text "null" before quoting.
        OfferwallBridge.getActivity(this.callback.bridge).runScript(script);
    }
}
