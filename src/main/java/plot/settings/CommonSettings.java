/*
 * Common queries on a plot settings entry: whether it has a location set and data set, its display
 * flags, its filter and its ordering values.
 */
package plot.settings;

import annotations.DataSet;
import annotations.LocationSet;

import data.filters.DataFilter;

public interface CommonSettings {
	
	public boolean hasLocationSet();
	
	public LocationSet getLocationSet();
	
	public boolean hasDataSet();
	
	public DataSet getDataSet();

	public boolean isTiled();
	
	public boolean isBarStyle();
	
	public DataFilter getFilter();
	
	public boolean isFiltered();
	
	public Integer getOrder();

	public Integer getOrderNeg1ForLineSettings();
	
}
