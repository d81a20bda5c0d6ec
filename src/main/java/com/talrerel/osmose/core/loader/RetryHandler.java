/*
 * Acts as a retryWhen handler that decides what happens to each error of a stream. classify
 * unwraps the error and sorts it into an ErrorAction. apply turns that action into an error,
 * silence or a delayed resubscription. Retries are counted in the handler instance itself.
 */
package com.talrerel.osmose.core.loader;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class RetryHandler implements Function<Flowable<Throwable>, Publisher<?>> {
    private final int maxAttempts = 3;
    private final int retryDelayMs = 10000;
    private final String tag;
    /**
     * Counted across all errors this instance sees and never reset: the first two retryable errors
     * each wait 10000 ms and retry, and the third is passed on as an error.
     */
    private int attempts;

    public RetryHandler(final String tag) {
        this.tag = tag;
        this.attempts = 0;
    }

    /**
     * Classify an error into a retry/error/drop handling strategy. RuntimeException and ExecutionException wrappers are
     * unwrapped to their cause first.
     */
    public static Pair<ErrorAction, Throwable> classify(Throwable throwable) {
        Class<? extends Throwable> throwableClass = throwable.getClass();
        // Example: a RuntimeException wrapping an ExecutionException wrapping a
        // BadVersionException unwraps to the BadVersionException and yields ERROR. The class match
        // is exact, so subclasses of RuntimeException are not unwrapped, and a wrapper with no
        // cause is classified as it is.
        while ((throwableClass.equals(RuntimeException.class) || throwableClass.equals(ExecutionException.class)) && throwable.getCause() != null) {
            throwable = throwable.getCause();
            throwableClass = throwable.getClass();
        }
        if (throwableClass.equals(BadVersionException.class)) {
            return new Pair<>(ErrorAction.ERROR, throwable);
        }
        // Interruptions and rejected executions print their stack trace but are silenced.
        if (throwableClass.equals(InterruptedIOException.class) || throwableClass.equals(InterruptedException.class) || throwableClass.equals(RejectedExecutionException.class)) {
            System.err.println("Silenced error will print stacktrace");
            throwable.printStackTrace();
            return new Pair<>(ErrorAction.SILENCE, throwable);
        }
        // Any other class is classified by the settings.
        return AppController.getSettings().failureFor(throwableClass, throwable);
    }

    @Override
    public Publisher<?> apply(final Flowable<Throwable> errors) {
        return errors.flatMap(throwable -> {
            final Pair<ErrorAction, Throwable> description = classify(throwable);
            final Flowable<?> returnValue;
            switch (description.first) {
                case ERROR:
                    returnValue = Flowable.error(description.second);
                    break;
                case SILENCE:
                    // Emitting nothing for this error means it is neither retried nor passed
                    // downstream.
                    returnValue = Flowable.empty();
                    break;
                // Every action other than ERROR and SILENCE, including both continue actions and
                // RETRY, is treated as a retry.
                default:
                    if (++this.attempts < this.maxAttempts) {
                        System.out.println("RetryObservable : Retry " + this.attempts + " in " + this.retryDelayMs + "ms (" + this.tag + ")");
                        System.err.println("RetryObservable : Will print stacktrace of retry cause :");
                        description.second.printStackTrace();
                        // When this function is given to retryWhen, the timer's single item after
                        // the delay is what makes the source resubscribe.
                        returnValue = Flowable.timer(this.retryDelayMs, TimeUnit.MILLISECONDS);
                    } else {
                        returnValue = Flowable.error(description.second);
                    }
            }
            return returnValue;
        });
    }

    public enum ErrorAction {
        DEBUG_LOG_AND_CONTINUE,
        LOG_AND_CONTINUE,
        ERROR,
        RETRY,
        SILENCE
    }
}
