/*
 * Relays the outcome of the usage permission request to the bridge's activity. On acceptance it
 * first reads the stored usage access state, then returns to the activity marked as accepted. On
 * an error it returns to the activity marked as not accepted.
 */
package ads.webview;

import io.adjoe.sdk.AdjoeException;
import io.adjoe.sdk.AdjoeUsageManagerCallback;

public class UsageCallbackRelay implements AdjoeUsageManagerCallback {
	public final OfferwallBridge owner;

	public UsageCallbackRelay(OfferwallBridge offerwallBridge) {
		owner = offerwallBridge;
	}

	@Override
	public void onUsagePermissionAccepted() {
		SdkStateHelper.getUsageAccessState(OfferwallBridge.getActivity(owner));

		UsagePermissionRequester.openUsageSettings(OfferwallBridge.getActivity(owner), true);
	}

	@Override
	public void onUsagePermissionError(AdjoeException adjoeException) {
		UsagePermissionRequester.openUsageSettings(OfferwallBridge.getActivity(owner), false);
	}
}
