/*
 * Attaches a fixed double to a Location, prints it after the detailed coordinate string, and sorts
 * lists of these locations in place by midpoint; the value itself plays no part in that ordering.
 */
package annotations.location;

import annotations.Sequence;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ValuedLocation extends Location {
	private final double val;
	
	/**
	 * Copies ID, coordinates, strand and sequence from loc, so the new object compares equal to
	 * loc under compareTo.
	 */
	public ValuedLocation(Location loc, double val) {
		super(loc.getUNIQUE_ID(), loc.getMin(), loc.getMax(), loc.isPlusStrand(), loc.getSequence());
		this.val = val;
	}
	
	public ValuedLocation(int UNIQUE_ID, int minX, int maxX, boolean isPlusStrand, Sequence seq, double val) {
		super(UNIQUE_ID, minX, maxX, isPlusStrand, seq);
		this.val = val;
	}
	
	public ValuedLocation(int minX, int maxX, boolean isPlusStrand, Sequence seq, double val) {
		super(minX, maxX, isPlusStrand, seq);
		this.val = val;
	}
	
	public double getValue() {
		return val;
	}

	/**
	 * A plus-strand Chr1 location 1000-5000 with value 2.5 gives "Chr1: 1,000-5,000 [+] (4,001bp)
	 * --> 2.5", with grouping set by the default locale.
	 */
	public String toValueString() {
		return toDetailedString() + " --> " + val;
	}
	
	public static void sortValLocByMidpoint(List<ValuedLocation> locs, final boolean ascending) {
		final int BEFORE = -1;
		final int AFTER = 1;
		Collections.sort(locs, new Comparator<ValuedLocation>() {
		@Override
		public int compare(ValuedLocation loc1, ValuedLocation loc2)
			{
				int w1 = loc1.getMidpointRoundDown();
				int w2 = loc2.getMidpointRoundDown();
				if (w1 > w2) {
					if (ascending) {return AFTER;} else {return BEFORE;}
				}
				else if (w1 < w2) {
					if (ascending) {return BEFORE;} else {return AFTER;}
				}
				// Integer midpoints tie when the coordinate sums differ by one, e.g. 10+13 and
				// 10+12 both give 11; the doubles 11.5 and 11.0 then break the tie.
				double midpointDiff = loc1.getMidpointAsDouble() - loc2.getMidpointAsDouble();
				if (midpointDiff > 0.001 ) {
					if (ascending) {return AFTER;} else {return BEFORE;}
				}
				else if (midpointDiff < -0.001 ) {
					if (ascending) {return BEFORE;} else {return AFTER;}
				}
				else {
					// Midpoints within 0.001 count as equal, so order falls to sequence, min, max
					// and strand.
					return loc1.compareTo(loc2);
				}
			}
		});
	}
}
