/*
 * Tests ApiClient against a MockWebServer. Each API method must post JSON with the API key and a
 * Date header to its own path and report to its callback. Status, parsing and connection failures
 * must reach onError, and log calls must send a message, fields and a stacktrace. The OkHttp
 * client's certificate pinner is also checked for a non-local host. Calls complete asynchronously,
 * so outcomes are collected in a blocking queue and awaited.
 */
package app.attestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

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
public class ApiClientTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        server.start();
        api = new ApiClient("secret");
        // baseUrl is static, shared by every ApiClient, and set after construction here; the
        // trailing slash is dropped so request paths start at /v0.
        ApiClient.baseUrl = server.url("").toString().replaceAll("/$", "");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ApiClient.Callback plain() {
        return new ApiClient.Callback() {
            public void onSuccess() { outcomes.add("success"); }
            public void onError(Exception ex) { outcomes.add("error " + ex.getMessage()); }
        };
    }

    private String outcome() throws InterruptedException {
        String outcome = outcomes.poll(10, TimeUnit.SECONDS);
        assertNotNull("the callback heard nothing", outcome);
        return outcome;
    }

    @Test
    public void eachCallPostsSignedJsonToItsPath() throws Exception {
        String[] paths = {"/v0/passport-verification/status", "/v0/passport-verification/init",
                "/v0/phone-verification/verify", "/v0/phone-verification/check",
                "/v0/phone-verification/status", "/v0/safetynet", "/v0/user/create", "/v0/user/device/update"};
        // One reply is queued per call; the calls run concurrently, so which reply serves which
        // path is not fixed, which is why all bodies are identical.
        for (int i = 0; i < paths.length; i++) {
            server.enqueue(new MockResponse().setBody("{\"n\":1}"));
        }
        api.getPassportStatus("{}", plain());
        api.initPassportVerification("{}", new ApiClient.JsonCallback() {
            public void onResponse(JSONObject json) { outcomes.add("json " + json.optInt("n")); }
        });
        api.verifyPhone("{}", plain());
        api.checkPhoneVerification("{}", plain());
        api.getPhoneVerificationStatus("{}", plain());
        api.submitSafetyNet("{}", plain());
        api.createUser("{}", plain());
        api.updateDevice("{}", plain());

        // This is the RFC 1123 format used by HTTP headers; each Date header must parse with it
        // and lie within one minute of now.
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < paths.length; i++) {
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            seen.add(request.getPath());
            assertEquals("POST", request.getMethod());
            assertEquals("secret", request.getHeader("X-API-KEY"));
            assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
            long skew = Math.abs(http.parse(request.getHeader("Date")).getTime() - System.currentTimeMillis());
            assertTrue(skew < 60_000);
        }
        // Arrival order is not fixed, so the paths are compared as a set.
        assertEquals(Set.of(paths), seen);
        int successes = 0;
        boolean json = false;
        for (int i = 0; i < paths.length; i++) {
            String outcome = outcome();
            if (outcome.equals("success")) successes++;
            if (outcome.equals("json 1")) json = true;
        }
        // The seven plain callbacks report success, and the single JsonCallback receives the
        // parsed body, with n read as 1.
        assertEquals(7, successes);
        assertTrue(json);
    }

    @Test
    public void failuresReachOnError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("nope"));
        api.createUser("{}", plain());
        // A non-2xx status becomes an exception whose message is "Code: " plus the status and "
        // body: " plus the response body.
        assertEquals("error Code: 404 body: nope", outcome());

        server.enqueue(new MockResponse().setBody("not json"));
        // A 200 whose body is not JSON reaches the JsonCallback's onError instead of onResponse.
        api.registerChallenge(new ApiClient.JsonCallback() {
            public void onError(Exception ex) { outcomes.add("bad json"); }
        });
        assertEquals("bad json", outcome());

        // With the server down the call fails while connecting; only the "error " prefix is
        // checked, since the rest of the message comes from the network stack.
        server.shutdown();
        api.createUser("{}", plain());
        assertTrue(outcome().startsWith("error "));
    }

    @Test
    public void logPayloadsCarryMessageFieldsAndTrace() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        // This second, empty reply answers the error log further down.
        server.enqueue(new MockResponse());
        Params params = new Params().put("user_uuid", "u").put("absent", null);

        api.logInfo("init_success", params);
        RecordedRequest info = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/v0/log/info", info.getPath());
        JSONObject payload = new JSONObject(info.getBody().readUtf8());
        assertEquals("init_success", payload.getString("message"));
        // The null-valued "absent" entry is left out of fields entirely.
        assertEquals("{\"user_uuid\":\"u\"}", payload.getJSONObject("fields").toString());
        assertTrue(!payload.has("stacktrace"));
        // Polls for up to ten seconds until the connection is idle in the pool, which OkHttp
        // allows only after the response body has been closed.
        for (int i = 0; i < 100 && api.client.connectionPool().idleConnectionCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the answered connection is back in the pool", 1, api.client.connectionPool().idleConnectionCount());

        api.logError("init_fail", params, new IllegalStateException("broken"));
        RecordedRequest error = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/v0/log/error", error.getPath());
        payload = new JSONObject(error.getBody().readUtf8());
        assertEquals("broken", payload.getJSONObject("fields").getString("exception_message"));
        // The stacktrace begins with the exception's toString, that is, the class name followed by
        // the message.
        assertTrue(payload.getString("stacktrace").startsWith("java.lang.IllegalStateException: broken"));
    }

    @Test
    public void productionConnectionsArePinned() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // The chain is the first issuer certificate accepted by the platform's default trust
        // store. check passes for localhost, which has no pins, but throws
        // SSLPeerUnverifiedException for the production host, whose pins this chain does not
        // match.
        List<Certificate> chain = List.of(((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0]);
        api.client.certificatePinner().check("localhost", chain);
        try {
            api.client.certificatePinner().check("prod.fraud.example", chain);
            fail("an unpinned chain was accepted for the production host");
        } catch (SSLPeerUnverifiedException expected) {
            // pinned
        }
    }
}
