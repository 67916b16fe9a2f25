/*
 * Binds to the ad-ID service, waits for its binder, and makes two transactions on it, one for the
 * ID and one for the limit flag, before unbinding. call builds each request with the interface
 * token the service checks. It returns the reply positioned after its exception header.
 */
package com.transsion.crash;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

/**
 * Reads the advertising ID from the ad-ID service of Google Play services over its binder. It
 * blocks until the service connects, so it must not run on the main thread.
 */
final class AdIdClient {
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private AdIdClient() {
    }

    static AdIdInfo getAdIdInfo(Context context) throws Exception {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        BinderWaiter waiter = new BinderWaiter();
        // A failed bind throws at once, before any wait on the binder.
        if (!context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("ad-ID service not bound");
        }
        try {
            IBinder binder = waiter.takeBinder();
            // Transaction 1 gives the ID; transaction 2, asked with 1, the limit-ad-tracking flag.
            String id = call(binder, 1, false).readString();
            // Any nonzero int counts as limited.
            boolean limited = call(binder, 2, true).readInt() != 0;
            return new AdIdInfo(id, limited);
        } finally {
            // Runs whether or not a transaction threw, so a made binding is always released.
            context.unbindService(waiter);
        }
    }

    private static Parcel call(IBinder binder, int code, boolean withFlag) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (withFlag) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
        }
        // The reply is handed back unrecycled, for the caller to read its payload.
        return reply;
    }
}
