/*
 * Reports home shortcut selections to Firebase Analytics as select-content events. Collection is
 * switched on or off by an app boolean resource when the object is built.
 */
package com.talrerel.osmose.android.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

/**
 * Logs interaction with {@link HomePageShortcut} instances using Firebase Analytics.
 */
public final class ShortcutAnalytics implements HomeShortcutListener {
    /** Firebase Analytics reference. */
    private final FirebaseAnalytics analytics;

    /**
     * @param context An instance of {@link Context}.
     */
    public ShortcutAnalytics(final Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        // Applied on every construction, so the resource value decides whether events logged later
        // are collected.
        analytics.setAnalyticsCollectionEnabled(context.getResources().getBoolean(R.bool.is_analytics_enabled));
    }

    @Override public void onShortcutSelected(final HomePageShortcut shortcut) {
        final Bundle bundle = new Bundle();
        // The shortcut title becomes the item id, so shortcuts that share a title are counted as
        // one item.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, shortcut.getTitle());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shortcut");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
