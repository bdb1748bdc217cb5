/*
 * Defines the one-method progress callback that AlbumService clients implement, with its own
 * binder transport. The service holds a Proxy for each registered client, and onProgress writes
 * the token and the progress int and sends code 1 one way. The client's Stub checks the token in
 * onTransact, reads the int in the same order and calls its own onProgress. asInterface returns
 * the local object in the same process and a Proxy otherwise, so progress calls inside one process
 * are direct Java calls.
 */
package com.meltevel.gallerylocklite.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteAlbumServiceCallback extends IInterface{

    public static abstract class Stub extends Binder implements RemoteAlbumServiceCallback {
        /**
         * Must match on client and service, because enforceInterface rejects requests whose token
         * differs.
         */
        private static final String DESCRIPTOR = "com.meltevel.gallerylocklite.service.IRemoteAlbumServiceCallback";

        private static class Proxy implements RemoteAlbumServiceCallback {
            private IBinder remote;

            Proxy(IBinder remoteBinder) {
                this.remote = remoteBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onProgress(int progress) throws RemoteException {
                // Only a request parcel is obtained, since a one-way call gets no reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(progress);
                    // FLAG_ONEWAY: the caller does not block, there is no reply parcel,
                    // and exceptions from the client are not sent back.
                    this.remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so a same-process asInterface returns it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteAlbumServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a local object of another type under this descriptor from
            // being cast.
            if (iin == null || !(iin instanceof RemoteAlbumServiceCallback)) {
                return new Proxy(obj);
            }
            return (RemoteAlbumServiceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    // Writes nothing to reply, which is null for the one-way calls the Proxy
                    // makes.
                    onProgress(data.readInt());
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Lets the framework learn the interface name; this code is outside the call
                    // range, so no token is checked first.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void onProgress(int progress) throws RemoteException;
}
