package com.talrerel.events;

/**
 * A source of events that listeners can subscribe to.
 */
public interface ObservableValue<T>
{
    Subscription addListener(Listener<T> listener);
}
