/*
 * Creates and drops the database tables, and the matching StatementManager statements, for each
 * kind of set, using DDL sent over one shared Connection. Most table names are a fixed prefix plus
 * the set's unique id, qualified by the schema, so each set gets its own tables. For sequence,
 * location, data and tiled sets, tables are created before their statements; on removal the
 * statements are dropped first, except for location sets, where the base tables go first. Location
 * sets of type Tiled, and data sets whose location set is Tiled, get no tables here; their tables
 * come from createTiledSetTables. The GO tables have fixed names, and their column widths are
 * sized from the annotations being imported.
 */
package io.database;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.LocationType;
import annotations.enums.ValueType;

import io.database.initialize.JavaDBHelper;
import io.flatfiles.tiled.TiledEncoder;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import utilities.FileAndStringUtilities;
import utilities.ontology.GoAnnotation;

/**
 * When a new Set is added to the database, TableManager builds all of the tables and associated statements
 * needed to work with the new set.
 *
 */
public class TableManager {

    /**
     * Used for existence checks and table listing before drops; dropAndReplaceSortTable takes its
     * own parameter of the same name and uses that instead.
     */
    private final JavaDBHelper dbh;
    /**
     * Each method creates a fresh Statement from this connection, runs its DDL and closes the
     * Statement before returning.
     */
    private final Connection dbc;
    /**
     * Kept in step with the tables: statements are built after a set's tables exist and removed
     * when the set is dropped.
     */
    private final StatementManager stmtManager;
    /**
     * Prepended with a dot to every table name in DDL; the containsTable checks pass the bare
     * table name without it.
     */
    private final String schema;

    /**
     * @param dbc Database connection.  Useful for conducting transactions.
     * @param dbh JavaDBHelper object.  Useful for conducting queries.
     * @param stmtManager Creates and removes the statements that belong to each Set's tables.
     * @param schema Schema in which the tables are created.
     */
    public TableManager(Connection dbc, JavaDBHelper dbh, StatementManager stmtManager, String schema) {
        this.dbh = dbh;
        this.dbc = dbc;
        this.schema = schema;
        this.stmtManager = stmtManager;
    }

    //Chromsome Sequence Tables
    public void createTable(SequenceSet sequenceSet) throws SQLException {
        // The id becomes the table suffix, e.g. id 7 gives CHROMOSOME_SEQUENCE_TABLE7.
        int num = sequenceSet.getUNIQUE_ID();
        // Sequence is held as rows of up to 30000 characters keyed by chromosome and start, so no
        // two chunks of one chromosome may share a start location.
        String sql = "create table " + schema + ".CHROMOSOME_SEQUENCE_TABLE" + num + " ("
                + "CHROMOSOME_ID INT, "
                + "START_LOCATION INT, "
                + "END_LOCATION INT, "
                + "SEQUENCE_CHUNK VARCHAR(30000), "
                + "PRIMARY KEY(CHROMOSOME_ID, START_LOCATION) "
                + ")";
        Statement statement = dbc.createStatement();
        statement.execute(sql);
        statement.close();
        // Statements are made only after the CREATE succeeds; if it throws, no statements exist
        // for the set.
        stmtManager.createStatements(sequenceSet);
    }

    public void dropTable(SequenceSet sequenceSet) throws SQLException {
        // Reverse of createTable: statements are removed before the table they refer to is
        // dropped.
        stmtManager.removeStatements(sequenceSet);
        int num = sequenceSet.getUNIQUE_ID();
        String sql = "drop table " + schema + ".CHROMOSOME_SEQUENCE_TABLE" + num;
        Statement statement = dbc.createStatement();
        statement.execute(sql);
        statement.close();
    }

    //Location Table
    public void upgradeToGroupedTables(LocationSet locationSet) throws SQLException {
        int num = locationSet.getUNIQUE_ID();
        // GROUP_NUM defaults to 0 and GROUP_START and GROUP_END to 1, so rows already in the table
        // get those values. The table must exist and lack these columns, or the ALTER throws.
        String sqlColumn1 = "ALTER TABLE "+schema+".LOCATION_TABLE"+num+" ADD COLUMN GROUP_NUM INT DEFAULT 0";
        String sqlColumn2 = "ALTER TABLE "+schema+".LOCATION_TABLE"+num+" ADD COLUMN GROUP_START INT DEFAULT 1";
        String sqlColumn3 = "ALTER TABLE "+schema+".LOCATION_TABLE"+num+" ADD COLUMN GROUP_END INT DEFAULT 1";
        Statement statement = dbc.createStatement();
        // If a later ALTER fails, the columns added by earlier ones stay; the finally only closes
        // the Statement, and the exception skips the statement upgrade below.
        try {
            statement.execute(sqlColumn1);
            statement.execute(sqlColumn2);
            statement.execute(sqlColumn3);
        } finally {
            statement.close();
        }
        // Reached only after all three columns were added.
        stmtManager.upgradeToGroupStatements(locationSet);
    }



    public void createTables(LocationSet locationSet) throws SQLException {
        // Tiled location sets get neither tables nor statements here.
        if(locationSet.getLocationType() == LocationType.Tiled){
            return;
        }
        int num = locationSet.getUNIQUE_ID();
        // LOCATION_ID is generated by the database from 1 upward, so inserts must leave it out and
        // rows are numbered 1, 2, 3 in insert order.
        String sqlLocationTable = "create table " + schema + ".LOCATION_TABLE" + num + " ("
                + "LOCATION_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
                + "CHROMOSOME_ID INT, "
                + "MIN_X INT, "
                + "MAX_X INT, "
                + "STRAND SMALLINT, "
                + "BIN INT, "
                + "PRIMARY KEY(LOCATION_ID) "
                + ")";
        // One annotation row per location, keyed by the same LOCATION_ID; tag up to 15 characters,
        // annotation up to 150.
        String sqlLocationAnnoTable = "create table " + schema + ".LOCATION_ANNO_TABLE" + num + " ("
                + "LOCATION_ID INT, "
                + "LOCATION_ANNO_TAG VARCHAR(15), "
                + "LOCATION_ANNO VARCHAR(150), "
                + "PRIMARY KEY(LOCATION_ID) "
                + ")";
        // The key (CHROMOSOME_ID, MIN_X) admits only one row per start position on each
        // chromosome.
        String sqlSortLocsTable = "create table " + schema + ".SORT_LOCS_TABLE" + num + " ("
                + "LOC_ID INT, "
                + "CHROMOSOME_ID INT, "
                + "MIN_X INT, "
                + "PRIMARY KEY(CHROMOSOME_ID, MIN_X) "
                + ")";
        Statement statement = dbc.createStatement();
        statement.execute(sqlLocationTable);
        statement.execute(sqlLocationAnnoTable);
        statement.execute(sqlSortLocsTable);

        statement.close();
        // Gene and AlignmentBlock sets get extra tables under the same id; other non-tiled types
        // get only the three tables above.
        LocationType type = locationSet.getLocationType();
        if (type == LocationType.Gene) {
            createGeneTables(num);
        } else if (type == LocationType.AlignmentBlock) {
            createAlignTables(num);
        }
        // Statements are created last, once the type-specific tables also exist.
        stmtManager.createStatements(locationSet);
    }

    public void dropTables(LocationSet locationSet) throws SQLException {
        if(locationSet.getLocationType() == LocationType.Tiled){
            return;
        }
        // Drops mirror createTables(LocationSet) and use the same id suffix.
        int num = locationSet.getUNIQUE_ID();
        String sqlLocationTable = "drop table " + schema + ".LOCATION_TABLE" + num;
        String sqlLocationAnnoTable = "drop table " + schema + ".LOCATION_ANNO_TABLE" + num;
        String sqlSortLocsTable = "drop table " + schema + ".SORT_LOCS_TABLE" + num;
        Statement statement = dbc.createStatement();
        statement.execute(sqlLocationTable);
        statement.execute(sqlLocationAnnoTable);
        statement.execute(sqlSortLocsTable);
        statement.close();
        // Statements are removed after the three base tables are dropped but before the gene or
        // alignment tables; if a base drop throws, the statements stay registered.
        stmtManager.removeStatements(locationSet);
        LocationType type = locationSet.getLocationType();
        if (type == LocationType.Gene) {
            // Also drops this id's GO2GENE table when one was created.
            dropGeneTables(num);
        } else if (type == LocationType.AlignmentBlock) {
            dropAlignTables(num);
        }
    }

    //Data Tables
    public void createTables(DataSet dataSet) throws SQLException {
        // Data sets over a tiled location set get no value tables, matching dropTables; their
        // values live in the tiled set's tables and files.
        if(dataSet.getLocationSet().getLocationType() == LocationType.Tiled){
            return;
        }
        int num = dataSet.getUNIQUE_ID();
        // Only Decimal gets decimal tables; every other value type falls through to integer
        // tables.
        ValueType type = dataSet.getDataType().getValueType();
        if (type == ValueType.Decimal) {
            createDecimalTables(num);
        } else {
            createIntegerTables(num);
        }
        stmtManager.createStatements(dataSet);
    }

    public void dropTables(DataSet dataSet) throws SQLException {
        if(dataSet.getLocationSet().getLocationType() == LocationType.Tiled){
            return;
        }
        int num = dataSet.getUNIQUE_ID();
        // Unlike location sets, statements are removed before any table is dropped.
        stmtManager.removeStatements(dataSet);
        ValueType type = dataSet.getDataType().getValueType();
        if (type == ValueType.Decimal) {
            dropDecimalTables(num);
        } else {
            dropIntegerTables(num);
        }
    }

    //Gene Tables
    private void createGeneTables(int num) throws SQLException {
        // One row per gene location, with NUM_ISOFORMS giving its isoform count; names up to 50
        // characters, description and aliases up to 500.
        String sqlGeneAnno = "create table " + schema + ".GENE_ANNO_TABLE" + num + " ("
                + "LOCATION_ID INT, "
                + "GENE_FEATURE_NAME VARCHAR(50), "
                + "GENE_NAME VARCHAR(50), "
                + "GENE_DESC VARCHAR(500), "
                + "ALIASES VARCHAR(500), "
                + "NUM_ISOFORMS INT, "
                + "PRIMARY KEY(LOCATION_ID) "
                + ")";
        // ISOFORM_ID is generated by the database, while the key (LOCATION_ID, ISOFORM_NUM)
        // numbers isoforms within one gene; exon rows below refer to ISOFORM_ID.
        String sqlGeneIsoform = "create table " + schema + ".GENE_ISOFORMS_TABLE" + num + " ("
                + "ISOFORM_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
                + "LOCATION_ID INT, "
                + "ISOFORM_NUM INT, "
                + "TXN_START INT, "
                + "TXN_END INT, "
                + "CDS_START INT, "
                + "CDS_END INT, "
                + "EXON_COUNT INT, "
                + "ISOFORM_NAME VARCHAR(50), "
                + "PRIMARY KEY(LOCATION_ID, ISOFORM_NUM) "
                + ")";
        // The key over all three columns allows an isoform many exons, but never the same start
        // and end twice.
        String sqlExon = "create table " + schema + ".ISOFORM_EXON_TABLE" + num + " ("
                + "ISOFORM_ID INT, "
                + "START_LOCATION INT, "
                + "END_LOCATION INT, "
                + "PRIMARY KEY(ISOFORM_ID, START_LOCATION, END_LOCATION) "
                + ")";
        Statement statement = dbc.createStatement();
        statement.execute(sqlGeneAnno);
        statement.execute(sqlGeneIsoform);
        statement.execute(sqlExon);
        statement.close();
    }

    //Alignment Tables
    private void createAlignTables(int num) throws SQLException {
        // One row per alignment location; headers up to 1000 characters, while scores and
        // sequences are CLOBs capped at 5M and 100M.
        String sqlAlign = "create table " + schema + ".ALIGN_TABLE" + num + " ("
                + "LOCATION_ID INT, "
                + "HEADERS VARCHAR(1000), "
                + "SCORES CLOB(5M), "
                + "SEQS CLOB(100M), "
                + "PRIMARY KEY(LOCATION_ID) "
                + ")";
        Statement statement = dbc.createStatement();
        statement.execute(sqlAlign);
        statement.close();
    }

    //Drop Gene and Alignment Tables
    private void dropGeneTables(int num) throws SQLException {
        String sqlGeneAnno = "drop table " + schema + ".GENE_ANNO_TABLE" + num;
        String sqlGeneIsoform = "drop table " + schema + ".GENE_ISOFORMS_TABLE" + num;
        String sqlExon = "drop table " + schema + ".ISOFORM_EXON_TABLE" + num;
        Statement statement = dbc.createStatement();
        statement.execute(sqlGeneAnno);
        statement.execute(sqlGeneIsoform);
        statement.execute(sqlExon);
        // The GO2GENE table exists only if createGo2GeneTable was called with this id, so it is
        // checked by bare name before dropping.
        if (dbh.containsTable("GO2GENE_TABLE" + num)) {
            String sqlGo = "drop table " + schema + ".GO2GENE_TABLE" + num;
            statement.execute(sqlGo);
        }
        statement.close();
    }

    private void dropAlignTables(int num) throws SQLException {
        String sqlAlign = "drop table " + schema + ".ALIGN_TABLE" + num;
        Statement statement = dbc.createStatement();
        statement.execute(sqlAlign);
        statement.close();
    }

    //Data Value Tables
    private void createDecimalTables(int num) throws SQLException {
        // DECIMAL(8,3) keeps three digits after the point and five before, so values run up to
        // 99999.999 in magnitude.
        String sqlDecimal = "create table " + schema + ".DATA_DECIMAL_TABLE" + num + " ("
                + "LOCATION_ID INT, "
                + "DATA_VALUE DECIMAL(8,3), "
                + "PRIMARY KEY(LOCATION_ID) "
                + ")";
        // The key (PAGE_START, DATA_VALUE) allows one row per distinct value within each page.
        String sqlSort = "create table " + schema + ".SORT_DECS_TABLE" + num + " ("
                + "PAGE_START INT, "
                + "DATA_VALUE DECIMAL(8,3), "
                + "LOC_ID INT, "
                + "FIRST_LOC_ID_FOR_VAL INT, "
                + "LAST_LOC_ID_FOR_VAL INT, "
                + "PRIMARY KEY(PAGE_START, DATA_VALUE) "
                + ")";
        Statement statement = dbc.createStatement();
        statement.execute(sqlDecimal);
        statement.execute(sqlSort);
        statement.close();
    }

    private void createIntegerTables(int num) throws SQLException {
        // Same layout as the decimal tables, with INT values.
        String sqlInt = "create table " + schema + ".DATA_INTEGER_TABLE" + num + " ("
                + "LOCATION_ID INT, "
                + "DATA_VALUE INT, "
                + "PRIMARY KEY(LOCATION_ID) "
                + ")";
        String sqlSort = "create table " + schema + ".SORT_INTS_TABLE" + num + " ("
                + "PAGE_START INT, "
                + "DATA_VALUE INT, "
                + "LOC_ID INT, "
                + "FIRST_LOC_ID_FOR_VAL INT, "
                + "LAST_LOC_ID_FOR_VAL INT, "
                + "PRIMARY KEY(PAGE_START, DATA_VALUE) "
                + ")";
        Statement statement = dbc.createStatement();
        statement.execute(sqlInt);
        statement.execute(sqlSort);
        statement.close();
    }

    /**
     * Drop order and names mirror createDecimalTables; either table missing raises SQLException.
     */
    private void dropDecimalTables(int num) throws SQLException {
        String sqlDecimal = "drop table " + schema + ".DATA_DECIMAL_TABLE" + num;
        String sqlSort = "drop table " + schema + ".SORT_DECS_TABLE" + num;
        Statement statement = dbc.createStatement();
        statement.execute(sqlDecimal);
        statement.execute(sqlSort);
        statement.close();
    }

    /**
     * Mirrors createIntegerTables for integer data sets.
     */
    private void dropIntegerTables(int num) throws SQLException {
        String sqlInt = "drop table " + schema + ".DATA_INTEGER_TABLE" + num;
        String sqlSort = "drop table " + schema + ".SORT_INTS_TABLE" + num;
        Statement statement = dbc.createStatement();
        statement.execute(sqlInt);
        statement.execute(sqlSort);
        statement.close();
    }

    /**
     * Rebuilds an empty sort table for the data set. The old one is dropped only if present, so
     * this works whether or not it was ever created.
     */
    protected void dropAndReplaceSortTable(JavaDBHelper dbh, DataSet dataSet) throws SQLException {
        String tableInnerName;
        if (dataSet.isDecimal()) {
            tableInnerName = "SORT_DECS_TABLE" + dataSet.getUNIQUE_ID();
        } else {
            tableInnerName = "SORT_INTS_TABLE" + dataSet.getUNIQUE_ID();
        }
        // Qualified name for the DDL; the bare inner name is what containsTable is given.
        String tableName = schema + "." + tableInnerName;
        if (dbh.containsTable(tableInnerName)) {
            String sql = "drop table " + tableName;
            Statement statement = dbc.createStatement();
            statement.execute(sql);
            statement.close();
        }
        String sqlSort;
        // Both layouts match those in createDecimalTables and createIntegerTables, so the
        // statements built for the set still fit the new table.
        if (dataSet.isDecimal()) {
            sqlSort = "create table " + tableName + " ("
                    + "PAGE_START INT, "
                    + "DATA_VALUE DECIMAL(8,3), "
                    + "LOC_ID INT, "
                    + "FIRST_LOC_ID_FOR_VAL INT, "
                    + "LAST_LOC_ID_FOR_VAL INT, "
                    + "PRIMARY KEY(PAGE_START, DATA_VALUE) "
                    + ")";
        } else {
            sqlSort = "create table " + tableName + " ("
                    + "PAGE_START INT, "
                    + "DATA_VALUE INT, "
                    + "LOC_ID INT, "
                    + "FIRST_LOC_ID_FOR_VAL INT, "
                    + "LAST_LOC_ID_FOR_VAL INT, "
                    + "PRIMARY KEY(PAGE_START, DATA_VALUE) "
                    + ")";
        }
        Statement statement = dbc.createStatement();
        statement.execute(sqlSort);
        statement.close();
    }

    /**
     * Creates the GO Table and the associated subset table.
     * @param goAnnotations Collection of goAnnotations to import
     * @param ttlNumSubsets total number of subsets; its digit count sizes the concatenated subset column
     * @throws SQLException
     */
    public void createGoTable(Collection<GoAnnotation> goAnnotations, int ttlNumSubsets) throws SQLException {
        //Column widths grow to fit the longest value; without subsets the concatenated subset column stays at 1
        int maxNameSize = 5;
        int maxDescSize = 5;
        int maxConcatAltIDsSize = 5;
        int maxConcatIsaSize = 5;
        int maxConcatPartOfSize = 5;
        int maxConcatRegulatesSize = 5;
        int maxConcatSubsetSize = 1;
        // For example ttlNumSubsets 12 gives "12", a length of 2.
        int maxSubsetNumberLength = (""+ttlNumSubsets).length(); //number of decimal digits of ttlNumSubsets
        for (GoAnnotation goa : goAnnotations) {
            // Name and description columns widen to the longest value, but never drop below 5.
            maxNameSize = Math.max(maxNameSize, goa.getName().length());
            maxDescSize = Math.max(maxDescSize, goa.getDescription().length());
            // Concatenated columns start at 5 as well, so a column whose lists are all empty is
            // still 5 wide.
            maxConcatAltIDsSize = Math.max(maxConcatAltIDsSize, getGoConcatSizeInt(goa.getAltIds()));
            maxConcatIsaSize = Math.max(maxConcatIsaSize, getGoConcatSizeAnno(goa.getIsaParentSet()));
            maxConcatPartOfSize = Math.max(maxConcatPartOfSize, getGoConcatSizeAnno(goa.getPartOfParentSet()));
            maxConcatRegulatesSize = Math.max(maxConcatRegulatesSize, getGoConcatSizeAnno(goa.getRegulatesParentSet()));
            int numSubsets = goa.getSubsets().size();
            if(numSubsets > 0){
                // Sized as if each subset number had as many digits as ttlNumSubsets, plus one
                // comma between each pair: 3 subsets with 2 digits give 2*3 + 3 - 1 = 8, enough
                // for "10,11,12".
                maxConcatSubsetSize = Math.max(maxConcatSubsetSize, maxSubsetNumberLength*numSubsets + numSubsets -1);
            }
        }
        // GO_TABLE has a fixed name, so a second call without dropGoTables in between fails
        // because the table already exists.
        String sql = "create table " +schema+ ".GO_TABLE (" +
                "ID INT, " +
                "NAMESPACE INT, " +
                "NAME VARCHAR(" +maxNameSize+ "), " +
                "DESCRIPTION VARCHAR(" +maxDescSize+ "), " +
                "ALT_IDS VARCHAR(" +maxConcatAltIDsSize+ "), " +
                "IS_A VARCHAR(" +maxConcatIsaSize+ "), " +
                "PART_OF VARCHAR(" +maxConcatPartOfSize+ "), " +
                "REGULATES VARCHAR(" +maxConcatRegulatesSize+ "), " +
                "SUBSET VARCHAR(" +maxConcatSubsetSize+ "), " +
        "PRIMARY KEY(ID) )";
        // The subsets table has fixed widths, not sized from the annotations.
        String sql2 = "create table " +schema+ ".GOSUBSETS_TABLE (" +
                "ID INT, " +
                "SUBSET VARCHAR(500), " +
                "DESCRIPTION VARCHAR(1000), " +
        "PRIMARY KEY(ID) )";
        Statement statement = dbc.createStatement();
        statement.execute(sql);
        statement.execute(sql2);
        statement.close();
    }

    public void dropGoTables() throws SQLException {
        // Every GO2GENE table, for any gene set, is dropped before the GO tables themselves.
        dropAllGo2GeneTables();
        String sql = "drop table " + schema + ".GO_TABLE";
        String sql2 = "drop table " + schema + ".GOSUBSETS_TABLE";
        Statement statement = dbc.createStatement();
        try {
            statement.execute(sql);
            // GO_TABLE is dropped without a check, so a missing one throws; GOSUBSETS_TABLE is
            // dropped only if present.
            if(dbh.containsTable("GOSUBSETS_TABLE")){
                statement.execute(sql2);
            }
        } finally {
            statement.close();
        }
    }

    public void createGo2GeneTable(int num) throws SQLException {
        String sql = "create table " + schema + ".GO2GENE_TABLE" + num + " ("
                + "GO_ID INT, "
                + "GENE_ID INT, "
                + "EVIDENCE_CODE INT, "
                + "PRIMARY KEY(GO_ID, GENE_ID, EVIDENCE_CODE) "
                + ")";
        Statement statement = dbc.createStatement();
        statement.execute(sql);
        statement.close();
    }

    public void dropAllGo2GeneTables() throws SQLException {
        // Matches by prefix on the listed names, so every table starting with GO2GENE_TABLE is
        // dropped, whatever its id.
        List<String> tables = dbh.getTableNames();
        Statement statement = dbc.createStatement();
        for (String t : tables) {
            if (t.startsWith("GO2GENE_TABLE")) {
                String sql = "drop table " + schema + "." + t;
                statement.execute(sql);
            }
        }
        statement.close();
    }

    /**
     * No existence check here; dropping a missing table raises SQLException, unlike the guarded
     * drop in dropGeneTables.
     */
    public void dropGo2GeneTable(int num) throws SQLException {
        String sql = "drop table " + schema + ".GO2GENE_TABLE" + num;
        Statement statement = dbc.createStatement();
        statement.execute(sql);
        statement.close();
    }

    //TiledType
    public void createTiledSetTables(TiledSet tiledSet) throws SQLException {
        // Tables take the data set's id, not the tiled set's. Id 4 with bin sizes {10, 100} gives
        // WIGGLE_BIN_TABLE4, WIGGLE_BIN_TABLE4_10 and WIGGLE_BIN_TABLE4_100.
        int num = tiledSet.getDataSet().getUNIQUE_ID();
        List<String> tableSuffixes = new ArrayList<>();
        tableSuffixes.add("" + num);
        int[] binWidths = tiledSet.getBinSizes();
        for (int i = 0; i < binWidths.length; i++) {
            tableSuffixes.add(num + "_" + binWidths[i]);
        }
        Statement statement = dbc.createStatement();
        for (String suffix : tableSuffixes) {
            // Same generated LOCATION_ID scheme as the location tables; START_OFFSET and
            // END_OFFSET are BIGINT so they can exceed the INT range.
            String sqlLocTable = "create table " + schema + ".WIGGLE_BIN_TABLE" + suffix + " ("
                    + "LOCATION_ID INT NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1), "
                    + "CHROMOSOME_ID INT, "
                    + "MIN_X INT, "
                    + "MAX_X INT, "
                    + "BIN INT, "
                    + "COUNT INT, "
                    + "START_OFFSET BIGINT,"
                    + "END_OFFSET BIGINT,"
                    + "PRIMARY KEY(LOCATION_ID) "
                    + ")";
            statement.execute(sqlLocTable);
        }
        statement.close();
        stmtManager.createStatements(tiledSet);
    }

    public void dropTiledSetTablesAndFiles(TiledSet tiledSet) throws SQLException {
        // Order is statements first, then the directory on disk, then the tables.
        stmtManager.removeStatements(tiledSet);

        // The whole directory for the data set is deleted recursively, and only if it exists.
        File dir = TiledEncoder.getTiledDirectory(tiledSet.getDataSet());
        if (dir.exists()) {
            FileAndStringUtilities.recursiveDelete(dir);
        }

        List<String> tableNames = new ArrayList<>();

        // Names are rebuilt with the scheme in createTiledSetTables, so the bin sizes must match
        // those used at creation.
        String primary = "WIGGLE_BIN_TABLE" + tiledSet.getDataSet().getUNIQUE_ID();
        tableNames.add(primary);
        int[] bins = tiledSet.getBinSizes();
        for (int i = 0; i < bins.length; i++) {
            tableNames.add(primary + "_" + bins[i]);
        }
        Statement statement = dbc.createStatement();
        for (String name : tableNames) {
            // A missing table is logged as a warning instead of throwing, so a set with only some
            // of its tables can still be removed.
            if (dbh.containsTable(name)) {
                String sql = "drop table " + schema + "." + name;
                statement.execute(sql);
            } else {
                Logger.getLogger("log").log(Level.WARNING, "TABLE: " + name + " did not exist.  Possibly because of v1.2 bug, in which case this is OK.");
            }
        }
        statement.close();
    }

    /**
     * Gets total number of chars from concatenated ints, eg: "88,89,92" = 8
     */
    private int getGoConcatSizeInt(Collection<Integer> list) {
        // An empty collection returns 0 rather than the -1 the comma count below would give.
        if (list.isEmpty()) {
            return 0;
        }
        int size = 0;
        for (Integer o : list) {
            size += o.toString().length();
        }
        // One comma between each pair of values: {88, 89, 92} gives 2+2+2 digits plus 2 commas, 8
        // in all.
        size += list.size() - 1;
        return size;
    }

    /**
     * Gets total number of chars from concatenated GOAnnotations, eg: "88,89,92" = 8
     */
    private int getGoConcatSizeAnno(Collection<GoAnnotation> list) {
        if (list.isEmpty()) {
            return 0;
        }
        int size = 0;
        for (GoAnnotation o : list) {
            // Counts the digits of each annotation's id; ids 5 and 150 give 1 + 3 + 1 comma = 5.
            size += Integer.valueOf(o.getId()).toString().length();
        }
        size += list.size() - 1;
        return size;
    }
}
