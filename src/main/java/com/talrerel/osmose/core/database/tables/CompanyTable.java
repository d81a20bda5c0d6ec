/*
 * Manages the companies table of the cache database. It creates and drops the table, turns synced
 * records into rows through CompanyRowMapper, and finds the company that owns a catalog, category
 * or furniture. Each lookup passes a table name and id to queryCompanies, which joins from
 * companies down to that table and filters on its _id. The lookup then reads the first row with
 * toCompany, which builds a Company and attaches its documents through DataLayerFactory. The
 * selected columns, the DataType list given to query and the positions read in toCompany must stay
 * in the same order.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.QueryBuilder.Join;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public final class CompanyTable extends BaseTable {
    public CompanyTable(CacheDatabase cacheDatabase, DataLayerFactory.DataLayerType dataLayerType) {
        super(cacheDatabase, dataLayerType);
    }

    /**
     * Runs the CREATE TABLE statement. Its column names must match the keys CompanyRowMapper
     * writes, or those values have no column to land in.
     */
    @Override
    public void clearAll() {
        database.database.execute("CREATE TABLE companies (_id INTEGER PRIMARY KEY,visualization_mode VARCHAR,display_price BOOLEAN,display_catalog_background BOOLEAN )");
    }

    @Override
    protected void recreateTable(boolean clearCache) {
        // Hands the companies table and the clearCache flag to TableUtils.dropTable.
        TableUtils.dropTable(database.database, "companies", clearCache);
    }

    @Override
    public io.reactivex.Flowable<TableRows> prepareUpdates(io.reactivex.Flowable<MapParameters> maps) {
        // Each synced record becomes exactly one TableRows holding one companies row.
        return maps.map(CompanyRowMapper.getInstance());
    }

    @Override
    public String getTableName() {
        return "companies";
    }

    @Override
    public List<Pair<String, String>> getTableColumns() {
        // Returns a new, empty list.
        return Lists.newArrayList();
    }

    /* Type Specific Queries */

    public Company findByCatalog(Catalog catalog) {
        // Only the first matching row is used, and null is returned when the catalog has no
        // company row. reader.load() sits in finally, so it runs after a hit, after a miss, and
        // when toCompany throws.
        final CursorReader reader =
                queryCompanies(Optional.of(new Pair<>("catalogs", catalog.getId())));

        try {
            if (reader.refresh()) {
                return toCompany(reader);
            } else {
                return null;
            }
        } finally {
            reader.load();
        }
    }

    /**
     * Same flow as findByCatalog, but the join runs companies, then catalogs, then categories,
     * filtered on the category's id.
     */
    public Company findByCategory(Category category) {
        final CursorReader reader =
                queryCompanies(Optional.of(new Pair<>("categories", category.id())));

        try {
            if (reader.refresh()) {
                return toCompany(reader);
            } else {
                return null;
            }
        } finally {
            reader.load();
        }
    }

    /**
     * Same flow as findByCatalog, using the longest join chain, which ends at furnitures.
     */
    public Company findByFurniture(Furniture furniture) {
        final CursorReader reader =
                queryCompanies(Optional.of(new Pair<>("furnitures", furniture.id())));

        try {
            if (reader.refresh()) {
                return toCompany(reader);
            } else {
                return null;
            }
        } finally {
            reader.load();
        }
    }

    /* Model Specific Queries */

    private CursorReader queryCompanies(
            Optional<Pair<String, Long>> foreignId) {

        // Only _id, visualization_mode and display_catalog_background are selected. toCompany
        // reads them at positions 0, 1 and 2.
        final QueryBuilder query =
                QueryBuilder.create(400)
                        .select(
                                "companies",
                                true,
                                new String[] {
                                        "_id",
                                        "visualization_mode",
                                        "display_catalog_background"})
                        .from(new String[] {"companies"});

        // When the key is absent, no join is added and every company row is returned. All three
        // callers in this class pass a key.
        if (foreignId.isPresent()) {
            // The pair's first value names the table the id belongs to, and its second value is
            // that id.
            switch (foreignId.get().first) {
                case "catalogs":
                    // catalogs.company_id is linked to companies._id, and only the catalog with
                    // the given _id is kept.
                    query.join(
                            new Join("catalogs", "company_id", "companies", "_id")
                                    .where("catalogs", "_id", foreignId.get().second));
                    break;
                case "categories":
                    // Companies are reached through catalogs.company_id and then
                    // categories.catalog_id. The where clause keeps the given category. For
                    // example, category 3 in catalog 2 of company 1 yields company 1.
                    query.join(new Join("catalogs", "company_id", "companies", "_id"))
                            .join(
                                    new Join(
                                                    "categories",
                                                    "catalog_id",
                                                    "catalogs",
                                                    "_id")
                                            .where(
                                                    "categories",
                                                    "_id",
                                                    foreignId.get().second));
                    break;
                case "furnitures":
                    // Furniture is linked to categories through category_links. For example,
                    // furniture 5 linked to category 3, in catalog 2 of company 1, yields company
                    // 1. Furniture linked to several categories can match several rows, and the
                    // callers read only the first.
                    query.join(new Join("catalogs", "company_id", "companies", "_id"))
                            .join(new Join("categories", "catalog_id", "catalogs", "_id"))
                            .join(new Join("category_links", "category_id", "categories", "_id"))
                            .join(
                                    new Join(
                                                    "furnitures",
                                                    "_id",
                                                    "category_links",
                                                    "furniture_id")
                                            .where("furnitures", "_id", foreignId.get().second));
                    break;
                default:
                    // Any other table name is rejected before a query is built.
                    throw new IllegalArgumentException("Unknow company foreign key type !");
            }
        }
        // The three types must follow the order of the selected columns: INT for _id, STRING for
        // the mode and BOOLEAN for the background flag.
        return database.database.query(
                query.toString(),
                CursorReader.DataType.INT,
                CursorReader.DataType.STRING,
                CursorReader.DataType.BOOLEAN);
    }

    /* Data Loading */

    private static Company toCompany(CursorReader reader) {
        // The reader must already be on a row, which the callers ensure by checking refresh().
        final Company company =
                new Company(reader.getInt(0), reader.getString(1), reader.getBoolean(2));
        // Documents are attached before the company is returned, so callers get a Company that
        // already has its documents.
        DataLayerFactory.documents().attachDocuments(company);
        return company;
    }
}
