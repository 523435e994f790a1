/*
 * Draws random windows of sampleWidth bases from the given locations so that no window overlaps an
 * earlier one. The constructor turns each location into the range of window starts that meet the
 * overlap criterion and merges them into ncl. ScaledSampler picks one of those ranges weighted by
 * its length, and a start is drawn uniformly inside it. Every returned window adds a range of
 * starts to nclBlocked. After two blocked draws in a row, the blocked starts are removed from ncl
 * and the sampler is rebuilt. Null is returned once ncl is empty.
 */
package utilities;

import annotations.enums.LocationOverlapCriterion;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SamplerForLocations{
	
	private final int sampleWidth;
	private final LocationOverlapCriterion overlapCriterion;
	private final NonContinuousLocation ncl;
	private final NonContinuousLocation nclBlocked;
	private final Random rnd;
	private ScaledSampler currentScaledSampler;
	private int consecutiveOverlapSamples=0;

	
	public SamplerForLocations(List<Location> locs, LocationOverlapCriterion overlapCriterion, int sampleWidth){
		this.overlapCriterion = overlapCriterion;
		this.sampleWidth = sampleWidth;
		nclBlocked = new NonContinuousLocation();
		rnd = new Random();
		ncl = new NonContinuousLocation(convertLocsToAvailableCoordinates(
				new NonContinuousLocation(locs, true).getOrderedUnidirectionalLocations()), true);
		currentScaledSampler = new ScaledSampler(ncl.getOrderedUnidirectionalLocations(true));
	}
	
	private void reinitializeSampler(){
		ncl.removeLocations(nclBlocked.getOrderedUnidirectionalLocations());
		nclBlocked.clear();
		currentScaledSampler = new ScaledSampler(ncl.getOrderedUnidirectionalLocations());
	}
	
	public Location getSampleOrNullIfNonAvailable(){
		if (ncl.isEmpty()) return null;
		Location loc = currentScaledSampler.getRandomLocationWeightedByLength();
		// The start is uniform over the chosen range, from getMin to getMin plus length minus 1.
		int randomStart = loc.getMin()+rnd.nextInt(loc.getLength());
		if (nclBlocked.containsCoordinate(loc.getSequence(), randomStart)){
			consecutiveOverlapSamples++;
			// The first collision just redraws; a second consecutive one prunes blocked starts, so
			// repeated draws stop hitting stale ranges.
			if (consecutiveOverlapSamples > 1){
				reinitializeSampler();
				consecutiveOverlapSamples = 0;
			}
			return getSampleOrNullIfNonAvailable();
		}
		loc = convertStartToLocation(randomStart, loc);
		// Every start whose window would overlap this one is blocked; for width 10, a window at
		// 100-109 blocks starts 91-109.
		nclBlocked.addLocation_IS_BOTTLENECK(getBlockedStartRange(loc));
		consecutiveOverlapSamples = 0;
		return loc;
	}
	
	private List<Location> convertLocsToAvailableCoordinates(List<Location> locs){
		List<Location> newLocs = new ArrayList<Location>();
		for (Location loc : locs){
			Location newLoc = getAllowedStartRangeNullIfInvalid(loc);
			if (newLoc != null) newLocs.add(newLoc);
		}
		return newLocs;
	}
	
	private Location convertStartToLocation(int minX, Location loc){
		int maxX = minX + sampleWidth - 1;
		return new Location(minX, maxX, loc.isPlusStrand(), loc.getSequence());
	}
	
    //	<minX, maxX, isPlusStrand, seq>
	private Location getBlockedStartRange(Location loc){
		// Clamped at 1 because no window can start before the first base.
		int minX = Math.max(1, loc.getMin() - (sampleWidth-1));
		return new Location(minX, loc.getMax(), loc.isPlusStrand(), loc.getSequence());
	}
	
	private Location getAllowedStartRangeNullIfInvalid(Location loc){
		// Under FullyContained, a location shorter than the window can hold no start.
		if (loc.getLength() < sampleWidth && overlapCriterion==LocationOverlapCriterion.FullyContained) return null;
		int minStart;
		int maxStart;
		int maxStartToStayOnSequence = loc.getSequence().getLength() - sampleWidth + 1;
		if (overlapCriterion==LocationOverlapCriterion.FullyContained){
			minStart = loc.getMin();
			// For a location 100-150 and width 10, starts run 100-141, so each window ends by 150.
			maxStart = loc.getMax() - sampleWidth + 1;
		}else if (overlapCriterion==LocationOverlapCriterion.AnyOverlap){
			// For the same 100-150 and width 10, starts run 91-150, so every window shares at
			// least one base; the end is also capped so the window stays on the sequence.
			minStart = Math.max(1, loc.getMin() - (sampleWidth-1));
			maxStart = Math.min(maxStartToStayOnSequence, loc.getMax());
		}else if (overlapCriterion==LocationOverlapCriterion.ContainsMidpoint){
			// When sample width is even, shift the start by one so the next bin is selected
			boolean even = sampleWidth % 2 == 0;
			int half = sampleWidth/2;
			int correction = even ? 1 : 0; 
			// For width 9, start 96 puts the middle base on 100; for width 10, start 96 puts the
			// lower of the two middle bases on 100.
			minStart = Math.max(1, loc.getMin() - half + correction);
			maxStart = Math.min(maxStartToStayOnSequence, loc.getMax() - half + correction);
		}else{
			throw new IllegalArgumentException("Unsupported Overlap criterion: " + overlapCriterion.getName());
		}
		// An empty range, such as one pushed past the sequence end, gives no allowed starts.
		if (maxStart < minStart) return null;
		return new Location(minStart, maxStart, loc.isPlusStrand(), loc.getSequence());
	}	
	
}
