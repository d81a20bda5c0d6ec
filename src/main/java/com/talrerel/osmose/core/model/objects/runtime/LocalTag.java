/*
 * A tag kept in memory, with a mutable id and name and a fixed category. Its id is -1 when it is
 * created without one. Equality and hashing use id, category and name together. Ordering goes by
 * category, then name, then id, so tags sort by category first.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.talrerel.osmose.core.model.interfaces.Tag;
import com.talrerel.osmose.core.util.ObjectUtils;

/** Locally stored tag, with a name and a category. */
public class LocalTag implements Tag, Comparable<LocalTag> {

    private long id;
    private final String tagCategory;
    private String name;

    public LocalTag(String name, String category) {
        // Tags created without an id get -1, which setId can replace later.
        this(-1L, name, category);
    }

    public LocalTag(long id, String name, String category) {
        this.id = id;
        this.tagCategory = category;
        this.name = name;
    }

    @Override
    public final long id() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    @Override
    public final String name() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String category() {
        return tagCategory;
    }

    // / OBJECT /
    // /////////////////////////////////////////////////

    @Override
    public boolean equals(Object obj) {
        boolean equals = true;

        // The same instance is equal to itself without any field checks.
        if (this != obj) {
            // A subclass instance is never equal to a LocalTag, because the classes must match
            // exactly.
            if (obj == null || getClass() != obj.getClass()) {
                equals = false;
            } else {
                LocalTag tag = (LocalTag) obj;

                if (id != tag.id()) {
                    equals = false;
                } else if (!ObjectUtils.equal(tagCategory, tag.tagCategory)) {
                    equals = false;
                } else if (!ObjectUtils.equal(name, tag.name)) {
                    equals = false;
                }
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // The hash is built from the same three fields that equals compares, so equal tags hash
        // alike.
        return ObjectUtils.hash(ObjectUtils.hash(ObjectUtils.hash(0, id), tagCategory), name);
    }

    @Override
    public int compareTo(LocalTag tag) {
        // Category comes first, so all tags of one category are grouped together and then ordered
        // by name.
        int cmp = ObjectUtils.compareStrings(tagCategory, tag.tagCategory);
        if (cmp == 0) {
            cmp = ObjectUtils.compareStrings(name, tag.name);
        }
        if (cmp == 0) {
            // The id breaks ties, so two tags with the same category and name but different ids
            // are not treated as equal in order.
            cmp = ObjectUtils.compare(id, tag.id);
        }
        return cmp;
    }

    /** Kinds of Tags used in organising project categories. */
    public enum ProjectTagCategory {
        CUSTOMER_NAME("customer_name"),
        USER_LOGIN("user_login"),
        CUSTOM("custom");

        /**
         * The string stored for this category.
         */
        public final String dbValue;

        ProjectTagCategory(String dbValue) {
            this.dbValue = dbValue;
        }
    }
}
