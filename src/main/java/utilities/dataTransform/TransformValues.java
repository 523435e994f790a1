package utilities.dataTransform;

/**
 * An interface for combining an array of values into a single value and
 * optionally for transforming or summarizing the result into a single value. The
 * transformation clearly alters data and potentially produces results losing
 * potentially valuable information in the original data, but greatly clarifies
 * display when there are many data points.
 * @see AddAndTransform if you want your results to be calculated from values
 * added one at a time instead
 */
public interface TransformValues {
    public double getValue(double[] values);
    /**
     * Each implementation shown returns this single value unchanged.
     */
    public double getValue(double value);
}
