/*
 * Builds an empty database under a temporary name, moves it into the temp area with a copy of the
 * current general settings, and zips both into a new archive carrying the user's chosen name. The
 * constructor only computes four fixed paths and stores the work in heavyRunnable, sharing dialog,
 * success, errorMessage and the cancel flag with DatabaseTask. success ends true on completion,
 * false on any exception, and null on cancel. The finally block always removes the temporary
 * directories and deletes the archive if the task was cancelled.
 */
package gui.menus.workers;

import gui.menus.database.storage.BackupDatabase;
import gui.menus.database.storage.DatabaseUtilities;

import io.database.initialize.JavaDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;

/**
 * Creates a new database and stores it as an archive.
 *
 */
public class DatabaseCreateNew extends DatabaseTask {

    // Name of the temporary database
    private static String TEMP_DB = "TEMPORARY_DB";

    /**
     * Creates a new database and stores it as an archive.
     *
     *
     * @param owner
     * Frame owner.
     *
     * @param name
     * Name of new database.
     */
    public DatabaseCreateNew(JComponent owner, final String name) {

        // Initialize modal dialog worker
        this.owner = owner;
        this.indeterminate = true;
        // Cancel is only checked after the backup step, whose BackupDatabase is registered as a
        // cancel listener; earlier steps run to completion regardless.
        this.cancelSupported = true;





        // Prepare the file paths used during database creation
        final File tempSettingsDirectory = new File(StaticSettings.TEMP_PATH
                + File.separator
                + StaticSettings.SETTINGS_FOLDER_NAME);
        // This file lives inside tempSettingsDirectory, so it can only be written after that
        // directory is recreated by mkdir further down.
        final File tempGlobalSettings = new File(tempSettingsDirectory
                + File.separator
                + StaticSettings.PROPERTIES_FILENAME);
        // The rename below assumes the helper's TEMP_DB database sits at this path; if it does
        // not, renameTo fails and the task reports "Unable to move new database."
        final File tempDatabaseDir = new File(StaticSettings.DATABASE_SYSTEM_DIRECTORY
                + File.separator
                + TEMP_DB);
        // Any existing directory here is deleted before the rename, because renameTo may fail when
        // the target already exists.
        final File tempPostMoveDatabaseDir = new File(StaticSettings.TEMP_PATH
                + File.separator
                + StaticSettings.DB_NAME);

        // Setup runnable to perform work
        heavyRunnable = new Runnable() {

            @Override
            public void run() {
                dialog.setCurrent("--> Creating new database...", null);
                File destination = null;
                try {

                    // If the temporary database directory already exists then delete it
                    if (tempDatabaseDir.exists()) {
                        // A leftover directory from an earlier failed run would otherwise collide
                        // with the new database of the same name.
                        FileAndStringUtilities.recursiveDelete(tempDatabaseDir);
                    }

                    // Start a connection to the temporary database and create it
                    JavaDBHelper helper = new JavaDBHelper(TEMP_DB, false);
                    try {
                        // On SQLException the partial location is removed (delete only succeeds on
                        // a file or an empty directory), the connection is closed, and the cause
                        // is replaced by a generic IOException, so errorMessage shows only
                        // "Unknown error."
                        helper.createDatabase("/resource/sql/SQL_JavaDB.txt");
                    } catch (SQLException e) {
                        String loc = helper.getDatabaseLocation();
                        File f = new File(loc);
                        if (f.exists()) {
                            f.delete();
                        }
                        e.printStackTrace();
                        helper.disconnect();
                        throw new IOException("Unknown error.");
                    }
                    String loc = helper.getDatabaseLocation();
                    File f = new File(loc);
                    // Without an SQL error, success is still confirmed by the location existing on
                    // disk; each throw path disconnects first so the connection is released.
                    if (!f.exists()) {
                        helper.disconnect();
                        throw new IOException("Unknown database creation error.");
                    }
                    // Disconnecting before the rename releases the connection before its files are
                    // moved.
                    helper.disconnect();

                    // Move new database to temp directory
                    if (tempPostMoveDatabaseDir.exists()) {
                        FileAndStringUtilities.recursiveDelete(tempPostMoveDatabaseDir);
                    }
                    if (!tempDatabaseDir.renameTo(tempPostMoveDatabaseDir)) {
                        throw new IOException("Unable to move new database.");
                    }

                    // Prepare temporary directories
                    if (tempSettingsDirectory.exists()) {
                        FileAndStringUtilities.recursiveDelete(tempSettingsDirectory);
                    }
                    // Recreated empty so only the properties file written below ends up in the
                    // archived settings.
                    tempSettingsDirectory.mkdir();
                    File archiveDB = new File(StaticSettings.ARCHIVED_DB_PATH);
                    if (!archiveDB.exists()) {
                        archiveDB.mkdir();
                    }

                    // Write general settings to the temporary settings directory
                    Properties prop = GlobalSettings.getInstance().getGeneralProperties();
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(tempGlobalSettings);
                        prop.store(fos, null);
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }

                    // Archive database
                    destination = DatabaseUtilities.getFirstAvailableArchiveFileName();
                    BackupDatabase backup = new BackupDatabase();
                    addCancelListener(backup);
                    backup.backupDatabase(destination, tempPostMoveDatabaseDir, tempSettingsDirectory, name);
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED!", null);
                        // null marks a cancel as distinct from a failure; the return still runs
                        // finally, which deletes the partial archive.
                        success = null;
                        return;
                    }

                    // Write name into archive (and make archive available)
                    DatabaseUtilities.updateArchiveName(destination, name);
                    dialog.setCurrent("  --> Database Created.", null);
                    success = true;
                } catch (Exception e) {

                    // Delete failed creation
                    if (destination != null) {
                        // Removes a partly written archive left by a failed backup or naming step.
                        destination.delete();
                    }

                    // Report errors
                    Logger.getLogger("log").log(Level.SEVERE, "Database Creation", e);
                    errorMessage.add("Failed to create new database.");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {

                    // Delete temporary files
                    FileAndStringUtilities.recursiveDelete(tempSettingsDirectory);
                    // After a successful rename this directory no longer exists; deleting it
                    // covers failures that happened before the move.
                    FileAndStringUtilities.recursiveDelete(tempDatabaseDir);
                    FileAndStringUtilities.recursiveDelete(tempPostMoveDatabaseDir);

                    // If cancel then delete archive
                    if (isCancelRequested() && destination != null) {
                        destination.delete();
                    }

                    cleanupDialog();
                }
            }
        }; // End heavy runnable
    }
}
