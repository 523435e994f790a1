package annotations.enums;

import java.io.Serializable;

/**
 * How a data set line is drawn on the primary axis: as a line through the midpoints of its
 * locations, or as bars spanning each location.
 */
public enum PlotLineFormat implements Serializable {

	/**
	 * Each number is written to saved plot settings and read back by getValue(int), so the numbers
	 * must not change.
	 */
	Midpoint(1, "Line through midpoints"),
	BarChart(2, "Bar chart");

	private final int value;
	private final String description;

	private PlotLineFormat(int value, String description) {
		this.value = value;
		this.description = description;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return description;
	}

	/**
	 * Numbers other than 1 and 2 give null.
	 */
	public static PlotLineFormat getValue(int number) {
		switch (number) {
			case 1: return Midpoint;
			case 2: return BarChart;
			default: return null;
		}
	}
}
