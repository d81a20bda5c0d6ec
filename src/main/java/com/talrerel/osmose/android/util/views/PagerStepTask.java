/*
 * A Runnable that calls updateCurrentItem on the pager given to create, so the update can be run
 * later.
 */
package com.talrerel.osmose.android.util.views;

final class PagerStepTask implements Runnable {

    private final FixedViewPager pager;

    private PagerStepTask(final FixedViewPager pager) {

        this.pager = pager;
    }

    public static Runnable create(final FixedViewPager pager) {

        return new PagerStepTask(pager);
    }

    @Override
    public final void run() {

        pager.updateCurrentItem();
    }
}
