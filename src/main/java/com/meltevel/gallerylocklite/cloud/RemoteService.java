/*
 * Declares the calls a client makes on the transfer service, together with the binder plumbing
 * behind them. Stub is the service side: a Binder whose onTransact reads a call code and arguments
 * from the incoming Parcel, calls the matching method and writes the reply. Proxy is the client
 * side: each method writes an interface token and its arguments, sends them with transact, and
 * reads back any exception and the result. Both sides share the descriptor string, the transaction
 * codes and the argument order, so a change on one side must be matched on the other.
 */
package com.meltevel.gallerylocklite.cloud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AIDL definition for transferring items to/from the cloud.
 *
 */
public interface RemoteService extends android.os.IInterface
{

    void startTransfers() throws android.os.RemoteException;

    boolean enqueue(ParcelableList list) throws android.os.RemoteException;

    void cancelTransfer(String folder) throws android.os.RemoteException;

    boolean registerCallback(RemoteServiceCallback callback) throws android.os.RemoteException;

    boolean unregisterCallback(RemoteServiceCallback callback) throws android.os.RemoteException;

    String[] getPendingNames() throws android.os.RemoteException;

    void clearError(String folder) throws android.os.RemoteException;

    String getError(String folder) throws android.os.RemoteException;

    public abstract static class Stub extends android.os.Binder implements RemoteService
    {

        private static final String DESCRIPTOR = "com.meltevel.gallerylocklite.cloud.IRemoteService";

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface returns
         * it to callers in the same process.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder into a RemoteService. Null stays null, and a binder living in this
         * process yields the Stub itself, so calls skip parceling. A remote binder is wrapped in a
         * Proxy.
         */
        public static RemoteService asInterface(android.os.IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }

            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RemoteService)))
            {
                return ((RemoteService) iin);
            }
            return new RemoteService.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // For ordinary call codes the incoming data must start with the token the Proxy
            // writes; otherwise enforceInterface throws a SecurityException.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION)
            {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code)
            {
                // INTERFACE_TRANSACTION is the system's query for the descriptor, and it is
                // answered without a token check.
                case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }

                // readStrongBinder yields the caller's callback binder, which asInterface turns
                // into a callback object, or null if none was sent. A boolean result travels as
                // the int 1 or 0.
                case TRANSACTION_registerCallback:
                    {
                        boolean _result
                                = this.registerCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(((_result) ? 1 : 0));
                        return true;
                    }

                case TRANSACTION_unregisterCallback:
                    {
                        boolean _result
                                = this.unregisterCallback(RemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(((_result) ? 1 : 0));
                        return true;
                    }

                case TRANSACTION_getPendingNames:
                    {
                        String[] _result = this.getPendingNames();
                        reply.writeNoException();
                        reply.writeStringArray(_result);
                        return true;
                    }

                // The list arrives behind a presence flag: readParcelable returns null for 0 and
                // otherwise builds the list through ParcelableList.CREATOR.
                case TRANSACTION_enqueue:
                    {
                        ParcelableList list;
                        list = ((ParcelableList) ParcelHelper.readParcelable(data, ParcelableList.CREATOR));
                        boolean _result = this.enqueue(list);
                        reply.writeNoException();
                        reply.writeInt(((_result) ? 1 : 0));
                        return true;
                    }

                case TRANSACTION_cancelTransfer:
                    {
                        String folder;
                        folder = data.readString();
                        this.cancelTransfer(folder);
                        reply.writeNoException();
                        return true;
                    }

                case TRANSACTION_startTransfers:
                    {
                        this.startTransfers();
                        reply.writeNoException();
                        return true;
                    }

                case TRANSACTION_getError:
                    {
                        String folder;
                        folder = data.readString();
                        String _result = this.getError(folder);
                        reply.writeNoException();
                        reply.writeString(_result);
                        return true;
                    }

                case TRANSACTION_clearError:
                    {
                        String folder;
                        folder = data.readString();
                        this.clearError(folder);
                        reply.writeNoException();
                        return true;
                    }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements RemoteService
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
             * Every proxy method follows the same pattern. It obtains two parcels and writes the
             * token and arguments in the order onTransact reads them. It calls transact with flags
             * 0 so the call waits for the reply, and readException rethrows any exception the
             * service reported before the result is read. The finally block recycles both parcels
             * even when transact or readException throws.
             */
            public void startTransfers() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_startTransfers, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean enqueue(ParcelableList list) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The list is written after a leading 1, or as a lone 0 when it is null, to
                    // match readParcelable on the service side.
                    ParcelHelper.writeParcelable(_data, list, 0);
                    remote.transact(Stub.TRANSACTION_enqueue, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void cancelTransfer(String folder) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(folder);
                    remote.transact(Stub.TRANSACTION_cancelTransfer, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean registerCallback(RemoteServiceCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface sends the callback's binder, or null, which
                    // registerCallback on the service then ignores.
                    _data.writeStrongInterface(callback);
                    remote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean unregisterCallback(RemoteServiceCallback callback) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    remote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String[] getPendingNames() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String[] _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getPendingNames, _data, _reply, 0);
                    _reply.readException();
                    // createStringArray reads back the array written by writeStringArray,
                    // including a null array.
                    _result = _reply.createStringArray();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void clearError(String folder) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(folder);
                    remote.transact(Stub.TRANSACTION_clearError, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getError(String folder) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(folder);
                    remote.transact(Stub.TRANSACTION_getError, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null when the service found no error text for the folder.
                    _result = _reply.readString();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Call codes are offsets from FIRST_CALL_TRANSACTION; enqueue, for example, is
         * FIRST_CALL_TRANSACTION + 3. Each method needs its own offset, and Stub and Proxy both
         * read these constants.
         */
        static final int TRANSACTION_startTransfers = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_enqueue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_cancelTransfer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_getPendingNames = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_clearError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);

        static final int TRANSACTION_getError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    }

    /**
     * Presence-flag helpers for nullable Parcelables: an int 1 followed by the object's own
     * fields, or a lone 0 for null. Because they are nested in RemoteService, their private
     * methods can still be reached from Stub and Proxy.
     */
    abstract class ParcelHelper
    {

        private static Object readParcelable(
                Parcel parcel,
                Parcelable.Creator c)
        {
            return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
        }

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
