/*
 * Adapters between the app's listener-based events and RxJava. toObservable registers a listener
 * that forwards values into a subject exposed as a Flowable. ListFlattener turns a stream of lists
 * into a stream of their items, emptying each list as it goes.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.events.ObservableValue;
import com.talrerel.events.Subscription;
import com.talrerel.events.Listener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.FlowableTransformer;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.reactivestreams.Publisher;

import java.util.Iterator;
import java.util.List;

public final class ObservableBridge {
    /**
     * Bridges an ObservableValue to a Flowable: every new value is pushed downstream, and the listener is removed when the
     * subscriber cancels.
     */
    public static <T> Flowable<T> toObservable(final ObservableValue<T> observedValue) {
        // A PublishSubject passes on only values sent after a subscriber arrives; the listener is
        // added right away, so values fired before subscription are dropped.
        final PublishSubject<T> subject = PublishSubject.create();
        final Subscription subscription = observedValue.addListener(new Listener<T>() {
            @Override
            public final void onEvent(final T value) {
                subject.onNext(value);
            }
        });
        // BUFFER keeps every undelivered value when the subscriber is slow. Cancelling closes the
        // listener, and delivery moves to the IO scheduler.
        return subject.toFlowable(BackpressureStrategy.BUFFER).doOnCancel(new Action() {
            @Override
            public final void run() {
                subscription.close();
            }
        }).observeOn(Schedulers.io());
    }

    /**
     * Splits each upstream List<DOWN> into individual DOWN items, removing each item from its list once emitted.
     */
    public static final class ListFlattener<DOWN> implements FlowableTransformer<List<DOWN>, DOWN> {
        @Override
        public final Publisher<DOWN> apply(final Flowable<List<DOWN>> upstream) {
            return upstream.flatMap(new Function() {
                @Override
                public final Object apply(final Object downs) {
                    // The raw Function requires this cast back to the list type.
                    final List<DOWN> finalDowns = (List<DOWN>) downs;
                    return Flowable.create(new FlowableOnSubscribe<DOWN>() {

                        @Override
                        public final void subscribe(final FlowableEmitter<DOWN> emitter) {
                            try {
                                final Iterator<DOWN> iterator = finalDowns.iterator();
                                // Stops early if the downstream cancels, leaving the items not yet
                                // sent in the list.
                                while (iterator.hasNext() && !emitter.isCancelled()) {
                                    emitter.onNext(iterator.next());
                                    // Each item is removed after it is emitted, so the list handed
                                    // in is changed. A list whose iterator does not support
                                    // removal ends the inner stream with an error.
                                    iterator.remove();
                                }
                            } catch (final Exception e) {
                                if (!emitter.isCancelled()) {
                                    emitter.onError(e);
                                }
                            }
                            // After onError the emitter reports itself cancelled, so this
                            // completion is skipped for a failed list.
                            if (!emitter.isCancelled()) {
                                emitter.onComplete();
                            }
                        }
                    }, BackpressureStrategy.BUFFER);
                }
            });
        }
    }

}
