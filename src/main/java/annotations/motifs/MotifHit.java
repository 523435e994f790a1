/*
 * Records one motif match as a motif id, a string value and a location, and orders hits by the
 * location's minimum coordinate and then by its maximum.
 */
package annotations.motifs;

import annotations.location.Location;

public class MotifHit implements Comparable<MotifHit> {
	public int motifID;
	public String val;
	public Location loc;
	

	public MotifHit(int motifID, String val, Location loc) {
		super();
		this.motifID = motifID;
		this.val = val;
		this.loc = loc;
	}

	public Location getLocation() {
		return loc;
	}


	/**
	 * Hits with equal min and max compare as equal even when motif id or value differ, so a sorted
	 * set would keep only one of them.
	 */
	@Override
	public int compareTo(final MotifHit arg0) {
		if (loc.getMin() < arg0.loc.getMin()) {
			return -1;
		} else if (loc.getMin() > arg0.loc.getMin()) {
			return 1;
		} else if (loc.getMax() < arg0.loc.getMax()) {
			return -1;
		} else if (loc.getMax() > arg0.loc.getMax()) {
			return 1;
		} else
			return 0;
	}

}
