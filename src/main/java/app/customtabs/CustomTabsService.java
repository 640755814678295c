/*
 * Client side of the Custom Tabs service connection. asInterface turns a bound IBinder into a
 * CustomTabsService: it returns the local object when the binder lives in this process and a
 * ServiceProxy otherwise. Each proxy method marshals its arguments after the interface token and
 * makes a blocking transact call with one of the transaction codes. It then rethrows any exception
 * the service reported and reads a single int as the boolean result. Callbacks are passed as
 * binders so the service can call back into a CustomTabsCallback.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface to a Custom Tabs service.
 */
public interface CustomTabsService extends IInterface {
    /**
     * Base class of the service binder; provides the client-side proxy.
     */
    abstract class ServiceStub extends Binder
            implements CustomTabsService {

        /**
         * Cast an IBinder object into an android.support.customtabs.ICustomTabsService interface, generating a proxy if needed.
         */
        public static CustomTabsService asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a proxy, so callers must check the
            // result.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            // The instanceof check means only a local object of the matching type skips the proxy;
            // anything else registered under this descriptor is wrapped instead.
            if (((iin != null) && (iin instanceof CustomTabsService))) {
                return ((CustomTabsService) iin);
            }
            return new ServiceProxy(obj);
        }

        // Transaction ids.
        static final int TRANSACTION_WARMUP = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_NEW_SESSION = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_MAY_LAUNCH_URL = (IBinder.FIRST_CALL_TRANSACTION + 3);
        /**
         * Codes must equal those the remote service dispatches on; this proxy sends no code
         * between +3 and +9.
         */
        static final int TRANSACTION_VALIDATE_RELATIONSHIP = (IBinder.FIRST_CALL_TRANSACTION + 9);

        public static class ServiceProxy implements CustomTabsService {
            /**
             * The remote binder that every call is sent through; asBinder hands it out so the
             * proxy can be passed on or compared.
             */
            public IBinder mRemote;

            public ServiceProxy(IBinder remote) {
                mRemote = remote;
            }


            public IBinder asBinder() {
                return mRemote;
            }


            public boolean warmup(long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    // Flags 0 makes this a two-way call that blocks until the service replies;
                    // readException then rethrows an exception the service wrote into the reply.
                    mRemote.transact(TRANSACTION_WARMUP, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean newSession(CustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is written as a null binder; otherwise the service receives
                    // the callback's binder and can invoke it later.
                    data.writeStrongBinder((callback != null) ? (callback.asBinder()) : (null));
                    mRemote.transact(TRANSACTION_NEW_SESSION, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }


            public boolean mayLaunchUrl(CustomTabsCallback callback, Uri uri, Bundle extras,
                                        List<Bundle> otherLikelyBundles) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder((callback != null) ? (callback.asBinder()) : (null));
                    // Nullable parcelables use a leading int, 1 then the object or 0 alone for
                    // null, mirroring the reads in CallbackStub.
                    if ((uri != null)) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if ((extras != null)) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The list is written last, after uri and extras; writeTypedList records its
                    // size first, or -1 for a null list.
                    data.writeTypedList(otherLikelyBundles);

                    mRemote.transact(TRANSACTION_MAY_LAUNCH_URL, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }


            public boolean validateRelationship(CustomTabsCallback callback,
                                                Bundle originAsBundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder((callback != null) ? (callback.asBinder()) : (null));
                    // The origin Bundle uses the same 1/0 null flag as the extras in mayLaunchUrl.
                    if ((originAsBundle != null)) {
                        data.writeInt(1);
                        originAsBundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_VALIDATE_RELATIONSHIP, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

        }
    }

    boolean warmup(long flags) throws RemoteException;

    boolean newSession(CustomTabsCallback callback) throws RemoteException;

    boolean mayLaunchUrl(CustomTabsCallback callback, Uri url,
                         Bundle extras, List<Bundle> otherLikelyBundles) throws RemoteException;

    boolean validateRelationship(CustomTabsCallback callback,
                                 Bundle originAsBundle) throws RemoteException;
}
