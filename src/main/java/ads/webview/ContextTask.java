package ads.webview;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ContextTask<Result> extends AsyncTask<Context, Void, Result> {
	public String threadName;
	
	public ContextTask(String string) {
		threadName = string;
	}

	public abstract Result work(Context context);

	@Override
	public Result doInBackground(Context[] objs) {
		// Only the first Context is used, so execute must be given at least one.
		// Threads are named with a prefix, e.g. "supa" runs as "adjoe-supa".
		Thread.currentThread().setName("adjoe-" + threadName);
		return work(objs[0]);
	}
}
