/*
 * Abstract base for screen presenters that holds the attached host activity, a ready flag and an
 * opening mode. attach sets the host and onStop clears both host and ready, so code that uses the
 * host only works between those calls. onSave and onRestore keep the mode and ready flag in a
 * Bundle under keys built by key, and isActive just reports ready. The lifecycle hooks are empty,
 * for subclasses to override.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.os.Bundle;

import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;

public abstract class BaseFragment implements ActivityScreen {
    protected CatalogActivityHost activity;
    /**
     * Stays false until a subclass sets it; onStop resets it and isActive returns it.
     */
    boolean ready;
    /**
     * Starts as NORMAL and is replaced on restore only if the bundle holds the key.
     */
    OpeningMode openingMode = OpeningMode.NORMAL;
    protected final ScreenDestination keyPrefix;

    public BaseFragment(ScreenDestination screenDestination) {
       this.keyPrefix = screenDestination;
    }

    // Bundle keys are prefixed with the screen destination so several screens can share one bundle
    protected final String key(String str) {
        // Joins the destination's string form with the given suffix, so the same suffix gives
        // different keys for different destinations.
        return this.keyPrefix + str;
    }

    @Override
    public void attach(CatalogActivityHost catalogActivityHost) {
        this.activity = catalogActivityHost;
    }

    @Override
    public void onSave(Bundle bundle) {
        bundle.putSerializable(key("FRAGMENT_OPENING_MODE"), this.openingMode);
        bundle.putBoolean(key("FRAGMENT_READYNESS"), this.ready);
    }

    @Override
    public void onRestore(Bundle bundle) {
        // A null bundle or a missing key leaves the current field value in place.
        if (bundle != null) {
            if (bundle.containsKey(key("FRAGMENT_OPENING_MODE"))) {
                this.openingMode = (OpeningMode) bundle.getSerializable(key("FRAGMENT_OPENING_MODE"));
            }
            if (bundle.containsKey(key("FRAGMENT_READYNESS"))) {
                this.ready = bundle.getBoolean(key("FRAGMENT_READYNESS"));
            }
        }
    }

    @Override
    public void onCreateScreen() {
    }

    @Override
    public void onDestroyScreen() {
    }

    @Override
    public void onResumeScreen() {
    }

    @Override
    public void onPauseScreen() {
    }

    @Override
    public void onStopScreen() {
    }

    @Override
    public void onStop() {
        // After this, the read helpers below hit a null host until attach is called again.
        this.activity = null;
        this.ready = false;
    }

    @Override
    public boolean isActive() {
        return this.ready;
    }

    protected final boolean readBoolean(int i) {
        // Needs an attached host; each call reads the resources afresh through it.
        return this.activity.getResources().getBoolean(i);
    }

    protected final String readString(int i) {
        return this.activity.getResources().getString(i);
    }

    protected final String[] readStringArray(int i) {
        return this.activity.getResources().getStringArray(i);
    }
}
