package utilities.dataTransform;

import utilities.MathStatics;

/**
 * An {@link TransformValues} object for getting a quantile (the median by default)
 * of an array of values.
 */
public class TransformValuesQuantile implements TransformValues {

    private final double quantile1to100;

    /**
     * Defaults to 50, the median, on the 1 to 100 scale.
     */
    public TransformValuesQuantile() {
        this.quantile1to100 = 50;
    }

    public TransformValuesQuantile(double quantile1to100) {
        this.quantile1to100 = quantile1to100;
    }


    @Override
    public double getValue(double[] values) {
        // Uses the configured quantile, not only the median.
        return MathStatics.getMedian(values, this.quantile1to100);
    }

    @Override
    public double getValue(double value) {
        // A single value is its own quantile.
        return value;
    }

}
