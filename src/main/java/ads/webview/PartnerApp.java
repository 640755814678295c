/*
 * Holds one partner app's offer record and converts it to and from JSON. fromJson reads the same
 * keys that toJson writes, so renaming a key on one side breaks reading what the other side wrote.
 * After parsing, the setters change click, install, usage and reward state in place, and toJson
 * writes the current values back. The reward levels live in one list that the object owns and that
 * getRewardLevels hands out as it is.
 */
package ads.webview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A partner app as the offerwall store keeps it: how to report its click, the user's click and
 * view, its install and usage, and its reward levels.
 */
public class PartnerApp {
    private String packageName;
    private String clickUrl;
    private String creativeSetUuid;
    private String clickUuid;
    private String viewUuid;
    private String clickTarget;
    private String clickContext;
    private String clickMetadata;
    private long installClickTime;
    private boolean installed;
    private long usage;
    private long lastRewardTime;
    /**
     * Final, and filled only by fromJson; it stays empty when the JSON has no reward config.
     */
    private final List<RewardLevel> rewardLevels = new ArrayList<>();

    /** Reads the store's or the offerwall page's JSON form; usage and install state start empty. */
    static PartnerApp fromJson(JSONObject json) throws JSONException {
        PartnerApp app = new PartnerApp();
        // Only "AppID" is required, since getString throws when it is absent. Missing strings
        // become null, missing numbers 0 and a missing "Installed" false.
        app.packageName = json.getString("AppID");
        app.clickUrl = json.optString("ClickURL", null);
        app.creativeSetUuid = json.optString("CreativeSetUUID", null);
        app.clickUuid = json.optString("ClickUUID", null);
        app.viewUuid = json.optString("ViewUUID", null);
        app.clickTarget = json.optString("ClickTarget", null);
        app.clickContext = json.optString("ClickContext", null);
        app.clickMetadata = json.optString("ClickMetadata", null);
        app.installClickTime = json.optLong("InstallClickTime");
        app.installed = json.optBoolean("Installed");
        app.usage = json.optLong("Usage");
        app.lastRewardTime = json.optLong("LastRewardTime");
        JSONArray levels = json.optJSONArray("RewardConfig");
        // The null test sits in the loop condition, so an absent or non-array "RewardConfig"
        // yields an empty list instead of an error.
        for (int i = 0; levels != null && i < levels.length(); i++) {
            // A non-object entry, or a level missing a required key, throws and fails the whole
            // app, not just that level.
            app.rewardLevels.add(RewardLevel.fromJson(levels.getJSONObject(i)));
        }
        return app;
    }

    JSONObject toJson() throws JSONException {
        JSONArray levels = new JSONArray();
        for (RewardLevel level : rewardLevels) {
            levels.put(level.toJson());
        }
        // org.json drops keys whose value is null, so null strings are left out here and fromJson
        // reads them back as null.
        return new JSONObject().put("AppID", packageName).put("ClickURL", clickUrl)
                .put("CreativeSetUUID", creativeSetUuid).put("ClickUUID", clickUuid).put("ViewUUID", viewUuid)
                .put("ClickTarget", clickTarget).put("ClickContext", clickContext).put("ClickMetadata", clickMetadata)
                .put("InstallClickTime", installClickTime).put("Installed", installed).put("Usage", usage)
                .put("LastRewardTime", lastRewardTime).put("RewardConfig", levels);
    }

    /**
     * Returns the live list, so changes made by callers show up in the next toJson.
     */
    List<RewardLevel> getRewardLevels() {
        return rewardLevels;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getCreativeSetUuid() {
        return creativeSetUuid;
    }

    public String getClickUuid() {
        return clickUuid;
    }

    public void setClickUuid(String clickUuid) {
        this.clickUuid = clickUuid;
    }

    public String getViewUuid() {
        return viewUuid;
    }

    public void setViewUuid(String viewUuid) {
        this.viewUuid = viewUuid;
    }

    public String getClickTarget() {
        return clickTarget;
    }

    public String getClickContext() {
        return clickContext;
    }

    public String getClickMetadata() {
        return clickMetadata;
    }

    public void setInstallClickTime(long installClickTime) {
        this.installClickTime = installClickTime;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    boolean isInstalled() {
        return installed;
    }

    public long getUsage() {
        return usage;
    }

    public void setUsage(long usage) {
        this.usage = usage;
    }

    public long getLastRewardTime() {
        return lastRewardTime;
    }

    public void setLastRewardTime(long lastRewardTime) {
        this.lastRewardTime = lastRewardTime;
    }
}
