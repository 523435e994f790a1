/*
 * Brings an existing embedded database up to the schema this build expects, at startup.
 * doMinorUpdatesAndCheckForMajor first checks that the database exists and is connected. It then
 * reads the stored version from MV_DB_PROPS, creating that table if it is missing, and refuses a
 * database marked newer than this build. Next it runs each schema step whose threshold is above
 * the stored version, in ascending order, and finally stamps the build's version. Each step helper
 * inspects the schema before altering it, so repeating a step changes nothing.
 */
package io.database;

import gui.main.SplashScreenUtilities;

import io.database.initialize.JavaDBHelper;

import java.sql.SQLException;

import javax.swing.JOptionPane;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * This class does minor updates to the database upon database start up.
 *
 */
public class DatabasePatcher {

    /**
     * Status codes returned by doMinorUpdatesAndCheckForMajor; callers compare the returned int
     * against them.
     */
    public static int EVERYTHING_OK = 1;
    public static int NO_CONNECTION = 2;
    public static int NO_DB = 3;
    public static int DB_IS_NEWER_THAN_THIS_VERSION = 4;
    public static int MAJOR_UPDATE = 5;

    /**
     * Carries out any necessary updates and returns int value, from database of
     * necessary updates.
     *
     * @return 1 if nothing is wrong, 2 if connection to the database fails,
     * 3 if no database exists, and 4 if the database was used with a more
     * recent version.
     * @throws java.sql.SQLException
     *
     */
    public static int doMinorUpdatesAndCheckForMajor() throws SQLException {

        JavaDBHelper helper = new JavaDBHelper(false);

        // Existence is checked before connection, so a missing database reports NO_DB rather than
        // NO_CONNECTION.
        if (!helper.dbExists()) {
            return NO_DB;
        }

        if (!helper.isConnected()) {
            return NO_CONNECTION;
        }

        // A database without a properties table gets one seeded at version 1.0, so it then
        // receives every step below.
        DatabaseProperties props = getDatabasePropertiesAndCreateTableIfNeeded(helper);

        // DefaultSettings.VERSION is a string parsed inside DatabaseProperties. On a newer
        // database, an error dialog is shown and no schema step runs.
        if (props.currentVersionIsAfter(DefaultSettings.VERSION)) {
            JOptionPane.showMessageDialog(null, "Cannot open! Database has been created/used with a more recent version: "+props.getCurrentVersion(),
                    "ERROR", JOptionPane.ERROR_MESSAGE);
            return DB_IS_NEWER_THAN_THIS_VERSION;
        }

        // Steps are cumulative. A database at 1.0 runs the 1.3, 1.32, 1.34 and 1.451 blocks in
        // order, while one at 1.32 gets only the 1.34 notice and the 1.451 step, because the
        // tolerance makes 1.32 not before 1.32.
        if (props.currentVersionIsBefore(1.3)) {
            // A database that still holds CHROMOSOME_SEQUENCE_TABLE is rejected with an
            // SQLException before any 1.3 step runs.
            boolean needToMigrate = (helper.containsTable("CHROMOSOME_SEQUENCE_TABLE"));
            if (needToMigrate) {
                throw new SQLException("Your database is very out of date and is no longer supported.");
            }
            updateLocationSetTableIfNeeded(helper);
            updateMotifAnnoTableIfNeeded(helper);
            updateMotifTypeIfNeeded(helper);
            addTiledSetTableIfNeeded(helper);
        }

        if (props.currentVersionIsBefore(1.32)) {
            updateTablesForCreatedDateIfNeeded(helper);
        }

        // Only shows a notice; no schema change is tied to this threshold.
        if (props.currentVersionIsBefore(1.34)) {
            JOptionPane.showMessageDialog(null,
                    GuiUtilityMethods.wrapTextWithNewLine("<html><b>Note:</b> This database version pre-dates v1.34, which included adjustments " +
                                                "to how the heights of axis-bound tracks are calculated.  The database is now being updated " +
                                                "to the current version, and any such tracks may appear taller than they had previously.  " +
                                                "(You can readjust the height in the 'NEW PLOT' menu or by typing 'Ctrl+H' while browsing " +
                                                "the plot).</html>", 100, "<br>"),
                    "Database Update",
                    JOptionPane.INFORMATION_MESSAGE);
        }

        if (props.currentVersionIsBefore(1.451)) {
            updateTiledSetTableIfNeeded(helper);
        }

        // The version is stamped last, so a step that throws leaves the stored version as it was,
        // and the same steps run again on the next start.
        if (props.currentVersionIsBefore(DefaultSettings.VERSION)) {
            helper.properties_UPDATE(Double.parseDouble(DefaultSettings.VERSION));
        }

        return EVERYTHING_OK;
    }

    /**
     * @param helper
     * @return true is it adds the column to the table; false otherwise
     * @throws SQLException
     */
    public static Boolean updateLocationSetTableIfNeeded(JavaDBHelper helper) throws SQLException {

        // Only GROUP_COUNT is checked; when it is added, existing rows take the default 0.
        boolean alreadyUpdatedTable = helper.containsColumn("LOCATIONSET_TABLE", "GROUP_COUNT");
        if (alreadyUpdatedTable) {
            return false;
        }

        SplashScreenUtilities.updateSplash("Updating Location Set table...", true);
        String sqlColumn = "ALTER TABLE " + helper.getSchema() + ".LOCATIONSET_TABLE " + "ADD COLUMN GROUP_COUNT INT DEFAULT 0";
        helper.executeSQL(sqlColumn);

        return true;
    }

    /**
     * @param helper
     * @return true if this needed to be applied and the column was added, false
     * row already existed
     * @throws SQLException
     */
    public static Boolean updateMotifAnnoTableIfNeeded(JavaDBHelper helper) throws SQLException {

        // Only PREF_LOD is checked. The four background-frequency columns below are added in the
        // same call, so PREF_LOD's presence stands for all five.
        boolean alreadyUpdatedMotifTable = helper.containsColumn("MOTIF_ANNO_TABLE", "PREF_LOD");
        if (alreadyUpdatedMotifTable) {
            return false;
        }

        SplashScreenUtilities.updateSplash("Updating Motif table...", true);
        String sqlColumn = "ALTER TABLE " + helper.getSchema() + ".MOTIF_ANNO_TABLE " + "ADD COLUMN PREF_LOD DECIMAL(9,4) DEFAULT -100";
        helper.executeSQL(sqlColumn);
        sqlColumn = "ALTER TABLE " + helper.getSchema() + ".MOTIF_ANNO_TABLE " + "ADD COLUMN A_BGFREQ DECIMAL(7,6) DEFAULT -9";
        helper.executeSQL(sqlColumn);
        sqlColumn = "ALTER TABLE " + helper.getSchema() + ".MOTIF_ANNO_TABLE " + "ADD COLUMN C_BGFREQ DECIMAL(7,6) DEFAULT -9";
        helper.executeSQL(sqlColumn);
        sqlColumn = "ALTER TABLE " + helper.getSchema() + ".MOTIF_ANNO_TABLE " + "ADD COLUMN G_BGFREQ DECIMAL(7,6) DEFAULT -9";
        helper.executeSQL(sqlColumn);
        sqlColumn = "ALTER TABLE " + helper.getSchema() + ".MOTIF_ANNO_TABLE " + "ADD COLUMN T_BGFREQ DECIMAL(7,6) DEFAULT -9";
        helper.executeSQL(sqlColumn);

        return true;
    }
    
    public static Boolean updateMotifTypeIfNeeded(JavaDBHelper helper) throws SQLException {
        // Returns false without changes when MOTIF_TYPE exists; otherwise it adds the column with
        // default 1 and returns true.
        boolean alreadyUpdatedMotifTable = helper.containsColumn("MOTIF_ANNO_TABLE", "MOTIF_TYPE");
        if (alreadyUpdatedMotifTable) {
                    return false;
        }
        SplashScreenUtilities.updateSplash("Updating Motif table...", true);
        String sqlColumn = "ALTER TABLE " + helper.getSchema() + ".MOTIF_ANNO_TABLE " + "ADD COLUMN MOTIF_TYPE SMALLINT DEFAULT 1";
        helper.executeSQL(sqlColumn);
        return true;
    }
    
    /*
    Adds an empty table for the tiled set class, stored under the name WIGGLE_TABLE
    */
    public static Boolean addTiledSetTableIfNeeded(JavaDBHelper helper) throws SQLException {
        // An existing WIGGLE_TABLE is left untouched and false is returned.
        boolean alreadyUpdatedTiledSetTable = helper.containsTable("WIGGLE_TABLE");
        if (alreadyUpdatedTiledSetTable){
            return false;
        }
        SplashScreenUtilities.updateSplash("Adding Tiled Set table...", true);
        // SEQ_MINMAX is created at 32672 characters, the same size that
        // updateTiledSetTableIfNeeded widens older tables to.
        String sql = "create table "+helper.getSchema()+".WIGGLE_TABLE ( " 
                        + "DATASET_ID INT, "
                        + "LOCATIONSET_ID INT, "
                        + "COMPRESSION_VALUE INT, "                       
                        + "PRIMARY_SPAN INT, "
                        + "BIN_SIZES VARCHAR(250), "
                        + "SEQ_MINMAX VARCHAR(32672), "
                        + "PRIMARY KEY(DATASET_ID) "                                          
                        + ") ";
        helper.executeSQL(sql);
        return true;
    }    
    
    public static Boolean updateTiledSetTableIfNeeded(JavaDBHelper helper) throws SQLException {
        // Reads the reported size of SEQ_MINMAX. A null value returns without changes, and only a
        // size of exactly "2000" is widened. Every path returns true.
        String val = helper.getTableColumnValue("WIGGLE_TABLE", "SEQ_MINMAX", "COLUMN_SIZE");
        if (val == null) return true;
        if (val.equals("2000")) {
            SplashScreenUtilities.updateSplash("Updating Tiled Set table...", true);
            String sqlColumn = "ALTER TABLE " + helper.getSchema() + ".WIGGLE_TABLE " + "ALTER COLUMN SEQ_MINMAX SET DATA TYPE VARCHAR(32672)";
            helper.executeSQL(sqlColumn);                
        }
        return true;
    }
    
    

    /**
     * Each index is dropped only when its flag is set and the index exists, so a second call drops
     * nothing.
     */
    public static void dropDataTableIndicesIfPresent(JavaDBHelper helper, boolean dropInt, boolean dropDecimal) throws SQLException {
        boolean intIndexed = helper.containsIndex("DATA_INTEGER_TABLE", "intsort");
        boolean decimalIndexed = helper.containsIndex("DATA_DECIMAL_TABLE", "datasort");
        if (dropInt && intIndexed) {
            String sql = "DROP INDEX " + helper.getSchema() + ".intsort";
            helper.executeSQL(sql);
        }
        if (dropDecimal && decimalIndexed) {
            String sql = "DROP INDEX " + helper.getSchema() + ".datasort";
            helper.executeSQL(sql);
        }
    }
    
    /**
     * The new table holds creation date, creation version and current version. properties_INIT
     * seeds it at 1.0 before it is read back.
     */
    private static DatabaseProperties getDatabasePropertiesAndCreateTableIfNeeded(JavaDBHelper helper) throws SQLException {
        boolean containsPropertiesTable = helper.containsTable("MV_DB_PROPS");
        if (!containsPropertiesTable) {
            String sql1 = "create table " + helper.getSchema()+
                          ".MV_DB_PROPS (" +
                          "CREATED_DATE BIGINT, " +
                          "CREATED_VERSION DECIMAL(10,4), " +
                          "CURRENT_VERSION DECIMAL(10,4), " +
                          "PRIMARY KEY(CREATED_DATE) )";
            helper.executeSQL(sql1);
            helper.properties_INIT(1.0);
        }
        return helper.properties_GET();
    }
    
    /**
     * Compares every existing table name with the fixed list by exact string equality, and adds
     * CREATED_DATE only where it is missing. Always returns true.
     */
    private static Boolean updateTablesForCreatedDateIfNeeded(JavaDBHelper helper) throws SQLException {
        SplashScreenUtilities.updateSplash("Updating tables for time-stamping...", true);
        String[] tables = new String[]{"DATASET_TABLE", "DATATYPE_TABLE", "EXPERIMENT_TABLE", "GENOME_TABLE", "LOCATIONSET_TABLE", "MOTIF_ANNO_TABLE"};
        // One timestamp is taken before the loop, so every row stamped in this run shares the same
        // value.
        long defaultTime = System.currentTimeMillis();
        for (String name : helper.getTableNames()) {
            boolean match = false;
            for (int i=0; i<tables.length; i++) {
                if (name.equals(tables[i])) {
                    match = true;
                    break;
                }
            }
            if (match) {
                if (!helper.containsColumn(name, "CREATED_DATE")) {
                    String sqlColumn = "ALTER TABLE " + helper.getSchema() + "." + name + " " + "ADD COLUMN CREATED_DATE BIGINT DEFAULT " + defaultTime;
                    helper.executeSQL(sqlColumn);
                }
            }
        }
        return true;
    }

    public static Boolean applyUpdate() throws SQLException {
        return false;
    }
}
