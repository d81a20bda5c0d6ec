/*
 * Stand-in for Crouton's Configuration (de.keyboardsurfer.android.widget.crouton), not served by
 * Maven Central: how long a crouton stays, built with Configuration.Builder.
 */
package de.keyboardsurfer.android.widget.crouton;

public final class Configuration {
    public static final int DURATION_INFINITE = -1;
    public static final int DURATION_SHORT = 3000;

    static final Configuration DEFAULT = new Builder().setDuration(DURATION_SHORT).build();

    final int durationInMilliseconds;

    private Configuration(final Builder builder) {
        this.durationInMilliseconds = builder.durationInMilliseconds;
    }

    public static final class Builder {
        private int durationInMilliseconds = DURATION_SHORT;

        public Builder setDuration(final int duration) {
            this.durationInMilliseconds = duration;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
