package app.video;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that VideoChromeClient drives: it plays the page's video and hands its custom
 * view to the client when the video goes fullscreen.
 */
public class MediaWebView extends WebView {

    public MediaWebView(Context context) {
        super(context);
    }
}
