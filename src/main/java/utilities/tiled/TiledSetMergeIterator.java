/*
 * Walks a sequence one position at a time and combines the values of several tiled sets at each
 * position into one number, using an AddAndTransform built from the chosen merge operation.
 * setSequence must be called before hasNext or next, because both read the current sequence.
 * Values are fetched one window at a time. reset and next build one TiledValIterator per tiled set
 * over the current window, and replace all of them together when the position passes the window's
 * end, so every set's iterator stays on the same position.
 */
package utilities.tiled;

import annotations.Sequence;
import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import utilities.dataTransform.AddAndTransform;

/**
 * Merges the values of several tiled sets position by position, loading data
 * incrementally in chunks using TiledValIterator.
 */
public class TiledSetMergeIterator {
    private final List<TiledSet> tiledSets;
    private final ValueTransform optionalTransform;
    private final boolean treatMissingAsZero;
    private final int minNumberTiledSetsWithValue;
    /**
     * Positions per fetched window: one million divided by the number of tiled sets, but never
     * less than 10. With 4 sets this is 250000, and an empty list makes the division throw
     * ArithmeticException.
     */
    private final int chunkSize;
    private final AddAndTransform aat;

    /**
     * Last position returned, 1-based; 0 means nothing has been read since the last reset.
     */
    private int currentX = 0;
    private Location currentLocation = null;
    private Sequence currentSequence = null;

    private final List<TiledValIterator> currentIterators;

    public TiledSetMergeIterator(List<TiledSet> tiledSets, 
            DataMergeOperation intraSetOperation,
            ValueTransform optionalTransform, 
            boolean treatMissingAsZero,
            int minNumberTiledSetsWithValue) {
        this.tiledSets = tiledSets;

        this.optionalTransform = optionalTransform;
        this.treatMissingAsZero = treatMissingAsZero;
        this.minNumberTiledSetsWithValue = minNumberTiledSetsWithValue;
        this.currentIterators = new ArrayList<>(tiledSets.size());

        //should this be variable based on relative density of data?
        this.chunkSize = Math.max(10, 1000000 / tiledSets.size());
        this.aat = DataMergeOperation.getAddAndTransform(intraSetOperation, tiledSets.size());
    }

    public void setSequence(Sequence seq) throws SQLException {
        this.currentSequence = seq;
        reset();
    }

    public boolean hasNext() {
        return currentX < currentSequence.getLength();
    }

    /**
     * @return the merged value at the next position, or Double.NaN if fewer
     *         tiled sets than required have a value there
     * @throws SQLException 
     */
    public double next() throws SQLException {
        currentX++;

        // Example: with chunkSize 250000 and a sequence of length 600000, the windows are
        // 1-250000, 250001-500000 and 500001-600000, with the last one clipped to the sequence
        // length.
        if (currentX > currentLocation.getMax()) {
            currentLocation = new Location(currentX, 
                    Math.min(currentSequence.getLength(), currentX + this.chunkSize - 1), 
                    true, currentSequence);
            updateIterators(currentLocation);
        }

        // Starts from the number of sets and drops one for each NaN. With treatMissingAsZero set,
        // missing positions read as 0 and still count as having a value.
        int numWithVal = tiledSets.size();

        // The accumulator is shared across positions, so it must be emptied before this position's
        // values are added.
        aat.clear();
        for (int i = 0; i < tiledSets.size(); i++) {
            double val = this.currentIterators.get(i).next();
            if (Double.isNaN(val)) {
                numWithVal--;
            }
            aat.addValue(val);
        }

        if (numWithVal < this.minNumberTiledSetsWithValue) {
            return Double.NaN;   
        } else {
            return aat.getResult();
        }
    }

    private void reset() throws SQLException {
        this.currentX = 0;
        // The first window starts at position 1, which matches currentX 0, so the first call to
        // next reads position 1.
        this.currentLocation = new Location(1, 
                Math.min(currentSequence.getLength(), this.chunkSize), true, currentSequence);
        updateIterators(this.currentLocation);
    }

    private void updateIterators(Location loc) throws SQLException {
        this.currentIterators.clear();
        for (TiledSet ts: this.tiledSets) {
            TiledValIterator iter = new TiledValIterator(ts, loc, 
                    this.optionalTransform);
            double valForMissing = this.treatMissingAsZero ? 0 : 
                    Double.NaN;
            iter.setValueForMissing(valForMissing);
            this.currentIterators.add(iter);
        }      
    }
}
