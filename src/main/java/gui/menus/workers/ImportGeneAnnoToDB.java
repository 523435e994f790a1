/*
 * Builds a background task that imports a gene annotation file into a new Location Set. It creates
 * the Location Set, scans the file to count its non-empty data lines, then loads Locations and
 * gene annotations from the same file using that count. Finally it caches the genes in memory. If
 * a step fails after the Location Set was created, that set is looked up by name and removed.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.ScanFile;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class ImportGeneAnnoToDB extends DatabaseTask {
	
	public ImportGeneAnnoToDB(final JComponent owner, final LocationSet locationSet, final File sourceFile, final double[] optionalBGfrequencies) {
		this.owner = owner;
		this.indeterminate = true;
		this.heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Import initiated...", null);
				boolean locationSetAnnoImportSuccess = false;
				try {
					ImportFileType fileType = ImportFileType.GeneAnnotation;
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet);
					// Set only after creation succeeds, so the catch block removes a Location Set
					// only when this task made it.
					locationSetAnnoImportSuccess = true;

					ScanFile scanner = new ScanFile(fileType, sourceFile, 0);
					// The scan counts non-empty lines after the header, and that count sizes both
					// loading steps below.
					scanner.scanFile(true, locationSet);
					int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();

					ClearingHouseForImport.importLocations(sourceFile, fileType, numValidLinesNotIncludingHeader, dialog, newLocationSet, optionalBGfrequencies);
					ClearingHouseForImport.importGeneAnnotations(dialog, numValidLinesNotIncludingHeader, newLocationSet, sourceFile, false);
					dialog.setCurrent("--> Loading genes into memory...", null);
					DatabaseFetcher.getInstance().geneAnnos_CACHE_SET(newLocationSet);
					success = true;
						
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Gene Anno", e);
					if (locationSetAnnoImportSuccess) {
						LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());						
						try {
							boolean removed = du.locationSet_REMOVE(newLocationSet);
							// A false return is turned into an exception so it is logged and
							// reported as a severe database error.
							if (!removed) {throw new Exception("Failed to remove annotation from database...");}
						} catch (Exception e2) {Logger.getLogger("log").log(Level.SEVERE, "Import Gene Anno", e2); errorMessage.add("Severe database error.");}
					}
					errorMessage.add("Gene Import Failed.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				finally {
					// Runs after both success and failure.
					cleanupDialog();
				}
			}			
		};
	}
}
