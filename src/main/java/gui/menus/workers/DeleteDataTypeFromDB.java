/*
 * Deletes data types together with what depends on them. It gathers the data sets and tiled sets
 * that AnnoIndex lists for each type, removes those data sets, then those tiled sets, then the
 * types themselves. Every loop polls for a cancel and sets success to null when it stops. A failed
 * data set or data type removal throws, so the remaining steps are skipped and the error box shows
 * the name.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.DataType;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class DeleteDataTypeFromDB extends DatabaseTask {
	
	public DeleteDataTypeFromDB(JComponent owner, final Collection<DataType> dataTypesToDelete) {
		indeterminate=true;
		cancelSupported=true;
		this.owner = owner;
		heavyRunnable = new Runnable() {
			public void run() {
				dialog.setCurrent("--> Updater...", null);
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Updating database...", null);
				// Sets merge duplicates when several types share a data set or tiled set, so each
				// one is removed once.
				Set<DataSet> dataSets = new HashSet<DataSet>();
				Set<TiledSet> tiledSets = new HashSet<TiledSet>();
				for (DataType dt : dataTypesToDelete) {
					// CANCEL REQUESTED
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						cleanupDialog();
						return;
					}
					dataSets.addAll(AnnoIndex.getInstance().dataSet_GET_FOR_DATATYPE(dt, true));
					tiledSets.addAll(AnnoIndex.getInstance().tiledSet_GET_FOR_DATATYPE(dt));
				}
				try {
					if (!dataSets.isEmpty()) {
						dialog.setCurrent("--> Removing " + dataSets.size() + " Data Set(s) from database...", null);
						int numDeleted = 0;
						for (DataSet dataSetToDelete : dataSets) {
							// CANCEL REQUESTED
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								if (numDeleted > 0) {
									dialog.setCurrent("    --> Deleted " + numDeleted + " of " + dataSets.size() + " Data Sets", null);
								}
								success = null;
								// This return is inside the try, so the finally block calls
								// cleanupDialog for it and for the returns below.
								return;
							}
							dialog.setCurrent("    --> Removing Data Set: " + dataSetToDelete.getName(), null);
							boolean dsSuccess = du.dataSet_REMOVE(dataSetToDelete);
							if (!dsSuccess) {
								throw new Exception("Could not remove data set: " + dataSetToDelete.getName());
							}
							numDeleted++;
						}
					}
					if (!tiledSets.isEmpty()) {
						dialog.setCurrent("--> Removing " + tiledSets.size() + " Tiled Set(s) from database...", null);
						for (TiledSet tiledSetToDelete : tiledSets) {
							// CANCEL REQUESTED
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								success = null;
								return;
							}
							dialog.setCurrent("    --> Removing Tiled Set: " + tiledSetToDelete.getName(), null);
							du.tiledSet_REMOVE(tiledSetToDelete);
						}
					}
					// Types are removed last, after the data sets and tiled sets found for them.
					dialog.setCurrent("--> Removing " + dataTypesToDelete.size() + " Data Type(s) from database...", null);
					// This is a new counter in this scope, separate from the data set count above,
					// so the cancel message counts data types only.
					int numDeleted = 0;
					for (DataType dt : dataTypesToDelete) {
						// CANCEL REQUESTED
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							if (numDeleted > 0) {
								dialog.setCurrent("    --> Deleted " + numDeleted + " of " + dataTypesToDelete.size() + " Data Types", null);
							}
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Data Type: " + dt.getName(), null);
						boolean dtSuccess = du.dataType_REMOVE(dt);
						if (!dtSuccess) {
							throw new Exception("Failed to remove Data Type: " + dt.getName());
						}
						numDeleted++;
					}
					// Reached only when no cancel and no failed removal interrupted the three
					// loops.
					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE , "Failed to Delete Data Type" , e);
					errorMessage.add("Failed to delete Data Type.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}

}
