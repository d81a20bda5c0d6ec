/*
 * Receives calls from the cache service over Binder and reposts each one to the connection's
 * handler, so listener methods run on that handler's thread rather than on a binder thread.
 * onCleared maps to onComplete, onPageLoaded to onFileFailedDetailed, onResult to onFailure,
 * onProgress to onFileFailed, and onComplete to onStopped.
 */
package com.talrerel.osmose.android.services;

import android.os.Bundle;

import com.talrerel.osmose.android.CacheServiceCallback;

final class DownloadCallback extends CacheServiceCallback.Stub {

    final DownloadServiceConnection service;

    DownloadCallback(final DownloadServiceConnection service) {
        this.service = service;
    }

    @Override
    public final void onCleared() {
        service.handler.post(CompletionRunnable.create(service.listener));
    }

    @Override
    public final void onPageLoaded(final String pageName, final String message, final int progress) {
        service.handler.post(DetailedErrorRunnable.create(this, pageName, message, progress));
    }

    @Override
    public final void onResult(final Bundle result) {
        // A null bundle is dropped; a non-null one always posts a failure, with a null error when
        // nothing is stored under the key.
        if (result != null) {
            final Throwable error = (Throwable) result.getSerializable("THROWABLE_KEY");
            service.handler.post(ErrorRunnable.create(this, error));
        }
    }

    @Override
    public final void onProgress(final String pageName, final int progress) {
        service.handler.post(ProgressRunnable.create(this, pageName, progress));
    }

    @Override
    public final void onComplete() {
        service.handler.post(ReadyRunnable.create(this));
    }
}
