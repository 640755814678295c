package app.attestation;

/**
 * Who the protection requests speak for: the stored uuid, the advertising id (raw and hashed),
 * the ids the requests send as application id and key, and the client name.
 */
public class UserIdentity {

    public final String uuid;
    public final String advertisingId;
    public final String advertisingIdHashed;
    public final String externalUserId;
    public final String clientUserId;
    public final String client;

    public UserIdentity(String uuid, String advertisingId, String advertisingIdHashed,
                        String externalUserId, String clientUserId, String client) {
        this.uuid = uuid;
        this.advertisingId = advertisingId;
        this.advertisingIdHashed = advertisingIdHashed;
        this.externalUserId = externalUserId;
        this.clientUserId = clientUserId;
        this.client = client;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getAdvertisingIdHashed() {
        return advertisingIdHashed;
    }

    public String getExternalUserId() {
        return externalUserId;
    }

    public String getClientUserId() {
        return clientUserId;
    }

    public String getClient() {
        return client;
    }
}
