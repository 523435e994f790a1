/*
 * Reads one tiled set's values across a location one position at a time, fetching them from the
 * database chunk by chunk. The constructor splits the location into chunks and loads the whole
 * location's values once. After that, next loads the following chunk whenever the position reaches
 * a chunk's end, and moveToBefore and resetToStart jump straight to a chunk through loadChunk. A
 * value stored at a start position covers span positions from there, and uncovered positions
 * return valueForMissing, which is 0 until setValueForMissing changes it.
 */
package utilities.tiled;

import annotations.TiledSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;

import io.database.DatabaseFetcher;
import io.flatfiles.tiled.TiledBlock;

import java.sql.SQLException;
import java.util.List;

/**
 * Iterator for iterating over arrays of values corresponding to distinct
 * positions, however the coordinates must be within the offset boundaries of
 * the tiled block initially pointed to by the iterator!
 */
public class TiledValChunkedIterator {
    /**
     * Start positions of the loaded values, paired by index with dblData and replaced on every
     * chunk load; the forward scan in next relies on them being in ascending order.
     */
    private int[] xVals;
    private final int span;
    private double[] dblData;
    private final int xMin;
    private final int xMax;

    private int currentX;
    private int currentXIndex = 0;
    private final TiledSet tiledSet;
    private final ValueTransform optionalTransform;
    /**
     * Sub-locations from Location.splitIntoChunks; currentChunkIndex selects the one whose end
     * triggers the next load.
     */
    private final List<Location> chunks;
    private int currentChunkIndex=0;
    private double valueForMissing = 0;

    public TiledValChunkedIterator(TiledSet tiledSet, Location loc, int chunkSize,
            ValueTransform optionalTransform) throws SQLException {
        this.chunks= Location.splitIntoChunks(loc, chunkSize);
        this.tiledSet=tiledSet;
        this.optionalTransform=optionalTransform;
        TiledBlock block = DatabaseFetcher.getInstance().
            tiledBlock_GET_OVERLAPPING_REGION(tiledSet, tiledSet.getPrimarySpan(), 
            		loc);
        int numValues = block == null ? 0 :
                block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(
                	loc.getMin(), 
                	loc.getMax(), 
                	LocationOverlapCriterion.AnyOverlap);
        int[] xVals = new int[numValues];
        double[] dblData = new double[numValues];
        //transfer arrays
        if (numValues > 0) {
            block.loadArrays(xVals, dblData);
        }
        if (optionalTransform != null) {
            for (int i = 0; i < dblData.length; i++) {
                dblData[i] = optionalTransform.doTransform(dblData[i]);
            }
        }
        
        this.xVals=xVals;
        this.span=tiledSet.getPrimarySpan();
        this.dblData=dblData;
        this.xMin=loc.getMin();
        this.xMax=loc.getMax();
        this.currentX=xMin-1;
    }
    
    /**
     * Replaces the arrays with that chunk's values, transformed if a transform was given, and sets
     * the position to just before the chunk's start so that the next call to next returns the
     * chunk's first position.
     */
    private void loadChunk(int index) throws SQLException{
        Location chunkLoc=chunks.get(index);
        currentChunkIndex=index;
        TiledBlock block = DatabaseFetcher.getInstance().
            tiledBlock_GET_OVERLAPPING_REGION(tiledSet, tiledSet.getPrimarySpan(), 
                chunkLoc);
        int numValues = block == null ? 0 :
                block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(
                    chunkLoc.getMin(), 
                    chunkLoc.getMax(), 
                    LocationOverlapCriterion.AnyOverlap);
        xVals = new int[numValues];
        dblData = new double[numValues];
        //transfer arrays
        if (numValues > 0) {
            block.loadArrays(xVals, dblData);
        }
        if (optionalTransform != null) {
            for (int i = 0; i < dblData.length; i++) {
                dblData[i] = optionalTransform.doTransform(dblData[i]);
            }
        }
        this.currentX=chunkLoc.getMin()-1;
        this.currentXIndex=0;
    }

    public void resetToStart() throws SQLException {
        loadChunk(0);
    }

    public void moveToBefore(int xPosition) throws SQLException {
        if (xPosition < xMin || xPosition > xMax) {
            throw new IllegalArgumentException("Position not within iterator!");
        }
        // Example: with chunks 1-100 and 101-200, moveToBefore(150) loads the second chunk, which
        // leaves currentX at 100, then calls next 49 times to reach 149.
        for (int i=0;i<chunks.size();i++){
            Location loc=chunks.get(i);
            //contains
            if (loc.containsCoordinate(xPosition)){
                loadChunk(i);
                int xTarget = xPosition - 1;
                while (this.currentX < xTarget) {
                    next();
                }
                return;
            }
        }
        // Reached only if no chunk contains a position that already passed the range check.
        throw new IllegalArgumentException("Programmer Error!");
    }

    
    public boolean hasNext() {
        return this.currentX < xMax;
    }

    /**
     * Advances one position, loading the next chunk when needed.
     *
     * @return the value covering the new position, or the value for missing data
     */
    public double next() throws SQLException {
        // At a chunk's end the next chunk is loaded first; loadChunk sets currentX to that chunk's
        // start minus one, so the increment below lands on the chunk's first position.
        if (currentX==chunks.get(this.currentChunkIndex).getMax()){
            currentChunkIndex++;
            loadChunk(currentChunkIndex);
        }
        currentX++;
        // A value stored at x covers x through x + span - 1. With span 10 and xVals 5 and 25,
        // position 12 returns the value at 5. Position 15 skips past 5 and finds 25 too far ahead,
        // so it returns valueForMissing.
        int minX = currentX - span + 1;
        while (currentXIndex < xVals.length && xVals[currentXIndex] < minX) {
            currentXIndex++;
        }

        if (currentXIndex < xVals.length && xVals[currentXIndex] <= currentX) {
            return dblData[currentXIndex];
        } else {
            return this.valueForMissing;
        }
    }
    
    /*
     * Return the underlying arrays without copying them
     */
    public double[] getDataNotDefensiveCopy(){
        // Before the first chunk switch these arrays hold the whole location's values; after a
        // switch they hold only the current chunk's values.
        return this.dblData;
    }
    
    public int[] getXValsNotDefensiveCopy(){
        return this.xVals;
    }
    
    /*
     * Returns true if no values are loaded and missing positions yield NaN
     */
    public boolean isEmptyAndValueForMissingIsNaN(){
        return this.xVals.length==0 && Double.isNaN(this.valueForMissing);
    }
    
    public void setValueForMissing(double valueForMissing){
        this.valueForMissing=valueForMissing;
    }
}
