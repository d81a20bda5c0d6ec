package com.talrerel.osmose.android.activities.presenters;

/**
 * Forwards errors to the cart fragment.
 */
final class ErrorConsumer implements io.b.d.f_2 {
    private static final ErrorConsumer INSTANCE = new ErrorConsumer();

    private ErrorConsumer() {}

    public static io.b.d.f_2 getInstance() {
        return INSTANCE;
    }

    /**
     * The argument must be a Throwable; any other object throws ClassCastException.
     */
    @Override public final void accept(Object object) {
        CartFragment.access$2200((Throwable) object);
    }
}
