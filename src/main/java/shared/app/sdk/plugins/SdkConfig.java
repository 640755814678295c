package shared.app.sdk.plugins;

import io.flutter.plugin.common.PluginRegistry;

/**
 * The app's config plugin; registers itself in a plugin registry once, as Flutter plugins do.
 */
public final class SdkConfig {
    public static final String KEY = "shared.app.sdk.plugins.SdkConfig";

    private SdkConfig() {
    }

    public static void register(PluginRegistry registry) {
        if (!registry.hasPlugin(KEY)) {
            registry.registrarFor(KEY);
        }
    }
}
