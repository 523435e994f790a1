package utilities.dataTransform;

import utilities.MathStatics;

/**
 * An {@link TransformValues} object for getting the min value contained in an
 * array of values.
 */
public class TransformValuesMin implements TransformValues {

    @Override
    public double getValue(double[] values) {
        // Empty-array behaviour is whatever MathStatics.getMin does.
        return MathStatics.getMin(values);
    }

    @Override
    public double getValue(double value) {
        // A single value is its own minimum.
        return value;
    }

}
