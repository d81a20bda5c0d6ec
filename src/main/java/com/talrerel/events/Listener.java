package com.talrerel.events;

/**
 * Receives the events of an {@link ObservableValue}.
 */
public interface Listener<T>
{
    void onEvent(T data);
}
