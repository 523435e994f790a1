/*
 * Walks one tiled set's values backward over a location, from its last position to its first,
 * returning the value covering each position or 0. The values come either from arrays passed in,
 * whose references the iterator keeps, or from a database fetch with an optional transform
 * applied. prev finds the last stored start at or before the position and checks that it lies
 * within span.
 */
package utilities.tiled;

import annotations.TiledSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;

import io.database.DatabaseFetcher;
import io.flatfiles.tiled.TiledBlock;

import java.sql.SQLException;

/**
 * Iterator for iterating over arrays of values corresponding to distinct
 * positions, however the coordinates must be within the offset boundaries of
 * the tiled block initially pointed to by the iterator!
 */
public class TiledValReverseIterator {
    private final int[] xVals;
    private final int span;
    private final double[] dblData;
    private final int xMin;
    private final int xMax;

    private int currentX;
    private int currentXIndex = 0;

    public TiledValReverseIterator(int[] xVals, int span, double[] dblData,
            int xStart, int xEnd){
        this.xVals=xVals;
        this.span=span;
        this.dblData=dblData;
        this.xMin=xStart;
        this.xMax=xEnd;
        resetToEnd();
    }
    
    public TiledValReverseIterator(TiledSet tiledSet, Location loc, ValueTransform 
            transform)
            throws SQLException {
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
        if (transform != null) {
            for (int i = 0; i < dblData.length; i++) {
                dblData[i] = transform.doTransform(dblData[i]);
            }
        }
        
        this.xVals=xVals;
        this.span=tiledSet.getPrimarySpan();
        this.dblData=dblData;
        this.xMin=loc.getMin();
        this.xMax=loc.getMax();
        resetToEnd();
    }

    /**
     * Sets the position one past xMax and the index on the last value, so the first prev returns
     * xMax; with no values the index is -1 and every prev returns 0.
     */
    public void resetToEnd() {
        this.currentX = xMax + 1;
        this.currentXIndex = xVals.length -1;
    }
    
    /**
     * Rewinds from the end until currentX equals xPosition + 1, so the next prev returns
     * xPosition.
     */
    public void moveToAfter(int xPosition){
        if (xPosition < xMin || xPosition > xMax) {
            throw new IllegalArgumentException("Position not within iterator!");
        }
        int xTarget = xPosition + 1;
        resetToEnd();
        while (this.currentX > xTarget) {
            prev();
        }
    }

    public boolean hasPrev() {
        return this.currentX > xMin;
    }

    /**
     * Moves back one position.
     *
     * @return the value covering the new position, or 0 if none does
     */
    public double prev() {
        currentX--;
        // Example with span 10 and xVals 5 and 25: at position 30 the index stays on 25, which is
        // within 21, so its value is returned. At 20 the index moves back to 5, which is below 11,
        // so 0 is returned. The index only moves backward, so positions must keep decreasing until
        // resetToEnd.
        while (currentXIndex>-1 && xVals[currentXIndex] > currentX){
            this.currentXIndex--;
        }
        if (this.currentXIndex>=0 && xVals[currentXIndex] >= currentX -span + 1) {
            return dblData[currentXIndex];
        } else {
            return 0;
        }
    }
    
    /*
     * Return the underlying arrays without copying them
     */
    public double[] getDataNotDefensiveCopy(){
        return this.dblData;
    }
    
    public int[] getXValsNotDefensiveCopy(){
        return this.xVals;
    }
}
