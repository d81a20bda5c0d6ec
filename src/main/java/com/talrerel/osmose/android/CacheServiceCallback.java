/*
 * Declares the callbacks the download service makes to its client, each throwing RemoteException
 * as binder calls do. Stub binds an implementation to a Binder under its descriptor.
 */
package com.talrerel.osmose.android;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of the download service to its client, in the form aidl gives it.
 */
public interface CacheServiceCallback extends IInterface {

    /** The logout is done. */
    void onCleared() throws RemoteException;

    void onPageLoaded(String pageName, String message, int progress) throws RemoteException;

    void onResult(Bundle result) throws RemoteException;

    void onProgress(String pageName, int progress) throws RemoteException;

    void onComplete() throws RemoteException;

    abstract class Stub extends Binder implements CacheServiceCallback {
        private static final String DESCRIPTOR = "com.talrerel.osmose.android.CacheServiceCallback";

        /**
         * Attaching under the descriptor lets queryLocalInterface return this object to a caller
         * in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
