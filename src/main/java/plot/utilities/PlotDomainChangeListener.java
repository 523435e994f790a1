package plot.utilities;

/**
 * Notified when the visible x range of a plot changes.
 */
public interface PlotDomainChangeListener {
	/**
	 * DynamicStroke uses only the difference newMaxX minus newMinX.
	 */
	public void domainChanged(double newMinX, double newMaxX);
}
