/*
 * Reads a tab-separated batch settings file and turns it into a list of TiledSetConfiguration
 * objects. The first line names the columns, and each later non-blank line describes one tiled set
 * to import. The constructor runs the whole parse at once. It first fills the header-to-column map
 * from the first line and checks the required headers. Then getField reads each row's cells by
 * header name, and the cells are resolved against the AnnoIndex singleton and validated. Any bad
 * cell stops the parse with an IOException naming the row, so the constructor yields either a
 * configuration for every row or no object at all.
 */
package io.flatfiles.tiled;

import annotations.DataType;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.TiledSetConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

public class BatchTiledImportParser {

    /**
     * Required column names. Header cells are upper-cased and trimmed before lookup, so "file_name
     * " still matches FILE_NAME.
     */
    private static String header_SEQ_SET = "SEQUENCE_SET";
    private static String header_FILE_NAME = "FILE_NAME";
    private static String header_DATA_TYPE = "DATA_TYPE";
    private static String header_NAME = "NAME";

    /**
     * Optional column names. When a column is absent, or a row ends before reaching it, the
     * matching default below is used instead.
     */
    private static String optHeader_COMPRESSION = "COMPRESSION";
    private static String optHeader_MULTIPLIER = "MULTIPLIER";
    private static String optHeader_SIGN = "SIGN";
    private static String optHeader_LOG2 = "LOG2";
    private static String optHeader_PROJECT = "PROJECT";
    private static String optHeader_DESCRIPTION = "DESCRIPTION";
    private static String optHeader_ZOOM = "ZOOM_VALUES";

    /**
     * Fallbacks for the optional columns. The null project and multiplier defaults are passed on
     * to the configuration as null.
     */
    private static TiledCompression defaultCompression = TiledCompression.TRIPLE_BYTE;
    private static Double defaultMultiplier = null;
    private static ProjectAnno defaultProject = null;
    private static boolean defaultLog2 = false;
    private static boolean defaultUseMaxDeviationFromZero = false;
    private static TiledSign defaultSign = TiledSign.DoNotAdjust;
    private static String defaultDescription = "";

    /**
     * Maps upper-cased header text to its zero-based column index. It is filled from the first
     * line and read by getField for every row.
     */
    private final Map<String, Integer> header2column;
    /**
     * Holds one configuration per accepted data row, in file order.
     */
    private final List<TiledSetConfiguration> settings;

    public BatchTiledImportParser(File settingsFile, File directory) throws IOException {
        this.header2column = new HashMap<>();
        this.settings = new ArrayList<>();

        processFile(settingsFile, directory);
    }

    /**
     * Returns a new list, so callers cannot add or remove entries in the parser's own list, though
     * the configuration objects themselves are shared.
     */
    public List<TiledSetConfiguration> getSettings() {
        return new ArrayList<>(settings);
    }

    /**
     * Runs right after the header line and before any row is read, so a file lacking a required
     * column fails even when it has no data rows.
     */
    private List<String> getMissingHeaders() {
        List<String> missing = new ArrayList<>();
        if (!header2column.containsKey(header_SEQ_SET)) {
            missing.add(header_SEQ_SET);
        }
        if (!header2column.containsKey(header_FILE_NAME)) {
            missing.add(header_FILE_NAME);
        }
        if (!header2column.containsKey(header_NAME)) {
            missing.add(header_NAME);
        }
        if (!header2column.containsKey(header_DATA_TYPE)) {
            missing.add(header_DATA_TYPE);
        }
        return missing;
    }

    /**
     * Returns the trimmed cell for a header, or null when the file has no such column or the row
     * is too short to reach it. String.split drops trailing empty strings, so a row "a\tb\t\t"
     * yields only two fields and its trailing blank cells read as null rather than as empty
     * strings. This matters below, where null and empty mean different things for several optional
     * columns.
     */
    private String getField(String header, String[] fields) {
        Integer index = header2column.get(header);
        if (index == null || index >= fields.length) {
            return null;
        }
        return fields[index].trim();
    }


    /**
     * Checks both paths, then reads the header line followed by each data row. The reader is
     * closed in the finally block whatever happens.
     */
    private void processFile(File settingsFile, File directory) throws IOException {
        if (!settingsFile.exists()) {
            throw new IOException("File does not exist: " + settingsFile);
        }
        if (!directory.exists()) {
            throw new IOException("Directory does not exist: " + directory);
        } else if (!directory.isDirectory()) {
            throw new IOException("Could not find directory?");
        }
        BufferedReader in = null;
        try {
            in = FileAndStringUtilities.getReader(settingsFile);

            String line = in.readLine();
            // An empty file yields no configurations and no error, because the header checks are
            // never reached.
            if (line == null) {
                return;
            }
            String[] headers = line.split("\\t");
            for (int i = 0; i < headers.length; i++) {
                // Empty header cells may repeat without error, and only the first one's index is
                // kept. Any other repeated name, compared after upper-casing, is rejected.
                String header = headers[i].toUpperCase().trim();
                if (header2column.containsKey(header)) {
                    if (!header.isEmpty()) {
                        throw new IOException("Duplicate header: " + header);
                    }
                } else {
                    header2column.put(header, i);
                }
            }
            List<String> missingHeaders = getMissingHeaders();
            if (!missingHeaders.isEmpty()) {
                String txt = (missingHeaders.size() == 1) ? "Missing header: " : "Missing headers: ";
                txt += FileAndStringUtilities.concatenate(missingHeaders, ", ");
                throw new IOException(txt);
            }
            // Names accepted from earlier rows of this file, so duplicates within the batch are
            // caught as well as names already known to the index.
            Set<String> tiledSetNames = new HashSet<>();
            AnnoIndex ai = AnnoIndex.getInstance();

            // Counts every line after the header, blank ones included, so row numbers in messages
            // match the line's position among the data lines.
            int row = 0;
            while ((line = in.readLine()) != null) {
                row++;
                // Blank or whitespace-only lines are skipped but still counted.
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = line.split("\\t");

                String seqName = getField(header_SEQ_SET, fields);
                if (seqName == null) {
                    throw new IOException("Missing " + header_SEQ_SET + " entry in row#" + row);
                }
                SequenceSet seqSet = ai.sequenceSet_GET_BY_NAME(seqName);
                if (seqSet == null) {
                    throw new IOException("Sequence Set not found: " + seqName);
                }

                String fileName = getField(header_FILE_NAME, fields);
                if (fileName == null) {
                    throw new IOException("Missing " + header_FILE_NAME + " entry in row#" + row);
                }
                // FILE_NAME is resolved inside the directory passed to the constructor and must
                // already exist there.
                File wigFile = new File(directory, fileName);
                if (!wigFile.exists()) {
                    throw new IOException("Could not find File: " + wigFile.getAbsolutePath() + " (row#" + row + ")");
                }

                String dtName = getField(header_DATA_TYPE, fields);
                if (dtName == null) {
                    throw new IOException("Missing " + header_DATA_TYPE + " entry in row#" + row);
                }
                DataType dataType = ai.dataType_GET_BY_NAME(dtName);
                if (dataType == null) {
                    throw new IOException("Data Type not found: " + dtName);
                }
                // Only Boolean data types are rejected; any other value type is accepted.
                if (dataType.getValueType() == ValueType.Boolean) {
                    throw new IOException("Cannot use a Data Type of Value Type 'Boolean': " + dtName);
                }
                String tsName = getField(header_NAME, fields);
                if (tsName == null) {
                    throw new IOException("Missing " + header_NAME + " entry in row#" + row);
                }
                // Blank is tested after trimming, so a cell holding only spaces counts as blank.
                if (tsName.isEmpty()) {
                    throw new IOException("Tiled Set name cannot be blank (row#" + row + ")");
                }
                if (tsName.length() > StaticSettings.MAX_NAME_SIZE) {
                    throw new IOException("Tiled Set name exceeds max length (" + StaticSettings.MAX_NAME_SIZE + "): " + tsName);
                }
                // The name must be free both in the index and among earlier rows of this file. The
                // in-file check is case-sensitive, because it uses a HashSet of the names as
                // written.
                if (ai.tiledSet_CHECK_IF_NAME_IS_TAKEN(tsName)) {
                    throw new IOException("Tiled Set name cannot match existing Location/Data/Tiled Set name: " + tsName);
                }
                if (tiledSetNames.contains(tsName)) {
                    throw new IOException("Tiled Set name cannot occur in multiple rows: " + tsName);
                }
                tiledSetNames.add(tsName);

                TiledCompression compression;
                String compressTxt = getField(optHeader_COMPRESSION, fields);
                // LOW, MEDIUM and HIGH map to triple-, double- and single-byte storage, with case
                // ignored. An empty cell matches none of them and is rejected, unlike SIGN,
                // PROJECT and MULTIPLIER, where an empty cell has its own meaning.
                if (compressTxt == null) {
                    compression = defaultCompression;
                } else if (compressTxt.equalsIgnoreCase("LOW")) {
                    compression = TiledCompression.TRIPLE_BYTE;
                } else if (compressTxt.equalsIgnoreCase("MEDIUM")) {
                    compression = TiledCompression.DOUBLE_BYTE;
                } else if (compressTxt.equalsIgnoreCase("HIGH")) {
                    compression = TiledCompression.SINGLE_BYTE;
                } else {
                    throw new IOException("Invalid format for " + optHeader_COMPRESSION + " entry in row#" + row + ": " + compressTxt + " (use LOW, MEDIUM, or HIGH)");
                }

                TiledSign sign;
                String signTxt = getField(optHeader_SIGN, fields);
                // A missing column gives the default. An empty cell explicitly means no
                // adjustment, and "+" or "-" selects Positive or Negative.
                if (signTxt == null) {
                    sign = defaultSign;
                } else if (signTxt.isEmpty()) {
                    sign = TiledSign.DoNotAdjust;
                } else if (signTxt.equalsIgnoreCase("+")) {
                    sign = TiledSign.Positive;
                } else if (signTxt.equalsIgnoreCase("-")) {
                    sign = TiledSign.Negative;
                } else {
                    throw new IOException("Invalid format for " + optHeader_SIGN + " entry in row#" + row + ": " + signTxt + " (use +, -, or leave empty)");
                }

                ProjectAnno project;
                String projTxt = getField(optHeader_PROJECT, fields);
                // An empty cell means no project. A non-empty name must exist in the index.
                if (projTxt == null) {
                    project = defaultProject;
                } else if (projTxt.isEmpty()) {
                    project = null;
                } else {
                    project = ai.projectAnno_GET_BY_NAME(projTxt);
                    if (project == null) {
                        throw new IOException("Project not found: " + projTxt);
                    }
                }

                boolean applyLog2Transform;
                String logTxt = getField(optHeader_LOG2, fields);
                // Accepts T, TRUE, F or FALSE in any case. An empty cell or any other text is
                // rejected.
                if (logTxt == null) {
                    applyLog2Transform = defaultLog2;
                } else if (logTxt.equalsIgnoreCase("T") || logTxt.equalsIgnoreCase("TRUE")) {
                    applyLog2Transform = true;
                } else if (logTxt.equalsIgnoreCase("F") || logTxt.equalsIgnoreCase("FALSE")) {
                    applyLog2Transform = false;
                } else {
                    throw new IOException("Invalid format for " + optHeader_LOG2 + " entry in row#" + row + ": " + logTxt + " (use T or F)");
                }

                boolean useMaximumDeviationFromZero;
                String zValTxt = getField(optHeader_ZOOM, fields);
                // Z sets the flag true and A sets it false, in any case. Any other text, including
                // an empty cell, is rejected.
                if (zValTxt == null) {
                    useMaximumDeviationFromZero = defaultUseMaxDeviationFromZero;
                } else if (zValTxt.equalsIgnoreCase("A")) {
                    useMaximumDeviationFromZero = false;
                } else if (zValTxt.equalsIgnoreCase("Z")) {
                    useMaximumDeviationFromZero = true;
                } else {
                    throw new IOException("Invalid format for " + optHeader_ZOOM + " entry in row#" + row + ": " + zValTxt + " (use A or Z)");
                }

                String description;
                String descTxt = getField(optHeader_DESCRIPTION, fields);
                // Only the length is checked, so an empty cell gives an empty description.
                if (descTxt == null) {
                    description = defaultDescription;
                } else if (descTxt.length() > StaticSettings.MAX_DESC_SIZE) {
                    throw new IOException("Description in row#" + row + " exceeds max length of " + StaticSettings.MAX_DESC_SIZE + " (" + descTxt.length() + " characters)");
                } else {
                    description = descTxt;
                }

                Double multiplier;
                String multTxt = getField(optHeader_MULTIPLIER, fields);
                // An empty cell means no multiplier. Otherwise any text Double.parseDouble accepts
                // is allowed, so "1e3" gives 1000.0, and a parse failure is rethrown as an
                // IOException naming the row.
                if (multTxt == null) {
                    multiplier = defaultMultiplier;
                } else if (multTxt.isEmpty()){
                    multiplier = null;
                } else {
                    try {
                        multiplier = Double.parseDouble(multTxt);
                    } catch (NumberFormatException e) {
                        throw new IOException("Invalid format for " + optHeader_MULTIPLIER + " entry in row#" + row + ": " + multTxt);
                    }
                }

                // Every check for the row has passed before the configuration is built, so a
                // failing row adds nothing to settings.
                TiledSetConfiguration config = new TiledSetConfiguration(compression, seqSet, dataType);
                config.setName(tsName);

                config.setDesc(description);
                config.setTiledSign(sign);
                config.setDoLog2(applyLog2Transform);
                config.setUseLargestDeviationFromZeroForZoom(useMaximumDeviationFromZero);
                config.setOptionalMultiplier(multiplier);
                config.setWigFile(wigFile);
                config.setProject(project);

                settings.add(config);
            }
        } finally {
            // A failure while closing is logged rather than thrown, so it cannot replace an
            // exception raised by the parse.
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
     * Immutable holder for one row's import settings. Every field is set once in the constructor
     * and exposed through a getter.
     */
    public class TiledImportSettings {

        private final SequenceSet seqSet;
        private final DataType dataType;
        private final String name, description;
        private final TiledCompression compression;
        private final TiledSign sign;
        private final boolean applyLog2Transformation, useMaximumDeviationFromZero;
        private final Double optionalMultiplier;
        private final ProjectAnno optionalProject;
        private final File wigFile;

        public TiledImportSettings(SequenceSet seqSet, DataType dataType, String name, String description, TiledCompression compression, TiledSign sign, boolean applyLog2Transformation, boolean useMaximumDeviationFromZero, Double optionalMultiplier, ProjectAnno optionalProject, File wigFile) {
            this.seqSet = seqSet;
            this.dataType = dataType;
            this.name = name;
            this.description = description;
            this.compression = compression;
            this.sign = sign;
            this.applyLog2Transformation = applyLog2Transformation;
            this.useMaximumDeviationFromZero = useMaximumDeviationFromZero;
            this.optionalMultiplier = optionalMultiplier;
            this.optionalProject = optionalProject;
            this.wigFile = wigFile;
        }

        public SequenceSet getSeqSet() {
            return seqSet;
        }

        public DataType getDataType() {
            return dataType;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public TiledCompression getCompression() {
            return compression;
        }

        public TiledSign getSign() {
            return sign;
        }

        public boolean isApplyLog2Transformation() {
            return applyLog2Transformation;
        }

        public Double getOptionalMultiplier() {
            return optionalMultiplier;
        }

        public ProjectAnno getOptionalProject() {
            return optionalProject;
        }

        public File getWigFile() {
            return wigFile;
        }

        public boolean isUseMaximumDeviationFromZero() {
            return useMaximumDeviationFromZero;
        }
    }
}
