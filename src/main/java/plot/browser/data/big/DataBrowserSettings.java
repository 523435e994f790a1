/*
 * Holds a data set, an optional last selected location and an up-arrow flag, all fixed at
 * construction.
 */
package plot.browser.data.big;

import annotations.DataSet;
import annotations.location.Location;

public class DataBrowserSettings {

	private final DataSet dataSet;
	
	private final boolean upArrow;
	
	private final Location location;
	
	public DataBrowserSettings(final Location optionalLastSelectedLocation, final DataSet ds, final boolean upArrow) {
		
		this.location = optionalLastSelectedLocation;
		this.dataSet = ds;
		this.upArrow = upArrow;
		
	}
	
	public DataSet getDataSet() {
		return dataSet;
	}
	/**
	 * Boxes the primitive flag, so it is never null.
	 */
	public Boolean isUpArrow() {
		return upArrow;
	}
	public Location getOptionalLastSelectedLocation() {
		return location;
	}
	
}
