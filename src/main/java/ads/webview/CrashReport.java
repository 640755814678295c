/*
 * Builds and posts an error report. A report is created with a category and a timestamp, and
 * fluent setters then add its message, throwable and a string map of extras (thread, process,
 * device and database-log details). send turns these into a JSON body with "Message" and "Fields",
 * hashes it, and posts it only if the same hash was not sent within the configured interval. It
 * then records the send time in shared preferences.
 */
package ads.webview;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import io.adjoe.sdk.DatabaseContentProvider;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReport {
    
    public String category;
    
    public String message;
    
    public long timestamp;
    
    public Throwable throwable;
    
    /**
     * Free-form pairs copied into "Fields" at send time; a later put under the same key replaces
     * the earlier value, and because extras are copied after the fixed fields, a key such as
     * "Category" overwrites that field.
     */
    public Map<String, String> extras = new HashMap<>();
    
    public static CrashReport create(final String category)
    {
        final CrashReport report = new CrashReport();
        report.category = category;
        // The timestamp is taken at creation, not at send, and is written into the JSON only after
        // the hash is computed, so it never makes otherwise identical reports hash differently.
        report.timestamp = SdkStateHelper.now();
        return report;
    }
    
    public CrashReport()
    {
    }
    
    public CrashReport setMessage(final String message)
    {
        this.message = message;
        return this;
    }
    
    public CrashReport addThreadInfo()
    {
        final Thread current = Thread.currentThread();
        
        extras.put("ThreadID", String.valueOf(current.getId()));
        extras.put("ThreadName", current.getName());
        extras.put("ThreadGroup", current.getThreadGroup().getName());
        extras.put("ThreadPriority", String.valueOf(current.getPriority()));
        extras.put("ThreadState", current.getState().name());
        
        return this;
    }
    
    public CrashReport addProcessInfo()
    {
        final Runtime runtime = Runtime.getRuntime();
        
        extras.put("ProcessID", String.valueOf(android.os.Process.myPid()));
        extras.put("ProcessName", SdkStateHelper.getProcessName());
        extras.put("MemTotal", String.valueOf(runtime.totalMemory()));
        extras.put("MemFree", String.valueOf(runtime.freeMemory()));
        extras.put("MemMax", String.valueOf(runtime.maxMemory()));
        extras.put("ProcessorsAvailable", String.valueOf(runtime.availableProcessors()));
        
        return this;
    }
    
    public CrashReport putExtra(final String key, final String value)
    {
        extras.put(key, value);
        return this;
    }
    
    public CrashReport setThrowable(Throwable throwable)
    {
        this.throwable = throwable;
        return this;
    }
    
    @SuppressWarnings("deprecation")
    public CrashReport addDeviceInfo(final Context context)
    {
        final Point point = SdkStateHelper.getDisplayResolution(context);
        
        extras.put("DeviceManufacturer", Build.MANUFACTURER);
        extras.put("DeviceBrand", Build.BRAND);
        extras.put("DeviceModel", Build.MODEL);
        extras.put("DeviceModelID", Build.ID);
        
        
        extras.put("DeviceArch", Build.CPU_ABI);
        
        
        extras.put("DeviceProductName", Build.PRODUCT);
        extras.put("DeviceName", Build.DEVICE);
        extras.put("DeviceIsRooted", String.valueOf(SdkStateHelper.isRooted()));
        extras.put("DeviceOsVersion", String.valueOf(System.getProperty("os.version")));
        
        extras.put("DeviceApiLevel", String.valueOf(Build.VERSION.SDK_INT));
        extras.put("DeviceType", SdkStateHelper.getDeviceType(context));
        extras.put("DeviceDisplayWidth", String.valueOf(point.x));
        extras.put("DeviceDisplayHeight", String.valueOf(point.y));
        extras.put("DeviceUptime", String.valueOf(SystemClock.elapsedRealtime()));
        return this;
    }
    
    public CrashReport appendDatabaseLog()
    {
        final StringBuilder sb = new StringBuilder();
        // Numbers each database log line from 0 in list order, e.g. "0: first\n1: second\n"; an
        // empty list gives an empty string.
        for (int i = 0; i < DatabaseContentProvider.logEntries.size(); i++) {
            sb.append(i);
            sb.append(": ");
            sb.append(DatabaseContentProvider.logEntries.get(i));
            sb.append('\n');
        }
        extras.put("DatabaseLog", sb.toString());
        return this;
    }
    
    public void send(final Context context)
    {
        
        final JSONObject rootJson = new JSONObject();
        
        try {
            
            rootJson.put("Message", message);
            final JSONObject allFields = new JSONObject();
            
            // The identifying IDs are added only when the helper reports that user data is
            // present.
            if (SdkStateHelper.hasUserData(context)) {
                allFields.put("DeviceID", SdkStateHelper.getDeviceId(context));
                allFields.put("UserUUID", SdkStateHelper.getUserUuid(context));
                allFields.put("ExternalUserID", SdkStateHelper.getExternalUserId(context));
            }
            
            if (null != throwable) {
                // Renders the full stack trace, including its causes, into a string.
                final StringWriter errors = new StringWriter(256);
                final PrintWriter pw = new PrintWriter(errors, false);
                throwable.printStackTrace(pw);
                pw.flush();
                allFields.put("Stacktrace", errors.toString());
            }
            
            // -1 stands for a service start time that was never stored.
            allFields.put(
                "ServiceStartTime", SharedPreferencesProvider.getLong(context, "service_start_time", -1L));
            allFields.put("Category", category);
            
            boolean inForeground = false;
            final ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null != manager) {
                // Only the top task is checked: if its base activity belongs to this package the
                // report says "true"; otherwise, or when the manager or the task list is
                // unavailable, it says "false".
                final List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
                if (null != tasks && !tasks.isEmpty()) {
                    final String packageName = tasks.get(0).baseActivity.getPackageName();
                    inForeground = packageName.equals(context.getPackageName());
                }
            }
            allFields.put("InForeground", String.valueOf(inForeground));
            
            for (final Map.Entry<String, String> entry : extras.entrySet()) {
                allFields.put(entry.getKey(), entry.getValue());
            }
            
            rootJson.put("Fields", allFields);
            
        } catch (final JSONException ignore) {
            return;
        }
        
        //2. Create unique hash out of this error
        
        final String hash;
        try {
            // The digest covers the whole JSON (message, stack trace, fields and extras), so
            // reports with the same text in every field map to one key, and any differing field
            // gives a new key.
            final String json = rootJson.toString();
            final byte[] digest = null == json
                    ? new byte[0]
                    : MessageDigest.getInstance("MD5").digest(json.getBytes(Charset.forName("UTF-8")));
            hash = SdkStateHelper.OfferwallStore.toHex(digest);
        } catch (final NoSuchAlgorithmException neverHappens) {
            return;
        }
        
        //3. Check how long ago that crash happened
        final long lastSentAt = SharedPreferencesProvider.getLong(context, "__err" + hash, 0L);
        
        //4. Send
        if (
                System.currentTimeMillis() - lastSentAt >
                SharedPreferencesProvider.getInt(context, SdkStateHelper.OfferwallStore.toConfigKey("ErrorInterval"), 1000 * 60 * 5)
        ) {
            
            // Timestamp is added only now, after hashing; if adding it fails, the report is
            // dropped.
            try {
                rootJson.getJSONObject("Fields").put(
                    "Timestamp", SdkStateHelper.formatDate(new Date(timestamp)));
            } catch (final JSONException neverHappens) {
                return;
            }
            
            final EventTracker et = EventTracker.getInstance(context);
            
            // Builds a path-only URI from the segments v1, frontend-error and error, with no
            // scheme or host, and passes it to postJson as a string.
            final Uri uri = new Uri.Builder()
                            .appendPath("v1")
                            .appendPath("frontend-error")
                            .appendPath("error")
                            .build();
            
            //noinspection ConstantConditions
            et.postJson(context, uri.toString(), rootJson, true, new BaseResponseHandler(context));
    
            // The send time is saved as soon as the post is issued rather than on success, so this
            // hash is held back for the whole interval either way.
            final SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
            editor.putLong("__err" + hash, System.currentTimeMillis());
            editor.apply(context);
        }
    }
    
    
    
}
