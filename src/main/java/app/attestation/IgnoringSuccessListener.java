/*
 * Success listener for a Void task that does nothing; the host argument is not stored.
 */
package app.attestation;

import com.google.android.gms.tasks.OnSuccessListener;

public class IgnoringSuccessListener implements OnSuccessListener<Void> {

    public IgnoringSuccessListener(AttestationHost host) {

    }
    @Override
    public void onSuccess(Void aVoid) {
        // nothing to do on success
    }
}
