/*
 * Moves saved-state values out of Android Bundles and puts them back later. saveState walks a
 * bundle and its nested bundles. It takes out each Serializable value that is not a boxed
 * primitive or a String, keeps it in a static map keyed by (parent id, bundle id), and leaves a
 * CacheKey in its place. persist writes the whole map to a file named after the bundle id, load
 * reads that file back only when the map is empty, and restoreState swaps the keys for their
 * values. The expected order is saveState and then persist on the way out, and load before
 * restoreState on the way back.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SavedDataCache {

    /**
     * Each value holds the entries taken from one bundle tree, keyed by (parentSaveId, bundle id).
     * It is shared across all callers.
     */
    private final static HashMap<Pair<Long, Long>, HashMap<CacheKey, CacheEntry>> cacheMap = Maps.newHashMap();

    /**
     * Files read by readFromFile, grouped by bundle id, so deleteFiles can remove them later.
     */
    private final static HashMap<Long, Set<File>> cacheFiles = Maps.newHashMap();

    /**
     * Values whose exact class is listed here stay in the bundle. Any other Serializable, such as
     * an ArrayList, is moved out.
     */
    private final static Set<Class> serializableTypes = Sets.newHashSet(
            Boolean.class, Double.class, Float.class, Integer.class, Long.class, Short.class, String.class
    );

    /**
     * The only activity whose persist call writes a file. It is set by setActivity and cleared
     * once persist runs for it.
     */
    private static Object activity;

    private static File cacheDirectory;

    public static void initialize(final Context context) {
        // getCacheDirectory creates the directory if it is missing before the delete, and it fixes
        // the static cacheDirectory from this context.
        FileCache.deleteRecursively(getCacheDirectory(context));
    }

    public static void setActivity(final Activity activity) {
        SavedDataCache.activity = activity;
    }

    public static void remove(final long parentSaveId) {
        // Goes through the iterator so entries can be removed during the walk. Every bundle id
        // under the given parent goes, whatever it is.
        final Iterator<Map.Entry<Pair<Long, Long>, HashMap<CacheKey, CacheEntry>>> iterator = cacheMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getKey().first == parentSaveId) {
                iterator.remove();
            }
        }
    }

    public static void saveState(final Object context, final Bundle savedInstanceState, final long parentSaveId) {
        // The marker shows the bundle was already processed, so a second saveState on the same
        // bundle does nothing. A null bundle is ignored.
        if (savedInstanceState != null && !savedInstanceState.containsKey("IS_MINIFIED_KEY")) {
            // Create cache map
            final Long id = getId(context, savedInstanceState, true);
            final HashMap<CacheKey, CacheEntry> cache = extractSerializables(null, savedInstanceState);
            // A bundle with nothing to move adds no map entry, but it still gets the marker and
            // the id.
            if (!cache.isEmpty()) {
                cacheMap.put(new Pair<>(parentSaveId, id), cache);
            }
            // Save bundle state
            savedInstanceState.putBoolean("IS_MINIFIED_KEY", true);
            putId(savedInstanceState, id);
        }
    }

    public static void persist(final Activity activity, final Bundle savedInstanceState) {
        // Throws unless saveState has already stored an id in this bundle.
        final Long id = getId(null, savedInstanceState, false);
        if (id == null) {
            throw new IllegalStateException("Cannot finish saving using a bundle that was not saved.");
        }
        if (SavedDataCache.activity == activity) {
            SavedDataCache.activity = null;
            // The whole map, holding every parent's entries, is written under this bundle's id.
            // Clearing activity first means a repeated persist does not write again until
            // setActivity is called.
            writeToFile(activity, cacheMap, id);
        }
    }

    public static void load(final Activity activity, final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final Long id = getId(null, savedInstanceState, false);
            // The file is read only when nothing is cached in memory. Entries already in memory
            // win, and the file is ignored. A missing file ends in IllegalStateException from
            // readFromFile.
            if (id != null && cacheMap.isEmpty()) {
                cacheMap.putAll(SavedDataCache.<HashMap<Pair<Long, Long>, HashMap<CacheKey, CacheEntry>>>readFromFile(activity, id));
            }
        }
    }

    public static void restoreState(final Bundle savedInstanceState, final long parentSaveId) {
        if (savedInstanceState != null) {
            final Long id = getId(null, savedInstanceState, false);
            if (id != null) {
                final Pair<Long, Long> key = new Pair<>(parentSaveId, id);
                // Removing the entry makes restore one-shot: a second call with the same key finds
                // nothing.
                final HashMap<CacheKey, CacheEntry> cache = cacheMap.remove(key);
                if (cache != null) {
                    restoreSerializables(cache, savedInstanceState);
                }
                // The marker goes whether or not entries were found, so the bundle can be saved
                // again. The id stays, so the next saveState reuses it.
                savedInstanceState.remove("IS_MINIFIED_KEY");
            }
        }
    }

    public static void deleteFiles(long id) {
        if (cacheFiles.containsKey(id)) {
            for (final File file : cacheFiles.remove(id)) {
                // A failed delete is only logged. The id's file set is dropped either way.
                if (!file.delete()) {
                    Log.e("Talrerel", "Could not delete file. File will be deleted later.");
                }
            }
        }
    }

    // Moves values that are not of a basic type out of the bundle (and its nested bundles), leaving their keys in place
    private static HashMap<CacheKey, CacheEntry> extractSerializables(
            final HashMap<CacheKey, CacheEntry> initial, final Bundle savedInstanceState
    ) {
        final HashMap<CacheKey, CacheEntry> cache;
        if (initial == null) {
            cache = Maps.newHashMap();
        } else {
            cache = initial;
        }
        // Each bundle level gets its own id, taken from that bundle's hash and the current
        // nanoTime, so the keys made inside it use it.
        final long id = generateId(savedInstanceState);
        // Iterates over a copy of the keys because the loop removes and adds entries in the
        // bundle.
        for (final String key : new HashSet<>(savedInstanceState.keySet())) {
            final Object object = savedInstanceState.get(key);
            if (object instanceof Serializable) {
                if (!serializableTypes.contains(object.getClass())) {
                    savedInstanceState.remove(key);
                    final CacheEntry entry = new CacheEntry(id, (Serializable) object);
                    cache.put(entry.key, entry);
                    // Keeps the key name in the bundle, now holding the CacheKey that
                    // restoreSerializables looks for.
                    savedInstanceState.putSerializable(key, entry.key);
                }
            } else if (object instanceof Bundle) {
                extractSerializables(cache, (Bundle) object);
            }
        }
        return cache;
    }

    private static void restoreSerializables(
            final HashMap<CacheKey, CacheEntry> cache, final Bundle savedInstanceState
    ) {
        // With no cached entries the CacheKeys are left in the bundle unchanged.
        if (cache != null && !cache.isEmpty()) {
            for (final String key : new HashSet<>(savedInstanceState.keySet())) {
                final Object deserialized = savedInstanceState.get(key);
                if (deserialized != null) {
                    if (deserialized.getClass().equals(CacheKey.class)) {
                        final CacheKey serializableKey = (CacheKey) deserialized;
                        savedInstanceState.remove(key);
                        // Each entry is taken out once. If it is missing, the key stays removed
                        // from the bundle and no value takes its place.
                        final CacheEntry entry = cache.remove(serializableKey);
                        if (entry != null) {
                            savedInstanceState.putSerializable(key, entry.value);
                        }
                    } else if (deserialized instanceof Bundle) {
                        restoreSerializables(cache, (Bundle) deserialized);
                    }
                }
            }
        }
    }

    private static <T extends Serializable> T readFromFile(final Context context, final long id) {
        try {
            // Reads the file named after the id in the cache directory. FileNotFoundException and
            // other read errors become IllegalStateException.
            final File file = new File(getCacheDirectory(context), Long.toString(id));
            Pair<FileInputStream, File> inputFile = new Pair<>(new FileInputStream(file), file);
            final T value;
            try {
                final ObjectInputStream inputStream = new ObjectInputStream(inputFile.first);
                @SuppressWarnings("unchecked") final T read = (T) inputStream.readObject();
                value = read;
                inputStream.close();
            } finally {
                inputFile.first.close();
            }
            // The file is recorded only after a successful read, so deleteFiles removes only files
            // that were actually used.
            Set<File> files = cacheFiles.get(id);
            if (files == null) {
                files = Sets.newHashSet();
                cacheFiles.put(id, files);
            }
            files.add(inputFile.second);
            return value;
        } catch (final IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Cannot read from file ! ", exception);
        }
    }

    private static void writeToFile(
            final Context context,
            final HashMap<Pair<Long, Long>, HashMap<CacheKey, CacheEntry>> data,
            final long id
    ) {
        try {
            final File file = new File(getCacheDirectory(context), Long.toString(id));
            // Deleting first means a false result from createNewFile can only mean the file could
            // not be made.
            if (file.exists() && !file.delete()) {
                throw new IOException("Could not delete file ! " + file.getAbsolutePath());
            }
            if (!file.createNewFile()) {
                throw new IOException("Could not create file ! " + file.getAbsolutePath());
            }
            final FileOutputStream fout = new FileOutputStream(file);
            try {
                final ObjectOutputStream oos = new ObjectOutputStream(fout);
                // Writes the whole map in one object. It can be read back only if every stored
                // value is itself serializable.
                oos.writeObject(data);
                oos.close();
            } finally {
                fout.close();
            }
        } catch (final IOException exception) {
            throw new IllegalStateException("Cannot save to file ! ", exception);
        }
    }

    public static void putId(final Bundle savedInstanceState, final long id) {
        if (savedInstanceState != null) {
            savedInstanceState.putLong("BUNDLE_ID_KEY", id);
        }
    }

    public static Long getId(
            final Object context, final Bundle savedInstanceState, final boolean generate
    ) {
        final Long id;
        // The id is null when the key is absent. In that case, generate set to true yields a new
        // id instead.
        if (savedInstanceState != null && savedInstanceState.containsKey("BUNDLE_ID_KEY")) {
            id = savedInstanceState.getLong("BUNDLE_ID_KEY");
        } else {
            id = null;
        }
        if (id == null && generate) {
            return generateId(context);
        } else {
            return id;
        }
    }

    private static long generateId(final Object context) {
        // nanoTime is mixed in, so two calls for the same object give different ids.
        return ObjectUtils.hash(context.hashCode(), System.nanoTime());
    }

    private static File getCacheDirectory(final Context context) {
        // Resolved once, from the first context seen, and reused for every later call.
        if (cacheDirectory == null) {
            cacheDirectory = new File(context.getCacheDir(), "saveddatacache");
        }
        // The directory is made again if it was deleted, for example after initialize.
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            throw new IllegalStateException("Could not create cache directory !");
        }
        return cacheDirectory;
    }


    /**
     * Holds a moved value together with the key that replaced it in the bundle. The whole entry is
     * written to the file.
     */
    private static final class CacheEntry implements Serializable {

        private final CacheKey key;
        private final Serializable value;

        private CacheEntry(final long parentId, final Serializable value) {
            this.key = new CacheKey(parentId, value);
            this.value = value;
        }

    }

    private static class CacheKey implements Serializable {

        private final long hash;

        private CacheKey(final long parentId, final Serializable value) {
            // Built from the bundle's id and a value-based id that includes nanoTime, so the key
            // depends on more than the value.
            this.hash = ObjectUtils.hash(parentId, generateId(value));
        }

        @Override
        public final int hashCode() {
            // equals compares only the stored hash, and hashCode is derived from that same field,
            // so the two agree.
            return ObjectUtils.hash(0, hash);
        }

        @Override
        public final boolean equals(final Object obj) {
            return hash == ((CacheKey) obj).hash;
        }

    }

}
