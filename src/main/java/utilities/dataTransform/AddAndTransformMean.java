package utilities.dataTransform;

/**
 * An {@link AddAndTransform} object for getting the mean of the added values,
 * ignoring NaN values.
 */
public class AddAndTransformMean implements AddAndTransform {

    private double sum = 0;
    private int numAdded = 0;

    @Override
    public void addValue(double value) {
        if (!Double.isNaN(value)) {
            numAdded++;
            sum += value;
        }
    }

    @Override
    public double getResult() {
        // NaN when nothing was added or every added value was NaN.
        if (numAdded == 0) {
            return Double.NaN;
        }
        return sum / numAdded;
    }

    @Override
    public void clear() {
        this.numAdded = 0;
        this.sum = 0;
    }

}
