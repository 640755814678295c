package ads.webview;

import android.util.Log;

/**
 * Simple utility class to manage logging
 */
public class AdjoeLog
{
	public static void log(String text)
	{
		// Writes at INFO under the tag "Adjoe" only when that level is loggable.
		if(Log.isLoggable("Adjoe", Log.INFO))
		{
			Log.i("Adjoe", text);
		}
	}
}
