/*
 * Wraps a single-file data import in a background runnable: the file is validated, scanned for its
 * line count, the empty data sets are stored, and then the column values are loaded. The
 * constructor only configures the inherited task fields; the dialog, success flag and error list
 * used inside the runnable are inherited as well.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;
import io.flatfiles.ParseDataSetUsingTempFile;
import io.flatfiles.ScanFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Imports the mapped columns of one file into new data sets on an existing location set. On
 * failure, any data set already created by this import is removed again.
 */
public class ImportDataSetToDB extends DatabaseTask {
    
    /**
     * Every key of dataSet2columnHeader serves only as a template; the stored copies are placed on
     * dbLocationSet, and fileType decides how the file's columns are read.
     */
    public ImportDataSetToDB(JComponent owner, final LocationSet dbLocationSet, final Map<DataSet, String> dataSet2columnHeader, final File sourceFile, final ImportFileType fileType) {    
        this.owner = owner;
        this.indeterminate = true;
        
        this.heavyRunnable = new Runnable() {
            @Override
            public void run() {
                DatabaseUpdater du = DatabaseUpdater.getInstance();
                dialog.setCurrent("--> Import initiated...", null);
                // Declared outside the try so the catch can see which data sets were already
                // stored and remove them.
                Map<DataSet, String> dbDataSet2columnHeader = new HashMap<DataSet, String>();
                try {
                    // Validation runs before any database write, so a malformed file fails with
                    // nothing to undo.
                    ParseDataSetUsingTempFile.validateDataFormat(sourceFile, dbLocationSet, fileType, dataSet2columnHeader, 200);
                    
                    // Get the number of valid lines before making the blank data sets...
                    ScanFile scanner = new ScanFile(fileType, sourceFile, 0);
                    scanner.scanFile(true, dbLocationSet);
                    int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();

                    // Avoid overwriting already scanned starting data sets.
                    for (DataSet dataSet : dataSet2columnHeader.keySet()) {
                        DataSet newDataSet =  ClearingHouseForImport.importDataSet(dialog, new DataSet(dataSet.getProjectAnno(), dbLocationSet, dataSet.getDataType(), 
                                                                                  dataSet.getName(), dataSet.getDescription()));
                        // Each stored data set is recorded as soon as it is created, so a failure
                        // partway through this loop still rolls back the ones already made.
                        dbDataSet2columnHeader.put(newDataSet, dataSet2columnHeader.get(dataSet));           
                    }

                    ClearingHouseForImport.importData(dialog, numValidLinesNotIncludingHeader, dbLocationSet, 
                                             sourceFile, fileType, dbDataSet2columnHeader, false);
                    success = true;

                } catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Import Data Set", e);
                    // Remove any data sets that were already created
                    for (DataSet newDataSet : dbDataSet2columnHeader.keySet()) {
                        // Null keys are skipped so only stored data sets reach dataSet_REMOVE; a
                        // failing removal is logged and the loop continues with the rest.
                        if (newDataSet == null) {
                            continue;
                        }
                        try {
                            du.dataSet_REMOVE(newDataSet); 
                        } catch (Exception e1) {
                            Logger.getLogger("log").log(Level.SEVERE, "Import Data Set", e1);                    
                        }
                    }
                    // The generic message comes first, followed by the exception's own text.
                    errorMessage.add("Data Set Import Failed.");
                    errorMessage.add(e.getMessage());
                    success = false;

                } finally {
                    cleanupDialog();
                }
            }
        };
    }
}
