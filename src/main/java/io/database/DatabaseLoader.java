/*
 * Fills the in-memory indices from the database. initializeDatabase first checks the DAO
 * connection. It then creates the retriever and updater singletons over the same DAO and reads
 * each annotation kind into AnnoIndex in a fixed order. After that it prepares statements, loads
 * location set counts and finally adds motifs to MotifIndex. disconnectDB and isDBConnected wrap
 * DAO calls, logging any SQLException and returning false instead.
 */
package io.database;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to load the database, which involves reading all relevant annotations into memory.<br><br>
 * M2 currently only loads the following:<br>
 * <ul>
 * <li>Data Types</li>
 * <li>Sequence Sets</li>
 * <li>Sequences</li>
 * <li>Project Annotations</li>
 * <li>Location Sets</li>
 * <li>Data Sets</li>
 * <li>Tiled Annotations</li>
 * <li>Motifs</li>
 * </ul>
 *
 * @see DatabaseAnnoRetriever
 * @see DatabaseDAO
 */
public class DatabaseLoader {
    /**
     * Returns the DAO's result. An SQLException is logged to the "log" logger, printed and turned
     * into false, so false covers both a refused disconnect and an error.
     */
    public static boolean disconnectDB() {
        try {
            return DatabaseDAO.getInstance().disconnect();
        } catch (SQLException e) {
            Logger.getLogger("log").log(Level.SEVERE, "Database Loader", e);
            e.printStackTrace();
            return false;
        }
    }
    public static boolean isDBConnected() {
        try {
            return DatabaseDAO.getInstance().isConnected();
        } catch (SQLException e) {
            Logger.getLogger("log").log(Level.SEVERE, "Database Loader", e);
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns false without loading anything when the DAO is not connected. An SQLException from
     * any load step propagates to the caller.
     */
    public static boolean initializeDatabase(boolean verbose) throws SQLException {
        // Start time for the elapsed milliseconds printed at the end when verbose.
        long x = System.currentTimeMillis();
        DatabaseDAO dao = DatabaseDAO.getInstance();
        if (!dao.isConnected()) {
            if (verbose) {
                System.out.println("--> DAO not connected!");
            }
            return false;
        }
        // Both singletons must exist before the next line; otherwise getInstanceIfInitialized
        // would return null, and the loops below would throw.
        DatabaseAnnoRetriever.initializeSingleton(dao);
        DatabaseUpdater.initializeSingleton(dao);
        DatabaseAnnoRetriever dr = DatabaseAnnoRetriever.getInstanceIfInitialized();
        AnnoIndex index = AnnoIndex.getInstance();
        if (verbose) {
            System.out.println("--> Loading data from database...");
        }
        // Data types, sequence sets and sequences are added before projects, location sets, data
        // sets and tiled sets, each kind fully loaded before the next is fetched.
        for (DataType dt : dr.dataTypes_GET_ALL()) {
            if (verbose) {
                System.out.println("\t--> DataType: "+dt.getName());
            }
            index.dataType_ADD(dt);
        }
        for (SequenceSet ss : dr.sequenceSet_GET_ALL()) {
            if (verbose) {
                System.out.println("\t--> SequenceSet: "+ ss.getName() + " [" + ss.getUNIQUE_ID() + "]");
            }
            index.sequenceSet_ADD(ss);
        }
        for (Sequence seq : dr.sequences_GET_ALL()) {
            if (verbose) {
                System.out.println("\t--> Sequence: "+ seq.getName());
            }
            index.sequence_ADD(seq);
        }
        for (ProjectAnno ca : dr.projectAnnos_GET_ALL()) {
            if (verbose) {
                System.out.println("\t--> Project: "+ ca.getName());
            }
            index.projectAnno_ADD(ca);
        }
        for (LocationSet ls : dr.locationSets_GET_ALL()) {
            if (verbose) {
                System.out.println("\t--> LocationSet: "+ ls.getName());
            }
            index.locationSet_ADD(ls);
        }
        for (DataSet ds : dr.dataSets_GET_ALL()) {
            if (verbose) {
                System.out.println("\t--> DataSet: "+ ds.getName());
            }
            index.dataSet_ADD(ds);
        }
        for (TiledSet ts : dr.tiledAnnos_GET_ALL()) {
            if (verbose) {
                System.out.println("\t--> TiledSet: "+ ts);
            }
            index.tiledAnno_ADD(ts);
        }
        // Runs only after every annotation kind above is in AnnoIndex.
        dao.prepareStatementsFromAnnoIndex();
        DatabaseFetcher.getInstance().loadLocationSetCounts();
        // Motifs go to MotifIndex rather than AnnoIndex; their count is only used for the verbose
        // message.
        MotifIndex.getInstance().motifs_ADD(dr.motifs_GET_ALL());
        if (verbose && MotifIndex.getInstance().getMotifCount() > 0) {
            System.out.println("\t--> " + MotifIndex.getInstance().getMotifCount()+" motif(s)");
        }
        if (verbose) {
            System.out.println("--> Database initialization took "+(System.currentTimeMillis()-x)+"ms\n");
        }
        return true;
    }
}
