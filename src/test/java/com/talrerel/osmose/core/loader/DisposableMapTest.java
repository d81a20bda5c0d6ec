/*
 * Checks that DisposableMap keeps one subscription per key. Replacing a key's entry disposes only
 * the earlier subscription under that key, and disposeAll disposes every entry still held.
 */
package com.talrerel.osmose.core.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import org.junit.Test;

public class DisposableMapTest {
  @Test
  public void replacingDisposesOnlyTheEarlierSubscriptionOfThatKey() {
    final DisposableMap map = new DisposableMap();
    final Disposable first = Disposables.empty();
    final Disposable other = Disposables.empty();
    final Disposable second = Disposables.empty();
    map.replace("Configuration", first);
    map.replace("ConfiguratorOpennerKey", other);
    map.replace("Configuration", second);

    assertTrue(first.isDisposed());
    assertFalse(second.isDisposed());
    assertFalse(other.isDisposed());

    // Only the current entries, second and other, are left to dispose here.
    map.disposeAll();
    assertTrue(second.isDisposed());
    assertTrue(other.isDisposed());
  }
}
