/*
 * Imports an alignment file into a new location set as a background database task. The constructor
 * only fills in the inherited task settings and builds heavyRunnable; the work runs later, when
 * the inherited task machinery executes that runnable with its progress dialog. On any exception
 * the partly imported location set is looked up by name and deleted, and the error text is
 * collected for display. The finally block closes the dialog in every outcome.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;
import io.flatfiles.ImportAlignment;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class ImportAlignmentToDB extends DatabaseTask {

    public ImportAlignmentToDB(JComponent owner, final LocationSet locationSet, final String refHeader, 
            final File sourceFile, final boolean isMauve, final double[] optionalBGfrequencies) {
        this.owner = owner;
        this.wrapErrorMessage = false;
        this.indeterminate = true;
        this.heavyRunnable = new Runnable() {
            @Override
            public void run() { 
                dialog.setCurrent("--> Import initiated...", null);
                try {             
                    ImportAlignment importer = new ImportAlignment(sourceFile, locationSet, 
                                                                   refHeader, isMauve);
                    importer.startImport(dialog, optionalBGfrequencies);
                    success = true;
                    
                } catch (Exception e) {   
                    Logger.getLogger("log").log(Level.SEVERE, "Import Alignment", e);
                    // The location set is found again by its name in the index, since the importer
                    // may already have stored it before failing; a null result means nothing was
                    // stored and there is nothing to undo.
                    LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());
                    if (newLocationSet != null) {
                        try {
                            boolean removed = DatabaseUpdater.getInstance().locationSet_REMOVE(newLocationSet);
                            if (!removed) {
                                throw new Exception("Failed to remove annotation from database...");
                            }
                        } catch (Exception e1) {
                            Logger.getLogger("log").log(Level.SEVERE, "Import Location Set", e1);
                            errorMessage.add("Severe database error.");
                        }
                    }
                    errorMessage.add("Failed to import data.");
                    errorMessage.add(e.getMessage());
                    success = false;
                    
                } finally {
                    cleanupDialog();
                }
            }
        };
    }
}
