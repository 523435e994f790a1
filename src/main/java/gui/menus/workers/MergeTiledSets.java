/*
 * Merges several tiled sets base by base into one new tiled set and stores it in the database.
 * Merged values are first written as variableStep wiggle text to a shared temporary file. That
 * file is parsed into a WiggleProfile, a new location set and data set are entered, and the
 * profile is encoded into tiles and written out. The constructor only stores this work in
 * heavyRunnable. Inside it, success ends as null on cancel or when no value is valid, false on any
 * exception and true on completion.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.indices.AnnoIndex;
import annotations.interfaces.ValueTransform;

import gui.menus.components.commonelements.TiledSetConfiguration;

import io.database.DatabaseUpdater;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledEncoder;
import io.flatfiles.tiled.WiggleHeader;
import io.flatfiles.tiled.WiggleProfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import utilities.FileAndStringUtilities;
import utilities.tiled.TiledSetMergeIterator;

public class MergeTiledSets extends DatabaseTask {

    /**
     * minNumberValuesToKeep, missingValuesAsZero, optionalTransform and intraSetOperation go
     * straight to the TiledSetMergeIterator. config supplies the sequence set, the omit-zeros
     * choice, the compression, and the location and data set to create.
     */
    public MergeTiledSets(JComponent owner,
            final List<TiledSet> tiledSets,
            final TiledSetConfiguration config,
            final DataMergeOperation intraSetOperation,
            final int minNumberValuesToKeep,
            final boolean missingValuesAsZero,
            final ValueTransform optionalTransform) {

        this.owner = owner;
        indeterminate = true;
        cancelSupported = true;

        heavyRunnable = new Runnable() {
            public void run() {

                // Declared outside the try so the finally block can close the writer even when an
                // exception interrupts writing.
                BufferedWriter out = null;
                // The temporary file is shared through ClearingHouseForImport, so any stale copy
                // from an earlier run is deleted before writing starts.
                File tempFile = ClearingHouseForImport.tempTiledSetFile;

                try {
                    // set up temporary file
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    // The temporary file is set on config before writing; the same config is later
                    // handed to the WiggleProfile that parses the data.
                    config.setWigFile(tempFile);
                    out = new BufferedWriter(new FileWriter(tempFile));

                    // get all the sequences that will be touched 
                    List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(config.getSequenceSet());

                    // setup header    
                    out.write("track name=smoothing_temp");
                    out.newLine();

                    // create data processing iterator
                    TiledSetMergeIterator iter = new TiledSetMergeIterator(tiledSets, intraSetOperation, optionalTransform, missingValuesAsZero, minNumberValuesToKeep);

                    // train it around the sequences, parsing values & collecting them into the temporary file
                    dialog.setCurrent("--> Processing data and writing to temporary file (may take a while)...", null);
                    // Counts written lines across all sequences; it is later compared with the
                    // sequence set length to report how many bases were dropped.
                    long numValidEntries = 0;
                    int currentX = 0;
                    // Each sequence gets its own variableStep header, and the iterator is
                    // re-pointed at it, so positions restart for every sequence.
                    for (Sequence seq : seqs) {

                        // house keeping and reset for each chromosome/sequence
                        out.write("variableStep chrom=" + seq.getName());
                        out.newLine();
                        iter.setSequence(seq);
                        dialog.setCurrent("    --> Processing sequence: " + seq.getName() + " (" + NumberFormat.getInstance().format(seq.getLength()) + "bp)...", null);

                        // loop over all bases in sequence
                        currentX = 0;
                        while (iter.hasNext()) {

                            // collect the next value, merged as per request of user
                            currentX++;
                            double val = iter.next();

                            // if user does not want zeros, remove entries of zero,
                            // otherwise only remove values that were/remain NaN
                            if (!Double.isNaN(val) && (config.isOmitZerosFromFinalTiledSet() ? val != 0 : true)) {
                                numValidEntries++;
                                out.write(currentX + " " + val);
                                out.newLine();
                            }

                            // check for cancel
                            if (isCancelRequested()) {
                                dialog.setCurrent("--> CANCELED.", null);
                                success = null;
                                out.close();
                                tempFile.delete();
                                return;
                            }
                        }
                    }
                    // Closing here flushes the buffered text so the parse step sees the complete
                    // file.
                    out.close();

                    // if no valid values, bail out
                    if (numValidEntries == 0) {
                        // invokeAndWait shows the dialog on the Swing event thread and blocks this
                        // worker until the user dismisses it.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(dialog, "No valid values were found.");
                            }
                        });
                        success = null;
                        tempFile.delete();
                        return;
                    } else if (numValidEntries < config.getSequenceSet().getLength()) {
                        long ssSize = config.getSequenceSet().getLength();
                        if (config.isOmitZerosFromFinalTiledSet()) {
                            dialog.setCurrent("--> " + NumberFormat.getInstance().format(ssSize - numValidEntries) + " of " + NumberFormat.getInstance().format(ssSize) + " bases had missing (or zero) values...", null);
                        } else {
                            dialog.setCurrent("--> " + NumberFormat.getInstance().format(ssSize - numValidEntries) + " of " + NumberFormat.getInstance().format(ssSize) + " bases had missing values...", null);
                        }
                    }

                    // start parsing!  (the resulting profile is passed to the encoder)
                    dialog.setCurrent("--> Parsing temporary file (takes ~1min/5million entries)...", null);
                    // The task itself is passed into parse. Cancellation is only checked after
                    // parse returns, and at that point only the temporary file needs removing.
                    WiggleProfile profile = new WiggleProfile(config);
                    long start = System.currentTimeMillis();
                    profile.parse(config.getSequenceSet(), MergeTiledSets.this);
                    long stop = System.currentTimeMillis();
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED.", null);
                        success = null;
                        tempFile.delete();
                        return;
                    }
                    // Elapsed time is reported only when a step took over one second.
                    if (stop - start > 1000) {
                        dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
                    }

                    // indicate parse success
                    long count = profile.getCount();
                    dialog.setCurrent("    --> Format is valid: " + NumberFormat.getInstance().format(count) + " entries found.", null);
                    
                    // summary by sequence for user
                    dialog.setCurrent("--> Summary by Sequence:", null);
                    // Sequences that ended up with no entries are left out of the summary.
                    for (WiggleHeader header : profile.getHeaders()) {
                        if (header.getCounts() == 0) {
                            continue;
                        }
                        dialog.setCurrent("    --> "
                                + header.getSeq().getName()
                                + ": " + NumberFormat.getInstance().format(header.getCounts()) + " entries"
                                + " (MIN: " + NumberFormat.getInstance().format(header.getMinVal())
                                + ", MAX: " + NumberFormat.getInstance().format(header.getMaxVal())
                                + ")", null);
                    }
                    
                    // import and create location/dataset for it in the database
                    dialog.setCurrent("--> Entering Tiled Set (" + config.getName() + ") annotation into database...", null);
                    // From here on, database entries exist. That is why cancellation after
                    // encoding calls doCleanUpForTiled instead of just deleting the temporary
                    // file.
                    LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, config.getLocationSet(), false);
                    DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, config.getDataSet(newLocationSet), false);

                    // encode the parsed data
                    String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(130000, count, 10);
                    String estimateTxt = "--> Compressing data";
                    estimateTxt += (estimate != null ? " (will take ~" + estimate + ")" : "");
                    estimateTxt += "...";
                    dialog.setCurrent(estimateTxt, null);
                    TiledEncoder encoder = new TiledEncoder();
                    start = System.currentTimeMillis();
                    encoder.writeTiles(profile, newDataSet, config, MergeTiledSets.this);
                    stop = System.currentTimeMillis();
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED.", null);
                        doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
                        success = null;
                        return;
                    }
                    if (stop - start > 1000) {
                        dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
                    }

                    // write the encoded data to the database
                    dialog.setCurrent("--> Writing data to database (cannot cancel at this stage)...", null);
                    PrimaryDataWriter primaryWriter = encoder.getPrimaryWriter();
                    List<BinnedDataWriter> binnedWriters = encoder.getBinnedWriters();
                    start = System.currentTimeMillis();
                    // The last step is not checked for cancellation, matching the "cannot cancel"
                    // message; any failure here reaches the catch block and triggers the same
                    // cleanup.
                    DatabaseUpdater.getInstance().tiledSet_CREATE(newLocationSet, newDataSet, config.getCompression(), profile.getHeaders(), primaryWriter, binnedWriters);
                    stop = System.currentTimeMillis();
                    
                    // clean up and finish
                    if (stop - start > 1000) {
                        dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
                    }
                    success = true;
                } catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Create merged Tiled Set", e);
                    // Cleanup runs for every exception, including ones thrown before the location
                    // and data set were entered.
                    doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
                    errorMessage.add("Tiled Set creation failed.");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {
                    // A failure while closing is only logged as a warning and does not change
                    // success.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ex) {
                            Logger.getLogger("log").log(Level.WARNING, "Create merged Tiled Set", ex);
                        }
                    }
                    // Runs on every path, including cancellations and the early returns.
                    cleanupDialog();
                }
            }
        };
    }
}
