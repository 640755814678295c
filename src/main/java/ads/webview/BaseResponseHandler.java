/*
 * Default response callback whose success hooks do nothing and whose error hook turns two status
 * codes into ApiException; subclasses override the hooks they need.
 */
package ads.webview;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseResponseHandler implements f.c.g.g_2, f.c.g.f_2{
    
    public Context context;
    
    public BaseResponseHandler(final Context context){
        this.context = context;
    }
    
    @Override public void onResponse(final JSONObject response)
    {
    }
    
    @Override public void onResponse(final JSONArray response)
    {
    }
    
    /**
     * For 406, the offerwall is first marked blocked for fraud in stored state and then the
     * exception is thrown; codes other than 406 and 403 return silently.
     */
    @Override public void onError(f.c.e.a error)
    {
        switch (error.b()) {
            
            case 406:
                SdkStateHelper.OfferwallStore.markBlocked(context, SdkStateHelper.OfferwallStore.BlockReason.FRAUD);
                throw new ApiException(406, "not available for this user");
        
            case 403:
                throw new ApiException(403, "Invalid api key");
        }
    }
    
    public void onResponse(final String response)
    {
    }
}
