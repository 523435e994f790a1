/*
 * Computes a profile around a list of anchors: for each offset from minus to plus flankScanLength
 * around each anchor's rounded-down midpoint, it averages a 0 or 1 value across anchors, where 1
 * means the coordinate is covered by a location of the chosen Location Set that survives the
 * strand rules. run walks the offsets in chunks and keeps one mean accumulator per offset in the
 * chunk. For each anchor it queries DatabaseFetcher for overlapping locations, culls them by
 * strand, merges the rest into a NonContinuousLocation and tests every coordinate. run must finish
 * successfully before getResult returns the XYSeries; the isDone, finishedSuccessfully and
 * errorReport state comes from the base class.
 */
package cancelable.scripts;

import annotations.enums.LocationOverlapCriterion;
import annotations.enums.Strand;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsLocationSet;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.data.xy.XYSeries;

import utilities.dataTransform.AddAndTransform;
import utilities.dataTransform.AddAndTransformMean;

public class CompactXyLocationSetScript extends AbstractCancelableScript {

    private final CompactXySettingsLocationSet settings;
    private final List<Location> anchors;
    private final int flankScanLength;
    /**
     * Number of offsets in the profile, counting the midpoint itself; for example, a
     * flankScanLength of 500 gives 1001.
     */
    private final int fullScanLength;
    private final boolean isRelativeToAnchorStrand;

    private XYSeries results;

    public CompactXyLocationSetScript(CompactXySettingsLocationSet settings, List<Location> anchors,
            boolean isRelativeToAnchorStrand, int flankScanLength) {
        this.settings = settings;
        this.anchors = anchors;
        this.isRelativeToAnchorStrand = isRelativeToAnchorStrand;
        this.flankScanLength = flankScanLength;
        fullScanLength = 2 * flankScanLength + 1;
    }

    /**
     * Caps the number of accumulators alive per chunk at one million. With a flank of 500 the
     * whole 1001-offset window is handled in a single chunk.
     */
    private int getMaxSpanToFetchAtOneTime() {
        int maxNumberDoubles = 1000000;
        return Math.min(fullScanLength, maxNumberDoubles);
    }

    /**
     * Always applies the Location Set strand filter. SameStrand and OppositeStrand also compare
     * each location's strand with the anchor's. Any other relationship throws, and run's catch
     * block turns that into an error report.
     */
    private List<Location> cullLocations(List<Location> locs, Location anchorLoc) {
        Strand strand = settings.getStrandFilterForLocationSet();
        List<Location> cull;
        switch (settings.getStrandRelationship()) {
            case EitherStrand:
                return Strand.filterLocationList(strand, locs);
            case SameStrand:
                cull = new ArrayList<>();
                for (Location loc : locs) {
                    if (loc.isPlusStrand() == anchorLoc.isPlusStrand() && Strand.includes(strand, loc)) {
                        cull.add(loc);
                    }
                }
                return cull;
            case OppositeStrand:
                cull = new ArrayList<>();
                for (Location loc : locs) {
                    if (loc.isPlusStrand() != anchorLoc.isPlusStrand() && Strand.includes(strand, loc)) {
                        cull.add(loc);
                    }
                }
                return cull;
            default:
                throw new IllegalArgumentException("Strand compatibility not allowed: " + settings.getStrandRelationship());
        }
    }

    @Override
    public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
        // isDone already true means the script was cancelled before it started, so nothing is
        // computed and getResult stays null.
        if (isDone) {
            return; // cancelled before this was executed
        }

        // Auto-sorting is off; chunks and offsets within a chunk both ascend, so the x values
        // arrive in ascending order anyway.
        XYSeries series = new XYSeries("Location Set: " + settings.getLocationSet(), false);
        progress.setProgress("Scanning anchors for Location Set: " + settings.getLocationSet().getName() + "...");
        progress.setIndeterminate(false);

        long basesScanned = 0;
        // Held as a long so that many anchors times a wide window cannot overflow int. Each anchor
        // adds currentSpanSize per chunk, so basesScanned ends exactly at this total, which is
        // 100%.
        long ttlBasesToScan = (long) fullScanLength * anchors.size();
        int currentProgress = 0;

        /*
         Fetch table values
         */
        DatabaseFetcher df = DatabaseFetcher.getInstance();
        int chunkSize = getMaxSpanToFetchAtOneTime();
        int currentSpanLocationIndex = 0;
        try {
            // currentSpanLocationIndex counts offsets from the left end of the window, so index 0
            // stands for offset -flankScanLength.
            for (; currentSpanLocationIndex < fullScanLength; currentSpanLocationIndex += chunkSize) {
                int currentSpanSize = Math.min(chunkSize, fullScanLength - currentSpanLocationIndex);

                List<AddAndTransform> transformers = new ArrayList<>();
                for (int i = 0; i < currentSpanSize; i++) {
                    transformers.add(new AddAndTransformMean());
                }

                // For each anchor
                for (Location anchor : anchors) {
                    // Report progress
                    basesScanned += currentSpanSize;
                    // The reporter is called only when the rounded percentage changes, not once
                    // per anchor.
                    int prog = (int) Math.round(100.0 * ((double) basesScanned / (double) ttlBasesToScan));
                    if (prog != currentProgress) {
                        currentProgress = prog;
                        progress.setProgress(prog);
                    }

                    // check cancellation for efficiency
                    if (cancelRequester.isCancelRequested()) {
                        // Returns without setting finishedSuccessfully, so getResult returns null
                        // after a cancel.
                        isDone = true;
                        return;
                    }

                    // Boundaries
                    int anchorMidpoint = anchor.getMidpointRoundDown();
                    int seqLength = anchor.getSequence().getLength();
                    // Example: midpoint 1000, flank 500, chunk index 0 and span 1001 give the
                    // genomic window 500 to 1500.
                    int currentXMin = anchorMidpoint - flankScanLength + currentSpanLocationIndex;
                    int currentXMax = currentXMin + currentSpanSize - 1;

                    // determine if we have to flip the results of the fetch based
                    //  on isRelativeToAnchorStrand
                    // We flip the results of the fetch if this is true, and
                    //  if the anchor is on the negative strand
                    boolean doRelativeTransform = isRelativeToAnchorStrand && !anchor.isPlusStrand();

                    // If we do the relative transform, flip currentXMin and
                    //  currentXMax around the anchor midpoint
                    if (doRelativeTransform) {
                        // Mirrors the chunk around the midpoint. Example: midpoint 1000, flank
                        // 500, chunk size 400 and index 0 give 500 to 899 unflipped; flipped, max
                        // becomes 1500 and min becomes 1101.
                        currentXMax = anchorMidpoint + (anchorMidpoint - currentXMin);
                        currentXMin = currentXMax - currentSpanSize + 1;
                    }

                    // If the whole fetch lies outside the sequence,
                    //  then the value is 0 for the entire set
                    if (currentXMax < 1 || currentXMin > seqLength) {
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(0.0);
                        }
                        continue;
                    }

                    // Fetch Location set
                    Location currentScanLocationRelativeToAnchor = new Location(
                            Math.max(1, currentXMin), Math.min(seqLength, currentXMax),
                            anchor.isPlusStrand(), anchor.getSequence());
                    // The query uses the window clamped to 1 through seqLength; the strand culling
                    // happens afterwards, in memory.
                    List<Location> locs = cullLocations(
                            df.locations_GET_USING_OVERLAP_CRITERION(settings.getLocationSet(),
                                    currentScanLocationRelativeToAnchor, LocationOverlapCriterion.AnyOverlap), anchor);
                    if (locs.isEmpty()) {
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(0.0);
                        }
                        continue;
                    }

                    // Build a NCL out of the set
                    NonContinuousLocation ncl = new NonContinuousLocation(anchor.getSequence(), locs, true);

                    // Add values to the transformers (in reverse order if the strands are opposite)
                    if (doRelativeTransform) {
                        // We have to fill in the 0s on the left edge if the current x min is less than 1
                        int numberOffLeftEdge = currentXMin >= 1 ? 0 : 1 - currentXMin;
                        // We have to fill in the 0s on the right edge if the current x max is greater than the seqLength
                        int numberOffRightEdge = currentXMax <= seqLength ? 0 : currentXMax - seqLength;
                        // Fills from the last accumulator backwards, so the smallest genomic
                        // coordinate lands on the largest offset. The positions off the left edge
                        // are the smallest coordinates, so their zeros come first. The three loops
                        // together add up to currentSpanSize values, which leaves index at -1.
                        int index = currentSpanSize - 1;
                        for (int i = 0; i < numberOffLeftEdge; i++) {
                            transformers.get(index--).addValue(0.0);
                        }
                        for (int i = Math.max(currentXMin, 1); i <= Math.min(currentXMax, seqLength); i++) {
                            int val = ncl.containsCoordinate(anchor.getSequence(), i) ? 1 : 0;
                            transformers.get(index--).addValue(val);
                        }
                        for (int i = 0; i < numberOffRightEdge; i++) {
                            transformers.get(index--).addValue(0.0);
                        }
                        assert index == -1;
                        continue;
                    }
                    // We have to fill in the 0s on the left edge if the current x min is less than 1
                    int numberOffLeftEdge = currentXMin >= 1 ? 0 : 1 - currentXMin;
                    // We have to fill in the 0s on the right edge if the current x max is greater than the seqLength
                    int numberOffRightEdge = currentXMax <= seqLength ? 0 : currentXMax - seqLength;
                    // Unflipped, the offsets follow the genomic coordinates from currentXMin to
                    // currentXMax in order: left-edge zeros first, then the in-sequence
                    // coordinates, then right-edge zeros.
                    int index = 0;
                    for (int i = 0; i < numberOffLeftEdge; i++) {
                        transformers.get(index++).addValue(0.0);
                    }
                    for (int i = Math.max(currentXMin, 1); i <= Math.min(currentXMax, seqLength); i++) {
                        int val = ncl.containsCoordinate(anchor.getSequence(), i) ? 1 : 0;
                        transformers.get(index++).addValue(val);
                    }
                    for (int i = 0; i < numberOffRightEdge; i++) {
                        transformers.get(index++).addValue(0.0);
                    }
                    assert index == currentSpanSize;
                }

                // Get the results
                for (int i = 0; i < currentSpanSize; i++) {
                    // An offset whose mean is NaN gets no point in the series.
                    double val = transformers.get(i).getResult();
                    if (Double.isNaN(val)) {
                        continue;
                    }
                    // Shifts by flankScanLength so that x 0 is the anchor midpoint; for example,
                    // with a flank of 500 the first accumulator of the first chunk plots at -500.
                    series.add(currentSpanLocationIndex + i - flankScanLength, val, false);
                }
            }

        } catch (Exception e) {
            // Catches any failure, including the IllegalArgumentException from cullLocations. It
            // ends with isDone set but not finishedSuccessfully, so partial series data is
            // dropped.
            e.printStackTrace();
            errorReport.addErrorMessage("Error occurred while fetching Location Set data from database");
            Logger.getLogger("log").log(Level.SEVERE, "Error in XyLocationSet script", e);
            isDone = true;
            return;
        }

        // results is assigned only on this path, after every chunk has been completed.
        results = series;
        isDone = true;
        finishedSuccessfully = true;
    }

    /**
     * Returns null both before run finishes and after a cancel or an error.
     */
    public XYSeries getResult() {
        if (!finishedSuccessfully) {
            return null;
        }
        return results;
    }
}
