/*
 * Defines the callback interface that a custom tabs service calls into, plus the Stub that turns
 * incoming Binder transactions into calls on it. Stub.onTransact checks the interface token, reads
 * the arguments from the Parcel in wire order, calls the subclass's method and writes a
 * no-exception header. The one call with a result also writes a nullable Bundle. Codes 2 to 7 map
 * in turn to onNavigationEvent, extraCallback, onMessageChannelReady, onPostMessage,
 * onRelationshipValidationResult and extraCallbackWithResult, so renumbering breaks the sender.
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
 * Binder interface for callbacks sent to this app. Stub.onTransact fixes the parameter order each
 * method receives on the wire.
 */
public interface ICustomTabsCallback extends IInterface {
    /**
     * Arrives as code 3: callbackName as a string, then args as a flagged nullable Bundle.
     */
    void extraCallback(String callbackName, Bundle args);

    Bundle extraCallbackWithResult(String callbackName, Bundle args);

    void onMessageChannelReady(Bundle extras);

    void onNavigationEvent(int navigationEvent, Bundle extras);

    void onPostMessage(String message, Bundle extras);

    void onRelationshipValidationResult(int relation, Uri origin, boolean result, Bundle extras);

    /**
     * Concrete callbacks extend Stub and implement the six methods; Stub itself only unmarshals
     * and dispatches.
     */
    abstract class Stub extends Binder implements ICustomTabsCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process, so their calls skip parcelling.
            this.attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so the object handed to a service as the callback is
            // this instance.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // Answers a descriptor query with the interface name. No interface token is read
                // for this code.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("android.support.customtabs.ICustomTabsCallback");
                    return true;
                case 2:
                    // enforceInterface throws SecurityException when the parcel's token names
                    // another interface, so each method code rejects a foreign parcel before
                    // reading any argument.
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    // A nullable Bundle arrives as an int flag, where nonzero means a Bundle
                    // follows. Java evaluates arguments left to right, so the reads run in the
                    // order the sender wrote them.
                    this.onNavigationEvent(data.readInt(), data.readInt() != 0?Bundle.CREATOR.createFromParcel(data):null);
                    // The no-exception header goes into the reply even for void calls, because the
                    // sender's readException expects it before anything else.
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    this.extraCallback(data.readString(), data.readInt() != 0?Bundle.CREATOR.createFromParcel(data):null);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    this.onMessageChannelReady(data.readInt() != 0?Bundle.CREATOR.createFromParcel(data):null);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    this.onPostMessage(data.readString(), data.readInt() != 0?Bundle.CREATOR.createFromParcel(data):null);
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    // Read order is relation, Uri flag and Uri, result as an int (nonzero is
                    // true), then Bundle flag and Bundle. Reordering these arguments would misread
                    // the parcel.
                    this.onRelationshipValidationResult(data.readInt(), data.readInt() != 0?Uri.CREATOR.createFromParcel(data):null, data.readInt() != 0, data.readInt() != 0?Bundle.CREATOR.createFromParcel(data):null);
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                    // Unlike the void calls, this one sends data back: first the exception header,
                    // then the flagged result.
                    Bundle result = this.extraCallbackWithResult(data.readString(), data.readInt() != 0?Bundle.CREATOR.createFromParcel(data):null);
                    reply.writeNoException();
                    // The reply carries 1 followed by the Bundle, or just 0 for null, the same
                    // encoding requests use for a nullable Bundle.
                    if(result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as being written as a
                        // return value rather than as an argument.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                default:
                    // Unknown codes go to Binder, which handles the standard transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
