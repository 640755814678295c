/*
 * Sets up the Flutter application: at startup it configures TapResearch with the app's token, and
 * it passes any plugin registry handed to registerWith on to SdkConfig and SdkEvents.
 */
package app.norratec.android;

import com.tapr.sdk.TapResearch;

import shared.app.sdk.config.AppKeys;
import shared.app.sdk.plugins.SdkConfig;
import shared.app.sdk.plugins.SdkEvents;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.firebasemessaging.FlutterFirebaseMessagingService;

public class Application
    extends FlutterApplication
    implements PluginRegistry.PluginRegistrantCallback {

    @Override
    public void registerWith(PluginRegistry registry) {
        SdkConfig.register(registry);
        SdkEvents.attach(registry);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes registerWith run for the engine that Firebase messaging starts in the background.
        FlutterFirebaseMessagingService.setPluginRegistrant(this);
        TapResearch.configure(AppKeys.tapResearchToken(), this);
    }
}
