/*
 * Tests the protection step of SDK startup against the mock server from SdkTestSupport.
 * ProtectionInitTask.initialize registers with the SDK endpoint flagged for protection, then runs
 * the challenge and user creation under the /fraud prefix, and finally reports completion to the
 * SDK backend and to the listener. A second test checks that a failed challenge ends the run with
 * an error and a frontend error report.
 */
package ads.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.attestation.ApiClient;
import app.attestation.ProtectionManager;

import io.adjoe.sdk.Adjoe;
import io.adjoe.sdk.AdjoeInitialisationListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtectionInitTaskTest extends SdkTestSupport {
    /**
     * Outcomes are stored as "finished" or as the error's message string, in a thread-safe list
     * that callbacks add to while the test thread reads it.
     */
    private final List<Object> outcomes = new CopyOnWriteArrayList<>();
    private final AdjoeInitialisationListener listener = new AdjoeInitialisationListener() {
        public void onInitialisationFinished() { outcomes.add("finished"); }
        public void onInitialisationError(Exception exception) { outcomes.add(exception.getMessage()); }
    };

    @Test
    public void registersWithProtectionInitAndCreatesTheProtectionUser() throws Exception {
        ProtectionManager.getApiClient();
        ProtectionManager.setInitializing(false);
        // ApiClient.baseUrl is static, so pointing it at /fraud on the mock server makes the
        // attestation calls arrive as /fraud/v0/..., which is what the replies below are keyed on.
        ApiClient.baseUrl = server.url("/fraud").toString();
        reply("/v1/sdk/", new MockResponse().setBody("{\"UserUUID\":\"uuid-1\",\"Permission\":{\"Accepted\":false}}"));
        reply("/fraud/v0/register-challenge", new MockResponse().setBody("{\"challenge\":\"c\"}"));
        reply("/fraud/v0/user/create", new MockResponse().setBody("{\"uuid\":\"p-1\"}"));

        ProtectionInitTask.initialize(context, "hash", new Adjoe.Options().setUserId("u"), "pub", "key", listener);
        ProtectionInitTask.initialize(context, "hash", null, "pub", "key", listener);
        // This is checked before any waiting: the second call is refused at once, so its error is
        // the first outcome while the first run is still going.
        assertEquals("already initializing protection", outcomes.get(0));
        await(() -> outcomes.size() == 2);

        assertEquals("finished", outcomes.get(1));
        // take picks the first stored request with the prefix, so these checks do not depend on
        // the exact order in which the requests arrived.
        assertTrue(body(take("/v1/sdk/hash/devicehash/")).getBoolean("ProtectionInit"));
        take("/fraud/v0/user/create");
        assertEquals("init_finished", body(take("/v1/user/uuid-1/")).getString("Message"));
        assertTrue(ProtectionInitTask.isInitialized());
    }

    @Test
    public void aFailedProtectionInitFailsTheRun() throws Exception {
        ProtectionManager.getApiClient();
        ProtectionManager.setInitializing(false);
        ApiClient.baseUrl = server.url("/fraud").toString();
        reply("/v1/sdk/", new MockResponse().setBody("{\"UserUUID\":\"uuid-1\",\"Permission\":{\"Accepted\":false}}"));
        reply("/fraud/v0/register-challenge", new MockResponse().setResponseCode(500));

        // A null options object and null keys are accepted here; the run still reaches the
        // challenge and fails there on the 500.
        ProtectionInitTask.initialize(context, "hash", null, null, null, listener);
        await(() -> !outcomes.isEmpty());

        assertEquals("protection init failed", outcomes.get(0));
        assertEquals("Error while initializing protection", body(take("/v1/frontend-error/error")).getString("Message"));
    }
}
