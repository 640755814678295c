/*
 * Orders usage stats by last-used time, newest first, by comparing o2 against o1.
 */
package ads.webview;

import android.app.usage.UsageStats;

import java.util.Comparator;

public final class LastUsedComparator implements Comparator<UsageStats>
{
    @Override
    public int compare(UsageStats o1, UsageStats o2)
    {
        return Long.valueOf(o2.getLastTimeUsed()).compareTo(Long.valueOf(o1.getLastTimeUsed()));
    }
}
