package utilities.dataTransform;

/**
 * An {@link AddAndTransform} object for getting the minimum of the added values.
 */
public class AddAndTransformMin implements AddAndTransform {

    /**
     * NaN means nothing added yet, so getResult returns NaN when empty.
     */
    private double currentMin;
    public AddAndTransformMin() {
        this.currentMin = Double.NaN;
    }

    @Override
    public void addValue(double value) {
        // A leading NaN is replaced by the next value; later NaNs are ignored.
        if (Double.isNaN(currentMin) || value < currentMin) {
            currentMin = value;
        }
    }

    @Override
    public double getResult() {
        return currentMin;
    }

    @Override
    public void clear() {
        currentMin = Double.NaN;
    }

}
