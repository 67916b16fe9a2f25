/*
 * Answers with the ID and flag given to its constructor, where Google Play services reports the
 * device's advertising ID and setting.
 */
package standin;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the ad-ID service of Google Play services, which is an ad service and is not
 * rebuilt: a Binder that answers the ID (transaction 1) and the limit-ad-tracking flag
 * (transaction 2) of the interface IAdvertisingIdService from the values that it is given.
 * Hand it to the app with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
public class AdIdService extends Binder {
    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;
    private final boolean limited;

    public AdIdService(String id, boolean limited) {
        this.id = id;
        this.limited = limited;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            reply.writeNoException();
            reply.writeInt(limited ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
