// Stand-in for Google Play services' OnSuccessListener (a device service, not rebuilt here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
