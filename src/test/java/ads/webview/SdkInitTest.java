/*
 * Tests BaseClientAPI.init end to end against the mock server. It covers the registration request
 * and its headers, the storage of the returned user, config and permission data, and the download
 * and checksum-checked unpacking of a bundle. It also covers how server errors, redirects, refused
 * users and a missing server reach the listener. Outcomes are recorded as "finished" or as the
 * exception object itself, so tests can check its type and message. Each test queues replies by
 * path prefix, waits on the listener, then takes the requests it expects.
 */
package ads.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.adjoe.sdk.Adjoe;
import io.adjoe.sdk.AdjoeClientException;
import io.adjoe.sdk.AdjoeInitialisationListener;
import io.adjoe.sdk.AdjoeServerException;
import io.adjoe.sdk.BaseClientAPI;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest extends SdkTestSupport {
    private final List<Object> outcomes = new CopyOnWriteArrayList<>();
    private final AdjoeInitialisationListener listener = new AdjoeInitialisationListener() {
        public void onInitialisationFinished() { outcomes.add("finished"); }
        public void onInitialisationError(Exception exception) { outcomes.add(exception); }
    };

    private static Adjoe.Options user(String id) {
        return new Adjoe.Options().setUserId(id);
    }

    /**
     * Builds an in-memory zip in which each entry holds the text "page " plus the entry's name;
     * for example, index.html holds "page index.html", so an unpacked file's content shows which
     * entry it came from.
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("page " + name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void firstRunRegistersStoresAndUnpacksTheBundle() throws Exception {
        // A gaid is stored before the run so the test can check where init moves it.
        SharedPreferencesProvider.edit().putString("gaid", "old-gaid").apply(context);
        // The second entry's name climbs out of the target directory; the test later asserts that
        // no such file appears beside the bundle directory.
        byte[] bundle = zip("index.html", "../outside.html");
        // The checksum the server sends is the hex SHA-256 of the exact zip bytes served, so this
        // bundle passes the check; aBundleWithAnotherChecksumIsNotUnpacked sends "00" instead.
        String checksum = SdkStateHelper.OfferwallStore.toHex(MessageDigest.getInstance("SHA-256").digest(bundle));
        JSONObject reply = new JSONObject()
                .put("UserUUID", "uuid-1").put("ExternalUserID", "user-7")
                .put("Configs", new JSONArray().put(new JSONObject().put("Name", "ErrorInterval").put("Value", 60000)))
                .put("Permission", new JSONObject().put("Accepted", true)
                        .put("AcceptanceDate", "2026-01-02T03:04:05.000Z").put("AcceptanceVersion", 3))
                .put("Bundles", new JSONArray().put(new JSONObject()
                        .put("BundleURL", server.url("/bundle.zip").toString()).put("BundleVersion", 7)
                        .put("BundleCheckSum", checksum)));
        reply("/v1/sdk/", new MockResponse().setBody(reply.toString()));
        reply("/bundle.zip", new MockResponse().setBody(new Buffer().write(bundle)));

        BaseClientAPI.init(context, "hash", user("user-7"), listener);
        await(() -> !outcomes.isEmpty());

        assertEquals(List.of("finished"), outcomes);
        RecordedRequest register = take("/v1/sdk/");
        assertEquals("/v1/sdk/hash/devicehash/" + SdkStateHelper.getDeviceIdHash(context),
                register.getRequestUrl().encodedPath());
        // With no bundle stored yet, the registration asks for bundle version 0.
        assertEquals("0", register.getRequestUrl().queryParameter("bundle-version"));
        JSONObject body = body(register);
        assertEquals("user-7", body.getString("ExternalUserID"));
        assertEquals("", body.getString("DeviceID"));
        assertEquals("hash", register.getHeader("Adjoe-SDKHash"));
        take("/bundle.zip");
        assertEquals("init_finished", body(take("/v1/user/uuid-1/device/")).getString("Message"));

        assertEquals("uuid-1", SdkStateHelper.getUserUuid(context));
        assertEquals("user-7", SdkStateHelper.getExternalUserId(context));
        // Each config pair is stored under "config_" plus its Name; here that is
        // config_ErrorInterval with the value 60000.
        assertEquals(60000, SharedPreferencesProvider.getInt(context, "config_ErrorInterval", 0));
        // The reply's acceptance version 3 is expected under the key "k", the earlier gaid under
        // "c", and the "gaid" key itself removed.
        assertEquals(3, SharedPreferencesProvider.getInt(context, "k", 0));
        assertEquals("old-gaid", SharedPreferencesProvider.getString(context, "c", null));
        assertNull(SharedPreferencesProvider.getString(context, "gaid", null));
        File directory = new File(SdkStateHelper.OfferwallStore.getBundleDirectory(context));
        assertEquals("page index.html", new String(Files.readAllBytes(new File(directory, "index.html").toPath())));
        // The "../outside.html" entry must not be written next to the bundle directory.
        assertFalse(new File(directory.getParentFile(), "outside.html").exists());
        // Bundle version 7 is stored only after the checksum matched; on a mismatch the other test
        // expects the default 0.
        assertEquals(7, SharedPreferencesProvider.getInt(context, "n", 0));
        assertTrue(SdkInitTask.isInitialized());

        // After a successful run, a second init answers "finished" without waiting and without
        // registering again.
        BaseClientAPI.init(context, "hash", user("user-7"), listener);
        assertEquals(List.of("finished", "finished"), outcomes);
        assertFalse(arrives("/v1/sdk/"));
    }

    @Test
    public void aBundleWithAnotherChecksumIsNotUnpacked() throws Exception {
        JSONObject reply = new JSONObject().put("UserUUID", "uuid-1").put("Permission", new JSONObject().put("Accepted", false))
                .put("Bundles", new JSONArray().put(new JSONObject().put("BundleURL", server.url("/bundle.zip").toString())
                        .put("BundleVersion", 7).put("BundleCheckSum", "00")));
        reply("/v1/sdk/", new MockResponse().setBody(reply.toString()));
        reply("/bundle.zip", new MockResponse().setBody(new Buffer().write(zip("index.html"))));

        BaseClientAPI.init(context, "hash", user("a"), listener);
        await(() -> !outcomes.isEmpty());

        assertEquals(List.of("finished"), outcomes);
        // The checksum "00" does not match the served zip, so nothing is unpacked and the stored
        // bundle version stays 0, yet init still finishes.
        assertFalse(new File(SdkStateHelper.OfferwallStore.getBundleDirectory(context), "index.html").exists());
        assertEquals(0, SharedPreferencesProvider.getInt(context, "n", 0));
    }

    @Test
    public void aSecondCallWhileRunningGetsAnError() throws Exception {
        reply("/v1/sdk/", new MockResponse().setBody("{\"UserUUID\":\"u\",\"Permission\":{\"Accepted\":false}}"));
        BaseClientAPI.init(context, "hash", user("a"), listener);
        // The second call comes while the first is in flight and is refused on the spot; the first
        // run still finishes afterwards.
        BaseClientAPI.init(context, "hash", user("a"), listener);
        assertEquals("already initializing", ((Exception) outcomes.get(0)).getMessage());
        await(() -> outcomes.size() == 2);
        assertEquals("finished", outcomes.get(1));
    }

    @Test
    public void serverErrorsAreRetriedReportedAndHandedOn() throws Exception {
        // A stored user UUID lets the test find the report sent to /v1/user/uuid-0/ after the
        // failure.
        SdkStateHelper.setUserUuid(context, "uuid-0");
        MockResponse failure = new MockResponse().setResponseCode(500);
        // Three 500s are queued. The three takes below and the final arrives check show that
        // registration is sent exactly three times and then given up, with the error passed on as
        // an AdjoeServerException.
        reply("/v1/sdk/", failure, failure, failure);

        BaseClientAPI.init(context, "hash", user("a"), listener);
        await(() -> !outcomes.isEmpty());

        Exception error = (Exception) outcomes.get(0);
        assertTrue(error instanceof AdjoeServerException);
        assertEquals("A server error occurred (HTTP 500)", error.getMessage());
        take("/v1/sdk/");
        take("/v1/sdk/");
        take("/v1/sdk/");
        assertFalse(arrives("/v1/sdk/"));
        assertEquals("Error while initializing the SDK", body(take("/v1/frontend-error/error")).getString("Message"));
        take("/v1/user/uuid-0/");
        assertFalse(SdkInitTask.isInitialized());
    }

    @Test
    public void aRedirectThatCannotBeFollowedIsNotResent() throws Exception {
        // A bare 302 with no Location header ends in a server error after one request; unlike the
        // 500 case, it is not retried.
        reply("/v1/sdk/", new MockResponse().setResponseCode(302));

        BaseClientAPI.init(context, "hash", user("a"), listener);
        await(() -> !outcomes.isEmpty());

        assertEquals("A server error occurred (HTTP 302)", ((Exception) outcomes.get(0)).getMessage());
        take("/v1/sdk/");
        assertFalse(arrives("/v1/sdk/"));
    }

    @Test
    public void refusedUserIsBlockedWithoutCrashReport() throws Exception {
        SdkStateHelper.setUserUuid(context, "uuid-0");
        // A 406 marks the user as fraud-blocked, is not retried, and sends no frontend error
        // report, unlike the 500 case.
        reply("/v1/sdk/", new MockResponse().setResponseCode(406));

        BaseClientAPI.init(context, "hash", user("a"), listener);
        await(() -> !outcomes.isEmpty());

        assertEquals("not available for this user", ((Exception) outcomes.get(0)).getMessage());
        assertTrue(SdkStateHelper.OfferwallStore.isFraudBlocked(context));
        take("/v1/sdk/");
        assertFalse(arrives("/v1/sdk/"));
        assertFalse(arrives("/v1/frontend-error/"));
    }

    @Test
    public void anUpgradeKeepsTheTosAcceptance() throws Exception {
        // A TOS flag is set under "tos_accepted" before init; after a reply with an accepted
        // permission, isTosAccepted must still report true.
        SharedPreferencesProvider.edit().putBoolean("tos_accepted", true).apply(context);
        reply("/v1/sdk/", new MockResponse().setBody("{\"UserUUID\":\"u\",\"Permission\":{\"Accepted\":true,"
                + "\"AcceptanceDate\":\"2026-01-02T03:04:05.000Z\",\"AcceptanceVersion\":3}}"));
        BaseClientAPI.init(context, "hash", user("a"), listener);
        await(() -> !outcomes.isEmpty());
        assertEquals(List.of("finished"), outcomes);
        assertTrue(SdkStateHelper.isTosAccepted(context));
    }

    @Test
    public void noServerIsAClientError() throws Exception {
        // With the server shut down, the connection fails before any HTTP status exists, and this
        // is reported as an AdjoeClientException rather than a server exception.
        server.shutdown();
        BaseClientAPI.init(context, "hash", user("a"), listener);
        await(() -> !outcomes.isEmpty());
        assertTrue(outcomes.get(0) instanceof AdjoeClientException);
    }
}
