package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;
import io.flatfiles.ScanFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Imports one file as a new Location Set with its Locations (and any annotations), then loads the
 * mapped columns into new Data Sets on it. On failure the new Data Sets and Location Set are
 * removed again.
 */
public class ImportLocationSetAndDataSetToDB extends DatabaseTask {
	
	/**
	 * @param dataSet2columnHeader template Data Sets (pointing at the not yet stored Location Set)
	 * mapped to the file column their values come from
	 */
	public ImportLocationSetAndDataSetToDB(final JComponent owner, final Map<DataSet, String> dataSet2columnHeader,
			final LocationSet locationSet, final File sourceFile, final ImportFileType fileType, 
			final double[] optionalBGfrequencies) {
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
					// The Location Set and its Locations go in first, so the Data Sets reference
					// the stored set.
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet);
					locationSetAnnoImportSuccess = true;
					
					ScanFile scanner = new ScanFile(fileType, sourceFile, 0);
					scanner.scanFile(true, locationSet);
					int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();
					
					ClearingHouseForImport.importLocations(sourceFile, fileType, numValidLinesNotIncludingHeader, 
							dialog, newLocationSet, optionalBGfrequencies);
					
					// The map keys are only templates; the stored copies become the keys used for
					// the data.
					Map<DataSet, String> dbDataSet2columnHeader = new HashMap<DataSet, String>();
					for (DataSet dataSet : dataSet2columnHeader.keySet()) {
						DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(dataSet.getProjectAnno(), newLocationSet, 
								dataSet.getDataType(), dataSet.getName(), dataSet.getDescription()));
						dbDataSet2columnHeader.put(newDataSet, dataSet2columnHeader.get(dataSet));
					}
					
					ClearingHouseForImport.importData(dialog, numValidLinesNotIncludingHeader, newLocationSet, 
							sourceFile, fileType, dbDataSet2columnHeader, true);
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Location and Data Set", e);
					// Remove any data sets that were already created
					for (DataSet ds : dataSet2columnHeader.keySet()) {
						DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(ds.getName(), ds.getProjectAnno(), true);
						if (newDataSet == null) {
							continue;
						}
						try {
							du.dataSet_REMOVE(newDataSet);
						} catch (Exception e1) {
							Logger.getLogger("log").log(Level.SEVERE, "Import Location and Data Set", e1);
						}
					}
					if (locationSetAnnoImportSuccess) {
						LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());
						try {
							boolean removed = du.locationSet_REMOVE(newLocationSet);
							if (!removed) {throw new Exception("Failed to remove annotation from database...");}
						} catch (Exception e2) {Logger.getLogger("log").log(Level.SEVERE, "Import Location and Data Set", e2); errorMessage.add("Severe database error.");}
					}
					errorMessage.add("Location and Data Set Import Failed.");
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
