/*
 * Manages the documents table, which records files attached to other synced records by fileable_id
 * and fileable_type, along with each file's cache directory and its downloaded and ignored flags.
 * It also manages documents_temp, a saved copy of documents. With withItems set, refresh copies
 * documents into documents_temp before dropping documents. downloadFiles(true) then compares the
 * saved rows with the current documents rows by _id and last_modification. It deletes cached files
 * of changed or missing documents and restores the downloaded flag of unchanged ones. The query
 * methods build filtered selects with QueryBuilder and return cursors read by position using
 * columnTypes.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.ProjectSearchFilters;
import com.talrerel.osmose.core.loaders.DocumentLoader;
import com.talrerel.osmose.core.database.schema.tables.DocumentTables;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.QueryBuilder.Join;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class DocumentTable extends BaseTable implements ProjectSearchFilters {

    /**
     * This array lines up with columnTypes by index, and both hold 10 entries. Adding, removing or
     * moving a column here without doing the same in columnTypes makes the cursor read values with
     * the wrong type.
     */
    private static final String[] columns = {
            "_id",
            "url",
            "size",
            "position",
            "last_modification",
            "fileable_id",
            "fileable_type",
            "file_type",
            "directory",
            "downloaded"
    };
    /**
     * Entry i is the type used to read column i of columns. For example, index 9, downloaded, is
     * read as BOOLEAN.
     */
    private static final CursorReader.DataType[] columnTypes = {
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING,
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG,
            CursorReader.DataType.LONG,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING,
            CursorReader.DataType.STRING,
            CursorReader.DataType.BOOLEAN
    };

    public DocumentTable(CacheDatabase database, DataLayerFactory.DataLayerType layerType) {
        super(database, layerType);
    }

    @Override
    public void clearAll() {
        // Creates the documents table, its three indexes and the documents_temp table, all from
        // the statements in DocumentTables.
        database.database.execute(DocumentTables.documentsTable);
        database.database.execute(DocumentTables.fileableIndex);
        database.database.execute(DocumentTables.fileTypeIndex);
        database.database.execute(DocumentTables.downloadedIndex);
        database.database.execute(DocumentTables.TempDocumentTables.documentsTempTable);
    }

    @Override
    protected void recreateTable(boolean clearCache) {
        // A full recreate also clears FileCache and drops documents_temp, so no saved rows or
        // cached files remain.
        dropDocumentTables(clearCache, true);
    }

    @Override
    protected void dropTable() {
        // Drops only documents, leaving documents_temp and the cached files in place.
        dropDocumentTables(false, false);
    }

    /**
     * For example, (true, true) drops documents and documents_temp and clears FileCache. (false,
     * false) drops documents alone.
     */
    private void dropDocumentTables(boolean clearCache, boolean clearDocumentCache) {
        TableUtils.dropTable(database.database, "documents", clearCache);
        if (clearDocumentCache) {
            FileCache.clearCache();
            TableUtils.dropTable(database.database, "documents_temp", clearCache);
        }
    }

    @Override
    public void refresh(boolean clearCache, boolean withItems) {
        // With withItems set, documents is dropped but documents_temp and the cached files are
        // kept, so downloadFiles(true) can compare the old rows against the new ones.
        if (withItems) {
            // When clearCache is false, documents_temp is passed to dropTable and then filled with
            // every documents row. When clearCache is true, nothing is copied.
            if (!clearCache) {
                TableUtils.dropTable(database.database, "documents_temp", false);
                database.database.execute("INSERT INTO documents_temp SELECT * FROM documents");
            }
            dropDocumentTables(false, false);
        } else {
            // Without withItems, BaseTable's refresh handles the table.
            super.refresh(clearCache, withItems);
        }
    }

    @Override
    public io.reactivex.Flowable<TableRows> prepareUpdates(io.reactivex.Flowable<MapParameters> maps) {
        // Each record gives at most one row. A record that cannot be stored gives an empty
        // TableRows for documents.
        return maps.map(
                parameters -> {
                    final List<TypedValues> values = new ArrayList<>();
                    final FileType fileType;
                    final FileableType fileableType;
                    // safeFromValue can throw IllegalArgumentException for a type it cannot read.
                    // The catch then skips the record instead of failing the stream.
                    try {
                        final String _type = parameters.getNullableString("type");
                        fileType = FileType.safeFromValue(_type);
                        final String _fileableType = parameters.getNullableString("fileable_type");
                        fileableType = FileableType.safeFromValue(_fileableType);
                    } catch (IllegalArgumentException e) {
                        return new TableRows("documents", Collections.emptyList());
                    }
                    final Long fileableId = parameters.getNullableLong("fileable_id");
                    // Records without fileable_id are skipped, because the id is needed both for
                    // the link column and for the cache directory name.
                    if (fileableId == null) {
                        return new TableRows("documents", Collections.emptyList());
                    }
                    final TypedValues typedValues = new TypedValues();
                    typedValues.putLong("_id", parameters.getNullableLong("id"));
                    typedValues.putString("url", parameters.getNullableString("file_url"));
                    typedValues.putLong("size", parameters.getNullableLong("file_size"));
                    typedValues.putLong("position", parameters.getNullableLong("position"));
                    typedValues.putString("file_type", fileType.serverValue());
                    typedValues.putLong("fileable_id", fileableId);
                    typedValues.putString("fileable_type", fileableType.serverValue());
                    // The directory stays null when FileCache returns no name for this type, owner
                    // type and id.
                    typedValues.putString("directory", (String) FileCache.cachedFileName(fileType, fileableType, fileableId).orNull());
                    // Every synced row starts as not downloaded and not ignored.
                    // downloadFiles(true) later sets downloaded back to true for rows whose
                    // last_modification did not change.
                    typedValues.putBoolean("downloaded", false);
                    typedValues.putBoolean("ignored", false);
                    typedValues.putLong(
                            "last_modification",
                            parameters.getLongOrDefault("updated_at", 0L));
                    values.add(typedValues);
                    return new TableRows("documents", values);
                }
        );
    }

    @Override
    public io.reactivex.Completable downloadFiles(boolean reset) {
        final DocumentTable table = this;
        return io.reactivex.Completable.fromAction(
                (io.reactivex.functions.Action) () -> {
                    if (reset) {
                        // The types array is columnTypes plus one LONG. For example, 10 types
                        // become 11, and index 10 reads the _id of the matching documents row.
                        final CursorReader.DataType[] types =
                                new CursorReader.DataType[columnTypes.length + 1];
                        System.arraycopy(columnTypes, 0, types, 0, columnTypes.length);
                        types[types.length - 1] = CursorReader.DataType.LONG;

                        // The left join keeps every documents_temp row. The extra _id is filled
                        // only when documents has a row with the same _id and the same
                        // last_modification.
                        final QueryBuilder documentQuery =
                                QueryBuilder.create(200)
                                        .select("documents_temp", false, columns)
                                        .select("documents", false, new String[]{"_id"})
                                        .from(new String[]{"documents_temp"})
                                        .leftJoin(
                                                new Join("documents", "_id", "documents_temp", "_id")
                                                        .whereEqualsColumn(
                                                                "documents_temp",
                                                                "last_modification",
                                                                "documents",
                                                                "last_modification"));
                        final List<Long> deleted = Lists.newArrayList();
                        final List<Long> downloaded = Lists.newArrayList();
                        final PropertyCache cache = table.database.database.query(
                                documentQuery.toString(),
                                types);
                        try {
                            while (cache.refresh()) {
                                DataLayerFactory.documents();
                                final Document document = DocumentLoader.documentFromCursor(cache);
                                // no unchanged row in documents: the document was removed or modified
                                final Long altDownload = cache.getNullableLong(types.length - 1);
                                // A non-null extra _id means the document is unchanged. It is put
                                // back on the downloaded list only if the saved row was marked
                                // downloaded.
                                if (altDownload != null) {
                                    if (document.isDownloaded()) {
                                        downloaded.add(document.id());
                                    }
                                } else {
                                    Optional<File> cacheFile =
                                            FileCache.documentCacheFile(document);
                                    if (cacheFile.isPresent()) {
                                        // A failed delete is printed to stderr, and the id is
                                        // still added to the deleted list.
                                        if (!cacheFile.get().delete()) {
                                            System.err.println(
                                                    "Could not delete "
                                                            + cacheFile
                                                            .get()
                                                            .getAbsolutePath());
                                        }
                                    }
                                    // For example, a saved row with id 7 and last_modification 100
                                    // lands here when documents has no id 7 or has id 7 with 120.
                                    deleted.add(document.id());
                                }
                            }
                        } finally {
                            // load() sits in finally, so it also runs when reading a row or
                            // deleting a file throws.
                            cache.load();
                        }

                        // delete outdated documents from the temp table
                        table.database.database.delete(
                                "documents_temp",
                                QueryBuilder.whereInClause("documents_temp", "_id", deleted));

                        // keep the downloaded flag of unchanged, already downloaded documents
                        final TypedValues values = new TypedValues();
                        // One shared TypedValues that sets downloaded to true is applied to every
                        // slice of ids.
                        values.putBoolean("downloaded", true);
                        final List<TableRows> updates =
                                Lists.newArrayList(new TableRows("documents", Lists.newArrayList(values)));
                        // The downloaded ids are split into slices, and each slice gets its own
                        // update with an IN clause on documents._id.
                        ObjectUtils.forEachBatch(
                                downloaded,
                                slice -> table.database.database.update(
                                        updates,
                                        QueryBuilder.whereInClause("documents", "_id", slice)));
                    }
                });
    }

    @Override
    public List<File> getFilesForIds(List<Long> fileableIds) {
        final List<File> files;
        if ((fileableIds != null) && !fileableIds.isEmpty()) {
            files = Lists.newArrayListWithCapacity(fileableIds.size());
            final CursorReader cursor =
                    buildDocumentQuery(
                            Optional.of(fileableIds),
                            Collections.emptySet(),
                            Collections.emptySet(),
                            Optional.absent(),
                            Optional.absent());
            try {
                while (cursor.refresh()) {
                    DataLayerFactory.documents();
                    final Document document = DocumentLoader.documentFromCursor(cursor);
                    files.add(FileCache.documentCacheFile(document).orNull());
                }
            } finally {
                cursor.load();
            }
        } else {
            // A null or empty list falls back to BaseTable.getFilesForIds.
            files = super.getFilesForIds(fileableIds);
        }
        return files;
    }

    @Override
    public String getTableName() {
        return "documents";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        return Lists.newArrayList();
    }

    @Override
    public PropertyCache queryDocuments(
            Optional<List<Long>> documentIds,
            Set<FileType> types,
            Set<Long> fileableIds,
            Optional<FileableType> fileableType,
            Optional<Boolean> downloaded) {
        return buildDocumentQuery(
                documentIds, types, fileableIds, fileableType, downloaded);
    }

    /**
     * Every filter that is present or non-empty adds one condition, and an absent or empty filter
     * adds none. For example, fileableIds {4, 9} with downloaded Optional.of(false) adds
     * fileable_id in (4, 9) and downloaded = false. The cursor's columns follow columns and
     * columnTypes.
     */
    private CursorReader buildDocumentQuery(
            Optional<List<Long>> documentIds,
            Set<FileType> types,
            Set<Long> fileableIds,
            Optional<FileableType> fileableType,
            Optional<Boolean> downloaded) {
        final QueryBuilder query =
                QueryBuilder.create(50)
                        .select("documents", false, columns)
                        .from(new String[]{"documents"});
        if (documentIds.isPresent()) {
            query.whereIn(
                    "documents",
                    "_id",
                    documentIds.get());
        }
        if (!fileableIds.isEmpty()) {
            query.whereIn(
                    "documents",
                    "fileable_id",
                    fileableIds);
        }
        // FileType values are turned into their serverValue, the form prepareUpdates stores in
        // file_type.
        if (!types.isEmpty()) {
            final List<String> typeValues = Lists.newArrayListWithCapacity(types.size());
            for (final FileType type : types) {
                typeValues.add(type.serverValue());
            }
            query.whereIn(
                    "documents",
                    "file_type",
                    typeValues);
        }
        if (fileableType.isPresent()) {
            query.where(
                    "documents",
                    "fileable_type",
                    fileableType.get().serverValue());
        }
        if (downloaded.isPresent()) {
            query.where(
                    "documents",
                    "downloaded",
                    downloaded.get());
        }
        return database.database.query(query.toString(), columnTypes);
    }

    @Override
    public PropertyCache getDownloadableIds(
            List<String> fileTypes,
            boolean hideIgnored) {
        final QueryBuilder downloadsQuery =
                QueryBuilder.create(50)
                        .select("documents", false, "_id")
                        .from(new String[]{"documents"})
                        .where("documents", "downloaded", Boolean.FALSE);
        if (hideIgnored) {
            downloadsQuery.where("documents", "ignored", Boolean.FALSE);
        }
        if (!fileTypes.isEmpty()) {
            downloadsQuery.whereIn("documents", "file_type", fileTypes);
        }
        return database.database.query(downloadsQuery.toString(), CursorReader.DataType.LONG);
    }

    @Override
    public PropertyCache getPendingSizes(List<String> fileTypes) {
        // Total size of every document not yet downloaded, including ignored ones, since no
        // ignored filter is applied.
        final QueryBuilder query =
                QueryBuilder.create(60)
                        .selectSum("documents", "size")
                        .from(new String[]{"documents"})
                        .where("documents", "downloaded", Boolean.FALSE);
        if (!fileTypes.isEmpty()) {
            query.whereIn("documents", "file_type", fileTypes);
        }
        return database.database.query(query.toString(), CursorReader.DataType.LONG);
    }

    @Override
    public void markDownloaded(long documentId) {
        final TypedValues values = new TypedValues();
        values.putBoolean("downloaded", true);
        values.putBoolean("ignored", false);
        final List<TableRows> updates =
                Lists.newArrayList(new TableRows("documents", Lists.newArrayList(values)));
        database.database.update(updates, QueryBuilder.whereEqualsClause("documents", "_id", Long.valueOf(documentId)));
    }

    @Override
    public void markIgnored(long documentId) {
        final TypedValues values = new TypedValues();
        values.putBoolean("ignored", true);
        final List<TableRows> updates =
                Lists.newArrayList(new TableRows("documents", Lists.newArrayList(values)));
        database.database.update(updates, QueryBuilder.whereEqualsClause("documents", "_id", Long.valueOf(documentId)));
    }
}
