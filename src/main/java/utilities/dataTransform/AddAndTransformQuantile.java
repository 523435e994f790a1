/*
 * Stores each non-NaN value in a fixed-size array sized at construction, and getResult computes
 * the chosen quantile over the filled slots through MathStatics, so the array is reused after
 * clear without reallocation.
 */
package utilities.dataTransform;

import utilities.MathStatics;

/**
 * An {@link AddAndTransform} object for getting a quantile (the median by default)
 * of the added values, ignoring NaN values.
 */
public class AddAndTransformQuantile implements AddAndTransform {

    private final double[] vals;
    private final double quantile;
    private int numAdded = 0;

    public AddAndTransformQuantile(int maxNumberValues) {
        this(maxNumberValues, 50);
    }

    public AddAndTransformQuantile(int maxNumberValues, double quantile1to100) {
        vals = new double[maxNumberValues];
        this.quantile = quantile1to100;
    }

    @Override
    public void addValue(double value) {
        // Callers must add at most maxNumberValues values between clears; this check runs only
        // when assertions are enabled.
        assert(numAdded<vals.length);
        if (!Double.isNaN(value)) {
            vals[numAdded] = value;
            numAdded++;
        }
    }

    @Override
    public double getResult() {
        if (numAdded==0) {
            return Double.NaN;
        }
        // With the array partly filled, the count is passed so the stale or unused slots are left
        // out.
        if (numAdded<vals.length) {
            return MathStatics.getMedianNoNaNAllowed(vals, numAdded, quantile);
        }
        return MathStatics.getMedianNoNaNAllowed(vals, quantile);
    }

    @Override
    public void clear() {
        // Old values stay in the array but are overwritten from index 0 by later adds.
        this.numAdded = 0;
    }

}
