/*
 * Decides, for one location set and one overlap condition, whether a location is kept, dropped or
 * trimmed to a single piece. The test runs against a NonContinuousLocation that the caller builds
 * from that set, and a null return means the location is filtered out.
 */
package data.filters;

import annotations.LocationSet;
import annotations.enums.OverlapCondition;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import java.util.ArrayList;
import java.util.List;

public class OverlapFilterConfig {

	private final LocationSet locationSet;
	private final OverlapCondition overlapCondition;
	
	public OverlapFilterConfig(LocationSet locationSet, OverlapCondition overlapCondition) {
		this.locationSet = locationSet;
		this.overlapCondition = overlapCondition;
	}
	
	/**
	 * Compares both fields by identity, so a separately loaded but equal location set does not
	 * match.
	 */
	public boolean sameAs(OverlapFilterConfig config) {
		return this.locationSet == config.getLocationSet() && this.overlapCondition == config.getOverlapCondition();
	}

	/**
	 * Keeps input order and drops every location for which applyFilter returns null, so empty
	 * input gives an empty list.
	 */
	public List<Location> applyFilterToList(NonContinuousLocation ncl, List<Location> locations) {

		List<Location> filtered = new ArrayList<Location>();
		for (Location loc : locations) {			
			Location newLoc = applyFilter(ncl, loc);			
			if (newLoc != null) filtered.add(newLoc);
		}
		return filtered;
	}
	/**
	 * The any-overlap cases return loc unchanged, while the fragmented cases return one new piece
	 * or null.
	 */
	public Location applyFilter(NonContinuousLocation ncl, Location loc) {
		boolean overlaps;
		switch(this.overlapCondition) {


		case KeepIfAnyOverlap:
			overlaps = ncl.overlapsWithQueryLocation(loc);
			if (overlaps) return loc;
			else return null;

		case ExcludeIfAnyOverlap:
			overlaps = ncl.overlapsWithQueryLocation(loc);
			if (!overlaps) return loc;
			else return null;


		case KeepOnlyOverlappingUnlessFragmented: {
			NonContinuousLocation overlapResult = ncl.getLocationsOverlappingWithQueryLocation(loc);

			// Non-empty with at most one piece means exactly one piece. For example, a single
			// overlapping piece replaces loc, while zero or two pieces drop it.
			if (!overlapResult.isEmpty() && overlapResult.getNumberOfLocations() <= 1)  {
				List<Location> locations = overlapResult.getOrderedUnidirectionalLocationsForSequence(loc.getSequence());
				Location newLoc = locations.get(0);
				if (!loc.isPlusStrand()) {
					newLoc = Location.getReverseLocation(newLoc);
				}
				// The piece takes the input's unique ID so later ID-based lookups still see it as
				// the same location.
				newLoc.setUNIQUE_ID(loc.getUNIQUE_ID());
				return newLoc;

			} else {					
				return null;
			}
		}

		case ExcludeOverlappingUnlessFragmented: {
			// Same single-piece rule as the case above, applied to the result of
			// getLocationsUniqueToQueryLocation.
			NonContinuousLocation excludeResult = ncl.getLocationsUniqueToQueryLocation(loc);
			if (!excludeResult.isEmpty() && excludeResult.getNumberOfLocations() <= 1) {
				List<Location> locations = excludeResult.getOrderedUnidirectionalLocationsForSequence(loc.getSequence());
				Location newLoc = locations.get(0);
				if (!loc.isPlusStrand()) {
					newLoc = Location.getReverseLocation(newLoc);
				}
				newLoc.setUNIQUE_ID(loc.getUNIQUE_ID());
				return newLoc;

			} else {
				return null;
			}
		}
		}
		return null;

	}
	/**
	 * @return the locationSet
	 */
	public LocationSet getLocationSet() {
		return locationSet;
	}
	/**
	 * @return the overlapCondition
	 */
	public OverlapCondition getOverlapCondition() {
		return overlapCondition;
	}
}
