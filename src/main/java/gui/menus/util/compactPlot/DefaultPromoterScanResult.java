/*
 * Holds one promoter scan: a name, the scanned location and the motif matches found in it. The
 * match list is copied on the way in and on the way out, so outside changes to a list do not reach
 * the stored one. The best match score is computed once and cached, and a static helper orders
 * results by that score, highest first, with names breaking ties.
 */
package gui.menus.util.compactPlot;

import annotations.location.Location;
import annotations.motifs.MotifMatchLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simple implementation
 */
public class DefaultPromoterScanResult implements PromoterScanResult {
	private Double maxScore = null;
	private final String name;
	private final List<MotifMatchLocation> matches;
	private final Location scannedLocation;

	public DefaultPromoterScanResult(String name, List<MotifMatchLocation> matches, Location scannedLocation) {
		this.name = name;
		this.matches = new ArrayList<MotifMatchLocation>(matches);
		this.scannedLocation = scannedLocation;
	}


	@Override
	public Location getLocation() {
		return scannedLocation;
	}

	@Override
	public List<MotifMatchLocation> getMatches() {
		return new ArrayList<MotifMatchLocation>(matches);
	}

	@Override
	public int getMidpointDistanceFromEnd(Location loc) {
//		can't compare locations from different sequences
		if (loc.getSequence() != scannedLocation.getSequence()) {
			return Integer.MAX_VALUE;
		}

		// Distance is measured back from the scanned end along the strand. On the plus strand, end
		// 1000 and midpoint 950 give 50; on the minus strand, end 200 and midpoint 250 also give
		// 50.
		if (scannedLocation.isPlusStrand()) {
			return scannedLocation.getEnd() - loc.getMidpointRoundDown();
		} else {
			return loc.getMidpointRoundDown() - scannedLocation.getEnd();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public double getMaxScoringMotifMatch() {
		if (maxScore != null) {
			return maxScore;
		}

		// An empty match list yields NEGATIVE_INFINITY, which is cached too. A NaN value never
		// passes the > test, so it is skipped.
		double score = Double.NEGATIVE_INFINITY;
		for (MotifMatchLocation mml : matches) {
			if (mml.getValue() > score) {
				score = mml.getValue();
			}
		}
		maxScore = score;
		return maxScore;
	}

	public static void sortByDescendingScore(List<PromoterScanResult> scanResults) {
		Collections.sort(scanResults, new Comparator<PromoterScanResult>() {
			@Override
			public int compare(PromoterScanResult o1, PromoterScanResult o2) {
				double s1 = o1.getMaxScoringMotifMatch();
				double s2 = o2.getMaxScoringMotifMatch();

				// Infinities are handled before any subtraction, since infinity minus infinity is
				// NaN. A NaN paired with an infinity falls through to the NaN rules below.
				if ((Double.isInfinite(s1) || Double.isInfinite(s2)) && !Double.isNaN(s1) && !Double.isNaN(s2)) {
					if (s1 > s2) {
						return -1;
					} else if (s2 > s1) {
						return 1;
					} else {
						return o1.getName().compareTo(o2.getName());
					}
				}

				// NaN scores sort after every number.
				if (Double.isNaN(s1) && Double.isNaN(s2)) {
//					no difference
					return o1.getName().compareTo(o2.getName());
				} else if (Double.isNaN(s1)) {
					return 1;
				} else if (Double.isNaN(s2)) {
					return -1;
				}

				// Scores within 1e-7 of each other count as equal and fall back to name order; for
				// example, 2.00000005 and 2.0 are ordered by name.
				if (s1 - s2 > 0.0000001) {
					return -1;
				} else if (s1 - s2 < -0.0000001) {
					return 1;
				} else {
					return o1.getName().compareTo(o2.getName());
				}
			}
		});
	}
}
