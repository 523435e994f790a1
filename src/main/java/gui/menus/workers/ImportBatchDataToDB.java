/*
 * Runs a batch import described by a ScanBatchDataSettings object, handling its entries in list
 * order inside one background runnable. For each entry it first reuses or creates the project,
 * then dispatches on the entry's file type to one of four add methods. Those methods build a map
 * from an in-memory DataSet to the file column that feeds it and pass it to one of two shared
 * routines: one adds data sets to an existing location set, the other first imports a new location
 * set and its locations from the same file. The first exception stops the whole batch.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.ReservedDataTypes;
import annotations.indices.AnnoIndex;

import io.flatfiles.ScanBatchDataSettings;
import io.flatfiles.ScanFile;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.StaticSettings;

public class ImportBatchDataToDB extends DatabaseTask {

    public ImportBatchDataToDB(JComponent owner, final ScanBatchDataSettings scanner) {
        indeterminate = true;
        this.owner = owner;
        
        this.heavyRunnable = new Runnable() {
            @Override
            public void run() { 
                dialog.setCurrent("Importing data from " + scanner.getDesList().size() + " file(s)...", null);
                try {
                    // Check each import line...
                    for (ScanBatchDataSettings.DataEntrySettings des : scanner.getDesList()) {                        
                        
                        // FIRST. Decide if should import a new experiment
                        dialog.setCurrent("*************************", null);
                        
                        // A project is created only when none exists yet and the entry names one;
                        // an empty project name leaves dbProjectAnno null, and that null is passed
                        // on to the add method.
                        ProjectAnno dbProjectAnno = des.getProjectAnnoIfAlreadyExists();
                        if (dbProjectAnno==null && !des.getProjectName().isEmpty()) {
                            ProjectAnno tempProject = new ProjectAnno(des.getProjectName(), des.getProjectDesc(), des.getSequenceSet());                         
                            dbProjectAnno = ClearingHouseForImport.importProject(dialog, tempProject);
                            dialog.setCurrent("*************************", null);
                        }
                        
                        // SECOND. Decide how to import the file
                        switch(des.getFileType()) {
                            // File types with no case in this switch are skipped without error.
                            case AgilentProbe: 
                                addAgilentProbe(des, dbProjectAnno);
                                break;
                                
                            case AgilentSegment:
                                addAgilentSegment(des, dbProjectAnno);
                                break;

                            case DataSet:
                                addDataSet(des, dbProjectAnno);
                                break;

                            case DataSetAndLocations:
                                addLocationAndData(des, dbProjectAnno); 
                                break;
                        }
                    }
                    success = true;
                    
                } catch (Exception e) {
                    // Any exception aborts the remaining entries; this catch removes nothing
                    // itself, so entries handled before the failure stay in the database.
                    errorMessage.add("Batch Import Failed: " + e.getMessage());
                    success = false;
                    Logger.getLogger("log").log(Level.SEVERE, "Import Agilent Batch Data", e);
                 
                    
                } finally {
                    cleanupDialog();
                }
            }
            
        };
    }
           
    private void addAgilentProbe(ScanBatchDataSettings.DataEntrySettings des, ProjectAnno expAnno) throws Exception {
           AnnoIndex index = AnnoIndex.getInstance();     
           dialog.setCurrent("Agilent Probe File: " + des.getSourceFile().getName(), 0);
           // The probe data types are added first if absent, so the three name lookups below can
           // find them.
           ReservedDataTypes.addProbeTypesToDatabaseIfMissing();
                   
           // Make sure that the three data sets are correct, or adjust
           DataType pValType = index.dataType_GET_BY_NAME(StaticSettings.DATATYPE_AGILENT_PVAL_NAME);
           DataType xBarType = index.dataType_GET_BY_NAME(StaticSettings.DATATYPE_AGILENT_XBAR_PVAL_NAME);
           DataType ratioType = index.dataType_GET_BY_NAME(StaticSettings.DATATYPE_AGILENT_NORM_RATIO_NAME);
           
           String pValName = pValType.getName();
           String xBarName = xBarType.getName();
           String ratioName = ratioType.getName();
           
           // Each name starts as the data type's name and gets a "#n" suffix until no data set of
           // that name exists in the project; for example, if "X" and "X#2" both exist, the loop
           // tries "X", then "X#2", then settles on "X#3".
           int count = 2;
           String currentName = pValName;
           while(index.dataSet_GET_FOR_NAME_AND_PROJECTANNO(currentName, expAnno, true)!=null) {
               currentName = pValName + "#" + count;
               count++;
           }
           pValName = currentName;
           
           count = 2;
           currentName = xBarName;
           while(index.dataSet_GET_FOR_NAME_AND_PROJECTANNO(currentName, expAnno, true)!=null) {
               currentName = xBarName + "#" + count;
               count++;
           }
           xBarName = currentName;
           
           count = 2;
           currentName = ratioName;
           while(index.dataSet_GET_FOR_NAME_AND_PROJECTANNO(currentName, expAnno, true)!=null) {
               currentName = ratioName + "#" + count;
               count++;
           }
           ratioName = currentName;
           
           // Each new data set is keyed to the fixed Agilent column header whose values it will
           // receive; its description is left empty.
           Map<DataSet, String> dataSet2columnHeader = new HashMap<DataSet, String>();
           dataSet2columnHeader.put(new DataSet(expAnno, des.getLocationSet(), pValType, pValName, ""), "P-VALUE");
           dataSet2columnHeader.put(new DataSet(expAnno, des.getLocationSet(), xBarType, xBarName, ""), "P[XBAR]");
           dataSet2columnHeader.put(new DataSet(expAnno, des.getLocationSet(), ratioType, ratioName, ""), "NORMALIZED LOG RATIO");
           
           standardAddDataSetsMethod(des.getLocationSet(), dataSet2columnHeader, des.getSourceFile(), ImportFileType.AgilentProbe);
    }
    
    private void addDataSet(ScanBatchDataSettings.DataEntrySettings des, ProjectAnno expAnno) throws Exception {
        AnnoIndex index = AnnoIndex.getInstance();
        // Gene location sets are read with the by-gene file layout; every other location type uses
        // the normal layout.
        ImportFileType fileType = des.getLocationSet().getLocationType()==LocationType.Gene ? ImportFileType.LocationByGene : ImportFileType.Normal;
        
        // Get the data sets for the given header columns
        ScanFile scanner = new ScanFile(fileType, des.getSourceFile(), 1);
        // This first scan is given no location set, and its result is used here only for the
        // file's header columns.
        scanner.scanFile(false, null);
        Map<DataSet, String> dataSet2columnHeader = new HashMap<DataSet, String>();
           
        List<String> headers = scanner.getRemainingHeaders(); 
        for (String headerName : headers) {
            // Columns the file type does not accept as data set headers are skipped; an accepted
            // header whose name already belongs to a data set in the project aborts the import
            // before anything is written.
            if (!fileType.isValidDataSetHeader(headerName)) {
                continue;
            }
            if (index.dataSet_GET_FOR_NAME_AND_PROJECTANNO(headerName, expAnno, true)!=null) {
                throw new Exception("Data Set name " + headerName + " already exists!");
            }
            dataSet2columnHeader.put(new DataSet(expAnno, des.getLocationSet(), des.getDataType(), headerName, ""), headerName);
        }  
        standardAddDataSetsMethod(des.getLocationSet(), dataSet2columnHeader, des.getSourceFile(), fileType);
    }
    
    /**
     * Adds the given data sets to an already stored location set and fills them from the file. The
     * file is scanned against that location set to count its non-empty data lines, each map key is
     * then stored as a fresh data set on dbLocationSet, and the stored objects, keyed to the same
     * column headers, are handed to importData with that line count.
     */
    private void standardAddDataSetsMethod(LocationSet dbLocationSet, Map<DataSet, String> dataSet2columnHeader, File sourceFile, ImportFileType fileType) throws Exception {
        ScanFile scanner = new ScanFile(fileType, sourceFile, 0);
        scanner.scanFile(true, dbLocationSet);
        int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();
        
        // Avoid overwriting already scanned starting data sets.
        Map<DataSet, String> dbDataSet2columnHeader = new HashMap<DataSet, String>();
        for (DataSet dataSet : dataSet2columnHeader.keySet()) {
            DataSet newDataSet =  ClearingHouseForImport.importDataSet(dialog, new DataSet(dataSet.getProjectAnno(), dbLocationSet, dataSet.getDataType(), 
                                                                      dataSet.getName(), dataSet.getDescription()));
            // The map is re-keyed by the objects returned from the database import, so importData
            // works with the stored data sets rather than the in-memory templates.
            dbDataSet2columnHeader.put(newDataSet, dataSet2columnHeader.get(dataSet)); 
        }
        ClearingHouseForImport.importData(dialog, numValidLinesNotIncludingHeader, dbLocationSet, 
                                 sourceFile, fileType, dbDataSet2columnHeader, false);
    }
    
    /**
     * Same header-to-data-set mapping as addDataSet, but always with the normal file layout, and
     * the location set named in the entry is imported from this same file instead of being assumed
     * to exist.
     */
    private void addLocationAndData(ScanBatchDataSettings.DataEntrySettings des, ProjectAnno projectAnno) throws Exception {
        AnnoIndex index = AnnoIndex.getInstance();
        ImportFileType fileType = ImportFileType.Normal;
        
        // Get the data sets for the given header columns
        ScanFile scanner = new ScanFile(fileType, des.getSourceFile(), 1);
        scanner.scanFile(false, null);
        Map<DataSet, String> dataSet2columnHeader = new HashMap<DataSet, String>();
           
        List<String> headers = scanner.getRemainingHeaders(); 
        for (String headerName : headers) {
            if (!fileType.isValidDataSetHeader(headerName)) {
                continue;
            }
            // Make sure the name is not already in the database
            if (index.dataSet_GET_FOR_NAME_AND_PROJECTANNO(headerName, projectAnno, true)!=null) {
                throw new Exception("Data Set name " + headerName + " already exists!");
            }
            // Add to list (include the column header for when reading)
            dataSet2columnHeader.put(new DataSet(projectAnno, des.getLocationSet(), des.getDataType(), headerName, ""), headerName);
        } 
        this.standardAddDataSetAndLocationSetMethod(dataSet2columnHeader, des.getLocationSet(), des.getSourceFile(), fileType);
    }
    
    /**
     * Builds a new binding-region location set and one segment p-value data set for the project,
     * both with names made unique by a " #n" suffix, then imports locations and the "MIN P[XBAR]"
     * column from the segment file. The project name is read directly, so this path needs a
     * non-null project.
     */
    private void addAgilentSegment(ScanBatchDataSettings.DataEntrySettings des, ProjectAnno projectAnno) throws Exception {
        AnnoIndex index = AnnoIndex.getInstance(); 
        
        ReservedDataTypes.addSegmentTypeToDatabaseIfMissing();
        DataType segDataType = index.dataType_GET_BY_NAME(StaticSettings.DATATYPE_AGILENT_SEGMENT_PVAL_NAME);
        
        String lsBaseName = projectAnno.getName() + " binding sites";
        String lsName = lsBaseName;
        int count = 2;
        // The location set name is checked across the whole index, while the data set name below
        // is checked only within the project; for example, with "P binding sites" already taken,
        // the set becomes "P binding sites #2".
        while(index.locationSet_GET_BY_NAME(lsName)!=null) {
            lsName = lsBaseName + " #" + count;
            count++;
        }
        
        LocationSet locationSet = new LocationSet(lsName, "Agilent segment locations.", LocationType.BindingRegion, projectAnno, des.getSequenceSet());
       
        String dsBaseName = projectAnno.getName() + " binding site pValues";
        lsName = lsBaseName + " #" + count;
        String dsName = dsBaseName;
        count = 2;
        while(index.dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, projectAnno, true)!= null) {
            dsName = dsBaseName + " #" + count;
            count++;
        }
        Map<DataSet, String> dataSet2columnHeader = new HashMap<DataSet, String>();
        dataSet2columnHeader.put(new DataSet(projectAnno, locationSet, segDataType, dsName, "Agilent Segment file pXBar values."), "MIN P[XBAR]");
        this.standardAddDataSetAndLocationSetMethod(dataSet2columnHeader, locationSet, des.getSourceFile(), ImportFileType.AgilentSegment);
    }
    
    /**
     * Imports a new location set, its locations and then its data from one file, in that order:
     * the data sets must be created on the stored location set returned by importLocationSet, and
     * both later imports need the line count from the scan.
     */
    private void standardAddDataSetAndLocationSetMethod(Map<DataSet, String> dataSet2columnHeader, LocationSet locationSet, File sourceFile, ImportFileType fileType) throws Exception {       
        // Add the Location Set Data into the database
        LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet);
        
        ScanFile scanner = new ScanFile(fileType, sourceFile, 0);
        // The scan runs against the in-memory location set passed in, not the stored copy, and
        // yields the count of non-empty data lines used for both the locations and the data
        // import.
        scanner.scanFile(true, locationSet);
        int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();
        
        ClearingHouseForImport.importLocations(sourceFile, fileType, numValidLinesNotIncludingHeader, 
                                               dialog, newLocationSet, null);
        
        // Now enter the empty data sets and their data
        Map<DataSet, String> dbDataSet2columnHeader = new HashMap<DataSet, String>();
        for (DataSet dataSet : dataSet2columnHeader.keySet()) {
            DataSet newDataSet =  ClearingHouseForImport.importDataSet(dialog, new DataSet(dataSet.getProjectAnno(), newLocationSet, dataSet.getDataType(), 
                                                                      dataSet.getName(), dataSet.getDescription()));
            dbDataSet2columnHeader.put(newDataSet, dataSet2columnHeader.get(dataSet));           
        }
        
        ClearingHouseForImport.importData(dialog, numValidLinesNotIncludingHeader, newLocationSet, 
                                          sourceFile, fileType, dbDataSet2columnHeader, true);
    } 
}
