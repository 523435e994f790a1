/*
 * Builds the same bounded histogram as BinnedDistribution, except that each value carries a weight
 * and every tally is a double sum of weights. Values are added one at a time through addValue and
 * binned directly with getBin. finalize builds cumulative sums and frequencies from both ends, and
 * the two frequency lookups throw until it has run. There is no edge array and no serialization.
 */
package utilities;

public class BinnedWeightedDistribution extends AbstractBinnedDistribution {

    private final double delta;
    private final double lowerBound;
    private final double upperBound;
    private final int numBins;
    private final double[] countsPerBin;
    /**
     * Total weight of every added value, including NaN and out-of-range ones; it is the
     * denominator for all frequencies.
     */
    private double valCount = 0;
    private double belowLowerBoundCount = 0;
    private double aboveUpperBoundCount = 0;
    private boolean finalized = false;
    private final double[] equalOrLowerCountsPerBin;
    private final double[] equalOrLowerFrequency;
    private final double[] equalOrHigherCountsPerBin;
    private final double[] equalOrHigherFrequency;

    public BinnedWeightedDistribution(int numBins, double lowerBound, double upperBound) {
        this.numBins = numBins;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.delta = (upperBound - lowerBound) / (double) numBins;

        this.countsPerBin = new double[numBins];

        this.equalOrLowerCountsPerBin = new double[numBins];
        this.equalOrLowerFrequency = new double[numBins];

        this.equalOrHigherCountsPerBin = new double[numBins];
        this.equalOrHigherFrequency = new double[numBins];
    }

    /**
     * Overrides Object.finalize, so the garbage collector may also call it. Bin weights [0.5, 1.5]
     * with 1.0 below (total 3.0) give equal-or-lower sums [1.5, 3.0] (0.5, 1.0) and
     * equal-or-higher sums [2.0, 1.5] (0.6667, 0.5).
     */
    @Override
    public void finalize() {
        this.finalized = true;

        this.equalOrLowerCountsPerBin[0] = belowLowerBoundCount + countsPerBin[0];
        equalOrLowerFrequency[0] = equalOrLowerCountsPerBin[0] / valCount;
        for (int i = 1; i < numBins; i++) {
            equalOrLowerCountsPerBin[i] = equalOrLowerCountsPerBin[i - 1] + countsPerBin[i];
            equalOrLowerFrequency[i] = equalOrLowerCountsPerBin[i] / valCount;
        }

        this.equalOrHigherCountsPerBin[numBins - 1] = aboveUpperBoundCount + countsPerBin[numBins - 1];
        equalOrHigherFrequency[numBins - 1] = equalOrHigherCountsPerBin[numBins - 1] / valCount;
        for (int i = numBins - 2; i > -1; i--) {
            equalOrHigherCountsPerBin[i] = equalOrHigherCountsPerBin[i + 1] + countsPerBin[i];
            equalOrHigherFrequency[i] = equalOrHigherCountsPerBin[i] / valCount;
        }

    }

    /**
     * The weight goes into the total and into exactly one slot; NaN values are put with the
     * below-range weight. The sign or size of the weight is not checked.
     */
    public void addValue(double val, double weight) {
        valCount += weight;
        //test for NaN

        if (Double.isNaN(val) || val < lowerBound) {
            belowLowerBoundCount += weight;

        } else if (val > upperBound) {
            aboveUpperBoundCount += weight;

        } else {
            // With 4 bins over 0 to 2 (delta 0.5), 1.0 gives ceil(2.0)-1 = 1 and 1.1 gives
            // ceil(2.2)-1 = 2.
            countsPerBin[getBin(val)] += weight;
        }
    }

    @Override
    public double getFrequencyOfEqualOrHigher(double val) {
        if (!finalized) {
            throw new IllegalArgumentException("Must finalize first!");
        }

        if (Double.isNaN(val) || val < lowerBound) {

            return 1;
        } else if (val > upperBound) {
            return aboveUpperBoundCount / valCount;
        } else {
            return equalOrHigherFrequency[getBin(val)];
        }


    }

    /**
     * Does not check finalized. It returns just above the lower edge of the bin before the first
     * bin whose equal-or-higher frequency is below freq; it returns lowerBound if bin 0 already
     * is, and upperBound if none is.
     */
    @Override
    public double getValueFromFrequencyEqualOrHigher(double freq) {

        //speed up search a little
        if (equalOrHigherFrequency[0] < freq) {
            //return the smallest value we can
            return lowerBound;
        }

        //test next
        for (int i = 1; i < equalOrHigherFrequency.length; i++) {
            if (equalOrHigherFrequency[i] < freq) {
                //return just above the lower edge of the previous bin
                return lowerBound + ((i - 1) * delta) + 1e-13;
            }
        }

        //fell through
        return upperBound;
    }

    @Override
    public double getLowestNonZeroFrequencyEqualOrHigher(){
     
        // Scans from the top bin down and returns the first non-zero frequency, or 1 if every bin
        // is zero.
        for (int i = numBins - 1; i > -1; i--) {
                if (equalOrHigherFrequency[i] > 0) {
                   return equalOrHigherFrequency[i] ;
                }
            }
        
        return 1;
    }
    
    @Override
    public double getFrequencyOfEqualOrLower(double val) {
        if (!finalized) {
            throw new IllegalArgumentException("Must finalize first!");
        }
        if (Double.isNaN(val) || val < lowerBound) {
            return belowLowerBoundCount / valCount;
        } else if (val > upperBound) {
            return 1;
        } else {
            return equalOrLowerFrequency[getBin(val)];
        }



    }

    private int getBin(double valWithinBounds) {
        return Math.min(Math.max(((int) Math.ceil((valWithinBounds - lowerBound) / delta)) - 1, 0), numBins - 1);
    }
    
    public double getValCount() {
        return valCount;
    }

    /**
     * Takes a long, so it replaces a possibly fractional weighted total with a whole number.
     */
    public void setValCount(long valCount) {
        this.valCount = valCount;
    }

    @Override
    public double getLowerBound() {
        return lowerBound;
    }

    @Override
    public double getUpperBound() {
        return upperBound;
    }

    @Override
    public double getDelta() {
        return delta;
    }

    @Override
    public int getNumBins() {
        return numBins;
    }
}
