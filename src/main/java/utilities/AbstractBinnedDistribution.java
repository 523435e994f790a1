package utilities;

/**
 * Cumulative-frequency view of values grouped into getNumBins() bins of width getDelta() between
 * getLowerBound() and getUpperBound().
 */
public abstract class AbstractBinnedDistribution {

    /**
     * Gets the frequency of observations equal to or higher than given value
     * @param val
     * @return 
     */
    public abstract double getFrequencyOfEqualOrHigher(double val);
    
    /**
     * Gets the frequency of observations equal to or lower than given value
     * @param val
     * @return 
     */
    public abstract double getFrequencyOfEqualOrLower(double val);
    
    /**
     * Smallest frequency above zero among the per-bin equal-or-higher frequencies.
     */
    public abstract double getLowestNonZeroFrequencyEqualOrHigher();
    
    /**
     * Gets the value from a given frequency: most closely corresponds to value from below
     * @param v
     * @return 
     */
    public abstract double getValueFromFrequencyEqualOrHigher(double v);
    
    public abstract double getLowerBound();
    public abstract double getUpperBound();
    public abstract double getDelta();
    public abstract int getNumBins();
    
}
