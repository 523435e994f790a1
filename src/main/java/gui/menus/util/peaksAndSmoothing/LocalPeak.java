/*
 * Holds a peak's midpoint coordinate and its value as a fixed pair; AnnotatedPeak extends it with
 * sequence and sampling data.
 */
package gui.menus.util.peaksAndSmoothing;

public class LocalPeak  {
	private final int coordinate;
	private final double value;

	public LocalPeak (int coordinate, double value){
		this.coordinate = coordinate;
		this.value = value;
	}
	
	/**
	 * Returns the midpoint coordinate of the peak.
	 */
	public int getCoordinate() {
		return coordinate;
	}

	public double getValue() {
		return value;
	}	
}
