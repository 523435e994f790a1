/*
 * Walks an index range of track polygons and groups them into batches that overlap. It then splits
 * each batch into rows in which no two polygons overlap. Callers use hasNextBatch before each
 * getNextBatch, since both share currentIndex, and reset sends the walk back to the start.
 */
package plot.track.utilities;

import annotations.location.NonContinuousLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import plot.track.polys.TrackPoly;

public class StackBatcher {

    List<TrackPoly> polys;
    /**
     * Inclusive first and last index into polys.
     */
    int[] minMaxIndices;

    int currentIndex;

    public StackBatcher(List<TrackPoly> trackPolys, int[] startEndIndices, boolean isChipSeq) {

        // if a chipseq track, repeat each poly by the count held in its text
        if (isChipSeq) {
            // Expands each polygon into as many copies as its text says, so every copy takes up
            // its own row when stacked.
            polys = new ArrayList<TrackPoly>();
            for (int i = startEndIndices[0]; i <= startEndIndices[1]; i++) {
                TrackPoly p = trackPolys.get(i);
                // Empty text counts as one copy; text that is not an integer makes parseInt throw
                // NumberFormatException.
                int count = p.getText().isEmpty() ? 1 : Integer.parseInt(p.getText());
                for (int j = 1; j <= count; j++) {
                    polys.add(p);
                }
            }
            // If nothing was added this becomes {0, -1}, and hasNextBatch is then false at once.
            minMaxIndices = new int[]{0, polys.size() - 1};

        } else {
            polys = trackPolys;
            // Uses the caller's list and index array directly rather than copies.
            minMaxIndices = startEndIndices;
        }
        currentIndex = minMaxIndices[0];
    }

    public Integer getMidpointOfNextTrackPolyIfAvailable() {
        if (hasNextBatch()) {
            return polys.get(currentIndex).getLocation().getMidpointRoundDown();
        } else {
            return null;
        }
    }

    public void reset() {
        currentIndex = minMaxIndices[0];
    }

    public boolean hasNextBatch() {
        return (currentIndex <= minMaxIndices[1]);
    }

    /**
     * Must only be called when hasNextBatch is true, or get will be asked for an index past the
     * range.
     */
    public List<List<TrackPoly>> getNextBatch() {

        List<TrackPoly> batch = new ArrayList<TrackPoly>();
        batch.add(polys.get(currentIndex));
        boolean keepGoing = true;
        // Builds up the union of every location in the batch, so a polygon joins if it overlaps
        // any earlier member, not just the one before it.
        NonContinuousLocation ncl = new NonContinuousLocation(polys.get(currentIndex).getLocation(), true);
        while (keepGoing) {
            if (currentIndex < minMaxIndices[1] && ncl.overlapsIgnoreStrand(polys.get(currentIndex + 1).getLocation())) {
                TrackPoly poly = polys.get(++currentIndex);
                batch.add(poly);
                ncl.addLocation_IS_BOTTLENECK(poly.getLocation());
            } else {
                // Moves past the last member so the next call starts a new batch.
                currentIndex++; // go to next in workflow
                keepGoing = false;
            }
        }

        List<List<TrackPoly>> stackRows = new ArrayList<List<TrackPoly>>();

        // Each pass goes over the remaining polygons in order and takes every one that starts
        // after the last one taken. For 1-10, 5-15 and 12-20 the rows are [1-10, 12-20] then
        // [5-15]. Each pass takes at least the first remaining polygon, so the loop ends.
        while (!batch.isEmpty()) {
            List<TrackPoly> row = new ArrayList<TrackPoly>();
            Iterator<TrackPoly> iter = batch.iterator();
            TrackPoly lastPoly = null;
            while (iter.hasNext()) {
                TrackPoly sp = iter.next();
                // add to same row if it doesn't overlap with the previous object
                if (lastPoly == null || sp.getLocation().getMin() > lastPoly.getLocation().getMax()) {
                    row.add(sp);
                    lastPoly = sp;
                    iter.remove();
                }
            }
            stackRows.add(row);
        }

        return stackRows;
    }

}
