package utilities.dataTransform;

import utilities.MathStatics;

/**
 * An {@link TransformValues} object for getting the max value contained in an
 * array of values.
 */
public class TransformValuesMax implements TransformValues {

    @Override
    public double getValue(double[] values) {
        // Empty-array behaviour is whatever MathStatics.getMax does.
        return MathStatics.getMax(values);
    }

    @Override
    public double getValue(double value) {
        // A single value is its own maximum.
        return value;
    }

}
