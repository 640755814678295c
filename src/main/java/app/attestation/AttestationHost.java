package app.attestation;

/**
 * Holds the listener that attestation task listeners report to.
 */
public class AttestationHost {

    public final ProtectionManager.ResultCallback listener;

    public AttestationHost(ProtectionManager.ResultCallback listener) {
        this.listener = listener;
    }

    public static ProtectionManager.ResultCallback getListener(AttestationHost host) {
        return host.listener;
    }
}
