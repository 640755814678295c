/*
 * Tests a Custom Tabs binder pair from both sides under Robolectric. Client calls go through the
 * proxy that CustomTabsService.ServiceStub.asInterface wraps around a Provider binder, and
 * Provider records what each parcel carried. Calls in the other direction are hand-built parcels
 * transacted straight into a RecordingCallback, whose stub unpacks them into its callback methods.
 * Every parcel must begin with the interface token that call() writes, and the arguments after it
 * must follow the exact order and null flags the stub or proxy reads.
 */
package app.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsTest {
    /**
     * Interface descriptors. Provider enforces SERVICE on every incoming parcel. CALLBACK is the
     * token the callback stub expects, and the same string comes back for INTERFACE_TRANSACTION in
     * the last test.
     */
    private static final String SERVICE = "android.support.customtabs.ICustomTabsService";
    private static final String CALLBACK = "android.support.customtabs.ICustomTabsCallback";

    /** Plays a Custom Tabs provider: records what each transaction carried and answers true. */
    static class Provider extends Binder {
        final List<String> seen = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws if the leading token is not SERVICE. A proxy that wrote the wrong descriptor
            // therefore fails the test instead of having its arguments misread.
            data.enforceInterface(SERVICE);
            switch (code) {
                case 2:
                    seen.add("warmup " + data.readLong());
                    break;
                case 3:
                    seen.add("newSession " + (data.readStrongBinder() != null));
                    break;
                case 4: {
                    IBinder callback = data.readStrongBinder();
                    // A nullable parcelable is sent as an int flag followed by the object, and a
                    // zero flag means null. In the first test the Uri has flag 1 and the extras
                    // have 0, so they print as the parsed Uri and "null".
                    Uri uri = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // A null list arrives as null here, which is why the expected mayLaunchUrl
                    // line ends in "null null".
                    List<Bundle> others = data.createTypedArrayList(Bundle.CREATOR);
                    seen.add("mayLaunchUrl " + (callback != null) + " " + uri + " " + extras + " " + others);
                    break;
                }
                case 10: {
                    data.readStrongBinder();
                    Bundle origin = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    seen.add("validateRelationship " + origin.getString("origin"));
                    break;
                }
                default:
                    // Codes outside the four handled ones report the transaction as unhandled.
                    return false;
            }
            // The reply is a no-exception header followed by 1, which the proxy reads back as
            // true. Every assertTrue in the first test depends on this layout.
            reply.writeNoException();
            reply.writeInt(1);
            return true;
        }
    }

    /**
     * Logs each callback as one string, so a single assertEquals can check both the order of calls
     * and the values they carried.
     */
    static class RecordingCallback extends CustomTabsCallback.CallbackStub {
        final List<String> seen = new ArrayList<>();

        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            seen.add("navigation " + navigationEvent + " " + extras);
        }

        public void onPostMessage(String message, Bundle extras) {
            // Reads "k" from extras without a null check; the message transaction in the tests
            // always writes a bundle.
            seen.add("message " + message + " " + extras.getString("k"));
        }

        public void onMessageChannelReady(Bundle extras) {
            seen.add("ready " + extras);
        }

        public void onExtraCallback(String callbackName, Bundle extras) {
            seen.add("extra " + callbackName);
        }

        public void onRelationshipValidationResult(int relation, Uri requestedOrigin,
                                                   boolean optOutRequested, Bundle extras) {
            seen.add("relation " + relation + " " + requestedOrigin + " " + optOutRequested);
        }

        /**
         * Returns a bundle only for "answer" and null otherwise, so the extra-command test can
         * check both reply layouts.
         */
        public Bundle sendExtraCommand(String commandName, Bundle args) {
            seen.add("command " + commandName + " " + args);
            if (!"answer".equals(commandName)) {
                return null;
            }
            Bundle result = new Bundle();
            result.putString("answer", "42");
            return result;
        }
    }

    @Test
    public void clientCallsReachTheProviderThroughTheProxy() throws Exception {
        Provider provider = new Provider();
        // Provider attaches no local interface, so asInterface wraps it in a proxy and every call
        // below becomes a real transaction. The final assertSame shows that the proxy's asBinder
        // is the provider itself.
        CustomTabsService service = CustomTabsService.ServiceStub.asInterface(provider);
        RecordingCallback callback = new RecordingCallback();
        Bundle origin = new Bundle();
        origin.putString("origin", "https://example.org");

        assertTrue(service.warmup(7));
        assertTrue(service.newSession(callback));
        // Null extras and a null list must both arrive as null on the provider side.
        assertTrue(service.mayLaunchUrl(callback, Uri.parse("https://example.org/a"), null, null));
        assertTrue(service.validateRelationship(callback, origin));

        assertEquals(List.of("warmup 7", "newSession true",
                "mayLaunchUrl true https://example.org/a null null",
                "validateRelationship https://example.org"), provider.seen);
        assertSame(provider, service.asBinder());
    }

    @Test
    public void asInterfaceAnswersNullOrTheLocalObject() {
        assertNull(CustomTabsService.ServiceStub.asInterface(null));
        // The initializer attaches this object under SERVICE. queryLocalInterface then finds it,
        // so asInterface returns the object itself rather than a proxy.
        CustomTabsService.ServiceStub local = new CustomTabsService.ServiceStub() {
            { attachInterface(this, SERVICE); }
            public IBinder asBinder() { return this; }
            public boolean warmup(long flags) { return false; }
            public boolean newSession(CustomTabsCallback callback) { return false; }
            public boolean mayLaunchUrl(CustomTabsCallback c, Uri u, Bundle e, List<Bundle> o) { return false; }
            public boolean validateRelationship(CustomTabsCallback c, Bundle o) { return false; }
        };
        assertSame(local, CustomTabsService.ServiceStub.asInterface(local));
    }

    /**
     * Starts a fresh parcel with the token that the receiving stub checks before it reads any
     * argument.
     */
    private static Parcel call(String token) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token);
        return data;
    }

    @Test
    public void providerTransactionsReachTheCallback() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        Parcel reply = Parcel.obtain();

        Parcel data = call(CALLBACK);
        // Code 2 is a navigation event: the int 5, then a zero flag for null extras, giving
        // "navigation 5 null".
        data.writeInt(5);
        data.writeInt(0);
        assertTrue(callback.transact(2, data, reply, 0));

        data = call(CALLBACK);
        // Code 3 is the extra callback: its name, then null extras.
        data.writeString("cb");
        data.writeInt(0);
        assertTrue(callback.transact(3, data, reply, 0));

        data = call(CALLBACK);
        data.writeInt(0);
        assertTrue(callback.transact(4, data, reply, 0));

        data = call(CALLBACK);
        data.writeString("hello");
        data.writeInt(1);
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        extras.writeToParcel(data, 0);
        // Flag 1 is followed by the bundle, so onPostMessage sees "v" under "k".
        assertTrue(callback.transact(5, data, reply, 0));

        data = call(CALLBACK);
        // Code 6 reads the relation (1), a Uri flag and the Uri, an int read as optOutRequested,
        // and an extras flag. Any nonzero value such as 3 gives true.
        data.writeInt(1);
        data.writeInt(1);
        Uri.writeToParcel(data, Uri.parse("https://example.org"));
        data.writeInt(3);
        data.writeInt(0);
        assertTrue(callback.transact(6, data, reply, 0));

        assertEquals(List.of("navigation 5 null", "extra cb", "ready null", "message hello v",
                "relation 1 https://example.org true"), callback.seen);
    }

    @Test
    public void extraCommandWritesItsBundleBack() throws Exception {
        RecordingCallback callback = new RecordingCallback();

        Parcel data = call(CALLBACK);
        data.writeString("answer");
        data.writeInt(0);
        Parcel reply = Parcel.obtain();
        // The reply is an exception header, a presence flag of 1, and then the bundle, which is
        // why the test reads readException, readInt and createFromParcel in that order.
        assertTrue(callback.transact(7, data, reply, 0));
        reply.readException();
        assertEquals(1, reply.readInt());
        assertEquals("42", Bundle.CREATOR.createFromParcel(reply).getString("answer"));

        data = call(CALLBACK);
        data.writeString("none");
        data.writeInt(0);
        reply = Parcel.obtain();
        callback.transact(7, data, reply, 0);
        reply.readException();
        // When sendExtraCommand returns null, the flag is 0 and no bundle follows.
        assertEquals(0, reply.readInt());
    }

    @Test
    public void unknownCodesFallThroughToBinder() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        // An unknown code is not handled, and transact returns false.
        assertFalse(callback.transact(99, call(CALLBACK), Parcel.obtain(), 0));

        Parcel reply = Parcel.obtain();
        // Binder answers INTERFACE_TRANSACTION with the descriptor string, even for a parcel that
        // carries no token.
        assertTrue(callback.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals(CALLBACK, reply.readString());
    }
}
