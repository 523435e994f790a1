/*
 * Runs defragmentation of the active database on the worker's heavyRunnable, reporting progress
 * lines to the shared dialog and recording true in success, or false plus two error lines in
 * errorMessage, for DatabaseTask to read.
 */
package gui.menus.workers;

import io.database.DatabaseUpdater;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Defragments the current active database.
 *
 */
public class DatabaseDefragment extends DatabaseTask {

    /**
     * Defragments current active database.
     *
     *
     * @param owner
     * Frame owner.
     */
    public DatabaseDefragment(JComponent owner) {

        // Initialize modal dialog worker
        this.owner = owner;
        this.indeterminate = true;

        // Setup runnable to perform work
        heavyRunnable = new Runnable() {

            @Override
            public void run() {
                dialog.setCurrent("--> Beginning database defragmentation...", null);
                dialog.setCurrent("  --> Your computer will become sluggish during defragmentation...", null);
                try {
                    // The progress dialog is handed to the updater; any exception it throws ends
                    // in success false, with its message added after the generic one.
                    DatabaseUpdater.getInstance().defragmentDatabase(dialog);
                    dialog.setCurrent("  --> Defragmentation is complete.", null);
                    success = true;
                } catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Datbase Defragment", e);
                    errorMessage.add("Failed to defragment database.");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {
                    // In finally so the dialog is closed on success and on failure alike.
                    cleanupDialog();
                }
            }
        }; // End heavy runnable
    }
}
