package ads.webview;

import android.content.Context;
import android.webkit.WebSettings;

import io.adjoe.sdk.SharedPreferencesProvider;

/**
 * Keeps the device's stored WebView user agent ("d") current; it changes when the WebView is
 * updated.
 */
public final class ConfigUpdateTask extends ContextTask<Object> {

    public ConfigUpdateTask(String name) {
        super(name);
    }

    @Override
    public Object work(Context context) {
        try {
            SharedPreferencesProvider.edit().putString("d", WebSettings.getDefaultUserAgent(context)).apply(context);
        } catch (Exception ignored) {
            // no WebView on this device: nothing to store
        }
        return null;
    }
}
