/*
 * Declares the home view contract, which is notified of loading, of slide display and of slide or
 * furniture additions and removals. It also declares the serializable state the view keeps.
 * HomeState holds a primary and a secondary HomeSelection, the slide list and an optional selected
 * slide. Each selection records a SlideKind integer and a nullable category, catalog, company and
 * label.
 */
package com.talrerel.osmose.android.mvp.screens;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.listeners.ShortcutListener;
import com.talrerel.osmose.android.util.video.VideoFragment.VideoPlayerListener;
import com.talrerel.osmose.android.util.views.PhotoPointObserver;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Controls the home view.
 */
public interface HomeView extends ShortcutListener, VideoPlayerListener, PhotoPointObserver {
    void onLoading();

    void onLoaded();

    void showSlide(
            final Optional<SlideView> previousSlideView,
            final HomeSlide homeSlide,
            final int position);

    void addSlide(SlideView slide);

    void addFurniture(Furniture furniture);

    void removeSlide(SlideView slide);

    void removeFurniture(Furniture furniture);

    HomeState getSelection();

    void refresh();

    /** Serializable state of the home view. */
    final class HomeState implements Serializable {
        /**
         * Final, so update primary and secondary through reset or copyFrom, never by reassignment.
         */
        public final HomeSelection primary;
        public final HomeSelection secondary;
        public List<HomeSlide> slides;
        public Optional<HomeSlide> selectedSlide;

        public HomeState() {
            this.primary = new HomeSelection();
            this.secondary = new HomeSelection();
            // Starts empty with room for four slides; the capacity only presizes the list and does
            // not limit it.
            this.slides = new ArrayList<>(4);
            // Starts absent rather than null, so readers can test for presence without a null
            // check.
            this.selectedSlide = Optional.absent();
        }
    }

    /** Selection held by the home view. */
    final class HomeSelection implements Serializable {
        public int kind;

        public Category category;

        public Catalog catalog;

        public Company company;

        public String label;

        public HomeSelection() {
            // Calling reset gives a new selection the same defaults as a cleared one.
            reset();
        }

        /**
         * Default selection: kind NONE, no category, catalog or company, and empty label.
         */
        public void reset() {
            kind = SlideKind.NONE;
            category = null;
            catalog = null;
            company = null;
            // The label resets to an empty string, not null, while the three references become
            // null.
            label = "";
        }

        /**
         * Copies field by field and shares the source's category, catalog and company references.
         * A null source throws NullPointerException only after reset has already cleared this
         * selection.
         */
        public void copyFrom(final HomeSelection source) {
            reset();
            kind = source.kind;
            category = source.category;
            catalog = source.catalog;
            company = source.company;
            label = source.label;
        }
    }

    /** Kinds of selection. */
    final class SlideKind {
        /**
         * Kinds run from 1 to 6. NONE is the default set by reset.
         */
        public static final int CATALOGS = 1;
        public static final int CATALOG = 2;
        /**
         * NONE is 3, not 0, so a zero-initialized kind would not mean NONE; the constructor's
         * reset sets it explicitly.
         */
        public static final int NONE = 3;
        public static final int CATEGORY = 4;
        public static final int SPRINGBOARD = 5;
        public static final int SLIDES = 6;
        private static final int[] ALL_KINDS = {CATALOGS, CATALOG, NONE, CATEGORY, SPRINGBOARD, SLIDES};

        protected SlideKind() {}

        public static int[] values() {
            return ALL_KINDS.clone();
        }
    }
}
