/*
 * Keeps RxJava subscriptions grouped by key, so a caller can cancel earlier work when it starts
 * new work of the same kind. replace disposes whatever the key held and stores the new
 * subscription. disposeFor cancels one key, and disposeAll cancels everything and empties the map.
 */
package com.talrerel.osmose.core.loader;

import com.google.common.collect.Lists;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DisposableMap {
    private final Map<Object, List<Disposable>> disposables;

    public DisposableMap() {
        this.disposables = new HashMap<>();
    }

    /**
     * After this call the key holds exactly the given disposable; any earlier ones under it are
     * disposed first, and those already disposed are skipped.
     */
    public final void replace(final Object key, final Disposable disposable) {
        List<Disposable> keyedDisposables = this.disposables.get(key);
        if (keyedDisposables != null) {
            for (final Disposable enqueued : keyedDisposables) {
                if (!enqueued.isDisposed()) {
                    enqueued.dispose();
                }
            }
            keyedDisposables.clear();
            keyedDisposables.add(disposable);
        } else {
            keyedDisposables = Lists.newArrayList(disposable);
        }
        this.disposables.put(key, keyedDisposables);
    }

    /**
     * An unknown key does nothing; a known key is disposed and removed, so a later replace starts
     * a fresh list.
     */
    public final void disposeFor(final Object key) {
        if (this.disposables.containsKey(key)) {
            for (final Disposable disposable : this.disposables.get(key)) {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
            this.disposables.remove(key);
        }
    }

    /**
     * Disposes every tracked subscription under every key, then forgets them all.
     */
    public final void disposeAll() {
        for (final List<Disposable> disposableList : this.disposables.values()) {
            for (final Disposable disposable : disposableList) {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
        this.disposables.clear();
    }
}
