package utilities.dataTransform;

/**
 * An interface for adding scores one at a time and summarizing them into a
 * single value. An AddAndTransform object may hold state information, building
 * up the summary value as {@link #addValue(double) addValue} is repeatedly called.
 * @see TransformValues if you want your results to be calculated from an array
 * of values instead
 */
public interface AddAndTransform {
    /**
     * Implementations may ignore some values, such as NaN.
     */
    public void addValue(double value);
    /**
     * May be called any time; reflects only the values added since the last clear.
     */
    public double getResult();
    /**
     * Clears any stored state, so that calling {@link #addValue(double) addValue} after
     * this will produce new results, unaffected by any previous calls to {@link #addValue(double) addValue}.
     */
    public void clear();
}
