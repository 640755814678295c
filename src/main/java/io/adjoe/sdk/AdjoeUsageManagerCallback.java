/*
 * Told that usage access was accepted, or given the error that prevented it.
 */
package io.adjoe.sdk;

public interface AdjoeUsageManagerCallback {
    void onUsagePermissionAccepted();

    void onUsagePermissionError(AdjoeException exception);
}
