package io.adjoe.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ads.webview.EventTracker;

/**
 * Reports the installed apps when a package is added, so partner-app installs are credited.
 */
public class AdjoePackageInstallReceiver extends BroadcastReceiver {

    private static Context registeredWith;

    /** Registers the receiver once for the application. */
    public static synchronized void register(Context context) {
        Context application = context.getApplicationContext();
        if (registeredWith != application) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            application.registerReceiver(new AdjoePackageInstallReceiver(), filter);
            registeredWith = application;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventTracker.getInstance(context).uploadInstalledApps(context, true, false, true);
    }
}
