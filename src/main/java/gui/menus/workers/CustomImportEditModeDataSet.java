/*
 * Creates an "edit mode" data set through ClearingHouseForImport and, when startVal is given,
 * fills it with one value per location of its location set. The value is written to a temporary
 * comma-separated file with lines "index,value", where the index runs from 1 to the location count
 * and the value is 1 for true and 0 for false. With three locations and startVal true, the lines
 * are "1,1", "2,1" and "3,1". That file is then imported as the set's data. A null startVal
 * creates the data set without any data. On failure, the data set with the same name is removed if
 * the name is unique.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.StaticSettings;

/**
 * Import Custom Edit Mode Data Set
 */
public class CustomImportEditModeDataSet extends DatabaseTask {
	public CustomImportEditModeDataSet(final JComponent owner, final DataSet dataSet, final Boolean startVal) {
		super();
		this.owner = owner;
		indeterminate = true;
		heavyRunnable = new Runnable() {
			
			public void run() {
                dialog.setCurrent("--> Creating 'Edit Mode' Data Set...", null);
				try {
                    DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, dataSet);
					if (startVal != null) {

                        File tempFile = new File(StaticSettings.TEMP_PATH + "temp_editmode.tab");
                        if (tempFile.exists()) tempFile.delete();
                        // The location count of the new set fixes both the number of lines written
                        // and the count passed to importData.
                        int numLocs = (int) DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(newDataSet.getLocationSet());
                        BufferedWriter out = null;
                        try {
                            out = new BufferedWriter(new FileWriter(tempFile));
                            String text = startVal ? "1" : "0";
                            for (int i=1;i<=numLocs;i++) {
                                out.write(i + "," + text);
                                out.newLine();
                            }
                        } finally {
                            // The writer is closed in finally so the file is flushed and released
                            // even if a write fails.
                            if (out != null) out.close();
                        }
                        ClearingHouseForImport.importData(dialog, tempFile, numLocs, newDataSet);
					}

					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Failed to Create Edit Mode Data Set", e);
                    e.printStackTrace();
					errorMessage.add("Edit mode Data Set creation failed.");
					// The lookup only returns a set when the name is unique, so rollback removes
					// nothing when the name matches several data sets.
					DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_IF_UNIQUE(dataSet.getName());
					if (ds != null) {
						try {
							DatabaseUpdater.getInstance().dataSet_REMOVE(ds);
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					}
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
