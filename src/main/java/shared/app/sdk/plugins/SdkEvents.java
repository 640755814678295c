package shared.app.sdk.plugins;

import io.flutter.plugin.common.PluginRegistry;

/**
 * The app's event plugin; registers itself in a plugin registry once, as Flutter plugins do.
 */
public final class SdkEvents {
    public static final String KEY = "shared.app.sdk.plugins.SdkEvents";

    private SdkEvents() {
    }

    public static void attach(PluginRegistry registry) {
        if (!registry.hasPlugin(KEY)) {
            registry.registrarFor(KEY);
        }
    }
}
