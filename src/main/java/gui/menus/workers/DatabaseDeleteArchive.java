package gui.menus.workers;

import gui.menus.database.storage.DatabaseUtilities;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import utilities.FileAndStringUtilities;

/**
 * Deletes defined archive and updates meta data.
 *
 */
public class DatabaseDeleteArchive extends DatabaseTask {

    /**
     * Deletes defined archive and updates meta data.
     *
     *
     * @param owner
     * Frame owner.
     *
     * @param archive
     * Archive to delete.
     */
    public DatabaseDeleteArchive(JComponent owner, final File archive) {

        // Initialize modal dialog worker
        this.owner = owner;
        // Deletion reports no fixed progress, so the dialog stays indeterminate.
        this.indeterminate = true;

        // Setup runnable to perform work
        heavyRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    dialog.setCurrent("--> Deleting archive...", null);

                    // Delete database/archive
                    if (archive.isDirectory()) {
                        boolean deleted = FileAndStringUtilities.recursiveDelete(archive);
                        if (!deleted) {
                            throw new IOException("Directory locked?");
                        }
                    } else {
                        boolean deleted = archive.delete();
                        if (!deleted) {
                            throw new IOException("File locked?");
                        }
                    }

                    // Remove archive from list
                    DatabaseUtilities.updateArchiveName(archive, null);
                    success = true;
                } catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Database Deletion", e);
                    errorMessage.add("Failed to delete database.");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {
                    // Runs whether the delete succeeded or failed.
                    cleanupDialog();
                }
            }
        }; // End heavy runnable
    }
}
