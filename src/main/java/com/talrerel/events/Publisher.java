/*
 * Event source that does no extra work on subscribe; publish simply forwards to emit.
 */
package com.talrerel.events;

public final class Publisher<T> extends EventSource<T>
{
    @Override
    protected final void onListenerAdded(final Listener<T> listener) {}

    public final void publish(T data)
    {
        emit(data);
    }
}
