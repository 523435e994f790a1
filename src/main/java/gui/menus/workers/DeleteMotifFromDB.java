/*
 * Removes motifs one at a time on the worker thread and polls for a cancel before each one. It
 * throws on the first removal that returns false, so the error box names that motif.
 */
package gui.menus.workers;

import annotations.motifs.ScorableSeq;

import io.database.DatabaseUpdater;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class DeleteMotifFromDB extends DatabaseTask {
	
	public DeleteMotifFromDB(JComponent owner, final Collection<ScorableSeq> motifsToDelete) {
		indeterminate=true;
		cancelSupported=true;
		this.owner = owner;
		heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Updating database...", null);
				try {
					for (ScorableSeq motif : motifsToDelete) {
						// CANCEL REQUESTED
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Motif: " + motif.getName(), null);
						// This local success shadows the field inside the loop, which is why the
						// field is set below through DeleteMotifFromDB.this. At the cancel branch
						// above and in the catch, success still means the field.
						boolean success = du.motif_REMOVE(motif);
						if (!success) {
							throw new Exception("Failed to remove Motif: " + motif.getName());
						}
					}
					DeleteMotifFromDB.this.success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE , "Failed to Delete Motif" , e);
					errorMessage.add("Failed to delete Motif.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}

}
