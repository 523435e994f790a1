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

/**
 * Builds a cumulative proximity profile around each anchor midpoint. The y value at offset x is
 * the mean over anchors of 1 if a culled location coordinate lies between the midpoint and x
 * inclusive, else 0. Each side is scanned outward from offset 0 separately, from 0 to
 * +flankScanLength and from 0 to -flankScanLength.
 */
public class CompactXyLocationSetProximalScript extends AbstractCancelableScript {

    private final CompactXySettingsLocationSet settings;
    private final List<Location> anchors;
    private final int flankScanLength;
    private final int fullScanLength;
    private final boolean isRelativeToAnchorStrand;

    private XYSeries results;

    public CompactXyLocationSetProximalScript(CompactXySettingsLocationSet settings, List<Location> anchors,
            boolean isRelativeToAnchorStrand, int flankScanLength) {
        this.settings = settings;
        this.anchors = anchors;
        this.isRelativeToAnchorStrand = isRelativeToAnchorStrand;
        this.flankScanLength = flankScanLength;
        // Offsets run from -flankScanLength to +flankScanLength inclusive; for example, 100 gives
        // 201.
        this.fullScanLength = 2 * flankScanLength + 1;
    }

    /**
     * One transformer is held per offset in a chunk, so this caps how many exist at once at one
     * million. Each half scans only flankScanLength + 1 offsets, so a half fits in one chunk
     * whenever that count is within the cap.
     */
    private int getMaxSpanToFetchAtOneTime() {
        int maxNumberDoubles = 1000000;
        return Math.min(fullScanLength, maxNumberDoubles);
    }

    /**
     * Keeps only locations passing the location-set strand filter, and for SameStrand or
     * OppositeStrand also requires the anchor's strand to match or differ. Any other relationship
     * throws, which run catches and reports as a fetch error.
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
        if (isDone) {
            return; // cancelled before this was executed
        }

        // Auto-sorted because the negative half is added after the positive half and in descending
        // x, so without sorting the series would not be ordered by x.
        XYSeries series = new XYSeries("Location Set: " + settings.getLocationSet(), true);
        progress.setProgress("Scanning anchors for Location Set: " + settings.getLocationSet().getName() + "...");
        progress.setIndeterminate(false);

        long basesScanned = 0;
        // Both halves include offset 0, so each scans flankScanLength + 1 offsets per anchor, and
        // the subtraction before the negative half removes the double count. For example, flank
        // 100 with 10 anchors gives 2010 in total: 1010 after the positive half, 1000 after the
        // subtraction, and 2010 at the end.
        long ttlBasesToScan = (long) fullScanLength * anchors.size();
        int currentProgress = 0;

        /*
         Fetch table values
         */
        DatabaseFetcher df = DatabaseFetcher.getInstance();
        int chunkSize = getMaxSpanToFetchAtOneTime();
        int currentSpanLocationIndex = 0;
        // found[i] marks that anchor i has already hit a location in the current half. It carries
        // across chunks, so later chunks add 1 without fetching, and it is reset before each half.
        boolean[] found = new boolean[anchors.size()];

        try {

            /*
             First, scan positive of anchors
             */
            for (int i = 0; i < found.length; i++) {
                found[i] = false;
            }
            for (; currentSpanLocationIndex <= flankScanLength; currentSpanLocationIndex += chunkSize) {
                // The last chunk is trimmed to end at flankScanLength; for example, flank 10 with
                // chunk 21 gives a single chunk of 11 offsets, 0..10.
                int currentSpanSize = Math.min(chunkSize, flankScanLength - currentSpanLocationIndex + 1);

                // Transformer i accumulates offset currentSpanLocationIndex + i over all anchors.
                List<AddAndTransform> transformers = new ArrayList<>();
                for (int i = 0; i < currentSpanSize; i++) {
                    transformers.add(new AddAndTransformMean());
                }

                // For each anchor
                int anchorIndex = -1;
                for (Location anchor : anchors) {
                    anchorIndex++;
                    // Report progress
                    basesScanned += currentSpanSize;
                    int prog = (int) Math.round(100.0 * ((double) basesScanned / (double) ttlBasesToScan));
                    if (prog != currentProgress) {
                        currentProgress = prog;
                        progress.setProgress(prog);
                    }

                    // check cancellation for efficiency
                    if (cancelRequester.isCancelRequested()) {
                        isDone = true;
                        return;
                    }

                    // already found the value? Then just make every value 1
                    if (found[anchorIndex]) {
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(1.0);
                        }
                        continue;
                    }

                    // Boundaries
                    int anchorMidpoint = anchor.getMidpointRoundDown();
                    int seqLength = anchor.getSequence().getLength();
                    int currentXMin = anchorMidpoint + currentSpanLocationIndex;
                    int currentXMax = currentXMin + currentSpanSize - 1;

                    // determine if we have to flip the results of the fetch based
                    //  on isRelativeToAnchorStrand
                    // We flip the results of the fetch if this is true, and
                    //  if the anchor is on the negative strand
                    boolean doRelativeTransform = isRelativeToAnchorStrand && !anchor.isPlusStrand();

                    // If we do the relative transform, flip currentXMin and
                    //  currentXMax around the anchor midpoint
                    if (doRelativeTransform) {
                        // Mirrors the window about the midpoint, because for a minus-strand anchor
                        // positive offsets point toward lower coordinates. For example, midpoint
                        // 50, index 0 and size 11 turn 50..60 into 40..50, and transformer 0 still
                        // maps to the midpoint by scanning down from currentXMax.
                        currentXMax = anchorMidpoint + (anchorMidpoint - currentXMin);
                        currentXMin = currentXMax - currentSpanSize + 1;
                    }

                    // If the whole fetch occurs after the length of the sequence,
                    //  then the value is 0 for the entire set
                    if (currentXMin > seqLength) {
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(0.0);
                        }
                        continue;
                    }

                    // Fetch Location set
                    Location currentScanLocationRelativeToAnchor = new Location(
                            Math.max(1, currentXMin), Math.min(seqLength, currentXMax),
                            anchor.isPlusStrand(), anchor.getSequence());
                    List<Location> locs = cullLocations(
                            df.locations_GET_USING_OVERLAP_CRITERION(settings.getLocationSet(),
                                    currentScanLocationRelativeToAnchor, LocationOverlapCriterion.AnyOverlap), anchor);
                    // No location in the window means no hit in this chunk, so found stays false.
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
                        // Since this is the positive half of the reverse transform, we have to fill
                        // in the 0s on the left edge if the current x min is less than 1
                        int index = 0;
                        // Positions below 1 are the farthest offsets of this flipped window, so
                        // their 0s come last in the transformer list.
                        int numberOffLeftEdge = currentXMin >= 1 ? 0 : 1 - currentXMin;
                        // Walks down from the midpoint side so the first covered coordinate is the
                        // nearest one.
                        for (int i = Math.min(currentXMax, seqLength); i >= Math.max(currentXMin, 1); i--) {
                            int val = ncl.containsCoordinate(anchor.getSequence(), i) ? 1 : 0;
                            if (val == 1) {
                                found[anchorIndex] = true;
                                // Stopping at the first hit leaves index at that hit's offset, and
                                // the fill below then gives that offset and every farther one the
                                // value 1.
                                break;
                            }
                            transformers.get(index++).addValue(val);
                        }
                        // if found, fill from index to length with 1s so the transform will be 1
                        if (found[anchorIndex]) {
                            while (index < currentSpanSize) {
                                transformers.get(index++).addValue(1.0);
                            }
                        } else {
                            // Since we didn't find anything and we still filled in
                            //  values all the way down to 1, we need to place
                            //  the 0s for the left edge off of the sequence
                            for (int i = 0; i < numberOffLeftEdge; i++) {
                                transformers.get(index++).addValue(0.0);
                            }
                        }
                        // Each anchor must add exactly one value to every transformer, or the
                        // means would average over different anchor counts.
                        assert index == currentSpanSize;
                        continue;
                    }

                    // We have to fill in the 0s on the right edge if the current x max is greater than the seqLength
                    int numberOffRightEdge = currentXMax <= seqLength ? 0 : currentXMax - seqLength;
                    int index = 0;
                    // Scans upward from the midpoint side so the first covered coordinate is the
                    // nearest one.
                    for (int i = Math.max(currentXMin, 1); i <= Math.min(currentXMax, seqLength); i++) {
                        int val = ncl.containsCoordinate(anchor.getSequence(), i) ? 1 : 0;
                        if (val == 1) {
                            found[anchorIndex] = true;
                            break;
                        }
                        transformers.get(index++).addValue(val);
                    }
                    // if found, fill from index to length with 1s so the transform will be 1
                    if (found[anchorIndex]) {
                        while (index < currentSpanSize) {
                            transformers.get(index++).addValue(1.0);
                        }
                    } else {
                        // Since we didn't find anything and we still filled in
                        //  values all the way to getLength(), we need to place
                        //  the 0s for the right edge off of the sequence
                        for (int i = 0; i < numberOffRightEdge; i++) {
                            transformers.get(index++).addValue(0.0);
                        }
                    }
                    assert index == currentSpanSize;
                }

                // Get the results
                for (int i = 0; i < currentSpanSize; i++) {
                    double val = transformers.get(i).getResult();
                    if (Double.isNaN(val)) {
                        continue;
                    }
                    // x is the offset from the midpoint, and notify false avoids a change event
                    // per point.
                    series.add(currentSpanLocationIndex + i, val, false);
                }
            }

            /*
             Next, scan the negative of anchors
             */
            for (int i = 0; i < found.length; i++) {
                found[i] = false;
            }
            currentSpanLocationIndex = 0;
            // Offset 0 was already counted once per anchor by the positive half.
            basesScanned -= anchors.size();
            // Offsets run from 0 down to -flankScanLength, and this chunk covers
            // currentSpanLocationIndex down to currentSpanLocationIndex - currentSpanSize + 1.
            for (; currentSpanLocationIndex >= -flankScanLength; currentSpanLocationIndex -= chunkSize) {
                // For example, flank 10 with chunk 21 gives one chunk of 11 offsets, 0..-10.
                int currentSpanSize = Math.min(chunkSize, flankScanLength + currentSpanLocationIndex + 1);

                List<AddAndTransform> transformers = new ArrayList<>();
                for (int i = 0; i < currentSpanSize; i++) {
                    transformers.add(new AddAndTransformMean());
                }

                // For each anchor
                int anchorIndex = -1;
                for (Location anchor : anchors) {
                    anchorIndex++;
                    // Report progress
                    basesScanned += currentSpanSize;
                    int prog = (int) Math.round(100.0 * ((double) basesScanned / (double) ttlBasesToScan));
                    if (prog != currentProgress) {
                        currentProgress = prog;
                        progress.setProgress(prog);
                    }

                    // check cancellation for efficiency
                    if (cancelRequester.isCancelRequested()) {
                        isDone = true;
                        return;
                    }

                    // already found the value? Then just make every value 1
                    if (found[anchorIndex]) {
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(1.0);
                        }
                        continue;
                    }

                    // Boundaries
                    int anchorMidpoint = anchor.getMidpointRoundDown();
                    int seqLength = anchor.getSequence().getLength();
                    // Unflipped, the window ends at the offset nearest the midpoint, and
                    // transformer 0 maps to currentXMax.
                    int currentXMax = anchorMidpoint + currentSpanLocationIndex;
                    int currentXMin = currentXMax - currentSpanSize + 1;

                    // determine if we have to flip the results of the fetch based
                    //  on isRelativeToAnchorStrand
                    // We flip the results of the fetch if this is true, and
                    //  if the anchor is on the negative strand
                    boolean doRelativeTransform = isRelativeToAnchorStrand && !anchor.isPlusStrand();

                    // If we do the relative transform, flip currentXMin and
                    //  currentXMax around the anchor midpoint
                    if (doRelativeTransform) {
                        // Mirrors the window to the other side of the midpoint. For example,
                        // midpoint 50, index 0 and size 11 turn 40..50 into 50..60, which is
                        // scanned upward from currentXMin so transformer 0 still maps to the
                        // midpoint.
                        currentXMax = anchorMidpoint + (anchorMidpoint - currentXMin);
                        currentXMin = currentXMax - currentSpanSize + 1;
                    }

                    // If the whole fetch occurs before the start of the sequence,
                    //  then the value is 0 for the entire set
                    if (currentXMax < 1) {
                        for (AddAndTransform transformer : transformers) {
                            transformer.addValue(0.0);
                        }
                        continue;
                    }

                    // Fetch Location set
                    Location currentScanLocationRelativeToAnchor = new Location(
                            Math.max(1, currentXMin), Math.min(seqLength, currentXMax),
                            anchor.isPlusStrand(), anchor.getSequence());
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
                        // Positions above seqLength are the farthest offsets of the flipped
                        // window, so their 0s follow the scanned ones.
                        int numberOffRightEdge = currentXMax <= seqLength ? 0 : currentXMax - seqLength;
                        int index = 0;
                        for (int i = Math.max(currentXMin, 1); i <= Math.min(currentXMax, seqLength); i++) {
                            int val = ncl.containsCoordinate(anchor.getSequence(), i) ? 1 : 0;
                            if (val == 1) {
                                found[anchorIndex] = true;
                                break;
                            }
                            transformers.get(index++).addValue(val);
                        }
                        // if found, fill from index to end of list with 1s so the transform will be 1
                        if (found[anchorIndex]) {
                            while (index < currentSpanSize) {
                                transformers.get(index++).addValue(1.0);
                            }
                        } else {
                            // Since we didn't find anything and we still filled in
                            //  values all the way to getLength(), we need to place
                            //  the 0s for the right edge off of the sequence
                            for (int i = 0; i < numberOffRightEdge; i++) {
                                transformers.get(index++).addValue(0.0);
                            }
                        }
                        assert index == currentSpanSize;
                        continue;
                    }
                    // We have to fill in the 0s on the left edge if the current x min is less than 1
                    int numberOffLeftEdge = currentXMin >= 1 ? 0 : 1 - currentXMin;
                    int index = 0;
                    for (int i = Math.min(currentXMax, seqLength); i >= Math.max(currentXMin, 1); i--) {
                        int val = ncl.containsCoordinate(anchor.getSequence(), i) ? 1 : 0;
                        if (val == 1) {
                            found[anchorIndex] = true;
                            break;
                        }
                        transformers.get(index++).addValue(val);
                    }
                    // if found, fill from index to end of list with 1s so the transform will be 1
                    if (found[anchorIndex]) {
                        while (index < currentSpanSize) {
                            transformers.get(index++).addValue(1.0);
                        }
                    } else {
                        // Since we didn't find anything and we still filled in
                        //  values all the way down to 1, we need to place
                        //  the 0s for the left edge off of the sequence
                        for (int i = 0; i < numberOffLeftEdge; i++) {
                            transformers.get(index++).addValue(0.0);
                        }
                    }
                    assert index == currentSpanSize;
                }

                // Get the results
                for (int i = 0; i < currentSpanSize; i++) {
                    double val = transformers.get(i).getResult();
                    if (Double.isNaN(val)) {
                        continue;
                    }
                    // Transformer i holds offset currentSpanLocationIndex - i, because this half
                    // runs in decreasing x.
                    int x = currentSpanLocationIndex - i;
                    // XYSeries as constructed here allows duplicate x values, so without this skip
                    // offset 0 would appear twice.
                    if (x == 0) { // 0 was already added by the positive scan
                        continue;
                    }
                    series.add(x, val, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorReport.addErrorMessage("Error occurred while fetching Location Set data from database");
            Logger.getLogger("log").log(Level.SEVERE, "Error in XyLocationSet script", e);
            isDone = true;
            return;
        }

        results = series;
        isDone = true;
        finishedSuccessfully = true;
    }

    /**
     * Returns null after cancellation or failure, and before run has completed.
     */
    public XYSeries getResult() {
        if (!finishedSuccessfully) {
            return null;
        }
        return results;
    }
}
