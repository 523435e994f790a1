/*
 * Deletes a collection of data sets one by one on the worker thread and stops early when a cancel
 * is requested. success ends true only if every removal reported true. It is null after a cancel
 * and false after an exception.
 */
package gui.menus.workers;

import annotations.DataSet;

import io.database.DatabaseUpdater;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class DeleteDataSetFromDB extends DatabaseTask {
	
	public DeleteDataSetFromDB(JComponent owner, final Collection<DataSet> dataSetsToDelete) {
		indeterminate=true;
		cancelSupported=true;
		this.owner = owner;
		heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				try {
					dialog.setCurrent("--> Removing " + dataSetsToDelete.size() + " Data Set(s) from database...", null);
					int numDeleted = 0;
					for (DataSet ds : dataSetsToDelete) {
						// CANCEL REQUESTED
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							if (numDeleted > 0) {
								dialog.setCurrent("    --> Deleted " + numDeleted + " of " + dataSetsToDelete.size() + " Data Sets", null);
							}
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Data Set: " + ds.getName() + "...", null);
						// Each removal is combined with the earlier results, so success stays
						// false once any data set fails to be removed.
						success = du.dataSet_REMOVE(ds) && (numDeleted == 0 || success);
						numDeleted++;
					}
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE , "Failed to Delete Data Set" , e);
					errorMessage.add("Failed to delete Data Set.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}

}
