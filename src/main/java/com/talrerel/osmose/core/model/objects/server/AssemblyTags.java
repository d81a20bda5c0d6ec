package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Raw tags of {@link AssemblyLocation} and {@link AssemblyMaleLocation}.
 *
 * They are preferably read and contructed using the {@link #tagsFromString} and {@link #tagsToString(List)} methods.
 * Then compatibility can be finely assessed through the use of their {@link #similarityWith(AssemblyTags)} method.
 * For a faster and higher-level check of compatibility between two {@link AssemblyTags} (if some share tags),
 * use the {@link #isCompatibleWith(AssemblyTags)} method.
 *
 */
public class AssemblyTags implements Serializable, Comparable<AssemblyTags> {

    /**
     * tagsFromString and tagsToString both use this separator, so a tag that contains ";" is split
     * in two when read back.
     */
    private static final String TAGS_SEPARATOR = ";";
    private final List<String> tags;

    /**
     * @param tags List of raw tags from the server.
     */
    public AssemblyTags(final List<String> tags) {
        // The list is kept by reference, so later changes made by the caller show through here.
        this.tags = tags;
    }

    /**
     * @param otherTags Incoming tags to compare.
     * @return If {@code this} has at least one common tag with {@code otherTags}.
     */
    public final boolean isCompatibleWith(final AssemblyTags otherTags) {
        // Matching is exact and case-sensitive. Empty tags on either side give false.
        boolean compatible = false;
        for (final String string : tags) {
            if (otherTags.tags.contains(string)) {
                compatible = true;
                break;
            }
        }
        return compatible;
    }

    /**
     * @param otherTags Compared tags.
     * @return The highest similarity between all possible tag pairs from {@code this} and {@code otherTags}.
     * 1 means exactly identical, 0 means absolutely no similarity at all.
     */
    public final double similarityWith(final AssemblyTags otherTags) {
        // The result stays 0 when either side has no tags.
        double similarity = 0;
        for (final String thisTag : tags) {
            // An exact match is the highest possible score, so the search stops here.
            if (otherTags.tags.contains(thisTag)) {
                similarity = 1.0d;
                break;
            } else {
                for (final String otherTag : otherTags.tags) {
                    String longer = thisTag;
                    String shorter = otherTag;
                    if (thisTag.length() < otherTag.length()) {
                        // longer should always have greater length.
                        longer = otherTag;
                        shorter = thisTag;
                    }

                    final double tagSimilarity;
                    final int longerLength = longer.length();
                    if (longerLength == 0) {
                        tagSimilarity = 1.0d;
                        /* both strings are zero length */
                    } else {
                        // Levenshtein distance formula
                        String s1 = longer;
                        String s2 = shorter;

                        // The distance ignores case while the exact check above does not, so
                        // "Rail" and "rail" still reach 1 here.
                        s1 = s1.toLowerCase();
                        s2 = s2.toLowerCase();

                        // This array is one row of the edit-distance table, sized on the shorter
                        // string. Before costs[j-1] is overwritten it holds the previous row's
                        // diagonal value; costs[j] holds the value above and lastValue the current
                        // row's left value. The read must therefore come before the write.
                        int[] costs = new int[s2.length() + 1];
                        for (int i = 0; i <= s1.length(); i++) {
                            int lastValue = i;
                            for (int j = 0; j <= s2.length(); j++) {
                                if (i == 0) {
                                    costs[j] = j;
                                } else {
                                    if (j > 0) {
                                        int newValue = costs[j - 1];
                                        if (s1.charAt(i - 1) != s2.charAt(j - 1)) {
                                            newValue = Math.min(Math.min(newValue, lastValue),
                                                    costs[j]) + 1;
                                        }
                                        costs[j - 1] = lastValue;
                                        lastValue = newValue;
                                    }
                                }
                            }
                            if (i > 0) {
                                costs[s2.length()] = lastValue;
                            }
                        }
                        double cost = costs[s2.length()];

                        // The distance never exceeds the longer length, so the result lies in [0,
                        // 1]. Example: "rail" against "rails" is distance 1 over length 5, giving
                        // 0.8.
                        tagSimilarity = (longerLength - cost) / longerLength;
                    }
                    similarity = Math.max(similarity, tagSimilarity);
                }
            }
        }

        return similarity;
    }

    /**
     * @param raw Raw string data from the server.
     * @return A {@link AssemblyTags} object containing all tags inside the {@code raw} string.
     */
    public static AssemblyTags tagsFromString(final String raw) {
        final ArrayList<String> tags = Lists.newArrayList();
        // Null or empty input gives no tags. String.split drops trailing empty tags but keeps a
        // leading one, so ";a" gives ["", "a"].
        if (raw != null && !raw.isEmpty()) {
            Collections.addAll(tags, raw.split(TAGS_SEPARATOR));
        }
        return new AssemblyTags(tags);
    }

    /**
     * @param tags Tags to transform in a string.
     * @return A string containing all tags appended in order by {@code TAGS_SEPARATOR}.
     */
    public static String tagsToString(final List<String> tags) {
        String tagsAsString = "";
        // A null or empty list gives "", which tagsFromString reads back as no tags.
        if (tags != null && !tags.isEmpty()) {
            tagsAsString = Joiner.on(TAGS_SEPARATOR).join(tags);
        }
        return tagsAsString;
    }

    @Override
    public int hashCode() {
        // Order matters: the same tags in a different order are not equal and usually hash
        // differently.
        return ObjectUtils.hash(0, tags);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj != null && obj.getClass() == AssemblyTags.class) {
            final AssemblyTags tags = (AssemblyTags) obj;
            result = tags.tags.equals(this.tags);
        }
        return result;
    }

    @Override
    public int compareTo(final AssemblyTags tags) {
        // Only the tag count is compared, so different lists of the same size compare as 0.
        return ObjectUtils.compare(this.tags.size(), tags.tags.size());
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
