/*
 * Parses a tab-separated batch settings file whose first line names the columns and whose later
 * non-blank rows each describe one import of a data file from the given directory into up to three
 * tiled sets (plus, minus and both). The constructor does all the work: processFile checks the
 * file and directory, maps header names to column indices, rejects missing required headers, then
 * validates every field of each row against the annotation index and builds one
 * ElandImportSettings per row. Any bad value aborts the whole parse with an IOException that names
 * the row. ElandImportSettings keeps the parsed values and builds the tiled DataSets on request.
 */
package io.flatfiles.tiled;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

public class BatchTiledElandImportParser {

    /**
     * Column names are compared after uppercasing and trimming the header line, so "seq_set "
     * matches; the header_ names are required (see getMissingHeaders), the optheader_/optHeader_
     * ones may be absent.
     */
    private static String header_SEQ_SET = "SEQUENCE_SET";
    private static String header_FILE_NAME = "FILE_NAME";
    private static String header_DATA_TYPE = "DATA_TYPE";
    private static String header_TS_PLUS = "TS_PLUS";
    private static String header_TS_MINUS = "TS_MINUS";
    private static String header_TS_BOTH = "TS_BOTH";
    private static String header_ALLOW_MISMATCH = "ALLOW_MISMATCH";
    private static String header_READ_LENGTH = "READ_LENGTH";
    private static String optheader_TILING_SPAN = "TILING_SPAN";
    private static String optheader_READ_SHIFT = "READ_SHIFT";
    private static String optheader_TS_PLUS_DESC = "TS_PLUS_DESC";
    private static String optheader_TS_MINUS_DESC = "TS_MINUS_DESC";
    private static String optheader_TS_BOTH_DESC = "TS_BOTH_DESC";
    private static String optHeader_TS_MINUS_NEGATIVE = "TS_MINUS_NEGATIVE";
    private static String optHeader_COMPRESSION = "COMPRESSION";
    private static String optHeader_LOG2 = "LOG2";
    private static String optHeader_PROJECT = "PROJECT";
    private static String optHeader_ZOOM = "ZOOM_VALUES";

    /**
     * Defaults apply only when getField returns null, that is when the column is absent or the row
     * is too short to reach it; a present but empty cell is handled per field in processFile.
     */
    private static TiledCompression defaultCompression = TiledCompression.TRIPLE_BYTE;
    private static int defaultTilingSpan = 1;
    private static int defaultReadShift = 0;
    private static boolean defaultTsMinusNegative = false;
    private static ProjectAnno defaultProject = null;
    private static boolean defaultLog2 = false;
    private static boolean defaultUseMaxDeviationFromZero = false;
    private static String defaultDescription = "";

    /**
     * Filled from the header line; for repeated blank headers only the first index is kept.
     */
    private final Map<String, Integer> header2column = new HashMap<>();
    /**
     * One entry per non-blank data row, in file order; filled only by processFile.
     */
    private final List<ElandImportSettings> importSettings = new ArrayList<>();

    /**
     * Constructor.
     * Validates Settings File, throwing an IOException if errors are encountered.
     */
    public BatchTiledElandImportParser(File settingsFile, File directory) throws IOException {
        // All parsing and validation happens here, so a constructed parser always holds a fully
        // validated list.
        processFile(settingsFile, directory);
    }

    public List<ElandImportSettings> getSettings() {
        // Returns a copy so callers cannot add to or remove from the parser's own list.
        return new ArrayList<>(importSettings);
    }

    /**
     * Checks the eight required columns in a fixed order, which is also the order they appear in
     * the error message.
     */
    private List<String> getMissingHeaders() {
        List<String> missing = new ArrayList<>();
        if (!header2column.containsKey(header_SEQ_SET)) missing.add(header_SEQ_SET);
        if (!header2column.containsKey(header_FILE_NAME)) missing.add(header_FILE_NAME);
        if (!header2column.containsKey(header_TS_PLUS)) missing.add(header_TS_PLUS);
        if (!header2column.containsKey(header_TS_MINUS)) missing.add(header_TS_MINUS);
        if (!header2column.containsKey(header_TS_BOTH)) missing.add(header_TS_BOTH);
        if (!header2column.containsKey(header_DATA_TYPE)) missing.add(header_DATA_TYPE);
        if (!header2column.containsKey(header_ALLOW_MISMATCH)) missing.add(header_ALLOW_MISMATCH);
        if (!header2column.containsKey(header_READ_LENGTH)) missing.add(header_READ_LENGTH);
        return missing;
    }

    /**
     * Returns the trimmed cell, or null when the header is absent or the row is short. Because
     * String.split drops trailing empty strings, "A\tB\t\t" yields two fields, so trailing empty
     * cells also come back as null and are treated like an absent column.
     */
    private String getField(String header, String[] fields) {
        Integer index = header2column.get(header);
        if (index != null && index < fields.length) return fields[index].trim();
        return null;
    }

    /**
     * Same as getField but also maps an empty cell to null; used for tiled set names and
     * descriptions, where empty means "not wanted".
     */
    private String getFieldNullIfEmpty(String header, String[] fields) {
        Integer index = header2column.get(header);
        if (index != null && index < fields.length) {
            String txt = fields[index].trim();
            if (txt.isEmpty()) return null;
            return txt;
        }
        return null;
    }

    /**
     * tiledSetNames is shared across all rows and all three name columns, so a name reused in
     * TS_PLUS and TS_BOTH of one row fails just as a repeat in a later row does. The name is
     * recorded only after all three checks pass.
     */
    private void validateName(String tsName, Collection<String> alreadyUsedNames) throws IOException {
        if (tsName.length() > StaticSettings.MAX_NAME_SIZE) throw new IOException("Tiled Set name exceeds max length (" + StaticSettings.MAX_NAME_SIZE + "): " + tsName);
        if (AnnoIndex.getInstance().tiledSet_CHECK_IF_NAME_IS_TAKEN(tsName)) throw new IOException("Tiled Set name cannot match existing Location/Data/Tiled Set name: " + tsName);
        if (alreadyUsedNames.contains(tsName)) throw new IOException("Tiled Set name cannot occur in multiple rows: " + tsName);
        alreadyUsedNames.add(tsName);
    }

    /**
     * A null or empty description becomes defaultDescription, so the stored description is never
     * null even for a tiled set that is not created.
     */
    private String processDescription(String desc, int row) throws IOException {
        if (desc == null || desc.isEmpty()) return defaultDescription;
        if (desc.length() > StaticSettings.MAX_DESC_SIZE) throw new IOException("Description in row#"+row+" exceeds max length of "+StaticSettings.MAX_DESC_SIZE+" ("+desc.length()+" characters)");
        return desc;
    }

    private void processFile(File settingsFile, File directory) throws IOException {
        // The file and directory are checked before any reading so errors name the path rather
        // than failing inside the reader.
        if (!settingsFile.exists()) throw new IOException("File does not exist: "+settingsFile);
        if (!directory.exists()) throw new IOException("Directory does not exist: "+directory);
        if (!directory.isDirectory()) throw new IOException("Could not find directory?");

        BufferedReader in = null;
        try {
            in = FileAndStringUtilities.getReader(settingsFile);

            // Find header line, save headers to map
            String line = in.readLine();
            // An empty file ends the parse with no settings and no error; the required-header
            // check is never reached.
            if (line == null) return;
            String[] headers = line.split("\\t");
            for (int i = 0; i < headers.length; ++i) {
                // Uppercasing and trimming make header matching case- and padding-insensitive.
                String header = headers[i].toUpperCase().trim();
                if (header2column.containsKey(header)) {
                    // Only non-empty duplicates are errors; extra blank header cells are ignored
                    // and keep the first blank's index.
                    if (!header.isEmpty()) throw new IOException("Duplicate header: "+header);
                }  else {
                    header2column.put(header, i);
                }
            }

            // Handle missing headers
            List<String> missingHeaders = getMissingHeaders();
            if (!missingHeaders.isEmpty()) {
                String txt = missingHeaders.size() == 1 ? "Missing header: " : "Missing headers: ";
                txt += FileAndStringUtilities.concatenate(missingHeaders, ", ");
                throw new IOException(txt);
            }

            // Loop over importSettings in remaining lines
            Set<String> tiledSetNames = new HashSet<>();
            AnnoIndex ai = AnnoIndex.getInstance();
            // Row numbers count data lines from 1, blank ones included, so the third line of the
            // file is reported as row#2.
            int row = 0;
            while ((line = in.readLine()) != null) {
                row++;
                // Blank lines are skipped but still counted, keeping row numbers aligned with the
                // file.
                if (line.trim().isEmpty()) continue;
                String[] fields = line.split("\\t");

                // Get sequence Set
                String seqName = getField(header_SEQ_SET, fields);
                if (seqName == null) throw new IOException("Missing "+header_SEQ_SET+" entry in row#"+row);
                SequenceSet seqSet = ai.sequenceSet_GET_BY_NAME(seqName);
                if (seqSet == null) throw new IOException("Sequence Set not found: "+seqName);

                // Get ELANDExtended File
                String fileName = getField(header_FILE_NAME, fields);
                if (fileName == null) throw new IOException("Missing "+header_FILE_NAME+" entry in row#"+row);
                // The file name is resolved against the given directory, not the working
                // directory.
                File elandFile = new File(directory, fileName);
                if (!elandFile.exists()) throw new IOException("Could not find File: "+elandFile.getAbsolutePath()+" (row#"+row+")");

                // Get Data Type
                String dtName = getField(header_DATA_TYPE, fields);
                if (dtName == null) throw new IOException("Missing "+header_DATA_TYPE+" entry in row#"+row);
                DataType dataType = ai.dataType_GET_BY_NAME(dtName);
                if (dataType == null) throw new IOException("Data Type not found: "+dtName);
                // Boolean data types are refused because the tiled values are numeric.
                if (dataType.getValueType() == ValueType.Boolean) throw new IOException("Cannot use a Data Type of Value Type 'Boolean': "+dtName);

                // Get Allow Mismatch
                String mismatchTxt = getField(header_ALLOW_MISMATCH, fields);
                if (mismatchTxt == null) throw new IOException("Missing "+header_ALLOW_MISMATCH+" entry in row#"+row);
                boolean allowMismatch;
                // Accepts T, TRUE, F or FALSE in any case; an empty cell in a present column
                // matches none and throws.
                if (mismatchTxt.equalsIgnoreCase("T") || mismatchTxt.equalsIgnoreCase("TRUE")) allowMismatch = true;
                else if (mismatchTxt.equalsIgnoreCase("F") || mismatchTxt.equalsIgnoreCase("FALSE")) allowMismatch = false;
                else throw new IOException("Invalid format for "+header_ALLOW_MISMATCH+" entry in row#"+row+": "+mismatchTxt+" (use T or F)");

                // Get Read Length
                String readLengthTxt = getField(header_READ_LENGTH, fields);
                // The isEmpty test catches a present but empty cell, which getField returns as ""
                // rather than null.
                if (readLengthTxt == null || readLengthTxt.isEmpty()) throw new IOException("Missing "+header_READ_LENGTH+" entry in row#"+row+" (must have integer from 1 to 10,000)");
                int readLength;
                try {
                    readLength = Integer.parseInt(readLengthTxt);
                    // Out-of-range values are turned into NumberFormatException so one catch
                    // builds the message; "0", "10001" and "12.5" all fail, "36" passes.
                    if (readLength < 1 || readLength > 10000) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid format for "+header_READ_LENGTH+" entry in row#"+row+": "+readLengthTxt+" (must have integer from 1 to 10,000)");
                }

                // Get Read Shift
                String readShiftTxt = getField(optheader_READ_SHIFT, fields);
                int readShift;
                // Unlike READ_LENGTH, an empty cell here falls back to the default of 0; accepted
                // range is 0 to 10,000.
                if (readShiftTxt == null || readShiftTxt.isEmpty()) readShift = defaultReadShift;
                else {
                    try {
                        readShift = Integer.parseInt(readShiftTxt);
                        if (readShift < 0 || readShift > 10000) throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid format for "+optheader_READ_SHIFT+" entry in row#"+row+": "+readShiftTxt+" (must have integer from 0 to 10,000)");
                    }
                }

                // Get Primary Span
                String tilingSpanTxt = getField(optheader_TILING_SPAN, fields);
                int tilingSpan;
                // An empty or absent cell gives the default span of 1; otherwise 1 to 10,000, as
                // for READ_LENGTH.
                if (tilingSpanTxt == null || tilingSpanTxt.isEmpty()) tilingSpan = defaultTilingSpan;
                else {
                    try {
                        tilingSpan = Integer.parseInt(tilingSpanTxt);
                        if (tilingSpan < 1 || tilingSpan > 10000) throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid format for "+optheader_TILING_SPAN+" entry in row#"+row+": "+tilingSpanTxt+" (must have integer from 1 to 10,000)");
                    }
                }

                // Get Tiled Sets names
                String tsPlusName = getFieldNullIfEmpty(header_TS_PLUS, fields);
                String tsMinusName = getFieldNullIfEmpty(header_TS_MINUS, fields);
                String tsBothName = getFieldNullIfEmpty(header_TS_BOTH, fields);
                // At least one of the three tiled sets must be named; any subset is allowed.
                if (tsPlusName == null && tsMinusName == null && tsBothName == null) throw new IOException(header_TS_PLUS+", "+header_TS_MINUS+", and "+header_TS_BOTH+" cannot all be empty (row#"+row+")");
                if (tsPlusName != null) validateName(tsPlusName, tiledSetNames);
                if (tsMinusName != null) validateName(tsMinusName, tiledSetNames);
                if (tsBothName != null) validateName(tsBothName, tiledSetNames);

                // Get Tiled Set Descriptions
                String tsPlusDesc = tsPlusName == null ? null : getFieldNullIfEmpty(optheader_TS_PLUS_DESC, fields);
                String tsMinusDesc = tsMinusName == null ? null : getFieldNullIfEmpty(optheader_TS_MINUS_DESC, fields);
                String tsBothDesc = tsBothName == null ? null : getFieldNullIfEmpty(optheader_TS_BOTH_DESC, fields);
                tsPlusDesc = processDescription(tsPlusDesc, row);
                tsMinusDesc = processDescription(tsMinusDesc, row);
                tsBothDesc = processDescription(tsBothDesc, row);

                // Get Compression
                String compressTxt = getField(optHeader_COMPRESSION, fields);
                TiledCompression compression;
                // Only an absent column gives the default, which equals LOW; an empty cell in a
                // present column throws. HIGH maps to the one-byte form, MEDIUM to two bytes, LOW
                // to three.
                if (compressTxt == null) compression = defaultCompression;
                else if (compressTxt.equalsIgnoreCase("LOW")) compression = TiledCompression.TRIPLE_BYTE;
                else if (compressTxt.equalsIgnoreCase("MEDIUM")) compression = TiledCompression.DOUBLE_BYTE;
                else if (compressTxt.equalsIgnoreCase("HIGH")) compression = TiledCompression.SINGLE_BYTE;
                else throw new IOException("Invalid format for "+optHeader_COMPRESSION+" entry in row#"+row+": "+compressTxt+" (use LOW, MEDIUM, or HIGH)");

                // Get Minus-Negative
                String signTxt = getField(optHeader_TS_MINUS_NEGATIVE, fields);
                boolean useTsMinusNegativeSign;
                // Absent column gives the default false; otherwise T/TRUE/F/FALSE in any case.
                if (signTxt == null) useTsMinusNegativeSign = defaultTsMinusNegative;
                else if (signTxt.equalsIgnoreCase("T") || signTxt.equalsIgnoreCase("TRUE")) useTsMinusNegativeSign = true;
                else if (signTxt.equalsIgnoreCase("F") || signTxt.equalsIgnoreCase("FALSE")) useTsMinusNegativeSign = false;
                else throw new IOException("Invalid format for "+optHeader_TS_MINUS_NEGATIVE+" entry in row#"+row+": "+signTxt+" (use T or F)");

                // Get Project
                String projTxt = getField(optHeader_PROJECT, fields);
                ProjectAnno project;
                // Three cases: absent column uses defaultProject (null), an empty cell explicitly
                // means no project, any other text must name an existing project.
                if (projTxt == null) project = defaultProject;
                else if (projTxt.isEmpty()) project = null;
                else {
                    project = ai.projectAnno_GET_BY_NAME(projTxt);
                    if (project == null) throw new IOException("Project not found: "+projTxt);
                }

                // Get Log2 Transformation
                String logTxt = getField(optHeader_LOG2, fields);
                boolean applyLog2Transform;
                // Absent column gives the default false; an empty cell in a present column throws.
                if (logTxt == null) applyLog2Transform = defaultLog2;
                else if (logTxt.equalsIgnoreCase("T") || logTxt.equalsIgnoreCase("TRUE")) applyLog2Transform = true;
                else if (logTxt.equalsIgnoreCase("F") || logTxt.equalsIgnoreCase("FALSE")) applyLog2Transform = false;
                else throw new IOException("Invalid format for "+optHeader_LOG2+" entry in row#"+row+": "+logTxt+" (use T or F)");

                // Get Max Deviation from Zero preference
                String zValTxt = getField(optHeader_ZOOM, fields);
                boolean useMaximumDeviationFromZero;
                // A selects false and Z selects true for the maximum-deviation-from-zero flag;
                // absent column gives false.
                if (zValTxt == null) useMaximumDeviationFromZero = defaultUseMaxDeviationFromZero;
                else if (zValTxt.equalsIgnoreCase("A")) useMaximumDeviationFromZero = false;
                else if (zValTxt.equalsIgnoreCase("Z")) useMaximumDeviationFromZero = true;
                else throw new IOException("Invalid format for "+optHeader_ZOOM+" entry in row#"+row+": "+zValTxt+" (use A or Z)");

                // Save settings to list
                ElandImportSettings eis = new ElandImportSettings(seqSet, dataType, compression, applyLog2Transform, useMaximumDeviationFromZero, tsPlusName, tsPlusDesc, tsMinusName, tsMinusDesc, tsBothName, tsBothDesc, allowMismatch, useTsMinusNegativeSign, readLength, readShift, project, elandFile, tilingSpan);
                // Rows are added only after every field in the row passed, so a failing row leaves
                // earlier rows in the list but the exception ends the parse.
                importSettings.add(eis);
            }
        } finally {
            // Closing happens whether or not parsing failed; a close failure is only logged, so it
            // never replaces an exception thrown during parsing.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Batch Tiled", e);
                }
            }
        }
    }

    /**
     * Non-static inner class holding one row's validated values; instances carry a reference to
     * the enclosing parser and are created only by processFile.
     */
    public class ElandImportSettings {

        private final SequenceSet seqSet;
        private final DataType dataType;
        private final TiledCompression compression;
        private final boolean applyLog2Transformation;
        private final boolean useMaximumDeviationFromZero;
        private final String tsPlusName;
        private final String tsPlusDesc;
        private final String tsMinusName;
        private final String tsMinusDesc;
        private final String tsBothName;
        private final String tsBothDesc;
        private final boolean allowSingleBaseMismatch;
        private final boolean tsMinusNegativeSign;
        private final int readLength;
        private final int readShift;
        /**
         * Holds the TILING_SPAN value from the settings row.
         */
        private final int primarySpan;
        /**
         * Null when the row had an empty PROJECT cell or no PROJECT column.
         */
        private final ProjectAnno optionalProject;
        private final File elandFile;

        public ElandImportSettings(SequenceSet seqSet, DataType dataType, TiledCompression compression, boolean applyLog2Transformation, boolean useMaximumDeviationFromZero, String tsPlusName, String tsPlusDesc, String tsMinusName, String tsMinusDesc, String tsBothName, String tsBothDesc, boolean allowSingleBaseMismatch, boolean tsMinusNegativeSign, int readLength, int readShift, ProjectAnno optionalProject, File elandFile, int primarySpan) {
            this.seqSet = seqSet;
            this.dataType = dataType;
            this.compression = compression;
            this.applyLog2Transformation = applyLog2Transformation;
            this.useMaximumDeviationFromZero = useMaximumDeviationFromZero;
            this.tsPlusName = tsPlusName;
            this.tsPlusDesc = tsPlusDesc;
            this.tsMinusName = tsMinusName;
            this.tsMinusDesc = tsMinusDesc;
            this.tsBothName = tsBothName;
            this.tsBothDesc = tsBothDesc;
            this.allowSingleBaseMismatch = allowSingleBaseMismatch;
            this.tsMinusNegativeSign = tsMinusNegativeSign;
            this.readLength = readLength;
            this.readShift = readShift;
            this.optionalProject = optionalProject;
            this.elandFile = elandFile;
            this.primarySpan = primarySpan;
        }

        /**
         * Returns null when the tiled set was not named. Otherwise builds a new Tiled LocationSet
         * and a DataSet that share the same name and description, so each call yields fresh
         * objects rather than a cached pair.
         */
        private DataSet getDataSet(String name, String desc) {
            if (name == null) return null;
            LocationSet ls = new LocationSet(name, desc, LocationType.Tiled, optionalProject, seqSet);
            return new DataSet(optionalProject, ls, dataType, name, desc);
        }

        public int getPrimarySpan() {
            return primarySpan;
        }

        /**
         * Null when the row's TS_PLUS cell was empty.
         */
        public DataSet getTsPlusDataSet() {
            return getDataSet(tsPlusName, tsPlusDesc);
        }

        /**
         * Null when the row's TS_MINUS cell was empty.
         */
        public DataSet getTsMinusDataSet() {
            return getDataSet(tsMinusName, tsMinusDesc);
        }

        /**
         * Null when the row's TS_BOTH cell was empty.
         */
        public DataSet getTsBothDataSet() {
            return getDataSet(tsBothName, tsBothDesc);
        }

        public SequenceSet getSeqSet() {
            return seqSet;
        }

        public DataType getDataType() {
            return dataType;
        }

        public TiledCompression getCompression() {
            return compression;
        }

        public boolean isApplyLog2Transformation() {
            return applyLog2Transformation;
        }

        public boolean isUseMaximumDeviationFromZero() {
            return useMaximumDeviationFromZero;
        }

        public String getTsPlusName() {
            return tsPlusName;
        }

        public String getTsPlusDesc() {
            return tsPlusDesc;
        }

        public String getTsMinusName() {
            return tsMinusName;
        }

        public String getTsMinusDesc() {
            return tsMinusDesc;
        }

        public String getTsBothName() {
            return tsBothName;
        }

        public String getTsBothDesc() {
            return tsBothDesc;
        }

        /**
         * Parsed from the ALLOW_MISMATCH column.
         */
        public boolean isAllowSingleBaseMismatch() {
            return allowSingleBaseMismatch;
        }

        /**
         * Parsed from the TS_MINUS_NEGATIVE column; false when that column was absent.
         */
        public boolean isTsMinusNegativeSign() {
            return tsMinusNegativeSign;
        }

        public int getReadLength() {
            return readLength;
        }

        /**
         * Zero unless the READ_SHIFT column gave a value from 0 to 10,000.
         */
        public int getReadShift() {
            return readShift;
        }

        public ProjectAnno getOptionalProject() {
            return optionalProject;
        }

        /**
         * Already resolved against the batch directory and checked to exist at parse time.
         */
        public File getElandFile() {
            return elandFile;
        }
    }
}
