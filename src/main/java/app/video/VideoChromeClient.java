/*
 * Shows web page video fullscreen over a host container and turns prefixed JavaScript prompts into
 * reflective calls on a bridge object. When the page requests a custom view, the frame is added
 * over the container and the orientation is locked. A VideoView inside the frame reports its
 * prepare, completion and error events to this client, so preparing hides the progress view and
 * completion leaves fullscreen. onHideCustomView reverses these steps and restores the orientation
 * captured by the constructor. While originalOrientation is still -2, as with the no-argument
 * constructor, orientation is never touched.
 */
package app.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoChromeClient extends WebChromeClient
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public View progressView;
    public FrameLayout fullscreen;
    public ViewGroup container;
    public MediaWebView webView;
    /**
     * Set only through setLoadingBackgroundColor; white doubles as "no color configured", so
     * onShowCustomView paints the fullscreen frame only when this differs from white.
     */
    public int loadingBackgroundColor = Color.WHITE;
    public boolean inFullscreen;
    public CustomViewCallback customViewCallback;
    public VideoView videoView;

    // -2 means no orientation was recorded
    public int originalOrientation = -2;
    /**
     * Held weakly so this client does not keep the activity alive; getActivity returns null once
     * it is collected or when no activity was given.
     */
    public WeakReference<Activity> activityRef;

    // JS bridge object
    public Object jsBridge;
    public String bridgePrefix;
    public boolean bridgeEnabled = false;

    // Fullscreen events listener
    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    /**
     * Called with true at the end of onShowCustomView and with false at the end of
     * onHideCustomView, only when a transition actually happens.
     */
    public FullscreenListener fullscreenListener;

    public void setFullscreenListener(FullscreenListener listener) {
        fullscreenListener = listener;
    }

    /**
     * Leaves every field at its default, so container must be assigned before onShowCustomView,
     * which calls addView on it without a null check.
     */
    public VideoChromeClient() {

    }


    public VideoChromeClient(Activity activity, ViewGroup container, View progressView, MediaWebView webView) {
        this.container = container;
        this.progressView = progressView;
        this.webView = webView;
        inFullscreen = false;

        activityRef = new WeakReference<Activity>(activity);

        if (activity != null) {
            originalOrientation = activity.getRequestedOrientation();
        }
    }

    /**
     * onJsPrompt dereferences both the prefix and the bridge object, so enabled should be true
     * only when both are non-null.
     */
    public void setJsBridge(Object object, String prefix, boolean enabled) {
        jsBridge = object;
        bridgePrefix = prefix;
        bridgeEnabled = enabled;
    }

    /**
     * Accepts strings Color.parseColor understands, such as "#FF0000"; on a parse failure the
     * progress view turns white but loadingBackgroundColor keeps its earlier value, and nothing
     * happens without a progress view.
     */
    public void setLoadingBackgroundColor(String hexColor) {
        if (progressView != null) {
            try {
                loadingBackgroundColor = Color.parseColor(hexColor);
                progressView.setBackgroundColor((Color.parseColor(hexColor)));
            } catch (Exception e) {
                progressView.setBackgroundColor((Color.WHITE));
            }
        }
    }

    public boolean isFullscreen() {
        return inFullscreen;
    }

    public Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * The return value tells the caller whether there was a fullscreen view to close.
     */
    public boolean exitFullscreen() {
        if (inFullscreen) {
            onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the progress view, which onPrepared hides later, and runs the page script each time
     * the view is requested; without a progress view the default is used.
     */
    @Override
    public View getVideoLoadingProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);

            if (webView != null) {
                webView.loadUrl("javascript:Pollfish.mobile.interface.playVideo();");
            }
            return progressView;
        }
        return super.getVideoLoadingProgressView();
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onHideCustomView();
    }

    /**
     * Returning false makes MediaPlayer call onCompletion next, which closes the fullscreen view.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onHideCustomView() {
        // Restores the orientation only when one was captured and only on API 18 or later,
        // matching the lock set in onShowCustomView.
        if (originalOrientation != -2) {
            Activity activity = getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity != null) {
                activity.setRequestedOrientation(originalOrientation);
            }
        }

        // Guards the teardown so a second call, such as completion followed by exitFullscreen,
        // does nothing.
        if (inFullscreen) {
            if (videoView != null) {
                // Stop the fullscreen video before leaving fullscreen
                videoView.pause();
                videoView.stopPlayback();
                videoView.suspend();
            }
            container.removeView(fullscreen);
            container.requestFocus();

            // Callbacks whose class name contains ".chromium." are not told the view was hidden;
            // all others are.
            if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
                customViewCallback.onCustomViewHidden();
            }

            // Cleared after the callback so the next onShowCustomView starts fresh; videoView is
            // not reset here.
            inFullscreen = false;
            fullscreen = null;
            customViewCallback = null;

            if (fullscreenListener != null) {
                fullscreenListener.onFullscreenChanged(false);
            }
        }
    }

    /**
     * Expects the prefix followed by JSON such as {"name":"ping","args":[1,"a"]}; a public method
     * named ping is invoked with ("1","a") and the prompt is confirmed with {"result":...}.
     * Returning true suppresses the dialog, while any failure or unmatched name returns false so
     * WebView shows its normal prompt.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (bridgeEnabled) {
            if (!TextUtils.isEmpty(message) && message.startsWith(bridgePrefix)) {
                try {
                    String rawJSON = message.substring(bridgePrefix.length());

                    JSONObject json = new JSONObject(rawJSON);

                    String methodName = json.getString("name");

                    Method[] methods = jsBridge.getClass().getMethods();

                    for (Method m : methods) {
                        // The first public method with a matching name wins regardless of
                        // parameter count; a count or type mismatch makes invoke throw
                        // IllegalArgumentException, which is caught and ends in false.
                        if (m.getName().equals(methodName) && m.getDeclaringClass() != Object.class) {
                            JSONArray jsonArgs = json.getJSONArray("args");
                            Object[] args = new Object[jsonArgs.length()];

                            for (int i = 0; i < jsonArgs.length(); i++) {
                                // Each argument is passed as its string form, so a number 1
                                // arrives as "1" and target parameters need to be String.
                                args[i] = jsonArgs.get(i).toString();
                            }
                            Object export = m.invoke(jsBridge, args);

                            JSONObject ret = new JSONObject();
                            // A null return value leaves the key out, so the prompt is confirmed
                            // with "{}".
                            ret.put("result", export);
                            result.confirm(ret.toString());
                            return true;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Ignore error
                } catch (IllegalAccessException e) {
                    // Ignore error
                } catch (InvocationTargetException e) {
                    // Ignore error
                } catch (JSONException e) {
                    // Ignore error
                }
            }
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Hides the progress view shown by getVideoLoadingProgressView once the video is ready.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores the requested orientation and handles the view like the two-argument form.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only FrameLayout views enter fullscreen; any other view is ignored and no state changes.
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            // Read before the frame is added and focused, since requestFocus below can change
            // which child holds focus.
            View focusedChild = frameLayout.getFocusedChild();

            inFullscreen = true;
            fullscreen = frameLayout;
            customViewCallback = callback;

            // Apply the configured background color, if one was set
            if (loadingBackgroundColor != Color.WHITE) {
                try {
                    fullscreen.setBackgroundColor(loadingBackgroundColor);
                } catch (Exception e) {
                    // Ignore
                }
            }

            // Match-parent size and bringToFront make the frame cover the container's other
            // children, and focus lets it receive key events.
            container.addView(fullscreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreen.setFocusable(true);
            fullscreen.setFocusableInTouchMode(true);
            fullscreen.bringToFront();
            fullscreen.requestFocus();

            if (originalOrientation != -2) {
                Activity activity = getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity != null) {
                    // SCREEN_ORIENTATION_LOCKED keeps the current orientation while the video
                    // shows; onHideCustomView restores the saved value.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
            }

            // Wiring this client as listener is what lets the end of a VideoView's playback close
            // fullscreen; any other focused child is only raised and focused.
            if (focusedChild instanceof VideoView) {
                videoView = (VideoView) focusedChild;

                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            } else {
                if (focusedChild != null) {
                    // Bring the focused child to the top
                    focusedChild.bringToFront();
                    focusedChild.requestFocus();
                }

                if (webView != null && webView.getSettings().getJavaScriptEnabled()) {
                    if (focusedChild instanceof SurfaceView) {
                    }
                }
            }

            if (fullscreenListener != null) {
                fullscreenListener.onFullscreenChanged(true);
            }
        }
    }
}
