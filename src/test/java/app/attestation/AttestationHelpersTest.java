/*
 * Covers small attestation helpers: the nonce digest, the advertising id reported when Play
 * Services are missing under Robolectric, and error forwarding by ZoomHelper and FailureListener,
 * including that a null callback or host is ignored.
 */
package app.attestation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttestationHelpersTest {
    private final List<String> heard = new ArrayList<>();
    private final ProtectionManager.ResultCallback recorder = new ProtectionManager.ResultCallback() {
        public void onFinished() { heard.add("finished"); }
        public void onError(Exception ex) { heard.add("error " + ex.getMessage()); }
    };

    @Test
    public void nonceDigestsTheJoinedFields() throws Exception {
        // The digest is SHA-256 over the fields joined with no separator: "a", "b" and 12 give
        // "ab12".
        byte[] expected = MessageDigest.getInstance("SHA-256").digest("ab12".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected, new AttestationNonce("a", "b", 12).computeDigest());
    }

    @Test
    public void advertisingIdIsErrorReadingWithoutPlayServices() {
        new SdkBootstrap(RuntimeEnvironment.getApplication(), heard::add).run();
        assertEquals(List.of("errorReading"), heard);
    }

    @Test
    public void zoomErrorsAndTaskFailuresReachTheListener() {
        new ZoomHelper().reportError(recorder, new Exception("face"));
        // With no callback the error is dropped without throwing, so only "face" and "task" are
        // heard, in call order.
        new ZoomHelper().reportError(null, new Exception("nobody hears"));
        new FailureListener(new AttestationHost(recorder)).onFailure(new Exception("task"));
        new FailureListener(new AttestationHost(null)).onFailure(new Exception("dropped"));
        assertEquals(List.of("error face", "error task"), heard);
    }
}
