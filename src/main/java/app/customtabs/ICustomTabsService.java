/*
 * Client-side binding to a custom tabs service. asInterface turns a service IBinder into an
 * ICustomTabsService. Proxy implements each call the same way: it writes the interface token and
 * arguments into pooled parcels, makes a blocking transact, then reads the exception header and an
 * int taken as a boolean. Both parcels are always recycled in finally. The static sDefaultImpl is
 * the only shared state; when it is set, it takes calls the remote did not handle.
 */
package app.customtabs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the service interface. The transaction codes Proxy uses (2, 3 and 10) must match
 * the numbering on the service side.
 */
public interface ICustomTabsService extends IInterface {
    /**
     * Proxy sends this as code 10 with the callback binder and the flagged nullable extras.
     */
    boolean mayLaunchUrl(ICustomTabsCallback callback, Bundle extras) throws RemoteException;

    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

    boolean warmup(long flags) throws RemoteException;

    abstract class Stub extends Binder implements ICustomTabsService {
        /**
         * Returns null for a null binder. In the same process the binder's own object is returned
         * directly; across processes calls go through Proxy.
         */
        public static ICustomTabsService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
                // The instanceof test keeps a local object of some other interface from being
                // returned. Such a binder, and any remote one, is wrapped in a new Proxy on every
                // call.
                return localInterface != null && localInterface instanceof ICustomTabsService?(ICustomTabsService)localInterface:new ICustomTabsService.Stub.Proxy(binder);
            }
        }

        /**
         * Null unless sDefaultImpl has been assigned, and Proxy calls fall back to it only then.
         */
        public static ICustomTabsService getDefaultImpl() {
            return ICustomTabsService.Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements ICustomTabsService {
            /**
             * The service binder every call goes to. asBinder returns it, so a Proxy hands out the
             * remote binder rather than itself.
             */
            private IBinder mRemote;
            /**
             * Shared by all Proxy instances and read only through getDefaultImpl.
             */
            public static ICustomTabsService sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // Arguments follow the token in the order the service reads them; for warmup
                    // that is the flags as one long.
                    data.writeLong(flags);
                    // The fallback is used only when transact returns false and a default exists.
                    // Otherwise the reply is read, and readException rethrows any exception the
                    // service reported before the result int is read.
                    if(!this.mRemote.transact(2, data, reply, 0) && ICustomTabsService.Stub.getDefaultImpl() != null) {
                        result = ICustomTabsService.Stub.getDefaultImpl().warmup(flags);
                    } else {
                        reply.readException();
                        // The service answers with an int, and any nonzero value means true.
                        result = reply.readInt() != 0;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(callback != null?callback.asBinder():null);
                    // The callback travels as a binder the service can call back through, reaching
                    // ICustomTabsCallback.Stub.onTransact in this process. Flags 0 makes transact
                    // wait until the reply is written.
                    if(!this.mRemote.transact(3, data, reply, 0) && ICustomTabsService.Stub.getDefaultImpl() != null) {
                        result = ICustomTabsService.Stub.getDefaultImpl().newSession(callback);
                    } else {
                        reply.readException();
                        result = reply.readInt() != 0;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public boolean mayLaunchUrl(ICustomTabsCallback callback, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(callback != null?callback.asBinder():null);
                    // The leading 1 or 0 tells the service whether a Bundle follows, so null
                    // extras stay null on the other side.
                    if(extras != null) {
                        data.writeInt(1);
                        // Flags 0 writes the Bundle as an argument, where the callback's reply
                        // path uses PARCELABLE_WRITE_RETURN_VALUE.
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // When the remote does not handle code 10, the default implementation receives
                    // the callback and extras unchanged.
                    if(!this.mRemote.transact(10, data, reply, 0) && ICustomTabsService.Stub.getDefaultImpl() != null) {
                        result = ICustomTabsService.Stub.getDefaultImpl().mayLaunchUrl(callback, extras);
                    } else {
                        reply.readException();
                        result = reply.readInt() != 0;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
