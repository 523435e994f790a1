package utilities.tiled;

import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import utilities.dataTransform.AddAndTransform;

/**
 *
 *  Combines a list of tiledsets and generates a 
 *  single merged value for a location
 */
public class TiledValMapper {
    private final List<TiledValIterator> iterators;
    private final DataMergeOperation dpCriterion;
    /**
     * Also handed to every iterator as its value for missing positions.
     */
    private final double valueForMissingData; //should be 0 or NaN
    private final boolean applyPerTiledSetFirst;
    private final int locLength;

    public TiledValMapper(Collection<TiledSet> tiledSets,  
            DataMergeOperation dpCriterion, Location loc,
            boolean applyPerTiledSetFirst, double valueForMissingData, 
            ValueTransform optionalTransform)
            throws SQLException {

        this.dpCriterion=dpCriterion;
        this.valueForMissingData=valueForMissingData;
        
        this.applyPerTiledSetFirst=applyPerTiledSetFirst;
        this.locLength=loc.getLength();
        
        this.iterators=new ArrayList<>();
        for (TiledSet ts: tiledSets){
             TiledValIterator iter=new TiledValIterator(ts, loc, optionalTransform);
             iter.setValueForMissing(valueForMissingData);
             this.iterators.add(iter);
        }
    }

    /**
     * Computes the final value across tiled sets and positions, either merging
     * each tiled set over the location first and then across sets, or merging
     * across sets at each position first and then over the location.
     * @return the merged value, or the value for missing data if no set has data
     */
    public double getFinalValue() {
        // Counts only sets with at least one loaded entry; positions inside a set that lack data
        // still feed valueForMissingData into the merge.
        if (!hasData()){
            return this.valueForMissingData;
        }
        
        AddAndTransform aat;
        // The iterators are advanced and not rewound, so a second call continues from where the
        // first one ended.
        if (this.applyPerTiledSetFirst){
            // One accumulator, sized to the location length, is reused for every set and cleared
            // after each result.
            aat=DataMergeOperation.getAddAndTransform(dpCriterion, this.locLength);
            double[] finalValues=new double[this.iterators.size()];
            for (int i=0;i<finalValues.length;i++){
                TiledValIterator iter=this.iterators.get(i);
                //transfer
                while (iter.hasNext()){
                    aat.addValue(iter.next());
                }
                finalValues[i]=aat.getResult();
                aat.clear();
            }
            //should account for how many sets have more values!
            aat=DataMergeOperation.getAddAndTransform(dpCriterion, finalValues.length);
            for (int i=0;i<finalValues.length;i++){
                aat.addValue(finalValues[i]);
            }
            return aat.getResult();
        } else {
            // Runs exactly locLength steps, with one next per iterator per step, so all iterators
            // stay on the same position.
            AddAndTransform aatBase=DataMergeOperation.getAddAndTransform(dpCriterion, this.iterators.size());
            AddAndTransform aatLoc=DataMergeOperation.getAddAndTransform(dpCriterion, this.locLength);
            for (int i=0;i<this.locLength;i++){
                for (TiledValIterator iter: this.iterators){
                    aatBase.addValue(iter.next());
                }
                aatLoc.addValue(aatBase.getResult());
                aatBase.clear();
            }
            return aatLoc.getResult();
        }
    }

    public boolean hasData(){
        return this.getNumberSetsWithData()>0;
    }
    
    public int getNumberSetsWithData(){
        int count=0;
        for (TiledValIterator iter: this.iterators){
            if (iter.getDataNotDefensiveCopy().length>0){
                count++;
            }
        }
        return count;
    }
}
