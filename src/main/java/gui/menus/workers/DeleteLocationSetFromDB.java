/*
 * Deletes location sets after first removing every data set that AnnoIndex links to them. Each
 * loop polls for a cancel and leaves success null when it stops. A removal that returns false
 * throws, so the error box names the set that failed.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class DeleteLocationSetFromDB extends DatabaseTask {
	
	public DeleteLocationSetFromDB(JComponent owner, final List<LocationSet> locationSetsToDelete) {
		indeterminate=true;
		cancelSupported=true;
		this.owner = owner;
		heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Updating database...", null);
				// A set, so a data set found for two location sets is removed once.
				Set<DataSet> dataSets = new HashSet<DataSet>();
				for (LocationSet ls : locationSetsToDelete) {
					dataSets.addAll(AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(ls, true));
				}
				try {
					// The header line prints only when there are data sets; otherwise the loop
					// below does nothing.
					if (!dataSets.isEmpty()) {
						dialog.setCurrent("--> Removing " + dataSets.size() + " Data Set(s) from database...", null);
					}
					int numDeleted = 0;
					for (DataSet dataSetToDelete : dataSets) {
						// CANCEL REQUESTED
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							if (numDeleted > 0) {
								dialog.setCurrent("    --> Deleted " + numDeleted + " of " + dataSets.size() + " Data Sets", null);
							}
							// The return passes through finally, so cleanupDialog still runs and
							// shows no error for the cancel.
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Data Set: " + dataSetToDelete.getName(), null);
						boolean dsSuccess = du.dataSet_REMOVE(dataSetToDelete);
						if (!dsSuccess) {
							throw new Exception("Could not remove data set: " + dataSetToDelete.getName());
						}
						numDeleted++;
					}
					dialog.setCurrent("--> Removing " + locationSetsToDelete.size() + " Location Set(s) from database...", null);
					// The counter is reset so the cancel message counts location sets only.
					numDeleted = 0;
					for (LocationSet ls : locationSetsToDelete) {
						// CANCEL REQUESTED
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							if (numDeleted > 0) {
								dialog.setCurrent("    --> Deleted " + numDeleted + " of " + locationSetsToDelete.size() + " Location Sets", null);
							}
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Location Set: " + ls.getName(), null);
						boolean lsSuccess = du.locationSet_REMOVE(ls);
						if (!lsSuccess) {
							throw new Exception("Failed to remove Location Set: " + ls.getName());
						}
						numDeleted++;
					}
					success = true;
				} catch (Exception e) {
					// Error lines are queued here, and cleanupDialog in the finally block shows
					// them once success is false.
					errorMessage.add("Failed to delete Location Set.");
					errorMessage.add(e.getMessage());
					success = false;
					Logger.getLogger("log").log(Level.SEVERE , "Delete Location Set From DB" , e);
				} finally {
					cleanupDialog();
				}
			}
		};
	}

}
