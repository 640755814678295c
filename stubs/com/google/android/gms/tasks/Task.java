// Stand-in for Google Play services' Task (a device service, not rebuilt here): a result that
// completes once, with the listeners the project adds.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners run on the thread that calls complete() or that adds them after completion, unlike
 * Play services, which runs these listeners on the main thread; isCanceled() here is always false.
 */
public class Task<T> {
    private boolean complete;
    private T result;
    private Exception error;
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public synchronized boolean isComplete() {
        return complete;
    }

    public boolean isCanceled() {
        return false;
    }

    public synchronized boolean isSuccessful() {
        return complete && error == null;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (error == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (error != null) {
            listener.onFailure(error);
        }
        return this;
    }

    /** Completes the task with a result or an error, and tells the listeners. */
    public void complete(T value, Exception failure) {
        synchronized (this) {
            complete = true;
            result = value;
            error = failure;
        }
        if (failure == null) {
            for (OnSuccessListener<? super T> listener : successListeners) {
                listener.onSuccess(value);
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                listener.onFailure(failure);
            }
        }
    }
}
