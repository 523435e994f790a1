package plot.random;

/**
 * MyXYBarRenderer fills these values only while drawing a series.
 */
public interface RendererMinMaxTracker {

	/**
	 * Returns a double[] of {min, max} y values in the series or
	 * null if either 1.) no data has been populated or else 2.) all values are NaN
	 */
	public double[] getMinMax(int seriesIndex);
}
