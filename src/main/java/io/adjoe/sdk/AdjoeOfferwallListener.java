/*
 * Told, with a type string, when the offerwall screen is closed.
 */
package io.adjoe.sdk;

public interface AdjoeOfferwallListener {
    void onOfferwallClosed(String type);
}
