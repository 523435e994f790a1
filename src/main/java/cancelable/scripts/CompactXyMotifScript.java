/*
 * Builds one XY series that profiles motif scores around a list of anchors. For each offset from
 * -flankScanLength to +flankScanLength around each anchor's midpoint, it scores the motif, smooths
 * the scores with a rolling maximum, and merges the values of all anchors at that offset with the
 * configured DataMergeOperation. run may first load a p-value sampling distribution. It then walks
 * the offsets in chunks: for each chunk it creates one AddAndTransform per offset, feeds every
 * anchor's smoothed scores into them, and appends the merged values to the series. getResult
 * returns the series only after run has completed successfully.
 */
package cancelable.scripts;

import annotations.enums.DataMergeOperation;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.enums.Strand;
import annotations.location.Location;
import annotations.motifs.MotifSamplerSetup;
import annotations.motifs.MotifScoreChunkedIterator;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;
import gui.menus.workers.CancelRequester;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.data.xy.XYSeries;

import utilities.BinnedWeightedDistribution;
import utilities.RollingDoubleArray;
import utilities.dataTransform.AddAndTransform;

public class CompactXyMotifScript extends AbstractCancelableScript {

    /**
     * Supplies the motif, scoring settings, strand relationship, merge operation, smoothing flank,
     * missing-value substitute and score floor that run reads.
     */
    private final CompactXySettingsMotif settings; 
    private final List<Location> anchors;
    /**
     * Number of bases scanned on each side of an anchor's midpoint.
     */
    private final int flankScanLength;
    /**
     * Total number of offsets in the profile: the midpoint plus flankScanLength on each side, so a
     * flank of 10 gives 21.
     */
    private final int fullScanLength;
    /**
     * When true, minus-strand anchors are mirrored around their midpoint so that offsets read in
     * the anchor's own orientation.
     */
    private final boolean isRelativeToAnchorStrand;
    private XYSeries results;
    
    public CompactXyMotifScript(CompactXySettingsMotif settings, List<Location> anchors, boolean isRelativeToAnchorStrand, int flankScanLength) {
        this.settings = settings;
        this.anchors = anchors;
        this.isRelativeToAnchorStrand = isRelativeToAnchorStrand;
        this.flankScanLength = flankScanLength;
        this.fullScanLength = 2*flankScanLength + 1;
    }
    
    /**
     * Caps how many offsets one chunk covers so that the held values stay near one million
     * doubles. The result is never smaller than the smoothing window, 2*smoothFlankSize+1.
     */
    private int getMaxSpanToFetchAtOneTime() {
        int maxNumberDoubles = 1000000;
        boolean isQuantile = settings.getDataMergeOperation().isQuantile();
        int minIncludingScanFlank = settings.getSmoothFlankSize()*2+1;
        if (isQuantile) {
            // Quantile merges keep every anchor's value for each offset, so the span is divided by
            // the anchor count. With 2000 anchors, a flank of 1000 (fullScanLength 2001) and a
            // smoothing flank of 10, this gives max(21, min(2001, 500)) = 500.
            return Math.max(minIncludingScanFlank, Math.min(fullScanLength, Math.max(1, maxNumberDoubles / anchors.size())));
        } else {
            // Other merges need no per-anchor storage, so the chunk normally covers the whole scan
            // in one pass.
            return Math.max(minIncludingScanFlank, Math.min(fullScanLength, maxNumberDoubles));
        }
    }

    @Override
    public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
        // A finished instance does nothing, so run does its work at most once.
        if (isDone) {
            return;
        }
        
        // need to do this up front so we can edit the progress bar
        BinnedWeightedDistribution weightDistribution = null;
        // The p-value distribution must exist before scanning because it is passed to every score
        // iterator. The progress bar is indeterminate while it loads. A load failure or a cancel
        // here ends the run without finishedSuccessfully, so getResult yields null.
        if (settings.getMotifScoringSettings().isDoPValue()) {
            progress.setIndeterminate(true);
            MotifSamplerSetup sampler = new MotifSamplerSetup(settings.getMotifScoringSettings(), settings.getMotif(), progress, cancelRequester);
            try {
                sampler.calculateMarkov();
            } catch (SQLException e1) {
                reportAndLogError("Failed to load p-value markov", e1);
                isDone = true;
                return;
            }
            if (cancelRequester.isCancelRequested()) {
                isDone = true;
                return;
            }
            Map<ScorableSeq, BinnedWeightedDistribution> motif2dist;
            try {
                motif2dist = sampler.loadDistributions();
            } catch (Exception e) {
                reportAndLogError("Failed to load p-value sampling distribution", e);
                isDone = true;
                return;
            }
            if (cancelRequester.isCancelRequested()) {
                isDone = true;
                return;
            }
            // Stays null when p-values are off, and the score iterator then receives null.
            weightDistribution = motif2dist.get(settings.getMotif());
            progress.setIndeterminate(false);
        }
        
        
        int chunkSize = getMaxSpanToFetchAtOneTime();
        int currentSpanLocationIndex = 0;
        
        
        // The label is "P-val" for p-value scoring, "LOD" for frequency motifs and "Affinity"
        // otherwise, giving for example "M [op LOD]".
        MotifScoreType type = settings.getMotifScoringSettings().getScoreTypeIfSingle();
        String typeString;
        if (type == MotifScoreType.PValue) {
            typeString = "P-val";
        } else {
            if (settings.getMotif().getMotifType() == MotifType.FrequencyMotif) {
                typeString = "LOD";
            } else {
                typeString = "Affinity";
            }
        }
        String name = settings.getMotif().getName() + " [" + settings.getDataMergeOperation().getShortName() + " " + typeString + "]";
        
        
        // The false argument turns auto-sorting off. The x values are added in increasing order,
        // chunk by chunk.
        XYSeries series = new XYSeries("Motif: " + name, false);
        progress.setProgress("Scanning anchors for Motif matches: " + settings.getMotif().getName() + "...");
        progress.setIndeterminate(false);
        long basesScanned = 0;
        // The cast makes the multiplication long, so a large flank times many anchors cannot
        // overflow int.
        long ttlBasesToScan = (long) fullScanLength * anchors.size();
        int currentProgress = 0;
        
        try {
            
            // Each pass handles offsets currentSpanLocationIndex ..
            // currentSpanLocationIndex+currentSpanSize-1 for all anchors, then emits their merged
            // values.
            while (currentSpanLocationIndex < fullScanLength) {
                
                // Set up the rolling scores, which continually update even when we are not
                // at the current region we are filling. If we find a max larger than any previous, 
                // this will persist in the rolling scores calculations until we roll past those values.
                RollingDoubleArray rollingScores = new RollingDoubleArray(settings.getSmoothFlankSize()*2+1);
                
                // build up AddAndTransform objects for each location
                int currentSpanSize = Math.min(chunkSize, fullScanLength - currentSpanLocationIndex);
                // The last chunk may be shorter: with fullScanLength 21 and chunkSize 8, the spans
                // are 8, 8 and 5. Transformer i collects the anchors' values for offset
                // currentSpanLocationIndex+i.
                List<AddAndTransform> transformers = new ArrayList<>();
                for (int i=0; i<currentSpanSize; i++) {
                    transformers.add(DataMergeOperation.getAddAndTransform(settings.getDataMergeOperation(), anchors.size()));
                }
                
                
                for (Location anchor : anchors) {
                    
                    // get the strand (given the anchor strand if necessary)
                    Strand strandToScan;
                    // An unsupported relationship throws here. The exception is caught below and
                    // reported as a scanning error.
                    switch (settings.getStrandRelationship()) {
                        case EitherStrand : {
                            strandToScan = Strand.Both;
                            break;
                        }
                        case OppositeStrand : {
                            strandToScan = anchor.isPlusStrand() ? Strand.Minus : Strand.Plus;
                            break;
                        }
                        case SameStrand : {
                            strandToScan = anchor.isPlusStrand() ? Strand.Plus : Strand.Minus;
                            break;
                        }
                        default: {
                            throw new IllegalArgumentException("Strand relationship not supported: " + settings.getStrandRelationship());
                        }
                    }
                    
                    // do some progress bar stuff
                    basesScanned += currentSpanSize;
                    // Each anchor adds one span's worth of bases. The progress reporter is only
                    // called when the rounded percentage changes.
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
                    
                    // get the range of the current chunk for this anchor (note that smoothFlankSize may not fit in anchor length)
                    int anchorMidpoint = anchor.getMidpointRoundDown();
                    int seqLength = anchor.getSequence().getLength();
                    // These are sequence coordinates. With midpoint 100, flank 10, chunk start 0
                    // and span 5, the range is 90..94.
                    int currentXMin = anchorMidpoint-flankScanLength + currentSpanLocationIndex;
                    int currentXMax = currentXMin + currentSpanSize-1;
                    boolean doRelativeTransform = isRelativeToAnchorStrand && !anchor.isPlusStrand();
                    // Mirrors the range around the midpoint: 90..94 becomes 106..110. The scores
                    // are then placed in reverse order below.
                    if (doRelativeTransform) {
                        // we need to transform the current x values so they map to the negative strand properly
                        currentXMax = anchorMidpoint + (anchorMidpoint - currentXMin);
                        currentXMin = currentXMax - currentSpanSize + 1;
                    }
                    
                    // if no sequence data is available, all of the transformers get the missing value
                    if (currentXMax < 1 || currentXMin > seqLength) {
                        // The whole chunk lies outside 1..seqLength, so this anchor contributes
                        // the missing value to every offset instead of being scanned.
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(settings.getValueForMissing());
                        }
                        continue;
                    }
                    
                    
                    
                    // Widened by smoothFlankSize on each side so that the rolling maximum at the
                    // chunk's first and last positions covers a full window.
                    Location currentScanLocationRelativeToAnchorPlusSmoothFlank = new Location(
                            currentXMin - settings.getSmoothFlankSize(), 
                            currentXMax + settings.getSmoothFlankSize(), 
                            anchor.isPlusStrand(), anchor.getSequence());
                    
                    // scan the region of interest
                    MotifScoreChunkedIterator iter = new MotifScoreChunkedIterator(settings.getMotif(), 
                            settings.getMotifScoringSettings(), weightDistribution, currentScanLocationRelativeToAnchorPlusSmoothFlank, LocationOverlapCriterion.ContainsMidpoint, 500000);
                    
                    // Scores arrive starting at currentXMin-smoothFlankSize, but this counter
                    // starts smoothFlankSize lower. As a result, when the counter equals a
                    // position x, the last 2*smoothFlankSize+1 scores added are
                    // x-smoothFlankSize..x+smoothFlankSize, centred on x. With smoothFlankSize 2,
                    // the fifth score (position xMin+2) is the first one emitted, for xMin.
                    // Because emission waits for a full window of this anchor's scores, values
                    // left in the array from the previous anchor are replaced before any are used.
                    int currentXinRollingScores = currentXMin - settings.getSmoothFlankSize()*2;
                    // Mirrored anchors fill from the last transformer down, so sequence position
                    // currentXMin lands at the highest offset of the chunk.
                    if (doRelativeTransform) {
                        // fill the transformers in reverse so they map to the negative strand properly
                        int index = currentSpanSize-1;    
                        while (iter.hasNext()) {
                            // NaN scores become the missing value before smoothing, so they take
                            // part in the rolling maximum.
                            double val = iter.next(strandToScan);
                            if (Double.isNaN(val)) {
                                val = settings.getValueForMissing();
                            }
                            rollingScores.add(val);
                            if (currentXinRollingScores >=  currentXMin) {
                                // Each emitted value is the window maximum, raised to at least the
                                // minimum allowed score.
                                transformers.get(index--).addValue(Math.max(rollingScores.getCurrentMax(), settings.getMinimumAllowedScore()));
                            }
                            currentXinRollingScores++;
                        }
                        // The widened scan yields span+2*smoothFlankSize scores, so the counter
                        // ends at currentXMax+1 and every transformer receives exactly one value
                        // per anchor.
                        assert(currentXinRollingScores == currentXMax + 1);
                        assert(index == -1);
                    } else {
                        int index = 0;
                        while (iter.hasNext()) {
                            double val = iter.next(strandToScan);
                            if (Double.isNaN(val)) {
                                val = settings.getValueForMissing();
                            }
                            rollingScores.add(val);
                            if (currentXinRollingScores >=  currentXMin) {
                                transformers.get(index++).addValue(Math.max(rollingScores.getCurrentMax(), settings.getMinimumAllowedScore()));
                            }
                            currentXinRollingScores++;
                        }
                        assert(currentXinRollingScores == currentXMax + 1);
                        assert(index == currentSpanSize);
                    }
                }
                
                // now fill in the results
                for (int i=0; i<currentSpanSize; i++) {
                    // Offsets whose merged result is NaN are left out of the series. The x value
                    // is relative to the midpoint: with flank 10, transformer 0 of the first chunk
                    // is plotted at -10.
                    double val = transformers.get(i).getResult();
                    if (!Double.isNaN(val)) {
                        series.add(currentSpanLocationIndex + i - flankScanLength, val, false);
                    }
                }
                
                // on to the next chunk
                currentSpanLocationIndex += chunkSize;
            }
            
        } catch (Exception e) {
            // Any failure during scanning, including the strand exception above, is recorded in
            // errorReport and ends the run with no result.
            e.printStackTrace();
            errorReport.addErrorMessage("Error occurred while scanning Motifs from database");
            Logger.getLogger("log").log(Level.SEVERE, "Error in XyMotif script", e);
            isDone = true;
            return;
        }
        
        results = series;
        
        isDone = true;
        finishedSuccessfully = true;
    }
    
    public XYSeries getResult() {
        // Returns null until a run has finished successfully, so a cancelled or failed run never
        // exposes a partial series.
        if (!finishedSuccessfully) {
            return null;
        } else {
            return results;
        } 
    }
    
}
