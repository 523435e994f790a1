package utilities.dataTransform;

/**
 * An {@link AddAndTransform} object for getting the max of the added values.
 */
public class AddAndTransformMax implements AddAndTransform {

    /**
     * NaN means nothing added yet, so getResult returns NaN when empty.
     */
    private double currentMax = Double.NaN;

    @Override
    public void addValue(double value) {
        // A leading NaN is replaced by the next value; later NaNs are ignored.
        if (Double.isNaN(currentMax) || value > currentMax) {
            currentMax = value;
        }
    }

    @Override
    public double getResult() {
        return currentMax;
    }

    @Override
    public void clear() {
        this.currentMax = Double.NaN;
    }

}
