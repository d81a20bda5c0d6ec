package com.talrerel.osmose.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a text as the run of the parts its pattern matches, dropping everything in between.
 */
public final class PartRenderer {

    private final Pattern pattern;

    public PartRenderer(final String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public void render(final CharSequence input, final StringBuilder output) {
        final Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            output.append(matcher.group());
        }
    }

}
