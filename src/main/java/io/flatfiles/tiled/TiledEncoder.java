/*
 * Converts a .wig file into a directory of tiled files for a data set: one primary file with every
 * value at its own position, and one binned file for each grid size larger than twice the span.
 * writeTiles streams the file once. At each header line recorded in a WiggleProfile it switches
 * sequence and compression calculator, and it hands every data point to the binned writers and to
 * the primary writer. The writers stay in fields so callers can fetch them after a write, and each
 * writeTiles call replaces them.
 */
package io.flatfiles.tiled;

import annotations.DataSet;

import gui.menus.components.commonelements.TiledSetConfiguration;
import gui.menus.workers.CancelRequester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

public class TiledEncoder {

    /**
     * Stays null until writeTiles sets it, and getPrimaryWriter returns it as is.
     */
    private PrimaryDataWriter primaryWriter = null;
    private List<BinnedDataWriter> binnedWriters = new ArrayList<BinnedDataWriter>();
    /**
     * When true, each parsed header and the elapsed time are printed to standard output.
     */
    private boolean verbose = false;

    /**
     * Takes compression, sign, log2, zoom mode and multiplier from the configuration, and the grid
     * sizes and per-location cap from StaticSettings.
     */
    public void writeTiles(WiggleProfile profile, DataSet dataSet, TiledSetConfiguration config, CancelRequester optionalCancelRequester) throws IOException {
        writeTiles(profile.getWiggleFile(), dataSet, profile, config.getCompression(), config.getTiledSign(), config.isDoLog2(), config.isUseLargestDeviationFromZeroForZoom(), config.getOptionalMultiplier(), optionalCancelRequester, StaticSettings.TILED_SET_GRIDS, StaticSettings.TILED_SET_MAX_COUNT_PER_LOC);
    }

    /**
     * This writes a .wig file to a tiled set
     *
     * @param wiggleFile                          .wig file to write
     * @param dataSet                             the dataset this will be associated with; the bins will be named after the unique ID of the dataset
     * @param profile                             optional if this step has already been done to get binnings...
     * @param grids                               bin sizes for the binned writers
     * @param maxCountPerLocation                 maximum number of values per location
     * @throws IOException
     */
    public void writeTiles(File wiggleFile, DataSet dataSet, WiggleProfile profile, TiledCompression compressionLevel, TiledSign sign, boolean applyLog2transform, boolean useLargestDeviationFromZeroForZoom, Double applyNormalizationMultiplierOrNull, CancelRequester optionalCancelRequester, int[] grids, int maxCountPerLocation) throws IOException {

        // Drops the writers of any earlier call before this one fills the fields again.
        this.primaryWriter = null;
        this.binnedWriters.clear();

        // if needed, run the parse of this wiggle file
        if (profile == null) {
            profile = new WiggleProfile(wiggleFile, sign, applyLog2transform, applyNormalizationMultiplierOrNull);
            profile.parse(dataSet.getSequenceSet(), optionalCancelRequester);
            // A cancel during parsing returns before any directory or file is created.
            if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested()) {
                return;
            }
        } else {
            // A profile built elsewhere must match the requested sign; otherwise an
            // IllegalArgumentException is thrown before anything is written.
            if (profile.getSign() != sign) {
                throw new IllegalArgumentException("Signs differ!");
            }
        }

        long start = System.currentTimeMillis();

        // form the directory were items are written
        File outDir = getTiledDirectory(dataSet);
        // An existing directory for this data set is logged and deleted with its contents, so old
        // tiles never mix with the new ones.
        if (outDir.exists()) {
            Logger.getLogger("log").log(Level.SEVERE, "Tiled directory already existed: " + outDir);
            System.out.println("Destination directory already exists?!");
            FileAndStringUtilities.recursiveDelete(outDir);
        }

        outDir.mkdir();

        // fill in primary encoder
        File primaryFile = getTiledFile(dataSet, null);
        int span = profile.getSpan();

        // create writers
        this.binnedWriters = new ArrayList<BinnedDataWriter>();

        // start the parsing of the file
        BufferedReader in = null;
        try {

            for (int i = 0; i < grids.length; i++) {
                // only use grids larger than twice the span
                if (grids[i] > 2 * span) {
                    File outFile = getTiledFile(dataSet, grids[i]);
                    this.binnedWriters.add(new BinnedDataWriter(profile.getSpan(), grids[i], outFile, maxCountPerLocation, sign, applyLog2transform, useLargestDeviationFromZeroForZoom));
                }
            }

            this.primaryWriter = new PrimaryDataWriter(profile.getSpan(), primaryFile, maxCountPerLocation);

            in = FileAndStringUtilities.getReader(wiggleFile);
            String line;

            long lineNum = 0;
            List<WiggleHeader> headers = profile.getHeaders();
            // The profile must hold at least one header, because get(0) throws on an empty list.
            long nextHeaderLine = headers.get(0).getLineNum();
            int currentHeaderIndex = -1;
            int currentPositionForFixedStep = -1;

            // advance to the first header
            while (lineNum + 1 < nextHeaderLine) {
                in.readLine();
                lineNum++;
            }

            WiggleHeader currentHeader = null;

            while ((line = in.readLine()) != null) {
                lineNum++;
                // Blank lines are skipped but still counted, so header line numbers must include
                // them.
                if (line.isEmpty()) {
                    continue;
                }

                // On cancel, each writer closes and removes its output, then the directory is
                // removed and nothing more is written.
                if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested()) {
                    this.primaryWriter.closeAndDelete();
                    for (BinnedDataWriter writer : this.binnedWriters) {
                        writer.closeAndDelete();
                    }
                    outDir.delete();
                    return;
                }

                if (lineNum == nextHeaderLine) {

                    currentHeaderIndex++;
                    currentHeader = headers.get(currentHeaderIndex);
                    if (verbose) {
                        System.out.println("PARSING HEADER: " + currentHeader);
                    }

                    // After the last header, nextHeaderLine becomes Long.MAX_VALUE so no later
                    // line is taken as a header.
                    if (currentHeaderIndex + 1 >= headers.size()) {
                        nextHeaderLine = Long.MAX_VALUE;
                    } else {
                        nextHeaderLine = headers.get(currentHeaderIndex + 1).getLineNum();
                    }

                    if (currentHeader.isFixedStep()) {
                        // Resetting to -1 makes the first data line after a fixed-step header use
                        // the header's start position.
                        currentPositionForFixedStep = -1;
                    }

                    // A header with no values builds no calculator and leaves the writers on their
                    // current sequence.
                    if (currentHeader.getCounts() > 0) {
                        // Each sequence is compressed against its own range and minimum, and that
                        // calculator is shared by the primary writer and every binned writer.
                        CompressionCalculator calc = new CompressionCalculator(compressionLevel, currentHeader.getRange(), currentHeader.getMinVal());
                        for (BinnedDataWriter writer : binnedWriters) {
                            writer.setSequence(currentHeader.getSeq(), calc);
                        }
                        primaryWriter.setSequence(currentHeader.getSeq(), calc);
                    }

                } else {

                    if (!currentHeader.isFixedStep()) {
                        // Variable-step lines carry a position, then a value, separated by runs of
                        // whitespace.
                        String[] tokens = line.split("[ \\s]+");
                        int position = Integer.parseInt(tokens[0]);
                        double value = Double.parseDouble(tokens[1]);
                        if (applyNormalizationMultiplierOrNull != null) {
                            value *= applyNormalizationMultiplierOrNull;
                        }

                        // Binned writers get the value after the multiplier but before the log2
                        // and sign changes; they are instead constructed with the sign and log2
                        // settings. The primary writer gets the fully transformed value.
                        for (BinnedDataWriter writer : binnedWriters) {
                            writer.addData(position, value);
                        }
                        // Log2 applies only above 2: 8 becomes 3, values in (0, 2] become 0.5, and
                        // values at or below zero become 0.
                        if (applyLog2transform) {
                            if (value > 2) {
                                value = Math.log(value) / Math.log(2);
                            } else if (value > 0) {
                                value = .5;
                            } else {
                                value = 0;
                            }
                        }
                        // Positive turns -3 into 3, Negative turns 3 into -3, and DoNotAdjust
                        // leaves values as they are.
                        if (sign == TiledSign.Positive) {
                            value = Math.abs(value);
                        } else if (sign == TiledSign.Negative) {
                            value = -Math.abs(value);
                        }
                        primaryWriter.addData(position, value);


                    } else {

                        // Positions follow start plus step: a start of 100 with step 10 gives 100,
                        // 110 and 120 for the first three values.
                        if (currentPositionForFixedStep == -1) {
                            currentPositionForFixedStep = currentHeader.getStartPositionFixedStepOnly();
                        } else {
                            currentPositionForFixedStep += currentHeader.getStepSizeFixedStepOnly();
                        }

                        double value = Double.parseDouble(line);
                        if (applyNormalizationMultiplierOrNull != null) {
                            value *= applyNormalizationMultiplierOrNull;
                        }
                        for (BinnedDataWriter writer : binnedWriters) {
                            writer.addData(currentPositionForFixedStep, value);
                        }
                        if (applyLog2transform) {
                            if (value > 2) {
                                value = Math.log(value) / Math.log(2);
                            } else if (value > 0) {
                                value = .5;
                            } else {
                                value = 0;
                            }
                        }
                        if (sign == TiledSign.Positive) {
                            value = Math.abs(value);
                        } else if (sign == TiledSign.Negative) {
                            value = -Math.abs(value);
                        }

                        primaryWriter.addData(currentPositionForFixedStep, value);


                    }
                }
            }

            // Writers are flushed only after the whole file is read. The finally block then closes
            // the reader and every writer whether or not an exception was thrown.
            for (BinnedDataWriter writer : this.binnedWriters) {
                writer.flushAndClose();
            }
            primaryWriter.flushAndClose();

        } finally {
            if (in != null) {
                in.close();
            }
            if (primaryWriter != null) {
                primaryWriter.close();
            }
            for (BinnedDataWriter writer : this.binnedWriters) {
                if (writer != null) {
                    writer.close();
                }
            }
        }

        if (verbose) {
            System.out.println("--> TILED SET WRITE Time elapsed: " + FileAndStringUtilities.getTime(start, System.currentTimeMillis()));
        }
    }

    /**
     * The file name is the data set id padded to eight digits. Id 42 gives 00000042 for the
     * primary file and 00000042.500 for the 500 bin, both inside the data set's directory.
     */
    public static File getTiledFile(DataSet dataSet, Integer binSizeOrNullIfPrimary) {
        DecimalFormat format = new DecimalFormat("00000000");
        String idAs8mer = format.format(dataSet.getUNIQUE_ID());
        File primaryFile = new File(TiledEncoder.getTiledDirectory(dataSet) + File.separator + idAs8mer);
        if (binSizeOrNullIfPrimary == null) {
            return primaryFile;
        }
        return new File(primaryFile + "." + binSizeOrNullIfPrimary);
    }

    /**
     * The directory sits in the active database directory and takes the same padded id as its
     * name.
     */
    public static File getTiledDirectory(DataSet dataSet) {
        DecimalFormat format = new DecimalFormat("00000000");
        String idAs8mer = format.format(dataSet.getUNIQUE_ID());
        File outDir = new File(StaticSettings.ACTIVE_DATABASE_DIRECTORY + File.separator + idAs8mer);

        return outDir;

    }

    public PrimaryDataWriter getPrimaryWriter() {
        return primaryWriter;
    }

    /**
     * Returns a copy, so callers cannot change the encoder's own list.
     */
    public List<BinnedDataWriter> getBinnedWriters() {
        return new ArrayList<BinnedDataWriter>(binnedWriters);
    }
}
