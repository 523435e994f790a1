/*
 * Builds a cancelable background task that removes the given tiled sets from the database one by
 * one, updating the progress dialog as it goes. Success ends as true after all removals, null on
 * cancel and false if an exception is thrown, with messages added to errorMessage.
 */
package gui.menus.workers;

import annotations.TiledSet;

import io.database.DatabaseUpdater;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class DeleteTiledSetFromDB extends DatabaseTask {
	
	public DeleteTiledSetFromDB(	final JComponent owner, 
									final Collection<TiledSet> tiledSetsToDelete) {
		
		this.indeterminate = true;
		this.owner = owner;
		this.cancelSupported = true;
		
		this.heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				try {
					dialog.setCurrent("--> Removing " + tiledSetsToDelete.size() + " Tiled Set(s) from database...", null);
					int numDeleted = 0;
					for (TiledSet tiledSet : tiledSetsToDelete) {
						// numDeleted counts finished removals so a cancel can report partial
						// progress, e.g. canceling before the third of five sets shows "Deleted 2
						// of 5".
						if(isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							if(numDeleted > 0) {
								dialog.setCurrent("    --> " + 
										"Deleted " + numDeleted + " of " + tiledSetsToDelete.size() + " Data Sets", null);
							}
							success = null;
							return;
						} else {
							dialog.setCurrent("    --> Removing Tiled Set: " + tiledSet.getName() + "...", null);
							du.tiledSet_REMOVE(tiledSet);
							numDeleted++;
						}
					}
					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Failed to Delete Tiled Set", e);
					errorMessage.add("Failed to delete Tiled Set.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}

}
