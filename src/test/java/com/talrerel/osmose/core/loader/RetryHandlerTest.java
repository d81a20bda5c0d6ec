/*
 * Tests RetryHandler as a retryWhen function. Errors are first unwrapped from plain
 * RuntimeException and ExecutionException wrappers, then classified as ERROR, SILENCE or, through
 * AppSettings.failureFor, RETRY. The settings proxy answers RETRY, so a plain failure is retried
 * after a delay. The computation scheduler is replaced by a TestScheduler, so those delays pass
 * only when the test advances the clock.
 */
package com.talrerel.osmose.core.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.analytics.ApplicationContext;
import com.talrerel.osmose.core.model.exceptions.BadVersionException;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RetryHandlerTest {

    /**
     * Virtual time source for retry delays; nothing moves until advanceTimeBy is called.
     */
    private final TestScheduler clock = new TestScheduler();

    /** Settings that ask for a retry of any error they are asked about, as for a network failure. */
    @Before
    public void init() {
        final AppSettings settings = (AppSettings) Proxy.newProxyInstance(AppSettings.class.getClassLoader(),
                new Class<?>[] {AppSettings.class}, (proxy, method, args) -> {
                    if (method.getName().equals("failureFor")) {
                        // args[1] is the error being asked about and is returned unchanged, so a
                        // retried error keeps its identity.
                        return new Pair<>(RetryHandler.ErrorAction.RETRY, (Throwable) args[1]);
                    }
                    // Boolean.FALSE for primitive boolean returns, since null would fail on
                    // unboxing; other methods get null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        // AppController reaches the settings through the context's getAction.
        AppController.init((ApplicationContext) Proxy.newProxyInstance(ApplicationContext.class.getClassLoader(),
                new Class<?>[] {ApplicationContext.class},
                (proxy, method, args) -> method.getName().equals("getAction") ? settings : null));
        // Advancing this clock is what triggers the retries below, so the handler's delay runs on
        // the computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
    }

    @Test
    public void aFailingDownloadIsTriedThreeTimesThenFails() {
        final AtomicInteger attempts = new AtomicInteger();
        final IOException failure = new IOException("no network");
        // defer runs the lambda on each subscription, so attempts counts every try.
        final TestSubscriber<Object> result = Flowable.defer(() -> {
            attempts.incrementAndGet();
            return Flowable.error(failure);
        }).retryWhen(new RetryHandler("download")).test();

        // Only the first attempt happens before any virtual time passes.
        assertEquals(1, attempts.get());
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        assertEquals(2, attempts.get());
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        // Each retry comes within ten virtual seconds of the previous failure. After the third
        // attempt fails, the handler gives up and passes that same error on.
        assertEquals(3, attempts.get());
        result.assertError(failure);
        clock.advanceTimeBy(1, TimeUnit.MINUTES);
        // No further attempt after the error.
        assertEquals(3, attempts.get());
    }

    @Test
    public void errorsAreUnwrappedThenClassified() {
        final BadVersionException badVersion = new BadVersionException("old");
        final Pair<RetryHandler.ErrorAction, Throwable> error =
                RetryHandler.classify(new RuntimeException(new ExecutionException(badVersion)));
        assertEquals(RetryHandler.ErrorAction.ERROR, error.first);
        assertSame(badVersion, error.second);

        assertEquals(RetryHandler.ErrorAction.SILENCE,
                RetryHandler.classify(new RuntimeException(new InterruptedIOException())).first);
        // An interruption is dropped by the handler: neither retried nor passed on.
        final AtomicInteger attempts = new AtomicInteger();
        Flowable.defer(() -> {
            attempts.incrementAndGet();
            return Flowable.error(new InterruptedIOException());
        }).retryWhen(new RetryHandler("t")).test().assertNoErrors().assertNotComplete();
        clock.advanceTimeBy(1, TimeUnit.MINUTES);
        // The minute of virtual time shows that no retry was scheduled either.
        assertEquals(1, attempts.get());

        // A subclass of RuntimeException is not unwrapped: the settings decide.
        final IllegalStateException other = new IllegalStateException(new InterruptedIOException());
        assertEquals(RetryHandler.ErrorAction.RETRY, RetryHandler.classify(other).first);
        // The error handed back is the IllegalStateException itself, not its cause.
        assertTrue(RetryHandler.classify(other).second == other);
    }
}
