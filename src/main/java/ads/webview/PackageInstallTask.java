/*
 * Background task that registers the package-install receiver. On API 26 and above with user data
 * present, it also starts tracking when the helper says installs should be reported. Any exception
 * is swallowed, and the result is always null.
 */
package ads.webview;

import android.content.Context;
import android.os.Build;

import io.adjoe.sdk.AdjoePackageInstallReceiver;

public final class PackageInstallTask extends ContextTask<Object> {
    public PackageInstallTask(String name)
    {
        super(name);
    }
    
    @Override
    public Object work(final Context context)
    {
        try {
            AdjoePackageInstallReceiver.register(context);
            
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                SdkStateHelper.hasUserData(context))
            {
                if (SdkStateHelper.shouldReportInstall(context)) {
                    SdkStateHelper.OfferwallStore.startTracking(context);
                }
            }
            
        } catch (final Exception ignore) {}
        return null;
    }
}
