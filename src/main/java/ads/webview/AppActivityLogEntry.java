/*
 * Value object for one app session: a package name, start and stop times, and two flags. Ordering
 * uses the start time alone, so entries sort in time order. Equality and hashing use the package
 * name and start but ignore stop and the flags, so an entry's stop can change in place without
 * changing its hash.
 */
package ads.webview;

public class AppActivityLogEntry implements Comparable
{
    
    public String packageName;
    public long   start;
    public long   stop;
    public boolean partnerApp;
    public boolean sending;
    
    public AppActivityLogEntry()
    {
    
    }
    
    public AppActivityLogEntry(String packageName, long start, long stop)
    {
        this.packageName = packageName;
        this.start = start;
        this.stop = stop;
    }
    
    @Override
    public int compareTo(Object o)
    {
        // A null argument returns 1, which places this entry after null.
        if (null == o) {
            return 1;
        }
        // Orders by start alone, so entries of different packages with equal starts compare as 0.
        return Long.valueOf(start).compareTo(((AppActivityLogEntry) o).start);
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals an AppActivityLogEntry.
        if (null == o || AppActivityLogEntry.class != o.getClass()) { return false; }
        
        AppActivityLogEntry that = (AppActivityLogEntry) o;
        
        if (start != that.start) { return false; }
        return null != packageName ? packageName.equals(that.packageName) : null == that.packageName;
        
    }
    
    @Override
    public int hashCode()
    {
        int result = (null != packageName ? packageName.hashCode() : 0);
        // Folds the 64-bit start into 32 bits by XOR of its high and low halves, as Long.hashCode
        // does, then mixes it with the package hash using the usual multiplier 31.
        result = 31 * result + (int) (start ^ (start >>> 32));
        return result;
    }
    
    public boolean isPartnerApp()
    {
        return partnerApp;
    }
    
    public boolean isSending()
    {
        return sending;
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }

    public void setStop(long stop)
    {
        this.stop = stop;
    }

    public void setStart(long start) {
        this.start = start;
    }
    
    public void setSending(boolean sending)
    {
        this.sending = sending;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    public void setPartnerApp(boolean partnerApp)
    {
        this.partnerApp = partnerApp;
    }
    
    @Override
    public String toString()
    {
        return "AppActivityLogEntry{" +
                "packageName='" + packageName + '\'' +
                ", start=" + start +
                ", stop=" + stop +
                ", isPartnerApp=" + partnerApp +
                ", isSending=" + sending +
                '}';
    }
}
