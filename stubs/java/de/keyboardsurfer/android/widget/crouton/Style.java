/*
 * Stand-in for Crouton's Style (de.keyboardsurfer.android.widget.crouton), not served by Maven
 * Central: the three predefined styles the app uses, as background colours.
 */
package de.keyboardsurfer.android.widget.crouton;

public final class Style {
    public static final Style ALERT = new Style(0xFFCC0000);
    public static final Style CONFIRM = new Style(0xFF669900);
    public static final Style INFO = new Style(0xFF0099CC);

    final int backgroundColor;

    private Style(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
