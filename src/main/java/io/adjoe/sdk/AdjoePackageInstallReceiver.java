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

    private static AdjoePackageInstallReceiver registered;

    public static synchronized void register(Context context) {
        if (registered == null) {
            registered = new AdjoePackageInstallReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            context.getApplicationContext().registerReceiver(registered, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventTracker.getInstance(context).uploadInstalledApps(context, true, false, true);
    }
}
