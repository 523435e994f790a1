package plot.random;

public interface AxisVisibleRangeListener {

	
	/**
	 * Receives the start and end of the visible range.
	 */
	public void setVisibleRangeScale100to0(double startX, double endX);

	
	/**
	 * Return a track number or null if not a track title.
	 */
	public Integer getTrackNumberOrZeroIfPrimaryAxis();

	
	/**
	 * Return if this is a track title.
	 */
	public boolean isTrackTitle();

	

}
