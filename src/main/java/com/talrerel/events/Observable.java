package com.talrerel.events;

/**
 * Holds a current value. A new listener gets the current value at once, if there is one.
 */
public final class Observable<T> extends EventSource<T>
{
    private T value;
    private boolean hasValue;

    public Observable() {}

    public Observable(final T initial)
    {
        this.value = initial;
        this.hasValue = true;
    }

    @Override
    protected final void onListenerAdded(final Listener<T> listener)
    {
        if (this.hasValue)
        {
            listener.onEvent(this.value);
        }
    }

    public final void setValue(final T value)
    {
        this.value = value;
        this.hasValue = true;
        emit(value);
    }
}
