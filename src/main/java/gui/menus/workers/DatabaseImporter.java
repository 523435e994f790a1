/*
 * Imports a database archive as a background task. The worker copies the chosen file to the
 * archive file returned by DatabaseUtilities.getFirstAvailableArchiveFileName, gives that copy the
 * supplied name through updateArchiveName, then prints the steps for activating it. A failure is
 * logged and added as error lines, and the finally block hands the outcome to the shared dialog
 * cleanup.
 */
package gui.menus.workers;

import gui.menus.database.storage.DatabaseUtilities;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import utilities.FileAndStringUtilities;

public class DatabaseImporter extends DatabaseTask {
	
	public DatabaseImporter(JComponent owner, final File archiveInput, final String name) {
		this.owner = owner;
		// The copy reports no progress, so the dialog runs in indeterminate mode.
		indeterminate=true;
		heavyRunnable = new Runnable() {
			public void run() {
				try {
					dialog.setCurrent("--> Importing archive: " + archiveInput.getName(), null);
					File archiveDestination = DatabaseUtilities.getFirstAvailableArchiveFileName();
					FileAndStringUtilities.copyFile(archiveInput, archiveDestination);
					DatabaseUtilities.updateArchiveName(archiveDestination, name);
					dialog.setCurrent("--> NOTE: To make this your active database:", null);
					dialog.setCurrent("    [1] Close this window", null);
					dialog.setCurrent("    [2] Select the row in the table representing this database", null);
					dialog.setCurrent("    [3] Press the 'Activate' button", null);
					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE , "Database Import", e);
					errorMessage.add("Failed to import database.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}

}
