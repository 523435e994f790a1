/*
 * Caches JDBC prepared statements for each annotation set. Table names are built from the schema,
 * a table prefix and the set's unique id. The create methods prepare SQL for sequence, location,
 * gene, alignment, data and tiled sets and put each statement in a synchronized map keyed by its
 * set. Most getters prepare a set's statements on first use, while the sequence getter only reads
 * its map. The removeStatements methods and removeAllStatements take statements out of the maps
 * and close them, so callers only bind parameters and execute.
 */
package io.database;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Its constructor is protected, so instances come from this package or subclasses. Nothing is
 * prepared until a create or get method runs.
 */
public class StatementManager {
    /**
     * Every cached statement is prepared on this one connection and is closed by this class when
     * it is removed.
     */
    private final Connection dbc;
    /**
     * Prefixed to every table name, e.g. schema GB and unique id 3 give GB.LOCATION_TABLE3.
     */
    private final String schema;

    //用于从SequenceSet中获取序列数据的prepared statements
    private final Map<SequenceSet, PreparedStatement> ss2getSeq = Collections.synchronizedMap(new HashMap<>());

    //locationSet
    private final Map<LocationSet, PreparedStatement> ls2locGetAll = Collections.synchronizedMap(new HashMap<>());
    /**
     * Takes one parameter, LOCATION_ID, and returns columns starting at MIN_X, with no location
     * id.
     */
    private final Map<LocationSet, PreparedStatement> ls2locGetForID = Collections.synchronizedMap(new HashMap<>());
    /**
     * The outer key is the tiled set and the inner key is a span (the primary span or a bin size),
     * each with its own wiggle table.
     */
    private final Map<TiledSet, Map<Integer, PreparedStatement>> ws2span2locGetForChrom = Collections.synchronizedMap(new HashMap<>());
    private final Map<TiledSet, Map<Integer, PreparedStatement>> ws2span2locGetForBin = Collections.synchronizedMap(new HashMap<>());
    /**
     * Both the plain and the group versions of the location statements go in these same maps, so
     * only one version exists per set at a time.
     */
    private final Map<LocationSet, PreparedStatement> ls2locGetForChrom = Collections.synchronizedMap(new HashMap<>());
    private final Map<LocationSet, PreparedStatement> ls2locGetForBin = Collections.synchronizedMap(new HashMap<>());
    /**
     * Parameters are the chromosome id followed by two bin numbers.
     */
    private final Map<LocationSet, PreparedStatement> ls2locGetForBinPlus = Collections.synchronizedMap(new HashMap<>());
    private final Map<LocationSet, PreparedStatement> ls2locGetAnno = Collections.synchronizedMap(new HashMap<>());
    /**
     * Inserts one annotation tag/value row per execution.
     */
    private final Map<LocationSet, PreparedStatement> ls2locAddAnno = Collections.synchronizedMap(new HashMap<>());

    /**
     * Gene statements exist only for sets whose location type is Gene.
     */
    private final Map<LocationSet, PreparedStatement> ls2geneGetExons = Collections.synchronizedMap(new HashMap<>());
    private final Map<LocationSet, PreparedStatement> ls2geneGetIsoforms = Collections.synchronizedMap(new HashMap<>());

    /**
     * Alignment statements exist only for sets whose location type is AlignmentBlock.
     */
    private final Map<LocationSet, PreparedStatement> ls2alignAdd = Collections.synchronizedMap(new HashMap<>());
    private final Map<LocationSet, PreparedStatement> ls2alignGet = Collections.synchronizedMap(new HashMap<>());
    private final Map<LocationSet, PreparedStatement> ls2alignGetSeqs = Collections.synchronizedMap(new HashMap<>());

    //DataSet
    private final Map<DataSet, PreparedStatement> ds2data = Collections.synchronizedMap(new HashMap<>());
    /**
     * Filled only for data sets whose value type is not Decimal.
     */
    private final Map<DataSet, PreparedStatement> ds2dataAddInteger = Collections.synchronizedMap(new HashMap<>());

    /**
     * Only stores the connection and schema; no statement is prepared here.
     */
    protected StatementManager(Connection dbc, String schema) {
        this.dbc = dbc;
        this.schema = schema;
    }

    /**
     * Sequence statements must be prepared this way or by createStatements(SequenceSet), because
     * getStmtGetSeq never creates them. An SQLException stops the loop, and sets already handled
     * stay prepared.
     */
    protected void prepareStatementsFromAnnoIndex() throws SQLException {
        AnnoIndex ai = AnnoIndex.getInstance();
        Set<SequenceSet> ssSet = ai.sequenceSets_GET_ALL();
        for (SequenceSet ss : ssSet) {
            createStatements(ss);
        }
    }

    /**
     * Parameters are the chromosome id, then the start location of a chunk. For example, unique id
     * 4 reads from CHROMOSOME_SEQUENCE_TABLE4. Calling this again replaces the map entry.
     */
    protected void createStatements(SequenceSet seqSet) throws SQLException {
        int num = seqSet.getUNIQUE_ID();
        String sqlGetChromosomeSequence = "SELECT SEQUENCE_CHUNK FROM " + schema + ".CHROMOSOME_SEQUENCE_TABLE" + num + " WHERE CHROMOSOME_ID=? AND START_LOCATION=?";
        ss2getSeq.put(seqSet, dbc.prepareStatement(sqlGetChromosomeSequence));
    }

    /**
     * Swaps a set's plain location statements for the ones with group columns. Each removed
     * statement is closed first, and an SQLException from any close propagates before the group
     * statements are prepared. Gene and alignment statements are left untouched.
     */
    protected void upgradeToGroupStatements(LocationSet locationSet) throws SQLException {
        PreparedStatement stmt;
        stmt = ls2locGetForChrom.remove(locationSet);
        if (stmt != null) stmt.close();
        stmt = ls2locGetForBin.remove(locationSet);
        if (stmt != null) stmt.close();
        stmt = ls2locGetForBinPlus.remove(locationSet);
        if (stmt != null) stmt.close();

        stmt = ls2locGetAll.remove(locationSet);
        if (stmt != null) stmt.close();
        stmt = ls2locGetForID.remove(locationSet);
        if (stmt != null) stmt.close();

        stmt = ls2locAddAnno.remove(locationSet);
        if (stmt != null) stmt.close();
        stmt = ls2locGetAnno.remove(locationSet);
        if (stmt != null) stmt.close();

        createLocationGroupStatements(locationSet);
    }

    /**
     * Every location type gets the location statements. Gene and AlignmentBlock types also get
     * statements on their extra tables, and any other type gets nothing more.
     */
    protected void createStatements(LocationSet locationSet) throws SQLException {
        createLocationStatements(locationSet);

        LocationType type = locationSet.getLocationType();
        if (type == LocationType.Gene)
            createGeneStatements(locationSet);
        else if (type == LocationType.AlignmentBlock)
            createAlignStatements(locationSet);
    }

    //带group列（GROUP_NUM, GROUP_START, GROUP_END）的location statements
    private void createLocationGroupStatements(LocationSet locationSet) throws SQLException {
        // The queries match the plain version, with GROUP_NUM, GROUP_START and GROUP_END added
        // after the existing columns. Column positions used by the plain version therefore stay
        // where they were.
        int num = locationSet.getUNIQUE_ID();

        //get all locations for a chromosome
        String sql2 = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, GROUP_NUM, GROUP_START, GROUP_END FROM " + schema + ".LOCATION_TABLE" + num + " WHERE CHROMOSOME_ID=?";
        ls2locGetForChrom.put(locationSet, dbc.prepareStatement(sql2));

        //get all locations for a chromosome bin
        String sql3 = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, GROUP_NUM, GROUP_START, GROUP_END FROM " + schema + ".LOCATION_TABLE" + num + " WHERE CHROMOSOME_ID=? AND BIN=?";
        ls2locGetForBin.put(locationSet, dbc.prepareStatement(sql3));

        //get all locations for either of two chromosome bins
        String sql4 = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, GROUP_NUM, GROUP_START, GROUP_END FROM " + schema + ".LOCATION_TABLE" + num + " WHERE CHROMOSOME_ID=? AND (BIN=? OR BIN=?)";
        ls2locGetForBinPlus.put(locationSet, dbc.prepareStatement(sql4));

        //get all location attributes for all locations in the table
        String sql5 = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, CHROMOSOME_ID, GROUP_NUM, GROUP_START, GROUP_END FROM " + schema + ".LOCATION_TABLE" + num;
        // Has no WHERE clause, so CHROMOSOME_ID is returned per row to tell rows apart.
        ls2locGetAll.put(locationSet, dbc.prepareStatement(sql5));

        //get location attributes for a given location id
        String sql6 = "SELECT MIN_X, MAX_X, STRAND, CHROMOSOME_ID, GROUP_NUM, GROUP_START, GROUP_END FROM " + schema + ".LOCATION_TABLE" + num + " WHERE LOCATION_ID=?";
        ls2locGetForID.put(locationSet, dbc.prepareStatement(sql6));

        // The annotation insert and select are identical in the plain and group versions, since
        // they use the separate annotation table.
        String sqlAnno1 = new StringBuilder()
                .append("INSERT INTO ").append(schema).append(".LOCATION_ANNO_TABLE").append(num)
                .append(" (LOCATION_ID, LOCATION_ANNO_TAG, LOCATION_ANNO)")
                .append("  VALUES(?,?,?)")
                .toString();
        ls2locAddAnno.put(locationSet, dbc.prepareStatement(sqlAnno1));
        //get all anno key/value pairs for a location
        String sqlAnno2 = "SELECT LOCATION_ANNO_TAG, LOCATION_ANNO FROM " + schema + ".LOCATION_ANNO_TABLE" + num + " WHERE LOCATION_ID=?";
        ls2locGetAnno.put(locationSet, dbc.prepareStatement(sqlAnno2));
    }

    private void createLocationStatements(LocationSet locationSet) throws SQLException {
        // The group count picks the column set. A count of 0 builds the four-column queries here,
        // while a count of 2 goes to the group version.
        int num = locationSet.getUNIQUE_ID();
        //有group时使用带group列的statements
        if (locationSet.getNumGroups() > 0) {
            createLocationGroupStatements(locationSet);
            // Returning here keeps the plain statements below from overwriting the group ones just
            // prepared.
            return;
        }

        //get all locations for a chromosome
        String sql2 = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND FROM " + schema + ".LOCATION_TABLE" + num + " WHERE CHROMOSOME_ID=?";
        ls2locGetForChrom.put(locationSet, dbc.prepareStatement(sql2));

        //get all locations for a chromosome bin
        String sql3 = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND FROM " + schema + ".LOCATION_TABLE" + num + " WHERE CHROMOSOME_ID=? AND BIN=?";
        ls2locGetForBin.put(locationSet, dbc.prepareStatement(sql3));

        //get all locations for either of two chromosome bins
        String sql4 = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND FROM " + schema + ".LOCATION_TABLE" + num + " WHERE CHROMOSOME_ID=? AND (BIN=? OR BIN=?)";
        ls2locGetForBinPlus.put(locationSet, dbc.prepareStatement(sql4));

        //get all location attributes for all locations in the table
        String sql5 = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, CHROMOSOME_ID FROM " + schema + ".LOCATION_TABLE" + num;
        ls2locGetAll.put(locationSet, dbc.prepareStatement(sql5));

        //get location attributes for a given location id
        String sql6 = "SELECT MIN_X, MAX_X, STRAND, CHROMOSOME_ID FROM " + schema + ".LOCATION_TABLE" + num + " WHERE LOCATION_ID=?";
        ls2locGetForID.put(locationSet, dbc.prepareStatement(sql6));

        //set all anno key/value pairs for a location
        String sqlAnno1 = new StringBuilder()
                .append("INSERT INTO ").append(schema).append(".LOCATION_ANNO_TABLE").append(num)
                .append(" (LOCATION_ID, LOCATION_ANNO_TAG, LOCATION_ANNO)")
                .append("  VALUES(?,?,?)")
                .toString();
        ls2locAddAnno.put(locationSet, dbc.prepareStatement(sqlAnno1));
        //get all anno key/value pairs for a location
        String sqlAnno2 = "SELECT LOCATION_ANNO_TAG, LOCATION_ANNO FROM " + schema + ".LOCATION_ANNO_TABLE" + num + " WHERE LOCATION_ID=?";
        ls2locGetAnno.put(locationSet, dbc.prepareStatement(sqlAnno2));
    }

    private void createGeneStatements(LocationSet locationSet) throws SQLException {
        // Exons are keyed by isoform id and isoforms by gene location id. Reading a gene's exons
        // therefore takes the isoform query first, then the exon query once per ISOFORM_ID
        // returned.
        int num = locationSet.getUNIQUE_ID();

        //fetch exons for a given isoform id
        String sqlFetchGeneExons = "SELECT START_LOCATION, END_LOCATION FROM " + schema + ".ISOFORM_EXON_TABLE" + num + " WHERE ISOFORM_ID=?";
        ls2geneGetExons.put(locationSet, dbc.prepareStatement(sqlFetchGeneExons));

        //fetch all isoforms for a given gene location id
        String sqlFetchGeneIsoforms = "SELECT ISOFORM_ID, ISOFORM_NUM, TXN_START, TXN_END, CDS_START, CDS_END, EXON_COUNT, ISOFORM_NAME FROM " + schema + ".GENE_ISOFORMS_TABLE" + num + " WHERE LOCATION_ID=?";
        ls2geneGetIsoforms.put(locationSet, dbc.prepareStatement(sqlFetchGeneIsoforms));
    }

    private void createAlignStatements(LocationSet locationSet) throws SQLException {
        // The insert binds LOCATION_ID, HEADERS, SCORES and SEQS in that order. Reads are split so
        // headers and scores can be fetched without the SEQS column.
        int num = locationSet.getUNIQUE_ID();

        //add an alignment for a given location id
        String sqlAddAlign = new StringBuilder()
                .append("INSERT INTO ").append(schema).append(".ALIGN_TABLE").append(num)
                .append(" (LOCATION_ID, HEADERS, SCORES, SEQS)")
                .append(" VALUES(?,?,?,?)")
                .toString();
        ls2alignAdd.put(locationSet, dbc.prepareStatement(sqlAddAlign));

        //fetch alignment headers and scores for a given location id
        String sqlGetAlignForLocation = "SELECT HEADERS, SCORES FROM " + schema + ".ALIGN_TABLE" + num + " WHERE LOCATION_ID=?";
        ls2alignGet.put(locationSet, dbc.prepareStatement(sqlGetAlignForLocation));

        //fetch alignment sequences for a given location id
        String sqlGetAlignSeqsForLocation = "SELECT SEQS FROM " + schema + ".ALIGN_TABLE" + num + " WHERE LOCATION_ID=?";
        ls2alignGetSeqs.put(locationSet, dbc.prepareStatement(sqlGetAlignSeqsForLocation));
    }

    /**
     * Only Decimal takes the decimal path. Every other value type is treated as integer and also
     * gets an insert statement.
     */
    protected void createStatements(DataSet dataSet) throws SQLException {
        ValueType type = dataSet.getDataType().getValueType();
        if (type == ValueType.Decimal)
            createDataDecimalStatements(dataSet);
        else
            createDataIntegerStatements(dataSet);
    }

    private void createDataDecimalStatements(DataSet dataSet) throws SQLException {
        // For example, unique id 5 gives a fetch on DATA_DECIMAL_TABLE5, with no insert statement
        // for decimal data.
        int num = dataSet.getUNIQUE_ID();
        String sqlFetchDecimalValue = "SELECT DATA_VALUE FROM " + schema + ".DATA_DECIMAL_TABLE" + num + " WHERE LOCATION_ID=?";
        ds2data.put(dataSet, dbc.prepareStatement(sqlFetchDecimalValue));
    }

    private void createDataIntegerStatements(DataSet dataSet) throws SQLException {
        // Both statements use the same DATA_INTEGER_TABLE table, so values written by the insert
        // are read back by the fetch.
        int num = dataSet.getUNIQUE_ID();
        String sqlFetchIntegerValue = "SELECT DATA_VALUE FROM " + schema + ".DATA_INTEGER_TABLE" + num + " WHERE LOCATION_ID=?";
        ds2data.put(dataSet, dbc.prepareStatement(sqlFetchIntegerValue));

        String sqlAddIntegerValue = "INSERT INTO " + schema + ".DATA_INTEGER_TABLE" + num + " (LOCATION_ID, DATA_VALUE) " + "VALUES (?,?)";
        ds2dataAddInteger.put(dataSet, dbc.prepareStatement(sqlAddIntegerValue));
    }

    //主span及每个binWidth各对应一张表，按span保存statements
    protected void createStatements(TiledSet tiledSet) throws SQLException {
        // Table numbers come from the underlying data set's unique id, not from the tiled set
        // itself.
        int num = tiledSet.getDataSet().getUNIQUE_ID();

        // Fresh inner maps replace any earlier ones for this tiled set.
        ws2span2locGetForBin.put(tiledSet, new HashMap<Integer, PreparedStatement>());
        ws2span2locGetForChrom.put(tiledSet, new HashMap<Integer, PreparedStatement>());

        // The two lists run in parallel: entry i of spans is the span for the table suffix at
        // entry i. For example, id 7, primary span 1 and bin sizes {100, 1000} give tables
        // WIGGLE_BIN_TABLE7, WIGGLE_BIN_TABLE7_100 and WIGGLE_BIN_TABLE7_1000 under spans 1, 100
        // and 1000. If a bin size equals the primary span, the later table's statement replaces
        // the earlier one under that key.
        List<String> tableSuffixes = new ArrayList<String>();
        List<Integer> spans = new ArrayList<Integer>();
        tableSuffixes.add("" + num);
        spans.add(tiledSet.getPrimarySpan());

        int[] binWidths = tiledSet.getBinSizes();
        for (int i = 0; i < binWidths.length; i++) {
            tableSuffixes.add(num + "_" + binWidths[i]);
            spans.add(binWidths[i]);
        }
        // The counter walks spans in step with the suffix loop.
        int i = 0;
        for (String suffix : tableSuffixes) {
            String tableName = "WIGGLE_BIN_TABLE" + suffix;
            int span = spans.get(i);

            //get bins for a chromosome
            String sql1 = "SELECT MIN_X, MAX_X, COUNT, START_OFFSET, END_OFFSET FROM " + schema + "." + tableName + " WHERE CHROMOSOME_ID=?";
            ws2span2locGetForChrom.get(tiledSet).put(span, dbc.prepareStatement(sql1));

            //get all bins for a chromosome bin
            String sql2 = "SELECT MIN_X, MAX_X, COUNT, START_OFFSET, END_OFFSET FROM " + schema + "." + tableName + " WHERE CHROMOSOME_ID=? AND BIN=?";
            ws2span2locGetForBin.get(tiledSet).put(span, dbc.prepareStatement(sql2));
            i++;
        }
    }

    /**
     * A set with no cached statement is ignored.
     */
    protected void removeStatements(SequenceSet ss) {
        removeAndClose(ss, ss2getSeq);
    }

    /**
     * Gene and alignment maps are cleared only for the matching location type. Each map entry is
     * removed even if closing its statement fails.
     */
    protected void removeStatements(LocationSet ls) {
        removeAndClose(ls, ls2locGetAll);
        removeAndClose(ls, ls2locGetForID);
        removeAndClose(ls, ls2locGetForChrom);
        removeAndClose(ls, ls2locGetForBin);
        removeAndClose(ls, ls2locGetForBinPlus);
        removeAndClose(ls, ls2locGetAnno);
        removeAndClose(ls, ls2locAddAnno);
        LocationType type = ls.getLocationType();
        if (type == LocationType.Gene) {
            removeAndClose(ls, ls2geneGetExons);
            removeAndClose(ls, ls2geneGetIsoforms);
        } else if (type == LocationType.AlignmentBlock) {
            removeAndClose(ls, ls2alignAdd);
            removeAndClose(ls, ls2alignGet);
            removeAndClose(ls, ls2alignGetSeqs);
        }
    }

    protected void removeStatements(DataSet ds) {
        removeAndClose(ds, ds2data);
        removeAndClose(ds, ds2dataAddInteger);
    }

    /**
     * Outer entries are removed first, then each inner map's statements are closed and the map is
     * cleared. An inner map is null when it was never created or was already removed.
     */
    protected void removeStatements(TiledSet ws) {
        Map<Integer, PreparedStatement> span2ws1 = ws2span2locGetForBin.remove(ws);
        if (span2ws1 != null) removeAndClose(span2ws1);
        Map<Integer, PreparedStatement> span2ws2 = ws2span2locGetForChrom.remove(ws);
        if (span2ws2 != null) removeAndClose(span2ws2);
    }

    /**
     * Closes every cached statement and empties every map. The connection itself stays open.
     */
    protected void removeAllStatements() {
        removeAndClose(ss2getSeq);

        removeAndClose(ls2locGetAll);
        removeAndClose(ls2locGetForID);
        removeAndClose(ls2locGetForChrom);
        removeAndClose(ls2locGetForBin);
        removeAndClose(ls2locGetForBinPlus);
        removeAndClose(ls2locGetAnno);
        removeAndClose(ls2locAddAnno);

        removeAndClose(ls2geneGetExons);
        removeAndClose(ls2geneGetIsoforms);

        removeAndClose(ls2alignAdd);
        removeAndClose(ls2alignGet);
        removeAndClose(ls2alignGetSeqs);

        removeAndClose(ds2data);
        removeAndClose(ds2dataAddInteger);

        // The keys are copied, then each tiled set's inner statements are closed. The outer map is
        // cleared afterwards under its own lock.
        Set<TiledSet> copy = new HashSet<TiledSet>(ws2span2locGetForBin.keySet());
        for (TiledSet ws : copy) removeAndClose(ws2span2locGetForBin.get(ws));
        synchronized (ws2span2locGetForBin) {
            ws2span2locGetForBin.clear();
        }
        copy = new HashSet<TiledSet>(ws2span2locGetForChrom.keySet());
        for (TiledSet ws : copy) removeAndClose(ws2span2locGetForChrom.get(ws));
        synchronized (ws2span2locGetForChrom) {
            ws2span2locGetForChrom.clear();
        }
    }

    /**
     * The entry is removed before closing, so it leaves the map even when close fails. A failure
     * is printed and swallowed so the remaining removals still run.
     */
    private void removeAndClose(Object key, Map<?, PreparedStatement> key2stmt) {
        PreparedStatement stmt = key2stmt.remove(key);
        if (stmt == null)
            return;
        try {
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A synchronized map's values view must be iterated while holding the map's lock, so the loop
     * runs inside the synchronized block. Close errors are printed and the loop moves on to the
     * next statement.
     */
    private void removeAndClose(Map<?, PreparedStatement> key2stmt) {
        Collection<PreparedStatement> stmts = key2stmt.values();
        synchronized (key2stmt) {
            for (PreparedStatement stmt : stmts) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        key2stmt.clear();
    }

    /**
     * On first use this prepares the statements for every span of the tiled set. If preparing
     * fails, the partial entries are removed so the result is null. The result is also null for a
     * span that is neither the primary span nor a bin size, e.g. span 50 when the spans are {1,
     * 100, 1000}.
     */
    protected PreparedStatement getTiledStatementBin(TiledSet tiledSet, int span) {
        if (!ws2span2locGetForBin.containsKey(tiledSet)) {
            try {
                createStatements(tiledSet);
            } catch (SQLException e) {
                removeStatements(tiledSet);
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }

        Map<Integer, PreparedStatement> span2stmt = ws2span2locGetForBin.get(tiledSet);
        return span2stmt == null ? null : span2stmt.get(span);
    }

    /**
     * One createStatements call fills both tiled maps, so a set already prepared through the bin
     * getter needs no new statements here.
     */
    protected PreparedStatement getTiledStatementChrom(TiledSet tiledSet, int span) {
        if (!ws2span2locGetForChrom.containsKey(tiledSet)) {
            try {
                createStatements(tiledSet);
            } catch (SQLException e) {
                removeStatements(tiledSet);
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }

        Map<Integer, PreparedStatement> span2stmt = ws2span2locGetForChrom.get(tiledSet);
        return span2stmt == null ? null : span2stmt.get(span);
    }

    /**
     * Never creates statements, so this returns null until the set was prepared by
     * createStatements or prepareStatementsFromAnnoIndex.
     */
    protected PreparedStatement getStmtGetSeq(SequenceSet seqSet) {
        return ss2getSeq.get(seqSet);
    }


    /**
     * If the set has no entry, every statement for the set is rebuilt, and put replaces any
     * existing entries. An SQLException is logged and printed, and the map is then read anyway, so
     * the result can be null.
     */
    protected PreparedStatement getStmtLs2locGetAll(LocationSet ls) {
        if (!ls2locGetAll.containsKey(ls)) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2locGetAll.get(ls);
    }

    /**
     * Parameter is the location id.
     */
    protected PreparedStatement getStmtLs2locGetForID(LocationSet ls) {
        if (!ls2locGetForID.containsKey(ls)) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2locGetForID.get(ls);
    }


    /**
     * Parameter is the chromosome id, and the result holds every location on that chromosome.
     */
    protected PreparedStatement getStmtLs2locGetForChrom(LocationSet ls) {
        if (!ls2locGetForChrom.containsKey(ls)) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2locGetForChrom.get(ls);
    }

    /**
     * Parameters are the chromosome id, then one bin number.
     */
    protected PreparedStatement getStmtLs2locGetForBin(LocationSet ls) {
        if (!ls2locGetForBin.containsKey(ls)) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2locGetForBin.get(ls);
    }

    /**
     * Parameters are the chromosome id, then two bin numbers; rows in either bin match.
     */
    protected PreparedStatement getStmtLs2locGetForBinPlus(LocationSet ls) {
        if (!ls2locGetForBinPlus.containsKey(ls)) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2locGetForBinPlus.get(ls);
    }

    /**
     * Parameter is the location id, and each result row is one tag/value pair.
     */
    protected PreparedStatement getStmtLs2locGetAnno(LocationSet ls) {
        if (!ls2locGetAnno.containsKey(ls)) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2locGetAnno.get(ls);
    }

    /**
     * Parameters are the location id, the tag and the value, in that order.
     */
    protected PreparedStatement getStmtLs2locAddAnno(LocationSet ls) {
        if (!ls2locAddAnno.containsKey(ls)) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2locAddAnno.get(ls);
    }

    /**
     * Creation is tried only for Gene sets, so any other type gets null.
     */
    protected PreparedStatement getStmtLs2geneGetExons(LocationSet ls) {
        if (!ls2geneGetExons.containsKey(ls) && ls.getLocationType() == LocationType.Gene) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2geneGetExons.get(ls);
    }

    /**
     * Parameter is the gene's location id; ISOFORM_ID from each row feeds the exon query.
     */
    protected PreparedStatement getStmtLs2geneGetIsoforms(LocationSet ls) {
        if (!ls2geneGetIsoforms.containsKey(ls) && ls.getLocationType() == LocationType.Gene) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2geneGetIsoforms.get(ls);
    }

    /**
     * Creation is tried only for AlignmentBlock sets, so any other type gets null.
     */
    protected PreparedStatement getStmtLs2alignAdd(LocationSet ls) {
        if (!ls2alignAdd.containsKey(ls) && ls.getLocationType() == LocationType.AlignmentBlock) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2alignAdd.get(ls);
    }

    /**
     * Returns only HEADERS and SCORES for the location id.
     */
    protected PreparedStatement getStmtLs2alignGet(LocationSet ls) {
        if (!ls2alignGet.containsKey(ls) && ls.getLocationType() == LocationType.AlignmentBlock) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2alignGet.get(ls);
    }

    /**
     * Returns only the SEQS column for the location id.
     */
    protected PreparedStatement getStmtLs2alignGetSeqs(LocationSet ls) {
        if (!ls2alignGetSeqs.containsKey(ls) && ls.getLocationType() == LocationType.AlignmentBlock) {
            try {
                createStatements(ls);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ls2alignGetSeqs.get(ls);
    }

    /**
     * A fetch statement exists for both decimal and integer sets, so any data set can be prepared
     * here.
     */
    protected PreparedStatement getStmtDs2data(DataSet ds) {
        if (!ds2data.containsKey(ds)) {
            try {
                createStatements(ds);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ds2data.get(ds);
    }

    /**
     * A Decimal set skips creation and gets null, since no integer insert is ever prepared for it.
     */
    protected PreparedStatement getDs2dataAddInteger(DataSet ds) {
        if (!ds2dataAddInteger.containsKey(ds) && ds.getDataType().getValueType() != ValueType.Decimal) {
            try {
                createStatements(ds);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Statment Manager error", e);
                e.printStackTrace();
            }
        }
        return ds2dataAddInteger.get(ds);
    }
}
