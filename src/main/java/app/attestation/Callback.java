package app.attestation;

/**
 * The OkHttp callback that ApiClient.send hands to enqueue.
 */
public interface Callback extends okhttp3.Callback {
}
