/*
 * Builds a new tiled set from the smoothed signal of several source tiled sets. The constructor
 * only sets task flags and stores the heavy work in a Runnable. For each sequence long enough to
 * hold a smoothing window, that work reads chunks from every source set, smooths them and writes
 * the surviving positions to a temporary variableStep wiggle file. The file is then parsed into a
 * WiggleProfile, location-set and data-set annotations are imported, the profile is encoded into
 * tiles, and the tiles are written to the database. Cancellation is checked between stages, and
 * the finally block deletes the temporary file and cleans up the dialog however the run ends.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;

import gui.menus.components.commonelements.TiledSetConfiguration;
import gui.menus.util.peaksAndSmoothing.SmoothingSettings;

import io.database.DatabaseUpdater;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledEncoder;
import io.flatfiles.tiled.WiggleHeader;
import io.flatfiles.tiled.WiggleProfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import utilities.FileAndStringUtilities;
import utilities.peak.SmoothingUtility;
import utilities.tiled.TiledValIterator;

/**
 * Runs a task (separate thread) to create a new TiledSet from the smoothed signal of one or more other TiledSets.
 * Missing values are set to 0 if missingValuesAsZero is true, otherwise to NaN. The desired
 * name, description, and save location is provided via a TiledSetConfiguration. An optional ValueTransform
 * may be provided to modify values before smoothing.
 */

public class SmoothTiledSetsToTiledSetTask extends DatabaseTask {

    /**
     * Nothing is read or written here; all work happens when heavyRunnable runs.
     * minNumberValuesToKeep is the number of source sets that must return data for a chunk before
     * that chunk is smoothed, and it is also passed to the smoother.
     */
    public SmoothTiledSetsToTiledSetTask(final JComponent owner, final TiledSetConfiguration config, final List<TiledSet> sourceTiledSets, final SmoothingSettings smoothSettings,
            final ValueTransform optionalTransform,  final int minNumberValuesToKeep, final boolean missingValuesAsZero){
        
        this.owner = owner;
        // Progress is indeterminate because the total amount of work is never computed in advance.
        indeterminate = true;
        cancelSupported = true;
        heavyRunnable = new Runnable(){
            public void run(){
                BufferedWriter out = null;
                // The temporary file is a shared location taken from ClearingHouseForImport, so it
                // is cleared before writing and deleted again in the finally block.
                File tempFile = ClearingHouseForImport.tempTiledSetFile;
                try{
                    // clear temp file, if necessary
                    if (tempFile.exists()) tempFile.delete();
                    
                    // write smoothed values to temporary wig file
                    config.setWigFile(tempFile);
                    // A FileWriter without append creates the file or truncates it, so each run
                    // starts with an empty wiggle file.
                    out = new BufferedWriter(new FileWriter(tempFile));
                    
                    // One smoother is built from the settings and reused for every chunk of every
                    // sequence.
                    SmoothingUtility smoother = new SmoothingUtility(smoothSettings.getSmoothingWindowFlank(), smoothSettings.getMinWeightedLocationSum(), smoothSettings.getDataMergeOperation());
                    // Sequences are visited in this order, and the wiggle blocks are written in
                    // the same order.
                    List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(config.getSequenceSet());                
                    out.write("track name=smoothing_temp"); out.newLine();                    


                    dialog.setCurrent("--> Smoothing data and writing to temporary file (may take a while)...", null);                    
                    // Counts every line written to the file; a total of zero aborts the run before
                    // parsing.
                    long numValidEntries = 0;

                    // The chunk is at least three window flanks long, and otherwise a budget of a
                    // million values is shared among the source sets. For example, flank 500 with
                    // 4 sets gives max(1500, 250000) = 250000, while flank 200000 gives
                    // max(600000, 250000) = 600000.
                    int chunkSize = Math.max(3*smoothSettings.getSmoothingWindowFlank(), 1000000/sourceTiledSets.size());
                    for (Sequence seq: seqs){
                        // A sequence needs at least one full window (2*flank+1 bases); with flank
                        // 50, a sequence shorter than 101 bases gets no output and no header.
                        if (seq.getLength() < (smoothSettings.getSmoothingWindowFlank()*2+1)) continue;    // skip sequences if smaller than the smoothing window
                        // Each processed sequence gets its own variableStep block, and every
                        // position line below it belongs to that sequence.
                        out.write("variableStep chrom="+seq.getName()); out.newLine();
                        dialog.setCurrent("    --> Smoothing "+seq.getName()+"...", null);                        
                        // The sequence is cut into chunks of up to chunkSize, with the full window
                        // width passed as the scan window.
                        List<Location> subLocation = Location.splitLocationForScan(seq.getAsLocation(), chunkSize, smoothSettings.getSmoothingWindowFlank()*2+1);
                        
                        // create reusuable arrays when looping through subLocations
                        List<double[]> reusablePrimarySizeArrays = new ArrayList<double[]>(sourceTiledSets.size());
                        // The first chunk's length sets the size of the reusable buffers; a chunk
                        // of any other length gets freshly allocated arrays instead.
                        int primarySubLocationLength = subLocation.get(0).getLength();
                        for (int i=0; i<sourceTiledSets.size(); i++) reusablePrimarySizeArrays.add(new double[primarySubLocationLength]);
                        // Smoothing drops one flank from each end; for example, a 1000-base chunk
                        // with flank 50 yields 900 values.
                        int primaryResultArrayLength = (primarySubLocationLength-smoothSettings.getSmoothingWindowFlank()*2);
                        double[] reusableResultArray = new double[primaryResultArrayLength]; // result Location will be (primarySubLocationLength - 2 * smoothing window flank)
                                                                                
                        for (Location subLoc: subLocation){
                            // This is the genomic position of smoothed value 0. With a chunk min
                            // of 1 and flank 50, value i is written at position 51+i.
                            int startX = subLoc.getMin() + smoothSettings.getSmoothingWindowFlank();

                            // smoothed result will be 2*windowFlank smaller than the supplied subLoc
                            boolean useExistingDoubleArray = subLoc.getLength()==(primarySubLocationLength);
                            // Checked once per chunk. A null success marks cancellation, which the
                            // code keeps separate from failure (false).
                            if (isCancelRequested()){
                                dialog.setCurrent("--> CANCELED.", null);
                                success = null;
                                return;
                           
                            }else{                              
                                List<double[]> valsForEachTiledSet = new ArrayList<double[]>(sourceTiledSets.size());                                
                                // Advanced for every source set, including ones later skipped, so
                                // each set always maps to its own reusable buffer.
                                int tsIndex = -1;
                                
                                // retrieve values for each Tiled Set
                                for (TiledSet ts: sourceTiledSets){
                                    tsIndex++;
                                    TiledValIterator iter = new TiledValIterator(ts, subLoc, optionalTransform);
                                    // This choice decides whether gaps count as zero signal or are
                                    // excluded as NaN.
                                    double valForMissing = ((missingValuesAsZero) ? 0: Double.NaN);
                                    iter.setValueForMissing(valForMissing);

                                    // check if all values missing
                                    if (iter.isEmptyAndValueForMissingIsNaN()) continue;
                                    
                                    // Reusing the buffer is only valid when the chunk has the
                                    // primary length, since otherwise the array size would not
                                    // match subLoc.
                                    double[] vals  = (useExistingDoubleArray) ? reusablePrimarySizeArrays.get(tsIndex): new double [subLoc.getLength()];
                                    // The iterator yields one value per base of subLoc in order,
                                    // filling the array exactly.
                                    for (int i=0; i<vals.length; i++) vals[i] = iter.next();
                                    
                                    if (isCancelRequested()) {
                                        dialog.setCurrent("--> CANCELED.", null);
                                        success = null;
                                        return;
                                    }else{
                                        // The list only holds sets that returned data, so its size
                                        // is the number of contributing sets tested below.
                                        valsForEachTiledSet.add(vals);
                                    }                                                                
                                }
                                
                                // remove first and last (windowFlank) bases because can only do a true smooth if surrounding data exists.
                                if (valsForEachTiledSet.size()>=minNumberValuesToKeep){
                                    // The returned array replaces the local one and is what gets
                                    // written. When the chunk length differs, null is passed
                                    // instead of the reusable buffer, whose size would be wrong.
                                    double[]smoothed = (useExistingDoubleArray) ? reusableResultArray: null;
                                    smoothed = smoother.smoothRegionForTiledSetData(smoothed, valsForEachTiledSet, minNumberValuesToKeep, SmoothTiledSetsToTiledSetTask.this);

                                    if (isCancelRequested()) {
                                        dialog.setCurrent("--> CANCELED.", null);
                                        success = null;
                                        return;
                                    }

                                    for (int i=0; i<smoothed.length; i++){
                                        // NaN positions are never written, and zero values are
                                        // also dropped when the configuration asks to omit zeros.
                                        if (!Double.isNaN(smoothed[i]) && (!config.isOmitZerosFromFinalTiledSet() || smoothed[i]!=0)){
                                            numValidEntries++;
                                            // Each line is "position value", the variableStep
                                            // format expected under the chrom header.
                                            out.write((startX+i)+" "+smoothed[i]); out.newLine();
                                        }                                        
                                    }
                                }
                            }                                                       
                        }                                                
                    }
                    // The file is closed before parsing so buffered lines reach disk; the finally
                    // block closes it a second time.
                    out.close();
                    
                    // check if any data was written
                    if (numValidEntries==0){
                        // invokeAndWait shows the message on the Swing event thread and blocks
                        // this worker until it is dismissed.
                        SwingUtilities.invokeAndWait(new Runnable(){
                            public void run(){
                                JOptionPane.showMessageDialog(dialog, "No valid smoothed values were found.");
                            }
                        });
                        // An empty result is reported like a cancellation, with null rather than
                        // false, and the temporary file is removed.
                        success=null;
                        tempFile.delete();
                        return;
                    }

                    ////////////////////////////////////////////////////////////////////////////////////////////////
                    // Parse wig encoded Temporary File
                    ////////////////////////////////////////////////////////////////////////////////////////////////
                    dialog.setCurrent("--> Parsing temporary file (takes ~1min/5million entries)...", null);
                    // The profile is built from the configuration, which was pointed at the
                    // temporary file before writing.
                    WiggleProfile profile = new WiggleProfile(config);
                    long start = System.currentTimeMillis();
                    // The task is passed to parse, and cancellation is checked immediately after
                    // it returns.
                    profile.parse(config.getSequenceSet(), SmoothTiledSetsToTiledSetTask.this);
                    long stop = System.currentTimeMillis();
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED.", null);
                        success = null;
                        tempFile.delete();
                        return;
                    }else{
                        // Elapsed time is only reported when a stage takes more than one second.
                        if ((stop-start)>1000) dialog.setCurrent("    --> Time elapsed: "+ FileAndStringUtilities.getTime(start, stop), null);
                        // The parsed entry count drives both the summary and the compression time
                        // estimate below.
                        long count = profile.getCount();
                        dialog.setCurrent("    --> Format is valid: "+ NumberFormat.getInstance().format(count) +" entries found.", null);

                        ////////////////////////////////////////////////////////////////////////////////////////////////
                        // Provide Summary
                        ////////////////////////////////////////////////////////////////////////////////////////////////
                        dialog.setCurrent("--> Summary by Sequence:", null);
                        for (WiggleHeader header:profile.getHeaders()){
                            // Sequences with no entries, such as those skipped for being too
                            // short, are left out of the summary.
                            if (header.getCounts()==0) continue;
                            dialog.setCurrent("    --> "+header.getSeq().getName()+": " + NumberFormat.getInstance().format(header.getCounts())+" entries" +
                            " (MIN: "+ NumberFormat.getInstance().format(header.getMinVal()) +
                            ", MAX: "+ NumberFormat.getInstance().format(header.getMaxVal()) +")", null);
                        }

                        ////////////////////////////////////////////////////////////////////////////////////////////////
                        // Transfer Tiled Set Annotation Templates into Database
                        ////////////////////////////////////////////////////////////////////////////////////////////////
                        dialog.setCurrent("--> Entering Tiled Set ("+config.getName()+") annotation into database...", null);
                        // The location set must be imported first, because the data set is built
                        // from the newly imported location set.
                        LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, config.getLocationSet(), false);
                        DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, config.getDataSet(newLocationSet), false);

                        ////////////////////////////////////////////////////////////////////////////////////////////////
                        // Write Data into Tiled Set Format
                        ////////////////////////////////////////////////////////////////////////////////////////////////
                        String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(130000, count, 10);
                        String estimateTxt = "--> Compressing data";
                        if (estimate!=null) estimateTxt+= " (will take ~"+estimate+")";
                        estimateTxt+="...";
                        dialog.setCurrent(estimateTxt, null);
                        TiledEncoder encoder = new TiledEncoder();
                        start = System.currentTimeMillis();
                        // Encodes the parsed profile into primary and binned tile writers for the
                        // new data set.
                        encoder.writeTiles(profile, newDataSet, config, SmoothTiledSetsToTiledSetTask.this);
                        stop = System.currentTimeMillis();
                        if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED.", null);
                            // By this point annotations are already in the database, so a
                            // cancellation must remove both the location set and the data set.
                            doCleanUpForTiled(newLocationSet, newDataSet);
                            success = null;
                            return;
                        }else{
                            if ((stop-start)>1000) dialog.setCurrent("    --> Time elapsed: "+ FileAndStringUtilities.getTime(start, stop), null);


                            ////////////////////////////////////////////////////////////////////////////////////////////////
                            // Make Tiled Set Tables and Insert Tiled Data  (cancel button disabled at this point)
                            ////////////////////////////////////////////////////////////////////////////////////////////////
                            dialog.setCurrent("--> Writing data to database (cannot cancel at this stage)...", null);
                            PrimaryDataWriter primaryWriter = encoder.getPrimaryWriter();
                            List<BinnedDataWriter> binnedWriters = encoder.getBinnedWriters();

                            start = System.currentTimeMillis();
                            // Creates the tiled-set tables and inserts the primary and binned
                            // data. No cancellation check follows, so once this starts it runs to
                            // completion.
                            DatabaseUpdater.getInstance().tiledSet_CREATE(newLocationSet, newDataSet, config.getCompression(), profile.getHeaders(), primaryWriter, binnedWriters);
                            stop = System.currentTimeMillis();

                            if ((stop-start)>1000) dialog.setCurrent("    --> Time elapsed: "+ FileAndStringUtilities.getTime(start, stop), null);
                            // True is set only after the database insert returns without an
                            // exception.
                            success = true;
                        }
                    }
                }catch(Exception e){
                    Logger.getLogger("log").log(Level.SEVERE, "Import Smoothed Tiled Set", e); 
                    // Cleanup here uses the configuration's location set and data set. The error
                    // list gets a generic line followed by the exception's message.
                    DatabaseTask.doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
                    errorMessage.add("Tiled Set Import Failed."); errorMessage.add(e.getMessage());
                    success = false;                    
                }finally{
                    if (out!=null){
                        try {
                            // Closing an already closed writer is harmless. If close throws, it is
                            // handled like the main failure path: logged, cleaned up and marked as
                            // failed.
                            out.close();
                        } catch (IOException e) {
                            Logger.getLogger("log").log(Level.SEVERE, "Import Smoothed Tiled Set", e); 
                            DatabaseTask.doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
                            errorMessage.add("Tiled Set Import Failed."); errorMessage.add(e.getMessage());
                            success = false;                    
                        }
                    }
                    // The temporary file is deleted whatever the outcome, so no partial wiggle
                    // file remains between runs.
                    if (tempFile.exists()) tempFile.delete();
                    // Runs on every exit path, including the early returns for cancellation and
                    // empty results.
                    cleanupDialog();
                }
            }
        };           
    }
}
