/*
 * Reads a tab-separated batch setup file that lists data files to import. It checks each row
 * against the annotation index and the file system, and collects one DataEntrySettings per
 * accepted row. The constructor runs the whole parse, so callers read getErrorHtml and getDesList
 * right after construction. A non-null error means parsing stopped at the first problem, and
 * desList may still hold rows accepted before it. Validation runs in two passes: first each row's
 * names, sizes and file presence, then a ScanFile check of each listed file's format and, for
 * data-set types, its data set column names.
 */
package io.flatfiles;

import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ScanBatchDataSettings{

    private final File setupFile;
    /**
     * FILE NAME values are joined to this folder with the platform separator, so they are paths
     * relative to it.
     */
    private final File directory;
    /**
     * Holds the first failure found; it stays null when every row and data file passed, which is
     * how callers tell success.
     */
    private String errorHtml = null;
    private final List<DataEntrySettings> desList;

    /**
     * Column names the setup header must contain; they are matched in upper case with double
     * quotes removed, so the column order and case in the file don't matter.
     */
    private String[] requiredHeaders = {"FILE NAME", "FILE TYPE", "SEQUENCE SET NAME", "LOCATION SET NAME", "PROJECT NAME", "PROJECT DESCRIPTION", "DATA TYPE NAME"};

    public ScanBatchDataSettings(File setupFile, File directory){
        this.setupFile = setupFile;
        this.directory = directory;
        this.desList = new ArrayList<>();
        // The whole parse happens here, so both getters reflect a finished parse.
        parseSetupFile();

    }

    public String getErrorHtml(){
        if (errorHtml != null){
            // Wraps the stored message at 60 characters with <br> breaks for display; null passes
            // through unchanged to signal no error.
            return GuiUtilityMethods.wrapTextWithNewLine(errorHtml, 60, "<br>");
        }
        return errorHtml;
    }

    public List<DataEntrySettings> getDesList(){
        return desList;
    }

    private List<String> tokenize(String line, int numColumns){
        // String.split drops trailing empty fields, so the list is padded to numColumns; e.g.
        // "a\tb\t\t" with 5 columns splits to [a, b] and is padded to [a, b, "", "", ""], keeping
        // later get calls by header index in range.
        List<String> tokens = new ArrayList<>(Arrays.asList(line.split("\t")));
        while(tokens.size() < numColumns) tokens.add("");
        return tokens;
    }

    private void parseSetupFile(){
        AnnoIndex annoIndex = AnnoIndex.getInstance();

        // This first pass checks only that the required headers exist and that a nonblank row
        // follows; passing 0 extra columns and no file type leaves the column-count checks off.
        ScanFile scanner = new ScanFile(Arrays.asList(this.requiredHeaders), this.setupFile, 0, null);
        scanner.scanFile(false, null);
        String errorOrNull = scanner.getErrorHtmlOrNullifValid();
        if (errorOrNull != null){
            this.errorHtml = errorOrNull;
            return;
        }

        if (!setupFile.exists()) {
            this.errorHtml = "<html>File not found: " + setupFile.getName();
            return;
        }

        // read header and map columns
        BufferedReader in = null;
        try{
            in = FileAndStringUtilities.getReader(setupFile);
            String header = in.readLine();
            String[] headerFields = header.split("\t");
            Map<String, Integer> h2i = new HashMap<>();
            // Maps each normalised header name to its column position; a repeated name keeps its
            // last position.
            for(int i=0; i<headerFields.length; i++) h2i.put(headerFields[i].toUpperCase().replaceAll("\"", ""), i);

            // Column positions are resolved once from the header and reused for every row.
            int FILE_NAME_INDEX = h2i.get("FILE NAME");
            int FILE_TYPE_INDEX = h2i.get("FILE TYPE");
            int SEQUENCE_SET_NAME_INDEX = h2i.get("SEQUENCE SET NAME");
            int LOCATION_SET_INDEX = h2i.get("LOCATION SET NAME");
            int PROJ_NAME_INDEX = h2i.get("PROJECT NAME");
            int PROJ_DESC_INDEX = h2i.get("PROJECT DESCRIPTION");
            int DATA_TYPE_NAME = h2i.get("DATA TYPE NAME");

            String line;

            // Each row is checked in a fixed order, and the first failing check sets errorHtml and
            // abandons the parse, leaving rows accepted so far in desList.
            while((line = in.readLine()) != null){
                List<String> tokens = tokenize(line, headerFields.length);

                // file type valid?
                BatchFileType batchFileType = BatchFileType.getFileType(tokens.get(FILE_TYPE_INDEX));
                if (batchFileType == BatchFileType.Invalid){
                    errorHtml = "<html>FILE TYPE invalid: " + tokens.get(FILE_TYPE_INDEX);
                    return;
                }

                // sequence set exists?
                SequenceSet seqSet = annoIndex.sequenceSet_GET_BY_NAME(tokens.get(SEQUENCE_SET_NAME_INDEX));
                if (seqSet == null){
                    errorHtml = "<html>SEQUENCE SET name not in database: " + tokens.get(SEQUENCE_SET_NAME_INDEX);
                    return;
                }

                // location set exists?
                LocationSet locationSet = annoIndex.locationSet_GET_BY_NAME(tokens.get(LOCATION_SET_INDEX));
                // A missing location set is allowed only for AgilentSegment and
                // DataSetAndLocations; the latter must name a new set, which the next branch
                // enforces.
                if (locationSet == null && (batchFileType != BatchFileType.AgilentSegment && batchFileType != BatchFileType.DataSetAndLocations)){
                    errorHtml = "<html>LOCATION SET not in database: " + tokens.get(LOCATION_SET_INDEX);
                    return;
                } else if (locationSet != null && batchFileType == BatchFileType.DataSetAndLocations){
                    errorHtml = "<html>FILE TYPE 'LocationAndData' cannot have LOCATION SET NAME that already exists: " + tokens.get(LOCATION_SET_INDEX);
                    return;
                } else if ((tokens.get(LOCATION_SET_INDEX).length() < 1 ||
                        tokens.get(LOCATION_SET_INDEX).length() > StaticSettings.MAX_NAME_SIZE) &&
                        batchFileType == BatchFileType.DataSetAndLocations){
                    errorHtml = "<html>LOCATION SET NAME must be between 1-" + StaticSettings.MAX_NAME_SIZE + " characters: " + tokens.get(LOCATION_SET_INDEX);
                    return;
                }

                // location set's sequence set matches sequence set?
                else if (locationSet != null && locationSet.getSequenceSet() != seqSet){
                    errorHtml = "<html>LOCATION SET Sequence Set does not match SEQUENCE SET entry: " + tokens.get(LOCATION_SET_INDEX);
                    return;
                }

                // project name matches sequence set and isn't too long?
                String expName = tokens.get(PROJ_NAME_INDEX);
                if(!expName.isEmpty()) {
                    ProjectAnno projectAnno = annoIndex.projectAnno_GET_BY_NAME(expName);
                    if (projectAnno != null){
                        if (projectAnno.getSequenceSet() != seqSet){
                            errorHtml = "<html>PROJECT NAME matches Project with different Sequence Set than that of SEQUENCE SET entry: " + expName;
                            return;
                        }
                    }

                    if (expName.length() > StaticSettings.MAX_NAME_SIZE) {
                        errorHtml = "<html>PROJECT NAME exceeds maximium allowed size of " + StaticSettings.MAX_NAME_SIZE + ": " + expName;
                        return;
                    }
                }

                if(batchFileType == BatchFileType.AgilentSegment || batchFileType == BatchFileType.AgilentProbe){
                    if(expName.isEmpty()){
                        errorHtml = "<html>Project field can not be left blank for '" + batchFileType.toString() + "' FILE TYPE";
                        return;
                    }
                }

                String expDesc = tokens.get(PROJ_DESC_INDEX);
                if (expDesc.length() > StaticSettings.MAX_DESC_SIZE) {
                    errorHtml = "<html>PROJECT DESCRIPTION exceeds maximium allowed size of " + StaticSettings.MAX_DESC_SIZE + ": " + expDesc;
                    return;
                }

                // data type exists?
                DataType dataType = annoIndex.dataType_GET_BY_NAME(tokens.get(DATA_TYPE_NAME));
                if(dataType == null && (batchFileType == BatchFileType.DataSet || batchFileType == BatchFileType.DataSetAndLocations)){
                    errorHtml = "<html>DATA TYPE not in database: " + tokens.get(DATA_TYPE_NAME);
                    return;
                }

                String fileName = tokens.get(FILE_NAME_INDEX);
                File dataFile = new File(directory + File.separator + fileName);
                if (!dataFile.exists()){
                    errorHtml = "<html>FILE NAME not found: " + fileName;
                    return;
                }

                // Builds a new LocationSet of type Other, named from the row and tied to the row's
                // sequence set; the checks above guaranteed the index has no set with this name.
                if (batchFileType == BatchFileType.DataSetAndLocations) locationSet = new LocationSet(tokens.get(LOCATION_SET_INDEX), "", LocationType.Other, null, seqSet);

                this.desList.add(new DataEntrySettings(dataFile, batchFileType, seqSet, locationSet, dataType, expName, expDesc));
            }
        } catch (IOException e) {
            // Any read failure is recorded, but control still falls through to the second pass
            // over rows gathered so far.
            errorHtml = "<html>File IO Error: " + setupFile.getName();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    errorHtml = "<html>File IO Error: " + setupFile.getName();
                }
            }
        }

        // scan files
        ScanFile scan;
        for(DataEntrySettings des: desList){
            ImportFileType fileType;
            switch (des.batchFileType){
                case AgilentProbe:
                    scan = new ScanFile(ImportFileType.AgilentProbe, des.sourceFile, 0);
                    break;
                case AgilentSegment:
                    scan = new ScanFile(ImportFileType.AgilentSegment, des.sourceFile, 0);
                    break;
                case DataSet:
                    // DataSet rows take their format from the location set: a Gene location set
                    // means LocationByGene, any other means Normal, and at least one column beyond
                    // the required headers is demanded.
                    fileType = des.locationSet.getLocationType() == LocationType.Gene?ImportFileType.LocationByGene:ImportFileType.Normal;
                    scan = new ScanFile(fileType, des.sourceFile, 1);
                    break;
                case DataSetAndLocations:
                    scan = new ScanFile(ImportFileType.Normal, des.sourceFile, 0);
                    break;
                case Invalid:
                default:
                    scan = null;
                    break;
            }
            scan.scanFile(false, null);
            String err = scan.getErrorHtmlOrNullifValid();
            if (err != null){
                errorHtml = err;
                return;
            }

            // For data-set types, each non-required header that Normal accepts as a data set
            // header is checked as a data set name: it must be untaken in the index and 1 to
            // MAX_NAME_SIZE characters long.
            if(des.batchFileType == BatchFileType.DataSet || des.batchFileType == BatchFileType.DataSetAndLocations) {
                for (String dataSetName : scan.getRemainingHeaders()) {
                    if (!ImportFileType.Normal.isValidDataSetHeader(dataSetName)) {
                        continue;
                    }

                    if (annoIndex.dataSet_CHECK_IF_NAME_IS_TAKEN(dataSetName)) {
                        errorHtml = "<html>DATA SET name already taken: " + dataSetName;
                        return;
                    }

                    if (dataSetName.length() < 1 || dataSetName.length() > StaticSettings.MAX_NAME_SIZE) {
                        errorHtml = "<html>DATA SET NAME must be between 1-" + StaticSettings.MAX_NAME_SIZE + " characters: " + dataSetName;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Maps the FILE TYPE text of a setup row to a batch category; the strings in parentheses are
     * what the file must contain, and Invalid is the fallback for any unmatched text.
     */
    public enum BatchFileType{
        AgilentProbe("AgilentProbe"),
        AgilentSegment("AgilentSegment"),
        DataSetAndLocations("LocationAndData"),
        DataSet("Custom"),
        Invalid("Invalid");

        private String name;
        BatchFileType(String name){
            this.name = name;
        }
        private String getName(){
            return this.name;
        }
        /**
         * Does a linear case-insensitive search over all constants; unmatched or null input yields
         * Invalid.
         */
        public static BatchFileType getFileType(String string){
            for (BatchFileType f : BatchFileType.values()){
                if (f.getName().equalsIgnoreCase(string)){
                    return f;
                }
            }
            return Invalid;
        }
    }

    /**
     * One accepted setup row: the resolved data file plus the index objects and project text to
     * import it with. Being a non-static inner class, it is created only through a
     * ScanBatchDataSettings, and parseSetupFile reads its package-private fields directly.
     */
    public class DataEntrySettings{
        File sourceFile;
        BatchFileType batchFileType;
        SequenceSet seqSet;
        LocationSet locationSet;
        DataType dataType;
        String expName;
        String expDesc;
        public DataEntrySettings(File sourceFile, BatchFileType batchFileType, SequenceSet seqSet, LocationSet locationSet, DataType dataType, String expName, String expDesc){
            this.sourceFile = sourceFile;
            this.batchFileType = batchFileType;
            this.seqSet = seqSet;
            this.locationSet = locationSet;
            this.dataType = dataType;
            this.expName = expName;
            this.expDesc = expDesc;
        }
        public DataType getDataType(){
            return this.dataType;
        }
        public String getProjectDesc(){
            return this.expDesc;
        }
        public String getProjectName(){
            return this.expName;
        }
        /**
         * Looks the project name up at call time rather than storing the result, so a project
         * created after parsing is found; an empty name returns null.
         */
        public ProjectAnno getProjectAnnoIfAlreadyExists(){
            if(expName.isEmpty()){
                return null;
            }
            if(AnnoIndex.getInstance().projectAnno_GET_BY_NAME(expName) != null){
                return AnnoIndex.getInstance().projectAnno_GET_BY_NAME(expName);
            }
            return null;
        }
        public BatchFileType getFileType(){
            return this.batchFileType;
        }
        public LocationSet getLocationSet(){
            return this.locationSet;
        }
        public File getSourceFile(){
            return this.sourceFile;
        }
        public SequenceSet getSequenceSet(){
            return this.seqSet;
        }
    }

}
