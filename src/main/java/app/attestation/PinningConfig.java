/*
 * Builds the OkHttp certificate pinner that ApiClient uses. Each SHA-256 public-key pin below is
 * bound to the one host given, and a connection to that host succeeds only if its chain matches at
 * least one pin.
 */
package app.attestation;

import okhttp3.CertificatePinner;

public class PinningConfig {

    public String host;

    public PinningConfig(String host) {
        this.host = host;
    }

    public CertificatePinner buildCertificatePinner() {
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        builder.add(host, "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=");
        builder.add(host, "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=");
        builder.add(host, "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=");
        builder.add(host, "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=");
        builder.add(host, "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=");
        return builder.build();
    }
}
