/*
 * A Runnable that calls FixedViewPager.populate on the pager given to create, so that call can be
 * run later.
 */
package com.talrerel.osmose.android.util.views;

final class PagerPopulateTask implements Runnable {

    private final FixedViewPager pager;

    private PagerPopulateTask(final FixedViewPager pager) {

        this.pager = pager;
    }

    public static Runnable create(final FixedViewPager pager) {

        return new PagerPopulateTask(pager);
    }

    @Override
    public final void run() {

        FixedViewPager.populate(pager);
    }
}
