/*
 * Defines a Binder interface for a custom-tabs browser service, together with the glue that moves
 * its calls across processes. Stub is the receiving side: onTransact unpacks each numbered
 * transaction from the incoming Parcel, calls the matching abstract method and writes a
 * no-exception header followed by the result. Proxy is the calling side for a remote binder, and
 * asInterface hands out either the local Stub itself or a Proxy. Both sides must agree on each
 * code and on the exact order of fields written and read, including the int presence flag that
 * comes before every nullable Uri or Bundle.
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
 * Boolean methods cross the Binder as an int, 1 for true and 0 for false, and the proxy reads any
 * non-zero reply as true.
 */
public interface CustomTabsService extends IInterface {
    int sendMessage(RemoteClient remoteClient, String message, Bundle extras);

    boolean openChannelWithExtras(RemoteClient remoteClient, Uri uri, Bundle extras);

    boolean sendFile(RemoteClient remoteClient, Uri uri, int purpose, Bundle extras);

    boolean updateSession(RemoteClient remoteClient, Bundle bundle);

    boolean checkRelation(RemoteClient remoteClient, int relation, Uri uri, Bundle extras);

    boolean openChannel(RemoteClient remoteClient, Uri uri);

    Bundle runCommand(String command, Bundle args);

    boolean createSession(RemoteClient remoteClient) throws RemoteException;

    boolean warmUp(long flags) throws RemoteException;

    boolean updateExtras(RemoteClient remoteClient, Bundle bundle) throws RemoteException;

    boolean preloadUrl(RemoteClient remoteClient, Uri uri, Bundle extras, List bundles);

    /**
     * Subclasses supply the behaviour of every method. The constructor registers this object under
     * the descriptor string, so asInterface in the same process finds it without wrapping it in a
     * Proxy.
     */
    public abstract static class Stub extends Binder implements CustomTabsService {
        private static class Proxy implements CustomTabsService {
            /**
             * Fallback target for the proxy methods when transact returns false. It is read
             * through Stub.getDefaultImpl and stays null unless some code assigns it.
             */
            public static CustomTabsService defaultImpl;
            /**
             * Binder of the remote service; every forwarded call goes through its transact.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean createSession(RemoteClient remoteClient) throws RemoteException {
                // Writes the descriptor token and then the client's binder, or null when no client
                // is given, and sends code 3 synchronously with flags 0.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(remoteClient != null ? remoteClient.asBinder() : null);
                    // The reply is parsed when transact succeeds, or when it fails with no default
                    // implementation to fall back on. readException rethrows any exception the
                    // service reported, and the int result follows it. Only a false transact with
                    // a default implementation set reaches the delegate call below.
                    if (this.remote.transact(3, data, reply, 0) || CustomTabsService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    result = CustomTabsService.Stub.getDefaultImpl().createSession(remoteClient);
                    return result;
                } finally {
                    // Both parcels come from a pool, so they are recycled on every exit path,
                    // including after an exception from transact or readException.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean warmUp(long flags) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // Code 2 carries only the 64-bit flags value after the token.
                    data.writeLong(flags);
                    if (this.remote.transact(2, data, reply, 0) || CustomTabsService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    result = CustomTabsService.Stub.getDefaultImpl().warmUp(flags);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean updateExtras(RemoteClient remoteClient, Bundle bundle) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeStrongBinder(remoteClient != null ? remoteClient.asBinder() : null);
                    // A nullable Bundle is sent as a presence int (1 or 0), followed by the bundle
                    // only when it is present. Case 10 of onTransact reads the same int before it
                    // decides whether to unpack a bundle.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 10, with the same reply and fallback handling as createSession.
                    if (this.remote.transact(10, data, reply, 0) || CustomTabsService.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    result = CustomTabsService.Stub.getDefaultImpl().updateExtras(remoteClient, bundle);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // The remaining calls are not forwarded by this proxy.
            @Override
            public int sendMessage(RemoteClient remoteClient, String message, Bundle extras) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean openChannelWithExtras(RemoteClient remoteClient, Uri uri, Bundle extras) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean sendFile(RemoteClient remoteClient, Uri uri, int purpose, Bundle extras) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean updateSession(RemoteClient remoteClient, Bundle bundle) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean checkRelation(RemoteClient remoteClient, int relation, Uri uri, Bundle extras) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean openChannel(RemoteClient remoteClient, Uri uri) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle runCommand(String command, Bundle args) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean preloadUrl(RemoteClient remoteClient, Uri uri, Bundle extras, List bundles) {
                throw new UnsupportedOperationException();
            }
        }

        public Stub() {
            attachInterface(this, "android.support.customtabs.ICustomTabsService");
        }

        /**
         * Returns null for a null binder. When the binder lives in this process,
         * queryLocalInterface returns the object registered by attachInterface, so calls go
         * straight to the Stub; otherwise the binder is wrapped in a Proxy that marshals each
         * call.
         */
        public static CustomTabsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            if (local != null && local instanceof CustomTabsService) {
                return (CustomTabsService) local;
            }
            return new Proxy(binder);
        }

        /**
         * Returns the proxy's shared fallback implementation, which the proxy methods use when
         * transact returns false.
         */
        public static CustomTabsService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for each handled code after writing the reply, and passes unknown codes to
         * Binder.onTransact. In each case enforceInterface checks the caller's descriptor token
         * before any argument is read.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the interface transaction, answered with the descriptor
            if (code != 1598968902) {
                // Null placeholders, used as the argument value when its presence flag is 0.
                Uri uri = null;
                Bundle bundle = null;
                switch (code) {
                    case 2:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            int result = warmUp(data.readLong()) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 3:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            // The received binder is converted with RemoteClient.Stub.asInterface
                            // before createSession is called.
                            int result = createSession(RemoteClient.Stub.asInterface(data.readStrongBinder())) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 4:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            // Arguments are read in declaration order: the client binder, the
                            // flagged Uri, the flagged Bundle, and then a typed list of Bundles
                            // built with Bundle.CREATOR.
                            int result = preloadUrl(RemoteClient.Stub.asInterface(data.readStrongBinder()),
                                    data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null,
                                    data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : bundle,
                                    data.createTypedArrayList(Bundle.CREATOR)) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 5:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            // The command string is read first, then the flagged Bundle argument.
                            Bundle resultBundle = runCommand(data.readString(),
                                    data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : bundle);
                            reply.writeNoException();
                            // The returned Bundle is sent with the same presence-int rule as the
                            // arguments, so a null result becomes a single 0.
                            if (resultBundle != null) {
                                reply.writeInt(1);
                                resultBundle.writeToParcel(reply, 1);
                            } else {
                                reply.writeInt(0);
                            }
                            return true;
                        }
                    case 6:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            int result = updateSession(RemoteClient.Stub.asInterface(data.readStrongBinder()),
                                    data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : bundle) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 7:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            int result = openChannel(RemoteClient.Stub.asInterface(data.readStrongBinder()),
                                    data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : uri) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 8:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            // sendMessage returns an int, which is written back unchanged rather
                            // than turned into 1 or 0 as in the boolean cases.
                            int result = sendMessage(RemoteClient.Stub.asInterface(data.readStrongBinder()), data.readString(),
                                    data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : bundle);
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 9:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            // The relation int sits between the client binder and the flagged Uri,
                            // so it must be read before the Uri's presence flag.
                            int result = checkRelation(RemoteClient.Stub.asInterface(data.readStrongBinder()), data.readInt(),
                                    data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null,
                                    data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : bundle) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 10:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            int result = updateExtras(RemoteClient.Stub.asInterface(data.readStrongBinder()),
                                    data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : bundle) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 11:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            int result = openChannelWithExtras(RemoteClient.Stub.asInterface(data.readStrongBinder()),
                                    data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null,
                                    data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : bundle) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    case 12:
                        {
                            data.enforceInterface("android.support.customtabs.ICustomTabsService");
                            // The purpose int is read between the flagged Uri and the flagged
                            // Bundle, matching the parameter order of sendFile.
                            int result = sendFile(RemoteClient.Stub.asInterface(data.readStrongBinder()),
                                    data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null,
                                    data.readInt(),
                                    data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : bundle) ? 1 : 0;
                            reply.writeNoException();
                            reply.writeInt(result);
                            return true;
                        }
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // Reached only for the interface transaction. The reply is the descriptor string
            // alone, with no exception header.
            reply.writeString("android.support.customtabs.ICustomTabsService");
            return true;
        }
    }
}
