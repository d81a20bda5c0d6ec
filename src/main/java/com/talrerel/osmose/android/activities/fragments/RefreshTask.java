package com.talrerel.osmose.android.activities.fragments;

/**
 * Runs the fragment's refreshScreen once per post and does not reschedule itself.
 */
final class RefreshTask implements Runnable {
    private final BaseFragment fragment;

    private RefreshTask(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable forFragment(BaseFragment fragment) {
        return new RefreshTask(fragment);
    }

    @Override
    public final void run() {
        this.fragment.refreshScreen();
    }
}
