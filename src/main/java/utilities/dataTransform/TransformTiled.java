package utilities.dataTransform;

import annotations.interfaces.ValueTransform;

/**
 * A value transformation that returns the value, but optionally and in the
 * following order first takes the absolute value and then takes
 * Math.pow(2, value) (undoing a log2 transform; negative values give 0).
 */
public class TransformTiled implements ValueTransform{

    public boolean isLog2Transformed;
    public boolean isTakeAbsoluteValue;

    public TransformTiled(boolean isLog2Transformed, boolean isTakeAbsoluteValue) {
        this.isLog2Transformed = isLog2Transformed;
        this.isTakeAbsoluteValue = isTakeAbsoluteValue;
    }

    @Override
    public double doTransform(double val) {
        if (isTakeAbsoluteValue) {
            val = Math.abs(val);
        }
        // Absolute value comes first, so with both flags -3 gives 8.
        if (isLog2Transformed) {
            // Negative input gives 0 instead of a fraction, e.g. -1 gives 0, not 0.5.
            if (val<0) {
                return 0;
            }
            return Math.pow(2, val);
        }
        return val;
    }

}
