package gui.menus.workers;

import gui.main.GUIController;
import gui.main.LaunchGUI;
import gui.menus.database.storage.ArchiveData;
import gui.menus.database.storage.BackupDatabase;
import gui.menus.database.storage.DatabaseUtilities;
import gui.menus.database.storage.ExtractDatabase;

import io.database.DatabaseLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.ThreadTracker;

/**
 * Switches active to selected database.
 *
 */
public class DatabaseActivator extends DatabaseTask {

    /**
     * Switches active to selected database.
     *
     *
     * @param owner
     * Frame owner.
     *
     * @param archiveToActivate
     * Archive to activate as default.
     *
     * @param keepCurrentGlobalSettings
     * If true then current Global Settings will be used, maintained,
     * and NOT from the new archive being opened.
     */
    public DatabaseActivator(JComponent owner,
                             final ArchiveData archiveToActivate,
                             final boolean keepCurrentGlobalSettings) {

        // Initialize modal dialog worker
        this.owner = owner;
        // Polling and shutdown below can take an unknown time, so the dialog shows no fixed
        // progress.
        this.indeterminate = true;

        // Setup runnable to perform work
        heavyRunnable = new Runnable() {

            @Override
            public void run() {

                // Determine archive name for database backup (null if unavailable)
                File archiveFile;
                // A null result marks that no archive slot could be found. The check is deferred
                // until after the active name is read, so the failure is reported through the
                // common catch.
                try {
                    archiveFile = DatabaseUtilities.getFirstAvailableArchiveFileName();
                } catch (IOException e) {
                    archiveFile = null;
                    e.printStackTrace();
                }
                final File destination = archiveFile;

                try {

                    // Archive currently active database
                    String name = DatabaseUtilities.getActiveDBData().getName();
                    dialog.setCurrent("--> Archiving currently active database (" + name + ")...", null);

                    // Make archive in unused folder number
                    if (destination == null) {
                        // Thrown before the workspace is collapsed or anything is deleted, so the
                        // active database is still in place when this fails.
                        throw new IOException("Could not access archive");
                    }

                    // Make copied list of current general settings
                    Properties generalProps = GlobalSettings.getInstance().getGeneralProperties();

                    // Attempt to freeze database operations
                    dialog.setCurrent("  --> Suspending database activity...", null);
                    ThreadTracker tt = ThreadTracker.getInstance();
                    // Polls every 200 ms for up to 30 s. Seconds come from integer division, so
                    // 29,999 ms still counts as 29 and the loop runs again. Still loading after
                    // the timeout does not abort here; the shutdown at the next step is forced
                    // anyway.
                    long start = System.currentTimeMillis(); // cancel in thirty seconds
                    long seconds = 0;
                    while (tt.isLoading() && seconds < 30) {
                        Thread.sleep(200); // Delay so that main program can quit itself first
                        seconds = ((System.currentTimeMillis() - start) / 1000);
                    }

                    // Force shutdown
                    if (tt.isLoading()) {
                        dialog.setCurrent("    --> Forcing database shutdown...", null);
                    }
                    // invokeAndWait runs the shutdown on the event dispatch thread and blocks this
                    // worker until it finishes, so the connection check below sees the outcome.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {

                            // Collapse workspace (shutdown threads/db)
                            GUIController.getInstance().prepareForShutdownUseWithCare();
                        }
                    }); // End runnable for event dispatch thread

                    // Check the active database connection
                    boolean isStillConnected = DatabaseLoader.isDBConnected();
                    // A live connection can still hold the database files, so the swap stops
                    // before any copy or delete.
                    if (isStillConnected) {
                        throw new IOException("Cannot get a file lock on database.");
                    }

                    // Archive current settings
                    File settingsDirectory = new File(StaticSettings.SETTINGS_PATH);

                    // Make backup/zip from database/settings directories
                    dialog.setCurrent("  --> Making archive from currently active database (takes ~3min/GB)...", null);

                    // Turnoff console logging
                    LaunchGUI.turnoffLogger();

                    // Make Archive
                    BackupDatabase backup = new BackupDatabase();
                    // The old database is archived before its directories are deleted. If this
                    // throws, the catch reports the failure and the active files are left on disk.
                    backup.backupDatabase(destination,
                            StaticSettings.ACTIVE_DATABASE_DIRECTORY,
                            settingsDirectory,
                            name);

                    // Write name into archive
                    DatabaseUtilities.updateArchiveName(destination, name);

                    // Deletion below proceeds only if the archive file actually exists.
                    if (!destination.exists()) {
                        throw new IOException("Failed to create archive.");
                    } else {
                        DatabaseUtilities.getArchiveData(destination, false);
                    }
                    dialog.setCurrent("  --> Archive creation successful.", null);


                    // Delete current active database
                    dialog.setCurrent("--> Deleting active database...", null);

                    // Delete entire database
                    boolean databaseDeletionSuccessful = FileAndStringUtilities.recursiveDelete(StaticSettings.ACTIVE_DATABASE_DIRECTORY);
                    // A failed recursive delete can leave the directory partly removed. The copy
                    // of the old database then exists only in the archive written above.
                    if (!databaseDeletionSuccessful) {
                        throw new IOException("CRITICAL ERROR.  Unable to fully delete current active database.");
                    }
                    boolean delSuccess = FileAndStringUtilities.recursiveDelete(settingsDirectory);
                    if (!delSuccess) {
                        throw new IOException("CRITICAL ERROR.  Unable to fully delete current active database settings.");
                    }
                    // Recreated empty so the extraction has target directories.
                    StaticSettings.ACTIVE_DATABASE_DIRECTORY.mkdir(); // Make database directory
                    settingsDirectory.mkdir(); // Make empty settings directory



                    // Unzip archive desired to active
                    String newActiveName = archiveToActivate.getName();
                    dialog.setCurrent("--> Activating (unzipping) archive: " + newActiveName, null);
                    dialog.setCurrent("    ...may take a while...", null);

                    // Prepare path to destination
                    File destDir = null;
                    // An empty base path means the working directory; the archive is unpacked
                    // relative to this root.
                    if (StaticSettings.BASE_PATH.isEmpty()) {
                        destDir = new File(".");
                    } else {
                        destDir = new File(StaticSettings.BASE_PATH);
                    }

                    // Extract!
                    ExtractDatabase.extractDatabase(newActiveName,
                            archiveToActivate.getArchiveFile(),
                            destDir);

                    // Refresh active database data
                    DatabaseUtilities.getActiveDBData();

                    // Add Settings from other archive settings
                    dialog.setCurrent("--> Configuring preferences and setting files...", null);

                    // generalProps was copied before the shutdown, so it holds the current
                    // session's values. The extracted settings file must exist here, or opening it
                    // throws after the old database is already gone. Its archive-specific entries
                    // are merged into the copy, which then replaces the file.
                    if (keepCurrentGlobalSettings) {

                        // Load new properties
                        Properties newProps = new Properties();
                        File globalPropsFile = new File(settingsDirectory.getPath()
                                + File.separator
                                + StaticSettings.PROPERTIES_FILENAME);
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(globalPropsFile);
                            newProps.load(fis);
                        } finally {
                            if (fis != null) {
                                fis.close();
                            }
                        }

                        // Add archive-specific properties to the current general properties
                        GlobalSettings.addSpecificPropertiesToGeneral(generalProps, newProps);

                        // Save new properties back to file
                        globalPropsFile.delete();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(globalPropsFile);
                            generalProps.store(fos, "");
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }

                    // Delete archive
                    boolean deleted = archiveToActivate.getArchiveFile().delete();
                    // Runs only after extraction and settings are done. Failing here reports a
                    // failed swap even though the new database is already active.
                    if (!deleted) {
                        throw new IOException("Unable to delete archive after activating!");
                    }

                    // Remove archive from list
                    DatabaseUtilities.updateArchiveName(archiveToActivate.getArchiveFile(), null);
                    dialog.setCurrent("--> Activation completed.", null);
                    success = true;
                } catch (Exception e) {
                    // Console logging was turned off before the backup, so it is restarted before
                    // the severe record is logged. The finally block reinitializes it again.
                    LaunchGUI.initLogger(false);
                    Logger.getLogger("log").log(Level.SEVERE, "Database Activation", e);
                    errorMessage.add("Failed to swap databases!");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {

                    // Reactivate logger
                    LaunchGUI.initLogger(false);

                    // Cleanup dialogs
                    cleanupDialog();
                }
            }
        }; // End heavy runnable
    }
}
