/*
 * Sorts usage stats by last use, newest first: 200 sorts before 100.
 */
package ads.webview;

import android.app.usage.UsageStats;

import java.util.Comparator;

public final class UsageStatsComparator implements Comparator<UsageStats> {
    @Override
    public int compare(UsageStats first, UsageStats second) {
        return Long.valueOf(second.getLastTimeUsed()).compareTo(first.getLastTimeUsed());
    }
}
