/*
 * Defines a binder interface for the album loading service and its hand-written transport. Stub is
 * the service side: onTransact checks the interface token and maps codes 1, 2 and 3 to
 * registerCallback, unregisterCallback and isLoading, and answers each with a no-exception marker
 * and an int for the boolean. Proxy is the client side and writes the same token and arguments in
 * the same order, so both sides must keep codes, DESCRIPTOR and argument order in step.
 * asInterface picks between the two.
 */
package com.meltevel.gallerylocklite.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteAlbumService extends IInterface{

    public static abstract class Stub extends Binder implements RemoteAlbumService {
        /**
         * Written as the first field of every request and checked by enforceInterface; a client
         * built with a different string is refused.
         */
        private static final String DESCRIPTOR = "com.meltevel.gallerylocklite.service.IRemoteAlbumService";

        private static class Proxy implements RemoteAlbumService {
            /**
             * Binder of the remote service; every call goes through its transact method.
             */
            private IBinder remote;

            Proxy(IBinder remoteBinder) {
                this.remote = remoteBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean registerCallback(RemoteAlbumServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The order here, token and then callback binder, must match what onTransact
                    // reads for code 1.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows on this side any exception the service wrote in place of
                    // writeNoException, before the result is read.
                    _reply.readException();
                    // The service writes 1 for true and 0 for false, so any nonzero value counts
                    // as true.
                    return _reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool in finally, also when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean unregisterCallback(RemoteAlbumServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isLoading() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // No arguments follow the token, so the service reads nothing more for code 3.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
            // caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteAlbumService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the real Stub is returned and calls are direct; otherwise a
            // Proxy marshals every call across the binder.
            if (iin == null || !(iin instanceof RemoteAlbumService)) {
                return new Proxy(obj);
            }
            return (RemoteAlbumService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 3 lie inside the call range, so each of them has its token checked before
            // any argument is read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            boolean _result;
            switch (code) {
                case 1:
                    // The callback binder is wrapped by
                    // RemoteAlbumServiceCallback.Stub.asInterface, so a remote client gets a Proxy
                    // and a null binder gives null.
                    _result = registerCallback(RemoteAlbumServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 2:
                    _result = unregisterCallback(RemoteAlbumServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 3:
                    _result = isLoading();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                // Answers the framework's interface query with the descriptor; no token check
                // applies since this code lies outside the call range.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the framework's own transactions
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    boolean isLoading() throws RemoteException;

    boolean registerCallback(RemoteAlbumServiceCallback remoteAlbumServiceCallback) throws RemoteException;

    boolean unregisterCallback(RemoteAlbumServiceCallback remoteAlbumServiceCallback) throws RemoteException;
}
