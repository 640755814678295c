// Stand-in for the Flutter Firebase messaging plugin's service (Firebase is not rebuilt here):
// it keeps the registrant, and when its background isolate starts it lets the registrant
// register the plugins, as the real service does.
package io.flutter.plugins.firebasemessaging;

import io.flutter.plugin.common.PluginRegistry;

public class FlutterFirebaseMessagingService {
    private static PluginRegistry.PluginRegistrantCallback registrant;

    public static void setPluginRegistrant(PluginRegistry.PluginRegistrantCallback callback) {
        registrant = callback;
    }

    /** The background isolate starts with this registry. */
    public static void startBackgroundIsolate(PluginRegistry registry) {
        if (registrant != null) {
            registrant.registerWith(registry);
        }
    }
}
