/*
 * Checks that ListFlattener turns a stream of lists into a stream of their items in order, and
 * empties each source list as its items are emitted.
 */
package com.talrerel.osmose.core.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.reactivex.Flowable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ObservableBridgeTest {
  @Test
  public void listsAreFlattenedAndEmptiedAsTheirItemsAreEmitted() {
    final List<String> first = new ArrayList<>(Arrays.asList("a", "b"));
    final List<String> second = new ArrayList<>(Arrays.asList("c"));
    final List<String> items =
        Flowable.just(first, second)
            .compose(new ObservableBridge.ListFlattener<String>())
            .toList()
            .blockingGet();
    assertEquals(Arrays.asList("a", "b", "c"), items);
    // The source lists are changed in place, so a list passed in does not keep its items
    // afterwards.
    assertTrue(first.isEmpty());
    assertTrue(second.isEmpty());
  }
}
