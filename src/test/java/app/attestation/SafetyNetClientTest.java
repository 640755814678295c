/*
 * Tests SafetyNetClient. Without Play Services, attest posts a placeholder result; the success
 * listener posts the JWS with the nonce's timestamp. Failure listeners and server errors reach
 * onError with fixed messages, and attest does nothing while an attestTask is already set. The
 * client is a static singleton that is cleared before each test, and callback outcomes are
 * collected as strings.
 */
package app.attestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetClientTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private Context context;
    private SafetyNetClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        context = RuntimeEnvironment.getApplication();
        ApiClient apiClient = new ApiClient("key");
        ApiClient.baseUrl = server.url("").toString().replaceAll("/$", "");
        UserIdentity identity = new UserIdentity("uuid", "adid", "hashed", "app", "client", "android");
        // Cleared so that getInstance builds a client with this test's ApiClient, identity and
        // callback.
        SafetyNetClient.instance = null;
        client = SafetyNetClient.getInstance(apiClient, identity, new ProtectionManager.SafetyNetCallback() {
            public void onSuccess() { heard.add("success"); }
            public void onError(Exception ex) { heard.add("error " + ex.getMessage()); }
            public void onScheduled() { heard.add("scheduled"); }
            public void onPlayServicesNotAvailable() { heard.add("no play services"); }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private JSONObject takeBody(String path) throws Exception {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    private void awaitHeard(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and returns quietly; the assertions
        // that follow catch a list that is still too short.
        for (int i = 0; i < 100 && heard.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void withoutPlayServicesTheServerHearsSo() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        long before = System.currentTimeMillis();

        client.attest(context, "key");

        JSONObject body = takeBody("/v0/safetynet");
        assertEquals("play services unavailable", body.getString("jwsResult"));
        // The posted timestamp is taken from the nonce created during attest, so it is not earlier
        // than the time read before the call.
        assertEquals(client.nonce.getTimestamp(), body.getLong("timestamp"));
        assertTrue(body.getLong("timestamp") >= before);
        awaitHeard(2);
        // onPlayServicesNotAvailable comes first, then onSuccess once the server has answered the
        // post.
        assertEquals(List.of("no play services", "success"), heard);
    }

    @Test
    public void completedTaskListenersPostTheJwsOrReportTheStatus() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        // A fixed nonce gives a known timestamp, 1234, to expect in the body.
        client.nonce = new AttestationNonce("uuid", "hashed", 1234L);

        new AttestationSuccessListener(client, context).onSuccess(new SafetyNetApi.AttestationResponse("jws"));
        JSONObject body = takeBody("/v0/safetynet");
        assertEquals("jws", body.getString("jwsResult"));
        assertEquals(1234L, body.getLong("timestamp"));
        awaitHeard(1);

        new AttestationFailureListener(client).onFailure(new ApiException(7, "network"));
        new AttestationFailureListener(client).onFailure(new IllegalStateException("boom"));
        awaitHeard(3);
        // For an ApiException the message combines its status code and its own message, so code 7
        // with "network" gives "Status code: 7 Message: 7: network". Any other failure gives a
        // fixed text that leaves out the exception's message, so "boom" does not appear.
        assertEquals(List.of("success",
                "error safety net attestation api error, Status code: 7 Message: 7: network",
                "error safety net attestation error "), heard);
    }

    @Test
    public void serverErrorsReachTheCallback() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        client.nonce = new AttestationNonce("uuid", "hashed", 1L);
        SafetyNetClient.sendSafetyNet(client, context, "jws");
        awaitHeard(1);
        // A 503 from the safetynet endpoint becomes the fixed message "safetynet error".
        assertEquals(List.of("error safetynet error"), heard);
    }

    @Test
    public void aRunningTaskStartsNothingNew() throws Exception {
        // With attestTask already set, attest sends no request and calls no callback within 300
        // ms.
        client.attestTask = new Task<>();
        client.attest(context, "key");
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertTrue(heard.isEmpty());
    }
}
