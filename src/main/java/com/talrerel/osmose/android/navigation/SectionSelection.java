/*
 * Stack item for the section-based choosers: a content type and an optional chooser entry. Callers
 * give either a content type with no section, or a section, which always means ITEMS_OF_SECTION.
 * The private constructor behind both is the only place fields are set. equals and hashCode
 * compare both fields by value.
 */
package com.talrerel.osmose.android.navigation;

import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.chooser.config.ConfigurationRepository;
import com.talrerel.osmose.core.util.ObjectUtils;

public class SectionSelection
        implements
        NavigationStack.StackItem {
    public final SectionContentType contentType;
    public final Optional<ConfigurationRepository.ChooserEntry> section;

    public enum SectionContentType {
        ALL_ITEMS_WITH_SECTIONS,
        SECTION_LIST,
        ITEMS_OF_SECTION
    }

    public SectionSelection(@NonNull final SectionContentType contentType) {
        // Leaves the section absent; ITEMS_OF_SECTION can still be passed here, which yields that
        // type with no section.
        this(contentType, Optional.absent());
    }

    public SectionSelection(@NonNull final ConfigurationRepository.ChooserEntry section) {
        // Picking a section fixes the type to ITEMS_OF_SECTION.
        this(SectionContentType.ITEMS_OF_SECTION, Optional.of(section));
    }

    /**
     * Private, so callers can only use the two combinations offered by the public constructors.
     */
    private SectionSelection(
            final SectionContentType contentType,
            final Optional<ConfigurationRepository.ChooserEntry> section
    ) {
        this.contentType = contentType;
        this.section = section;
    }

    @Override
    public final boolean isCatalogs() {
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;
        // Exact class match, so subclasses are never equal to this class.
        if (o != null && o.getClass() == SectionSelection.class) {
            final SectionSelection object = (SectionSelection) o;
            equal = ObjectUtils.equal(contentType, object.contentType) &&
                    ObjectUtils.equal(section, object.section);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, starting from 0.
        int result = 0;
        result = ObjectUtils.hash(result, contentType);
        result = ObjectUtils.hash(result, section);
        return result;
    }
}
