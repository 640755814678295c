/*
 * Forwards a failed Play services task to the AttestationHost's listener when it has one; with
 * none, the exception is dropped.
 */
package app.attestation;

import com.google.android.gms.tasks.OnFailureListener;

public class FailureListener implements OnFailureListener {

    public final AttestationHost callback;

    public FailureListener(final AttestationHost callback) {
        this.callback = callback;
    }


    @Override
    public void onFailure(Exception e) {
        if (AttestationHost.getListener(callback) != null) {
            AttestationHost.getListener(callback).onError(e);
        }
    }
}
