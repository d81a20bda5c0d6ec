/*
 * Collects crouton display settings into a CroutonConfig through chained setters; callers read the
 * public config field and pass it on, as BugReportManager does with showCrouton.
 */
package com.talrerel.osmose.android.util;

import android.view.View;

import com.talrerel.osmose.android.acovapro.R;

public final class CroutonBuilder {
    public final CroutonConfig config;

    public CroutonBuilder() {
        // Defaults are sticky, the plain message layout and 8000 ms, which replaces the -1 set by
        // the field initializer.
        config = new CroutonConfig();
        config.sticky = true;
        config.layoutId = R.layout.crouton_message;
        config.durationMs = 8_000;
    }

    public final CroutonBuilder setLayout(final int layoutRes) {
        config.layoutId = layoutRes;
        return this;
    }

    public final CroutonBuilder setMessage(final String message) {
        config.text = message;
        return this;
    }

    public final CroutonBuilder setDuration(final int ms) {
        config.durationMs = ms;
        return this;
    }

    /**
     * Also switches to the button layout, so a later setLayout call replaces that layout while the
     * button text and listener stay set.
     */
    public final CroutonBuilder setButton(final String buttonText, final View.OnClickListener onButtonClickListener) {
        config.layoutId = R.layout.crouton_message_button;
        config.buttonText = buttonText;
        config.buttonListener = onButtonClickListener;
        return this;
    }

    public static final class CroutonConfig {
        public int layoutId;
        public int durationMs = -1;
        public String text;
        public boolean sticky;
        public String buttonText;
        public View.OnClickListener buttonListener;

        /**
         * Private, so only CroutonBuilder creates configs.
         */
        private CroutonConfig() {
        }
    }
}
