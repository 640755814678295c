package shared.app.sdk.config;

/**
 * The app's keys for outside services; placeholders until the real ones are filled in.
 */
public final class AppKeys {

    private AppKeys() {
    }

    public static String tapResearchToken() {
        return "TAP_RESEARCH_TOKEN_PLACEHOLDER";
    }

    public static String tapResearchPlacementId() {
        return "TAP_RESEARCH_PLACEMENT_ID_PLACEHOLDER";
    }
}
