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
	
	public ImportLocationSetToDB(final JComponent owner, final LocationSet locationSet, final File sourceFile, 
			final ImportFileType fileType, final boolean hasAnnotation, final double[] optionalBGfrequencies) {
		this.owner = owner;
		this.indeterminate = true;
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
					if (hasAnnotation) {
						ClearingHouseForImport.importAnnotations(dialog, numValidLinesNotIncludingHeader, newLocationSet, sourceFile, fileType);
					}
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Location Set", e);
					if (locationSetAnnoImportSuccess) {
						LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());
						try {
							boolean removed = du.locationSet_REMOVE(newLocationSet);
							if (!removed) {throw new Exception("Failed to remove annotation from database...");}
						} catch (Exception e2) {Logger.getLogger("log").log(Level.SEVERE, "Import Location Set", e2); errorMessage.add("Severe database error.");}
					}
					errorMessage.add("Location Set Import Failed.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				finally {
					cleanupDialog();
				}
			}
		};
	}
}
