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

public class DatabaseDAO {

    /**
     * Holds one annotation row until all matrices are loaded. Only one of affAnno and freqAnno is
     * set, chosen by type.
     */
    private class PartialMotifInfo{
        int id;
        int length;
        String name;
        MotifType type;
        AffinityMotifAnno affAnno = null;
        SeqMotifAnno freqAnno = null;
        Date createdDate = null;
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

    private static DatabaseDAO instance;

    public static short PLUS = 0;
    public static short MINUS = 1;
    
    private static int PAGE_SIZE = 1000;

    /**
     * The single instance is built on the first call, which may create the database.
     */
    protected static DatabaseDAO getInstance() throws SQLException{
        if (instance != null)
            return instance;
        instance = new DatabaseDAO();
        return instance;
    }

    private boolean isConnected = false;
    private final JavaDBHelper dbh = new JavaDBHelper(false);

    // Derby client connection objects
    private Connection dbc;               //Database connection
    private StatementManager sm;          //shared Statement Manager
    private TableManager tm;
    private final String schema;

    /**
     * Creates the database from the SQL script on first run. If the helper still has no
     * connection, it returns with isConnected false and no connection or managers, and reconnect
     * can finish the setup later.
     */
    private DatabaseDAO() throws SQLException {

        if (!dbh.dbExists()){
            SplashScreenUtilities.updateSplash("Creating new database...", false);
            dbh.createDatabase("/resource/sql/SQL_JavaDB.txt");
            try {
                DatabaseUtilities.updateActiveName("Auto-generated Database");
            } catch (IOException e) {e.printStackTrace(); throw new SQLException(e);}
        }

        // schema is final, so it is assigned before the early return.
        schema = dbh.getSchemaName();
        if (!dbh.isConnected()){
            return;
        }
        else
            isConnected = true;
        dbc = dbh.getConnection();

        // instantiate class variables
        sm = new StatementManager(dbc, schema);
        tm = new TableManager(dbc, dbh, sm, schema);
    }

    protected void prepareStatementsFromAnnoIndex() throws SQLException{
        sm.prepareStatementsFromAnnoIndex();
    }

    /** Rebuilds all the indices for this database */
    protected synchronized void rebuildIndices(ProgressDialog optionalDialog) throws SQLException{
        List<String> tableNames = new ArrayList<String>();
        DatabaseMetaData md = dbc.getMetaData();
        ResultSet rs = md.getTables(null, dbh.getSchemaName(), null, null);
        while (rs.next()) {
            // Column 3 of DatabaseMetaData.getTables is TABLE_NAME, so every table in the schema
            // is compressed.
            tableNames.add(rs.getString(3));
        }
        rs.close();
        CallableStatement cs = dbc.prepareCall
                ("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
        int count = 0;
        for (String table : tableNames) {
            count++;
            if (optionalDialog != null)
                optionalDialog.setCurrent("    --> Rebuilding table " + count+" of "+tableNames.size()+"...", null);
            else
                System.out.println("--> "+table);
            cs.setString(1, dbh.getSchemaName());
            cs.setString(2, table);
            // A nonzero third argument makes Derby rebuild the table's indices one at a time,
            // which uses less memory but takes longer.
            cs.setShort(3, (short)1);
            cs.execute();
            cs.clearParameters();
        }
    }
    protected JavaDBHelper getDBInterface(){
        return dbh;
    }

    /** disconnect DB connection and remove statements/timers */
    public boolean disconnect() {
        if (dbh.isConnected()){
            sm.removeAllStatements();
            dbh.disconnect();
        }
        // Returns whether the helper is still connected, so false means the disconnect succeeded.
        isConnected = dbh.isConnected();
        return isConnected;
    }

    /** suspend DB connection and remove statements/timers */
    public boolean suspendConnection() {
        if (dbh.isConnected()){
            sm.removeAllStatements();
            dbh.disconnect();
        }
        isConnected = dbh.isConnected();
        return isConnected;
    }

    /** reconnect to database*/
    public boolean reconnect() throws SQLException {
        // The StatementManager and TableManager are rebuilt because the old statements were
        // removed on suspend, and the AnnoIndex statements are prepared again on the new
        // connection.
        if (isConnected)
            return true;
        JavaDBHelper helper = dbh;
        helper.connect();
        isConnected = helper.isConnected();
        if (!isConnected)
            return false;
        dbc = helper.getConnection();
        sm = new StatementManager(dbc, schema);
        tm = new TableManager(dbc, dbh, sm, schema);
        sm.prepareStatementsFromAnnoIndex();
        return isConnected;
    }

    /** returns motif associated with the given ID, or returns null */
    public synchronized ScorableSeq motif_GET(int UNIQUE_ID) throws SQLException {

        String sql = "SELECT MOTIF_NAME, MOTIF_DESC, LENGTH, NUM_SEQUENCES, SPECIES,"+
                " EXPERIMENT_ID, PREF_LOD, A_BGFREQ, C_BGFREQ, G_BGFREQ, T_BGFREQ, MOTIF_TYPE, CREATED_DATE" +
                         " FROM "+schema+".MOTIF_ANNO_TABLE"+
                         " WHERE MOTIF_ID=?";

        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setInt(1, UNIQUE_ID);
        ResultSet results = stmt.executeQuery();

        ScorableSeq motif = null;
        // Returns null when no row has this MOTIF_ID. Only FrequencyMotif gets the sequence count
        // and background frequencies, and every other type becomes an AffinityMotif.
        while (results.next()){

            String MOTIF_NAME  = results.getString(1);
            String MOTIF_DESC  = results.getString(2);
            int LENGTH = results.getInt(3);
            Integer NUM_SEQUENCES = results.getInt(4);
            if (NUM_SEQUENCES < 1)
                NUM_SEQUENCES = null; // UNKNOWN sequence count
            Species SPECIES = Species.getSpecies(results.getString(5));
            // get experiment uid
            ProjectAnno projectAnno;
            int EXP_ID = results.getInt(6);
            if (EXP_ID == -100)
                projectAnno = null;
            else
                projectAnno = AnnoIndex.getInstance().projectAnno_GET_BY_ID(EXP_ID);

            //if PREF_LOD is < -99, set it to null
            Double PREF_LOD = results.getDouble(7);
            if (PREF_LOD < -99)
                PREF_LOD = null;

            // if ANY of the backgrounds < -1, then set opt array to null
            double A_BG = results.getDouble(8);
            double C_BG = results.getDouble(9);
            double G_BG = results.getDouble(10);
            double T_BG = results.getDouble(11);
            double[] acgt;

            if (A_BG < -1 || C_BG < -1 || G_BG < -1 || T_BG < -1)
                acgt = null;
            else
                acgt = new double[]{A_BG, C_BG, G_BG, T_BG};

            MotifType TYPE = MotifType.getValue(results.getInt(12));

            Date CREATED_DATE = new Date(results.getLong(13));

            motif = motif_GET_MATRIX(UNIQUE_ID, LENGTH, MOTIF_NAME, TYPE);

            motif.setCreatedDate(CREATED_DATE);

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
        
        // Zero-filled matrices sized from LENGTH. A position with no stored row stays at 0.0 for
        // all four bases.
        Map<Integer,double[][]> id2m = new HashMap<Integer,double[][]>();
        for (PartialMotifInfo pmi : infoList)
            id2m.put(pmi.id, new double[pmi.length][4]);

        motif_LOAD_ALL_MATRICES(id2m);
        List<ScorableSeq> motifs = new ArrayList<ScorableSeq>();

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

    private void motif_LOAD_ALL_MATRICES(Map<Integer,double[][]> id2m) throws SQLException{
        String sqlFetch = "SELECT MOTIF_ID, POSITION, A_FREQ, C_FREQ, T_FREQ, G_FREQ"+
                " FROM "+schema+".MOTIF_FREQMATRIX_TABLE";
        PreparedStatement stmtMotifFM = dbc.prepareStatement(sqlFetch);

        ResultSet results = stmtMotifFM.executeQuery();
        double[][] fm;
        int pos;
        while(results.next()){

            // Every matrix row must belong to a MOTIF_ID allocated by motif_GET_ALL and have a
            // POSITION from 1 to that motif's LENGTH. Otherwise fm is null or the index is out of
            // range.
            fm = id2m.get(results.getInt(1));

            pos = results.getInt(2);

            // Matrix columns come back in the order A, C, T, G and fill indices 0 to 3, the same
            // order motif_ADD_FREQS writes them, so the column named T_FREQ holds index 2 and
            // G_FREQ holds index 3. Reading and writing must keep this order together.
            fm[pos-1][0] = results.getDouble(3);
            fm[pos-1][1] = results.getDouble(4);
            fm[pos-1][2] = results.getDouble(5);
            fm[pos-1][3] = results.getDouble(6);
        }
        results.close();
        stmtMotifFM.close(); 
    }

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

        // LENGTH, NUM_SEQUENCES, MOTIF_TYPE, CREATED_DATE and the matrix are left unchanged. The
        // row is matched by the annotation's UNIQUE_ID, not by the name.
        String sql=
                "UPDATE "+schema+".MOTIF_ANNO_TABLE"+
                "   SET MOTIF_NAME=?, MOTIF_DESC=?, EXPERIMENT_ID=?, SPECIES=?,"+
                " PREF_LOD=?, A_BGFREQ=?, C_BGFREQ=?, G_BGFREQ=?, T_BGFREQ=?"+
                " WHERE MOTIF_ID=?";

        MotifAnnotation anno = motif.getOptionalAnnotation();

        // The value -100.0 marks "no preferred cutoff". The readers turn anything below -99 back
        // into null, so a real cutoff of -99.5 or lower would also read back as null.
        Double PREF_LOD = -100.0;
        if (anno!=null && anno.getOptionalPreferredCutoff() != null)
            PREF_LOD = anno.getOptionalPreferredCutoff();

        // The value -9 is the "no background" marker. The readers drop the whole array if any
        // entry is below -1, so one stored -9 discards all four.
        double[] acgt = {-9,-9,-9,-9};
        if (anno != null && anno instanceof SeqMotifAnno){
            double[] bgFreqs = ((SeqMotifAnno)anno).getOptionalPreferredBackgroundFrequencies();
            if (bgFreqs != null)
                acgt = bgFreqs;
        }

        // The value -100 means no project. The readers map exactly -100 back to a null project.
        int PROJ_ID = -100;
        if (anno!=null && anno.getProjectAnno() != null)
            PROJ_ID = anno.getProjectAnno().getUNIQUE_ID();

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
        // Any count other than exactly one updated row is reported as false.
        if (rowCount != 1)
            return false;
        stmt.close();
        return true;
    }
    /**
     * first remove the frequency matrix
     * then remove the row in the anno table
     */
    public synchronized boolean motif_REMOVE(ScorableSeq motif) throws SQLException{
        int UNIQUE_ID = motif.getOptionalAnnotation().getUNIQUE_ID();

        // Matrix rows are deleted before the annotation row so that no row keyed to this MOTIF_ID
        // outlives it. The result is false unless exactly one annotation row was removed.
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

        String sqlAddMotifAnno = "INSERT INTO "+schema+".MOTIF_ANNO_TABLE"+
                "   (MOTIF_NAME, MOTIF_DESC, LENGTH, NUM_SEQUENCES, SPECIES, EXPERIMENT_ID, PREF_LOD, A_BGFREQ, C_BGFREQ, G_BGFREQ, T_BGFREQ, MOTIF_TYPE, CREATED_DATE)"+
                "   VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";


        MotifAnnotation anno = motif.getOptionalAnnotation();
        MotifType type = motif.getMotifType();

        // Names longer than MAX_NAME_SIZE are cut, and an empty name becomes "NO NAME".
        // Descriptions are cut to MAX_DESC_SIZE.
        String MOTIF_NAME = motif.getName();
        if (MOTIF_NAME.length() > StaticSettings.MAX_NAME_SIZE)
            MOTIF_NAME = MOTIF_NAME.substring(0,StaticSettings.MAX_NAME_SIZE);
        else if (MOTIF_NAME.isEmpty())
            MOTIF_NAME = "NO NAME";

        String MOTIF_DESC = anno == null ? "" : anno.getDescription();
        if (MOTIF_DESC.length() > StaticSettings.MAX_DESC_SIZE)
            MOTIF_DESC = MOTIF_DESC.substring(0,StaticSettings.MAX_DESC_SIZE);

        Species SPECIES = anno == null ? Species.OTHER : anno.getSourceSpecies();

        // The value -100 marks an unknown count. The readers turn anything below 1 back into null,
        // so an empty hit set reads back as null rather than 0.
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

        // The annotation row must be inserted first because its generated key becomes the MOTIF_ID
        // of the matrix rows.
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
        // Dates are stored as epoch milliseconds, and the readers rebuild them with new
        // Date(long).
        stmt.setLong(13, motif.getCreatedDate().getTime());
        stmt.executeUpdate();
        ResultSet results = stmt.getGeneratedKeys();
        results.next();
        int UNIQUE_ID = results.getInt(1);
        results.close();
        stmt.close();

        // add frequencies
        motif_ADD_FREQS(motif, UNIQUE_ID);
        // Returns a fresh copy read back from the database, so the caller gets the new UID and the
        // stored (possibly truncated or defaulted) values rather than its own object.
        return motif_GET(UNIQUE_ID);
    }
    /**
     * Adds the motif to the freq_table
     * This must be done AFTER a motif's anno is added to the anno table
     */
    private synchronized void motif_ADD_FREQS(ScorableSeq motif, int MOTIF_ID) throws SQLException {

        String sqlAddMotif = "INSERT INTO "+schema+".MOTIF_FREQMATRIX_TABLE   (MOTIF_ID, POSITION, A_FREQ, C_FREQ, T_FREQ, G_FREQ)" +
                "   VALUES(?,?,?,?,?,?)";
        PreparedStatement stmt = dbc.prepareStatement(sqlAddMotif);
        double[][] fm = motif.getMatrix();

        // Positions are stored 1-based (pos+1), and both readers subtract 1. A 4-row matrix is
        // stored as POSITION 1 to 4.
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
}
