/*
 * A Runnable that calls FixedViewPager.populate on the pager given to create, so the populate step
 * can be run later.
 */
package com.talrerel.osmose.android.util.views;

final class PagerSettleTask implements Runnable {

    private final FixedViewPager pager;

    private PagerSettleTask(final FixedViewPager pager) {

        this.pager = pager;
    }

    public static Runnable create(final FixedViewPager pager) {

        return new PagerSettleTask(pager);
    }

    @Override
    public final void run() {

        FixedViewPager.populate(pager);
    }
}
