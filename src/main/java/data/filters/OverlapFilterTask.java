/*
 * Loads every location of one set in a SwingWorker background thread and keeps those that pass an
 * optional pre-filter. Each kept location then goes through all overlap configs in list order, and
 * the task returns the survivors with a count of how many were tested. A cancel seen at any
 * checkpoint yields an empty result with zero tested.
 */
package data.filters;

import annotations.LocationSet;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

public class OverlapFilterTask extends SwingWorker<FilterResult<Location>, Void>{


	private final LocationSet locationSetToFilter;
	private final List<OverlapFilterConfig> configs;
	private final DataFilter optionalPreFilter;

	
	/**
	 * The config list is copied, so later edits by the caller leave the task unchanged. A
	 * pre-filter must use the very same location set object, or the constructor throws.
	 */
	public OverlapFilterTask(LocationSet locationSetToFilter, List<OverlapFilterConfig> configs, DataFilter optionalDataPreFilter) {
		assert !configs.isEmpty();
		
		this.locationSetToFilter = locationSetToFilter;
		this.optionalPreFilter = optionalDataPreFilter;
		this.configs = new ArrayList<OverlapFilterConfig>(configs);

		if (optionalPreFilter != null) {
			if (optionalPreFilter.getLocationSet() != locationSetToFilter) {
				throw new IllegalArgumentException("Data pre-Filter Location Set is different than overlap Location Set");
			}
		}

	}

	@Override
	protected FilterResult<Location> doInBackground() throws Exception {

		
		if (this.configs.isEmpty()) {
			return null;
		}

		DatabaseFetcher ldf = DatabaseFetcher.getInstance();

		List<Location> passingLocations = new ArrayList<Location>();
		if (optionalPreFilter != null) {
			// The pre-filter is started here, before the database loads, and is only awaited after
			// them, with a three-minute limit.
			optionalPreFilter.startFilter();
		}
		if (isCancelled()) return new FilterResult<Location>(new ArrayList<Location>(), 0);
		List<Location> locations = ldf.locations_GET(this.locationSetToFilter);
		// Holds one NonContinuousLocation per distinct location set, so configs sharing a set load
		// it once.
		Map<LocationSet, NonContinuousLocation> ls2ncl = new HashMap<LocationSet, NonContinuousLocation>();
		for (OverlapFilterConfig config : configs) {
			if (isCancelled()) return new FilterResult<Location>(new ArrayList<Location>(), 0);
			if (ls2ncl.containsKey(config.getLocationSet()))
				continue;
			else {

				ls2ncl.put(config.getLocationSet(), ldf.locations_GET_AS_NCL(config.getLocationSet(), this));
			}
		}
		
		if (optionalPreFilter != null) {
			boolean success = optionalPreFilter.startIfNeededAndBlockUntilDone(3 * 60, TimeUnit.SECONDS);
			// A timeout, a cancel or an unfinished pre-filter gives the empty result instead of
			// unfiltered locations.
			if (!success || isCancelled() || !optionalPreFilter.isDoneAndNotCancelled()) return new FilterResult<Location>(new ArrayList<Location>(), 0);

		}
				
		int numTested = 0;
		for (Location loc : locations) {
			if (isCancelled()) return new FilterResult<Location>(new ArrayList<Location>(), 0);

			if (optionalPreFilter != null) {
				if (!optionalPreFilter.passes(loc.getUNIQUE_ID())) continue;
			}
			// Counts every location that reached the overlap step, whether or not it passes.
			numTested++;
			
			// Each config gets the output of the one before it, so a trimmed piece is what later
			// configs test. For example, with KeepIfAnyOverlap on A followed by
			// ExcludeIfAnyOverlap on B, a location overlapping both is dropped at B.
			for (OverlapFilterConfig config : configs) {
				loc = config.applyFilter(ls2ncl.get(config.getLocationSet()), loc);
				if (loc == null) break;
			}
			
			if (loc != null) passingLocations.add(loc);
		}

		if (isCancelled()) return new FilterResult<Location>(new ArrayList<Location>(), 0);

		return new FilterResult<Location>(passingLocations, numTested);

	}

	@Override
	public void done() {
	}


	public List<OverlapFilterConfig> getConfigs() {
		return new ArrayList<OverlapFilterConfig>(this.configs);
	}

}
