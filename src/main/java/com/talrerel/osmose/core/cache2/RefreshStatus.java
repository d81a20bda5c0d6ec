package com.talrerel.osmose.core.cache2;

/**
 * Status of the {@link CacheDatabase} cache.
 */
public enum RefreshStatus
{
    /** The cache does not contain anything. */
    EMPTY(false),

    /** The cache is not empty but some photos still need to be downloaded. */
    FILES_TO_DOWNLOAD(false),

    /** The cache is OK and the data are up to date. */
    OK(true),

    /** The cache is too old to display data. */
    OUTDATED(false),

    /** The cache is a bit old but can be safely used to display data. */
    REFRESH_RECOMMANDED(true);

    /**
     * True only for OK and REFRESH_RECOMMANDED, the two states in which the stored data may still
     * be shown without a refresh first.
     */
    private final boolean isUsable;

    RefreshStatus(final boolean isUsable)
    {
        this.isUsable = isUsable;
    }

    public final boolean isUsable()
    {
        return isUsable;
    }
}
