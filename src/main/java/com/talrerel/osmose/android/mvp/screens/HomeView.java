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

    HomeState getState();

    void refresh();

    /** Serializable state of the home view. */
    final class HomeState implements Serializable {
        /**
         * Final, so update selection and backup through reset or copyFrom, never by reassignment.
         */
        public final HomeSelection selection;
        public final HomeSelection backup;
        public List<HomeSlide> slides;
        public Optional<HomeSlide> activeSlide;

        public HomeState() {
            this.selection = new HomeSelection();
            this.backup = new HomeSelection();
            // Initial capacity of 4. The list still grows past it.
            this.slides = new ArrayList<>(4);
            // Absent until a slide becomes active.
            this.activeSlide = Optional.absent();
        }
    }

    /** Selection held by the home view. */
    final class HomeSelection implements Serializable {
        public int kind;

        public Category category;

        public Catalog catalog;

        public Company company;

        public String text;

        public HomeSelection() {
            reset();
        }

        /**
         * Default selection: kind KIND_3, no category, catalog or company, and empty text.
         */
        public void reset() {
            kind = SlideKind.KIND_3;
            category = null;
            catalog = null;
            company = null;
            text = "";
        }

        /**
         * Category, catalog and company references are shared with source, not duplicated. Changes
         * to those objects show in both selections.
         */
        public void copyFrom(final HomeSelection source) {
            reset();
            kind = source.kind;
            category = source.category;
            catalog = source.catalog;
            company = source.company;
            text = source.text;
        }
    }

    /** Kinds of selection. */
    final class SlideKind {
        /**
         * Kinds run from 1 to 6. KIND_3 is the default set by reset.
         */
        public static final int KIND_1 = 1;
        public static final int KIND_2 = 2;
        public static final int KIND_3 = 3;
        public static final int KIND_4 = 4;
        public static final int KIND_5 = 5;
        public static final int KIND_6 = 6;
        private static final int[] ALL_KINDS = {KIND_1, KIND_2, KIND_3, KIND_4, KIND_5, KIND_6};

        /**
         * Only constants live here. Instances have no use.
         */
        protected SlideKind() {}

        public static int[] values() {
            // Returns a copy, so callers cannot alter the shared array.
            return ALL_KINDS.clone();
        }
    }
}
