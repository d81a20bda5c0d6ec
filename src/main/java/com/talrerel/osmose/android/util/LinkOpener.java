package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.net.Uri;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * Opens the content a link names, in the screens the app's shortcuts use: a furniture datasheet
 * ({@code acovapro://furniture/<id>}) or a category ({@code acovapro://category/<id>}). Any other
 * link opens the home screen. The link is read from the activity's intent by {@link #open} and
 * followed by {@link #start}.
 */
public final class LinkOpener {
    /** How the link is followed; DEFAULT opens its content on top of the link's activity. */
    public enum Mode {
        DEFAULT
    }

    /** The activity the link came to; cleared when it stops. */
    public Activity activity;
    private Mode mode = Mode.DEFAULT;
    private Optional<Uri> link = Optional.absent();

    /** Takes the link of the activity's intent. */
    public final void open(final Activity activity, final Mode mode) {
        this.activity = activity;
        this.mode = mode;
        this.link = Optional.fromNullable(activity.getIntent() == null ? null : activity.getIntent().getData());
    }

    /** Opens the linked content; nothing happens once the activity is gone. */
    public final void start() {
        if (activity == null) {
            return;
        }
        final Activity from = activity;
        final String type = link.isPresent() ? link.get().getHost() : null;
        final Optional<Long> id = link.isPresent() ? parseId(link.get().getLastPathSegment()) : Optional.absent();
        if ("furniture".equals(type) && id.isPresent()) {
            final Furniture furniture = DataLayerFactory.furnitures().furnitureById(id.get());
            if (furniture != null) {
                CatalogActivity.startForFurniture(from, furniture, Optional.absent());
            } else {
                HomeActivity.startClearingTop(from, false);
            }
        } else if ("category".equals(type) && id.isPresent()) {
            CatalogDisplayState.fromDeepLink(from, id.get()).subscribe(
                state -> CatalogActivity.start(from, state),
                error -> HomeActivity.startClearingTop(from, false));
        } else {
            HomeActivity.startClearingTop(from, false);
        }
    }

    private static Optional<Long> parseId(final String segment) {
        try {
            return segment == null ? Optional.absent() : Optional.of(Long.parseLong(segment));
        } catch (final NumberFormatException e) {
            return Optional.absent();
        }
    }
}
