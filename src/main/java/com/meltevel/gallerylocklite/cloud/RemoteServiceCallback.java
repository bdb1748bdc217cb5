/*
 * Declares the progress callback that the transfer service calls on each client. A client
 * implements Stub, whose onTransact handles the onProgress code. The service keeps Proxy objects
 * for remote clients in its RemoteCallbackList and calls onProgress on them, and each call waits
 * for the client's reply. The descriptor and the call code must match on both sides.
 */
package com.meltevel.gallerylocklite.cloud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AIDL callback through which the transfer service reports progress.
 *
 */
public interface RemoteServiceCallback extends android.os.IInterface
{

    void onProgress(ProgressItem item) throws android.os.RemoteException;

    public abstract static class Stub extends android.os.Binder implements RemoteServiceCallback
    {

        private static final String DESCRIPTOR = "com.meltevel.gallerylocklite.cloud.IRemoteServiceCallback";

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null stays null, and a binder in this process yields the client's own Stub. A remote
         * binder is wrapped in a Proxy, which is what the service's registerCallback stores.
         */
        public static RemoteServiceCallback asInterface(android.os.IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }

            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RemoteServiceCallback)))
            {
                return ((RemoteServiceCallback) iin);
            }
            return new RemoteServiceCallback.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Ordinary call codes must start with the token the Proxy writes; otherwise
            // enforceInterface throws.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION)
            {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }

                case TRANSACTION_onProgress:
                    {
                        ProgressItem item = new ProgressItem();
                        this.onProgress(item);
                        reply.writeNoException();
                        // The item is written after writeNoException, the order the proxy reads
                        // the reply in.
                        ParcelHelper.writeParcelable(reply, item, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        return true;
                    }
            }
            // Other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteServiceCallback
        {

            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote)
            {
                this.remote = remote;
            }

            public android.os.IBinder asBinder()
            {
                return remote;
            }

            /**
             * transact with flags 0 blocks the service's broadcasting thread until the client
             * returns, and readException rethrows a failure the client reported. The finally block
             * recycles both parcels.
             */
            public void onProgress(ProgressItem item) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt()))
                    {
                        item.readFromParcel(_reply);
                    }

                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The only call code, the first offset from FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Writes an int 1 followed by the object's fields, or a lone 0 for null. onTransact uses it to
     * write the reply.
     */
    abstract class ParcelHelper
    {

        private static void writeParcelable(
                Parcel parcel,
                Parcelable value,
                int flags)
        {
            if (value != null)
            {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            }
            else
            {
                parcel.writeInt(0);
            }
        }

        public ParcelHelper()
        {
        }
    }
}
