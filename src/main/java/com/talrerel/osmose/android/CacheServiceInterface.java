/*
 * Declares the operations of the download service as a binder interface. CacheBinder is the
 * service side. Its constructor attaches it under the descriptor, and asInterface reads it back
 * from an IBinder. asInterface returns null for a null binder and for one with no matching local
 * interface, as a binder from another process has.
 */
package com.talrerel.osmose.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the download service ({@link com.talrerel.osmose.android.services.CacheService}),
 * in the form aidl gives it: the service extends {@link CacheBinder}, clients read the binder with
 * {@link CacheBinder#asInterface}.
 */
public interface CacheServiceInterface extends IInterface {

    void registerCallback(CacheServiceCallback callback) throws RemoteException;

    void clearAll() throws RemoteException;

    void removePage(String mode) throws RemoteException;

    boolean isReady() throws RemoteException;

    boolean isExpired() throws RemoteException;

    boolean isFull() throws RemoteException;

    boolean isPaused() throws RemoteException;

    int getPageCount() throws RemoteException;

    int getMaxSize() throws RemoteException;

    String getCacheDirectory() throws RemoteException;

    String getVersion() throws RemoteException;

    String getStatus() throws RemoteException;

    boolean hasPage(String mode) throws RemoteException;

    void setCacheEnabled(boolean stopFiles) throws RemoteException;

    void compact() throws RemoteException;

    /** Local binder: the service runs in the app's process. */
    abstract class CacheBinder extends Binder implements CacheServiceInterface {
        /**
         * The constructor attaches under this string and asInterface queries with it, so the
         * lookup finds the object the constructor attached.
         */
        private static final String DESCRIPTOR = "com.talrerel.osmose.android.CacheServiceInterface";

        public CacheBinder() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CacheServiceInterface asInterface(final IBinder binder) {
            if (binder == null) return null;
            // The instanceof check also gives null when the local interface is of another type, so
            // callers have to handle null.
            final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof CacheServiceInterface ? (CacheServiceInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
