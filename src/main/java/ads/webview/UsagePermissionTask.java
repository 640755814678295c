/*
 * Task that, when run with a Context, saves the usage-permission dialog's title and message
 * through SdkStateHelper. A UsageInitListener bound to this task is passed along only when a
 * callback exists; otherwise the listener argument is null.
 */
package ads.webview;

import android.content.Context;

import io.adjoe.sdk.AdjoeException;
import io.adjoe.sdk.AdjoeUsageManagerCallback;

public final class UsagePermissionTask extends ContextTask<Object> {
    public final AdjoeUsageManagerCallback callback;
    public final String title;
    public final String message;

    public UsagePermissionTask(String taskName, AdjoeUsageManagerCallback callback, String title, String message) {
        super(taskName);
        this.callback = callback;
        this.title = title;
        this.message = message;
    }

    @Override // ads.webview.ContextTask
    public Object work(Context context) {
        try {
            if (this.callback != null) {
                SdkStateHelper.saveUsagePermissionState(context, this.title, this.message, new UsageInitListener(this));
            } else {
                SdkStateHelper.saveUsagePermissionState(context, this.title, this.message, null);
            }
        } catch (Exception e) {
            // A failed save reaches the caller as an AdjoeException through the callback; without
            // a callback, the failure is silently dropped.
            if (this.callback != null) {
                this.callback.onUsagePermissionError(new AdjoeException("could not save usage permission allowed state"));
            }
        }
        // The task yields no result value, so outcomes reach the caller only through the listener
        // or the callback.
        return null;
    }
}
