package utilities.dataTransform;

import utilities.MathStatics;

/**
 * An {@link TransformValues} object for getting the mean value contained in
 * an array of values.
 */
public class TransformValuesMean implements TransformValues {

    @Override
    public double getValue(double[] values) {
        // Empty-array behaviour is whatever MathStatics.getMean does.
        return MathStatics.getMean(values);
    }

    @Override
    public double getValue(double value) {
        // A single value is its own mean.
        return value;
    }

}
