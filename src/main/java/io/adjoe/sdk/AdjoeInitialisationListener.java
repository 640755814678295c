/*
 * Told when SDK init finishes, or given the exception that stopped it.
 */
package io.adjoe.sdk;

public interface AdjoeInitialisationListener {
    void onInitialisationFinished();

    void onInitialisationError(Exception exception);
}
