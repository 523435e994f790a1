package utilities.dataTransform;

import annotations.interfaces.ValueTransform;

/**
 * Converts the value to its absolute value -x if negative, +x otherwise.
 */
public class TransformAbs implements ValueTransform {
    @Override
    public double doTransform(double val) {
        // For example -3 gives 3; NaN stays NaN.
        return Math.abs(val);
    }
}
