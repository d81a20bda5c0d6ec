/*
 * Extends ViewPager with behaviours that share its fields. An adapter observer turns swiping off
 * when the pages together are narrower than the pager. While the view is visible a Timer exists,
 * and when looping is on it posts a step to the next page every 4 seconds; a touch or an arrow
 * click stops that stepping. Each page selection is kept in restoredItem, which is saved with the
 * instance state and drives a small state machine that shows or hides the previous and next
 * arrows.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.AbsSavedState;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.popup.NextClickListener;
import com.talrerel.osmose.android.util.popup.PopupArrows;
import com.talrerel.osmose.android.util.popup.PreviousClickListener;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A view pager that:
 * <ul>
 * <li>Permits swipe only if the adapter's pages fill at least the pager's width
 * <li>Defines an automatic loop when
 * {@link #setLoopEnabled(boolean)} is called.
 * <li>Displays arrows according to
 * {@link #setAlbumArrows(PopupArrows)}
 * </ul>
 */
public class FixedViewPager extends ViewPager implements PopupArrows.ArrowsListener {
    private final FixedScroller scroller;
    private final DataSetObserver adapterObserver;
    private final Runnable scrollRunnable;
    private boolean swipeEnabled;
    private boolean loopEnabled;
    /**
     * True while a Timer exists, from becoming visible until the view is hidden or released.
     */
    private boolean timerActive;
    /**
     * True while a TimerTask is scheduled on the timer.
     */
    private boolean autoScrolling;
    /**
     * Page to show once the adapter has pages; it is updated on each page selection.
     */
    public int restoredItem;
    private Timer timer;
    private PopupArrows albumArrows;
    private TimerTask timerTask;

    /**
     * Simple initializer. It needs an adapter to define the arrows.
     *
     * @param context A context.
     */
    public FixedViewPager(final Context context) {
        super(context);
        scroller = new FixedScroller(getContext(), new DecelerateInterpolator());
        // Auto-scroll step: moves to the next page, wrapping to the first one
        scrollRunnable = () -> {
            // Skips steps while the pager or an ancestor is not visible.
            if (isShown())
                advance(true);
        };
        adapterObserver = new DataSetObserver() {
            private android.support.v4.view.PagerAdapter adapter;

            @Override
            public final void onChanged() {
                super.onChanged();
                adapter = getAdapter();
                final int count = adapter == null ? 0 : adapter.getCount();
                // Uses the width of page 0 for every page: 2 pages of width 0.4 give 0.8, below 1,
                // so swiping is off; 3 pages give 1.2, so it is on. No adapter or no pages also
                // turns it off.
                swipeEnabled = count != 0 && count * adapter.getPageWidth(0) >= 1f;
            }
        };

        addOnPageChangeListener(new PageChangeListener());
        ViewAnimations.runWhenLaidOut(this, PagerScrollTask.create(this));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable parentState = super.onSaveInstanceState();
        FixedSavedState savedState = new FixedSavedState(parentState);
        // Only the current page index is added to the base state.
        savedState.currentItem = getCurrentItem();
        return savedState;
    }

    /**
     * Simple initializer. It needs an adapter to define the arrows.
     *
     * @param context A context.
     */
    public FixedViewPager(final Context context, final AttributeSet attributes) {
        // Same setup as the single-argument constructor, except for the task run once the view is
        // laid out.
        super(context, attributes);
        scroller = new FixedScroller(getContext(), new DecelerateInterpolator());
        // Auto-scroll step: moves to the next page, wrapping to the first one
        scrollRunnable = () -> {
            if (isShown())
                advance(true);
        };
        adapterObserver = new DataSetObserver() {
            private android.support.v4.view.PagerAdapter adapter;

            @Override
            public final void onChanged() {
                super.onChanged();
                adapter = getAdapter();
                final int count = adapter == null ? 0 : adapter.getCount();
                swipeEnabled = count != 0 && count * adapter.getPageWidth(0) >= 1f;
            }
        };
        addOnPageChangeListener(new PageChangeListener());
        ViewAnimations.runWhenLaidOut(this, PagerStepTask.create(this));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        FixedSavedState savedState = (FixedSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // With no adapter yet, updateCurrentItem does nothing, and setAdapter applies restoredItem
        // later.
        restoredItem = savedState.currentItem;
        updateCurrentItem();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch stops auto-scroll, even with swiping off; it starts again only through
        // setLoopEnabled(true) or the view becoming visible again.
        stopAutoScroll();
        return swipeEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        try {
            // An IllegalArgumentException from the base class is swallowed and treated as not
            // intercepting.
            return swipeEnabled && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A cancelled Timer cannot schedule again, so a new one is made on each return to visible.
        if (visibility == VISIBLE) {
            if (!timerActive) {
                timerActive = true;
                timer = new Timer();
                if (loopEnabled)
                    startAutoScroll();
            }
        } else if (timerActive) {
            // stopAutoScroll purges the timer, so it must run before the timer is set to null.
            stopAutoScroll();
            timer.cancel();
            timer.purge();
            timer = null;
            timerActive = false;
        }
    }

    @Override
    public void setAdapter(final android.support.v4.view.PagerAdapter adapter) {
        // The observer moves from the old adapter to the new one, so it watches one adapter at a
        // time.
        if (getAdapter() != null)
            getAdapter().unregisterDataSetObserver(adapterObserver);
        super.setAdapter(adapter);
        // A null adapter fails here. onChanged is called by hand so swipeEnabled matches the new
        // adapter at once, and updateCurrentItem then moves to restoredItem.
        adapter.registerDataSetObserver(adapterObserver);
        adapterObserver.onChanged();
        updateCurrentItem();
    }

    @Override
    protected void onLayout(final boolean changed,
                            final int l,
                            final int t,
                            final int r,
                            final int b) {
        super.onLayout(changed, l, t, r, b);

        // refreshLoop runs after a layout change while there are pages, and on every layout when
        // there is a single page.
        if (changed && getAdapter() != null && getAdapter().getCount() > 0) {
            refreshLoop();
        } else if (getAdapter() != null && getAdapter().getCount() == 1) {
            refreshLoop();
        }
    }

    public void setLoopEnabled(final boolean shouldLoop) {
        this.loopEnabled = shouldLoop;

        // startAutoScroll does nothing until the view has become visible; the flag is kept, so
        // onVisibilityChanged starts the loop then.
        if (shouldLoop)
            startAutoScroll();
        else
            stopAutoScroll();
    }

    public void setAnimationDuration(final int animationDuration) {
        // The duration is stored even when the reflection below fails; the pager then keeps its
        // own scroller and the value has no effect.
        scroller.duration = animationDuration;
        try {
            // Replaces the pager's own scroller so that the fixed duration is used
            final Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {
        }
    }

    public void setAlbumArrows(final PopupArrows albumArrows) {
        this.albumArrows = albumArrows;

        // A missing or detached arrows object is stored, but no listeners are set.
        if (albumArrows == null || !albumArrows.attached)
            return;

        this.albumArrows.nextIcon.setOnClickListener(PreviousClickListener.create(this));
        this.albumArrows.previousIcon.setOnClickListener(NextClickListener.create(this));

        // Shows the arrows matching the stored state at once, without animation, so the icons
        // start in step with that state.
        switch (this.albumArrows.state) {
            case NO_ICONS:
                this.albumArrows.animatePreviousOut(ViewAnimations.AnimationMode.INSTANT);
                this.albumArrows.animateNextOut(ViewAnimations.AnimationMode.INSTANT);
                break;
            case PREVIOUS_ICON:
                this.albumArrows.animatePreviousIn(ViewAnimations.AnimationMode.INSTANT);
                this.albumArrows.animateNextOut(ViewAnimations.AnimationMode.INSTANT);
                break;
            case NEXT_ICON:
                this.albumArrows.animatePreviousOut(ViewAnimations.AnimationMode.INSTANT);
                this.albumArrows.animateNextIn(ViewAnimations.AnimationMode.INSTANT);
                break;
            case ALL_ICONS:
                this.albumArrows.animatePreviousIn(ViewAnimations.AnimationMode.INSTANT);
                this.albumArrows.animateNextIn(ViewAnimations.AnimationMode.INSTANT);
                break;
        }
    }

    /**
     * Stops the auto-scroll and the watch on the adapter, before the view is let go.
     */
    public final void release() {
        if (getAdapter() != null)
            getAdapter().unregisterDataSetObserver(adapterObserver);
        // Stops the timer the same way as becoming hidden does.
        stopAutoScroll();
        if (timerActive) {
            timer.cancel();
            timer.purge();
            timer = null;
            timerActive = false;
        }
    }

    private void startAutoScroll() {
        // Guards against scheduling twice and against scheduling with no timer.
        if (autoScrolling || !timerActive)
            return;

        autoScrolling = true;
        timerTask = new TimerTask() {
            @Override
            public final void run() {
                // A TimerTask runs on the Timer's background thread, so the step is posted to the
                // UI thread.
                post(scrollRunnable);
            }
        };
        // First step after 4000 ms, then one every 4000 ms.
        timer.scheduleAtFixedRate(timerTask, (long) 4000, (long) 4000);
    }

    private void stopAutoScroll() {
        if (autoScrolling) {
            // Only the task is cancelled; the Timer stays for a later restart, and purge drops the
            // cancelled task from its queue.
            timerTask.cancel();
            timerTask = null;
            timer.purge();
            autoScrolling = false;
        }
    }

    public final void updateCurrentItem() {
        int itemCount = getAdapter() == null ? 0 : getAdapter().getCount();
        if (itemCount > 0) {
            // An index beyond the pages falls back to the first one: restored 5 with 3 pages shows
            // page 0.
            if (restoredItem >= itemCount)
                restoredItem = 0;
            // A page change fires onPageSelected, which updates the arrows; with no change no
            // event fires, so the arrows are set here directly and without animation.
            if (getCurrentItem() != restoredItem)
                setCurrentItem(restoredItem, false);
            else
                updateArrows(getCurrentItem(), ViewAnimations.AnimationMode.INSTANT);
        }
    }

    /**
     * Package-level entry that lets other classes run refreshLoop.
     */
    static void populate(final FixedViewPager pager) {
        pager.refreshLoop();
    }

    private void refreshLoop() {
        // A zero-length fake drag runs the pager's drag start and end without moving;
        // beginFakeDrag returns false while a real drag is in progress, and nothing happens then.
        if (beginFakeDrag()) {
            fakeDragBy(0f);
            endFakeDrag();
        }
    }

    /**
     * Maps the new position to one of four arrow states and animates only the arrows whose
     * visibility differs from the stored state.
     */
    private void updateArrows(final int newPosition, final ViewAnimations.AnimationMode mode) {
        android.support.v4.view.PagerAdapter adapter = getAdapter();
        if (albumArrows != null && adapter != null) {
            // Page 0: with at most one page no arrow is shown; otherwise only the next arrow.
            if (newPosition <= 0) {
                if (adapter.getCount() <= 1) {
                    switch (albumArrows.state) {
                        case PREVIOUS_ICON:
                            albumArrows.animatePreviousOut(mode);
                            break;
                        case NEXT_ICON:
                            albumArrows.animateNextOut(mode);
                            break;
                        case ALL_ICONS:
                            albumArrows.animatePreviousOut(mode);
                            albumArrows.animateNextOut(mode);
                            break;
                    }
                    albumArrows.state = PopupArrows.ArrowsState.NO_ICONS;
                } else {
                    switch (albumArrows.state) {
                        case PREVIOUS_ICON:
                            albumArrows.animatePreviousOut(mode);
                            // falls through: the next arrow must appear as well
                        case NO_ICONS:
                            albumArrows.animateNextIn(mode);
                            break;
                        case ALL_ICONS:
                            albumArrows.animatePreviousOut(mode);
                            break;
                    }
                    albumArrows.state = PopupArrows.ArrowsState.NEXT_ICON;
                }
            } else if (newPosition >= adapter.getCount() - 1) {
                // Last page: only the previous arrow. With 3 pages, moving from page 1 (ALL_ICONS)
                // to page 2 hides the next arrow and sets PREVIOUS_ICON.
                switch (albumArrows.state) {
                    case NO_ICONS:
                        albumArrows.animatePreviousIn(mode);
                        break;
                    case NEXT_ICON:
                        albumArrows.animatePreviousIn(mode);
                        albumArrows.animateNextOut(mode);
                        break;
                    case ALL_ICONS:
                        albumArrows.animateNextOut(mode);
                        break;
                }
                albumArrows.state = PopupArrows.ArrowsState.PREVIOUS_ICON;
            } else {
                // Any middle page shows both arrows; going from page 0 (NEXT_ICON) to page 1
                // animates in only the previous arrow.
                switch (albumArrows.state) {
                    case NO_ICONS:
                        albumArrows.animatePreviousIn(mode);
                        albumArrows.animateNextIn(mode);
                        break;
                    case PREVIOUS_ICON:
                        albumArrows.animateNextIn(mode);
                        break;
                    case NEXT_ICON:
                        albumArrows.animatePreviousIn(mode);
                        break;
                }
                albumArrows.state = PopupArrows.ArrowsState.ALL_ICONS;
            }
        }
    }

    @Override
    public final void onPreviousClicked() {
        // Stops auto-scroll, then steps one page forward without wrapping, staying on the last
        // page.
        stopAutoScroll();
        advance(false);
    }

    @Override
    public final void onNextClicked() {
        stopAutoScroll();
        if (getAdapter() != null) {
            // Steps one page back, never below page 0.
            setCurrentItem(Math.max(0, getCurrentItem() - 1));
        }
    }

    /**
     * Automatically go to next item.
     *
     * @param rewind set true to restart at beginning if currently showing last item
     */
    private void advance(boolean rewind) {
        int itemCount = getAdapter() == null ? 0 : getAdapter().getCount();
        if (itemCount > 0) {
            // With 3 pages on page 2, rewind gives (2 + 1) % 3 = 0, back to the first page;
            // without rewind 3 is capped to 2 and the page stays.
            int nextItem = rewind ? ((getCurrentItem() + 1) % itemCount) : getCurrentItem() + 1;
            setCurrentItem(Math.min(itemCount - 1, nextItem));
        }
    }

    /**
     * Adds the current page index to the pager's saved state; the Parcel constructor must read
     * fields in the order writeToParcel writes them.
     */
    static class FixedSavedState extends AbsSavedState {
        public static final Creator<FixedSavedState> CREATOR = android.support.v4.os.ParcelableCompat.newCreator(new android.support.v4.os.ParcelableCompatCreatorCallbacks<FixedSavedState>() {
            @Override
            public final FixedSavedState createFromParcel(final Parcel source, final ClassLoader loader) {
                return new FixedSavedState(source, loader);
            }

            @Override
            public final FixedSavedState[] newArray(final int size) {
                return new FixedSavedState[size];
            }
        });

        int currentItem;

        FixedSavedState(final Parcelable superState) {
            super(superState);
        }

        FixedSavedState(final Parcel source, final ClassLoader loader) {
            super(source, loader);
            currentItem = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentItem);
        }
    }

    private static final class FixedScroller extends Scroller {
        /**
         * -1 lets each scroll use the duration it asks for; any value of 0 or more replaces it.
         */
        private int duration = -1;

        private FixedScroller(final Context context, final Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(final int startX,
                                      final int startY,
                                      final int dx,
                                      final int dy,
                                      final int duration) {
            if (this.duration < 0) {
                super.startScroll(startX, startY, dx, dy, duration);
            } else {
                super.startScroll(startX, startY, dx, dy, this.duration);
            }
        }

        @Override
        public final void startScroll(final int startX,
                                      final int startY,
                                      final int dx,
                                      final int dy) {
            // Without a fixed duration, the Scroller's default duration applies.
            if (duration < 0) {
                super.startScroll(startX, startY, dx, dy);
            } else {
                super.startScroll(startX, startY, dx, dy, duration);
            }
        }
    }

    private final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public final void onPageSelected(final int position) {
            // Keeping restoredItem in step with the selection makes save, restore and later
            // updateCurrentItem calls return to this page.
            restoredItem = position;
            updateArrows(position, ViewAnimations.AnimationMode.ANIMATE);
        }
    }
}
