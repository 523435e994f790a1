package gui.menus.workers;

import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;
import io.flatfiles.ScanFile;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Imports a file as a new Location Set with its Locations and, when the file holds annotation
 * columns, the Location annotations. On failure the new Location Set is removed again.
 */
public class ImportLocationSetToDB extends DatabaseTask {
	
	protected final File sourceFile;
	protected final ImportFileType fileType;
	private boolean hasAnnotation;
	
	public ImportLocationSetToDB(final JComponent owner, final LocationSet locationSet, final File sourceFile, 
			final ImportFileType fileType, final boolean hasAnnotation, final double[] optionalBGfrequencies) {
		this(owner, locationSet, sourceFile, fileType, optionalBGfrequencies, "Location Set");
		this.hasAnnotation = hasAnnotation;
	}
	
	/**
	 * Stores the Location Set and its Locations, then hands the stored set to
	 * {@link #importContent}; on failure {@link #removeContent} runs before the set is removed.
	 * @param jobName names the job in the log and the error message
	 */
	protected ImportLocationSetToDB(final JComponent owner, final LocationSet locationSet, final File sourceFile, 
			final ImportFileType fileType, final double[] optionalBGfrequencies, final String jobName) {
		this.owner = owner;
		this.indeterminate = true;
		this.sourceFile = sourceFile;
		this.fileType = fileType;
		this.heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Import initiated...", null);
				// Set only once the Location Set exists in the database, so the catch block
				// removes it only in that case.
				boolean locationSetAnnoImportSuccess = false;
				try {
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet);
					locationSetAnnoImportSuccess = true;
					
					ScanFile scanner = new ScanFile(fileType, sourceFile, 0);
					scanner.scanFile(true, locationSet);
					int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();
					
					ClearingHouseForImport.importLocations(sourceFile, fileType, numValidLinesNotIncludingHeader, dialog, newLocationSet, optionalBGfrequencies);
					importContent(newLocationSet, numValidLinesNotIncludingHeader);
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import " + jobName, e);
					removeContent();
					if (locationSetAnnoImportSuccess) {
						LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());
						try {
							boolean removed = du.locationSet_REMOVE(newLocationSet);
							if (!removed) {throw new Exception("Failed to remove annotation from database...");}
						} catch (Exception e2) {Logger.getLogger("log").log(Level.SEVERE, "Import " + jobName, e2); errorMessage.add("Severe database error.");}
					}
					errorMessage.add(jobName + " Import Failed.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				finally {
					cleanupDialog();
				}
			}
		};
	}
	
	/**
	 * Imports what the file holds beyond the Locations into the stored Location Set: here the
	 * Location annotations, when the file has them.
	 */
	protected void importContent(LocationSet newLocationSet, int numValidLinesNotIncludingHeader) throws Exception {
		if (hasAnnotation) {
			ClearingHouseForImport.importAnnotations(dialog, numValidLinesNotIncludingHeader, newLocationSet, sourceFile, fileType);
		}
	}
	
	/**
	 * Removes what {@link #importContent} may have stored; the Location Set itself is removed
	 * afterwards. Nothing to do here, as annotations go with their Location Set.
	 */
	protected void removeContent() {
	}
}
