/*
 * Builds the list of locations to profile on a background worker. Locations come from the overlap
 * filter's passing set if one is given. Otherwise they come from the location set, and an optional
 * data filter is run and applied by unique ID. The list is then sorted. When refinement criteria
 * are set, each location is replaced by a sub-location capped at the maximum width, placed around
 * its midpoint or around the midpoint of its highest-valued data location. Cancellation returns
 * null.
 */
package gui.menus.util.motifDistanceProfiler;

import annotations.LocationSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.location.Location;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.menus.components.commonelements.RefinementPanel;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

public class ProcessLocationsTask extends SwingWorker<List<Location>, List<Location>>{
	 
	
	private final LocationSet locationSet;
	private final RefinementPanel.RefinementCriteria refineCriteria;
	private final OverlapFilter overlapFilter;
	private final DataFilter dataFilter;
	
	public ProcessLocationsTask(LocationSet locationSet, RefinementPanel.RefinementCriteria refineCriteria, OverlapFilter overlapFilter, DataFilter dataFilter){
	        this.locationSet = locationSet;	
	        this.refineCriteria = refineCriteria;
	        this.overlapFilter = overlapFilter;
	        this.dataFilter = dataFilter;
	}

	@Override
	protected List<Location> doInBackground() throws Exception {		
		DatabaseFetcher ldf = DatabaseFetcher.getInstance();
		List<Location> locations;
		if (overlapFilter != null){
			locations = overlapFilter.getPassingLocations(true);
		} else {
			locations = ldf.locations_GET(locationSet);
		}
		
		// The data filter is ignored whenever an overlap filter is present.
		boolean useDataFilter = (dataFilter != null && overlapFilter == null);
		if (useDataFilter){
			// Blocks this worker for up to 60 seconds; a timeout surfaces as an exception from the
			// worker instead of a partial list.
			boolean success = dataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
			if (!success){
				throw new Exception("Sorry, the filter timed out before completing");
			}
		}
		
		if (isCancelled()){
			return null;
		}
		
		if (useDataFilter){
			// Capacity comes from the filter's passing count, which is available here because the
			// filter has finished.
			List<Location> newLocations = new ArrayList<Location>(dataFilter.getNumPassingIfDone());
			for (Location l : locations){
				if (dataFilter.passes(l.getUNIQUE_ID())){
					newLocations.add(l);
				}
			}
			locations.clear();
			locations = newLocations;
		}
		
		Collections.sort(locations);
		

		//peak refine
		if (refineCriteria != null){
		
			List<Location> newLocations = new ArrayList<Location>(locations.size());
			Iterator<Location> iter = locations.iterator();
			while (iter.hasNext()){	
				if (isCancelled()){
					return null;
				}
				Location loc = iter.next();
				int centeringPosition;
				if (refineCriteria.isMidpointCentered()){
					centeringPosition = loc.getMidpointRoundDown();
				} else {
					// Fetches the data locations related to loc under the ContainsMidpoint
					// criterion; their values choose the centering position.
					List<Location> dataLocations = ldf.locations_GET_USING_OVERLAP_CRITERION(refineCriteria.getDataSetForPeakFiltering().getLocationSet(), loc, LocationOverlapCriterion.ContainsMidpoint);
					if (refineCriteria.getDataSetForPeakFiltering().isDecimal()){
						double[] vals = ldf.data_GET_DECIMAL(refineCriteria.getDataSetForPeakFiltering(), dataLocations);						
						int maxIndex = 0;
						Double maxVal = null;
						for (int i =0 ; i< vals.length; i++){
							if (!Double.isNaN(vals[i])){
								// NaN values are skipped, and ties keep the earliest index because
								// the comparison is strict; if the list is empty or all NaN,
								// maxVal stays null and the midpoint of loc is used.
								if (maxVal == null || vals[i]>maxVal){
									maxVal = vals[i];
									maxIndex = i;
								}
							}
						}
						centeringPosition = (maxVal == null) ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();
					} else {
						Integer[] vals = ldf.data_GET_INTEGER(refineCriteria.getDataSetForPeakFiltering(), dataLocations);	
						int maxIndex = 0;
						Integer maxVal = null;
						for (int i = 0; i < vals.length; i++){
							// Same search as the decimal branch, with null marking a missing
							// value.
							if (vals[i] != null){
								if (maxVal == null || vals[i] > maxVal){
									maxVal = vals[i];
									maxIndex = i;
								}
							}
						}
						centeringPosition = (maxVal == null) ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();
					}
				}

				Location newLoc;
				// The flag picks centered trimming around the chosen position; otherwise
				// getSubLocation is called with false, and both are limited to the maximum width.
				if (refineCriteria.isForcePeakCenteringMidpoint()){
					newLoc = Location.getCenteredSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth());
				} else {
					newLoc = Location.getSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth(), false);
				}
				newLocations.add(newLoc);
			}
			locations = newLocations;		
		}
		
		return locations;
	}
	
}
