/*
 * Declares a Binder interface with two message-sending calls, plus a PostMessageStub base that
 * unpacks incoming transactions into them. A service subclasses the stub and implements both
 * methods. onTransact checks the interface token, reads the arguments in the order the caller
 * wrote them, and dispatches by transaction code.
 */
package customtabs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;

public interface PostMessageService extends IInterface {
    /**
     * Interface fields are implicitly static final. Replacing each '$' with '.' yields the dotted
     * descriptor that callers write as their interface token.
     */
    static String DESCRIPTOR = "android$support$customtabs$IPostMessageService".replace('$', '.');

    void sendMessage(ICustomTabsCallback callback, Bundle extras) throws RemoteException;

    void sendMessageWithOrigin(ICustomTabsCallback callback, String origin, Bundle extras) throws RemoteException;

     class ParcelHelper {
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            // A leading int of 0 marks a null value; any other value means the object follows and
            // is read by the given creator.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
      abstract class PostMessageStub extends Binder implements PostMessageService {
        public PostMessageStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user-defined call codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are exempt.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            } else if (code == 2) {
                // Arguments are read as the callback binder, then the bundle; code 3 also reads an
                // origin string between them.
                this.sendMessage(ICustomTabsCallback.Stub.asInterface(data.readStrongBinder()), (Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR));
                reply.writeNoException();
                return true;
            } else if (code != 3) {
                return super.onTransact(code, data, reply, flags);
            } else {
                this.sendMessageWithOrigin(ICustomTabsCallback.Stub.asInterface(data.readStrongBinder()), data.readString(), (Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR));
                reply.writeNoException();
                return true;
            }
        }
    }
}
