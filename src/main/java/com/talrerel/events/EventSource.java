package com.talrerel.events;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

//----- A generic implementation of the observer pattern.

public abstract class EventSource<T> implements Subscription, ObservableValue<T>
{
    /**
     * The list is never edited while listeners can see it. Adding and removing build a copy and
     * swap it in, so a running emit loop keeps its snapshot.
     */
    private List<Listener<T>> listeners = Lists.newArrayList();

    private boolean completed;
    private boolean cancelled;

    protected abstract void onListenerAdded(final Listener<T> listener);

    @Override
    public final Subscription addListener(final Listener<T> listener)
    {
        final List<Listener<T>> newListeners = Lists.newArrayList(this.listeners);
        newListeners.add(listener);
        this.listeners = newListeners;
        // Called after the listener is already in the list, so an event emitted from here reaches
        // it.
        onListenerAdded(listener);
        // Closing removes only the first equal entry. A listener added twice needs two closes.
        return new Subscription()
        {
            @Override
            public final void close()
            {
                final List<Listener<T>> newListeners = Lists.newArrayList(EventSource.this.listeners);
                newListeners.remove(listener);
                EventSource.this.listeners = newListeners;
            }
        };
    }

    public final void emit(T data)
    {
        //This function makes the assumption that once an observable is complete or cancelled, it cannot emit new events
        Preconditions.checkState(!this.completed && !this.cancelled);
        for (final Listener<T> listener : this.listeners)
        {
            listener.onEvent(data);
        }
    }

    @Override
    public void close()
    {
        //If not cancelled, mark as completed and drop all listeners.
        if (!this.cancelled)
        {
            Preconditions.checkState(!this.completed);
            this.completed = true;
            this.cancelled = false;
            // The current list is replaced with an empty one rather than emptied in place.
            this.listeners = Lists.newArrayList();
        }
    }
}
