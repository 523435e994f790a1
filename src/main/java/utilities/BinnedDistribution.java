/*
 * Builds a fixed-width histogram over [lowerBound, upperBound] split into numBins bins, with
 * separate tallies for values below and above that range. Values arrive in batches through
 * addValues; finalize then builds cumulative counts and frequencies from both ends, and the two
 * frequency lookups throw until it has run. The cumulative arrays are only rebuilt by finalize, so
 * values added later are not seen by lookups until it is called again. The object can be written
 * to a file and read back with Java serialization.
 */
package utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class BinnedDistribution extends AbstractBinnedDistribution implements Serializable {

    private final double delta;
    private final double lowerBound;
    private final double upperBound;
    private final int numBins;
    private final long[] countsPerBin;
    /**
     * Built by repeated addition of delta, with the last entry pinned to upperBound so rounding
     * cannot leave the top edge short.
     */
    private final double[] binUpperBounds;
    private long valCount = 0;
    /**
     * Also holds NaN values.
     */
    private long belowLowerBoundCount = 0;
    private long aboveUpperBoundCount = 0;
    private boolean finalized = false;
    private final long[] equalOrLowerCountsPerBin;
    private final double[] equalOrLowerFrequency;
    private final long[] equalOrHigherCountsPerBin;
    private final double[] equalOrHigherFrequency;

    public BinnedDistribution(int numBins, double lowerBound, double upperBound) {
        this.numBins = numBins;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        // Ten bins over 0 to 1 give a delta of 0.1.
        this.delta = (upperBound - lowerBound) / (double) numBins;
        this.binUpperBounds = createUpperBoundArray();
        this.countsPerBin = new long[numBins];

        this.equalOrLowerCountsPerBin = new long[numBins];
        this.equalOrLowerFrequency = new double[numBins];

        this.equalOrHigherCountsPerBin = new long[numBins];
        this.equalOrHigherFrequency = new double[numBins];
    }

    /**
     * Overrides Object.finalize, so the garbage collector may also call it. Bin counts [2, 3, 5]
     * with 1 below and 1 above (total 12) give equal-or-lower counts [3, 6, 11] and
     * equal-or-higher counts [11, 9, 6]. Each is divided by the total, giving 0.25, 0.5 and 0.9167
     * for the first. With no values the total is zero and each frequency is 0/0.0, which is NaN.
     */
    @Override
    public void finalize() {
        this.finalized = true;
        double ttlAsDbl = valCount;

        this.equalOrLowerCountsPerBin[0] = belowLowerBoundCount + countsPerBin[0];
        equalOrLowerFrequency[0] = (double) equalOrLowerCountsPerBin[0] / ttlAsDbl;
        for (int i = 1; i < numBins; i++) {
            equalOrLowerCountsPerBin[i] = equalOrLowerCountsPerBin[i - 1] + countsPerBin[i];
            equalOrLowerFrequency[i] = (double) equalOrLowerCountsPerBin[i] / ttlAsDbl;
        }

        this.equalOrHigherCountsPerBin[numBins - 1] = aboveUpperBoundCount + countsPerBin[numBins - 1];
        equalOrHigherFrequency[numBins - 1] = (double) equalOrHigherCountsPerBin[numBins - 1] / ttlAsDbl;
        for (int i = numBins - 2; i > -1; i--) {
            equalOrHigherCountsPerBin[i] = equalOrHigherCountsPerBin[i + 1] + countsPerBin[i];
            equalOrHigherFrequency[i] = (double) equalOrHigherCountsPerBin[i] / ttlAsDbl;
        }

    }

    public void serialize(File outFile) throws IOException {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(outFile));
            oos.writeObject(this);
            oos.flush();
        } finally {
            if (oos != null) {
                oos.close();
            }
        }
    }

    /**
     * The file stream is closed in the finally block; the cast throws ClassCastException if the
     * file holds another type.
     */
    public static BinnedDistribution recreateSerialized(File serializedFile) throws Exception {
        FileInputStream fis = new FileInputStream(serializedFile);
        try {
            ObjectInputStream oin = new ObjectInputStream(fis);
            return (BinnedDistribution) oin.readObject();
        } finally {
            fis.close();
        }
    }

    /**
     * Sorts the caller's array in place. Because the values are then ascending, the bin pointer
     * only moves upward across the whole batch.
     */
    public void addValues(double[] valsWillBeSorted) {
        Arrays.sort(valsWillBeSorted);
        int currentBin = -1;
        valCount += valsWillBeSorted.length;

        for (int i = 0; i < valsWillBeSorted.length; i++) {
            double val = valsWillBeSorted[i];
            if (Double.isNaN(val)) {
                //NaN sorts last: all remaining values are NaN
                belowLowerBoundCount += (valsWillBeSorted.length - i);
                break;
            } else {
                // Until the first value at or above lowerBound is seen, values are counted as
                // below range and skipped; after that, sorting guarantees no later value is below
                // it.
                if (currentBin == -1) {
                    if (val < lowerBound) {
                        belowLowerBoundCount++;
                        continue;
                    } else {
                        currentBin++;
                    }
                }

                // Skips bins whose upper edge is below val, so a value equal to an edge stays in
                // the lower bin. The pointer only reaches numBins when val exceeds upperBound,
                // which the next test catches before indexing.
                while (currentBin < numBins && val > binUpperBounds[currentBin]) {
                    currentBin++;
                }

                if (val > upperBound) {
                    aboveUpperBoundCount++;
                } else {
                    countsPerBin[currentBin]++;
                }

            }
        }

    }

    @Override
    public double getFrequencyOfEqualOrHigher(double val) {
        if (!finalized) {
            throw new IllegalArgumentException("Must finalize first!");
        }

        // Values below the range and NaN return 1 without consulting the counts.
        if (Double.isNaN(val) || val < lowerBound) {

            return 1;
        } else if (val > upperBound) {
            return (double) aboveUpperBoundCount / valCount;
        } else {
            return equalOrHigherFrequency[getBin(val)];
        }


    }

    @Override
    public double getFrequencyOfEqualOrLower(double val) {
        if (!finalized) {
            throw new IllegalArgumentException("Must finalize first!");
        }
        if (Double.isNaN(val) || val < lowerBound) {
            return (double) belowLowerBoundCount / valCount;
        } else if (val > upperBound) {
            return 1;
        } else {
            return equalOrLowerFrequency[getBin(val)];
        }



    }

    /**
     * Does not check finalized; before finalize every entry is zero, so any positive freq returns
     * lowerBound. It finds the first bin whose equal-or-higher frequency falls below freq and
     * returns just above the lower edge of the bin before it. With lowerBound 0, delta 0.1 and
     * frequencies [1.0, 0.6, 0.2], freq 0.5 stops at i=2 and returns 0.1 plus 1e-13.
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
     
        // Scans from the top bin down, so the first non-zero entry is the smallest; returns 1 when
        // every bin is zero.
        for (int i = numBins - 1; i > -1; i--) {
                if (equalOrHigherFrequency[i] > 0) {
                   return equalOrHigherFrequency[i] ;
                }
            }
        
        return 1;
    }
    private double[] createUpperBoundArray() {
        double[] upperBounds = new double[numBins];

        // With numBins 1 the loop is skipped and index 0 is overwritten with upperBound below;
        // numBins 0 fails here on indexing.
        upperBounds[0] = lowerBound + delta;

        for (int i = 1; i < numBins - 1; i++) {
            upperBounds[i] = upperBounds[i - 1] + delta;
        }

        upperBounds[numBins - 1] = upperBound;

        return upperBounds;
    }

    /**
     * Bins are closed at the top: with lowerBound 0 and delta 0.1, value 0.25 gives ceil(2.5)-1 =
     * 2 and 0.2 gives ceil(2.0)-1 = 1. A value equal to lowerBound gives -1, which is clamped to
     * bin 0.
     */
    private int getBin(double valWithinBounds) {
        return Math.min(Math.max(((int) Math.ceil((valWithinBounds - lowerBound) / delta)) - 1, 0), numBins - 1);
    }

    public long getValCount() {
        return valCount;
    }

    /**
     * Replaces the denominator used by finalize and by the out-of-range lookups.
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
