package com.talrerel.events;

/**
 * Handle returned when a listener is added; closing it stops the events.
 */
public interface Subscription
{
    void close();
}
