/*
 * Builds one XY series that profiles tiled-set values around a list of anchors, with the same
 * chunked layout as the motif profile but without smoothing. run first keeps only the anchors
 * whose strand fits the relationship. It then walks offsets -flankScanLength..+flankScanLength in
 * chunks, feeds each anchor's values at each offset into one AddAndTransform per offset, and
 * appends the merged non-NaN results to the series. Positions past either end of an anchor's
 * sequence receive the missing value. getResult returns the series only after a successful run.
 */
package cancelable.scripts;

import annotations.enums.DataMergeOperation;
import annotations.enums.StrandRelationship;
import annotations.location.Location;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;
import gui.menus.workers.CancelRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.data.xy.XYSeries;

import utilities.dataTransform.AddAndTransform;
import utilities.tiled.TiledValChunkedIterator;

public class CompactXyTiledSetScript extends AbstractCancelableScript {

    /**
     * Supplies the tiled set, strand relationship, merge operation, optional value transform and
     * missing-value substitute used by run.
     */
    private final CompactXySettingsTiledSet settings; 
    private final List<Location> anchors;
    private final int flankScanLength;
    /**
     * The midpoint plus flankScanLength on each side.
     */
    private final int fullScanLength;
    private final boolean isRelativeToAnchorStrand;
    private XYSeries results;
    
    public CompactXyTiledSetScript(CompactXySettingsTiledSet settings, List<Location> anchors, boolean isRelativeToAnchorStrand, int flankScanLength) {
        this.settings = settings;
        this.anchors = anchors;
        this.isRelativeToAnchorStrand = isRelativeToAnchorStrand;
        this.flankScanLength = flankScanLength;
        this.fullScanLength = 2*flankScanLength + 1;
    }
    
    /**
     * Quantile merges hold every anchor's value per offset, so the span is limited to about one
     * million doubles divided by the anchor count and is at least 1. With 4000 anchors and
     * fullScanLength 2001, the result is 250. Other merges take the whole scan at once.
     */
    private int getMaxSpanToFetchAtOneTime() {
        int maxNumberDoubles = 1000000;
        boolean isQuantile = settings.getDataMergeOperation().isQuantile();
        if (isQuantile) {
            return Math.min(fullScanLength, Math.max(1, maxNumberDoubles / anchors.size()));
        } else {
            return Math.min(fullScanLength, maxNumberDoubles);
        }
    }

    /**
     * Used only for culling: EitherPlus keeps plus-strand anchors and EitherMinus keeps
     * minus-strand ones. Any other relationship throws, and because culling runs outside the try
     * block, the exception leaves run.
     */
    private boolean isStrandCompatible(Location loc) {
        switch (settings.getStrandRelationship()) {
            case EitherPlus: {
                return loc.isPlusStrand();
            }
            case EitherMinus: {
                return !loc.isPlusStrand();
            }
            case EitherStrand: {
                return true;
            }
            default: {
                throw new IllegalArgumentException("Strand compatibility not allowed: " + settings.getStrandRelationship());
            }
        }
    }
    
    @Override
    public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
        // A finished instance does nothing, so run does its work at most once.
        if (isDone) {
            return;
        }
        
        // cull the locations if required
        List<Location> culledAnchors;
        // EitherStrand keeps the anchor list itself, without copying or filtering it.
        if (settings.getStrandRelationship() == StrandRelationship.EitherStrand) {
            culledAnchors = anchors;
        } else {
            culledAnchors = new ArrayList<>();
            for (Location anchor : anchors) {
                if (isStrandCompatible(anchor)) {
                    culledAnchors.add(anchor);
                }
            }
        }
        // With no anchors left there is nothing to merge, so the run ends with an error and
        // getResult yields null.
        if (culledAnchors.isEmpty()) {
            errorReport.addErrorMessage("Tiled Set does not match any strand-compatible anchors: " + settings.getTiledSet().getName() + " (remove and restart)");
            isDone = true;
            return;
        }
        
        
        int chunkSize = getMaxSpanToFetchAtOneTime();
        int currentSpanLocationIndex = 0;
        
        // The false argument disables auto-sorting. Offsets are added in increasing order.
        XYSeries series = new XYSeries("Tiled Set: " + settings.getTiledSet() + " [" + settings.getDataMergeOperation().getShortName() +  "]", false);
        progress.setProgress("Scanning anchors for Tiled Set: " + settings.getTiledSet().getName() + "...");
        progress.setIndeterminate(false);
        long basesScanned = 0;
        // Progress is measured against the culled anchors only. The cast keeps the product in
        // long.
        long ttlBasesToScan = (long) fullScanLength * culledAnchors.size();
        int currentProgress = 0;
        
        try {
            // Each pass covers currentSpanSize offsets for every culled anchor, then emits their
            // merged values.
            while (currentSpanLocationIndex < fullScanLength) {
            
                // build up AddAndTransform objects for each location
                int currentSpanSize = Math.min(chunkSize, fullScanLength - currentSpanLocationIndex);
                // The last chunk may be shorter than chunkSize. Transformer i collects values for
                // offset currentSpanLocationIndex+i.
                List<AddAndTransform> transformers = new ArrayList<>();
                for (int i=0; i<currentSpanSize; i++) {
                    transformers.add(DataMergeOperation.getAddAndTransform(settings.getDataMergeOperation(), anchors.size()));
                }
                
                for (Location anchor : culledAnchors) {
                    
                    // do some progress bar stuff
                    basesScanned += currentSpanSize;
                    // The rounded percentage is only sent to the progress reporter when it
                    // changes.
                    int prog = (int) Math.round(100 * ((double) basesScanned / (double) ttlBasesToScan));
                    if (prog != currentProgress) {
                        currentProgress = prog;
                        progress.setProgress(prog);
                    }
                    
                    // check for cancel request
                    if (cancelRequester.isCancelRequested()) {
                        // Cancellation is checked once per anchor per chunk and leaves
                        // finishedSuccessfully false.
                        isDone = true;
                        return;
                    }
                    
                    // get the range of the current chunk for this anchor
                    int anchorMidpoint = anchor.getMidpointRoundDown();
                    int seqLength = anchor.getSequence().getLength();
                    // With midpoint 100, flank 10, chunk start 0 and span 5, the range is 90..94
                    // in sequence coordinates.
                    int currentXMin = anchorMidpoint-flankScanLength + currentSpanLocationIndex;
                    int currentXMax = currentXMin + currentSpanSize-1;
                    boolean doRelativeTransform = isRelativeToAnchorStrand && !anchor.isPlusStrand();
                    // For minus-strand anchors in relative mode the range is mirrored around the
                    // midpoint, 90..94 becoming 106..110, and values are later placed in reverse.
                    if (doRelativeTransform) {
                        // we need to transform the current x values so they map to the negative strand properly
                        currentXMax = anchorMidpoint + (anchorMidpoint - currentXMin);
                        currentXMin = currentXMax - currentSpanSize + 1;
                    }
                    
                    // if no data is available, all of the transformers get the missing value
                    if (currentXMax < 1 || currentXMin > seqLength) {
                        // The chunk lies wholly outside 1..seqLength, so every offset gets the
                        // missing value for this anchor.
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(settings.getValueForMissing());
                        }
                        continue;
                    }
                    
                    
                    
                    // The fetched range is clipped to the sequence, and the clipped-off positions
                    // are padded with the missing value below.
                    Location currentScanLocationRelativeToAnchor = new Location(
                            Math.max(1, currentXMin), 
                            Math.min(seqLength, currentXMax), 
                            anchor.isPlusStrand(), anchor.getSequence());
                    
                    // scan the region of interest
                    TiledValChunkedIterator iter = new TiledValChunkedIterator(settings.getTiledSet(), 
                            currentScanLocationRelativeToAnchor, 500000, settings.getOptionalValueTransform());
                    
                    // Counts the positions before base 1 and after seqLength. With currentXMin -3,
                    // currentXMax 6 and seqLength 100, four positions (-3..0) fall off the left
                    // edge and none off the right.
                    int numberOffLeftEdge = currentXMin >= 1 ? 0 : 1 - currentXMin;
                    int numberOffRightEdge = currentXMax <= seqLength ? 0 : currentXMax - seqLength;
                    // Reverse filling starts at the last transformer, so the positions off the
                    // left edge of the sequence map to the highest offsets of the mirrored chunk.
                    if (doRelativeTransform) {
                        // fill the transformers in reverse so they map to the negative strand properly
                        int index = currentSpanSize-1;    
                        for (int i=0; i<numberOffLeftEdge; i++) {
                            transformers.get(index--).addValue(settings.getValueForMissing());
                        }
                        while (iter.hasNext()) {
                            // Each fetched value fills the next transformer. The asserts below
                            // check that padding plus fetched values cover the span exactly once.
                            transformers.get(index--).addValue(iter.next());
                        }
                        for (int i=0; i<numberOffRightEdge; i++) {
                            transformers.get(index--).addValue(settings.getValueForMissing());
                        }
                        assert(index == -1);
                    } else {
                        // Forward filling runs left padding, then fetched values, then right
                        // padding, matching increasing sequence positions.
                        int index = 0;
                        for (int i=0; i<numberOffLeftEdge; i++) {
                            transformers.get(index++).addValue(settings.getValueForMissing());
                        }
                        while (iter.hasNext()) {
                            transformers.get(index++).addValue(iter.next());
                        }
                        for (int i=0; i<numberOffRightEdge; i++) {
                            transformers.get(index++).addValue(settings.getValueForMissing());
                        }
                        assert(index == currentSpanSize);
                    }
                }
                
                // now fill in the results
                for (int i=0; i<currentSpanSize; i++) {
                    // Offsets whose merged result is NaN are left out. The x value is relative to
                    // the midpoint, so with flank 10 the first offset is plotted at -10.
                    double val = transformers.get(i).getResult();
                    if (!Double.isNaN(val)) {
                        series.add(currentSpanLocationIndex + i - flankScanLength, val, false);
                    }
                }
                
                // on to the next chunk
                currentSpanLocationIndex += chunkSize;
            } 
            
        } catch (Exception e) {
            // Any failure while fetching is recorded in errorReport and ends the run without a
            // result.
            e.printStackTrace();
            errorReport.addErrorMessage("Error occurred while fetching Tiled Set data from database");
            Logger.getLogger("log").log(Level.SEVERE, "Error in XyTiled script", e);
            isDone = true;
            return;
        }
        
        results = series;
        
        isDone = true;
        finishedSuccessfully = true;
    }
    
    public XYSeries getResult() {
        // Returns null unless the last run finished successfully, so no partial series is exposed.
        if (!finishedSuccessfully) {
            return null;
        } else {
            return results;
        } 
    }
    
}
