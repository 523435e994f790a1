package annotations.location;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.AnchorPoint;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.SequenceDirection;
import annotations.enums.Species;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import settings.StaticSettings;

import utilities.sequence.SequenceUtilities;

/**
 * Region on a Sequence in 1-based, inclusive coordinates with a strand. minX is always the lower
 * coordinate whatever the strand; start and end are derived from the strand.
 */
public class Location implements Comparable<Location> {
	/**
	 * UNIQUE_ID given to every Location built without an explicit id, including all results of the
	 * static helpers below.
	 */
	private static int DEFAULT_ID = -1;
	private int UNIQUE_ID;	

	
	// The starting value of Location's sequence is 1, not 0.
	// That's because this class uses 1-based indexing for its coordinates.
	// getMin() is always less than or equal to getMax().
	private final int minX;
	private final int maxX;
	
	private final boolean isPlusStrand;

	private final Sequence sequence;
	

	public Location(int UNIQUE_ID, int minX, int maxX, boolean isPlusStrand, Sequence sequence) {
		// Precondition minX <= maxX; this is checked only when assertions are enabled, so
		// otherwise an inverted range is stored as given.
		assert minX <= maxX;
		this.UNIQUE_ID = UNIQUE_ID;
		this.minX = minX;
		this.maxX = maxX;
		this.sequence = sequence;
		this.isPlusStrand = isPlusStrand;
	}
	
	public Location(int minX, int maxX, boolean isPlusStrand, Sequence sequence) {
		this(DEFAULT_ID, minX, maxX, isPlusStrand, sequence);
	}
	
	/**
	 * Copies coordinates, strand and id; the Sequence is shared, not copied.
	 */
	public Location(Location loc) {
		this(loc.getUNIQUE_ID(), loc.getMin(), loc.getMax(), loc.isPlusStrand, loc.getSequence());
	}
	
	
	
	public int getUNIQUE_ID() {
		return UNIQUE_ID;
	}
	
	public void setUNIQUE_ID(int UNIQUE_ID) {
		this.UNIQUE_ID = UNIQUE_ID;
	}
	
	public SequenceSet getSequenceSet() {
		return sequence.getSequenceSet();
	}
	
	public Sequence getSequence() {
		return sequence;
	}
	
	public Species getSpecies() {
		return sequence.getSequenceSet().getSpecies();
	}
	
	public boolean isPlusStrand() {
		return isPlusStrand;
	}
	
	/**
	 * 5' end: the higher coordinate on the minus strand.
	 */
	public int getStart() {
		if (isPlusStrand) {
			return minX;
		}
		else {
			return maxX;
		}
	}
	
	public int getEnd() {
		if (isPlusStrand) {
			return maxX;
		}
		else {
			return minX;
		}
	}
	
	public int getMin() {
		return minX;
	}
	
	public int getMax() {
		return maxX;
	}
	
	/**
	 * Inclusive on both ends, e.g. 1,000-5,000 is 4,001bp and a single base (5-5) is 1bp.
	 */
	public int getLength() {
		return getMax() - getMin() + 1;
	}
	
	public char getStrand() {
		if (isPlusStrand()) {
			return '+';
		}
		else {
			return '-';
		}
	}
	
	/**
	 * Returns null if the database fetch throws SQLException. minusStrand always
	 * reverse-complements; locationDirection does so only for minus-strand locations; otherwise
	 * the sequence is returned as fetched.
	 */
	public String attemptToFetchSequence(SequenceDirection sequenceDirection) {
		String seq;
		try {
			seq = DatabaseFetcher.getInstance().location_GET_DNA_SEQUENCE(this);
			if (sequenceDirection == SequenceDirection.minusStrand || 
					(sequenceDirection == SequenceDirection.locationDirection && !isPlusStrand())) {
				seq = SequenceUtilities.reverseComplement(seq);
			}
			return seq;
		} catch (SQLException e) {
			return null;
		}
	}
	
			
	// e.g. Chr1: 1,000-5,000 [+] (4,001bp)
	public String toDetailedString() {
		StringBuffer sb = new StringBuffer();
		sb.append(sequence.getName());
		sb.append(": ");
		// NumberFormat uses the default locale, so digit grouping varies by locale; toString()
		// prints raw integers for a locale-independent form.
		sb.append(NumberFormat.getInstance().format(getMin()));
		sb.append("-");
		sb.append(NumberFormat.getInstance().format(getMax()));		
		if (isPlusStrand) {
			sb.append(" [+]");
		}
		else {
			sb.append(" [-]");
		}
		sb.append(" (");
		sb.append(NumberFormat.getInstance().format(getLength()));
		sb.append("bp)");
		return sb.toString();
	}
	
	// e.g. Chr1: 1,000-5,000 [+]
	public String toDetailedNoLengthString() {
		StringBuffer sb = new StringBuffer();
		sb.append(sequence.getName());
		sb.append(": ");
		sb.append(NumberFormat.getInstance().format(getMin()));
		sb.append("-");
		sb.append(NumberFormat.getInstance().format(getMax()));		
		if (isPlusStrand) {
			sb.append(" [+]");
		}
		else {
			sb.append(" [-]");
		}
		return sb.toString();
	}
	
	// Note no reference to sequence here.  Just use location on a sequence.
	public String toNoSeqString() {
		StringBuffer sb = new StringBuffer();
		sb.append(NumberFormat.getInstance().format(getMin()));
		sb.append(" - ");
		sb.append(NumberFormat.getInstance().format(getMax()));		
		sb.append(" (");
		sb.append(NumberFormat.getInstance().format(getLength()));
		sb.append("bp)");
		return sb.toString();
	}
	
	public String toNoSeqNoLengthWithStrandString() {
		StringBuffer sb = new StringBuffer();
		sb.append(NumberFormat.getInstance().format(getMin()));
		sb.append(" - ");
		sb.append(NumberFormat.getInstance().format(getMax()));		
		if (isPlusStrand) {
			sb.append(" [+]");
		}
		else {
			sb.append(" [-]");
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(sequence.getName());
		sb.append(":");
		sb.append(getMin());
		sb.append("-");
		sb.append(getMax());
		if (isPlusStrand) {
			sb.append(" [+]");
		}
		else {
			sb.append(" [-]");
		}
		return sb.toString();
	}
	
	/**
	 * e.g. 1-4 gives 2.5 here and 2 from getMidpointRoundDown().
	 */
	public double getMidpointAsDouble() {
		return (getMin()+getMax()) / 2.0;
	}
	
	public int getMidpointRoundDown() {
		return (getMin()+getMax()) / 2;
	}
	
	/**
	 * Sequence is compared by reference, and UNIQUE_ID is ignored.
	 */
	public boolean sameAs(Location location) {
		return (
				getMin() == location.getMin() && 
				getMax() == location.getMax() &&
				isPlusStrand() == location.isPlusStrand() &&
				sequence == location.getSequence());
	}
	
	public boolean containsCoordinate(int coordinate) {
		return (getMin() <= coordinate && getMax() >= coordinate);
	}
	
	/**
	 * Criteria not listed here return false.
	 */
	public boolean containsLocationIgnoreStrand(Location loc, LocationOverlapCriterion criterion) {
		switch (criterion) {
			case AnyOverlap: return containsAnyOverlapIgnoreStrand(loc);
			case ContainsMidpoint: return midpointOverlapsIgnoreStrand(loc);
			case FullyContained: return fullyOverlapsIgnoreStrand(loc);
			default: return false;
		}
	}
	
	// a location is fully contained if it's completely inside the bounds of a second location
	private boolean fullyOverlapsIgnoreStrand(Location loc) {
		if (loc.getSequence() != sequence) {return false;}
		return (containsCoordinate(loc.getMin()) && containsCoordinate(loc.getMax()));
	}

	// a location's midpoint is contained if the midpoint lies somewhere in the bounds of a second location
	private boolean midpointOverlapsIgnoreStrand(Location loc) {
		if (loc.getSequence() != sequence) {return false;}
		// Uses loc's midpoint rounded down, so for 1-4 the point tested is 2.
		return containsCoordinate(loc.getMidpointRoundDown());
	}

	/*
	 * Careful: strand is being ignored for this operation!
	 * e.g. if this location is on + and loc is on -, there will still be overlap
	 * (must be handled externally)
	 */
	private boolean containsAnyOverlapIgnoreStrand(Location loc) {
		if (loc.getSequence() != sequence) {return false;}
		return containsAnyOverlapIgnoreStrandAndSequence(this, loc);
	}

	/*
	 * Static utility method
	 * Careful: strand and sequence are being ignored for this operation!
	 * (must be handled externally)
	 */
	public static boolean containsAnyOverlapIgnoreStrandAndSequence(Location loc1, Location loc2) {
		// Inclusive ends, so 1-10 and 10-20 overlap on base 10.
		return loc2.getMax() >= loc1.getMin() && loc2.getMin() <= loc1.getMax();
	}
		
	/**
	 * Tab-separated columns in the same order as getHeaderForFileEntry().
	 */
	public static String getSeqNameMinMaxStrandForFileEntry(Location loc) {
		StringBuilder sb = new StringBuilder();
		sb.append(loc.getSequence().getName());
		sb.append("\t" + loc.getMin());
		sb.append("\t" + loc.getMax());
		sb.append("\t"); sb.append(loc.getStrand());
		return sb.toString();
	}
	
	public static String getHeaderForFileEntry() {
		return StaticSettings.HEADER_SEQUENCE + "\t" + StaticSettings.HEADER_START + "\t" + StaticSettings.HEADER_END + "\t" + StaticSettings.HEADER_STRAND;
	}
	
	public static Location getReverseLocation(Location location) {
		// Same coordinates with the strand flipped; the id resets to DEFAULT_ID.
		return new Location(location.getMin(), location.getMax(), !location.isPlusStrand, location.getSequence());
	}
	
	/**
	 * Returns a 1bp location. FivePrime/ThreePrime follow the strand; MinX/MaxX do not; Midpoint
	 * rounds down.
	 */
	public static Location getAnchorPoint(Location location, AnchorPoint anchor) {
		switch(anchor) {
			case Midpoint: return new Location(location.getMidpointRoundDown(), location.getMidpointRoundDown(), location.isPlusStrand(), location.getSequence());
			case FivePrime: return new Location(location.getStart(), location.getStart(), location.isPlusStrand(), location.getSequence());
			case ThreePrime: return new Location(location.getEnd(), location.getEnd(), location.isPlusStrand(), location.getSequence());
			case MaxX: return new Location(location.getMax(), location.getMax(), location.isPlusStrand(), location.getSequence());
			case MinX: return new Location(location.getMin(), location.getMin(), location.isPlusStrand(), location.getSequence());
		}
		throw new IllegalArgumentException("Anchor not supported: " + anchor);
	}
	
	

	public boolean isFullyWithinSequence() {
		// A location partly overhanging an edge is neither fully within nor fully outside.
		return getMin() >= 1	&& getMax() <= getSequence().getLength();
	}
	
	public boolean isFullyOutsideSequence() {
		return getMax() < 1 || getMin() > getSequence().getLength();
	}
	
	/*
	 * Corrects location to fit sequence bounds, returns null if location lies entirely out of sequence bounds
	 */
	public static Location truncateToFitSequenceBoundsOrNullIfFullyOutside(Location loc) {
		// This check must come first: clamping a fully outside location would give min > max, e.g.
		// -5 to 0 would become 1 to 0.
		if (loc.isFullyOutsideSequence()) {
			return null;
		}
		else {
			return new Location(
					Math.max(1, loc.getMin()), 
					Math.min(loc.getMax(), loc.getSequence().getLength()), 
					loc.isPlusStrand(), loc.getSequence());
		}
	}
	
	/**
	 * Clamped to [1, sequence length], so the result can be shorter than requested.
	 */
	public static Location expandFlanks(Location location, int numBasesPerSide) {
		return new Location(
				Math.max(1, location.getMin()-numBasesPerSide), 
				Math.min(location.getSequence().getLength(), location.getMax()+numBasesPerSide), 
				location.isPlusStrand, 
				location.getSequence());
	}
	
	public static Location expandFlanks(Location location, int leftSide, int rightSide) {
		return new Location(
				Math.max(1, location.getMin()-leftSide), 
				Math.min(location.getSequence().getLength(), location.getMax()+rightSide), 
				location.isPlusStrand, 
				location.getSequence());
	}
	
	/**
	 * With allowExtensionOffEdges, coordinates may go below 1 or past the sequence length.
	 */
	public static Location expandFlanks(Location location, int leftSide, int rightSide, boolean allowExtensionOffEdges) {
		if (!allowExtensionOffEdges) {
			return expandFlanks(location, leftSide, rightSide);
		}
		else {
			return new Location(
					location.getMin()-leftSide, 
					location.getMax()+rightSide, 
					location.isPlusStrand, 
					location.getSequence());
		}
	}
	
	/**
	 * Null if the sequences differ or the ranges are disjoint; the result is always on the plus
	 * strand.
	 */
	public static Location getOverlapIgnoreStrandNullIfNone(Location loc1, Location loc2) {
		if (loc1.getSequence() != loc2.getSequence()) {return null;}
		int min = Math.max(loc1.getMin(), loc2.getMin());
		int max = Math.min(loc1.getMax(), loc2.getMax());
		if (min > max) {return null;}
		return new Location(min, max, true, loc1.getSequence());
	}
	

	/*
	 * boolean extendOtherSideIfOneIsTruncated is whether the other side should be extended
	 * to meet the desiredSize
	 * true => make the location as big as possible as big as desiredSize
	 * false => allow the location to be smaller than desiredSize (if overrunning either edge of Sequence)
	 *     (will always return a Location centered around the midpoint)
	 */
	public static Location getSizeCenteredAroundMidpointOnPlusStrand(Location location, int desiredSize, boolean extendOtherSideIfOneIsTruncated) {
		// Flanks: desiredSize 5 gives 2 left and 3 right, so the window is midpoint-2..midpoint+2;
		// desiredSize 4 gives 2 and 2, so it is midpoint-2..midpoint+1.
		boolean nonIntegerDesiredSizeMidpoint = (desiredSize % 2 != 0);
		int left_flank = desiredSize / 2;
		int right_flank = (nonIntegerDesiredSizeMidpoint) ? left_flank + 1 : left_flank;
		boolean nonIntegerLocationMidpoint = (location.getMin() + location.getMax()) % 2 != 0;
		int midpoint = location.getMidpointRoundDown();
		// With an even size and a half-integer true midpoint, rounding up re-centres the window.
		// E.g. 10-19 (midpoint 14.5) with size 4 gives 13-16, whose own midpoint is 14.5.
		if (nonIntegerLocationMidpoint && !nonIntegerDesiredSizeMidpoint) {
			midpoint++;
		}
		int lowPoint;
		int highPoint;
		if (!extendOtherSideIfOneIsTruncated) {
			lowPoint = Math.max(1, midpoint - left_flank);
			highPoint = Math.min(location.getSequence().getLength(), midpoint + right_flank - 1);
		}
		else {
			lowPoint = midpoint - left_flank;
			highPoint = midpoint + right_flank - 1;
			// The window is moved to start at 1 and widened rightward, but it still cannot pass
			// the sequence end.
			if (lowPoint < 1) {
				lowPoint = 1;
				highPoint = Math.min(location.getSequence().getLength(), lowPoint + desiredSize - 1);
			}
			else if (highPoint > location.getSequence().getLength()) {
				highPoint = location.getSequence().getLength();
				lowPoint = Math.max(1, highPoint - desiredSize + 1);
			}
		}
		// Always returned on the plus strand with DEFAULT_ID.
		return new Location(lowPoint, highPoint, true, location.getSequence());
	}
	
	
	/*
	 * boolean extendOneFlankToReachMaxWidthIfTheOtherHitsTheEdge tells us what to do if the
	 * first pass leads to a sizeOfLocationToReturn smaller than maxWidth.
	 * true  = extend the other flank
	 * false = return this smaller sized location
	 */
	public static Location getSubLocation(Location location, int subLocationCenteringPoint, int maxWidth, 
			boolean extendOneFlankToReachMaxWidthIfTheOtherHitsTheEdge) {
		// Even maxWidth 6 spans point-2..point+3; odd 5 spans point-2..point+2. Clamping is to the
		// given location, not to the sequence.
		int rFlank = maxWidth / 2;
		int lFlank = (maxWidth % 2 == 0) ? rFlank - 1 : rFlank;
		Location loc = new Location(
				Math.max(location.getMin(), subLocationCenteringPoint-lFlank),
				Math.min(location.getMax(), subLocationCenteringPoint+rFlank),
				location.isPlusStrand(),
				location.getSequence());
		// Extends rightward if the right edge was not clamped, otherwise leftward. If both edges
		// were clamped, the location is shorter than maxWidth and is returned unchanged.
		if (extendOneFlankToReachMaxWidthIfTheOtherHitsTheEdge && loc.getLength() != maxWidth) {
			if (loc.getMax() != location.getMax()) {
				loc = new Location(
						loc.getMin(),
						Math.min(location.getMax(), loc.getMin()+maxWidth-1),
						loc.isPlusStrand(),
						location.getSequence());
			}
			else if (loc.getMin() != location.getMin()) {
				loc = new Location(
						Math.max(location.getMin(), loc.getMax()-maxWidth+1),
						loc.getMax(),
						loc.isPlusStrand(),
						location.getSequence());
			}
		}
		return loc;
	}
	
	/*
	 * Similar to version above, but
	 * (a) shrinks both flanks equally instead of
	 * taking the subLocation outside of the bounds of the location,
	 * and 
	 * (b) does NOT allow you to re-center the location somewhere else
	 */
	public static Location getCenteredSubLocation(Location location, int subLocationCenteringPoint, int maxWidth) {
		// first calculate how much we would be extending out of the bounds of the current location
		int rFlank = maxWidth / 2;
		int lFlank = (maxWidth % 2 == 0) ? rFlank - 1 : rFlank;
		int proposedMinCoordinate = subLocationCenteringPoint-lFlank;
		int proposedMaxCoordinate = subLocationCenteringPoint+rFlank;
		// e.g. location 10-20, point 11, maxWidth 6: proposed 9..14, overrun 1 on the left. Both
		// flanks shrink by 1, giving 10..13, which stays centred on 11.
		int minOverrun = Math.max(0, location.getMin() - proposedMinCoordinate);
		int maxOverrun = Math.max(0, proposedMaxCoordinate - location.getMax());
		int biggestOverrun = Math.max(minOverrun, maxOverrun);
		
		rFlank = Math.max(0, rFlank - biggestOverrun);
		lFlank = Math.max(0, lFlank - biggestOverrun);
		Location loc = new Location(
				Math.max(location.getMin(), subLocationCenteringPoint-lFlank),
				Math.min(location.getMax(), subLocationCenteringPoint+rFlank),
				location.isPlusStrand(),
				location.getSequence());
		return loc;
	}
	
	/**
	 * Consecutive non-overlapping chunks; the last one may be shorter, e.g. 1-10 with size 4 gives
	 * 1-4, 5-8, 9-10. chunkSize must be at least 1 for the loop to advance.
	 */
	public static List<Location> splitIntoChunks(Location loc, int chunkSize) {
		List<Location> locs = new ArrayList<Location>();
		int currentStart = loc.getMin();
		int end = 0;
		while(currentStart <= loc.getMax()) {
			end = Math.min(loc.getMax(), currentStart+chunkSize-1);
			locs.add(new Location(currentStart, end, loc.isPlusStrand(), loc.getSequence()));
			currentStart = end+1;
		}
		return locs;
	}
	
	/*
	 * Supply a Location and the amount to shift per block
	 * to obtain locations to scan, some of which will overlap --
	 * e.g. 1000bp sequence, 6bp window size, 5bp chunk start increment.  
	 * This will give chunks 1-10, 6-15, 11-20 etc.
	 */
	public static List<Location> splitLocationForScan(Location loc, int chunkStartIncrement, int windowSize) {
		// Each chunk spans chunkStartIncrement+windowSize-1 bases, so neighbours overlap by
		// windowSize-1 and every window starting in a chunk's first chunkStartIncrement bases fits
		// inside that chunk. Chunks are always on the plus strand.
		List<Location> locs = new ArrayList<Location>();
		Location chunk = null;
		int numChunksProcessed = 0;
		int lastEnd = 0;
		while (lastEnd < loc.getMax()) {
			int start = loc.getMin() + (chunkStartIncrement * numChunksProcessed);
			int end = Math.min(loc.getMax(), start+chunkStartIncrement+windowSize-2);
			chunk = new Location(start, end, true, loc.getSequence());
			locs.add(chunk);
			lastEnd = end;
			numChunksProcessed++;
		}
		return locs;
	}
	
	public static void sortByUniqueID(List<Location> locs, final boolean ascending) {
		final int BEFORE = -1;
		final int AFTER = 1;
		Collections.sort(locs, new Comparator<Location>() {
		@Override
		public int compare(Location loc1, Location loc2)
			{
				int w1 = loc1.getUNIQUE_ID();
				int w2 = loc2.getUNIQUE_ID();
				if (w1 > w2) {
					if (ascending) {return AFTER;} else {return BEFORE;}
				}
				else if (w1 < w2) {
					if (ascending) {return BEFORE;} else {return AFTER;}
				}
				else {
					// Equal ids fall back to compareTo, which ignores ids, so the order is
					// deterministic.
					return loc1.compareTo(loc2);
				}
			}
		});
	}
	
	
	public static void sortByMidpoint(List<Location> locs, final boolean ascending) {
		final int BEFORE = -1;
		final int AFTER = 1;
		Collections.sort(locs, new Comparator<Location>() {
		@Override
		public int compare(Location loc1, Location loc2)
			{
				int w1 = loc1.getMidpointRoundDown();
				int w2 = loc2.getMidpointRoundDown();
				if (w1 > w2) {
					if (ascending) {return AFTER;} else {return BEFORE;}
				}
				else if (w1 < w2) {
					if (ascending) {return BEFORE;} else {return AFTER;}
				}
				// Equal rounded midpoints can still differ by a half, e.g. 1-4 (2.5) and 2-2 (2).
				double midpointDiff = loc1.getMidpointAsDouble() - loc2.getMidpointAsDouble();
				if (midpointDiff > 0.001 ) {
					if (ascending) {return AFTER;} else {return BEFORE;}
				}
				else if (midpointDiff < -0.001 ) {
					if (ascending) {return BEFORE;} else {return AFTER;}
				}
				else {
					return loc1.compareTo(loc2);
				}
			}
		});
	}
	
	public static void sortBySize(List<Location> locs, final boolean ascending) {
		final int BEFORE = -1;
		final int AFTER = 1;
		Collections.sort(locs, new Comparator<Location>() {
		@Override
		public int compare(Location loc1, Location loc2)
			{
				int w1 = loc1.getLength();
				int w2 = loc2.getLength();
				if (w1 > w2) {
					if (ascending) {return AFTER;} else {return BEFORE;}
				}
				else if (w1 < w2) {
					if (ascending) {return BEFORE;} else {return AFTER;}
				}
				else {
					return loc1.compareTo(loc2);
				}
			}
		});
	}
	
	/*
	 * For sorting by a value along with a Location.  The list
	 * returned will contain Location + Integer objects
	 */
	public static List<Object[]> sortByValue(List<Location> locs, final Integer[] vals, final boolean ascending) {
		final int BEFORE = -1;
		final int AFTER = 1;
		// vals must have at least locs.size() entries, matched by position. The result is a new
		// list and locs is not reordered.
		List<Object[]> locVals = new ArrayList<Object[]>(locs.size());
		int i = 0;
		for (Location loc : locs) {
			locVals.add(new Object[]{loc, vals[i]});
			i++;
		}

		Collections.sort(locVals, new Comparator<Object[]>() {
		@Override
		public int compare(Object[] obj1, Object[] obj2)
			{
		        Integer val1 = (Integer) obj1[1];
		        Integer val2 = (Integer) obj2[1];
		        // Null values sort last in both ascending and descending order.
		        if (val1 == null && val2 != null) {
		        	return AFTER;
		        }
		        else if (val1 != null && val2 == null) {
		        	return BEFORE;
		        }
		        else if (val1 != null && val2 != null) {
			        if (val1.intValue() != val2.intValue()) {
			            if (val1 < val2) {
			                if (ascending) {return BEFORE;} else {return AFTER;}
			            } else {
			                if (ascending) {return AFTER;} else {return BEFORE;}
			            }
			        }
		        }
		        // reasonably valid assumption that the objects are Locations
		        Location loc1 = (Location)obj1[0];
		        Location loc2 = (Location)obj2[0];
		        return loc1.compareTo(loc2);
			}
		});
		
		return locVals;
	}
	
	/*
	 * For sorting by a value along with a Location.
	 * The list returned will contain Location + Double objects
	 */
	public static List<Object[]> sortByValue(List<Location> locs, final double[] vals, final boolean ascending) {
		final int BEFORE = -1;
		final int AFTER = 1;
		List<Object[]> locVals = new ArrayList<Object[]>(locs.size());
		int i = 0;
		for (Location loc : locs) {
			locVals.add(new Object[]{loc, new Double(vals[i])});
			i++;
		}

		Collections.sort(locVals, new Comparator<Object[]>() {
		@Override
		public int compare(Object[] obj1, Object[] obj2)
			{
		        Double val1 = (Double) obj1[1];
		        Double val2 = (Double) obj2[1];
		        // NaN sorts last in both directions; values come from a primitive array, so they
		        // are never null.
		        if (Double.isNaN(val1) && !Double.isNaN(val2)) {
		        	return AFTER;
		        }
		        else if (!Double.isNaN(val1) && Double.isNaN(val2)) {
		        	return BEFORE;
		        }
		        else if (!Double.isNaN(val1) && !Double.isNaN(val2)) {
			        if (val1.doubleValue() != val2.doubleValue()) {
			            if (val1 < val2) {
			                if (ascending) {return BEFORE;} else {return AFTER;}
			            } else {
			                if (ascending) {return AFTER;} else {return BEFORE;}
			            }
			        }
		        }
		        // reasonably valid assumption that the objects are Locations
		        Location loc1 = (Location)obj1[0];
		        Location loc2 = (Location)obj2[0];
		        return loc1.compareTo(loc2);
			}
		});
		
		return locVals;
	}
	
	/*
	 * comparisons performed according to the following:
	 * 1. if SequenceSets differ, return the comparison of the SequenceSets
	 * 2. if Sequences differ, return the comparison of their names
	 * 3. if mins differ, return the compare operation on mins
	 * 4. if maxes differ, return the compare operation on maxes
	 * 5. if strand differs, return PLUS before MINUS
	 * 6. if it made it this far then everything is equal, so return 0
	 */
	@Override
	public int compareTo(Location cl) {
		// Sequences and SequenceSets are compared by reference before names or coordinates.
		// UNIQUE_ID takes no part in ordering.
		if (getSequence() != cl.getSequence()) {
			if (getSequenceSet() != cl.getSequenceSet()) {return getSequenceSet().compareTo(cl.getSequenceSet());}
			else {return getSequence().getName().compareTo(cl.getSequence().getName());}
		}
		if (getMin() != cl.getMin()) {
			int min2 = cl.getMin();
			if (minX < min2) {
				return -1;
			}
			else if (minX > min2) {
				return 1;
			}
			else {	// shouldn't ever get here
				return 0;
			}
		}
		else if (getMax() != cl.getMax()) {
			int max2 = cl.getMax();
			if (maxX < max2) {
				return -1;
			}
			else if (maxX > max2) {
				return 1;
			}
			else { // shouldn't ever get here
				return 0;
			}
		}
		else if (isPlusStrand() != cl.isPlusStrand()) {
			if (isPlusStrand() && !cl.isPlusStrand()) {
				return -1;
			}
			else {
				return 1;
			}
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Fixed 1-1,000 plus-strand location on Sequence.getDummy().
	 */
	public static Location getDummy() {
		return new Location(1, 1000, true, Sequence.getDummy());
	}
}
