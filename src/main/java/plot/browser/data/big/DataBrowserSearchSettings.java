/*
 * An immutable request for one browser page, apart from an optional search value set after
 * construction. A request names what to list (a location set, or a data set's values when data
 * viewing is selected), the sort direction, an inclusive page range and an optional item to
 * select. It builds requests for neighbouring pages from database counts and compares requests by
 * reference.
 */
package plot.browser.data.big;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;

import io.database.DatabaseFetcher;

import settings.GlobalSettings;

public class DataBrowserSearchSettings {

	private final ProjectAnno projectOrNullForGlobal;
	
	private final LocationSet locationSet;
	
	private final DataSet optionalDataSet;
	private final boolean sortAscending;
	private final boolean viewDataSelected;
	
	private final int pageStart; // inclusive
	private final int pageEnd; // inclusive
	/**
	 * Callers supply it as a position within the page, so it ranges from 1 to the page length.
	 */
	private final Integer optionalCurrentPageItemNumber; // indexed from 1 not 0
	
	private final DataBrowserView dbViewType;
	
	/**
	 * When set, the page is located by searching for this value instead of by the page range.
	 */
	private Number searchValueRequest = null;
	
	public DataBrowserSearchSettings(final DataBrowserView dbViewType, final ProjectAnno projectOrNullForGlobal, final LocationSet locationSet, final DataSet optionalDataSet, final boolean sortAscending, final boolean viewDataSelected, final int pageStart, final int pageEnd, final Integer optionalCurrentPageItemNumber) {
		
		this.dbViewType = dbViewType;
		
		this.projectOrNullForGlobal = projectOrNullForGlobal;
		this.locationSet = locationSet;
		this.optionalDataSet = optionalDataSet;
		this.sortAscending = sortAscending;
		this.viewDataSelected = viewDataSelected;
		
		this.pageStart = pageStart;
		this.pageEnd = pageEnd;
		
		this.optionalCurrentPageItemNumber = optionalCurrentPageItemNumber;
		
	}
	public DataBrowserView getDbViewType() {
		return dbViewType;
	}
	public ProjectAnno getProjectOrNullForGlobal() {
		return projectOrNullForGlobal;
	}
	/**
	 * With data viewing it is the data set's location set, or null without a data set; otherwise
	 * the location set itself.
	 */
	public LocationSet getActiveLocationSet() {
		if (viewDataSelected) {
			if (optionalDataSet != null) {
				return optionalDataSet.getLocationSet();
			} else {
				return null;
			}
		} else {
			return locationSet;
		}
	}
	public LocationSet getLocationSet() {
		return locationSet;
	}
	/**
	 * Falls back from location set to data set to project; null when all three are null.
	 */
	public SequenceSet getSequenceSet() {
		if (locationSet != null) {
			return locationSet.getSequenceSet();
		}
		if (optionalDataSet != null) {
			return optionalDataSet.getSequenceSet();
		}
		if (projectOrNullForGlobal != null) {
			return projectOrNullForGlobal.getSequenceSet();
		}
		return null;
	}
	public LocationSet getGeneSet() {
		final SequenceSet ss = getSequenceSet();
		if (ss != null) {
			return GlobalSettings.getInstance().getPreferredGeneSet(ss);
		}
		return null;
	}
	public DataSet getOptionalDataSet() {
		return optionalDataSet;
	}
	public boolean isSortAscending() {
		return sortAscending;
	}
	public boolean isViewDataSelected() {
		return viewDataSelected;
	}
	public int getPageStart() {
		return pageStart;
	}
	public int getPageEnd() {
		return pageEnd;
	}
	/**
	 * Counts the data set's locations when data viewing has a data set, otherwise the location
	 * set's. It returns 0 without a location set and -1 on a database error.
	 */
	public long getMaxNumber() {
		
		try {
			
			if (viewDataSelected && optionalDataSet != null) {
				return DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(optionalDataSet);
			} else {
				
				if (locationSet == null) {
					return 0;
				}
				return DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet);
				
			}
			
		}catch (java.sql.SQLException sqle) {
			sqle.printStackTrace();
			return -1;
		}

	}
	public Integer getOptionalCurrentPageItemNumber() {
		return optionalCurrentPageItemNumber;
	}
	/**
	 * Returns null at page start 1, or when the count is 0 or -1. With PAGE_SIZE 100, start 101
	 * gives 1 to 100, and start 51 gives max(1, -49) = 1 to 50.
	 */
	public DataBrowserSearchSettings pageBackwardOrNullIfCant(final int PAGE_SIZE, final Integer indexToSelect) {
		
		final long maxNumber = getMaxNumber();
		
		if (maxNumber > 0 && pageStart != 1) {
			final int newStart = Math.max(1, pageStart - PAGE_SIZE);
			final int newEnd = pageStart-1;
			return new DataBrowserSearchSettings(dbViewType, projectOrNullForGlobal, locationSet, optionalDataSet, sortAscending, viewDataSelected, newStart, newEnd, indexToSelect);
		} else {
			return null;
		}
		
	}
	/**
	 * Returns null once the page reaches the count. With PAGE_SIZE 100, end 200 and count 250 give
	 * 201 to min(250, 300) = 250.
	 */
	public DataBrowserSearchSettings pageForwardOrNullIfCant(final int PAGE_SIZE, final Integer indexToSelect) {

		final long maxNumber = getMaxNumber();
		
		if (pageEnd >= maxNumber) {
			return null;
		} else {
			
			final int newStart = pageEnd+1;
			final int newEnd = (int) Math.min(maxNumber, newStart + PAGE_SIZE-1);
			return new DataBrowserSearchSettings(dbViewType, projectOrNullForGlobal, locationSet, optionalDataSet, sortAscending, viewDataSelected, newStart, newEnd, indexToSelect);
			
		}
		
	}
	/**
	 * Compares the sets by identity; the project and view type are not compared.
	 */
	public boolean sameAs(final LocationSet ls, final DataSet optionalDS, final boolean ascending, final boolean isViewData) {
		
		return ls == locationSet && optionalDS == optionalDataSet && sortAscending == ascending && isViewData == viewDataSelected;
		
	}
	/**
	 * Also requires the same page range, selected item and search value.
	 */
	public boolean sameAs(final DataBrowserSearchSettings settings) {
		
		if (settings == null) {
			return false;
		}
		
		if (sameAs(settings.getLocationSet(), settings.getOptionalDataSet(), settings.isSortAscending(), settings.isViewDataSelected())) {
			
			if (settings.getPageStart() == pageStart &&
				settings.getPageEnd() == pageEnd &&
				settings.getOptionalCurrentPageItemNumber() == optionalCurrentPageItemNumber &&
				settings.getSearchValueRequest() == searchValueRequest) {
				return true;
			}
			
		}
		
		return false;
		
	}
	/**
	 * Compares only the set that is listed: the data set when data viewing is selected, otherwise
	 * the location set.
	 */
	public boolean sameAsIgnoreInactiveStates(final DataBrowserSearchSettings settings) {
		
		if (settings == null) {
			return false;
		}
		
		if (searchValueRequest != settings.getSearchValueRequest()) { return false; }
		
		if (sortAscending != settings.isSortAscending()) { return false; }
		if (viewDataSelected != settings.isViewDataSelected()) { return false; }
		
		if (viewDataSelected) {
			if (optionalDataSet != settings.getOptionalDataSet()) {
				return false;
			}
		} else {
			if (locationSet != settings.getLocationSet()) {
				return false;
			}
		}
		
		if (settings.getPageStart() == pageStart &&
			settings.getPageEnd() == pageEnd &&
			settings.getOptionalCurrentPageItemNumber() == optionalCurrentPageItemNumber) {
			return true;
		} else {
			return false;
		}
		
	}
	public Number getSearchValueRequest() {
		return searchValueRequest;
	}
	public void setSearchValueRequest(final Number searchValueRequest) {
		this.searchValueRequest = searchValueRequest;
	}
	
}
