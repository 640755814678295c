// Stand-in for Flutter's PluginRegistry (Flutter is not rebuilt here): where plugins register
// under their key.
package io.flutter.plugin.common;

public interface PluginRegistry {
    boolean hasPlugin(String pluginKey);

    Registrar registrarFor(String pluginKey);

    /** What a plugin gets when it registers. */
    interface Registrar {
    }

    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
