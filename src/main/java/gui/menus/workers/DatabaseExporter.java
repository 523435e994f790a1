package gui.menus.workers;

import gui.main.GUIController;
import gui.menus.database.storage.ArchiveData;
import gui.menus.database.storage.BackupDatabase;
import gui.menus.database.storage.ExtractDatabase;

import io.database.DatabaseUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.ThreadTracker;

/**
 * Exports a database as a database archive.
 *
 */
public class DatabaseExporter extends DatabaseTask {

    /**
     * Exports a database as a database archive.
     *
     *
     * @param owner
     * Frame owner.
     *
     * @param destination
     * Destination for copied database archive.
     *
     * @param archiveData
     * Target archive to export, which also includes the target archive name.
     *
     * @param isAlreadyLocked
     * If true, then archive is already locked and does not need to be manipulated further.
     * In the event that it is not locked, then lockRequested will be used to apply lock.
     *
     * @param lockRequested
     * If true and archive is not already locked, then a lock will be placed on archive.
     */
    public DatabaseExporter(JComponent owner,
                            final File destination,
                            final ArchiveData archiveData,
                            final boolean isAlreadyLocked,
                            final boolean lockRequested) {

        // Initialize modal dialog worker
        this.owner = owner;
        // Export steps report no fixed progress, so the dialog stays indeterminate.
        this.indeterminate = true;
        // Cancel is honoured only through the backup listeners added before each archive is
        // written.
        this.cancelSupported = true;

        // Prepare the file paths used during exporting
        final File tempExtractedDatabaseDirectory = new File(StaticSettings.TEMP_PATH
                + File.separator
                + "TEMPORARY_EXTRACTED_ARCHIVE");
        // The same temporary settings path is used by DatabaseCreateNew. Each task wipes it, so
        // only one of them can run at a time.
        final File tempSettingsDirectory = new File(StaticSettings.TEMP_PATH
                + File.separator
                + StaticSettings.SETTINGS_FOLDER_NAME);
        // Saved open tabs are written here, inside the settings folder, so they end up in the
        // archive.
        final File tempSettingsTempDirectory = new File(StaticSettings.TEMP_PATH
                + File.separator
                + StaticSettings.SETTINGS_FOLDER_NAME
                + File.separator
                + "TEMP");
        final File tempGlobalSettings = new File(tempSettingsDirectory
                + File.separator
                + StaticSettings.PROPERTIES_FILENAME);

        // Setup runnable to perform work
        heavyRunnable = new Runnable() {

            @Override
            public void run() {
                dialog.setCurrent("--> Preparing database for export...", null);
                try {

                    // If active database is used then work appropriately...
                    if (archiveData.isActive()) {

                        // Attempt to freeze database operations
                        dialog.setCurrent("  --> Suspending database activity...", null);

                        // Remove invalid settings files before exporting
                        GlobalSettings.getInstance().purgeInvalidSettingsFiles();

                        // Wait for access to database
                        ThreadTracker tt = ThreadTracker.getInstance();
                        // Polls every 200 ms for up to 30 s. Unlike activation, still loading
                        // after the timeout aborts the export before anything is written.
                        long start = System.currentTimeMillis(); // cancel in thirty seconds
                        long seconds = 0;
                        while (tt.isLoading() && seconds < 30) {
                            Thread.sleep(200); // Delay so that main program can quit itself first
                            seconds = ((System.currentTimeMillis() - start) / 1000);
                        }
                        if (tt.isLoading()) {
                            throw new IOException("Database is active and cannot currently be exported.");
                        }

                        // Perform one final shutdown
                        boolean isStillConnected = DatabaseUpdater.getInstance().suspendDatabaseConnection();
                        if (isStillConnected) {
                            throw new IOException("Unable to shutdown database for export.");
                        }

                        // Setup temporary directory for new database
                        dialog.setCurrent("  --> Saving current settings...", null);
                        // A fresh settings folder keeps files from earlier exports out of the
                        // archive.
                        if (tempSettingsDirectory.exists()) {
                            FileAndStringUtilities.recursiveDelete(tempSettingsDirectory);
                        }
                        tempSettingsDirectory.mkdir();
                        tempSettingsTempDirectory.mkdir();

                        // Make sure archive directory is available for use
                        File archiveDB = new File(StaticSettings.ARCHIVED_DB_PATH);
                        if (!archiveDB.exists()) {
                            archiveDB.mkdir();
                        }

                        // Save all open sessions
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                GUIController.getInstance().saveOpenTabs(tempSettingsTempDirectory);
                            }
                        });

                        // Write data to Archive (in temp dir)
                        Properties prop = GlobalSettings.getInstance().getAllProperties();
                        // The lock flag is set only in the properties written to this archive's
                        // settings file.
                        if (lockRequested) {
                            prop.setProperty("LOCKED", "true");
                        }
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(tempGlobalSettings);
                            prop.store(fos, null);
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }

                        // Copy ost settings files into temp dir
                        File activeSettingsFolder = new File(StaticSettings.SETTINGS_PATH);

                        // Prepare filter for ost files
                        FilenameFilter select = new FilenameFilter() {

                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".ost");
                            }
                        };

                        // Copy into temp dir
                        File[] ostFiles = activeSettingsFolder.listFiles(select);
                        for (File f : ostFiles) {
                            FileAndStringUtilities.copyFile(f,
                                    new File(tempSettingsDirectory.getPath()
                                    + File.separator
                                    + f.getName()));
                        }

                        // Make backup/zip from database/settings directories
                        dialog.setCurrent("  --> Compressing Archive (takes ~3min/GB)...", null);

                        // Verify database is still there
                        if (!StaticSettings.ACTIVE_DATABASE_DIRECTORY.exists()) {
                            throw new IOException("Could not find active database directory!");
                        }

                        // Make Archive!
                        BackupDatabase backup = new BackupDatabase();
                        addCancelListener(backup);
                        // A null name is archived as "Unnamed".
                        String name = (archiveData.getName() == null) ? "Unnamed" : archiveData.getName();

                        // Make the backup!
                        backup.backupDatabase(destination,
                                StaticSettings.ACTIVE_DATABASE_DIRECTORY,
                                tempSettingsDirectory,
                                name);

                        // Process cancel if requested
                        if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED!", null);
                            // null marks a cancel; the partial destination is removed in the
                            // finally block.
                            success = null;
                            return;
                        }

                    } // If not active....
                    else {

                        // If the lock is requested and the archive is not YET locked,
                        // then the database will need to be extracted and modified
                        if (lockRequested && !isAlreadyLocked) {
                            dialog.setCurrent("  --> Extracting archive to apply lock...", null);

                            // Prepare/extract database/settings to temporary directory
                            if (tempExtractedDatabaseDirectory.exists()) {
                                FileAndStringUtilities.recursiveDelete(tempExtractedDatabaseDirectory);
                            }
                            tempExtractedDatabaseDirectory.mkdir();
                            // Extraction is expected to produce the JAVA_DBS and settings
                            // subfolders used below.
                            ExtractDatabase.extractDatabase(archiveData.getName(), archiveData.getArchiveFile(), tempExtractedDatabaseDirectory);

                            // Edit properties file in extracted database-- set a view-only lock
                            dialog.setCurrent("  --> Applying view-only lock...", null);
                            File globalSettings = new File(tempExtractedDatabaseDirectory.getPath()
                                    + File.separator
                                    + StaticSettings.SETTINGS_FOLDER_NAME
                                    + File.separator
                                    + StaticSettings.PROPERTIES_FILENAME);

                            // Handle the event that the archive no longer contains a settings file
                            if (!globalSettings.exists()) {
                                // Failing here keeps an unlocked copy from being exported when a
                                // lock was requested.
                                throw new IOException("Archive lacked required settings file.");
                            }

                            // Read-in, set lock, and save properties file
                            FileInputStream fis = null;
                            Properties prop = new Properties();
                            try {
                                fis = new FileInputStream(globalSettings);
                                prop.load(fis);
                            } finally {
                                if (fis != null) {
                                    fis.close();
                                }
                            }
                            // Stored as the string "true".
                            prop.setProperty("LOCKED", "true");

                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(globalSettings);
                                prop.store(fos, "");
                            } finally {
                                if (fos != null) {
                                    fos.close();
                                }
                            }

                            // Archive extracted database as the destination
                            dialog.setCurrent("  --> Compressing Archive (takes ~3min/GB)...", null);
                            BackupDatabase backup = new BackupDatabase();
                            addCancelListener(backup);
                            String name = (archiveData.getName() == null) ? "Unnamed" : archiveData.getName();

                            // Prepare archive contents
                            File tempD = new File(tempExtractedDatabaseDirectory.getPath()
                                    + File.separator
                                    + "JAVA_DBS");
                            File tempS = new File(tempExtractedDatabaseDirectory.getPath()
                                    + File.separator
                                    + StaticSettings.SETTINGS_FOLDER_NAME);
                            backup.backupDatabase(destination, tempD, tempS, name);

                            // Process cancel if requested
                            if (isCancelRequested()) {
                                dialog.setCurrent("--> CANCELED!", null);
                                success = null;
                                return;
                            }
                        } // If no lock but not active....
                        else {
                            dialog.setCurrent("  --> Copying archive...", null);
                            // The stored archive is copied as is and stays untouched.
                            FileAndStringUtilities.copyFile(archiveData.getArchiveFile(), destination);

                        } // End if not locked...
                    } // End if active....

                    dialog.setCurrent("  --> Database Exported.", null);
                    success = true;
                } catch (Exception e) {
                    // A partly written destination is removed on failure.
                    destination.delete();
                    Logger.getLogger("log").log(Level.SEVERE, "Database Export", e);
                    errorMessage.add("Failed to export database.");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {

                    // Delete temporary files
                    FileAndStringUtilities.recursiveDelete(tempExtractedDatabaseDirectory);
                    FileAndStringUtilities.recursiveDelete(tempSettingsDirectory);

                    // If cancel then delete archive
                    if (isCancelRequested() && destination != null) {
                        destination.delete();
                    }

                    // Restore database connection
                    try {
                        // Runs for every export, including archive exports where the connection
                        // was never suspended.
                        boolean isConnected = DatabaseUpdater.getInstance().reactivateDatabaseConnection();
                        if (!isConnected) {
                            throw new SQLException("Failed to reactivate database.  Close program and restart");
                        }
                    } catch (SQLException e) {
                        try {
                            // A failed reconnect is shown to the user on the event dispatch
                            // thread. It does not change the export result.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(dialog, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    cleanupDialog();
                }
            }
        }; // End heavy runnable
    }
}
