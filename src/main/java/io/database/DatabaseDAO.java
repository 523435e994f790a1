/*
 * Stores and loads the program's annotation data through one embedded Derby connection: motifs,
 * sequence sets and their DNA, gene models, projects, location sets, alignments, data sets, GO
 * terms and tiled sets. Most methods build SQL against tables qualified by the schema. Many tables
 * belong to one entity and are named with its UNIQUE_ID as a suffix; TableManager creates and
 * drops them, and StatementManager hands out cached statements per set. Missing references are
 * stored as sentinels instead of NULL, such as -100 for no project and -5 for a genome-level
 * background row. Rank queries go through sort lookup tables holding one entry per PAGE_SIZE rows,
 * while tiled sets keep only byte offsets in the database and read their values from flat files.
 */
package io.database;
import annotations.ProjectAnno;
import annotations.enums.MotifType;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.motifs.AffinityMotif;
import annotations.motifs.AffinityMotifAnno;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.main.SplashScreenUtilities;
import gui.menus.database.storage.DatabaseUtilities;

import io.database.initialize.JavaDBHelper;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belbefen.ProgressDialog;
import settings.StaticSettings;
import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.align.AlignedLocation;
import annotations.align.PreDBAlignedLocation;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.location.GroupedLocation;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.NumberedLocation;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;
import data.filters.DataFilterConfig;
import data.filters.FilterResult;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.CompressionCalculator;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledBlock;
import io.flatfiles.tiled.TiledCompression;
import io.flatfiles.tiled.TiledEncoder;
import io.flatfiles.tiled.TiledLocation;
import io.flatfiles.tiled.WiggleHeader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Clob;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import settings.DefaultSettings;
import utilities.ontology.EvidenceCode;
import utilities.ontology.GoAnnotation;
import utilities.ontology.GoAspect;
import utilities.ontology.GoAssignment;
import utilities.ontology.GoSubset;

/**
 * Data Access Object for retrieving/fetching/deleting entities in the
 * database: performs add, update, remove and query operations on the annotation
 * data held in the database, including the GO and tiled-set tables, in one schema.
 * <p>
 * Every public method is synchronized on the instance, so the shared connection, its auto-commit
 * switching and the cached statements are used by one thread at a time.
 */
public class DatabaseDAO {

    /**
     * Holds one annotation row (a motif's row fields) until all matrices are loaded. Only one of
     * affAnno and freqAnno is set, chosen by type; both stay null until set.
     */
    private class PartialMotifInfo{
        /**
         * Database key of the motif, used later to find its matrix in the map that
         * motif_LOAD_ALL_MATRICES fills.
         */
        int id;
        /**
         * Number of matrix rows to allocate, one per motif position, before the matrix rows are
         * read.
         */
        int length;
        String name;
        MotifType type;
        AffinityMotifAnno affAnno = null;
        SeqMotifAnno freqAnno = null;
        Date createdDate = null;
        /**
         * Captures the row fields needed to build the motif once its matrix is loaded; the
         * annotation is attached afterwards through whichever setter matches the type.
         */
        public PartialMotifInfo(int id, int length, String name, MotifType type, Date createdDate){
            this.id = id;
            this.name = name;
            this.length = length;
            this.type = type;
            this.createdDate = createdDate;
        }
        public void setAffAnno(AffinityMotifAnno affAnno) {
            this.affAnno = affAnno;
        }
        public void setFreqAnno(SeqMotifAnno freqAnno) {
            this.freqAnno = freqAnno;
        }
    }

    /**
     * Created lazily by getInstance and handed out to every later caller.
     */
    private static DatabaseDAO instance;

    /**
     * Stored STRAND value for the plus strand: a small integer used to indicate strand, which the
     * readers compare against.
     */
    public static short PLUS = 0;
    /**
     * Stored STRAND value for the minus strand. Readers only test for equality with PLUS, so any
     * stored value other than 0 reads back as minus.
     */
    public static short MINUS = 1;
    
    /**
     * Number of sorted rows per page in the sort lookup tables: one sort lookup entry is stored
     * per this many locations, covering this many ranks.
     */
    private static int PAGE_SIZE = 1000;

    /**
     * Returns the cached instance and creates it on first use. If the constructor throws, the
     * field stays null, so the next call tries to create it again.
     */
    protected static DatabaseDAO getInstance() throws SQLException{
        if (instance != null)
            return instance;
        instance = new DatabaseDAO();
        return instance;
    }

    /**
     * Mirrors the helper's connection state as of the last connect or disconnect made through this
     * object; isConnected() returns this flag and does not check the live connection.
     */
    private boolean isConnected = false;
    /* Database variables */
    private final JavaDBHelper dbh = new JavaDBHelper(false);

    // Derby client connection objects
    //Use Same DBC for all database interactions
    private Connection dbc;               //Database connection
    /**
     * Access to the SQL statements we will use. All public methods are synchronized because they
     * share one Connection, and some toggle its auto-commit mode.
     */
    private StatementManager sm;          //shared Statement Manager
    /** Layer that generates SQL statements for creating and managing tables */
    private TableManager tm;
    /* Very important parameter */
    /** The schema to use throughout these calls. Must exist in the database. */
    private final String schema;              // the schema in which all database tables reside

    /**
     * Creates the database from the bundled SQL script when none exists yet and records it as the
     * active database, then reads the schema name. When the helper reports no connection, the
     * constructor returns early and leaves dbc, sm and tm null with isConnected false; reconnect
     * assigns them later. An IOException while recording the name is wrapped in SQLException, so
     * getInstance fails.
     */
    private DatabaseDAO() throws SQLException {

        if (!dbh.dbExists()){
            SplashScreenUtilities.updateSplash("Creating new database...", false);
            dbh.createDatabase("/resource/sql/SQL_JavaDB.txt");
            try {
                DatabaseUtilities.updateActiveName("Auto-generated Database");
            } catch (IOException e) {e.printStackTrace(); throw new SQLException(e);}
        }

        schema = dbh.getSchemaName();
        if (!dbh.isConnected()){
            return;
        }
        else
            isConnected = true;
        // The statement manager and the table manager share this one connection and schema, so
        // both must be rebuilt whenever the connection is replaced, as reconnect does.
        dbc = dbh.getConnection();

        // instantiate class variables
        sm = new StatementManager(dbc, schema);
        tm = new TableManager(dbc, dbh, sm, schema);
    }

    /**
     * Delegates to the statement manager. Call it only after a connection exists, because sm is
     * null when the constructor returned early.
     */
    protected void prepareStatementsFromAnnoIndex() throws SQLException{
        sm.prepareStatementsFromAnnoIndex();
    }

    /** Rebuilds all the indices for this database */
    protected synchronized void rebuildIndices(ProgressDialog optionalDialog) throws SQLException{
        // Collects every table name in the schema first and closes the metadata result before any
        // compress call runs.
        List<String> tableNames = new ArrayList<String>();
        DatabaseMetaData md = dbc.getMetaData();
        ResultSet rs = md.getTables(null, dbh.getSchemaName(), null, null);
        while (rs.next()) {
            tableNames.add(rs.getString(3));
        }
        rs.close();
        // Derby's SYSCS_COMPRESS_TABLE rebuilds a table and its indexes. The arguments are the
        // schema, the table and a flag whose non-zero value selects sequential mode.
        CallableStatement cs = dbc.prepareCall
                ("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
        int count = 0;
        for (String table : tableNames) {
            count++;
            // Progress goes to the dialog when one is given; otherwise each table name is printed
            // to standard output.
            if (optionalDialog != null)
                optionalDialog.setCurrent("    --> Rebuilding table " + count+" of "+tableNames.size()+"...", null);
            else
                System.out.println("--> "+table);
            cs.setString(1, dbh.getSchemaName());
            cs.setString(2, table);
            cs.setShort(3, (short)1);
            cs.execute();
            // One prepared call is reused for every table, so its parameters are cleared after
            // each execution.
            cs.clearParameters();
        }
        cs.close();
    }
    protected JavaDBHelper getDBInterface(){
        return dbh;
    }

    /** disconnect DB connection and remove statements/timers */
    public synchronized boolean disconnect() {
        // Cached statements are dropped before the connection closes because they belong to that
        // connection and cannot outlive it.
        if (dbh.isConnected()){
            sm.removeAllStatements();
            dbh.disconnect();
        }
        // Returns the state after the call, so a successful disconnect yields false.
        isConnected = dbh.isConnected();
        return isConnected;
    }

    /** suspend DB connection and remove statements/timers */
    public synchronized boolean suspendConnection() {
        // Does the same work as disconnect: cached statements are dropped and the helper
        // disconnects. reconnect restores both the connection and the statements.
        if (dbh.isConnected()){
            sm.removeAllStatements();
            dbh.disconnect();
        }
        isConnected = dbh.isConnected();
        return isConnected;
    }

    /** reconnect to database*/
    public synchronized boolean reconnect() throws SQLException {
        // Nothing is redone when already connected, so a second call keeps the existing managers
        // and statements.
        if (isConnected)
            return true;
        JavaDBHelper helper = dbh;
        helper.connect();
        isConnected = helper.isConnected();
        if (!isConnected)
            return false;
        // Fresh managers are built for the new connection. The statements that depend on the
        // AnnoIndex are then prepared again, because the old ones were removed on disconnect.
        dbc = helper.getConnection();
        sm = new StatementManager(dbc, schema);
        tm = new TableManager(dbc, dbh, sm, schema);
        sm.prepareStatementsFromAnnoIndex();
        return isConnected;
    }

    /** returns motif associated with the given ID, or returns null */
    public synchronized ScorableSeq motif_GET(int UNIQUE_ID) throws SQLException {

        // Reads the annotation row for the ID; the matrix comes from a second query in
        // motif_GET_MATRIX. Returns null when no row matches; if several rows matched, the last
        // one read would win.
        String sql = "SELECT MOTIF_NAME, MOTIF_DESC, LENGTH, NUM_SEQUENCES, SPECIES,"+
                " EXPERIMENT_ID, PREF_LOD, A_BGFREQ, C_BGFREQ, G_BGFREQ, T_BGFREQ, MOTIF_TYPE, CREATED_DATE" +
                         " FROM "+schema+".MOTIF_ANNO_TABLE"+
                         " WHERE MOTIF_ID=?";

        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setInt(1, UNIQUE_ID);
        ResultSet results = stmt.executeQuery();

        ScorableSeq motif = null;
        while (results.next()){

            String MOTIF_NAME  = results.getString(1);
            String MOTIF_DESC  = results.getString(2);
            int LENGTH = results.getInt(3);
            Integer NUM_SEQUENCES = results.getInt(4);
            // motif_ADD writes -100 when the hit set is empty, so any stored count below 1 reads
            // back as an unknown count.
            if (NUM_SEQUENCES < 1)
                NUM_SEQUENCES = null; // UNKNOWN sequence count
            Species SPECIES = Species.getSpecies(results.getString(5));
            // get experiment uid
            ProjectAnno projectAnno;
            int EXP_ID = results.getInt(6);
            // -100 is the stored sentinel for no project. Any other ID is resolved through the
            // AnnoIndex, which must already hold that project.
            if (EXP_ID == -100)
                projectAnno = null;
            else
                projectAnno = AnnoIndex.getInstance().projectAnno_GET_BY_ID(EXP_ID);

            //if PREF_LOD is < -99, set it to null
            Double PREF_LOD = results.getDouble(7);
            // motif_ADD and motif_anno_UPDATE store -100 when there is no preferred cutoff; the
            // test against -99 turns that sentinel back into null.
            if (PREF_LOD < -99)
                PREF_LOD = null;

            // if ANY of the backgrounds < -1, then set opt array to null
            double A_BG = results.getDouble(8);
            double C_BG = results.getDouble(9);
            double G_BG = results.getDouble(10);
            double T_BG = results.getDouble(11);
            double[] acgt;

            // Writers store -9 in all four columns when no background frequencies exist, so one
            // value below -1 drops the whole array.
            if (A_BG < -1 || C_BG < -1 || G_BG < -1 || T_BG < -1)
                acgt = null;
            else
                acgt = new double[]{A_BG, C_BG, G_BG, T_BG};

            MotifType TYPE = MotifType.getValue(results.getInt(12));

            // CREATED_DATE holds epoch milliseconds, written with getTime().
            Date CREATED_DATE = new Date(results.getLong(13));

            // motif_GET_MATRIX picks the concrete class from MOTIF_TYPE, which is why the casts
            // below always match the annotation type built for it.
            motif = motif_GET_MATRIX(UNIQUE_ID, LENGTH, MOTIF_NAME, TYPE);

            motif.setCreatedDate(CREATED_DATE);

            // Frequency motifs carry the sequence count and the background frequencies; affinity
            // motifs only get the fields the two share.
            if (TYPE == MotifType.FrequencyMotif){
                SeqMotifAnno anno = new SeqMotifAnno(UNIQUE_ID);
                anno.setSourceSpecies(SPECIES);
                anno.setDescription(MOTIF_DESC);
                anno.setProject(projectAnno);
                anno.setNumSequences(NUM_SEQUENCES);
                anno.setOptionalPreferredCutoff(PREF_LOD);
                anno.setOptionalPreferredBackgroundFrequencies(acgt);
                ((SequenceMotif)motif).setOptionalAnnotation(anno);
            } else{
                AffinityMotifAnno anno = new AffinityMotifAnno(UNIQUE_ID);
                anno.setSourceSpecies(SPECIES);
                anno.setDescription(MOTIF_DESC);
                anno.setProject(projectAnno);
                anno.setOptionalPreferredCutoff(PREF_LOD);
                ((AffinityMotif)motif).setOptionalAnnotation(anno);
            }
        }
        results.close();
        stmt.close();
        return motif;
    }

    /** returns all motifs */
    public synchronized List<ScorableSeq> motif_GET_ALL() throws SQLException{

        // Loads every motif in two passes. All annotation rows are read and their statement is
        // closed first, then a single query fills every matrix, instead of one matrix query per
        // motif.
        String sqlGetAllAnno = "SELECT MOTIF_ID, MOTIF_NAME, MOTIF_DESC, LENGTH,"+
                " NUM_SEQUENCES, SPECIES, EXPERIMENT_ID, PREF_LOD," +
                " A_BGFREQ, C_BGFREQ, G_BGFREQ, T_BGFREQ, MOTIF_TYPE, CREATED_DATE" +
                " FROM "+schema+".MOTIF_ANNO_TABLE";
        
        Statement stmt = dbc.createStatement();
        ResultSet results = stmt.executeQuery(sqlGetAllAnno);

        List<PartialMotifInfo> infoList = new ArrayList<PartialMotifInfo>();
        while (results.next()){
            int MOTIF_ID = results.getInt(1);
            String MOTIF_NAME  = results.getString(2);
            String MOTIF_DESC  = results.getString(3);
            int LENGTH = results.getInt(4);
            Integer NUM_SEQUENCES = results.getInt(5);
            if (NUM_SEQUENCES < 1)
                NUM_SEQUENCES = null; // UNKNOWN sequence count
            Species SPECIES = Species.getSpecies(results.getString(6));
            // get experiment uid
            ProjectAnno projectAnno;
            int EXP_ID = results.getInt(7);
            if (EXP_ID == -100)
                projectAnno = null;
            else
                projectAnno = AnnoIndex.getInstance().projectAnno_GET_BY_ID(EXP_ID);

            //if PREF_LOD is < -99, set it to null
            Double PREF_LOD = results.getDouble(8);
            if (PREF_LOD < -99)
                PREF_LOD = null;

            // if ANY of the backgrounds < -1, then set opt array to null
            double A_BG = results.getDouble(9);
            double C_BG = results.getDouble(10);
            double G_BG = results.getDouble(11);
            double T_BG = results.getDouble(12);
            double[] acgt;

            if (A_BG < -1 || C_BG < -1 || G_BG < -1 || T_BG < -1)
                acgt = null;
            else
                acgt = new double[]{A_BG, C_BG, G_BG, T_BG};

            MotifType TYPE = MotifType.getValue(results.getInt(13));

            Date CREATED_DATE = new Date(results.getLong(14));

            // The row fields are held in a PartialMotifInfo because the matrix cannot be built
            // until every matrix row has been read.
            PartialMotifInfo pmi = new PartialMotifInfo(MOTIF_ID, LENGTH, MOTIF_NAME, TYPE, CREATED_DATE);
            infoList.add(pmi);

            if (TYPE == MotifType.FrequencyMotif){
                SeqMotifAnno anno = new SeqMotifAnno(MOTIF_ID);
                anno.setSourceSpecies(SPECIES);
                anno.setDescription(MOTIF_DESC);
                anno.setProject(projectAnno);
                anno.setNumSequences(NUM_SEQUENCES);
                anno.setOptionalPreferredCutoff(PREF_LOD);
                anno.setOptionalPreferredBackgroundFrequencies(acgt);
                pmi.setFreqAnno(anno);
            } else{
                AffinityMotifAnno anno = new AffinityMotifAnno(MOTIF_ID);
                anno.setSourceSpecies(SPECIES);
                anno.setDescription(MOTIF_DESC);
                anno.setProject(projectAnno);
                anno.setOptionalPreferredCutoff(PREF_LOD);
                pmi.setAffAnno(anno);
            }
        }
        results.close();
        stmt.close();
        
        // Pre-sizes a matrix of LENGTH rows by four bases for each motif; motif_LOAD_ALL_MATRICES
        // fills these arrays in place.
        Map<Integer,double[][]> id2m = new HashMap<Integer,double[][]>();
        for (PartialMotifInfo pmi : infoList)
            id2m.put(pmi.id, new double[pmi.length][4]);

        motif_LOAD_ALL_MATRICES(id2m);
        List<ScorableSeq> motifs = new ArrayList<ScorableSeq>();

        // The result keeps the order of the annotation rows, and each motif's class again follows
        // its MOTIF_TYPE.
        for (PartialMotifInfo pmi : infoList) {
            if (pmi.type == MotifType.FrequencyMotif){
                SequenceMotif sm = new SequenceMotif(pmi.name, id2m.get(pmi.id), null);
                sm.setOptionalAnnotation(pmi.freqAnno);
                sm.setCreatedDate(pmi.createdDate);
                motifs.add(sm);
            } else {
                AffinityMotif am = new AffinityMotif(id2m.get(pmi.id), pmi.name);
                am.setOptionalAnnotation(pmi.affAnno);
                am.setCreatedDate(pmi.createdDate);
                motifs.add(am);
            }
        }
        return motifs;
    }

    /**
     * Fills the caller's arrays from every row of the matrix table in one scan. Each row's
     * MOTIF_ID must have an entry in the map, and its POSITION must lie between 1 and that
     * matrix's length, or the lookup or the array index fails.
     */
    private void motif_LOAD_ALL_MATRICES(Map<Integer,double[][]> id2m) throws SQLException{
        String sqlFetch = "SELECT MOTIF_ID, POSITION, A_FREQ, C_FREQ, T_FREQ, G_FREQ"+
                " FROM "+schema+".MOTIF_FREQMATRIX_TABLE";
        PreparedStatement stmtMotifFM = dbc.prepareStatement(sqlFetch);

        ResultSet results = stmtMotifFM.executeQuery();
        double[][] fm;
        int pos;
        while(results.next()){

            fm = id2m.get(results.getInt(1));

            pos = results.getInt(2);

            // POSITION is 1-based, so position 5 fills row 4. Columns are read in the order A, C,
            // T, G into matrix columns 0 to 3. motif_ADD_FREQS writes them in the same order, so a
            // matrix round-trips unchanged.
            fm[pos-1][0] = results.getDouble(3);
            fm[pos-1][1] = results.getDouble(4);
            fm[pos-1][2] = results.getDouble(5);
            fm[pos-1][3] = results.getDouble(6);
        }
        results.close();
        stmtMotifFM.close(); 
    }

    /**
     * Builds a matrix of the given length from this motif's rows only; positions with no stored
     * row stay at 0.0.
     */
    private ScorableSeq motif_GET_MATRIX(int MOTIF_ID, int length, String name, MotifType type) throws SQLException{

        String sqlFetch = "SELECT POSITION, A_FREQ, C_FREQ, T_FREQ, G_FREQ"+
                " FROM "+schema+".MOTIF_FREQMATRIX_TABLE WHERE MOTIF_ID=?";
        PreparedStatement stmtMotifFM = dbc.prepareStatement(sqlFetch);
        stmtMotifFM.setInt(1, MOTIF_ID);

        double[][] fm = new double[length][4];

        ResultSet results = stmtMotifFM.executeQuery();
        int pos;
        while(results.next()){
            pos = results.getInt(1);

            fm[pos-1][0] = results.getDouble(2);
            fm[pos-1][1] = results.getDouble(3);
            fm[pos-1][2] = results.getDouble(4);
            fm[pos-1][3] = results.getDouble(5);
        }
        results.close();
        stmtMotifFM.close();
        if (type == MotifType.FrequencyMotif)
            return new SequenceMotif(name, fm, null);
        else
            return new AffinityMotif(fm, name);
    }

    /**
     * Updates the MOTIF_ANNO_TABLE with the new annotation, replacing the old 
     * annotation of the same MOTIF_ID
     */
    public synchronized boolean motif_anno_UPDATE(ScorableSeq motif) throws SQLException{

        // Rewrites only the annotation columns, keyed by MOTIF_ID. LENGTH, NUM_SEQUENCES,
        // MOTIF_TYPE, CREATED_DATE and the matrix keep their stored values; motif_FREQS_UPDATE
        // changes the matrix.
        String sql=
                "UPDATE "+schema+".MOTIF_ANNO_TABLE"+
                "   SET MOTIF_NAME=?, MOTIF_DESC=?, EXPERIMENT_ID=?, SPECIES=?,"+
                " PREF_LOD=?, A_BGFREQ=?, C_BGFREQ=?, G_BGFREQ=?, T_BGFREQ=?"+
                " WHERE MOTIF_ID=?";

        MotifAnnotation anno = motif.getOptionalAnnotation();

        // The sentinels match the ones motif_ADD writes, so motif_GET maps them back to null.
        Double PREF_LOD = -100.0;
        if (anno!=null && anno.getOptionalPreferredCutoff() != null)
            PREF_LOD = anno.getOptionalPreferredCutoff();

        double[] acgt = {-9,-9,-9,-9};
        if (anno != null && anno instanceof SeqMotifAnno){
            double[] bgFreqs = ((SeqMotifAnno)anno).getOptionalPreferredBackgroundFrequencies();
            if (bgFreqs != null)
                acgt = bgFreqs;
        }

        int PROJ_ID = -100;
        if (anno!=null && anno.getProjectAnno() != null)
            PROJ_ID = anno.getProjectAnno().getUNIQUE_ID();

        // From here on the annotation is read directly, so the motif must carry one with a source
        // species. The annotation's UNIQUE_ID picks the row.
        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setString(1, motif.getName());
        stmt.setString(2, anno.getDescription());
        stmt.setInt(3, PROJ_ID);
        stmt.setString(4, anno.getSourceSpecies().getShortName());
        stmt.setDouble(5, PREF_LOD);
        stmt.setDouble(6, acgt[0]);
        stmt.setDouble(7, acgt[1]);
        stmt.setDouble(8, acgt[2]);
        stmt.setDouble(9, acgt[3]);
        stmt.setInt(10, anno.getUNIQUE_ID());

        int rowCount = stmt.executeUpdate();
        stmt.close();
        // True only when exactly one row changed; an ID with no row gives false.
        if (rowCount != 1)
            return false;
        return true;
    }
    /**
     * first remove the frequency matrix
     * then remove the row in the anno table
     */
    public synchronized boolean motif_REMOVE(ScorableSeq motif) throws SQLException{
        // The ID comes from the annotation, so the motif must be one loaded from the database with
        // its annotation attached.
        int UNIQUE_ID = motif.getOptionalAnnotation().getUNIQUE_ID();

        // Matrix rows go first and the annotation row second. Only the annotation delete count
        // decides the result: one row deleted means true.
        PreparedStatement stmt1 = dbc.prepareStatement(
                "DELETE FROM "+schema+".MOTIF_FREQMATRIX_TABLE WHERE MOTIF_ID=?");
        stmt1.setInt(1, UNIQUE_ID);
        stmt1.executeUpdate();
        stmt1.close();

        PreparedStatement stmt2 = dbc.prepareStatement(
                "DELETE FROM "+schema+".MOTIF_ANNO_TABLE WHERE MOTIF_ID=?");
        stmt2.setInt(1, UNIQUE_ID);
        int rowCount = stmt2.executeUpdate();
        stmt2.close();

        if (rowCount != 1)
            return false;
        return true;
    }

    /**
     * Adds the motif to the anno_table and returns it as reloaded under its
     * newly assigned UID.
     */
    public synchronized ScorableSeq motif_ADD(ScorableSeq motif) throws SQLException{

        // Inserts the annotation row, writes the matrix under the generated ID, then rereads the
        // motif. The returned copy therefore carries its database annotation and UNIQUE_ID, unlike
        // the argument.
        String sqlAddMotifAnno = "INSERT INTO "+schema+".MOTIF_ANNO_TABLE"+
                "   (MOTIF_NAME, MOTIF_DESC, LENGTH, NUM_SEQUENCES, SPECIES, EXPERIMENT_ID, PREF_LOD, A_BGFREQ, C_BGFREQ, G_BGFREQ, T_BGFREQ, MOTIF_TYPE, CREATED_DATE)"+
                "   VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";


        MotifAnnotation anno = motif.getOptionalAnnotation();
        MotifType type = motif.getMotifType();

        String MOTIF_NAME = motif.getName();
        // Names longer than the configured maximum are cut to that length, and an empty name
        // becomes NO NAME.
        if (MOTIF_NAME.length() > StaticSettings.MAX_NAME_SIZE)
            MOTIF_NAME = MOTIF_NAME.substring(0,StaticSettings.MAX_NAME_SIZE);
        else if (MOTIF_NAME.isEmpty())
            MOTIF_NAME = "NO NAME";

        // A motif without an annotation stores an empty description and species OTHER.
        String MOTIF_DESC = anno == null ? "" : anno.getDescription();
        if (MOTIF_DESC.length() > StaticSettings.MAX_DESC_SIZE)
            MOTIF_DESC = MOTIF_DESC.substring(0,StaticSettings.MAX_DESC_SIZE);

        Species SPECIES = anno == null ? Species.OTHER : anno.getSourceSpecies();

        // -100 marks an unknown count. A frequency annotation whose hit set holds three sequences
        // stores 3.
        Integer NUM_SEQUENCES = -100;
        if (anno != null && anno instanceof SeqMotifAnno){
            Collection<String> hits = ((SeqMotifAnno)anno).getHitSet();
            if (!hits.isEmpty())
                NUM_SEQUENCES = hits.size();
        }

        int EXP_ID = -100;
        if (anno != null && anno.getProjectAnno() != null)
            EXP_ID = anno.getProjectAnno().getUNIQUE_ID();

        Double PREF_LOD = -100.0;
        if (anno!=null && anno.getOptionalPreferredCutoff() != null)
            PREF_LOD = anno.getOptionalPreferredCutoff();

        double[] acgt = {-9,-9,-9,-9};
        if (anno != null && anno instanceof SeqMotifAnno){
            double[] bgFreqs = ((SeqMotifAnno)anno).getOptionalPreferredBackgroundFrequencies();
            if (bgFreqs != null)
                acgt = bgFreqs;
        }

        PreparedStatement stmt = dbc.prepareStatement(sqlAddMotifAnno, Statement.RETURN_GENERATED_KEYS);
        stmt.setString(1, MOTIF_NAME);
        stmt.setString(2, MOTIF_DESC);
        stmt.setInt(3, motif.getLength());
        stmt.setInt(4, NUM_SEQUENCES);
        stmt.setString(5, SPECIES.getShortName());
        stmt.setInt(6, EXP_ID);
        stmt.setDouble(7, PREF_LOD);
        stmt.setDouble(8, acgt[0]);
        stmt.setDouble(9, acgt[1]);
        stmt.setDouble(10, acgt[2]);
        stmt.setDouble(11, acgt[3]);
        stmt.setInt(12, type.getValue());
        // The motif must carry a created date, stored as epoch milliseconds.
        stmt.setLong(13, motif.getCreatedDate().getTime());
        stmt.executeUpdate();
        // Derby returns the identity value generated for the new row, and it becomes the motif's
        // UNIQUE_ID for the matrix rows and the reload.
        ResultSet results = stmt.getGeneratedKeys();
        results.next();
        int UNIQUE_ID = results.getInt(1);
        results.close();
        stmt.close();

        // add frequencies
        motif_ADD_FREQS(motif, UNIQUE_ID);
        return motif_GET(UNIQUE_ID);
    }
    /**
     * Adds the motif to the freq_table
     * This must be done AFTER a motif's anno is added to the anno table
     */
    private synchronized void motif_ADD_FREQS(ScorableSeq motif, int MOTIF_ID) throws SQLException {

        // Writes one row per matrix position, with 1-based POSITION, in a single batch. The
        // annotation row must exist first, since the rows are keyed by its ID.
        String sqlAddMotif = "INSERT INTO "+schema+".MOTIF_FREQMATRIX_TABLE   (MOTIF_ID, POSITION, A_FREQ, C_FREQ, T_FREQ, G_FREQ)" +
                "   VALUES(?,?,?,?,?,?)";
        PreparedStatement stmt = dbc.prepareStatement(sqlAddMotif);
        double[][] fm = motif.getMatrix();

        for(int pos=0; pos<fm.length; pos++){
            stmt.setInt(1, MOTIF_ID);
            stmt.setInt(2, pos+1);
            stmt.setDouble(3, fm[pos][0]);
            stmt.setDouble(4, fm[pos][1]);
            stmt.setDouble(5, fm[pos][2]);
            stmt.setDouble(6, fm[pos][3]);
            stmt.addBatch();
        }
        stmt.executeBatch();
        stmt.close();
    }


	/** Update the frequency matrix of the motif */
	protected synchronized void motif_FREQS_UPDATE(ScorableSeq motif) throws SQLException {
		// Updates the existing rows matched on MOTIF_ID and POSITION in one batch. A_FREQ through
		// G_FREQ take matrix columns 0 to 3 in the order A, C, T, G, as on insert.
		int MOTIF_ID = motif.getOptionalAnnotation().getUNIQUE_ID();
		String sqlUpdateMotif = "UPDATE " + schema + ".MOTIF_FREQMATRIX_TABLE"
				+ " SET "
				+ " A_FREQ=?, C_FREQ=?, T_FREQ=?, G_FREQ=? WHERE MOTIF_ID=? AND POSITION=?";
		PreparedStatement stmt = dbc.prepareStatement(sqlUpdateMotif);
		double[][] fm = motif.getMatrix();
		for (int pos = 0; pos < fm.length; pos++) {
			stmt.setDouble(1, fm[pos][0]);
			stmt.setDouble(2, fm[pos][1]);
			stmt.setDouble(3, fm[pos][2]);
			stmt.setDouble(4, fm[pos][3]);
			stmt.setInt(5, MOTIF_ID);
			stmt.setInt(6, pos + 1);
			stmt.addBatch();
		}
		stmt.executeBatch();
		stmt.close();
	}

	/** Add a SequenceSet (genome) entry. */
	public synchronized SequenceSet sequenceSet_ADD(SequenceSet seqSet) throws SQLException {
		// Stores the genome row, reloads it by its generated ID, then has TableManager create the
		// set's own tables. sequence_ADD_DNA later writes into the table suffixed with this ID.
		String sqlAddSequenceSet = "INSERT INTO " + schema + ".GENOME_TABLE" + "   (GENOME_NAME, GENOME_DESC, SPECIES, CREATED_DATE)" + "   VALUES(?,?,?,?)";
		PreparedStatement stmt = dbc.prepareStatement(sqlAddSequenceSet, Statement.RETURN_GENERATED_KEYS);
		stmt.setString(1, seqSet.getName());
		stmt.setString(2, seqSet.getDescription());
		stmt.setString(3, seqSet.getSpecies().getShortName());
		stmt.setLong(4, seqSet.getCreatedDate().getTime());
		stmt.executeUpdate();
		ResultSet results = stmt.getGeneratedKeys();
		results.next();
		int UNIQUE_ID = results.getInt(1);

		results.close();
		stmt.close();

		SequenceSet ss = sequenceSet_GET(UNIQUE_ID);
		tm.createTable(ss);
		return ss;
	}

	/** Update a Set */
	public synchronized boolean sequenceSet_UPDATE(SequenceSet seqSet) throws SQLException {
		// Only the name and description change; the species and the created date stay as stored.
		// True when exactly one row changed.
		PreparedStatement stmt = dbc.prepareStatement("UPDATE " + schema
				+ ".GENOME_TABLE SET GENOME_NAME=?, GENOME_DESC=? WHERE GENOME_ID=?");
		stmt.setString(1, seqSet.getName());
		stmt.setString(2, seqSet.getDescription());
		stmt.setInt(3, seqSet.getUNIQUE_ID());
		int rowCount = stmt.executeUpdate();
		if (rowCount != 1) {
			stmt.close();
			return false;
		} else {
			stmt.close();
			return true;
		}
	}

	/** Remove an existing entry. */
	public synchronized boolean sequenceSet_REMOVE(SequenceSet seqSet) throws SQLException {
		// Remove BG Frequencies
		if(locationSet_GET_BG_FREQ_ACGT(null, seqSet) != null) {
			// The existence check looks only for the genome-level row (LOCATIONSET_ID -5). The
			// delete then removes every background row with this GENOME_ID, including those of the
			// genome's location sets.
			PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema
					+ ".BG_FREQ_TABLE WHERE GENOME_ID=?");
			stmt.setInt(1, seqSet.getUNIQUE_ID());
			stmt.executeUpdate();
			stmt.close();
		}
		
		// Remove the DNA strings
		tm.dropTable(seqSet);
		
		// Remove all linked Sequences
		PreparedStatement stmtSeq2 = dbc.prepareStatement("DELETE FROM " + schema
				+ ".CHROMOSOME_TABLE WHERE GENOME_ID=?");
		// Chromosome rows are deleted after the DNA table is dropped and before the genome row
		// itself.
		stmtSeq2.setInt(1, seqSet.getUNIQUE_ID());
		stmtSeq2.executeUpdate();
		stmtSeq2.close();
		
		// Remove the Sequence Set
		PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema + ".GENOME_TABLE WHERE GENOME_ID=?");
		stmt.setInt(1, seqSet.getUNIQUE_ID());
		int rowCount = stmt.executeUpdate();
		stmt.close();
		
		// The delete count of the genome row decides the result: true when at least one row went.
		if (rowCount == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns a SequenceSet.
	 * 
	 * @param UNIQUE_ID
	 *            The UNIQUE_ID in the Database
	 * @return The SequenceSet, or null if it does not exist.
	 */
	private SequenceSet sequenceSet_GET(int UNIQUE_ID) throws SQLException {
		// Queries the database directly, not the AnnoIndex. Returns null when no row matches.
		String sqlFetchSequenceSet = "SELECT GENOME_NAME, GENOME_DESC, SPECIES, CREATED_DATE FROM " + schema
				+ ".GENOME_TABLE WHERE GENOME_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchSequenceSet);
		stmt.setInt(1, UNIQUE_ID);
		ResultSet results = stmt.executeQuery();
		SequenceSet ss = null;

		while (results.next()) {
			String SEQSET_NAME = results.getString(1);
			String SEQSET_DESC = results.getString(2);
			Species SPECIES = Species.getSpecies(results.getString(3));
			Date CREATED_DATE = new Date(results.getLong(4));

			ss = new SequenceSet(UNIQUE_ID, SPECIES, SEQSET_NAME, SEQSET_DESC);
			ss.setCreatedDate(CREATED_DATE);
		}
		results.close();
		stmt.close();
		return ss;
	}

	/**
	 * Returns the set of the all the GenomeAnnos in the database. Does not
	 * include their DNA sequence
	 * 
	 * @return The GenomeAnnos
	 */
	public synchronized Set<SequenceSet> sequenceSets_GET_ALL() throws SQLException {
		String sqlFetchSequenceSet = "SELECT GENOME_ID, GENOME_NAME, GENOME_DESC, SPECIES, CREATED_DATE FROM " + schema
				+ ".GENOME_TABLE";

		Statement stmt = dbc.createStatement();
		ResultSet results = stmt.executeQuery(sqlFetchSequenceSet);
		Set<SequenceSet> ssSet = new HashSet<SequenceSet>();
		while (results.next()) {
			int SEQSET_ID = results.getInt(1);
			String SEQSET_NAME = results.getString(2);
			String SEQSET_DESC = results.getString(3);
			Species SPECIES = Species.getSpecies(results.getString(4));
			Date CREATED_DATE = new Date(results.getLong(5));

			SequenceSet newSeqSet = new SequenceSet(SEQSET_ID, SPECIES, SEQSET_NAME, SEQSET_DESC);
			newSeqSet.setCreatedDate(CREATED_DATE);
			ssSet.add(newSeqSet);
		}

		results.close();
		stmt.close();
		return ssSet;
	}

	/** Add the specified DNA to the chromosome */
	public synchronized void sequence_ADD_DNA(Sequence chromosomeAnno, String ucSequence, int start)
			throws SQLException {
		// DNA lives in a table per sequence set, named with the set's UNIQUE_ID.
		int num = chromosomeAnno.getSequenceSet().getUNIQUE_ID();
		String sqlAddChromosomeSequence = "INSERT INTO " + schema + ".CHROMOSOME_SEQUENCE_TABLE" + num
				+ " (CHROMOSOME_ID, SEQUENCE_CHUNK, START_LOCATION, END_LOCATION)"
				+ " VALUES(?,?,?,?)";
		PreparedStatement stmt = dbc.prepareStatement(sqlAddChromosomeSequence);
		stmt.setInt(1, chromosomeAnno.getUNIQUE_ID());
		stmt.setString(2, ucSequence);
		stmt.setInt(3, start);
		// END_LOCATION is inclusive: a 1000-character chunk starting at 1001 ends at 2000. The
		// reader binds chunk starts of the form i times DATABASE_SEQUENCE_CHUNK_SIZE plus 1.
		stmt.setInt(4, start + ucSequence.length() - 1);
		stmt.executeUpdate();
		stmt.close();
	}

	/** Adds a Chromosome */
	public synchronized Sequence sequence_ADD(Sequence seq) throws SQLException {
		String sqlAddSeq = "INSERT INTO " + schema + ".CHROMOSOME_TABLE"
				+ " (CHROMOSOME_NAME, CHROMOSOME_LENGTH, GENOME_ID)" + " VALUES(?,?,?)";

		PreparedStatement stmt = dbc.prepareStatement(sqlAddSeq, Statement.RETURN_GENERATED_KEYS);

		if (sequenceSet_GET(seq.getSequenceSet().getUNIQUE_ID()) == null) {
			throw new SQLException("Tried to insert Sequence linked to Sequence Set that isn't in database");
		}
		stmt.setString(1, seq.getName());
		stmt.setInt(2, seq.getLength());
		stmt.setInt(3, seq.getSequenceSet().getUNIQUE_ID());

		stmt.executeUpdate();
		ResultSet results = stmt.getGeneratedKeys();
		results.next();
		int UNIQUE_ID = results.getInt(1);
		results.close();
		stmt.close();
		// sequence_GET resolves the set through the AnnoIndex, so the set must be indexed there as
		// well as stored, or the reload throws.
		return sequence_GET(UNIQUE_ID);
	}

	/**
	 * Returns A Sequence with the specified UNIQUE_ID in the database.
	 */
	private Sequence sequence_GET(int UNIQUE_ID) throws SQLException {
		// Returns null when no row has the ID and throws when the row's GENOME_ID is not in the
		// AnnoIndex. Both paths close the result and the statement first.
		String sqlFetchChromosomeAnno = "SELECT CHROMOSOME_NAME, CHROMOSOME_LENGTH, GENOME_ID FROM " + schema
				+ ".CHROMOSOME_TABLE " + " WHERE CHROMOSOME_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchChromosomeAnno);
		stmt.setInt(1, UNIQUE_ID);
		ResultSet results = stmt.executeQuery();

		if (results.next()) {
			String CHROMOSOME_NAME = results.getString(1);
			int CHROMOSOME_LENGTH = results.getInt(2);
			int SEQSET_ID = results.getInt(3);
			SequenceSet SEQUENCE_SET = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(SEQSET_ID);
			if (SEQUENCE_SET == null) {
				results.close();
				stmt.close();
				throw new SQLException("Sequence Set ID for chromosome did not match an existing Sequence Set");
			}
			results.close();
			stmt.close();
			return new Sequence(UNIQUE_ID, CHROMOSOME_NAME, SEQUENCE_SET, CHROMOSOME_LENGTH);
		} else {
			results.close();
			stmt.close();
			return null;
		}
	}

	/**
	 * Returns all the Sequences in the database.
	 */
	public synchronized Set<Sequence> sequences_GET_ALL() throws SQLException {
		// Resolves each row's set through the AnnoIndex and fails on the first chromosome whose
		// set is missing, naming the set ID and the chromosome.
		String sqlFetchChromosomeAnnos = "SELECT CHROMOSOME_ID, CHROMOSOME_NAME, CHROMOSOME_LENGTH, GENOME_ID FROM "
				+ schema + ".CHROMOSOME_TABLE";
		Statement stmt = dbc.createStatement();
		ResultSet results = stmt.executeQuery(sqlFetchChromosomeAnnos);
		Set<Sequence> caSet = new HashSet<Sequence>();
		while (results.next()) {
			int CHROMOSOME_ID = results.getInt(1);
			String CHROMOSOME_NAME = results.getString(2);
			int CHROMOSOME_LENGTH = results.getInt(3);
			int SEQSET_ID = results.getInt(4);
			SequenceSet SEQUENCE_SET = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(SEQSET_ID);
			if (SEQUENCE_SET == null) {
				results.close();
				throw new SQLException("Sequence Set ID for chromosome did not match an existing Sequence Set: "
						+ SEQSET_ID + " (" + CHROMOSOME_NAME + ")");
			}
			caSet.add(new Sequence(CHROMOSOME_ID, CHROMOSOME_NAME, SEQUENCE_SET, CHROMOSOME_LENGTH));
		}
		results.close();
		stmt.close();
		return caSet;
	}

	/**
	 * Fetch a segment of DNA from the database. All the chunks that the
	 * specified Location spans are fetched and the flanking sequence is then
	 * cut away with substring().
	 * 
	 * @param chromosomeLocation
	 *            The Location to fetch
	 * @return The String
	 * @throws SQLException
	 */
	public synchronized String sequence_GET_DNA_PLUS_STRAND(Location chromosomeLocation) throws SQLException {
		// The cached statement for this set's chunk table takes the sequence ID and a chunk start
		// as its two parameters.
		PreparedStatement stmtGetChromosomeSequence = sm.getStmtGetSeq(chromosomeLocation.getSequenceSet());

		StringBuilder sb = new StringBuilder(chromosomeLocation.getLength());
		// Start is 1-based, End is 1-based
		int firstChunkIndex = (chromosomeLocation.getMin() - 1) / DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE;
		// Chunk indices are zero-based. With a chunk size of 1000, a location from 1500 to 2600
		// spans chunks 1 and 2.
		int lastChunkIndex = (chromosomeLocation.getMax() - 1) / DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE;
		int seqStart = chromosomeLocation.getMin();
		int seqEnd = chromosomeLocation.getMax();
		int chunkStart;
		int chunkEnd;
		for (int i = firstChunkIndex; i <= lastChunkIndex; i++) {
			chunkStart = i * DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE + 1;
			chunkEnd = chunkStart + DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE - 1;

			stmtGetChromosomeSequence.clearParameters();
			stmtGetChromosomeSequence.setInt(1,
					chromosomeLocation.getSequence()
							.getUNIQUE_ID());
			stmtGetChromosomeSequence.setInt(2, chunkStart);
			ResultSet results = stmtGetChromosomeSequence.executeQuery();
			while (results.next()) {
				String seq = results.getString(1);
				// For chunk 1 (positions 1001 to 2000) the slice is characters 499 up to 1000,
				// covering 1500 to 2000. For chunk 2 (2001 to 3000) it is 0 up to 600, covering
				// 2001 to 2600, for 1101 characters in all. A chunk with no stored row adds
				// nothing, and the result is then shorter than the location.
				int substringStartIndex = Math.max(seqStart - chunkStart, 0);
				int substringEndIndex = Math.min(seqEnd - chunkStart,
						chunkEnd - chunkStart) + 1;

				sb.append(seq.substring(substringStartIndex, substringEndIndex));

			}
			results.close();
		}
		return sb.toString();
	}

	/** Adds a collection of GeneAnnos to the database */
	public synchronized void geneAnnos_ADD(LocationSet locationSet, List<GeneAnno> genes,
			List<GeneIsoform[]> isoforms) throws SQLException {
		// All genes, isoforms and exons go in as one transaction. Any failure rolls everything
		// back and is rethrown as SQLException, and auto-commit is switched back on in every case.
		int num = locationSet.getUNIQUE_ID();
		dbc.setAutoCommit(false);

		String sqlAddGeneAnno = "INSERT INTO "
				+ schema
				+ ".GENE_ANNO_TABLE"
				+ num
				+ " (GENE_FEATURE_NAME, GENE_NAME, GENE_DESC, LOCATION_ID, ALIASES, NUM_ISOFORMS)"
				+ " VALUES(?,?,?,?,?,?)";
		PreparedStatement stmtGene = dbc.prepareStatement(sqlAddGeneAnno);
		String sqlAddExon = "INSERT INTO " + schema + ".ISOFORM_EXON_TABLE"
				+ num + " (ISOFORM_ID, START_LOCATION, END_LOCATION)"
				+ " VALUES(?,?,?)";
		PreparedStatement stmtExon = dbc.prepareStatement(sqlAddExon);

		String sqlAddIsoform = "INSERT INTO "
				+ schema
				+ ".GENE_ISOFORMS_TABLE"
				+ num
				+ " (LOCATION_ID, ISOFORM_NUM, TXN_START, TXN_END, CDS_START, CDS_END, EXON_COUNT, ISOFORM_NAME)"
				+ " VALUES(?,?,?,?,?,?,?,?)";
		PreparedStatement stmtIsoform = dbc.prepareStatement(sqlAddIsoform,
				Statement.RETURN_GENERATED_KEYS);

		try {
			// isoforms is index-aligned with genes: entry i holds the isoforms of gene i.
			int index = 0;
			for (GeneAnno geneAnno : genes) {
				stmtGene.setString(1, geneAnno.getFeatureName());
				stmtGene.setString(2, geneAnno.getGeneName());
				stmtGene.setString(3, geneAnno.getDescription());
				// The gene row is keyed by its location's ID, which is the GeneAnno's UNIQUE_ID.
				stmtGene.setInt(4, geneAnno.getUNIQUE_ID());
				StringBuffer aliases = new StringBuffer();
				String[] aList = geneAnno.getAliases();
				// Aliases are joined with '|'. Empty ones are skipped, and the list stops at the
				// first alias that would push the text past 499 characters, separators not
				// counted. For example, with 495 characters already joined, a 5-character alias
				// ends the list.
				int numValid = 0;
				for (int i = 0; i < aList.length; i++) {
					if (!aList[i].isEmpty()) {
						int length = aliases.toString().length();
						if (length + aList[i].length() > 499) {
							break;
						} else {
							if (numValid > 0) {
								aliases.append("|");
							}
							aliases.append(aList[i]);
							numValid++;
						}
					}
				}
				stmtGene.setString(5, aliases.toString());
				stmtGene.setInt(6, geneAnno.getNumIsoforms());
				stmtGene.executeUpdate();

				for (GeneIsoform isoform : isoforms.get(index)) {
					geneIsoformExon_ADD(stmtIsoform, stmtExon, isoform,
							geneAnno.getUNIQUE_ID());
				}

				index++;
			}
			dbc.commit();
		} catch (Exception e) {
			dbc.rollback();
			throw new SQLException(e);
		} finally {
			dbc.setAutoCommit(true);
			stmtGene.close();
			stmtIsoform.close();
			stmtExon.close();
		}
	}

	/** Updates a collection of GeneAnnos in the database */
	public synchronized void geneAnnos_UPDATE(LocationSet locationSet, List<GeneAnno> genes,
			List<GeneIsoform[]> isoforms) throws SQLException {
		// Replaces each gene's row and its whole isoform and exon tree inside one transaction. A
		// failure rolls back every gene and is rethrown as SQLException, and auto-commit is
		// restored afterwards.
		int num = locationSet.getUNIQUE_ID();
		String sqlUpdateGeneAnno = "UPDATE "
				+ schema
				+ ".GENE_ANNO_TABLE"
				+ num
				+ " SET GENE_FEATURE_NAME=?, GENE_NAME=?, GENE_DESC=?, ALIASES=?, NUM_ISOFORMS=?"
				+ " WHERE LOCATION_ID=?";
		PreparedStatement stmtUpdateGene = dbc.prepareStatement(sqlUpdateGeneAnno);
		PreparedStatement stmtDeleteIsoform = dbc.prepareStatement("DELETE FROM "
				+ schema + ".GENE_ISOFORMS_TABLE" + num
				+ " WHERE LOCATION_ID=?");
		PreparedStatement stmtDeleteExon = dbc.prepareStatement("DELETE FROM "
				+ schema + ".ISOFORM_EXON_TABLE" + num
				+ " WHERE ISOFORM_ID=?");
		PreparedStatement stmtGetIsoIDs = dbc.prepareStatement("SELECT ISOFORM_ID FROM "
				+ schema + ".GENE_ISOFORMS_TABLE" + num
				+ " WHERE LOCATION_ID=?");
		String sqlAddExon = "INSERT INTO " + schema + ".ISOFORM_EXON_TABLE"
				+ num + " (ISOFORM_ID, START_LOCATION, END_LOCATION)"
				+ " VALUES(?,?,?)";
		PreparedStatement stmtExon = dbc.prepareStatement(sqlAddExon);

		String sqlAddIsoform = "INSERT INTO "
				+ schema
				+ ".GENE_ISOFORMS_TABLE"
				+ num
				+ " (LOCATION_ID, ISOFORM_NUM, TXN_START, TXN_END, CDS_START, CDS_END, EXON_COUNT, ISOFORM_NAME)"
				+ " VALUES(?,?,?,?,?,?,?,?)";
		PreparedStatement stmtIsoform = dbc.prepareStatement(sqlAddIsoform,
				Statement.RETURN_GENERATED_KEYS);

		try {
			dbc.setAutoCommit(false);

			int index = 0;
			for (GeneAnno gene : genes) {
				stmtUpdateGene.clearParameters();
				stmtUpdateGene.setString(1, gene.getFeatureName());
				stmtUpdateGene.setString(2, gene.getGeneName());
				stmtUpdateGene.setString(3, gene.getDescription());
				StringBuffer aliases = new StringBuffer();
				String[] aList = gene.getAliases();
				int length = 0;
				for (int i = 0; i < aList.length; i++) {
					// Here the '|' separator counts toward a 500-character cap. After 'ab' (2
					// characters), the alias 'cd' needs 2 + 2 + 1 = 5, which fits. Empty aliases
					// are kept in this method.
					if (length + aList[i].length() + 1 <= 500) {
						if (i > 0) {
							aliases.append("|");
							length++;
						}
						aliases.append(aList[i]);
						length += aList[i].length();
					} else {
						break;
					}
				}
				stmtUpdateGene.setString(4, aliases.toString());
				stmtUpdateGene.setInt(5, gene.getNumIsoforms());
				stmtUpdateGene.setInt(6, gene.getUNIQUE_ID());
				stmtUpdateGene.executeUpdate();

				// Isoform IDs are read before the isoform rows are deleted, because they are the
				// only link to the exon rows. Exons are deleted first, then isoforms.
				stmtGetIsoIDs.setInt(1, gene.getUNIQUE_ID());
				ResultSet results = stmtGetIsoIDs.executeQuery();
				while (results.next()) {
					stmtDeleteExon.setInt(1, results.getInt(1));
					stmtDeleteExon.addBatch();
				}
				stmtDeleteIsoform.setInt(1, gene.getUNIQUE_ID());

				stmtDeleteExon.executeBatch();
				stmtDeleteIsoform.executeUpdate();

				// Re-inserted isoforms get fresh generated IDs; the old IDs are not reused.
				for (GeneIsoform isoform : isoforms.get(index)) {
					geneIsoformExon_ADD(stmtIsoform, stmtExon, isoform,
							gene.getUNIQUE_ID());
				}
				index++;
			}

			dbc.commit();
		} catch (Exception e) {
			dbc.rollback();
			throw new SQLException(e);
		} finally {
			dbc.setAutoCommit(true);
			stmtDeleteIsoform.close();
			stmtDeleteExon.close();
			stmtGetIsoIDs.close();
			stmtUpdateGene.close();
			stmtIsoform.close();
			stmtExon.close();
		}
	}

	/** Adds the Isoform and all it's Exons to the database */
	private synchronized void geneIsoformExon_ADD(
			PreparedStatement stmtIsoform, PreparedStatement stmtExon,
			GeneIsoform isoform, int LOCATION_ID) throws SQLException {
		// Inserts one isoform row for the gene's location, then one row per exon linked by the
		// isoform's generated key. The caller owns both statements and closes them.
		stmtIsoform.setInt(1, LOCATION_ID);
		stmtIsoform.setInt(2, isoform.getIsoformNum());
		stmtIsoform.setInt(3, isoform.getTxnLocation().getStart());
		stmtIsoform.setInt(4, isoform.getTxnLocation().getEnd());

		Location optionalCDSLocation = isoform.getOptionalCdsLocation();
		// -1 in both CDS columns marks an isoform without a coding region; geneIsoforms_GET maps
		// CDS_START -1 back to null.
		if (optionalCDSLocation == null) {
			stmtIsoform.setInt(5, -1);
			stmtIsoform.setInt(6, -1);
		} else {
			stmtIsoform.setInt(5, optionalCDSLocation.getStart());
			stmtIsoform.setInt(6, optionalCDSLocation.getEnd());
		}
		Location[] exons = isoform.getExons();
		// EXON_COUNT is stored so readers can size the exon array before they fetch the exons.
		stmtIsoform.setInt(7, exons.length);
		stmtIsoform.setString(8, isoform.getName());

		stmtIsoform.executeUpdate();
		ResultSet resultsIsoform = stmtIsoform.getGeneratedKeys();
		resultsIsoform.next();
		int UNIQUE_ID_ISOFORM = resultsIsoform.getInt(1);
		resultsIsoform.close();

		for (Location exon : exons) {
			stmtExon.setInt(1, UNIQUE_ID_ISOFORM);
			stmtExon.setInt(2, exon.getStart());
			stmtExon.setInt(3, exon.getEnd());
			stmtExon.executeUpdate();
		}
	}
	
	/**
	 * Joins the location row with the gene row of the same LOCATION_ID. Returns null when no gene
	 * row exists, though the location lookup still runs first.
	 */
	public synchronized GeneAnno geneAnno_GET_FROM_ID(LocationSet locationSet, int LOCATION_ID) throws SQLException{
		final int num = locationSet.getUNIQUE_ID();
		
		Location loc = location_GET_FROM_ID(locationSet, LOCATION_ID);
		
		String sqlFetchGene = new StringBuilder()
				.append("SELECT GENE_FEATURE_NAME, GENE_NAME, GENE_DESC, ALIASES, NUM_ISOFORMS FROM ")
				.append(schema).append(".GENE_ANNO_TABLE").append(num)
				.append(" WHERE LOCATION_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchGene);
		stmt.setInt(1, LOCATION_ID);
		ResultSet results = stmt.executeQuery();
		if(results.next()){
			final String GENE_FEATURE_NAME = results.getString(1);
			final String GENE_NAME = results.getString(2);
			final String GENE_DESC = results.getString(3);
			// An empty ALIASES string splits into a single empty alias, not an empty array.
			final String[] ALIASES = results.getString(4).split("\\|");
			final int NUM_ISOFORMS = results.getInt(5);
			
			results.close();
			stmt.close();
			return new GeneAnno(locationSet, LOCATION_ID, GENE_FEATURE_NAME,
					GENE_NAME, ALIASES, GENE_DESC, loc, NUM_ISOFORMS);
		}
		results.close();
		stmt.close();
		return null;
	}
	
	/**
	 * Returns all gene annotations of the location set, grouped by Sequence;
	 * each Sequence's list is sorted.
	 */
	public synchronized Map<Sequence, List<GeneAnno>> geneAnnos_GET_ALL(LocationSet locationSet) throws SQLException{			
		// Gene rows are paired with locations purely by position, both ordered by ID. Each
		// location must therefore have exactly one gene row, or later genes get the wrong
		// location.
		final int num = locationSet.getUNIQUE_ID();
		
		List<Location> locations = locations_GET_FROM_LOCATIONSET(locationSet);
		Location.sortByUniqueID(locations, true);
		
		Map<Sequence, List<GeneAnno>> seq2genes = new HashMap<Sequence, List<GeneAnno>>();
		// Every sequence of the set gets a list, even one with no genes.
		for(Sequence s : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())){
			seq2genes.put(s, new ArrayList<GeneAnno>());
		}
		
		String sqlFetchGene = new StringBuilder()
				.append("SELECT GENE_FEATURE_NAME, GENE_NAME, GENE_DESC, ALIASES, NUM_ISOFORMS FROM ")
				.append(schema).append(".GENE_ANNO_TABLE").append(num)
				.append(" ORDER BY LOCATION_ID ASC").toString();
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchGene);
		
		ResultSet results = stmt.executeQuery();
		int locIndex = 0;
		while(results.next()){
			Location loc = locations.get(locIndex);
			
			final String GENE_FEATURE_NAME = results.getString(1);
			final String GENE_NAME = results.getString(2);
			final String GENE_DESC = results.getString(3);
			final String[] ALIASES = results.getString(4).split("\\|");
			final int NUM_ISOFORMS = results.getInt(5);
			
			seq2genes.get(loc.getSequence()).add(new GeneAnno(locationSet, loc.getUNIQUE_ID(),
					GENE_FEATURE_NAME, GENE_NAME, ALIASES, GENE_DESC, loc, NUM_ISOFORMS));
			locIndex++;
		}
		results.close();
		stmt.close();
		
		// Each sequence's list is sorted by GeneAnno's natural ordering.
		for(Sequence s : seq2genes.keySet()){
			Collections.sort(seq2genes.get(s));
		}
		
		return seq2genes;
	}

	
	/**
	 * Fetches the genes of one chromosome with a BETWEEN over the lowest and highest location IDs
	 * on it, then pairs rows with locations by position. This relies on that ID range holding only
	 * this chromosome's genes, one per location. A chromosome with no locations returns an empty
	 * array without querying.
	 */
	public synchronized GeneAnno[] geneAnnos_GET(LocationSet locationSet, Sequence ca) throws SQLException{
		final int num = locationSet.getUNIQUE_ID();
		List<Location> locations = locations_GET_FROM_LOCATIONSET_AND_CHROMOSOME(locationSet, ca);
		
		if(locations.isEmpty())
			return new GeneAnno[0];
		
		Location.sortByUniqueID(locations, true);
		
		String sqlFetchGene = new StringBuilder()
				.append("SELECT GENE_FEATURE_NAME, GENE_NAME, GENE_DESC, ALIASES, NUM_ISOFORMS FROM ")
				.append(schema).append(".GENE_ANNO_TABLE").append(num)
				.append(" WHERE LOCATION_ID BETWEEN ")
				.append(locations.get(0).getUNIQUE_ID()).append(" AND ")
				.append(locations.get(locations.size()-1).getUNIQUE_ID())
				.append(" ORDER BY LOCATION_ID ASC").toString();
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchGene);
		
		List<GeneAnno> geneList = new ArrayList<GeneAnno>();
		ResultSet results = stmt.executeQuery();
		int locIndex = 0;
		while(results.next()){
			Location loc = locations.get(locIndex);
			
			final String GENE_FEATURE_NAME = results.getString(1);
			final String GENE_NAME = results.getString(2);
			final String GENE_DESC = results.getString(3);
			final String[] ALIASES = results.getString(4).split("\\|");
			final int NUM_ISOFORMS = results.getInt(5);
			
			geneList.add(new GeneAnno(locationSet, loc.getUNIQUE_ID(),
					GENE_FEATURE_NAME, GENE_NAME, ALIASES, GENE_DESC, loc, NUM_ISOFORMS));
			locIndex++;
		}
		results.close();
		stmt.close();
		
		Collections.sort(geneList);
		return geneList.toArray(new GeneAnno[geneList.size()]);
	}
	
	/**
	 * Reads the exons of one isoform into an array sized by the stored EXON_COUNT, so the count
	 * must match the rows: extra rows overflow the array and missing ones leave null entries.
	 * Start and end are reordered so min is never above max.
	 */
	private synchronized Location[] geneIsoform_GET_EXONS(PreparedStatement stmtFetchGeneExons, 
			final int ISOFORM_ID, final int numExons, Sequence seq, boolean isPlusStrand)
			throws SQLException{
		Location[] exons = new Location[numExons];
		
		stmtFetchGeneExons.clearParameters();
		stmtFetchGeneExons.setInt(1, ISOFORM_ID);
		ResultSet results = stmtFetchGeneExons.executeQuery();
		int index=0;
		while(results.next()){
			int x1 = results.getInt(1);
			int x2 = results.getInt(2);
			exons[index] = new Location(Math.min(x1, x2), Math.max(x1, x2), isPlusStrand, seq);
			index++;
		}
		results.close();
		stmtFetchGeneExons.clearParameters();		
		return exons;
	}
	
	
	/**
	 * Builds the gene's isoforms with the cached per-set statements, in an array sized by the
	 * gene's NUM_ISOFORMS, then sorts them by GeneIsoform's ordering. Every location takes the
	 * gene's strand and sequence, with coordinates reordered into min and max.
	 */
	public synchronized GeneIsoform[] geneIsoforms_GET(
			LocationSet ls, GeneAnno gene) throws SQLException{
		final PreparedStatement stmtFetchGeneIsoforms = sm.getStmtLs2geneGetIsoforms(ls);
		final PreparedStatement stmtFetchGeneExons = sm.getStmtLs2geneGetExons(ls);

		final GeneIsoform[] isoforms = new GeneIsoform[gene.getNumIsoforms()];
		
		stmtFetchGeneIsoforms.clearParameters();
		stmtFetchGeneIsoforms.setInt(1, gene.getUNIQUE_ID());
		
		ResultSet results = stmtFetchGeneIsoforms.executeQuery();
		int index=0;
		while(results.next()){
	
			final int ISOFORM_ID = results.getInt(1);
			final int ISOFORM_NUM = results.getInt(2);	
			final int TXN_START = results.getInt(3);
			final int TXN_END = results.getInt(4);					
			final int CDS_START = results.getInt(5);
			final int CDS_END = results.getInt(6);	
			final int EXON_COUNT = results.getInt(7);
			final String ISOFORM_NAME = results.getString(8);
			
			// CDS_START -1 is the no-coding-region sentinel written by geneIsoformExon_ADD.
			final Location CDS_LOCATION = CDS_START == -1 ? null :
				new Location(Math.min(CDS_START, CDS_END), Math.max(CDS_START, CDS_END), gene.isPlusStrand(), gene.getSequence());
			
			final Location[] EXONS = geneIsoform_GET_EXONS(stmtFetchGeneExons, ISOFORM_ID, EXON_COUNT, gene.getSequence(), gene.isPlusStrand());
			isoforms[index] = new GeneIsoform(ISOFORM_NUM, 
					new Location(Math.min(TXN_START, TXN_END),
							Math.max(TXN_START, TXN_END), gene.isPlusStrand(), gene.getSequence()), 
					CDS_LOCATION, EXONS, ISOFORM_NAME, (ISOFORM_NUM == 1));
			index++;
		}
		
		results.close();
		stmtFetchGeneIsoforms.clearParameters();
		Arrays.sort(isoforms);
		return isoforms;
	}
		
	
	//******************************************************************************************************
	//***************************************PROJECT CRUD**************************************************
	public synchronized ProjectAnno projectAnno_ADD(ProjectAnno project) throws SQLException{
		// Only unsaved projects are accepted: the project's UNIQUE_ID must be -1 and its sequence
		// set's must not be. The returned clone carries the generated ID; this method does not
		// change the argument's ID.
		String sql = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".EXPERIMENT_TABLE")
			.append(" (GENOME_ID, EXPERIMENT_NAME, EXPERIMENT_DESC, CREATED_DATE)")
			.append(" VALUES(?,?,?,?)").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		
		if(project.getSequenceSet().getUNIQUE_ID() == -1)
			throw new SQLException("New Project must have Sequence Set with UNIQUE_ID != -1");
		if(project.getUNIQUE_ID() != -1)
			throw new SQLException("New Project must have UNIQUE_ID of -1");
		
		stmt.setInt(1, project.getSequenceSet().getUNIQUE_ID());
		stmt.setString(2, project.getName());
		stmt.setString(3, project.getDescription());
		stmt.setLong(4, project.getCreatedDate().getTime());
		
		stmt.executeUpdate();
		ResultSet results = stmt.getGeneratedKeys();
		results.next();
		
		int UNIQUE_ID = results.getInt(1);
		
		results.close();
		stmt.close();
		
		return project.clone(UNIQUE_ID);
	}
	
	//Can change project name and project description and nothing else
	public synchronized boolean projectAnno_UPDATE_NAME_DESC(ProjectAnno project) throws SQLException{
		// Changes only the name and the description. True only when exactly one row changed.
		String sql = new StringBuilder()
			.append("UPDATE ").append(schema).append(".EXPERIMENT_TABLE ")
			.append(" SET EXPERIMENT_NAME=?, EXPERIMENT_DESC=? ")
			.append(" WHERE EXPERIMENT_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		
		stmt.setString(1, project.getName());
		stmt.setString(2, project.getDescription());
		stmt.setInt(3, project.getUNIQUE_ID());
		
		int rows = stmt.executeUpdate();
		stmt.close();
		
		return rows == 1;
	}
	
	
	/**
	 * Deletes only the project row; location sets and data sets that point at it are not touched
	 * here.
	 */
	public synchronized boolean projectAnno_REMOVE(ProjectAnno project) throws SQLException{
		String sql = new StringBuilder()
			.append("DELETE FROM ").append(schema).append(".EXPERIMENT_TABLE ")
			.append(" WHERE EXPERIMENT_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setInt(1, project.getUNIQUE_ID());
		
		final int rowCount = stmt.executeUpdate();
		stmt.close();
		
		return rowCount > 0;
	}
	
	/**
	 * Fails on the first project whose GENOME_ID is not in the AnnoIndex, so sequence sets must be
	 * indexed before projects are loaded.
	 */
	public synchronized Set<ProjectAnno> projectAnnos_GET_ALL() throws SQLException{
		final String sqlFetchChipAnnos = new StringBuilder()
				.append("SELECT EXPERIMENT_ID, GENOME_ID, EXPERIMENT_NAME, EXPERIMENT_DESC, CREATED_DATE FROM ")
				.append(schema).append(".EXPERIMENT_TABLE").toString();
		Statement stmt = dbc.createStatement();
		ResultSet results = stmt.executeQuery(sqlFetchChipAnnos);
		Set<ProjectAnno> projSet = new HashSet<ProjectAnno>();
		while(results.next()){
			final int EXPERIMENT_ID = results.getInt(1);
			final int SEQSET_ID = results.getInt(2);
			SequenceSet SEQUENCE_SET = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(SEQSET_ID);
			if(SEQUENCE_SET == null){
				results.close();
				stmt.close();
				throw new SQLException("Sequence Set for Project not found in AnnoIndex");
			}
			
			final String EXP_NAME = results.getString(3);
			final String EXP_DESC = results.getString(4);
			final Date CREATED_DATE = new Date(results.getLong(5));
			
			ProjectAnno newProject = new ProjectAnno(EXPERIMENT_ID, EXP_NAME, EXP_DESC, SEQUENCE_SET);
			newProject.setCreatedDate(CREATED_DATE);
			projSet.add(newProject);
		}		
		results.close();
		stmt.close();
		return projSet;
	}
	//***************************************PROJECT CRUD**************************************************
	//******************************************************************************************************

	
	
	public synchronized String[] locationAnno_GET(LocationSet ls, Location location) throws SQLException{
		// Returns {tag, annotation} for the location, or null when it has no annotation row.
		final PreparedStatement stmtFetchLocationAnnotation = sm.getStmtLs2locGetAnno(ls);
		
		stmtFetchLocationAnnotation.setInt(1, location.getUNIQUE_ID());
		ResultSet results = stmtFetchLocationAnnotation.executeQuery();
		if(results.next()){
			String[] anno = new String[]{
					results.getString(1), results.getString(2)};
			results.close();
			stmtFetchLocationAnnotation.clearParameters();
			return anno;
		}
		results.close();
		return null;
	}
	
	
	//***************************************LOCATIONANNO CRUD**************************************************
	public synchronized List<Integer> locationAnno_GET_ANNOTATION_LOCATIONIDs(LocationSet locationSet) 
			throws SQLException{
		// The IDs come back sorted ascending, whatever order the table returns them in.
		String sql = "SELECT LOCATION_ID FROM " + schema + ".LOCATION_ANNO_TABLE"+locationSet.getUNIQUE_ID();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		ResultSet results = stmt.executeQuery();
		List<Integer> hits = new ArrayList<Integer>();
		while(results.next()){
			hits.add(results.getInt(1));
		}
		results.close();
		stmt.close();
		Collections.sort(hits);
		return hits;
	}
	
	public synchronized void locationAnno_ADD_ANNOTATIONS(LocationSet locationSet,
			List<Object[]> idTagDesc) throws SQLException{
		// Rows are added in batches of 50,000, and each batch is committed on its own. Batches
		// committed before a failure stay stored; the error is rethrown as SQLException with
		// auto-commit restored.
		final PreparedStatement stmtAddLocationAnnotation = sm.getStmtLs2locAddAnno(locationSet);
		
		stmtAddLocationAnnotation.clearBatch();
		try{
			dbc.setAutoCommit(false);
			int numAdded = 0;
			int i=0;
			// Each entry is {Integer LOCATION_ID, String tag, String annotation}, as for
			// locationAnno_UPDATE.
			for(Object[] data : idTagDesc){
				stmtAddLocationAnnotation.setInt(1, (Integer)data[0]);
				stmtAddLocationAnnotation.setString(2, (String)data[1]);
				stmtAddLocationAnnotation.setString(3, (String)data[2]);
				stmtAddLocationAnnotation.addBatch();
				if(++numAdded==50000){
					stmtAddLocationAnnotation.executeBatch();
					dbc.commit();
					stmtAddLocationAnnotation.clearBatch();
					numAdded=0;
				}
				i++;
			}
			if(numAdded > 0){
				stmtAddLocationAnnotation.executeBatch();
				dbc.commit();
				stmtAddLocationAnnotation.clearBatch();
			}
		} catch (Exception e){
			throw new SQLException(e);
		} finally{
			dbc.setAutoCommit(true);
		}
	}
	
	public synchronized void locationAnno_ADD_ANNOTATIONS(LocationSet locationSet,
			Location[] locations, String[] annoTags, String[] annotations) throws SQLException{
		// Same as the list form, but with three parallel arrays that must share a length; index i
		// of each forms one row.
		final PreparedStatement stmtAddLocationAnnotation = sm.getStmtLs2locAddAnno(locationSet);
		
		try{
			stmtAddLocationAnnotation.clearBatch();
			int numAdded = 0;
			dbc.setAutoCommit(false);
			for(int i=0; i<locations.length; i++){
				stmtAddLocationAnnotation.setInt(1, locations[i].getUNIQUE_ID());
				stmtAddLocationAnnotation.setString(2, annoTags[i]);
				stmtAddLocationAnnotation.setString(3, annotations[i]);					
				stmtAddLocationAnnotation.addBatch();						
				if(++numAdded==50000){
					stmtAddLocationAnnotation.executeBatch();
					dbc.commit();
					stmtAddLocationAnnotation.clearBatch();
					numAdded=0;
				}
			}
			if(numAdded > 0){
				stmtAddLocationAnnotation.executeBatch();
				dbc.commit();
				stmtAddLocationAnnotation.clearBatch();
			}
		} catch (Exception e){
			throw new SQLException(e);
		} finally{
			dbc.setAutoCommit(true);
		}
	}	
	
	

	/**
	 * Takes List of Object Arrays, of length 3.
	 * Object[0] = Integer - LOCATION_ID
	 * Object[1] = String - LOCATION_ANNO_TAG
	 * Object[2] = String - LOCATION_ANNO
	 */
	public synchronized void locationAnno_UPDATE(LocationSet locationSet, List<Object[]> idTagDesc)
			throws SQLException{
		String sql = new StringBuilder()
			.append("UPDATE ").append(schema).append(".LOCATION_ANNO_TABLE")
			.append(locationSet.getUNIQUE_ID()).append(" SET LOCATION_ANNO_TAG=?, LOCATION_ANNO=? ")
			.append(" WHERE LOCATION_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		
		try{
			dbc.setAutoCommit(false);
			int numAdded = 0;
			int i=0;
			for(Object[] data : idTagDesc){
				// Parameters are bound in statement order, so the tag and annotation at data[1]
				// and data[2] come before the ID at data[0].
				stmt.setString(1, (String)data[1]);
				stmt.setString(2, (String)data[2]);
				stmt.setInt(3, (Integer)data[0]);
				stmt.addBatch();
				// Every 50,000 rows the batch runs and is committed, so earlier chunks stay
				// updated if a later one fails.
				if(++numAdded==50000){
					stmt.executeBatch();
					dbc.commit();
					stmt.clearBatch();
					numAdded=0;
				}
				i++;
			}
			if(numAdded > 0){
				stmt.executeBatch();
				dbc.commit();
				stmt.clearBatch();
			}
		} catch (Exception e){
			throw new SQLException(e);
		} finally{
			stmt.close();
			dbc.setAutoCommit(true);
		}
	}
	
	/**
	 * True only when exactly one row changed. A location without an annotation row gets no new row
	 * here.
	 */
	public synchronized boolean locationAnno_UPDATE(LocationSet locationSet, 
			Location location, String annoTag, String annotation) throws SQLException{
		String sql = new StringBuilder()
			.append("UPDATE ").append(schema).append(".LOCATION_ANNO_TABLE")
			.append(locationSet.getUNIQUE_ID()).append(" SET LOCATION_ANNO_TAG=?, LOCATION_ANNO=? ")
			.append(" WHERE LOCATION_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		
		stmt.setString(1, annoTag);
		stmt.setString(2, annotation);
		stmt.setInt(3, location.getUNIQUE_ID());
		int rows = stmt.executeUpdate();
		
		stmt.close();
		return rows == 1;
	}
	
	
	
	public synchronized void locationAnno_REMOVE(LocationSet locationSet, List<Integer> locationIDs)
			throws SQLException{
		// All deletions run as one batch under the current auto-commit setting.
		PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema
				+ ".LOCATION_ANNO_TABLE" + locationSet.getUNIQUE_ID() + " WHERE LOCATION_ID=?");
		for(Integer id : locationIDs){
			stmt.setInt(1, id);
			stmt.addBatch();
		}
		stmt.executeBatch();
		stmt.clearBatch();
		stmt.close();
	}
	
	/**
	 * Deletes all location annotations of the location set. Users must be very careful with this method.
	 */
	public synchronized boolean locationAnno_REMOVE(LocationSet locationSet) throws SQLException{
		// Returns whether any row was deleted, so an already empty table gives false.
		PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema 
				+ ".LOCATION_ANNO_TABLE" + locationSet.getUNIQUE_ID());
		int rowCount = stmt.executeUpdate();
		stmt.close();
		return rowCount > 0;
	}
	//***************************************LOCATIONANNO CRUD**************************************************
	
	public synchronized boolean locationSet_CONTAINS_LOCATIONANNO(LocationSet locationSet) throws SQLException{
		if(locationSet.getLocationType() == LocationType.Tiled)
			return false; //Tiled LS's have no location annotations
		// FETCH FIRST ROW ONLY makes Derby stop after one row, so this is a cheap emptiness test.
		String sql = "SELECT LOCATION_ID FROM " + schema 
				+ ".LOCATION_ANNO_TABLE" + locationSet.getUNIQUE_ID()
				+ " FETCH FIRST ROW ONLY";
		PreparedStatement stmt = dbc.prepareStatement(sql);
		ResultSet results = stmt.executeQuery();
		if(results.next()){
			results.close();
			stmt.close();
			return true;
		}
		else{
			results.close();
			stmt.close();
			return false;
		}
	}
	
	public synchronized long locationSet_LOCATION_COUNT(LocationSet locationSet) throws SQLException{
		String sql = new StringBuilder()
				.append("SELECT LOCATION_COUNT FROM ").append(schema).append(".LOCATIONSET_TABLE ")
				.append(" WHERE LOCATIONSET_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		stmt.setInt(1, locationSet.getUNIQUE_ID());
		
		ResultSet results = stmt.executeQuery();
		if(results.next()){
			// Decoding example: a count of 2,147,483,650 is stored as 2,147,483,647 minus that
			// count, i.e. -3, and becomes 2,147,483,647 + 3 again below. The long keeps the sum
			// from overflowing.
			long count = results.getInt(1);
			results.close();
			stmt.close();
			//counts above Integer.MAX_VALUE are stored as negative ints
			if(count < 0)
				count = Integer.MAX_VALUE + -1L*count;
			return count;
		}
		results.close();
		stmt.close();
		// Throws rather than returning 0 when the set has no row.
		throw new SQLException("Count query for Location Set " + locationSet.getName() + " failed.");
	}
	
	/**
	 * Requires Downcast of location count to int
	 */
	public synchronized void locationSet_SET_LOCATION_COUNT_AND_BUILD_SORT_TABLE(LocationSet locationSet, long count) throws SQLException{
		// Stores the count, builds the location sort lookup, then updates the count that
		// DatabaseFetcher caches. The int cast relies on the negative encoding for counts past
		// Integer.MAX_VALUE.
		String sql = new StringBuilder()
				.append("UPDATE ").append(schema).append(".LOCATIONSET_TABLE ")
				.append(" SET LOCATION_COUNT=? ")
				.append(" WHERE LOCATIONSET_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);

		if(count > Integer.MAX_VALUE)
			count = Integer.MAX_VALUE-count;
		
		stmt.setInt(1, (int)count);
		stmt.setInt(2, locationSet.getUNIQUE_ID());
		stmt.executeUpdate();
		stmt.close();
		
		locations_BUILD_SORT_LOOKUP(locationSet, count);
		
		DatabaseFetcher.getInstance().locationSet_CHANGE_LOCATION_COUNT(locationSet, count);
	}
	
	/**
	 * Sets the group count on the object before encoding it for the INT column. DatabaseFetcher is
	 * then passed -1 rather than a count.
	 */
	public synchronized void locationSet_SET_GROUP_COUNT(LocationSet locationSet, long count) throws SQLException{
		String sql = new StringBuilder()
				.append("UPDATE ").append(schema).append(".LOCATIONSET_TABLE ")
				.append(" SET GROUP_COUNT=? ")
				.append(" WHERE LOCATIONSET_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);

		locationSet.setNumGroups(count);
		if(count > Integer.MAX_VALUE)
			count = Integer.MAX_VALUE-count;
		
		stmt.setInt(1, (int)count);
		stmt.setInt(2, locationSet.getUNIQUE_ID());
		stmt.executeUpdate();
		stmt.close();
		
		DatabaseFetcher.getInstance().locationSet_CHANGE_LOCATION_COUNT(locationSet, -1);
	}

	/*************************************************************************************************/
	/*************************************************************************************************/
	// LocationSet functions
	/*************************************************************************************************/
	/*************************************************************************************************/

	public synchronized void locationSet_SET_LOCATION_COUNT(
			LocationSet locationSet, long count) throws SQLException {
		// Uses the same negative encoding as the other count writers, without building a sort
		// lookup. DatabaseFetcher receives the stored value.
		String sql = "UPDATE " + schema + ".LOCATIONSET_TABLE " + " SET "
				+ "LOCATION_COUNT=? " + " WHERE "
				+ "LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		// Counts that do not fit into an INT column are stored as negative
		// values
		if (count > Integer.MAX_VALUE) {
			count = Integer.MAX_VALUE - count;
		}

		stmt.setInt(1, (int) count);
		stmt.setInt(2, locationSet.getUNIQUE_ID());

		stmt.executeUpdate();
		stmt.close();

		DatabaseFetcher.getInstance().locationSet_CHANGE_LOCATION_COUNT(locationSet, count);
	}

	/**
	 * Updates the name, description, project and location type of a
	 * LocationSet.
	 * 
	 * @param locationSet
	 * @return true if exactly one row was updated
	 * @throws SQLException
	 */
	public synchronized boolean locationSet_UPDATE_NAME_DESC_PROJ_LOCTYPE(
			LocationSet locationSet)
			throws SQLException {

		// A global set stores -100 as EXPERIMENT_ID, which locationSets_GET_ALL turns back into no
		// project.
		String sql = "UPDATE " + schema + ".LOCATIONSET_TABLE " + " SET "
				+ "LOCATIONSET_NAME=?, " + "LOCATIONSET_DESC=?,"
				+ "EXPERIMENT_ID=?, " + "LOCATION_TYPE=? "

				+ " WHERE " + "LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setString(1, locationSet.getName());
		stmt.setString(2, locationSet.getDescription());
		final int projectID = locationSet.isGlobal() ? -100 : locationSet
				.getProjectAnno().getUNIQUE_ID();
		stmt.setInt(3, projectID);
		stmt.setInt(4, locationSet.getLocationType().getValue());
		stmt.setInt(5, locationSet.getUNIQUE_ID());

		int rows = stmt.executeUpdate();

		stmt.close();

		return (rows == 1);
	}

	/**
	 * If you change this on an un-empty table, you will get null returns and
	 * exceptions. Use with care.
	 * 
	 * @param locationSet
	 * @param newType
	 * @return true if exactly one row was updated
	 * @throws SQLException
	 */
	public synchronized boolean locationSet_UPDATE_TYPE_USE_WITH_CARE(
			LocationSet locationSet, LocationType newType)
			throws SQLException {

		// Writes only the type column. The set's per-set tables are not changed to match the new
		// type.
		String sql = "UPDATE " + schema + ".LOCATIONSET_TABLE " + " SET "
				+ "LOCATION_TYPE=? " + " WHERE "
				+ "LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setInt(1, newType.getValue());
		stmt.setInt(2, locationSet.getUNIQUE_ID());

		int rows = stmt.executeUpdate();

		stmt.close();

		return (rows == 1);
	}

	/**
	 * Does not set created date or count in supplied Location Set. Use
	 * setCreatedDate to manually enter that data in the Location Set Object.
	 * 
	 * @param locationSet
	 * @return a copy of the LocationSet carrying the new UNIQUE_ID
	 * @throws SQLException
	 */
	public synchronized LocationSet locationSet_ADD(LocationSet locationSet)
			throws SQLException {
		// Inserts the row with LOCATION_COUNT 0, then creates the per-set tables for a clone that
		// carries the generated ID. The argument itself keeps UNIQUE_ID -1.
		String sql = "INSERT INTO "
				+ schema
				+ ".LOCATIONSET_TABLE"
				+ " (GENOME_ID, LOCATIONSET_NAME, LOCATIONSET_DESC, LOCATION_TYPE, EXPERIMENT_ID, LOCATION_COUNT, CREATED_DATE)"
				+ " VALUES(?,?,?,?,?,?,?)";

		PreparedStatement stmt = dbc.prepareStatement(sql,
				Statement.RETURN_GENERATED_KEYS);

		// UNIQUE_ID -1 marks an unsaved object: the set must be new and its sequence set already
		// stored.
		if (locationSet.getSequenceSet().getUNIQUE_ID() == -1)
			throw new SQLException(
					"New LocationSet must have Sequence Set with UNIQUE_ID != -1");

		if (locationSet.getUNIQUE_ID() != -1)
			throw new SQLException("New LocationSet must have UNIQUE_ID of -1");

		final int PROJECT_ID = locationSet.isGlobal() ? -100 : locationSet
				.getProjectAnno().getUNIQUE_ID();

		stmt.setInt(1, locationSet.getSequenceSet().getUNIQUE_ID());
		stmt.setString(2, locationSet.getName());
		stmt.setString(3, locationSet.getDescription());
		stmt.setInt(4, locationSet.getLocationType().getValue());
		stmt.setInt(5, PROJECT_ID);
		stmt.setInt(6, 0);
		stmt.setLong(7, locationSet.getCreatedDate().getTime());

		stmt.executeUpdate();

		ResultSet results = stmt.getGeneratedKeys();
		results.next();
		final int UNIQUE_ID = results.getInt(1);
		results.close();
		stmt.close();

		LocationSet newLocationSet = locationSet.clone(UNIQUE_ID);

		tm.createTables(newLocationSet);

		return newLocationSet;
	}

	/**
	 * Also drops the location table associated with this LocationSet. Be
	 * careful.
	 * 
	 * @param locationSet
	 * @return true if the LocationSet row was deleted
	 * @throws SQLException
	 */
	public synchronized boolean locationSet_REMOVE(LocationSet locationSet)
			throws SQLException {

		// Background rows are looked up by this set's ID and its genome, and are deleted only when
		// one exists.
		if (locationSet_GET_BG_FREQ_ACGT(locationSet,
				locationSet.getSequenceSet()) != null) {
			PreparedStatement stmt = dbc
					.prepareStatement("DELETE FROM " + schema
							+ ".BG_FREQ_TABLE WHERE LOCATIONSET_ID=?");
			stmt.setInt(1, locationSet.getUNIQUE_ID());
			stmt.executeUpdate();
			stmt.close();
		}

		// Per-set tables are dropped before the rows that describe the set.
		tm.dropTables(locationSet);

		// Alignment sets also keep their sequence names in ALIGN_ANNO_TABLE, which is cleared too.
		if (locationSet.getLocationType() == LocationType.AlignmentBlock) {
			PreparedStatement stmtDeleteAnno = dbc
					.prepareStatement("DELETE FROM " + schema
							+ ".ALIGN_ANNO_TABLE WHERE LOCATIONSET_ID=?");
			stmtDeleteAnno.setInt(1, locationSet.getUNIQUE_ID());
			stmtDeleteAnno.executeUpdate();
			stmtDeleteAnno.close();
		}

		PreparedStatement stmt = dbc
				.prepareStatement("DELETE FROM " + schema
						+ ".LOCATIONSET_TABLE WHERE LOCATIONSET_ID=?");
		stmt.setInt(1, locationSet.getUNIQUE_ID());
		int rowCount = stmt.executeUpdate();
		stmt.close();
		// True when the LOCATIONSET_TABLE row was deleted. Data sets built on this set are not
		// removed here.
		return rowCount > 0;
	}

	/**
	 * Loads all Location Sets stored in the database.
	 * 
	 * @return the Location Sets
	 * @throws SQLException
	 */
	public synchronized Set<LocationSet> locationSets_GET_ALL()
			throws SQLException {
		// Reads GROUP_COUNT, not LOCATION_COUNT; location counts are fetched separately through
		// locationSet_LOCATION_COUNT.
		String sql = "SELECT LOCATIONSET_ID, LOCATIONSET_NAME, LOCATIONSET_DESC, LOCATION_TYPE, GENOME_ID, EXPERIMENT_ID, GROUP_COUNT, CREATED_DATE FROM "
				+ schema + ".LOCATIONSET_TABLE";
		Statement stmt = dbc.createStatement();

		ResultSet results = stmt.executeQuery(sql);

		Set<LocationSet> lsSet = new HashSet<LocationSet>();

		while (results.next()) {
			final int LOCATIONSET_ID = results.getInt(1);
			final String LOCATIONSET_NAME = results.getString(2);
			final String LOCATIONSET_DESC = results.getString(3);
			final int LOCATION_TYPE = results.getInt(4);
			final int SEQSET_ID = results.getInt(5);

			// Global Location Sets are stored with an EXPERIMENT_ID of -100
			// instead of NULL.
			final int EXPERIMENT_ID = results.getInt(6);

			// Counts that did not fit into the INT column are stored as
			// negative values; convert them back.
			long GROUP_COUNT = results.getInt(7);
			if (GROUP_COUNT < 0) {
				// Decodes the negative INT encoding; the long operand keeps Integer.MAX_VALUE plus
				// the magnitude from overflowing.
				GROUP_COUNT = Integer.MAX_VALUE + -1 * GROUP_COUNT;
			}

			final Date createdDate = new Date(results.getLong(8)); // CREATED_DATE

			// Sequence sets and projects must already be in the AnnoIndex; a missing one throws an
			// SQLException naming the ID.
			SequenceSet SEQUENCE_SET = AnnoIndex.getInstance()
					.sequenceSet_GET_BY_ID(SEQSET_ID);
			if (SEQUENCE_SET == null) {
				results.close();
				stmt.close();
				throw new SQLException(
						"Sequence Set for Location Set not found in AnnoIndex ("
								+ SEQSET_ID + ")");
			}

			ProjectAnno proj = null;
			if (EXPERIMENT_ID == -100) {
				proj = null;
			} else {

				proj = AnnoIndex.getInstance().projectAnno_GET_BY_ID(
						EXPERIMENT_ID);

				if (proj == null)
					throw new SQLException(
							"Project for Location Set not found in AnnoIndex ("
									+ EXPERIMENT_ID + ")");
			}

			LocationSet ls = new LocationSet(LOCATIONSET_ID, LOCATIONSET_NAME,
					LOCATIONSET_DESC, LocationType.getValue(LOCATION_TYPE),
					proj, SEQUENCE_SET);
			ls.setNumGroups(GROUP_COUNT);
			ls.setCreatedDate(createdDate);

			lsSet.add(ls);
		}
		results.close();
		stmt.close();

		// The annotation check runs after the main result set is closed and costs one query per
		// set.
		for (LocationSet ls : lsSet) {
			ls.setContainsAnnotatedLocations(locationSet_CONTAINS_LOCATIONANNO(ls));
		}
		return lsSet;
	}

	/*************************************************************************************************/
	/*************************************************************************************************/
	// Alignment Functions
	/*************************************************************************************************/
	/*************************************************************************************************/

	/**
	 * Gets the Aligned Sequence Names
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @return The sequence names, split from the stored '|' delimited string.
	 * @throws SQLException
	 */
	public synchronized String[] align_anno_GET(LocationSet locationSet)
			throws SQLException {

		// The last matching row wins. With no row, the empty string splits into a single empty
		// name.
		String sql = "SELECT NAMES FROM " + schema
				+ ".ALIGN_ANNO_TABLE WHERE LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);
		stmt.setInt(1, locationSet.getUNIQUE_ID());
		ResultSet rs = stmt.executeQuery();

		String concat = "";

		while (rs.next())
			concat = rs.getString(1);

		rs.close();
		stmt.close();

		return concat.split("\\|");
	}

	/**
	 * Update the Aligned Sequence Names
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @param names
	 *            The names, stored as a '|' delimited string.
	 * @throws SQLException
	 */
	public synchronized void align_anno_UPDATE(LocationSet locationSet,
			String[] names) throws SQLException {

		// Names are joined with '|', so a name containing '|' splits into two when read back.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i != 0) {
				sb.append("|");
			}
			sb.append(names[i]);
		}

		String sql = "UPDATE " + schema + ".ALIGN_ANNO_TABLE" + " SET "
				+ "NAMES=? " + " WHERE " + "LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setString(1, sb.toString());
		stmt.setInt(2, locationSet.getUNIQUE_ID());

		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Set the aligned sequence names when creating a new location set.
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @param names
	 *            The names, stored as a '|' delimited string.
	 * @throws SQLException
	 */
	public synchronized void align_anno_ADD(LocationSet locationSet,
			String[] names) throws SQLException {

		// Builds the same '|'-joined form as align_anno_UPDATE and inserts it as the set's row;
		// align_anno_GET splits it back apart.
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < names.length; i++) {
			if (i != 0) {
				sb.append("|");
			}
			sb.append(names[i]);
		}

		String sql = "INSERT INTO " + schema + ".ALIGN_ANNO_TABLE"
				+ " (LOCATIONSET_ID, NAMES)" + " VALUES(?,?)";

		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setInt(1, locationSet.getUNIQUE_ID());
		stmt.setString(2, sb.toString());

		stmt.executeUpdate();

		stmt.close();
	}

	/**
	 * Gets the Aligned Sequences
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @param location
	 * @return The aligned sequences, at least one entry per genome.
	 * @throws SQLException
	 */
	public synchronized String[] align_GET_SEQS(LocationSet locationSet,
			AlignedLocation location) throws SQLException {

		// The cached statement returns all of the location's aligned sequences as one CLOB.
		PreparedStatement stmtGetAlignSeqsForLocation = sm
				.getStmtLs2alignGetSeqs(locationSet);
		stmtGetAlignSeqsForLocation.setInt(1, location.getUNIQUE_ID());
		// Auto-commit is off while the CLOB is read, which keeps one transaction open for the
		// whole read, since Derby releases LOB values when their transaction ends. The finally
		// block restores auto-commit.
		dbc.setAutoCommit(false);

		try {

			ResultSet rs = stmtGetAlignSeqsForLocation.executeQuery();

			String[] seq = null;

			while (rs.next()) {
				Clob seqs = rs.getClob(1);
				// This should be no larger than an INT
				seq = seqs.getSubString(1, (int) seqs.length()).split("\\|");
			}

			rs.close();

			// Shorter results are padded with nulls up to the genome count. With no row, seq stays
			// null and this check throws, and that error is rethrown as SQLException.
			if (seq.length >= location.getGenomes().length) {
				return seq;
			} else {
				String[] newseq = new String[location.getGenomes().length];
				for (int i = 0; i < seq.length; i++) {
					newseq[i] = seq[i];
				}
				return newseq;
			}

		} catch (Exception e) {
			throw new SQLException(e);

		} finally {
			dbc.setAutoCommit(true);
		}
	}

	/**
	 * Sets the scores and headers of an AlignedLocation.
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @param location
	 * @throws SQLException
	 */
	public synchronized void align_LOAD_HEADERS_AND_SCORES(
			LocationSet locationSet, AlignedLocation location)
			throws SQLException {

		// Headers come back as a '|'-joined string and scores as a CLOB, in the formats align_ADD
		// writes.
		PreparedStatement stmtGetAlignForLocation = sm
				.getStmtLs2alignGet(locationSet);

		stmtGetAlignForLocation.setInt(1, location.getUNIQUE_ID());
		dbc.setAutoCommit(false);

		try {

			ResultSet rs = stmtGetAlignForLocation.executeQuery();

			while (rs.next()) {

				final String[] headers = rs.getString(1).split("\\|");

				Clob scores = rs.getClob(2);
				String[] scoreSplit = scores
						.getSubString(1, (int) scores.length()).split("\\|");

				int[][] scoreInts = new int[headers.length][];
				// Each score character is one digit, so window scores must be 0 to 9. align_ADD
				// writes a '|' before each non-reference genome: scores {null, {1,2}, {3}} become
				// "|12|3", which splits into "", "12", "3" and gives genome 0 an empty array.
				// split drops trailing empty strings, so a last genome with no scores keeps a null
				// entry.
				for (int i = 0; i < scoreSplit.length; i++) {
					scoreInts[i] = new int[scoreSplit[i].length()];
					for (int pos = 0; pos < scoreSplit[i].length(); pos++) {
						scoreInts[i][pos] = Integer.parseInt(scoreSplit[i]
								.substring(pos, pos + 1));
					}
				}

				location.setScores(scoreInts);
				location.setHeaders(headers);
			}
			rs.close();

		} catch (Exception e) {
			throw new SQLException(e);

		} finally {
			dbc.setAutoCommit(true);
		}
	}

	/**
	 * Adds an Alignment Block to a Location Set
	 * 
	 * @param alignBlock
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @throws Exception
	 */
	public synchronized void align_ADD(PreDBAlignedLocation alignBlock,
			LocationSet locationSet) throws Exception {

		// Turns the block into the formats the load methods read and inserts it as one row in a
		// single committed transaction.
		final int LOCATION_ID = alignBlock.getUNIQUE_ID();

		final int numGenomes = alignBlock.getGenomes().length;

		StringBuilder headerSB = new StringBuilder();
		for (int i = 0; i < numGenomes; i++) {
			if (i > 0) {
				headerSB.append("|");
			}
			// A missing header is stored as N/A, so it reads back as that text rather than null.
			if (alignBlock.getHeaders()[i] == null) {
				headerSB.append("N/A");
			} else {
				headerSB.append(alignBlock.getHeaders()[i]);
			}
		}

		final int[][] seq2windowScore = alignBlock.getScores();
		StringBuffer winScores = new StringBuffer();

		// Scores start at genome 1; the reference genome only gets the leading empty field.
		for (int i = 1; i < numGenomes; i++) {
			winScores.append("|");
			if (seq2windowScore[i] != null) {
				for (int win = 0; win < seq2windowScore[i].length; win++) {
					winScores.append(seq2windowScore[i][win]);
				}
			}
		}

		StringBuffer seqs = new StringBuffer();

		// Fields are separated by '|'; a null sequence leaves its field empty.
		for (int i = 0; i < numGenomes; i++) {
			if (i > 0) {
				seqs.append("|");
			}

			// Sequences identical to the first one are stored as "+"
			if (alignBlock.getAlignSeqs()[i] != null) {
				if (i != 0 && alignBlock.getAlignSeqs()[i]
						.equals(alignBlock.getAlignSeqs()[0])) {
					seqs.append("+");
				} else {
					seqs.append(alignBlock.getAlignSeqs()[i]);
				}
			}
		}

		PreparedStatement stmtAddAlign = sm.getStmtLs2alignAdd(locationSet);

		dbc.setAutoCommit(false);

		try {
			stmtAddAlign.setInt(1, LOCATION_ID);
			stmtAddAlign.setString(2, headerSB.toString());
			// Both CLOBs are filled through character writers, which are flushed and closed before
			// the CLOBs are bound.
			Clob c = dbc.createClob();
			Writer w = c.setCharacterStream(1);
			w.write(winScores.toString());
			w.flush();
			w.close();
			Clob c2 = dbc.createClob();
			Writer w2 = c2.setCharacterStream(1);
			w2.write(seqs.toString());
			w2.flush();
			w2.close();
			stmtAddAlign.setClob(3, c);
			stmtAddAlign.setClob(4, c2);

			stmtAddAlign.executeUpdate();
			stmtAddAlign.clearParameters();
			dbc.commit();

		} catch (Exception e) {
			// Any failure is wrapped in a plain Exception, and auto-commit is restored either way.
			throw new Exception(e);
		} finally {
			dbc.setAutoCommit(true);
		}

	}

	/**
	 * Adds an AlignmentBlock from already serialized headers, scores and
	 * sequences.
	 */
	public synchronized void align_ADD(int LOCATION_ID, String headers,
			String scores, String seqs, LocationSet locationSet, int bin)
			throws Exception {

		// Inserts headers, scores and sequences that are already serialised in the formats
		// align_ADD builds, using the same single-row transaction.
		PreparedStatement stmtAddAlign = sm.getStmtLs2alignAdd(locationSet);

		dbc.setAutoCommit(false);

		try {
			stmtAddAlign.setInt(1, LOCATION_ID);
			stmtAddAlign.setString(2, headers);
			Clob c = dbc.createClob();
			Writer w = c.setCharacterStream(1);
			w.write(scores);
			w.flush();
			w.close();
			Clob c2 = dbc.createClob();
			Writer w2 = c2.setCharacterStream(1);
			w2.write(seqs);
			w2.flush();
			w2.close();
			stmtAddAlign.setClob(3, c);
			stmtAddAlign.setClob(4, c2);

			stmtAddAlign.executeUpdate();
			stmtAddAlign.clearParameters();
			dbc.commit();

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			dbc.setAutoCommit(true);
		}
	}

	/*************************************************************************************************/
	/*************************************************************************************************/
	// Location functions
	/*************************************************************************************************/
	/*************************************************************************************************/

	public synchronized void locations_ADD_FROM_FILE_AND_CREATE_INDEX(
			LocationSet locationSet, File inFile) throws SQLException {

		// Bulk-loads locations from a delimited file into the set's table with Derby's import
		// procedure. The lookup index is dropped first and created again afterwards, and the
		// file's columns must follow the listed column order.
		String tableName = "LOCATION_TABLE" + locationSet.getUNIQUE_ID();

		String indexName = "locLookup" + locationSet.getUNIQUE_ID();

		// Drop the index before the import; it is rebuilt afterwards.
		if (dbh.containsIndex(tableName, indexName)) {
			final String sql = "DROP INDEX " + schema + "." + indexName;
			Statement statement = dbc.createStatement();
			statement.execute(sql);
			statement.close();
		}

		if (locationSet.getNumGroups() > 0) {
			// We're making grouped Location objects. Upgrade tables to have
			// needed columns.
			tm.upgradeToGroupedTables(locationSet);
		}

		// Quotes in the file path are escaped for the SQL string literal
		final String fileName = String.valueOf(inFile).replace("'", "''");

		// Write TABLE here
		String sql;
		// SYSCS_IMPORT_DATA takes the schema, table, column list, column indexes, file, column and
		// character delimiters, codeset and a replace flag. The nulls take Derby's defaults, and 0
		// appends to existing rows. Grouped sets add three group columns.
		if (locationSet.getNumGroups() == 0) {
			sql = "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA ('" + schema + "' "
					+ ", '" + tableName + "', " + "'MIN_X, MAX_X, STRAND"
					+ ", CHROMOSOME_ID, BIN', null, '" + fileName
					+ "', null, null, null, 0)";
		} else {
			sql = "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA ('"
					+ schema
					+ "' "
					+ ", '"
					+ tableName
					+ "', "
					+ "'MIN_X, MAX_X, STRAND"
					+ ", CHROMOSOME_ID, BIN, GROUP_NUM, GROUP_START, GROUP_END', null, '"
					+ fileName + "', null, null, null, 0)";
		}

		Statement stmt = dbc.createStatement();
		stmt.executeUpdate(sql);
		stmt.close();

		// Rebuild index
		final String sqlIndex = "CREATE INDEX " + indexName + " ON " + schema
				+ "." + tableName + " (CHROMOSOME_ID, BIN)";

		// The index is created once after the import rather than being kept up to date row by row
		// during it.
		stmt = dbc.createStatement();
		stmt.executeUpdate(sqlIndex);
		stmt.close();

		// Group counts are written only after the import has filled the grouped columns.
		if (locationSet.getNumGroups() > 0) {
			// We're making grouped Location objects. Need to fill in group
			// counts.
			locationSet_SET_GROUP_COUNT(locationSet, locationSet.getNumGroups());
		}
	}

	/**
	 * Records one sort lookup entry for every PAGE_SIZE-th location in LOCATION_ID order: rows 1,
	 * 1001, 2001 and so on with PAGE_SIZE 1000, each with its chromosome and MIN_X. LOC_ID holds
	 * the 1-based row number, not the location's ID.
	 */
	private synchronized void locations_BUILD_SORT_LOOKUP(
			LocationSet locationSet, long numLocs) throws SQLException {
		String sqlGet = "SELECT CHROMOSOME_ID, MIN_X FROM " + schema
				+ ".LOCATION_TABLE" + locationSet.getUNIQUE_ID()
				+ " ORDER BY LOCATION_ID ASC";
		PreparedStatement stmtGet = dbc.prepareStatement(sqlGet);

		String sqlAdd = "INSERT INTO " + schema + ".SORT_LOCS_TABLE"
				+ locationSet.getUNIQUE_ID() + " (LOC_ID, CHROMOSOME_ID, MIN_X)"
				+ " VALUES(?,?,?)";
		PreparedStatement stmtAdd = dbc.prepareStatement(sqlAdd);

		ResultSet results = stmtGet.executeQuery();

		int locNumber = 0;
		int batchNum = 0;
		while (results.next()) {
			boolean doEntry = locNumber % PAGE_SIZE == 0;
			locNumber++;
			if (doEntry) {
				stmtAdd.setInt(1, locNumber);
				stmtAdd.setInt(2, results.getInt(1));
				stmtAdd.setInt(3, results.getInt(2));
				stmtAdd.addBatch();

				batchNum++;
				// The batch is flushed once more than 1000 entries are queued, i.e. every 1001
				// entries, and once more at the end.
				if (batchNum > 1000) {
					stmtAdd.executeBatch();
					batchNum = 0;
				}
			}
		}

		if (batchNum > 0) {
			stmtAdd.executeBatch();
		}

		results.close();
		stmtAdd.close();
		stmtGet.close();
	}

	/**
	 * Returns every location of one chromosome in the order the statement gives, reusing the
	 * chromosome object passed in.
	 */
	private synchronized List<Location> locations_GET_FROM_LOCATIONSET_AND_CHROMOSOME(
			LocationSet locationSet, Sequence chromosomeAnno)
			throws SQLException {

		PreparedStatement stmtGetLocationForChromosome = sm
				.getStmtLs2locGetForChrom(locationSet);
		stmtGetLocationForChromosome.setInt(1, chromosomeAnno.getUNIQUE_ID());

		List<Location> locationList = new ArrayList<Location>();

		ResultSet results = stmtGetLocationForChromosome.executeQuery();

		while (results.next()) {
			locationList.add(new Location(results.getInt(1), results.getInt(2),
					results.getInt(3), results.getShort(4) == PLUS,
					chromosomeAnno));
		}

		results.close();
		stmtGetLocationForChromosome.clearParameters();

		return locationList;
	}

	/**
	 * Creates brand new location object from ID.
	 * 
	 * @param locationSet
	 * @param LOCATION_ID
	 * @return the location, or null if no row has this ID
	 * @throws SQLException
	 */
	public synchronized Location location_GET_FROM_ID(LocationSet locationSet,
			int LOCATION_ID) throws SQLException {

		// Returns null when no row has the ID. Grouped sets read three extra group columns into a
		// GroupedLocation.
		PreparedStatement stmtGetLocationFromID = sm
				.getStmtLs2locGetForID(locationSet);
		stmtGetLocationFromID.setInt(1, LOCATION_ID);

		ResultSet results = stmtGetLocationFromID.executeQuery();

		if (locationSet.isGrouped()) {
			if (results.next()) {
				final int minX = results.getInt(1);
				final int maxX = results.getInt(2);
				final boolean plus = (results.getShort(3) == PLUS);
				final Sequence chromo = AnnoIndex.getInstance()
						.sequence_GET_BY_ID(results.getInt(4));
				final int groupNum = results.getInt(5);
				final int groupStart = results.getInt(6);
				final int groupEnd = results.getInt(7);

				Location loc = new GroupedLocation(LOCATION_ID, minX, maxX,
						plus, chromo, groupNum, groupStart, groupEnd);
				stmtGetLocationFromID.clearParameters();
				results.close();
				return loc;
			}
		} else {

			if (results.next()) {
				Location loc = new Location(LOCATION_ID, results.getInt(1),
						results.getInt(2), results.getShort(3) == PLUS, AnnoIndex
								.getInstance().sequence_GET_BY_ID(
										results.getInt(4)));
				stmtGetLocationFromID.clearParameters();
				results.close();
				return loc;
			}
		}

		results.close();
		return null;
	}

    /**
     * Loads every location of the set in one query and resolves sequences through a map built
     * once. The list is pre-sized with the cached location count.
     */
    protected synchronized List<Location> locations_GET_FROM_LOCATIONSET(LocationSet locationSet) throws SQLException {
        PreparedStatement stmtGetLocations = sm.getStmtLs2locGetAll(locationSet);
        // map of all the sequences for the sequenceSet, by id
        Map<Integer, Sequence> id2seq = AnnoIndex.getInstance().sequences_GET_ID2SEQUENCE(locationSet.getSequenceSet());
        List<Location> locationList = new ArrayList<Location>((int) DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet));
        ResultSet results = stmtGetLocations.executeQuery();
        if (locationSet.isGrouped()) {
            while (results.next()) {
                locationList.add(new GroupedLocation(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS,
                        id2seq.get(results.getInt(5)), // sequence
                        results.getInt(6), // d1
                        results.getInt(7), // d2
                        results.getInt(8)  // d3
                ));
            }
        } else {
            while (results.next()) {
                locationList.add(new Location(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS,
                        id2seq.get(results.getInt(5)) // sequence
                ));                    }
        }
        results.close();
        return locationList;
    }

    /**
     * Runs the same query as locations_GET_FROM_LOCATIONSET but sorts locations into one bucket
     * per sequence. Cancellation is checked on each row and returns an empty
     * NonContinuousLocation. Each row's sequence must be in the set's ID map, or the bucket lookup
     * fails.
     */
    protected synchronized NonContinuousLocation locations_GET_FROM_LOCATIONSET_AS_NCL(LocationSet locationSet, Future cancellableTask) throws SQLException {
        PreparedStatement stmtGetLocations = sm.getStmtLs2locGetAll(locationSet);
        // map of all the sequences for the sequenceSet, by id
        Map<Integer, Sequence> id2seq = AnnoIndex.getInstance().sequences_GET_ID2SEQUENCE(locationSet.getSequenceSet());
        ResultSet results = stmtGetLocations.executeQuery();
        Map<Sequence, List<Location>> seq2locs = new HashMap<Sequence, List<Location>>();
        for (Sequence seq : id2seq.values()) {
            seq2locs.put(seq, new ArrayList<Location>());
        }
        if (locationSet.isGrouped()) {
            while (results.next()) {
                if (cancellableTask != null && cancellableTask.isCancelled()) {
                    results.close();
                    return new NonContinuousLocation();
                }
                Sequence chromosomeAnno = id2seq.get(results.getInt(5));
                seq2locs.get(chromosomeAnno).add(new GroupedLocation(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS,
                        chromosomeAnno, // sequence
                        results.getInt(6), // d1
                        results.getInt(7), // d2
                        results.getInt(8)  // d3
                ));
            }
        } else {
            while (results.next()) {
                if (cancellableTask != null && cancellableTask.isCancelled()) {
                    results.close();
                    return new NonContinuousLocation();
                }
                Sequence chromosomeAnno = id2seq.get(results.getInt(5));
                seq2locs.get(chromosomeAnno).add(new Location(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS,
                        chromosomeAnno // sequence
                ));
            }
        }
        results.close();
        return new NonContinuousLocation(seq2locs);
    }

    /**
     * Scans every tiled row of the sequence at this span instead of using bins and keeps rows that
     * overlap the region. It then reads the bytes from the start offset of the leftmost row up to
     * the end offset of the rightmost one and returns them with the covered range. Null means
     * there is no calculator for the sequence or no overlapping row.
     */
    private TiledBlock locations_GET_OVERLAPPING_FROM_TILED_SET_SEARCH_FULL_SEQ(TiledSet tiledSet, int span, Location region) throws SQLException {
        CompressionCalculator calc = tiledSet.getCompressionCalculator(region.getSequence());
        if (calc == null) {
            return null;
        }
        PreparedStatement stmtGetLocationForChromosome = sm.getTiledStatementChrom(tiledSet, span);
        stmtGetLocationForChromosome.setInt(1, region.getSequence().getUNIQUE_ID());
        ResultSet results = stmtGetLocationForChromosome.executeQuery();
        int numPassing = 0;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        long minOffset = Long.MAX_VALUE;
        long maxOffset = Long.MIN_VALUE;
        int valueCount = 0;
        while (results.next()) {
            int min = results.getInt(1);
            int max = results.getInt(2);
            // Overlap test with inclusive ends: a row from 100 to 200 overlaps a region that
            // starts at 200.
            if (max < region.getMin() || min > region.getMax()) {
                continue;
            }
            numPassing++;
            if (min < minX) {
                minX = min;
                minOffset = results.getLong(4);
            }
            if (max > maxX) {
                maxX = max;
                maxOffset = results.getLong(5);
            }
            valueCount += results.getInt(3);
        }
        results.close();
        stmtGetLocationForChromosome.clearParameters();
        if (numPassing == 0) {
            return null;
        }
        File f;
        // The primary span reads the original file; any other span reads the compressed file for
        // that span.
        if (tiledSet.getPrimarySpan() == span) { // original!
            f = TiledEncoder.getTiledFile(tiledSet.getDataSet(), null);
        } else { // compressed
            f = TiledEncoder.getTiledFile(tiledSet.getDataSet(), span);
        }
        FileInputStream fis = null;
        byte[] bytes;
        try {
            fis = new FileInputStream(f);
            fis.skip(minOffset);
            // The offsets come from the rows that set minX and maxX, so the slice spans exactly
            // the tiles between them.
            long numBytes = maxOffset - minOffset;
            // Byte arrays are int-indexed, so a slice above Integer.MAX_VALUE bytes is refused.
            if (numBytes > Integer.MAX_VALUE) {
                Logger.getLogger("log").log(Level.SEVERE, "Byte chunk too big for tiled set: " + numBytes);
                throw new SQLException("Attempting to fetch a far too large tiled set byte chunk.");
            }
            bytes = new byte[(int)numBytes];
            fis.read(bytes, 0, (int) numBytes);
            fis.close();
        } catch (IOException e) {
            Logger.getLogger("log").log(Level.SEVERE, "Tiled Set error: " + f, e);
            throw new SQLException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Tiled Set error: " + f, e);
                    throw new SQLException(e);
                }
            }
        }
        return new TiledBlock(bytes,  new Location(minX, maxX, true, region.getSequence()), span, calc);
    }

    /**
     * Uses the bin index unless the region covers more than three quarters of the sequence, in
     * which case the full scan runs. For example, a 100,000-base region on a 120,000-base sequence
     * covers 0.83 and takes the full scan.
     */
    protected synchronized TiledBlock locations_GET_OVERLAPPING_FROM_TILED_SET(TiledSet tiledSet, int span, Location region) throws SQLException {
        CompressionCalculator calc = tiledSet.getCompressionCalculator(region.getSequence());
        if (calc == null) {
            return null;
        }
        double fractionOfSequenceCoveredByRegion = (double) region.getLength() / region.getSequence().getLength();
        if (fractionOfSequenceCoveredByRegion > 0.75) {
            return locations_GET_OVERLAPPING_FROM_TILED_SET_SEARCH_FULL_SEQ(tiledSet, span, region);
        }
        BinProfile bp = new BinProfile(region.getSequence());
        List<Integer> bins = bp.getOverlappingBins(region);
        PreparedStatement stmtGetLocationForChromosomeAndBin = sm.getTiledStatementBin(tiledSet, span);
        int numPassing = 0;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        long minOffset = Long.MAX_VALUE;
        long maxOffset = Long.MIN_VALUE;
        int valueCount = 0;
        for (Integer bin : bins) {
            stmtGetLocationForChromosomeAndBin.setInt(1, region.getSequence().getUNIQUE_ID());
            stmtGetLocationForChromosomeAndBin.setInt(2, bin);
            ResultSet results = stmtGetLocationForChromosomeAndBin.executeQuery();
            // In a bin only partly inside the region, rows before the region are skipped and the
            // loop stops at the first row that starts after it. This relies on rows within a bin
            // arriving in order of start.
            boolean binFullyContained = bp.binFullyContainedByRegion(region, bin);
            if (!binFullyContained) {
                while (results.next()) {
                    int min = results.getInt(1);
                    int max = results.getInt(2);
                    if (max < region.getMin()) {
                        continue;
                    } else if (min > region.getMax()) {
                        break;
                    }
                    numPassing++;
                    if (min < minX) {
                        minX = min;
                        minOffset = results.getLong(4);
                    }
                    if (max > maxX) {
                        maxX = max;
                        maxOffset = results.getLong(5);
                    }
                    valueCount += results.getInt(3);
                }
            } else {
                // if bin fully contained, can skip the comparisons
                while (results.next()) {
                    numPassing++;
                    int min = results.getInt(1);
                    int max = results.getInt(2);
                    if (min < minX) {
                        minX = min;
                        minOffset = results.getLong(4);
                    }
                    if (max > maxX) {
                        maxX = max;
                        maxOffset = results.getLong(5);
                    }
                    valueCount += results.getInt(3);
                }
            }
            results.close();
        }
        stmtGetLocationForChromosomeAndBin.clearParameters();
        if (numPassing == 0) {
            return null;
        }
        File f;
        if (tiledSet.getPrimarySpan() == span) { // original!
            f = TiledEncoder.getTiledFile(tiledSet.getDataSet(), null);
        } else { // compressed
            f = TiledEncoder.getTiledFile(tiledSet.getDataSet(), span);
        }
        InputStream fis = null;
        byte[] bytes;
        try {
            fis = new FileInputStream(f);
            fis.skip(minOffset);
            long numBytes = maxOffset - minOffset;
            if (numBytes > Integer.MAX_VALUE) {
                Logger.getLogger("log").log(Level.SEVERE, "Byte chunk too big for tiled set: " + numBytes);
                throw new SQLException("Attempting to fetch an oversized tiled set byte chunk.");
            }
            bytes = new byte[(int)numBytes];
            fis.read(bytes, 0, (int) numBytes);
        } catch (IOException e) {
            Logger.getLogger("log").log(Level.SEVERE, "Tiled Set error: " + f, e);
            throw new SQLException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Tiled Set error: " + f, e);
                    throw new SQLException(e);
                }
            }
        }
        return new TiledBlock(bytes,  new Location(minX, maxX, true, region.getSequence()), span, calc);
    }

    /**
     * Chooses between a full-chromosome scan and the bin index. The scan wins when the region
     * covers more than 75% of the sequence or the set averages fewer than 25,000 locations per
     * sequence; for example, 60,000 locations over 3 sequences average 20,000, so the scan is
     * used.
     */
    protected synchronized Location[] locations_GET_THAT_OVERLAP_WITH_REGION_USING_BINS(LocationSet locationSet, Location region) throws SQLException {
        double fractionOfSequenceCoveredByRegion = (double) region.getLength() / region.getSequence().getLength();
        float locsPerSeq = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet) /
                AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet()).size();
        if (fractionOfSequenceCoveredByRegion > 0.75 || locsPerSeq < 25000) {
            return locations_GET_THAT_OVERLAP_WITH_REGION_SEARCH_FULL_SEQ(locationSet, region);
        }
        BinProfile bp = new BinProfile(region.getSequence());
        List<Integer> bins = bp.getOverlappingBins(region);
        boolean useCombo = false;
        PreparedStatement stmtGetLocationForChromosomeAndBinWith1 = sm.getStmtLs2locGetForBinPlus(locationSet);
        PreparedStatement stmtGetLocationForChromosomeAndBin = sm.getStmtLs2locGetForBin(locationSet);
        List<Location> locationList = new ArrayList<Location>();
        int count = 0;
        ResultSet results;
        for (Integer bin : bins) {
            count++;
            boolean binFullyContained;
            if (useCombo && count == 1) {
                binFullyContained = false;
                stmtGetLocationForChromosomeAndBinWith1.setInt(1, region.getSequence().getUNIQUE_ID());
                stmtGetLocationForChromosomeAndBinWith1.setInt(2, 1);
                stmtGetLocationForChromosomeAndBinWith1.setInt(3, bin);
                results = stmtGetLocationForChromosomeAndBinWith1.executeQuery();
            } else {
                // Only bins that cross the region's edges need per-row overlap tests; fully
                // contained bins take every row.
                binFullyContained = bp.binFullyContainedByRegion(region, bin);
                stmtGetLocationForChromosomeAndBin.setInt(1, region.getSequence().getUNIQUE_ID());
                stmtGetLocationForChromosomeAndBin.setInt(2, bin);
                results = stmtGetLocationForChromosomeAndBin.executeQuery();
            }
            int numHits = 0;
            // handle grouped locations
            if (locationSet.isGrouped()) {
                if (!binFullyContained) {
                    while (results.next()) {
                        numHits++;
                        int min = results.getInt(2);
                        int max = results.getInt(3);
                        if (max < region.getMin()) {
                            continue;
                        }
                        // Stops at the first row that starts past the region, again relying on
                        // rows within a bin ordered by start.
                        if (min > region.getMax()) {
                            break;
                        }
                        locationList.add(new GroupedLocation(
                                results.getInt(1), // id
                                min, // min
                                max, // max
                                results.getShort(4) == PLUS, // strand
                                region.getSequence(), // sequence
                                results.getInt(5), // d1
                                results.getInt(6), // d2
                                results.getInt(7)  // d3
                        ));
                    }
                } else {
                    // if bin fully contained, can skip the comparisons
                    while (results.next()) {
                        numHits++;
                        locationList.add(new GroupedLocation(
                                results.getInt(1), // id
                                results.getInt(2), // min
                                results.getInt(3), // max
                                results.getShort(4) == PLUS, // strand
                                region.getSequence(), // sequence
                                results.getInt(5), // d1
                                results.getInt(6), // d2
                                results.getInt(7)  // d3
                        ));
                    }
                }
            }
            // handle non-grouped Locations
            else {
                if (!binFullyContained) {
                    while (results.next()) {
                        numHits++;
                        int min = results.getInt(2);
                        int max = results.getInt(3);
                        if (max < region.getMin()) {
                            continue;
                        }
                        if (min > region.getMax()) {
                            break;
                        }
                        locationList.add(new Location(
                                results.getInt(1), // id
                                min, // min
                                max, // max
                                results.getShort(4) == PLUS, // strand
                                region.getSequence() // sequence
                        ));
                    }
                } else {
                    // if bin fully contained, can skip the comparisons
                    while (results.next()) {
                        numHits++;
                        locationList.add(new Location(
                                results.getInt(1), // id
                                results.getInt(2), // min
                                results.getInt(3), // max
                                results.getShort(4) == PLUS, // strand
                                region.getSequence() // sequence
                        ));
                    }
                }
            }
            // always close the result set
            results.close();
        }
        stmtGetLocationForChromosomeAndBin.clearParameters();
        stmtGetLocationForChromosomeAndBinWith1.clearParameters();
        Location[] locations = locationList.toArray(new Location[locationList.size()]);
        // sort, otherwise the order of the locations will be dependent on the bins
        Arrays.sort(locations);
        return locations;
    }

    /**
     * Scans all locations on the region's chromosome, keeps those that overlap it with inclusive
     * ends, then sorts them as the binned path does.
     */
    private Location[] locations_GET_THAT_OVERLAP_WITH_REGION_SEARCH_FULL_SEQ(LocationSet locationSet, Location region) throws SQLException {
        PreparedStatement stmtGetLocationForChromosome = sm.getStmtLs2locGetForChrom(locationSet);
        stmtGetLocationForChromosome.setInt(1, region.getSequence().getUNIQUE_ID());
        List<Location> locationList = new ArrayList<Location>();
        ResultSet results = stmtGetLocationForChromosome.executeQuery();

        int rMin = region.getMin();
        int rMax = region.getMax();
        if (locationSet.isGrouped()) {
            while (results.next()) {
                int min = results.getInt(2);
                int max = results.getInt(3);
                if (max < rMin || min > rMax) {
                    continue;
                }
                Location loc = new GroupedLocation(
                        results.getInt(1), // id
                        min, // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS, // strand
                        region.getSequence(), // sequence
                        results.getInt(5), // d1
                        results.getInt(6), // d2
                        results.getInt(7) // d3
                );
                locationList.add(loc);
            }
        } else {
            while (results.next()) {
                int min = results.getInt(2);
                int max = results.getInt(3);
                if (max < rMin || min > rMax) {
                    continue;
                }
                Location loc = new Location(
                        results.getInt(1), // id
                        min, // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS, // strand
                        region.getSequence() // sequence
                );
                locationList.add(loc);
            }
        }
        results.close();
        Location[] locations = locationList.toArray(new Location[locationList.size()]);
        Arrays.sort(locations);
        return locations;
    }

    /**
     * Treats LOCATION_IDs as ranks 1 to the location count and fetches an ID range with BETWEEN.
     * The end is capped at the count, and for descending order the range is mirrored: with 10
     * locations, start 1 and end 3 become IDs 8 to 10, which are reversed to 10, 9, 8.
     */
    public synchronized List<Location> locations_GET_FROM_ID_RANGE(LocationSet locationSet, int start, int end, boolean ascending) throws SQLException {
        int numEntries = (int)DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet);
        if (end > numEntries) {
            end = numEntries;
        }
        if (!ascending) {
            int length = end - start;
            start = numEntries - end + 1;
            end = start + length;
        }
        AnnoIndex ai = AnnoIndex.getInstance();
        String sql;
        if (locationSet.isGrouped()) {
            sql = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, CHROMOSOME_ID, GROUP_NUM, GROUP_START, GROUP_END FROM "+schema+".LOCATION_TABLE" + locationSet.getUNIQUE_ID() +
                    " WHERE LOCATION_ID BETWEEN " + start + " AND " + end + " ORDER BY LOCATION_ID ASC";
        } else {
            sql = "SELECT LOCATION_ID, MIN_X, MAX_X, STRAND, CHROMOSOME_ID FROM "+schema+".LOCATION_TABLE" + locationSet.getUNIQUE_ID() +
                    " WHERE LOCATION_ID BETWEEN " + start + " AND " + end + " ORDER BY LOCATION_ID ASC";
        }
        PreparedStatement stmt = dbc.prepareStatement(sql);
        ResultSet results = stmt.executeQuery();
        List<Location> locs = new ArrayList<Location>(end-start+1);
        if (locationSet.isGrouped()) {
            while (results.next()) {
                locs.add(new GroupedLocation(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS, // strand
                        ai.sequence_GET_BY_ID(results.getInt(5)), // sequence
                        results.getInt(6), // d1
                        results.getInt(7), // d2
                        results.getInt(8) // d3
                ));
            }
        } else {
            while (results.next()) {
                locs.add(new Location(
                        results.getInt(1), // id
                        results.getInt(2), // min
                        results.getInt(3), // max
                        results.getShort(4) == PLUS, // strand
                        ai.sequence_GET_BY_ID(results.getInt(5)) // sequence
                ));
            }
        }
        results.close();
        stmt.close();
        if (!ascending) {
            Collections.reverse(locs);
        }
        return locs;
    }

    /**
     * Inserts the row, then rereads it by the generated ID, so the returned object matches what
     * was stored.
     */
    public synchronized DataType dataType_ADD(DataType dataType) throws SQLException {
        String sql = "INSERT INTO " + this.schema + ".DATATYPE_TABLE " +
                " (DATATYPE_NAME, DATATYPE_DESC, VALUE_TYPE, PREFERRED_YMIN, PREFERRED_YMAX, CREATED_DATE) " +
                " VALUES(?,?,?,?,?,?)";
        PreparedStatement stmt = dbc.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        stmt.setString(1, dataType.getName());
        stmt.setString(2, dataType.getDescription());
        stmt.setInt(3, dataType.getValueType().getValue());
        stmt.setDouble(4, dataType.getPreferredYmin());
        stmt.setDouble(5, dataType.getPreferredYmax());
        stmt.setLong(6, dataType.getCreatedDate().getTime());
        stmt.executeUpdate();
        ResultSet results = stmt.getGeneratedKeys();
        results.next();
        int UNIQUE_ID = results.getInt(1);
        results.close();
        stmt.close();
        return dataType_GET(UNIQUE_ID);
    }

    /**
     * VALUE_TYPE is not rewritten, so a data type keeps the value type it was created with. True
     * when exactly one row changed.
     */
    public synchronized boolean dataType_UPDATE(DataType dataType) throws SQLException {
        String sql = "UPDATE " + this.schema + ".DATATYPE_TABLE " +
                " SET DATATYPE_NAME=?, DATATYPE_DESC=?, PREFERRED_YMIN=?, PREFERRED_YMAX=? " +
                " WHERE DATATYPE_ID=?";
        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setString(1, dataType.getName());
        stmt.setString(2, dataType.getDescription());
        stmt.setDouble(3, dataType.getPreferredYmin());
        stmt.setDouble(4, dataType.getPreferredYmax());
        stmt.setInt(5, dataType.getUNIQUE_ID());
        int rows = stmt.executeUpdate();
        stmt.close();
        return rows == 1;
    }

    /**
     * Deletes only the type's row; data sets that reference the type are not touched.
     */
    public synchronized boolean dataType_REMOVE(DataType dataType) throws SQLException {
        PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + this.schema + ".DATATYPE_TABLE WHERE DATATYPE_ID=?");
        stmt.setInt(1, dataType.getUNIQUE_ID());
        int rowCount = stmt.executeUpdate();
        stmt.close();

        return rowCount > 0;
    }

    /**
     * Returns null when no row matches; the created date is rebuilt from epoch milliseconds.
     */
    private DataType dataType_GET(int UNIQUE_ID) throws SQLException {
        String sql = "SELECT DATATYPE_NAME, DATATYPE_DESC, VALUE_TYPE, PREFERRED_YMIN, PREFERRED_YMAX, CREATED_DATE FROM " + this.schema + ".DATATYPE_TABLE " +
                " WHERE DATATYPE_ID=?";
        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setInt(1, UNIQUE_ID);
        ResultSet results = stmt.executeQuery();
        if (results.next()) {
            String name = results.getString(1);
            String desc = results.getString(2);
            ValueType valueType = ValueType.getValue(results.getInt(3));
            Double yMin = results.getDouble(4);
            Double yMax = results.getDouble(5);
            Date createdDate = new Date(results.getLong(6));
            results.close();
            stmt.close();
            DataType dt = new DataType(UNIQUE_ID, name, desc, valueType, yMin, yMax);
            dt.setCreatedDate(createdDate);
            return dt;
        } else {
            results.close();
            stmt.close();
            return null;
        }
    }	

	public synchronized Collection<DataType> dataType_GET_ALL() 
			throws SQLException {

		String sql = "SELECT DATATYPE_ID, DATATYPE_NAME, DATATYPE_DESC, "
				+ "VALUE_TYPE, PREFERRED_YMIN, PREFERRED_YMAX, CREATED_DATE "
				+ "FROM " + schema + ".DATATYPE_TABLE";
		PreparedStatement stmt = dbc.prepareStatement(sql);		

		ResultSet results = stmt.executeQuery();
		Collection<DataType> dtSet = new HashSet<DataType>();

		while(results.next()){

			int UNIQUE_ID = results.getInt(1);
			String name = results.getString(2);
			String desc = results.getString(3);
			ValueType valueType = ValueType.getValue(results.getInt(4));
			Double yMin = results.getDouble(5);
			Double yMax = results.getDouble(6);

			Date createdDate = new Date(results.getLong(7));

			DataType newDT = new DataType(UNIQUE_ID, name, desc, valueType, 
					yMin, yMax);
			newDT.setCreatedDate(createdDate);
			dtSet.add(newDT);
		}
		results.close();
		stmt.close();	

		return dtSet;
	}

	/**
	 * Accepts only a new data set (UNIQUE_ID -1) whose location set and data type are stored, and
	 * whose project is stored too unless the set is global; otherwise it throws. It then inserts
	 * the row and creates the per-set data tables for a new DataSet object with the generated ID.
	 */
	public synchronized DataSet dataSet_ADD (DataSet dataSet)
			throws SQLException {

		String sql = "INSERT INTO " + schema + ".DATASET_TABLE "
				+ " (DATASET_NAME, DATASET_DESC, EXPERIMENT_ID, "
				+ "LOCATIONSET_ID, DATATYPE_ID, CREATED_DATE)"
				+ " VALUES (?,?,?,?,?,?)";

		PreparedStatement stmt = dbc.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);

		if(dataSet.getUNIQUE_ID() == -1 
				&& ((dataSet.isGlobal()) || (dataSet.getProjectAnno().getUNIQUE_ID() != -1))
				&& dataSet.getLocationSet().getUNIQUE_ID() != -1
				&& dataSet.getDataType().getUNIQUE_ID()!= -1){

			stmt.setString(1, dataSet.getName());
			stmt.setString(2, dataSet.getDescription());

			// for global vs project data sets, set the experiment to -100
			// then in getAll operation can find out if global or not
			if(dataSet.isGlobal())
				stmt.setInt(3, -100);
			else
				stmt.setInt(3, dataSet.getProjectAnno().getUNIQUE_ID());

			stmt.setInt(4, dataSet.getLocationSet().getUNIQUE_ID());

			// get the unique_id field from the dataType
			stmt.setInt(5, dataSet.getDataType().getUNIQUE_ID());
			stmt.setLong(6, dataSet.getCreatedDate().getTime());

			stmt.executeUpdate();
			ResultSet results = stmt.getGeneratedKeys();
			results.next();

			int UNIQUE_ID = results.getInt(1);
			results.close();
			stmt.close();

			DataSet newDataSet = new DataSet(UNIQUE_ID,dataSet.getProjectAnno(),
					dataSet.getLocationSet(), dataSet.getDataType(), 
					dataSet.getName(), dataSet.getDescription());
			newDataSet.setCreatedDate(dataSet.getCreatedDate());
			tm.createTables(newDataSet);

			return newDataSet;
		}
		throw new SQLException("DataSet UNIQUE_IDs not ready for table entry");
	}

	/**
	 * Resolves the project, location set and data type through the AnnoIndex and throws on the
	 * first data set with a reference it cannot match. EXPERIMENT_ID -100 is the only case where a
	 * null project is accepted.
	 */
	public synchronized Collection<DataSet> dataSets_GET_ALL() 
			throws SQLException {

		AnnoIndex index = AnnoIndex.getInstance();

		String sql = "SELECT DATASET_ID, DATASET_NAME, DATASET_DESC, "
				+ "EXPERIMENT_ID, LOCATIONSET_ID, DATATYPE_ID, CREATED_DATE "
				+ "FROM " + schema + ".DATASET_TABLE";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		ResultSet results = stmt.executeQuery();
		Collection<DataSet> dataSets = new HashSet<DataSet>();

		while(results.next()){

			int UNIQUE_ID = results.getInt(1);
			String DATASET_NAME = results.getString(2);
			String DATASET_DESC = results.getString(3);
			Integer EXP_ID = results.getInt(4);
			ProjectAnno project;
			if(EXP_ID == -100)
				project = null; // global data sets have no project
			else
				project =  index.projectAnno_GET_BY_ID(EXP_ID);
			LocationSet locationSet = index.locationSet_GET_BY_ID(results.getInt(5));
			DataType dataType = index.dataType_GET_BY_ID(results.getInt(6));

			Date createdDate = new Date(results.getLong(7));

			if((project==null && EXP_ID!=-100) || locationSet==null || dataType==null){
				results.close();
				stmt.close();
				throw new SQLException("Could not match DataSet IDs to AnnoIndex!");
			}
			DataSet newDS = new DataSet(UNIQUE_ID, project, locationSet, 
					dataType, DATASET_NAME, DATASET_DESC);
			newDS.setCreatedDate(createdDate);
			dataSets.add(newDS);
		}
		results.close();
		stmt.close();

		return dataSets;
	}

	/**
	 * Uses the same negative INT encoding as the location set counts; a data set with no row
	 * throws.
	 */
	public synchronized long dataSet_LOCATION_COUNT (DataSet dataSet) 
			throws SQLException {

		String sql = "SELECT LOCATION_COUNT FROM " + schema + ".DATASET_TABLE "
				+ " WHERE DATASET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setInt(1, dataSet.getUNIQUE_ID());

		ResultSet results = stmt.executeQuery();		
		if(results.next()){
			long count = results.getInt(1);
			results.close();
			stmt.close();

			// negative stored counts are mapped above Integer.MAX_VALUE
			if(count < 0)
				count = Integer.MAX_VALUE + -1*count;

			return count;
		}
		else{
			results.close();
			stmt.close();
			throw new SQLException("Count query for Data Set "
					+ dataSet.getName() + " failed.");
		}
	}

	/**
	 * Can move the set to another data type or project; -100 again stands for global.
	 */
	public synchronized boolean dataSet_UPDATE_NAME_DESC_PROJ_DT(DataSet dataSet)
			throws SQLException {

		String sql = "UPDATE " + schema + ".DATASET_TABLE "
				+ " SET DATASET_NAME=?, DATASET_DESC=?, DATATYPE_ID=?, "
				+ "EXPERIMENT_ID=? "
				+ " WHERE DATASET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setString(1, dataSet.getName());
		stmt.setString(2, dataSet.getDescription());
		stmt.setInt(3, dataSet.getDataType().getUNIQUE_ID());

		if(dataSet.isGlobal())
			stmt.setInt(4, -100);
		else
			stmt.setInt(4, dataSet.getProjectAnno().getUNIQUE_ID());

		stmt.setInt(5, dataSet.getUNIQUE_ID());

		int rows = stmt.executeUpdate();
		stmt.close();

		return (rows == 1);
	}

	/**
	 * Data tables are dropped only when the row delete succeeded.
	 */
	public synchronized boolean dataSet_REMOVE(DataSet dataSet)
			throws SQLException {

		PreparedStatement stmt = dbc.prepareStatement
				("DELETE FROM " + schema + ".DATASET_TABLE WHERE DATASET_ID=?");
		stmt.setInt(1, dataSet.getUNIQUE_ID());

		int rowCount = stmt.executeUpdate();
		stmt.close();

		boolean success = rowCount > 0;
		if(success)
			tm.dropTables(dataSet);	

		return success;
	}

	/**
	 * Makes the stored integer for a location equal newValue, where null means no row. Equal
	 * values return false without a write. A new value inserts a row and raises the stored count
	 * by one, null deletes the row and lowers it by one, and any other change updates the row in
	 * place.
	 */
	public synchronized boolean
	data_UPDATE_INTEGER(DataSet dataSet,
			Location location, Integer newValue) throws SQLException {

		// The current value is read through the cached per-set fetch statement and is null when
		// the location has no row.
		Integer currentValue = 
				data_GET_FROM_LOCATIONS_INTEGER(dataSet, 
						new Location[]{location})[0];

		if(Objects.equals(currentValue, newValue))
			return false;

		else if(currentValue==null){
			// add a new value for this location
			PreparedStatement stmtAddInt = sm.getDs2dataAddInteger(dataSet);
			stmtAddInt.setInt(1, location.getUNIQUE_ID());
			stmtAddInt.setInt(2, newValue);

			stmtAddInt.executeUpdate();			
			stmtAddInt.clearParameters();

			// The count is read from the table, adjusted by one and written back, which also
			// updates the count that DatabaseFetcher caches.
			dataSet_LOCATION_COUNT_SET(dataSet, 
					dataSet_LOCATION_COUNT(dataSet)+1);

			return true;
		}
		else if(newValue == null){
			// remove the row in the table
			String sql = "DELETE FROM " + schema + ".DATA_INTEGER_TABLE" 
					+ dataSet.getUNIQUE_ID() + " WHERE LOCATION_ID=?";
			PreparedStatement stmt = dbc.prepareStatement(sql);

			stmt.setInt(1, location.getUNIQUE_ID());

			int rows = stmt.executeUpdate();
			stmt.close();

			dataSet_LOCATION_COUNT_SET(dataSet, 
					dataSet_LOCATION_COUNT(dataSet)-1);

			return rows==1;
		}
		else{
			// just update the integer occurrence value for the location
			String sql = "UPDATE " + schema + ".DATA_INTEGER_TABLE" 
					+ dataSet.getUNIQUE_ID() + " SET DATA_VALUE=? "
					+ " WHERE LOCATION_ID=?";
			PreparedStatement stmt = dbc.prepareStatement(sql);

			stmt.setInt(1, newValue);
			stmt.setInt(2, location.getUNIQUE_ID());

			int rows = stmt.executeUpdate();
			stmt.close();

			return rows == 1;
		}
	}

	/**
	 * Drops and/or creates the descending value index on the set's integer or decimal table and
	 * returns the table name. Each step checks for the index first, so dropping a missing index or
	 * creating an existing one is skipped.
	 */
	protected String data_ADJUST_INDEX( DataSet dataSet, 
			boolean drop, boolean create) 
					throws SQLException {
		int num = dataSet.getUNIQUE_ID();
		ValueType valueType = dataSet.getDataType().getValueType();
		String tableName; String indexName;
		if(valueType == ValueType.Decimal){
			tableName = "DATA_DECIMAL_TABLE" + num; 
			indexName = "decsort" + num;
		}
		else {
			tableName = "DATA_INTEGER_TABLE" + num;
			indexName = "intsort" + num;
		}
		if(drop && dbh.containsIndex(tableName, indexName)){
			String sql = "DROP INDEX " + schema + "." + indexName;
			Statement statement = dbc.createStatement();
			statement.execute(sql);
			statement.close();
		}
		if(create && !dbh.containsIndex(tableName, indexName)){
			String sql = "CREATE INDEX " + indexName + " ON " 
					+ schema + "." + tableName + " (DATA_VALUE DESC)";
			Statement statement = dbc.createStatement();
			statement.execute(sql);
			statement.close();
		}
		return tableName;
	}

	// drops the sort index before the bulk import and rebuilds it afterwards
	public synchronized void data_ADD_FROM_FILE_AND_CREATE_INDEX(
			DataSet dataSet, File inFile) throws SQLException {

		// The order matters: the index is dropped before the bulk import and recreated after it,
		// and only then is the sort lookup built and the count stored.
		data_ADJUST_INDEX(dataSet, true, false);
		data_ADD_FROM_FILE(dataSet, inFile);
		data_ADJUST_INDEX(dataSet, false, true);

		data_BUILD_SORT_LOOKUP_AND_ADD_COUNT(dataSet, false);
	}

	/**
	 * Imports LOCATION_ID and DATA_VALUE columns from the file into the decimal or integer table
	 * chosen by the set's value type, appending to existing rows. Quotes in the path are doubled
	 * for the SQL literal.
	 */
	private synchronized void data_ADD_FROM_FILE(DataSet dataSet, File inFile) 
			throws SQLException{

		int num = dataSet.getUNIQUE_ID();
		ValueType valueType = dataSet.getDataType().getValueType();
		String tableName;
		if(valueType == ValueType.Decimal){
			tableName = "DATA_DECIMAL_TABLE" + num; 
		}
		else {
			tableName = "DATA_INTEGER_TABLE" + num;
		}

		String sql = "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA ('"
				+ schema  + "', '" + tableName + "', "
				+ "'LOCATION_ID,DATA_VALUE', null, '" + String.valueOf(inFile).replace("'", "''") 
				+ "',null, null, null, 0)";

		Statement stmt = dbc.createStatement();

		stmt.executeUpdate(sql);		

		stmt.close();
	}

	/**
	 * Prints the decimal sort lookup for this set to standard output, one page entry per line, in
	 * page order.
	 */
	public void tempReport(DataSet dataSet) throws SQLException{

		String sql = "SELECT PAGE_START, DATA_VALUE, LOC_ID, " 
				+ "FIRST_LOC_ID_FOR_VAL, LAST_LOC_ID_FOR_VAL FROM " + schema 
				+ ".SORT_DECS_TABLE" + dataSet.getUNIQUE_ID() 
				+ " ORDER BY PAGE_START";

		PreparedStatement stmt = dbc.prepareStatement(sql);
		ResultSet results = stmt.executeQuery();

		while(results.next()){

			System.out.println(results.getInt(1) + ":\t" + 
					results.getDouble(2) + "\t" + results.getInt(3) 
					+ "\t" + results.getInt(4) + "\t" + results.getInt(5));
		}	
		results.close();
		stmt.close();
	}


	/**
	 * Returns {min, max} over the set's values. For an empty table the aggregates are SQL NULL,
	 * which getDouble and getInt read as 0, so the result is {0, 0} rather than nulls.
	 */
	public synchronized Number[] dataSet_GET_MIN_MAX(DataSet dataSet)
			throws SQLException {

		boolean isDecimal = dataSet.isDecimal();
		String tableName;
		if(isDecimal)
			tableName = schema + ".DATA_DECIMAL_TABLE" + dataSet.getUNIQUE_ID();
		else
			tableName = schema + ".DATA_INTEGER_TABLE" + dataSet.getUNIQUE_ID();

		Number min=null; Number max=null;
		String sql1 = "SELECT MIN(DATA_VALUE) FROM " + tableName;
		String sql2 = "SELECT MAX(DATA_VALUE) FROM " + tableName;
		Statement stmt = dbc.createStatement();

		ResultSet rs = stmt.executeQuery(sql1);
		while(rs.next()){
			if(isDecimal)
				min = rs.getDouble(1);
			else
				min = rs.getInt(1);
		}
		rs.close();

		rs = stmt.executeQuery(sql2);
		while(rs.next()){
			if(isDecimal)
				max = rs.getDouble(1);
			else
				max = rs.getInt(1);
		}
		rs.close();

		stmt.close();

		return new Number[]{min,max};
	}

	/**
	 * Returns the locations ranked start to end (1-based, inclusive) by value, using the sort
	 * lookup to jump to the right page instead of reading from the top. The lookup is built in
	 * descending order, so ascending requests are mirrored into descending ranks and the result is
	 * reversed at the end. An empty set or a start past the count gives an empty list.
	 */
	public synchronized List<NumberedLocation> data_GET_FROM_SORT(
			DataSet dataSet, int start, int end, boolean ascending) 
					throws SQLException{

		DatabaseFetcher dbf = DatabaseFetcher.getInstance();
		int numEntries = (int) dbf.dataSet_LOCATION_COUNT(dataSet);
		if(numEntries == 0)
			return new ArrayList<NumberedLocation>();
		if(end > numEntries) // don't want more than exist (by rank)
			end = numEntries;
		if(start > numEntries) // return empty set
			return new ArrayList<NumberedLocation>();

		boolean isDecimal = dataSet.isDecimal();

		// convert to descending indices by 
		// treating end = entries as start = 1
		if(ascending){
			// With 2,500 entries, ascending ranks 1 to 100 become descending ranks 2,401 to 2,500.
			int length = end-start;
			start = numEntries - end+1;
			end = start + length;
		}

		String tableName;
		if(isDecimal)
			tableName = schema + ".SORT_DECS_TABLE" + dataSet.getUNIQUE_ID();
		else
			tableName = schema + ".SORT_INTS_TABLE" + dataSet.getUNIQUE_ID();

		String sql = "SELECT DATA_VALUE, LOC_ID, "
				+ "FIRST_LOC_ID_FOR_VAL, LAST_LOC_ID_FOR_VAL"
				+ " FROM " + tableName
				+ " WHERE PAGE_START=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		// For start 2,401 the offset into its page is 400 and that page starts at rank 2,001.
		// lastPageStart is the start of the page after the one holding end: end 2,500 gives x =
		// 3,500 and a page start of 3,001.
		int offset = (start-1)%PAGE_SIZE; // zero-based offset
		int firstPageStart = start-offset;
		int x = end + PAGE_SIZE;
		int lastPageStart = x-(x-1)%PAGE_SIZE;				
		PageResult pr1=null;
		PageResult pr2= null;

		// search for first page start
		stmt.setInt(1, firstPageStart);

		ResultSet results = stmt.executeQuery();
		// Assumes an entry exists for firstPageStart. start lies within 1 to the count here, and
		// the lookup build records every page start in that range.
		results.next(); 
		Number val = null;
		if(isDecimal)
			val = results.getDouble(1);
		else
			val = results.getInt(1);
		pr1 = new PageResult(firstPageStart, val,
				results.getInt(2), results.getInt(3), results.getInt(4));		
		results.close();

		// search for last page start
		if(lastPageStart < numEntries){
			// The following page's entry is read only when that page exists; otherwise pr2 stays
			// null and the page bounds are left to PageResult.
			stmt.setInt(1, lastPageStart);

			ResultSet results2 = stmt.executeQuery();
			results2.next();	
			if(isDecimal)
				val = results2.getDouble(1);
			else
				val = results2.getInt(1);
			pr2= new PageResult(lastPageStart, val,
					results2.getInt(2), results2.getInt(3), results2.getInt(4));
			results2.close();
		} 

		stmt.close();
		// Skips offset rows from the page start and returns end - start + 1 locations.
		List<NumberedLocation> locs=data_GET_VALUED_LOCS(dataSet,offset, end-start+1,pr1,pr2);
		if(ascending)
			Collections.reverse(locs);

		return locs;
	}

	/**
	 * Finds the 100-row page of sorted results around a value. It locates the lookup page where
	 * the value occurs or would occur, loads that whole page, finds the value's position in it,
	 * and returns the matching 100-row window with its rank range and whether the exact value
	 * exists. Returns null when the set is empty.
	 */
	public synchronized ValueSearchResult data_GET_FROM_SORT_BY_VALUE(
			DataSet dataSet, int pageSize, Number value,
			boolean ascending) throws SQLException{

		DatabaseFetcher dbf = DatabaseFetcher.getInstance();
		int numEntries = (int) dbf.dataSet_LOCATION_COUNT(dataSet);
		if(numEntries == 0)
			return null;

		boolean isDecimal = dataSet.isDecimal();

		String tableName;
		if(isDecimal)
			tableName = schema + ".SORT_DECS_TABLE" + dataSet.getUNIQUE_ID();
		else
			tableName = schema + ".SORT_INTS_TABLE" + dataSet.getUNIQUE_ID();

		// search for the page that has the closest location to this value
		PreparedStatement stmt; String sql; ResultSet rs;

		// The value is formatted as a double or an int to match the table's column type before it
		// is written into the SQL text.
		String valString = isDecimal?(""+value.doubleValue()):(""+value.intValue());

		// look up the pages whose starting value equals this value
		sql = "SELECT PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, "
				+ "LAST_LOC_ID_FOR_VAL FROM " + tableName + " WHERE DATA_VALUE = "
				+ valString + " ORDER BY PAGE_START ASC";
		stmt = dbc.prepareStatement(sql);
		rs= stmt.executeQuery();

		// ascending keeps the last matching page; descending takes the first
		// page, but only while its location is the first one for the value
		PageResult pr1 = null;
		// For descending order, the first page counts only when its first location is also the
		// first location with this value; otherwise the run began on an earlier page, which the
		// fallback query finds.
		while(rs.next() && (ascending || rs.getInt(3) == rs.getInt(4))){ 
			Number val = null;
			if(isDecimal)
				val = rs.getDouble(2);
			else
				val = rs.getInt(2);
			pr1 = new PageResult(rs.getInt(1), val, 
					rs.getInt(3), rs.getInt(4), rs.getInt(5));
			if(!ascending)
				break; 
		}

		rs.close();
		stmt.close();

		if(pr1 == null)	{
			// no page starts with this value; 
			// take the last page that starts with a larger value
			sql = "SELECT PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, "
					+ "LAST_LOC_ID_FOR_VAL"
					+ " FROM " + tableName
					+ " WHERE DATA_VALUE > " + valString  
					+ " ORDER BY PAGE_START DESC FETCH NEXT ROW ONLY";

			// Pages are in descending value order, so the last page that starts above the value is
			// the one where values cross it.
			stmt = dbc.prepareStatement(sql);
			rs= stmt.executeQuery();

			while(rs.next()){	
				Number val = null;
				if(isDecimal)
					val = rs.getDouble(2);
				else
					val = rs.getInt(2);

				pr1 = new PageResult(rs.getInt(1), val, rs.getInt(3), 
						rs.getInt(4), rs.getInt(5));
			} // close while loop
			rs.close();
			stmt.close();
		}

		// proceed from pagestart and get the size of the number of results
		if(pr1 != null)	{
			// look up the page following the found one
			sql = "SELECT PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, "
					+ "LAST_LOC_ID_FOR_VAL"
					+ " FROM " + tableName
					+ " WHERE PAGE_START = " + (pr1.pageStart+PAGE_SIZE);

			stmt = dbc.prepareStatement(sql);
			rs= stmt.executeQuery();

			PageResult pr2= null;
			while(rs.next()){	
				Number val = null;
				if(isDecimal)
					val = rs.getDouble(2);
				else
					val = rs.getInt(2);

				pr2 = new PageResult(rs.getInt(1), 
						val, rs.getInt(3), rs.getInt(4), rs.getInt(5));
			} // close while loop
			rs.close();
			stmt.close();

			// get the individual locations for this value and page
			int numToFetch = Math.min(PAGE_SIZE, numEntries - pr1.pageStart+1);
			// Fetches the whole lookup page, or fewer rows on the last page: with 2,345 entries
			// and page start 2,001, 345 rows.
			List<NumberedLocation> locs = data_GET_VALUED_LOCS(dataSet,
					0, numToFetch, pr1, pr2);

			// find index of this value among the locations, and note 
			// whether the exact value was found
			boolean hasExactValue = false;
			int index = 0;
			// index ends as the number of entries before the stopping point. Descending stops at
			// the first exact match; ascending runs past equal values to the first smaller one.
			for(NumberedLocation loc : locs){
				Number locVal = loc.getValue();
				if(locVal.doubleValue() == value.doubleValue()){
					hasExactValue = true; 
					if(!ascending)
						break;
				}
				// if passed the value, stop looking
				if((isDecimal && locVal.doubleValue() < value.doubleValue())
						|| (!isDecimal && locVal.intValue() < value.intValue())){
					break;
				}
				index++;
			}
			// index becomes 1-based before it is mapped to 100-row display pages. With page start
			// 2,001 and a zero-based match at 328, index is 329, giving rows 300 to 399 of the
			// page and ranks 2,301 to 2,400.
			if(!ascending){
				index++;
				// pages of 100 within the fetched locations, e.g. 300 for index=329
				int locsStartIndex = (index-1)/100*100;
				int locsEndIndexExclusive = Math.min(locs.size(), locsStartIndex+100);

				// if index is 501 (page starts at 401), page start is 401
				int pageStart = pr1.pageStart+(index-1)/100*100;
				int pageEnd = Math.min(numEntries,pageStart+100-1);

				//return locs page starting from pageStartIndex and ending before next one
				locs = locs.subList(locsStartIndex, locsEndIndexExclusive);
				return new ValueSearchResult(locs, pageStart, pageEnd, hasExactValue);
			}
			else if(ascending){
				// convert the descending position to the ascending page
				if(hasExactValue){
					index ++; // proceed and halt at next
				}
				// The descending rank is mirrored into ascending order: with 5,000 entries,
				// descending rank 2,350 is ascending rank 2,651, whose 100-row page runs from
				// 2,601 to 2,700.
				int start = pr1.pageStart + (index-1);
				int ascStart = numEntries - start+1;
				int ascPageStart =  ascStart-(ascStart-1)%100;
				int ascPageEnd = Math.min(numEntries, ascPageStart+ 100 - 1);
				locs = data_GET_FROM_SORT(dataSet, ascPageStart, ascPageEnd, true);				
				return new ValueSearchResult(locs, ascPageStart, ascPageEnd, hasExactValue);
			}
			return null;
		}		
		// no page was found for the value, handle seperately
		else {
			// Reached only when no page value equals or exceeds the search value, so the value
			// lies above the maximum.
			if(!ascending){ // find the first 100
				int end = Math.min(numEntries, 100);
				List<NumberedLocation> locs = data_GET_FROM_SORT(dataSet, 1, end, false);				
				return new ValueSearchResult(locs, 1, end, false);
			}
			else{ // find the last 100
				// The last 100-row page: with 2,345 entries it runs from 2,301 to 2,345.
				int start = numEntries - (numEntries-1)%100;
				int end = Math.min(numEntries, numEntries+ 100 - 1);

				List<NumberedLocation> locs = data_GET_FROM_SORT(dataSet, start, end, true);				
				return new ValueSearchResult(locs, start, end, false);
			}
		}
	}


    /**
     * Ranks by ordering the whole value table without the lookup. Descending sorts by value and
     * then ascending LOCATION_ID, the same tie order the lookup build uses, and ascending is its
     * exact reverse. Rows before start are skipped and reading stops after end.
     */
    public synchronized List<NumberedLocation> data_GET_FROM_SORT_SLOW_BUT_CERTAIN(DataSet dataSet, int start, int end, boolean ascending) throws SQLException{
        PreparedStatement stmtGetLocationFromID = sm.getStmtLs2locGetForID(dataSet.getLocationSet());
        String tableName;
        if(dataSet.isDecimal()){
            tableName = schema + ".DATA_DECIMAL_TABLE" + dataSet.getUNIQUE_ID();
        }else{
            tableName = schema + ".DATA_INTEGER_TABLE" + dataSet.getUNIQUE_ID();
        }
        String sql;
        if (!ascending) {
            sql = "SELECT LOCATION_ID, DATA_VALUE FROM "+tableName+" ORDER BY DATA_VALUE DESC, LOCATION_ID ASC FETCH NEXT "+end+" ROWS ONLY";
        } else {
            sql = "SELECT LOCATION_ID, DATA_VALUE FROM "+tableName+" ORDER BY DATA_VALUE ASC, LOCATION_ID DESC";
        }
        PreparedStatement stmt = dbc.prepareStatement(sql);
        List<NumberedLocation> locs = new ArrayList<NumberedLocation>(end-start+1);
        Number VAL;
        
        ResultSet results = stmt.executeQuery();
        int currentCount = 0;

        boolean isDecimal = dataSet.isDecimal();
        while(results.next() && (++currentCount <= end)){
            if(currentCount < start){
                continue;
            }
            
            int LOCATION_ID = results.getInt(1);
            if(isDecimal){
                VAL = results.getDouble(2);
            }else{
                VAL = results.getInt(2);
            }

            stmtGetLocationFromID.setInt(1, LOCATION_ID);
            ResultSet locResults = stmtGetLocationFromID.executeQuery();
            while(locResults.next()){
                locs.add(new NumberedLocation(LOCATION_ID, 
                                              locResults.getInt(1), 
                                              locResults.getInt(2),  
                                              locResults.getShort(3) == PLUS, 
                                              AnnoIndex.getInstance().sequence_GET_BY_ID(locResults.getInt(4)), 
                                              VAL));
            }
            locResults.close();
        }
        results.close();
        stmt.close();
        return locs;
    }

    /**
     * Runs the statements PageResult builds for the page bounds, in order, skips the first offset
     * rows across them, and turns the next numToFetch rows into NumberedLocations through the
     * per-set location lookup. Finding fewer rows than requested throws.
     */
    private List<NumberedLocation> data_GET_VALUED_LOCS(DataSet dataSet, int offset, int numToFetch, PageResult pr1, PageResult pr2) throws SQLException {
        PreparedStatement stmtGetLocationFromID = sm.getStmtLs2locGetForID(dataSet.getLocationSet());
        AnnoIndex ai = AnnoIndex.getInstance();
        List<NumberedLocation> locs = new ArrayList<NumberedLocation>(numToFetch);
        Number VAL;
        boolean isDecimal = dataSet.isDecimal();

        String tableName;
        if(isDecimal){
            tableName = schema + ".DATA_DECIMAL_TABLE" + dataSet.getUNIQUE_ID();
        }else{
            tableName = schema + ".DATA_INTEGER_TABLE" + dataSet.getUNIQUE_ID();
        }

        String[] sqls = PageResult.getSql(pr1, pr2, tableName, (int) DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(dataSet));
        
        int currentOffset = 0;
        int numEntries = 0;
        for (int i = 0; i < sqls.length; i++) {
            PreparedStatement stmt = dbc.prepareStatement(sqls[i]);
            ResultSet results = stmt.executeQuery();

            while(results.next() && (numEntries != numToFetch)){
                if((++currentOffset) <= offset){
                    continue;
                }

                numEntries++;
                
                int LOCATION_ID = results.getInt(1);
                if(isDecimal){
                    VAL = results.getDouble(2);
                }else{
                    VAL = results.getInt(2);
                }

                stmtGetLocationFromID.setInt(1, LOCATION_ID);
                ResultSet locResults = stmtGetLocationFromID.executeQuery();
                while(locResults.next()){
                    locs.add(new NumberedLocation(LOCATION_ID, locResults.getInt(1), locResults.getInt(2), locResults.getShort(3) == PLUS, ai.sequence_GET_BY_ID(locResults.getInt(4)), VAL));
                }
                locResults.close();
            }
            results.close();
            stmt.close();
            stmtGetLocationFromID.clearParameters();
        }
        
        if (locs.size() != numToFetch) {
            throw new SQLException("Programmer Error: Couldn't find all sort entries --> " + locs.size() + " of " + numToFetch + "(OFFSET:" + offset + ")");
        }
        return locs;
    }

    /**
     * Rebuilds the value sort lookup. Rows are read in descending value order with ascending
     * LOCATION_ID as tie-break, and for every PAGE_SIZE-th rank (1, 1001, 2001 and so on) one
     * entry stores that rank, its value, its location ID and the first and last location IDs of
     * the run of equal values holding it. Finally the number of rows read becomes the set's
     * location count.
     */
    protected void data_BUILD_SORT_LOOKUP_AND_ADD_COUNT(DataSet dataSet, boolean doTableDropAndReplaceIfNeeded) throws SQLException{
        if(doTableDropAndReplaceIfNeeded){
            tm.dropAndReplaceSortTable(dbh, dataSet);
        }
        
        boolean isDecimal = dataSet.getDataType().getValueType() == ValueType.Decimal;
        
        PreparedStatement stmtAdd;
        PreparedStatement stmtGet;
        if(isDecimal){
            String sqlGet = "SELECT LOCATION_ID, DATA_VALUE " +
                            "FROM " + schema + ".DATA_DECIMAL_TABLE" + dataSet.getUNIQUE_ID() + " " + 
                            "ORDER BY DATA_VALUE DESC, LOCATION_ID ASC";
            stmtGet = dbc.prepareStatement(sqlGet);

            String sqlAdd = "INSERT INTO " + schema + ".SORT_DECS_TABLE" + dataSet.getUNIQUE_ID() + 
                            " (PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, LAST_LOC_ID_FOR_VAL)" + 
                            " VALUES(?,?,?,?,?)";
            stmtAdd = dbc.prepareStatement(sqlAdd);
        }else{
            String sqlGet = "SELECT LOCATION_ID, DATA_VALUE " +
                            "FROM " + schema + ".DATA_INTEGER_TABLE" + dataSet.getUNIQUE_ID() + " " + 
                            "ORDER BY DATA_VALUE DESC, LOCATION_ID ASC";
            stmtGet = dbc.prepareStatement(sqlGet);

            String sqlAdd = "INSERT INTO " + schema + ".SORT_INTS_TABLE" + dataSet.getUNIQUE_ID() + 
                            " (PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, LAST_LOC_ID_FOR_VAL)" + 
                            " VALUES(?,?,?,?,?)";
            stmtAdd = dbc.prepareStatement(sqlAdd);
        }
        
        ResultSet results = stmtGet.executeQuery();
        int count = 0;

        int batchNum = 0;
        List<Integer> pendingStarts = new ArrayList<Integer>();
        List<Integer> pendingIDs = new ArrayList<Integer>();

        Number currentVal = null;
        Integer currentFirstLocID = null;
        Integer lastLocID = null;
        
        while(results.next()){
            boolean doEntry = ((count % PAGE_SIZE) == 0);
            count++;
            
            int id = results.getInt(1);
            Number val;
            if(isDecimal){
                val = results.getDouble(2);
            }else{
                val = results.getInt(2);
            }
            
            // A page entry cannot be written when it is reached, because the last location of its
            // value run is known only when the value changes, so entries wait in the pending
            // lists. For example, with 1,500 rows of 5.0 followed by smaller values, the entries
            // for ranks 1 and 1001 are both written at rank 1501, with first and last IDs taken
            // from ranks 1 and 1500.
            if(currentVal == null){
                currentFirstLocID = id;
            }else if(val.doubleValue() != currentVal.doubleValue()){
                if(!pendingStarts.isEmpty()){
                    int numEntries = pendingStarts.size();
                    for (int i = 0; i < numEntries; i++) {
                        stmtAdd.setInt(1, pendingStarts.get(i));
                        if(isDecimal){
                            // The values were boxed from getDouble or getInt, so these casts
                            // always match the set's value type.
                            stmtAdd.setDouble(2, (Double)currentVal);
                        }else{
                            stmtAdd.setInt(2, (Integer)currentVal);
                        }
                        stmtAdd.setInt(3, pendingIDs.get(i));
                        stmtAdd.setInt(4, currentFirstLocID);
                        stmtAdd.setInt(5, lastLocID);
                        stmtAdd.addBatch();
                        batchNum++;
                    }
                    pendingStarts.clear();
                    pendingIDs.clear();
                }
                currentFirstLocID = id;
            }
            currentVal = val;
            lastLocID = id;
            
            if(doEntry){
                pendingStarts.add(count);
                pendingIDs.add(id);
            }
        }
        // The final run never sees a value change, so its pending entries are written here.
        if(!pendingStarts.isEmpty()){
            int numEntries = pendingStarts.size();
            for (int i = 0; i < numEntries; i++) {
                stmtAdd.setInt(1, pendingStarts.get(i));
                if(isDecimal){
                    stmtAdd.setDouble(2, (Double)currentVal);
                }else{
                    stmtAdd.setInt(2, (Integer)currentVal);
                }
                stmtAdd.setInt(3, pendingIDs.get(i));
                stmtAdd.setInt(4, currentFirstLocID);
                stmtAdd.setInt(5, lastLocID);
                stmtAdd.addBatch();
                batchNum++;
            }
            pendingStarts.clear();
            pendingIDs.clear();
        }
        
        // All entries go to the database in a single batch.
        if(batchNum > 0){
            stmtAdd.executeBatch();
        }
        results.close();
        stmtGet.close();
        stmtAdd.close();
        
        // count is the number of value rows read, and it becomes the stored location count.
        dataSet_LOCATION_COUNT_SET(dataSet, count);
    }

    /**
     * Stores the count in the INT column, encoding counts above Integer.MAX_VALUE as negative, and
     * passes the stored value on to DatabaseFetcher's cache.
     */
    private void dataSet_LOCATION_COUNT_SET(DataSet ds, long count) throws SQLException{
        String sql = "UPDATE "+schema+".DATASET_TABLE " +
                     " SET LOCATION_COUNT=? " +
                     " WHERE DATASET_ID=?";
        PreparedStatement stmt = dbc.prepareStatement(sql);
        if(count > Integer.MAX_VALUE){
            count = Integer.MAX_VALUE - count;
        }
        stmt.setInt(1, (int)count);
        stmt.setInt(2, ds.getUNIQUE_ID());
        stmt.executeUpdate();
        stmt.close();
        
        DatabaseFetcher.getInstance().dataSet_CHANGE_LOCATION_COUNT(ds, count);
    }

    /**
     * Narrows a list of location IDs to those whose value passes the filter, with one query per
     * ID, so the output keeps the input order. Boolean data is stored as integers, where 1 means
     * true. A cancelled filter returns an empty list.
     */
    public synchronized List<Integer> data_FILTER_FETCH(DataFilterConfig config, List<Integer> currentPassingIDs, Future<FilterResult<Integer>> cancellableFilter) throws SQLException{
        List<Integer> passIDs = new ArrayList<Integer>();
        String sql;
        PreparedStatement stmt;
        if(config.getValueType() == ValueType.Decimal){
            sql = "SELECT DATA_VALUE "+
                  "FROM " + schema + ".DATA_DECIMAL_TABLE" + config.getDataSet().getUNIQUE_ID() + " " +
                  "WHERE LOCATION_ID=?";
            stmt = dbc.prepareStatement(sql);
            for(Integer locID : currentPassingIDs){
                if(cancellableFilter.isCancelled()){
                    stmt.close();
                    return new ArrayList<Integer>();
                }
                
                stmt.setInt(1, locID);
                ResultSet results = stmt.executeQuery();
                while(results.next()){
                    if(config.passes(results.getDouble(1))){
                        passIDs.add(locID);
                    }
                }
                results.close();
            }
            stmt.close();
        }else{
            boolean isBooleanType = (config.getValueType() == ValueType.Boolean);
            sql = "SELECT DATA_VALUE "+
                  "FROM " + schema + ".DATA_INTEGER_TABLE" + config.getDataSet().getUNIQUE_ID() + " " +
                  "WHERE LOCATION_ID=?";
            stmt = dbc.prepareStatement(sql);
            
            for(Integer locID : currentPassingIDs){
                if(cancellableFilter.isCancelled()){
                    stmt.close();
                    return new ArrayList<Integer>();
                }
                
                stmt.setInt(1, locID);
                ResultSet results = stmt.executeQuery();
                while(results.next()){

                    if(isBooleanType){
                        if(config.passes(results.getInt(1)==1)){
                            passIDs.add(locID);
                        }
                    }else{
                        if(config.passes(results.getInt(1))){
                            passIDs.add(locID);
                        }
                    }
                }
                results.close();
            }
            stmt.close();
        }
        return passIDs;
    }
    
    /**
     * Returns a SORTED list of the LOCATION_IDs that pass the given
     * DataFilterConfig. If the filter has been cancelled, an empty List will be
     * returned and WILL NOT be sorted.
     *
     * @param config the DataFilterConfig
     * @param cancellableFilter the Future of the filter, whose isCancelled()
     * will be checked as it processes
     * @return a FilterResult object containing a SORTED List of the
     * LOCATION_IDs that pass the given DataFilterConfig, which will be empty if
     * the filter has been cancelled.
     * @throws SQLException
     */
    public synchronized FilterResult<Integer> data_FILTER_FETCH(DataFilterConfig config, Future<FilterResult<Integer>> cancellableFilter) throws SQLException{
        // numTested counts every row read, and a cancelled run reports zero for it.
        int numTested = 0;
        List<Integer> passIDs = new ArrayList<Integer>();
        String sql;
        PreparedStatement stmt;
        ResultSet results;
        if(config.getValueType() == ValueType.Decimal){
            sql = "SELECT DATA_VALUE, LOCATION_ID "+
                  "FROM " + schema + ".DATA_DECIMAL_TABLE" + config.getDataSet().getUNIQUE_ID();
            stmt = dbc.prepareStatement(sql);
            results = stmt.executeQuery();
            while(results.next()){
                if(cancellableFilter.isCancelled()){
                    results.close();
                    stmt.close();
                    return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
                }
                numTested++;
                
                if(config.passes(results.getDouble(1))){
                    passIDs.add(results.getInt(2));
                }
            }
            results.close();
            stmt.close();
        }else{
            boolean isBooleanType = (config.getValueType() == ValueType.Boolean);
            sql = "SELECT DATA_VALUE, LOCATION_ID "+
                  "FROM " + schema + ".DATA_INTEGER_TABLE" + config.getDataSet().getUNIQUE_ID();
            stmt = dbc.prepareStatement(sql);
            results = stmt.executeQuery();
            while(results.next()){
                if(cancellableFilter.isCancelled()){
                    results.close();
                    stmt.close();
                    return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
                }
                numTested++;
                
                // Boolean values are tested as value == 1.
                if(isBooleanType){
                    if(config.passes(results.getInt(1)==1)){
                        passIDs.add(results.getInt(2));
                    }
                }else{
                    if(config.passes(results.getInt(1))){
                        passIDs.add(results.getInt(2));
                    }
                }
            }
            results.close();
            stmt.close();
        }
        Collections.sort(passIDs);
        return new FilterResult<Integer>(passIDs, numTested);
    }

    /**
     * Missing values come back as NaN in the primitive forms and as null in the boxed forms, so
     * callers can tell an absent value from zero.
     */
    public synchronized double[] data_GET_FROM_LOCATIONS_DECIMAL(DataSet dataSet, Location[] locations) throws SQLException{
        PreparedStatement stmtFetchDecimalValue = sm.getStmtDs2data(dataSet);
        double[] vals = new double[locations.length];
        int i = 0;
        for (Location loc : locations) {
            stmtFetchDecimalValue.setInt(1, loc.getUNIQUE_ID());
            ResultSet results = stmtFetchDecimalValue.executeQuery();
            vals[i] = results.next() ? results.getDouble(1) : Double.NaN;
            results.close();
            i++;
        }
        stmtFetchDecimalValue.clearParameters();
        return vals;
    }

    public synchronized Double[] data_GET_FROM_LOCATIONS_DECIMAL(DataSet dataSet, int[] ids) throws SQLException {
        PreparedStatement stmtFetchDecimalValue = sm.getStmtDs2data(dataSet);
        Double[] vals = new Double[ids.length];
        for (int i = 0; i < vals.length; i++) {
            stmtFetchDecimalValue.setInt(1, ids[i]);
            ResultSet results = stmtFetchDecimalValue.executeQuery();
            vals[i] = results.next() ? results.getDouble(1) : null;
            results.close();
        }
        stmtFetchDecimalValue.clearParameters();
        return vals;
    }
    
    public synchronized double[] data_GET_FROM_LOCATIONS_DECIMAL(DataSet dataSet, List<Location> locations) throws SQLException{
        PreparedStatement stmtFetchDecimalValue = sm.getStmtDs2data(dataSet);
        double[] vals = new double[locations.size()];
        int i = 0;
        for (Location loc : locations) {
            stmtFetchDecimalValue.setInt(1, loc.getUNIQUE_ID());
            ResultSet results = stmtFetchDecimalValue.executeQuery();
            vals[i] = results.next() ? results.getDouble(1) : Double.NaN;
            results.close();
            i++;
        }
        stmtFetchDecimalValue.clearParameters();
        return vals;
    }

    /**
     * Locations without a row get null, in the same order as the IDs passed in.
     */
    public synchronized Integer[] data_GET_FROM_LOCATIONS_INTEGER(DataSet dataSet, int[] ids) throws SQLException {
        PreparedStatement stmtFetchIntegerValue = sm.getStmtDs2data(dataSet);
        Integer[] vals = new Integer[ids.length];
        for (int i = 0; i < vals.length; i++) {
            stmtFetchIntegerValue.setInt(1, ids[i]);
            ResultSet results = stmtFetchIntegerValue.executeQuery();
            vals[i] = results.next() ? results.getInt(1) : null;
            results.close();
        }
        stmtFetchIntegerValue.clearParameters();
        return vals;
    }
    
    public synchronized Integer[] data_GET_FROM_LOCATIONS_INTEGER(DataSet dataSet, Location[] locations) throws SQLException{
        PreparedStatement stmtFetchIntegerValue = sm.getStmtDs2data(dataSet);
        Integer[] vals = new Integer[locations.length];
        int i = 0;
        for (Location loc : locations) {
            stmtFetchIntegerValue.setInt(1, loc.getUNIQUE_ID());
            ResultSet results = stmtFetchIntegerValue.executeQuery();
            vals[i] = results.next() ? results.getInt(1) : null;
            results.close();
            i++;
        }
        stmtFetchIntegerValue.clearParameters();
        return vals;
    }

    public synchronized Integer[] data_GET_FROM_LOCATIONS_INTEGER(DataSet dataSet, List<? extends Location> locations) throws SQLException{
        PreparedStatement stmtFetchIntegerValue = sm.getStmtDs2data(dataSet);
        Integer[] vals = new Integer[locations.size()];
        int i = 0;
        for (Location loc : locations) {
            stmtFetchIntegerValue.setInt(1, loc.getUNIQUE_ID());
            ResultSet results = stmtFetchIntegerValue.executeQuery();
            vals[i] = results.next() ? results.getInt(1) : null;
            results.close();
            i++;
        }
        stmtFetchIntegerValue.clearParameters();
        return vals;
    }

    /**
     * A null locationSet stores a genome-level row with the -5 sentinel in LOCATIONSET_ID.
     * Otherwise the genome comes from the location set and sequenceSet is not read.
     */
    public synchronized boolean locationSet_ADD_BG_FREQUENCIES(LocationSet locationSet, SequenceSet sequenceSet, double A, double C, double G, double T) throws SQLException{
        String sql = "INSERT INTO " + schema + ".BG_FREQ_TABLE " +
                     " (GENOME_ID, LOCATIONSET_ID, A_BASE, C_BASE, G_BASE, T_BASE) " +
                     " VALUES(?,?,?,?,?,?)";
        int ssID = (locationSet == null) ? sequenceSet.getUNIQUE_ID() : locationSet.getSequenceSet().getUNIQUE_ID();
        int lsID = (locationSet == null) ? -5 : locationSet.getUNIQUE_ID();
        
        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setInt(1, ssID);
        stmt.setInt(2, lsID);
        stmt.setDouble(3, A);
        stmt.setDouble(4, C);
        stmt.setDouble(5, G);
        stmt.setDouble(6, T);
        stmt.executeUpdate();
        stmt.close();
        return true;
    }

    /**
     * Uses the same -5 sentinel to select the genome-level row, and returns null when no row
     * matches.
     */
    public synchronized double[] locationSet_GET_BG_FREQ_ACGT(LocationSet locationSet, SequenceSet sequenceSet) throws SQLException{
        String sql = "SELECT A_BASE, C_BASE, G_BASE, T_BASE FROM " + schema + ".BG_FREQ_TABLE " +
                     " WHERE LOCATIONSET_ID=? AND GENOME_ID=?";
        int lsID = (locationSet == null) ? -5 : locationSet.getUNIQUE_ID();
        int ssID = (locationSet == null) ? sequenceSet.getUNIQUE_ID() : locationSet.getSequenceSet().getUNIQUE_ID();

        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setInt(1, lsID);
        stmt.setInt(2, ssID);
        ResultSet results = stmt.executeQuery();
        if(results.next()){
            double A = results.getDouble(1);
            double C = results.getDouble(2);
            double G = results.getDouble(3);
            double T = results.getDouble(4);
            results.close();
            stmt.close();
            
            return new double[]{A, C, G, T};
        }else{
            results.close();
            stmt.close();
            return null;
        }
    }

////////////
///////////
// methods for GO
/////////
///////////

	public synchronized void goTable_DROP_AND_CREATE(List<GoSubset> subsets, List<GoAnnotation> goAnnotationsThatWillGetSorted) throws SQLException {
		// The caller's list is sorted in place by GO ID before it is inserted.
		Collections.sort(goAnnotationsThatWillGetSorted, new Comparator<GoAnnotation>() {
		    @Override
			public int compare( final GoAnnotation arg0, final GoAnnotation arg1 ) {
		    	int id1 = arg0.getId();
		    	int id2 = arg1.getId();
		    	
				if ( id1 < id2 ) { return -1; }
				else if ( id1 > id2 ) { return 1; }
				else { return 0; } 
		    }
		});
		
		// Existing GO tables are dropped first, so the whole ontology is replaced rather than
		// merged.
		if (dbh.containsTable("GO_TABLE")) {
			tm.dropGoTables();
			
		}
		
		tm.createGoTable(goAnnotationsThatWillGetSorted, subsets.size());
		
		// subsets are numbered from 1 in sorted order
		Map<GoSubset, Integer> subset2number = new HashMap<GoSubset, Integer>();
		List<GoSubset> sortedSubsets = new ArrayList<GoSubset>( subsets );
		Collections.sort(sortedSubsets);
		// GO rows refer to subsets by these numbers, written '|'-joined into their SUBSET column,
		// and GOSUBSETS_TABLE maps the numbers back to names.
		int id = 1;
		for (GoSubset gs : sortedSubsets) {
			subset2number.put(gs, id);
			id++;
		}
		
///////////
///////////
// insert GO annotations
/////////
///////////
		{
			
			String sql = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".GO_TABLE")
			.append(" (ID, NAMESPACE, NAME, DESCRIPTION, ALT_IDS, IS_A, PART_OF, REGULATES, SUBSET)")
			.append(" VALUES(?,?,?,?,?,?,?,?,?)").toString();

			// All annotations go in as one batch; parent links are stored as '|'-joined IDs per
			// relation.
			PreparedStatement stmt = dbc.prepareStatement(sql);

			for(GoAnnotation goa : goAnnotationsThatWillGetSorted) {
				stmt.setInt(1, goa.getId());
				stmt.setInt(2, goa.getAspect().getVal());
				stmt.setString(3, goa.getName());
				stmt.setString(4, goa.getDescription());
				stmt.setString(5, GoAnnotation.concatenateObjects( goa.getAltIds(), "|" ));
				stmt.setString(6, GoAnnotation.concatenateIds( goa.getIsaParentSet(), "|" )); 
				stmt.setString(7, GoAnnotation.concatenateIds( goa.getPartOfParentSet(), "|" ) );
				stmt.setString(8, GoAnnotation.concatenateIds( goa.getRegulatesParentSet(), "|" ));
				stmt.setString(9, GoAnnotation.concatenateSubsets( subset2number, goa.getSubsets(), "|"));

				stmt.addBatch();
			}
			
			stmt.executeBatch();
			stmt.close();
		}
		
		
///////////
///////////
// GO subsets
/////////
///////////
		{		
			
			String sql = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".GOSUBSETS_TABLE")
			.append(" (ID, SUBSET, DESCRIPTION)")
			.append(" VALUES(?,?,?)").toString();

			PreparedStatement stmt = dbc.prepareStatement(sql);

			for(GoSubset subset : sortedSubsets) {
				stmt.setInt(1, subset2number.get(subset));
				stmt.setString(2, subset.getName());
				stmt.setString(3, subset.getDesc());

				stmt.addBatch();
			}
			
			stmt.executeBatch();
			stmt.close();		
			
		}
		

	}
	
	
	public synchronized boolean goOntologyTableExists() throws SQLException {
		return dbh.containsTable("GO_TABLE");
	}
	
	public synchronized boolean goOntologyForGeneTableExists(LocationSet locationSet) throws SQLException {
		return dbh.containsTable("GO2GENE_TABLE" + locationSet.getUNIQUE_ID());
	}
	

	/**
	 * Returns an empty map when the subset table is absent, so callers need no existence check.
	 */
	public synchronized Map<Integer,GoSubset> goSubsets_GET_ALL() throws SQLException {
		if (!dbh.containsTable("GOSUBSETS_TABLE")) { 
			return new HashMap<Integer,GoSubset>();
		}
		
		String sqlSubset = "SELECT ID, SUBSET, DESCRIPTION FROM " + schema + ".GOSUBSETS_TABLE";

		Statement stmtSubset = dbc.createStatement();
		ResultSet rsSubset = stmtSubset.executeQuery(sqlSubset);
		
		Map<Integer,GoSubset> id2subset = new HashMap<Integer, GoSubset>();
		
		while(rsSubset.next()) {
			int id = rsSubset.getInt(1);
			String subset = rsSubset.getString(2);
			String desc = rsSubset.getString(3);
			
			id2subset.put(id, new GoSubset(subset, desc));
		}
		
		rsSubset.close();
		stmtSubset.close();
		
		return id2subset;
	}
	
	/**
	 * Reads every GO term and rebuilds the ontology graph in two passes: terms are created first,
	 * then parent IDs are turned into is-a, part-of and regulates links, since a parent's row may
	 * come after its child's. Every stored parent ID must exist in the table, or the link step
	 * fails.
	 */
	public synchronized Map<Integer,GoAnnotation> goTable_GET_ALL() throws SQLException {
		if (!dbh.containsTable("GO_TABLE")) { 
			return new HashMap<Integer,GoAnnotation>();
		}
		
		
		Map<Integer,GoSubset> id2subset = goSubsets_GET_ALL();
		
		
		String sql = "SELECT  ID, NAMESPACE, NAME, DESCRIPTION, ALT_IDS, IS_A, PART_OF, REGULATES, SUBSET" +
		" FROM " + schema + ".GO_TABLE";

		Statement stmt = dbc.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		
		Map<Integer,GoAnnotation> id2go = new HashMap<Integer,GoAnnotation>();
		Map<GoAnnotation, List<Integer>> go2isaIDs = new HashMap<GoAnnotation, List<Integer>>();
		Map<GoAnnotation, List<Integer>> go2partOfIDs = new HashMap<GoAnnotation, List<Integer>>();
		Map<GoAnnotation, List<Integer>> go2regIDs = new HashMap<GoAnnotation, List<Integer>>();
		
		while (rs.next()) {
			// main goa
			int id = rs.getInt(1);
			GoAspect namespace = GoAspect.getNamespace(rs.getInt(2));
			String name = rs.getString(3);
			String desc = rs.getString(4);
			
			// id-mediated assignment
			List<Integer> alt_IDs = GoAnnotation.deconcatenateIds(rs.getString(5), "\\|");
			List<Integer> isa_IDs = GoAnnotation.deconcatenateIds(rs.getString(6), "\\|");
			List<Integer> partof_IDs = GoAnnotation.deconcatenateIds(rs.getString(7), "\\|");
			List<Integer> reg_IDs = GoAnnotation.deconcatenateIds(rs.getString(8), "\\|");
			
			// subset
			List<String> subsetIntegers = Arrays.asList(rs.getString(9).split("\\|"));
			List<GoSubset> subsets = new ArrayList<GoSubset>(subsetIntegers.size());
			for (String ssi : subsetIntegers) {
				// An empty SUBSET column splits into one empty token, which is skipped.
				if (ssi.isEmpty()) { continue; }
				subsets.add(id2subset.get(Integer.parseInt(ssi)));
			}
			
			
			GoAnnotation goa = new GoAnnotation( id, name, desc, namespace, alt_IDs, subsets );
			
			id2go.put(id, goa);
			
			if (!isa_IDs.isEmpty()) {
				go2isaIDs.put(goa, isa_IDs);
			}
			
			if (!partof_IDs.isEmpty()) {
				go2partOfIDs.put(goa, partof_IDs);
			}
			
			if (!reg_IDs.isEmpty()) {
				go2regIDs.put(goa, reg_IDs);
			}
		}
		rs.close();
		stmt.close();
		
		
		// handle is-a
		for (GoAnnotation goa : go2isaIDs.keySet()) {
			Set<GoAnnotation> parents = new HashSet<GoAnnotation>();
			
			// Each link is set on both sides: the parent goes into the child's parent set and the
			// child is added to the parent's child set.
			for (int id : go2isaIDs.get(goa)) {
				parents.add(id2go.get(id));
				id2go.get(id).addToIsaChildSet(goa);
			}
			
			goa.setIsaParentSet(parents);
		}
		
		// handle part of
		for (GoAnnotation goa : go2partOfIDs.keySet()) {
			Set<GoAnnotation> partOfs = new HashSet<GoAnnotation>();
			
			for (int id : go2partOfIDs.get(goa)) {
				partOfs.add(id2go.get(id));
				id2go.get(id).addToPartOfChildSet(goa);
			}
			
			goa.setPartOfParentSet(partOfs);
		}

		// handle regulates
		for (GoAnnotation goa : go2regIDs.keySet()) {
			Set<GoAnnotation> regs = new HashSet<GoAnnotation>();
			
			for (int id : go2regIDs.get(goa)) {
				regs.add(id2go.get(id));
				id2go.get(id).addToRegulatesChildSet(goa);
			}
			
			goa.setRegulatesParentSet(regs);
		}
		
		return id2go;
	}


	/**
	 * Replaces the set's GO assignment table and writes one row per GO term, gene and evidence
	 * code, ordered by GO ID, in one batch.
	 */
	public synchronized void go2gene_DROP_AND_CREATE(LocationSet geneSet, Map<GoAnnotation, Set<GoAssignment>> go2assignments) throws SQLException {
		String tableName = "GO2GENE_TABLE" + geneSet.getUNIQUE_ID();
		
		if (dbh.containsTable(tableName)) {
			tm.dropGo2GeneTable(geneSet.getUNIQUE_ID());
		}
		
		tm.createGo2GeneTable(geneSet.getUNIQUE_ID());
		
		List<GoAnnotation> goAnnos = new ArrayList<GoAnnotation>(go2assignments.keySet());
		Collections.sort(goAnnos, new Comparator<GoAnnotation>() {
		    @Override
			public int compare( final GoAnnotation arg0, final GoAnnotation arg1 ) {
		    	int id1 = arg0.getId();
		    	int id2 = arg1.getId();
		    	
				if ( id1 < id2 ) { return -1; }
				else if ( id1 > id2 ) { return 1; }
				else { return 0; } 
		    }
		});
		
		String sql = new StringBuilder()
		.append("INSERT INTO ").append(schema).append(".").append(tableName)
		.append(" (GO_ID, GENE_ID, EVIDENCE_CODE)")
		.append(" VALUES(?,?,?)").toString();

		PreparedStatement stmt = dbc.prepareStatement(sql);

		
		for (GoAnnotation goa : goAnnos) {
			Set<GoAssignment> goAsses = go2assignments.get(goa);
			
			for (GoAssignment goAss : goAsses) {
				Set<EvidenceCode> evCodes = goAss.getEvidenceCodes();
				
				for (EvidenceCode ec : evCodes) {

					stmt.setInt(1, goa.getId());
					stmt.setInt(2, goAss.getGene().getUNIQUE_ID());
					stmt.setInt(3, ec.getValue());

					stmt.addBatch();
				}
			}
		}
		
		
		stmt.executeBatch();
		stmt.close();
	}
	
	
	/**
	 * Returns an empty map when either GO table is missing. An already loaded ID map can be passed
	 * in to avoid reloading the ontology.
	 */
	public synchronized Map<GoAnnotation, Set<GoAssignment>> goAssignments_GET_ALL(
			LocationSet geneSet, 
			Map<Integer,GoAnnotation> id2goIfAlreadyFetched) throws SQLException {
		
		Map<GoAnnotation, Set<GoAssignment>> go2ass = new HashMap<GoAnnotation, Set<GoAssignment>>();
		
		if (!dbh.containsTable("GO_TABLE")) { 
			return go2ass;
		}
		
		if (!dbh.containsTable("GO2GENE_TABLE" + geneSet.getUNIQUE_ID())) {
			return go2ass;	
		}
		
		Map<Integer,GoAnnotation> id2go = (null != id2goIfAlreadyFetched) ? id2goIfAlreadyFetched : goTable_GET_ALL();
		Map<Integer, GeneAnno> id2gene = DatabaseFetcher.getInstance().geneAnno_GET_ALL_INDEXED_BY_ID(geneSet);
		
		// ORDER BY ensures we get all evidence codes for gene1_goa1 before we see gene1_goa2
		String sql = "SELECT  GO_ID, GENE_ID, EVIDENCE_CODE FROM " + schema + ".GO2GENE_TABLE" + geneSet.getUNIQUE_ID() +
		" ORDER BY GO_ID, GENE_ID ASC";

		Statement stmt = dbc.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		
		GoAnnotation lastAnnotation = null;
		GoAssignment lastAssignment = null;

		while (rs.next()) {

			GoAnnotation goa = id2go.get(rs.getInt(1));
			GeneAnno gene = id2gene.get(rs.getInt(2));
			
			EvidenceCode ec = EvidenceCode.getEvidenceCode(rs.getInt(3));
			
			if (null == goa || null == gene) {
				rs.close();
				stmt.close();
				
				throw new SQLException("Programmer error: could not fetch GO annotations :(.");
			}
			
			// Ordering by GO_ID then GENE_ID puts all evidence codes of one pair next to each
			// other, so a row matching the previous pair adds its code to the existing assignment.
			// Identity comparison works because both objects come from the same lookup maps.
			if (null != lastAssignment && lastAssignment.getGene() == gene && goa == lastAnnotation) {
				lastAssignment.addEvidenceCode(ec);
				continue;
			}
			
			lastAnnotation = goa;
			
			GoAssignment goAss = new GoAssignment( gene, ec );
			lastAssignment = goAss;

			if (!go2ass.containsKey(goa)) {
				go2ass.put(goa, new HashSet<GoAssignment>());
			}
			
			go2ass.get(goa).add(goAss);
			
		}

		rs.close();
		stmt.close();
	
		return go2ass;
	}
	
//////////
/////////
// tiled set public methods
////////
/////////

	public synchronized Collection<TiledSet> tiledSet_GET_ALL() throws SQLException {
		// Rebuilds each tiled set from its row: BIN_SIZES holds '|'-joined bin widths, and
		// SEQ_MINMAX holds '|'-joined triples of sequence ID, min and max.
		AnnoIndex ai = AnnoIndex.getInstance();
		
		String sql = "SELECT DATASET_ID, LOCATIONSET_ID, COMPRESSION_VALUE, PRIMARY_SPAN, BIN_SIZES, SEQ_MINMAX FROM " + schema + ".WIGGLE_TABLE";
		
		PreparedStatement stmt = dbc.prepareStatement(sql); 
		ResultSet results = stmt.executeQuery();
		
		Collection<TiledSet> tiledSets = new HashSet<TiledSet>();
		
		while (results.next()) {
			DataSet dataSet = ai.dataSet_GET_BY_ID(results.getInt(1));
			LocationSet locationSet = ai.locationSet_GET_BY_ID(results.getInt(2));
			TiledCompression compression = TiledCompression.getByValue(results.getInt(3));
			int primarySpan = results.getInt(4);
			
			String[] binTokens = results.getString(5).split("\\|");
			String[] seqMinMaxTokens = results.getString(6).split("\\|");
			

			int[] binWidths;
			
			// An empty column splits into one empty token, which means no bin widths.
			if (binTokens[0].isEmpty()) {
				binWidths = new int[0];
			} else {
				binWidths = new int[binTokens.length];
				for (int i=0; i < binWidths.length; i++) {
					binWidths[i] = Integer.parseInt(binTokens[i]);
				}
			}
			
			Map<Sequence,double[]> seq2minmax = new HashMap<Sequence,double[]>();
			
			// tokens come in triples: sequence id, min, max
			if (!seqMinMaxTokens[0].isEmpty()) {
				for (int i=0; i < seqMinMaxTokens.length; i+=3) {
					Sequence seq = ai.sequence_GET_BY_ID(Integer.parseInt(seqMinMaxTokens[i]));
					double[] minmax = { Double.parseDouble(seqMinMaxTokens[i+1]), Double.parseDouble(seqMinMaxTokens[i+2])};
					seq2minmax.put(seq, minmax);
				}
			}
			
			tiledSets.add(new TiledSet(dataSet, locationSet, compression, primarySpan, binWidths, seq2minmax));
			
		}
		
		
		results.close();
		stmt.close();
		return tiledSets;
	}
	
	/**
	 * Order: files and tiled tables first, then the location set, the data set and finally the
	 * WIGGLE_TABLE row, whose delete count decides the result.
	 */
	public synchronized boolean wiggle_REMOVE(TiledSet tiledSet) throws SQLException {
		tm.dropTiledSetTablesAndFiles(tiledSet);
		
		locationSet_REMOVE(tiledSet.getLocationSet());
		
		dataSet_REMOVE(tiledSet.getDataSet());
		
		PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema + ".WIGGLE_TABLE WHERE DATASET_ID=?");
		stmt.setInt(1, tiledSet.getDataSet().getUNIQUE_ID());
		
		int rowCount = stmt.executeUpdate();
		stmt.close();
		
		boolean success = rowCount > 0;
		
		return success;
	}
	
////////
/////////
// tiled set CREATE
////////
/////////
	public synchronized TiledSet tiledSet_CREATE(
					LocationSet locationSet,
					DataSet dataSet,
					TiledCompression compression,
					List<WiggleHeader> headers,
					PrimaryDataWriter primaryWriter,
					List<BinnedDataWriter> binnedWriters) throws SQLException {
		
		// Stores a new tiled set. It writes the WIGGLE_TABLE row, creates one bin table for the
		// primary span and one per binned writer, fills each with the sorted tiles and their file
		// offsets, and indexes them. It then copies the genome's background frequencies to the
		// location set and writes the location count to both sets.
		StringBuilder seq2minmaxString = new StringBuilder();
		Map<Sequence,double[]> seq2minmax = new HashMap<Sequence,double[]>();
		
		int num = 0;
		for (WiggleHeader header : headers) {
			// Sequences without values are left out; sequence 12 with min 0.5 and max 3.2 adds
			// 12|0.5|3.2.
			if (header.getCounts() == 0) { continue; }
			if (num > 0) { seq2minmaxString.append("|"); }
			seq2minmaxString.append(header.getSeq().getUNIQUE_ID()).append("|").append(header.getMinVal()).append("|").append(header.getMaxVal());
			seq2minmax.put(header.getSeq(), new double[] { header.getMinVal(), header.getMaxVal() } );
			num++;
		}
		
		// the SEQ_MINMAX column cannot hold longer strings
		if (seq2minmaxString.toString().length() > 32672) {
			throw new SQLException("Sorry, your Tiled Set contains too many Sequences!  Contact MochiView's author for a fix.");
		}
		
		StringBuilder binSizesString = new StringBuilder();
		// Bin widths are kept in writer order, both as text for the row and as an array for the
		// TiledSet.
		int[] binSizes = new int[binnedWriters.size()];
		
		num = 0;
		for (BinnedDataWriter writer : binnedWriters) {
			if (num > 0) { binSizesString.append("|"); }
			binSizesString.append(writer.getGridWidth());
			binSizes[num] = writer.getGridWidth();
			num++;
		}
		
////////
/////////
// tiled set lookup table
////////
/////////
		{
			String sqlWiggleTable = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".WIGGLE_TABLE ")
			.append(" (DATASET_ID, LOCATIONSET_ID, COMPRESSION_VALUE, PRIMARY_SPAN, BIN_SIZES, SEQ_MINMAX)")
			.append(" VALUES (?,?,?,?,?,?)").toString();
			PreparedStatement stmtWiggleTable = dbc.prepareStatement(sqlWiggleTable);
		
			stmtWiggleTable.setInt(1, dataSet.getUNIQUE_ID());
			stmtWiggleTable.setInt(2, locationSet.getUNIQUE_ID());
			stmtWiggleTable.setInt(3, compression.getMaxCompressedValue());
			stmtWiggleTable.setInt(4, primaryWriter.getBaseSpan());
			stmtWiggleTable.setString(5, binSizesString.toString());
			stmtWiggleTable.setString(6, seq2minmaxString.toString());
		
			stmtWiggleTable.executeUpdate();
			stmtWiggleTable.close();
		}
///////
//////
// BIN table
/////
////////	
		TiledSet tiledSet = new TiledSet(dataSet, locationSet, compression, primaryWriter.getBaseSpan(), binSizes, seq2minmax);
		tm.createTiledSetTables(tiledSet);
		
		num = dataSet.getUNIQUE_ID();
		
		List<List<TiledLocation>> tiledSets = new ArrayList<List<TiledLocation>>();
		List<String> suffixes = new ArrayList<String>();
		
		tiledSets.add(primaryWriter.getTiledLocs());
		// The primary table is suffixed with the data set ID alone and binned tables with
		// ID_width, e.g. 7 and 7_100.
		suffixes.add(""+num);
		
		for (BinnedDataWriter writer : binnedWriters) {
			tiledSets.add(writer.getTiledLocs());
			suffixes.add(num + "_" + writer.getGridWidth());
		}
		
		// used for filling in the BIN column of each bin table
		Map<Sequence,BinProfile> seq2bin = BinProfile.getSeq2Binner(dataSet.getSequenceSet());
		
		int index = 0;
		
		for (List<TiledLocation> locs : tiledSets) {
			
			// Each tile list is sorted before insertion.
			Collections.sort(locs);
			
			String tableName = "WIGGLE_BIN_TABLE" + suffixes.get(index);

			
			String sql = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".").append(tableName)
			.append("  (CHROMOSOME_ID, BIN, MIN_X, MAX_X, COUNT, START_OFFSET, END_OFFSET)")
			.append("  VALUES(?,?,?,?,?,?,?)").toString();
			
			PreparedStatement stmt = dbc.prepareStatement(sql);
			
			for (TiledLocation loc : locs) {
				stmt.setInt(1, loc.getSequence().getUNIQUE_ID());
				// The BIN value comes from the sequence's BinProfile, the same kind of binning the
				// overlap queries use to pick bins.
				stmt.setInt(2, seq2bin.get(loc.getSequence()).getBin(loc));
				stmt.setInt(3, loc.getMin());
				stmt.setInt(4, loc.getMax());
				stmt.setInt(5, loc.getValueCount());
				stmt.setLong(6, loc.getStartOffsetInclusive());
				stmt.setLong(7, loc.getEndOffsetExclusive());
				
				stmt.addBatch();
			}
			
			stmt.executeBatch();
			stmt.close();
			
			// Index names add the table's position in this loop, 0 for the primary table, so each
			// index name is distinct.
			String sqlIndex = "CREATE INDEX wigLookup" + dataSet.getUNIQUE_ID() + "_" + index + " ON " + schema + "." + tableName + " (CHROMOSOME_ID, BIN)";
			
			Statement stmtIndex = dbc.createStatement();
			stmtIndex.executeUpdate(sqlIndex);
			stmtIndex.close();
			
			
			index++;
		}
		
		// set background frequencies for the locationSet
		double[] bg = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(locationSet.getSequenceSet());
		// Copies the sequence set's background frequencies into a row for this location set.
		locationSet_ADD_BG_FREQUENCIES(locationSet, locationSet.getSequenceSet(), bg[0], bg[1], bg[2], bg[3]);
		
		// write the location count to LocationSet and DataSet
		long count = primaryWriter.getTotalCount();
		// Both counts take the primary writer's total count.
		locationSet_SET_LOCATION_COUNT(locationSet, count);
		dataSet_LOCATION_COUNT_SET(dataSet, count);
		
		return tiledSet;
	}
	
	/**
	 * Reports the cached flag, not a live check of the connection.
	 */
	public boolean isConnected() { return isConnected; }
	
	protected StatementManager getSm() { return sm; }
	
	protected TableManager getTm() { return tm; }
}
