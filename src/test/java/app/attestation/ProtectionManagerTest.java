/*
 * Tests ProtectionManager.init, which throws AttestationException to its caller when a step fails.
 * A first run fetches a challenge, creates the user from the challenge data and device details,
 * stores the returned uuid and a create-finished flag in the protection preferences, and logs
 * init_success. Once that flag is set, a run only updates the device. Failures are logged as
 * init_fail, and init can be run again straight away.
 */
package app.attestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtectionManagerTest {
    private final MockWebServer server = new MockWebServer();
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        // This is the preferences file ProtectionManager writes to, so tests can seed and read its
        // "uuid" and "create-finished" entries.
        prefs = context.getSharedPreferences("adjoe-protection", Context.MODE_PRIVATE);
        ProtectionManager.getApiClient();
        // Points ApiClient's static base URL under /api, so the expected paths read /api/v0/...
        ApiClient.baseUrl = server.url("/api").toString();
        ProtectionManager.setInitializing(false);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RecordedRequest take() throws InterruptedException {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    @Test
    public void firstRunCreatesTheUserAndStoresItsUuid() throws Exception {
        // Three replies are queued in request order: the challenge, the user creation, then the
        // success log.
        server.enqueue(new MockResponse().setBody("{\"challenge\":\"c1\",\"token\":\"t1\",\"udsNames\":[\"u\"]}"));
        server.enqueue(new MockResponse().setBody("{\"uuid\":\"user-1\"}"));
        server.enqueue(new MockResponse());

        ProtectionManager.init(context, true);

        RecordedRequest challenge = take();
        assertEquals("/api/v0/register-challenge", challenge.getPath());
        assertEquals(ProtectionManager.apiKey, challenge.getHeader("X-API-KEY"));
        // Unlike the JSON posts, the challenge request carries only the API key, with no Date
        // header and an empty body.
        assertNull(challenge.getHeader("Date"));
        assertEquals(0, challenge.getBodySize());

        RecordedRequest create = take();
        assertEquals("/api/v0/user/create", create.getPath());
        JSONObject body = new JSONObject(create.getBody().readUtf8());
        // The create body echoes the challenge and token from the first reply; the advertising id
        // is "errorReading", as SdkBootstrap reports when Play Services are absent.
        assertEquals("c1", body.getString("challenge"));
        assertEquals("t1", body.getString("token"));
        assertEquals("errorReading", body.getJSONObject("deviceId").getString("advertisingId"));
        assertEquals("phone", body.getJSONObject("deviceInfo").getString("deviceType"));
        assertEquals("uuid", body.getString("uuid"));

        JSONObject log = new JSONObject(take().getBody().readUtf8());
        assertEquals("init_success", log.getString("message"));
        assertEquals("user-1", log.getJSONObject("fields").getString("user_uuid"));
        assertEquals("user-1", prefs.getString("uuid", null));
        assertTrue(prefs.getBoolean("create-finished", false));
    }

    @Test
    public void laterRunUpdatesTheDevice() throws Exception {
        // commit writes synchronously, so the seeded state is in place before init reads it.
        prefs.edit().putBoolean("create-finished", true).putString("uuid", "user-1").commit();
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        ProtectionManager.init(context, true);

        RecordedRequest update = take();
        assertEquals("/api/v0/user/device/update", update.getPath());
        // The first request taken is the update carrying the stored uuid, so no challenge or
        // create request comes first.
        assertEquals("user-1", new JSONObject(update.getBody().readUtf8()).getString("uuid"));
        assertEquals("init_success", new JSONObject(take().getBody().readUtf8()).getString("message"));
    }

    private void assertInitFails(String cause) throws Exception {
        try {
            ProtectionManager.init(context, true);
            fail("init succeeded");
        } catch (AttestationException e) {
            // The cause's message is used as the assertion message, so a failure shows what
            // actually went wrong.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(cause));
        }
    }

    @Test
    public void failuresReachOnErrorLogAndLetInitRunAgainAtOnce() throws Exception {
        final AtomicInteger challenges = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the first challenge gets a 500 with body "down"; later challenges return a
                // challenge, and every other path, including create, gets a reply with no uuid.
                if (request.getPath().endsWith("/register-challenge") && challenges.getAndIncrement() == 0) {
                    return new MockResponse().setResponseCode(500).setBody("down");
                }
                return new MockResponse().setBody(request.getPath().endsWith("/register-challenge") ? "{\"challenge\":\"c\"}" : "{}");
            }
        });
        assertInitFails("Could not post create");
        // The second run gets past the challenge, but the create reply has no uuid, so nothing is
        // stored.
        assertInitFails("Can not get uuid");
        assertNull(prefs.getString("uuid", null));

        // two challenges, a create and two init_fail logs; the first log may come after the retry began
        StringBuilder logs = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            RecordedRequest request = take();
            if (request.getPath().equals("/api/v0/log/error")) {
                JSONObject log = new JSONObject(request.getBody().readUtf8());
                assertEquals("init_fail", log.getString("message"));
                logs.append(log.getString("stacktrace"));
            }
        }
        // The 500's code and body survive into a logged stacktrace through the cause chain.
        assertTrue(logs.toString(), logs.toString().contains("Code: 500 body: down"));

        server.shutdown();
        // A refused connection ends the same way as the 500, with the same cause message.
        assertInitFails("Could not post create");
    }
}
