/*
 * Callback holding the arguments for a deferred EventTracker.unpackBundle call. a() replays that
 * call with the stored owner, context, key and retry count and swallows any exception, while
 * onError ignores its argument.
 */
package ads.webview;

import android.content.Context;

public class RetryableRequest implements f.c.g.d_2 {
    
    public final EventTracker owner;
    public final Context context;
    public final String key;
    public final int retryCount;
    
    public RetryableRequest(final EventTracker owner, final Context context, final String key, final int retryCount)
    {
        this.owner = owner;
        this.context = context;
        this.key = key;
        this.retryCount = retryCount;
    }
    
    @Override
    public void a()
    {
        try{
            EventTracker.unpackBundle(owner, context, key, retryCount);
        }catch (final Exception ignored){}
    }
    
    @Override
    public void onError(f.c.e.a error)
    {
    }
}
