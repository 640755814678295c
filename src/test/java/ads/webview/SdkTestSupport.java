/*
 * Base class for the SDK tests: each test gets a fresh MockWebServer that EventTracker is pointed
 * at, with the static init flags and the tracker instance reset. Tests queue replies per path
 * prefix with reply, run the code, then use await to wait on listener state and take or arrives to
 * inspect requests. take and arrives share the received list, so requests pulled from the server
 * by one stay visible to the other.
 */
package ads.webview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import io.adjoe.sdk.SharedPreferencesProvider;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A local API host for EventTracker and a fresh SDK state for each test. */
public abstract class SdkTestSupport {
    protected final MockWebServer server = new MockWebServer();
    protected Context context;

    /**
     * The map is concurrent because the server's dispatcher thread polls these queues while the
     * test thread may still add to them.
     */
    private final Map<String, Deque<MockResponse>> replies = new ConcurrentHashMap<>();
    /**
     * Holds requests already pulled from the server but not yet matched by take.
     */
    private final List<RecordedRequest> received = new ArrayList<>();

    /** Answers requests whose path starts with the prefix, in turn; others get "{}". */
    protected void reply(String pathPrefix, MockResponse... responses) {
        replies.computeIfAbsent(pathPrefix, k -> new ConcurrentLinkedDeque<>()).addAll(List.of(responses));
    }

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // ConcurrentHashMap iteration order is unspecified, so when two prefixes both
                // match a path, which queue answers is not fixed. A drained queue is skipped, so a
                // path can fall through to the default "{}".
                for (Map.Entry<String, Deque<MockResponse>> entry : replies.entrySet()) {
                    if (request.getPath().startsWith(entry.getKey()) && !entry.getValue().isEmpty()) {
                        return entry.getValue().poll();
                    }
                }
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // EventTracker state and both tasks' flags are static and would otherwise carry over from
        // one test into the next.
        EventTracker.instance = null;
        // server.url("") ends in "/", which is removed so that the base plus paths starting with
        // "/" yields the prefixes tests match, such as /v1/sdk/.
        EventTracker.baseUrl = server.url("").toString().replaceAll("/$", "");
        SdkInitTask.initializing.set(false);
        SdkInitTask.initialized.set(false);
        ProtectionInitTask.initializing.set(false);
        ProtectionInitTask.initialized.set(false);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** A registered user who accepted the TOS, granted usage access and uploaded usage history. */
    protected void registeredUser() {
        SharedPreferencesProvider.edit().putString("h", "hash").putString("f", "uuid-1").putBoolean("i", true).putInt("l", 1).apply(context);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                        AppOpsManager.MODE_ALLOWED);
    }

    /** Runs the main looper until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 200 rounds of idling the main looper and sleeping 25 ms, about five seconds
        // in all, so callbacks posted to the main thread get to run; a last idle and check come
        // before failing with "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first request received so far, or awaited, whose path starts with the prefix. */
    protected RecordedRequest take(String pathPrefix) throws InterruptedException {
        // Runs up to 200 rounds; each searches the stored requests in arrival order, then idles
        // the main looper and waits up to 50 ms for one more. A match is removed, so repeated
        // takes with one prefix, as in the retry test, return successive requests.
        for (int i = 0; i < 200; i++) {
            for (RecordedRequest request : received) {
                if (request.getPath().startsWith(pathPrefix)) {
                    received.remove(request);
                    return request;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest request = server.takeRequest(50, TimeUnit.MILLISECONDS);
            if (request != null) {
                received.add(request);
            }
        }
        throw new AssertionError("no request to " + pathPrefix + " in " + received);
    }

    /** Whether a request to the prefix arrives within half a second. */
    protected boolean arrives(String pathPrefix) throws InterruptedException {
        RecordedRequest request;
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the server until 500 ms pass with nothing new; matches are kept rather than
        // removed, and requests stored earlier by take also count.
        while ((request = server.takeRequest(500, TimeUnit.MILLISECONDS)) != null) {
            received.add(request);
        }
        for (RecordedRequest seen : received) {
            if (seen.getPath().startsWith(pathPrefix)) {
                return true;
            }
        }
        return false;
    }

    protected static JSONObject body(RecordedRequest request) throws Exception {
        // readUtf8 consumes the recorded body buffer, so each request's body can be parsed only
        // once.
        return new JSONObject(request.getBody().readUtf8());
    }
}
