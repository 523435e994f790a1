/*
 * Imports an Eland extended alignment file as a new location set plus one data set in a
 * background, cancelable task. The importer first analyzes the file against the location set's
 * sequence set, then writes locations and counts to a fixed temporary file, and that file is
 * bulk-loaded as locations and as data through ClearingHouseForImport. Cancel checks follow the
 * long steps; a cancel or an empty result ends with success set to null, while a failure removes
 * whatever data set and location set were already stored and sets success to false.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;
import io.flatfiles.ImportElandExtendedAsLocations;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

public class ImportElandExtendedLocationsToDB extends DatabaseTask {
    public ImportElandExtendedLocationsToDB(JComponent owner, final LocationSet locationSet, final DataSet dataSet, 
            final boolean includeFwd, final boolean includeRev, final boolean allowSingleMismatch, 
            final double[] acgtBGs, final int extensionSize, final File sourceFile) {

        this.owner = owner;
        this.indeterminate = true;
        this.cancelSupported = true;
        
        this.heavyRunnable = new Runnable() {
            @Override
            public void run() { 
                dialog.setCurrent("--> Import initiated...", null);
                LocationSet createdLocationSet = null;
                DataSet createdDataSet = null;
                try {
                    ImportElandExtendedAsLocations elandImporter = new ImportElandExtendedAsLocations();
                    // The importer is registered as a cancel listener so a cancel request can
                    // reach it during analysis.
                    addCancelListener(elandImporter);
                    elandImporter.analyzeElandFile(locationSet.getSequenceSet(), sourceFile, includeFwd, includeRev, 
                                                   allowSingleMismatch, extensionSize, dialog);
                    
                    // A cancel during analysis returns before anything is written; success is set
                    // to null, marking neither success nor failure.
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED.", null);
                        success = null;
                        return;
                    }

                    int numLocs = elandImporter.getNumberLocations();
                    if (numLocs == 0) {
                        // The message is shown on the Swing event thread, and invokeAndWait blocks
                        // this worker until that call returns.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(dialog, "No valid Locations were found.");
                            }
                        });
                        success = null;
                        return;
                    }
                    
                    // Prep the temporary location and data set file.
                    File tempFile = StaticSettings.TEMP_ELANDLOC_FILE; 

                    dialog.setCurrent("--> Writing Locations to temp file for bulk import (will take a while)...", null);
                    // The second argument is true only when no background frequencies were
                    // supplied; when they were, they replace whatever array this call returns.
                    double[] finalACGT = elandImporter.writeLocationsAndCountsToTempFileAndNullData(tempFile, acgtBGs==null, dataSet);
                    if (acgtBGs != null) finalACGT = acgtBGs;
                    if (isCancelRequested()) {
                        // Canceling here deletes the temporary file, and nothing has been stored
                        // in the database yet.
                        tempFile.delete();
                        dialog.setCurrent("--> CANCELED.", null);
                        success = null;
                        return;
                    }

                    // Import Location Set Data into the database 
                    LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet);
                    // Recorded right away so the catch can remove the location set if a later step
                    // fails.
                    createdLocationSet = newLocationSet;
                    int numValidLinesNotIncludingHeader = elandImporter.getNumLinesInTempFile();
                    // The same temporary file, read with the normal layout and the line count
                    // reported by the importer, feeds both the locations here and the data below;
                    // finalACGT goes along with the locations.
                    ClearingHouseForImport.importLocations(tempFile, ImportFileType.Normal, numValidLinesNotIncludingHeader, 
                                             dialog, newLocationSet, finalACGT);

                    // Import Data Set Data into the database
                    DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(dataSet.getProjectAnno(), 
                            newLocationSet, dataSet.getDataType(), dataSet.getName(), dataSet.getDescription()));
                    createdDataSet = newDataSet;
                    Map<DataSet, String> dbDataSet2columnHeader = new HashMap<DataSet, String>();
                    // The data set's own name is used as the column header to read from the
                    // temporary file.
                    dbDataSet2columnHeader.put(newDataSet, newDataSet.getName());

                    ClearingHouseForImport.importData(dialog, numValidLinesNotIncludingHeader, newLocationSet, 
                                                      tempFile, ImportFileType.Normal, dbDataSet2columnHeader, true);
                    
                    tempFile.delete();
                    success = true;

                } catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Import Eland", e);
                    // The temporary file is deleted on every failure path, whether or not it was
                    // written.
                    StaticSettings.TEMP_ELANDLOC_FILE.delete();
                    // The data set is removed before the location set it was created on; a removal
                    // that throws SQLException is only logged.
                    DataSet newDataSet = createdDataSet;
                    if (newDataSet != null) {
                        try {
                            DatabaseUpdater.getInstance().dataSet_REMOVE(newDataSet);
                        } catch (SQLException e1) {
                            Logger.getLogger("log").log(Level.SEVERE, "Import Data Set and Location", e1);
                        }
                    }

                    LocationSet newLocationSet = createdLocationSet;
                    if (newLocationSet!=null) {
                        try{
                            DatabaseUpdater.getInstance().locationSet_REMOVE(newLocationSet);
                        } catch (SQLException e1) {
                            Logger.getLogger("log").log(Level.SEVERE, "Import Data Set and Location", e1);
                        }
                    }
                    errorMessage.add("Failed to import Eland file.");
                    errorMessage.add(e.getMessage());
                    success = false;

                } finally {
                    cleanupDialog();
                }
            }
        };
    }
}
