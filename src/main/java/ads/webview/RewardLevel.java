/*
 * Parses one reward level from JSON and writes it back under the same keys, with the reward stored
 * as "Coins"; equality covers all five fields.
 */
package ads.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A partner app's reward level: reached after the given seconds of use, it pays its reward; past
 * the last level each further unit of seconds pays the reward again.
 */
public class RewardLevel {
    public final int level;
    public final String name;
    public final long seconds;
    public final long unit;
    public final long reward;

    public RewardLevel(int level, String name, long seconds, long unit, long reward) {
        this.level = level;
        this.name = name;
        this.seconds = seconds;
        this.unit = unit;
        this.reward = reward;
    }

    static RewardLevel fromJson(JSONObject json) throws JSONException {
        long seconds = json.getLong("Seconds");
        // Name defaults to "Level " plus the level, so level 3 gives "Level 3". Unit defaults to
        // seconds, so {"Level":2,"Seconds":600,"Coins":50} gives unit 600.
        return new RewardLevel(json.getInt("Level"), json.optString("Name", "Level " + json.getInt("Level")),
                seconds, json.optLong("Unit", seconds), json.getLong("Coins"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("Level", level).put("Name", name).put("Seconds", seconds)
                .put("Unit", unit).put("Coins", reward);
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public long getUnit() {
        return unit;
    }

    public long getReward() {
        return reward;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RewardLevel)) {
            return false;
        }
        RewardLevel that = (RewardLevel) o;
        return level == that.level && seconds == that.seconds && unit == that.unit && reward == that.reward
                && (name == null ? that.name == null : name.equals(that.name));
    }

    @Override
    public int hashCode() {
        // Uses only level and seconds, which equal objects always share, so it stays consistent
        // with equals; seconds is folded by XOR of its two 32-bit halves.
        return 31 * level + (int) (seconds ^ (seconds >>> 32));
    }

    @Override
    public String toString() {
        // Leaves out unit, so two levels that differ only in unit print alike.
        return "RewardLevel{" + level + ", " + name + ", " + seconds + "s, " + reward + "}";
    }
}
