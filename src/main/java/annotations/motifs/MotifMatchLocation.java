/*
 * Pairs a scored location with the motif that produced the score, and sorts lists of such matches
 * by score in either direction. Scores within 1e-07 of each other count as tied, and ties and
 * pairs of NaN scores fall back to the locations' own ordering.
 */
package annotations.motifs;

import annotations.location.Location;
import annotations.location.ValuedLocation;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Location with an associated motif score.
 *
 */
public class MotifMatchLocation extends ValuedLocation {
	private final ScorableSeq motif;

	public MotifMatchLocation(Location loc, double score, ScorableSeq motif) {
		super(loc, score);
		this.motif = motif;
	}

	/**
	 * The score is taken from the given valued location, so no separate score argument is needed.
	 */
	public MotifMatchLocation(ValuedLocation loc, ScorableSeq motif) {
		super(loc, loc.getValue());
		this.motif = motif;
	}

	public ScorableSeq getMotif() {
		return motif;
	}

	public static void sortByScore(List<MotifMatchLocation> locs, final boolean ascending) {
		Collections.sort(locs, new Comparator<MotifMatchLocation>() {
			@Override
			public int compare(MotifMatchLocation loc1, MotifMatchLocation loc2) {
				double s1 = loc1.getValue();
				double s2 = loc2.getValue();
				if (ascending) {
					// Ascending order puts NaN scores first; descending order puts them last.
					if (Double.isNaN(s1) && Double.isNaN(s2))
						return loc1.compareTo(loc2);
					else if (Double.isNaN(s1))
						return -1;
					else if (Double.isNaN(s2))
						return 1;
					// Example: 0.5 and 0.50000005 differ by less than 1e-07, so they tie; in
					// ascending mode the location order is then applied in reverse, comparing loc2
					// against loc1.
					if (s1 - s2 > 1e-07)
						return 1;
					else if (s1 - s2 < -1e-07)
						return -1;
					else
						return loc2.compareTo(loc1);
				} else {
					if (Double.isNaN(s1) && Double.isNaN(s2))
						return loc1.compareTo(loc2);
					else if (Double.isNaN(s1))
						return 1;
					else if (Double.isNaN(s2))
						return -1;
					if (s1 - s2 > 1e-07)
						return -1;
					else if (s1 - s2 < -1e-07)
						return 1;
					else
						return loc1.compareTo(loc2);
				}
			}			
		});
	}
}
