/*
 * Turns an initialisation result into the owning task's usage callback: success reports the
 * permission as accepted, and a failure is wrapped in an AdjoeException with the original
 * exception as its cause.
 */
package ads.webview;

import io.adjoe.sdk.AdjoeException;
import io.adjoe.sdk.AdjoeInitialisationListener;

public class UsageInitListener implements AdjoeInitialisationListener {
	public final UsagePermissionTask task;

	public UsageInitListener(UsagePermissionTask usagePermissionTask) {
		task = usagePermissionTask;
	}

	@Override
	public void onInitialisationFinished() {
		task.callback.onUsagePermissionAccepted();
	}

	@Override
	public void onInitialisationError(Exception exception) {
		task.callback.onUsagePermissionError(new AdjoeException("could not save usage permission allowed state", exception));
	}
}
