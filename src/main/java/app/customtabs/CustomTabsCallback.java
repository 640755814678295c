/*
 * Receives callbacks from a Custom Tabs provider over Binder. The provider sends a transaction
 * code with a parcel, and CallbackStub.onTransact checks the interface token and reads the
 * arguments in the order they were written. It then invokes the matching abstract method, which a
 * subclass implements, and writes a no-exception marker into the reply. Nullable Bundle and Uri
 * arguments arrive behind an int flag, where nonzero means a parcelled object follows. Only
 * sendExtraCommand returns data, and it is written back with the same flag convention.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for callbacks received from a Custom Tabs provider.
 */
public interface CustomTabsCallback extends IInterface {
    /**
     * Binder stub that dispatches incoming transactions to the callback methods.
     */
    abstract class CallbackStub extends Binder implements CustomTabsCallback {
        /**
         * Interface token: attachInterface registers it, INTERFACE_TRANSACTION replies with it,
         * and each handled transaction calls enforceInterface, which throws if the caller wrote a
         * different token.
         */
        private static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must equal those the provider sends;
         * they are not listed in numeric order, e.g. post message is +4 while channel ready is +3.
         */
        static final int TRANSACTION_NAVIGATION_EVENT = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_EXTRA_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_ON_POST_MESSAGE = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_ON_MESSAGE_CHANNEL_READY = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_ON_RELATIONSHIP_VALIDATION_RESULT =
                IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_EXTRA_COMMAND = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * Construct the stub and attach it to the interface.
         */
        public CallbackStub() {
            // Registering the stub under DESCRIPTOR lets queryLocalInterface return this object
            // directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case consumes data strictly in the sender's write order; reading one field out of
         * order would misalign every later read.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_EXTRA_COMMAND: {
                    data.enforceInterface(DESCRIPTOR);
                    String commandName = data.readString();
                    Bundle args;
                    // A nonzero flag means a Bundle was parcelled next; zero stands for a null
                    // args value.
                    if (0 != data.readInt()) {
                        args = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        args = null;
                    }
                    // The subclass result travels back to the provider as flag 1 plus the Bundle,
                    // or as flag 0 alone when it returned null; PARCELABLE_WRITE_RETURN_VALUE
                    // marks the write as a return value.
                    Bundle resultRes = this.sendExtraCommand(commandName, args);
                    reply.writeNoException();
                    if (resultRes != null) {
                        reply.writeInt(1);
                        resultRes.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_NAVIGATION_EVENT: {
                    data.enforceInterface(DESCRIPTOR);

                    int navigationEvent = data.readInt();

                    Bundle extras;
                    if (0 != data.readInt()) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    this.onNavigationEvent(navigationEvent, extras);
                    // No result follows the no-exception marker, so callers read nothing further
                    // from the reply.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_ON_POST_MESSAGE: {
                    data.enforceInterface(DESCRIPTOR);
                    String message = data.readString();
                    Bundle extras;
                    if (0 != data.readInt()) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    this.onPostMessage(message, extras);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_ON_MESSAGE_CHANNEL_READY: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle extras;
                    if (0 != data.readInt()) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    this.onMessageChannelReady(extras);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_EXTRA_CALLBACK: {
                    data.enforceInterface(DESCRIPTOR);
                    String callbackName = data.readString();
                    Bundle args;
                    if (0 != data.readInt()) {
                        args = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        args = null;
                    }
                    this.onExtraCallback(callbackName, args);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_ON_RELATIONSHIP_VALIDATION_RESULT: {
                    data.enforceInterface(DESCRIPTOR);
                    int relation = data.readInt();
                    Uri requestedOrigin;
                    // The origin Uri uses the same null flag as Bundles; the opt-out boolean and
                    // then the extras follow, in that order.
                    if (0 != data.readInt()) {
                        requestedOrigin = Uri.CREATOR.createFromParcel(data);
                    } else {
                        requestedOrigin = null;
                    }
                    // Booleans travel as ints, so any nonzero value, not only 1, reads as true.
                    boolean optOutRequested = 0 != data.readInt();
                    Bundle extrasBundle;
                    if (0 != data.readInt()) {
                        extrasBundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extrasBundle = null;
                    }
                    this.onRelationshipValidationResult(relation, requestedOrigin, optOutRequested,
                            extrasBundle);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above, including any other offset, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    void onNavigationEvent(int navigationEvent, Bundle extras);

    void onPostMessage(String message, Bundle extras);

    void onMessageChannelReady(Bundle extras);

    void onExtraCallback(String callbackName, Bundle extras);

    void onRelationshipValidationResult(int relation, Uri requestedOrigin,
                                        boolean optOutRequested, Bundle extras);

    /**
     * The returned Bundle may be null; the stub encodes that as flag 0.
     */
    Bundle sendExtraCommand(String commandName, Bundle args);
}
