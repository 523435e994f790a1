/*
 * Builds a cancelable background task that removes a collection of projects and everything
 * attached to them from the database. The runnable first gathers each project's data sets, motifs,
 * location sets and tiled sets into hash sets, then adds the data sets found on those location
 * sets, so an item reached by two paths is listed once. It then removes data sets, location sets,
 * tiled sets, motifs and finally the projects, in that order, reporting each step on the progress
 * dialog. The shared success field ends as true when all removals finish, null on cancel and false
 * on failure.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;

import io.database.DatabaseUpdater;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class DeleteProjectFromDB extends DatabaseTask {

	public DeleteProjectFromDB(	final JComponent owner,
								final Collection<ProjectAnno> projectsToDelete) {
		
		// No percentage is ever reported, hence indeterminate; cancelSupported lets the user stop
		// the run, which each loop below checks before every removal.
		this.indeterminate = true;
		this.cancelSupported = true;
		this.owner = owner;

		this.heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du=DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Updating database...", null);

				// Gather up all data sets, location sets, tiled sets and motifs to be deleted.
				Set<LocationSet> locationSets = new HashSet<LocationSet>();
				Set<DataSet> dataSets = new HashSet<DataSet>();
				Set<TiledSet> tiledSets = new HashSet<TiledSet>();
				Set<ScorableSeq> motifs = new HashSet<ScorableSeq>();

				for(ProjectAnno proj : projectsToDelete) {
					// Get all data sets at the project level
					dataSets.addAll(AnnoIndex.getInstance().dataSet_GET_FOR_PROJECTANNO(proj, false));
					motifs.addAll(MotifIndex.getInstance()
							.motifs_GET_BY_PROJECT(proj));
					
					// Get all location sets
					locationSets.addAll(AnnoIndex.getInstance().locationSet_GET_FOR_PROJECTANNO(proj, false));
					
					// Get all tiled data sets
					tiledSets.addAll(
							AnnoIndex.getInstance().tiledSet_GET_FOR_PROJECTANNO(proj));						
				}
				// Get data sets on any location sets included in the selected projects
				for(LocationSet ls : locationSets) {
					// Adding these to dataSets means they are removed before the location sets
					// they were found on, and a data set equal to one already found for a project
					// is not queued twice.
					dataSets.addAll(AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(ls, true));
				}
				
				try {
					// Delete data sets
					if (!dataSets.isEmpty()) {
						dialog.setCurrent("--> Removing " + dataSets.size()
								+ " Data Set(s) from database...", null);
					}
					// A cancel stops before the next removal, so items already removed stay
					// removed; success = null tells the caller it was canceled rather than failed.
					for (DataSet dataSetToDelete : dataSets) {
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Data Set: "
								+ dataSetToDelete.getName(), null);
						// A false result is turned into an exception, so the catch block logs it
						// and no later removal runs, projects included.
						boolean dsSuccess = du.dataSet_REMOVE(dataSetToDelete);
						if (!dsSuccess) {
							throw new Exception("Could not remove data set: "
									+ dataSetToDelete.getName());
						}
					}
					
					// Delete location sets
					if (!locationSets.isEmpty()) {
						dialog.setCurrent("--> Removing "
								+ locationSets.size()
								+ " Location Set(s) from database...", null);
					}
					for(LocationSet locationSetToDelete : locationSets) {
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Location Set: " + 
								locationSetToDelete.getName(), null);
						boolean lsSuccess = du.locationSet_REMOVE(locationSetToDelete);
						if (!lsSuccess) {
							throw new Exception("Could not remove Location Set: "
									+ locationSetToDelete.getName());
						}					
					}
					
					// Delete tiled data sets
					if (!tiledSets.isEmpty()) {
						dialog.setCurrent("--> Removing "
								+ tiledSets.size()
								+ " Tiled Set(s) from database...", null);
					}
					for(TiledSet tiledSetToDelete : tiledSets) {
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Tiled Set: " + 
								tiledSetToDelete.getName(), null);
						du.tiledSet_REMOVE(tiledSetToDelete);
					}
					
					// Delete motifs
					if (!motifs.isEmpty()) {
						dialog.setCurrent("--> Removing " + motifs.size()
								+ " Motif(s) from database...", null);
					}
					for(ScorableSeq motifToDelete : motifs) {
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Motif: " + 
								motifToDelete.getName(), null);
						boolean success = du.motif_REMOVE(motifToDelete);
						if (!success) {
							throw new Exception("Could not remove motif: " + 
									motifToDelete.getName());
						}
					}
					
					// Delete projects
					dialog.setCurrent("--> Removing "
							+ projectsToDelete.size()
							+ " Project(s) from database...", null);
					// Projects go last, after every set and motif gathered from them has been
					// handled.
					for(ProjectAnno proj : projectsToDelete) {
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						dialog.setCurrent("    --> Removing Project: " + 
								proj.getName(), null);
						boolean projSuccess = du.projectAnno_REMOVE(proj);
						
						if (!projSuccess) {
							throw new Exception("Failed to remove Project: " + proj.getName());
						}
					}
					success = true;					
					
				} catch (Exception e) {
					// Each failure, including those thrown above for a false result, is logged
					// with its stack trace and reported as two lines: a generic message, then the
					// exception's own message.
					Logger.getLogger("log").log(
							Level.SEVERE, "Delete Project Failed", e);
					errorMessage.add("Failed to delete Project.");
					errorMessage.add(e.getMessage());
					success = false;
					return;
				} finally {
					// Also runs on every early cancel return inside the try, so the dialog is
					// cleaned up on each outcome.
					cleanupDialog();
				}
			}
		};
	}
}
