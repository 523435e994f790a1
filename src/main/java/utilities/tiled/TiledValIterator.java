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
public class TiledValIterator {
    /**
     * Assumes xVals ascending: currentXIndex only moves forward.
     */
    private final int[] xVals;
    private final int span;
    private final double[] dblData;
    private final int xMin;
    private final int xMax;

    private int currentX;
    private int currentXIndex = 0;
    private double valueForMissing=0;

    /**
     * Fetches the whole location once. A null block gives empty arrays, so every position yields
     * valueForMissing. The transform is applied here, once, so the arrays from the getters hold
     * transformed values.
     */
    public TiledValIterator(TiledSet tiledSet, Location loc,ValueTransform 
            optionalTransform) 
            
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
        if (optionalTransform != null) {
            for (int i = 0; i < dblData.length; i++) {
                dblData[i] = optionalTransform.doTransform(dblData[i]);
            }
        }
        
        this.xVals=xVals;
        this.span=tiledSet.getPrimarySpan();
        this.dblData=dblData;
        this.currentX = loc.getMin() - 1;
        this.xMin=loc.getMin();
        this.xMax=loc.getMax();
    }

    /**
     * Rewinds without fetching again.
     */
    public void resetToStart() {
        this.currentX = xMin - 1;
        this.currentXIndex = 0;
    }

    /**
     * Always rescans from xMin, so the cost grows with the distance from xMin to xPosition.
     */
    public void moveToBefore(int xPosition) {
        if (xPosition < xMin || xPosition > xMax) {
            throw new IllegalArgumentException("Position not within iterator!");
        }
        int xTarget = xPosition - 1;
        resetToStart();
        while (this.currentX < xTarget) {
            next();
        }
    }

    public boolean hasNext() {
        return this.currentX < xMax;
    }

    /**
     * Advances one position.
     *
     * @return the value covering the new position, or the value for missing data
     */
    public double next() {
        // Same coverage rule as the chunked iterator. With span 1, only an entry exactly at
        // currentX matches.
        currentX++;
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
