/*
 * Checks listener delivery in Publisher and Observable. Closing one subscription stops only that
 * listener. Publishing after the publisher is closed throws IllegalStateException. A close from
 * inside a listener still lets the running publish reach later listeners. An Observable hands a
 * new listener its current value, then each value that is set or emitted.
 */
package com.talrerel.events;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PublisherTest {

    @Test
    public void publishReachesSubscribersUntilTheyClose() {
        final Publisher<String> publisher = new Publisher<>();
        final List<String> first = new ArrayList<>();
        final List<String> second = new ArrayList<>();
        final Subscription s1 = publisher.addListener(first::add);
        publisher.addListener(second::add);

        publisher.publish("a");
        // Only s1 is closed, so second still receives "b".
        s1.close();
        publisher.publish("b");

        assertEquals(List.of("a"), first);
        assertEquals(List.of("a", "b"), second);
    }

    @Test(expected = IllegalStateException.class)
    public void closedPublisherRefusesEvents() {
        final Publisher<Integer> publisher = new Publisher<>();
        publisher.close();
        publisher.publish(1);
    }

    @Test
    public void closingFromAListenerLetsTheRunningPublishFinish() {
        final Publisher<String> publisher = new Publisher<>();
        final List<String> second = new ArrayList<>();
        // This first listener closes the publisher while publish("a") is still delivering.
        publisher.addListener(value -> publisher.close());
        publisher.addListener(second::add);

        publisher.publish("a");

        assertEquals(List.of("a"), second);
    }

    @Test
    public void observableGivesItsValueToNewListeners() {
        final Observable<Integer> observable = new Observable<>(3);
        final List<Integer> seen = new ArrayList<>();
        observable.addListener(seen::add);
        observable.setValue(4);
        observable.emit(5);

        // 3 arrives at addListener, before any set or emit.
        assertEquals(List.of(3, 4, 5), seen);
    }
}
