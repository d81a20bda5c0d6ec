/*
 * Represents one row in a sectioned chooser list: an empty filler, a section header with text, a
 * furniture part or a theme. Each constructor records the section and kind, and resolves an
 * optional photo to a path or URL through the model's file service; setPhoto repeats that for a
 * new photo. compareTo orders rows by section, then kind, then the part's or theme's own ordering.
 * equals and hashCode ignore the photo and the linked section header.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

public class PartChooserItem implements Serializable, Comparable<PartChooserItem> {

    /**
     * Link to the header row of this item's section, set afterwards by setSectionHeader and absent
     * until then.
     */
    private Optional<PartChooserItem> sectionHeader = Optional.absent();
    private final long section;
    private final PartChooserItemType type;

    private String text;
    private FurniturePart part;
    private Theme theme;
    private Optional<String> mainPhoto;

    public enum PartChooserItemType {
        EMPTY, HEADER, PART_ITEM, THEME_ITEM;
    }

    public PartChooserItem(final long section, final PartChooserItemType type, final Optional<Photo> mainPhoto) {
        this.section = section;
        this.type = type;
        // fromNullable turns a null path from the file service into absent, as it does for an
        // absent photo.
        this.mainPhoto = Optional
                .fromNullable(mainPhoto.isPresent() ? Model.files().filePathOrUrl(mainPhoto.get().url()) : null);
    }

    public PartChooserItem(final long section) {
        this(section, PartChooserItemType.EMPTY, Optional.absent());
    }

    /**
     * The int section widens to long; the text is set after delegating because the base
     * constructor leaves it null.
     */
    public PartChooserItem(final int section, final String header) {
        this(section, PartChooserItemType.HEADER, Optional.absent());
        this.text = header;
    }

    /**
     * part.photo() is read before the part is stored, so a null part throws here.
     */
    public PartChooserItem(final int section, final FurniturePart part) {
        this(section, PartChooserItemType.PART_ITEM, part.photo());
        this.part = part;
    }

    public PartChooserItem(final int section, final Theme theme) {
        this(section, PartChooserItemType.THEME_ITEM, theme.photo());
        this.theme = theme;
    }

    public void setSectionHeader(final Optional<PartChooserItem> sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public Optional<PartChooserItem> sectionHeader() {
        return this.sectionHeader;
    }

    public long sectionNumber() {
        return this.section;
    }

    public PartChooserItemType type() {
        return this.type;
    }

    public String text() {
        return this.text;
    }

    public Optional<String> photo() {
        return this.mainPhoto;
    }

    public void setPhoto(final Optional<Photo> photo) {
        this.mainPhoto = Optional.fromNullable(photo.isPresent() ? Model.files().filePathOrUrl(photo.get().url()) : null);
    }

    public FurniturePart part() {
        return this.part;
    }

    public Theme theme() {
        return this.theme;
    }

    public Optional<Optionable> asOptionable() {
        // Present only for a part that implements Optionable; headers, themes and empty rows give
        // absent.
        return (this.part != null && this.part instanceof Optionable) ? Optional.of((Optionable) this.part)
                : Optional.absent();
    }

    @Override
    public boolean equals(Object o) {
        boolean asExpected;
        if (o == null)
            asExpected = false;
        else if (o.getClass() != PartChooserItem.class)
            asExpected = false;
        else {
            final PartChooserItem other = (PartChooserItem) o;
            // Compares kind, section, text, part and theme, the same fields hashCode mixes.
            asExpected = this.type.equals(other.type) && this.section == other.section
                    && ObjectUtils.equal(this.text, other.text) && ObjectUtils.equal(this.part, other.part)
                    && ObjectUtils.equal(this.theme, other.theme);
        }
        return asExpected;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash = ObjectUtils.hash(hash, this.type);
        hash = ObjectUtils.hash(hash, this.section);
        hash = ObjectUtils.hash(hash, this.part);
        hash = ObjectUtils.hash(hash, this.theme);
        hash = ObjectUtils.hash(hash, this.text);
        return hash;
    }

    @Override
    public int compareTo(final PartChooserItem other) {
        int comparison;
        // Sections sort numerically first.
        if (this.section != other.section)
            comparison = this.section < other.section ? -1 : this.section == other.section ? 0 : 1;
        else if (!this.type.equals(other.type)) {
            // within a section: empty, then header, then parts, then themes
            switch (type) {
                case EMPTY:
                    comparison = -1;
                    break;
                case HEADER:
                    comparison = other.type.equals(PartChooserItemType.EMPTY) ? 1 : -1;
                    break;
                case PART_ITEM:
                    switch (other.type) {
                        case THEME_ITEM:
                            comparison = -1;
                            break;
                        default:
                            comparison = 1;
                            break;
                    }
                    break;
                default:
                    comparison = 1;
                    break;
            }
        } else {
            // Same kind in the same section: themes and parts use their own compareTo, while two
            // empty rows or two headers compare as 0 whatever their text.
            switch (type) {
                case THEME_ITEM:
                    comparison = this.theme().compareTo(other.theme());
                    break;
                case PART_ITEM:
                    comparison = this.part().compareTo(other.part());
                    break;
                default:
                    comparison = 0;
                    break;
            }
        }
        return comparison;
    }
}
