/*
 * Represents a catalog tag with an id, a name and a position; a name containing "/" is read as
 * "category/name" and split at its first slash. Comparison and equality use the part after the
 * first slash as the sorting name, while the hash uses only the id. The nested ServerTags gathers
 * tags that share one category into a CATEGORIZED entry whose sort name is the category and whose
 * sort position is the smallest member position.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.Tag;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.util.List;

public class ServerTag extends ServerTagBase implements Tag
{
    private final long id;
    private final String name;
    private final int position;

    public ServerTag (final long     id,
		      final String   name,
		      final Catalog  catalog,
		      final int      position) {
	super(catalog, ServerTagType.SIMPLE);
	this.id       = id;
	this.name     = name;
	this.position = position;
    }

    @Override
    public long id () {
	return this.id;
    }

    @Override
    public String name () {
	return this.name;
    }

    public int position () {
	return this.position;
    }

    public boolean isCategorized () {
	// Any slash counts, including a leading or trailing one.
	return this.name != null && this.name.contains("/");
    }

    public String categoryOrName () {
	// For example, "Color/Red" gives "Color", "Red" gives "Red", and a null name gives "".
	return isCategorized() ? this.name.substring(0, this.name.indexOf('/')) : ((this.name == null) ? "" : this.name);
    }

    public String nameWhenCategorized () {
	// Takes the text after the first slash: "Color/Red" gives "Red", "a/b/c" gives "b/c", and
	// "Color/" gives "".
	return isCategorized() ? this.name.substring(Math.min(this.name.indexOf('/') + 1,
							      this.name.length()), this.name.length()) : ((this.name == null) ? "" : this.name);
    }

    public String displayableFullName () {
	// replaceAll treats "/" as a literal here and swaps every slash, so "a/b/c" becomes "a : b :
	// c".
	return isCategorized() ? this.name.replaceAll("/", " : ") : ((this.name == null) ? "" : this.name);
    }

    @Override
    protected int simpleCompareTo (final ServerTagBase other) {
	// A tag compared with a ServerTags returns 1 and ServerTags returns -1 the other way round,
	// which keeps the sign consistent in both directions before the base class applies the catalog
	// sorting.
	return this.getClass().equals(other.getClass()) ? ObjectUtils.compareStrings(this.sortingName(),
										     other.sortingName()) : 1;
    }

    @Override
    protected int hashCodeInternal () {
	// Only the id goes into the hash; the name and position are left out.
	return ObjectUtils.hash(0,
				Long.valueOf(this.id));
    }

    @Override
    public String toString () {
	// An uncategorized tag returns its raw name, which may be null.
	return this.isCategorized() ? this.nameWhenCategorized() : this.name();
    }

    @Override
    public long sortingPosition () {
	return this.position;
    }

    @Override
    public String sortingFamily () {
	return "";
    }

    @Override
    public String sortingName () {
	return this.nameWhenCategorized();
    }

    /**
     * Groups the tags of one category so they can be sorted alongside single tags.
     */
    public static class ServerTags extends ServerTagBase
    {
	private final String category;
	private final List<ServerTag> tags = Lists.newArrayList();

	public ServerTags (final ServerTag firstTag) {
	    super(firstTag.catalog(), ServerTagType.CATEGORIZED);
	    // The category is fixed by the first tag, and add enforces it for later ones. A group
	    // started from an uncategorized tag "Red" therefore also accepts "Red/Dark".
	    this.category = firstTag.categoryOrName();
	    this.tags.add(firstTag);
	}

	public final void add (final ServerTag tag) {
	    // Compares with categoryOrName; on a mismatch it throws before touching the list, so the
	    // list is unchanged.
	    if (!tag.categoryOrName().equals(this.category)) {
		throw new IllegalArgumentException("Trying to add a tag with a different category ! Category is " + tag.categoryOrName() + ", should be : " + this.category);
	    }
	    this.tags.add(tag);
	}

	public final String category () {
	    return this.category;
	}

	public final List<ServerTag> tags () {
	    // Returns the internal list itself, so additions made through it skip the category check
	    // in add.
	    return this.tags;
	}

	@Override
	public long sortingPosition () {
	    // Keeps the smallest position seen. For example, positions 4, 2, 7 give 4, then 2, then 2
	    // stays. The constructor always adds one tag, so the loop runs at least once.
	    int position = Integer.MIN_VALUE;
	    for (ServerTag tag : this.tags) {
		position = (tag.position() >= position && position > Integer.MIN_VALUE) ? position : tag.position();
	    }
	    return position;
	}

	@Override
	public String sortingFamily () {
	    return "";
	}

	@Override
	public String sortingName () {
	    return this.category;
	}

	@Override
	protected int simpleCompareTo (final ServerTagBase other) {
	    return this.getClass().equals(other.getClass()) ? ObjectUtils.compareStrings(this.sortingName(), other.sortingName()) : -1;
	}

	@Override
	protected int hashCodeInternal () {
	    // Hashes the category together with the whole member list, so adding a tag changes the
	    // hash.
	    return ObjectUtils.hash(ObjectUtils.hash(0, this.category), this.tags);
	}
    }
}
