/*
 * Pairs a Location with an int sort key and supplies a comparator that orders by that key before
 * falling back to Location's ordering by sequence, coordinates and strand.
 */
package annotations.location;

import annotations.Sequence;

import java.util.Comparator;

public class ResortableLocation extends Location {
	private final int val;
	
	public ResortableLocation(int minX, int maxX, 
			boolean isPlusStrand, Sequence seq,
			int valToResortOn) {
		super(minX, maxX, isPlusStrand, seq);
		this.val = valToResortOn;
	}
	
	/**
	 * Copies the unique ID with the coordinates, unlike the five-argument constructor, which
	 * leaves Location's default ID.
	 */
	public ResortableLocation(Location loc, int valToResortOn) {
		super(loc.getUNIQUE_ID(), loc.getMin(), loc.getMax(), loc.isPlusStrand(), loc.getSequence());
		this.val = valToResortOn;
	}
	
	// sort by the val first, then by the Location
	public static Comparator<ResortableLocation> getComparator() {
		Comparator<ResortableLocation> comp = new Comparator<ResortableLocation>() {
		@Override
		public int compare(ResortableLocation o1, ResortableLocation o2)
			{
				if (o1.val < o2.val) {
					return -1;
				}
				else if (o1.val > o2.val) {
					return 1;
				}
				// Equal keys fall back to compareTo, so two keys of 5 on one sequence order by
				// min, then max, then strand.
				return o1.compareTo(o2);
			}
		};
		return comp;
	}
}
