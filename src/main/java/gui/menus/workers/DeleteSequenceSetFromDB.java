/*
 * Builds a background task that removes the given sequence sets from the database one at a time,
 * announcing each on the progress dialog. A false result from the updater aborts the remaining
 * removals and is reported through errorMessage with success set to false; otherwise success ends
 * as true.
 */
package gui.menus.workers;

import annotations.SequenceSet;

import io.database.DatabaseUpdater;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class DeleteSequenceSetFromDB extends DatabaseTask {		
	
	public DeleteSequenceSetFromDB(JComponent owner, Collection<SequenceSet> seqSetsToDelete) {
		indeterminate=true;
		this.owner=owner;
		heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du=DatabaseUpdater.getInstance();
				dialog.setCurrent("Updating database...",null);
				try {				
					// The count line appears only for two or more sets; a single set is announced
					// just by its own line below.
					if (seqSetsToDelete.size()>1) {
						dialog.setCurrent("--> Removing " + 
								seqSetsToDelete.size() + " Sequence Sets from database...", null);
					}
					for (SequenceSet seqSetToDelete : seqSetsToDelete) {
						dialog.setCurrent("    --> Removing Sequence Set: " + 
								seqSetToDelete.getName(), null);
						boolean gaSuccess = du.sequenceSet_REMOVE(seqSetToDelete);
						if (!gaSuccess) {
							throw new Exception("Failed to remove Sequence Set: " + seqSetToDelete.getName());
						}
					}
				
					success = true;
				
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Delete Sequence Set Failed", e);
					errorMessage.add("Failed to delete Sequence Set.");
					errorMessage.add(e.getMessage());
					success = false;
					return;
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
