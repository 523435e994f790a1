/*
 * Finds genes near a genomic Location, measures how far each is, and labels each as overlapping,
 * upstream or downstream. Gene and location are each reduced to a {low, high} span chosen by the
 * configured calculation points. getDistance returns 0 on overlap whenever either side is a full
 * span, and otherwise the smallest gap between span ends. Both scoring methods walk a gene list
 * sorted by minimum coordinate and stop early once genes are out of range. They collect candidates
 * in BoundedValueListKeepsTies lists capped by the config, then trim results with
 * distance-beyond-closest and per-strand or per-side rules.
 */
package utilities;

import annotations.enums.RelativePosition;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeneProximityCalculator {
	private final GeneProximityConfig config;
	/**
	 * True when either side is a full span, so a point can fall inside it and count as distance 0;
	 * with two points, zero comes only from equal coordinates.
	 */
	private final boolean checkOverlap;
	
	public GeneProximityCalculator(GeneProximityConfig config) {
		this.config = config;
		this.checkOverlap = config.getGeneCalcPoint() == GeneProximityConfig.GeneCalculationPoint.FullGene ||
				config.getLocCalcPoint() == GeneProximityConfig.LocationCalculationPoint.FullLocation;
	}
	/**
	 * Returns {low, high}. Point modes repeat one coordinate so getDistance can treat every mode
	 * as a span. Returns null under StartCodon when there is no primary isoform or it has no CDS
	 * location.
	 */
	private int[] getGeneMeasurementCoordinates(GeneAnno gene) {
		GeneProximityConfig.GeneCalculationPoint gcp = config.getGeneCalcPoint();
		switch(gcp) {
			case FullGene:
				return new int[] {gene.getMin(), gene.getMax()};
			case LocationStart:
				return new int[] {gene.getStart(), gene.getStart()};
			case StartCodon:
				Location cds = gene.getPrimaryIsoform() == null ? null : gene.getPrimaryIsoform().getOptionalCdsLocation();
				if (cds == null) {
					return null;
				}
				return new int[] {cds.getStart(), cds.getStart()};
			case Midpoint:
				return new int[] {gene.getMidpointRoundDown(), gene.getMidpointRoundDown()};
			default:
				return null;
		}
	}
	
	/**
	 * Location counterpart of the gene method; each mode yields a {low, high} pair, and point
	 * modes repeat one coordinate.
	 */
	private int[] getLocationMeasurementCoordinates(Location loc) {
		GeneProximityConfig.LocationCalculationPoint lcp = config.getLocCalcPoint();
		switch(lcp) {
			case FullLocation:
				return new int[] {loc.getMin(), loc.getMax()};
			case Midpoint:
				return new int[] {loc.getMidpointRoundDown(), loc.getMidpointRoundDown()};
			default:
				return null;
		}
	}
	
	/**
	 * Callers in this class keep only distances up to maxDistanceToSearch, so the
	 * Integer.MAX_VALUE result drops the gene unless that limit is itself Integer.MAX_VALUE.
	 */
	public int getDistance(GeneAnno gene, Location loc) {
		int[] geneD = getGeneMeasurementCoordinates(gene);
		int[] locD  = getLocationMeasurementCoordinates(loc);
		
		//important sanity check
		if (geneD == null) return Integer.MAX_VALUE;
		
		if (checkOverlap) {
			// Gene is a point and the location is a full span: zero when the location contains the
			// gene point.
			if (config.getGeneCalcPoint() != GeneProximityConfig.GeneCalculationPoint.FullGene) {
				if (loc.containsCoordinate(geneD[0])) return 0;
			} else if (config.getLocCalcPoint() != GeneProximityConfig.LocationCalculationPoint.FullLocation) {
				if (gene.containsCoordinate(locD[0])) return 0;
			} else {
				// Both full spans: any overlap counts, regardless of strand or sequence.
				if (Location.containsAnyOverlapIgnoreStrandAndSequence(loc, gene)) return 0;
			}
			
		}
		
		// The smallest of the four end-to-end differences is the gap between disjoint spans; e.g.
		// gene {100,200} and location {250,300} give 150, 100, 50, 200, so 50.
		int d1 = Math.abs(geneD[0] - locD[0]);
		int d2 = Math.abs(geneD[1] - locD[1]);	
		int d3 = Math.abs(geneD[1] - locD[0]);
		int d4 = Math.abs(geneD[0] - locD[1]);
		
		return Math.min(d1,Math.min(d2,Math.min(d3,d4)));
	}
	
	/**
	 * Overlapping genes go to a center list capped at maxNumberGenes, while upstream and
	 * downstream lists each have capacity 1. Overlaps are reported first and then side genes are
	 * added within the remaining rules.
	 */
	private List<ProximityResult> scoreLocationMaxOnePerSide(List<GeneAnno> genesOnSeqMustBeSorted, Location loc) {
		@SuppressWarnings("unchecked")
		BoundedValueListKeepsTies<GeneAnno> listLeft   = new BoundedValueListKeepsTies(1, false);
		@SuppressWarnings("unchecked")
		BoundedValueListKeepsTies<GeneAnno> listCenter = new BoundedValueListKeepsTies(config.getMaxNumberGenes(), false);
		@SuppressWarnings("unchecked")
		BoundedValueListKeepsTies<GeneAnno> listRight  = new BoundedValueListKeepsTies(1, false);
		
		int ttlFound = 0;
		for (GeneAnno g : genesOnSeqMustBeSorted) {
			// Every gene measurement point is at least its min and every location point at most
			// loc max, so distance is at least this gap; the list is sorted by min, so later genes
			// are no closer. E.g. limit 1000, loc max 5000, gene min 6001 stops the loop.
			if (g.getMin() - loc.getMax() > config.getMaxDistanceToSearch()) {
				break;
			}
			int distance = getDistance(g, loc);
			if (distance <= config.getMaxDistanceToSearch()) {
				++ttlFound;
				RelativePosition rp = getRelativePosition(g, loc, distance);
				if (rp == RelativePosition.Overlap) {
					listCenter.offer(g, distance);
				} else if (rp == RelativePosition.Upstream) {
					listLeft.offer(g, distance);
				} else { //downstream
					listRight.offer(g, distance);
				}
			}
		}
		List<ProximityResult> valid = new ArrayList<ProximityResult>();
		// No gene within range yields an empty list.
		if (ttlFound == 0) return valid;
		
		List<Integer> valsLeft = listLeft.getCurrentValuesAsList();
		List<GeneAnno> genesLeft = listLeft.getCurrentContentsAsList();
		List<Integer> valsRight = listRight.getCurrentValuesAsList();
		List<GeneAnno> genesRight = listRight.getCurrentContentsAsList();
		List<Integer> valsCenter = listCenter.getCurrentValuesAsList();
		List<GeneAnno> genesCenter = listCenter.getCurrentContentsAsList();
		
		int ttlAdded = 0;
		for (int i = 0; i < genesCenter.size(); i++) {
			++ttlAdded;
			valid.add(new ProximityResult(RelativePosition.Overlap,genesCenter.get(i),loc,valsCenter.get(i)));
		}
		
		// Side genes are skipped when overlaps already fill maxNumberGenes or neither side holds a
		// gene.
		if (ttlAdded >= config.getMaxNumberGenes() || 
				(genesLeft.isEmpty() && genesRight.isEmpty())) {
			return valid;
		}
		
		// Any overlap makes the reference distance 0; otherwise it is the smaller first distance
		// of the two sides.
		int closest;
		if (!genesCenter.isEmpty()) {
			closest = 0;
		} else {
			int smallestLeft = Integer.MAX_VALUE;
			int smallestRight = Integer.MAX_VALUE;
			if (!valsLeft.isEmpty()) smallestLeft = valsLeft.get(0);
			if (!valsRight.isEmpty()) smallestRight = valsRight.get(0);
			closest = Math.min(smallestLeft,smallestRight);
		}
		
		int maxDistBeyondClosest = config.getMaxDistanceToSearchBeyondClosest();
		// A side is kept only if its first distance is within maxDistanceToSearchBeyondClosest of
		// the reference; e.g. reference 0, limit 500, left 300, right 800 keeps left only.
		boolean keepLeft = !valsLeft.isEmpty() && valsLeft.get(0) - closest <= maxDistBeyondClosest;
		boolean keepRight = !valsRight.isEmpty() && valsRight.get(0) - closest <= maxDistBeyondClosest;
		
		// When both sides qualify and the nearer side fills the remaining slots, the farther side
		// is dropped; equal first distances keep both. E.g. max 2, one overlap, left 100, right
		// 200: 1 + 1 >= 2 drops right.
		if (keepLeft && keepRight) {
			//prune off lower scoring result if not enough room for the second one
			if (valsLeft.get(0) < valsRight.get(0)) { //upstream is closer  . . . remove thing on the other side
				if (ttlAdded + valsLeft.size() >= config.getMaxNumberGenes()) keepRight = false;
			} else if (valsLeft.get(0) > valsRight.get(0)) {
				if (ttlAdded + valsRight.size() >= config.getMaxNumberGenes()) keepLeft = false;
			}
		}
		if (keepLeft) {
			for (int i = 0; i < valsLeft.size(); i++) {
				if (valsLeft.get(i) - closest <= maxDistBeyondClosest) {
					valid.add(new ProximityResult(RelativePosition.Upstream,genesLeft.get(i),loc,valsLeft.get(i)));
				}
			}
		}
		if (keepRight) {
			for (int i = 0; i < valsRight.size(); i++) {
				if (valsRight.get(i) - closest <= maxDistBeyondClosest) {
					valid.add(new ProximityResult(RelativePosition.Downstream,genesRight.get(i),loc,valsRight.get(i)));
				}
			}
		}
		return valid;
	}
	
	
	/**
	 * Upstream and downstream are by coordinate order, not strand: upstream means the gene's high
	 * point lies below the location's low point. Must only be called for genes with non-null
	 * measurement coordinates.
	 */
	private RelativePosition getRelativePosition(GeneAnno gene, Location loc, int distance) {
		if (distance == 0) return RelativePosition.Overlap;
		int[] geneD = getGeneMeasurementCoordinates(gene);
		int[] locD  = getLocationMeasurementCoordinates(loc);
		if (geneD[1] < locD[0]) return RelativePosition.Upstream;
		return RelativePosition.Downstream;
	}
	
	/**
	 * Delegates to the one-per-side mode when configured; otherwise all candidates share one list
	 * capped at maxNumberGenes.
	 */
	public List<ProximityResult> scoreLocation(List<GeneAnno> genesOnSeqMustBeSorted, Location loc) {
		if (config.isDoMaximumOneGenePerSide()) {
			return scoreLocationMaxOnePerSide(genesOnSeqMustBeSorted,loc);
		}
		@SuppressWarnings("unchecked")
		BoundedValueListKeepsTies<GeneAnno> list = new BoundedValueListKeepsTies(config.getMaxNumberGenes(), false);
		for (GeneAnno g : genesOnSeqMustBeSorted) {
			if (g.getMin() - loc.getMax() > config.getMaxDistanceToSearch()) {
				break;
			}
			int distance = getDistance(g, loc);
			if (distance <= config.getMaxDistanceToSearch()) {
				// Keeps a gene only if part of the location lies before its start: below the min
				// of a plus-strand gene or above the max of a minus-strand gene. E.g. plus gene
				// min 1000 keeps location 900–1100 but skips 1000–1100.
				if (config.isPartOfLocationMustBeUpstreamOfGeneStart()) {
					if (g.isPlusStrand() && loc.getMin() >= g.getMin()) continue;		
					if (!g.isPlusStrand() && loc.getMax() <= g.getMax()) continue;
				}
				list.offer(g, distance);
			}
		}
		List<ProximityResult> valid = new ArrayList<ProximityResult>();
		if (list.isEmpty()) return valid;
		
		List<Integer> vals = list.getCurrentValuesAsList();
		List<GeneAnno> genes = list.getCurrentContentsAsList();
		
		List<RelativePosition> relativePositions = new ArrayList<RelativePosition>(vals.size());
		for (int i = 0; i < genes.size(); i++) {
			relativePositions.add(getRelativePosition(genes.get(i),loc,vals.get(i)));
		}
		
		// The first list entry is always reported and serves as the reference; others are kept
		// only within maxDistanceToSearchBeyondClosest of it, e.g. distances 10, 300, 700 with
		// limit 500 keep 10 and 300.
		valid.add(new ProximityResult(relativePositions.get(0),genes.get(0),loc,vals.get(0)));
		int maxDistBeyondClosest = config.getMaxDistanceToSearchBeyondClosest();
		if (vals.size() > 1) {
			for (int i = 1; i < vals.size(); i++) {
				if (vals.get(i) - vals.get(0) <= maxDistBeyondClosest) {
					valid.add(new ProximityResult(relativePositions.get(i),genes.get(i),loc,vals.get(i)));
				}
			}
		}
		
		// Drops a result when an earlier kept result on the same strand is strictly closer, so
		// ties survive; e.g. plus-strand distances 10, 10, 40 lose the 40.
		if (config.isMaxOnePerStrandUnlessEquidistant()) {
			int lastPlus = Integer.MAX_VALUE;
			int lastMinus = Integer.MAX_VALUE;
			for(Iterator<ProximityResult> iter = valid.iterator(); iter.hasNext();) {
				ProximityResult pr = iter.next();
				if (pr.getGene().isPlusStrand()) {
					if (pr.getDistance() > lastPlus) iter.remove();
					else lastPlus = Math.min(lastPlus, pr.getDistance());
				} else {
					if (pr.getDistance() > lastMinus) iter.remove();
					else lastMinus = Math.min(lastMinus, pr.getDistance());
				}
			}
		}
		return valid;
	}
	
	/**
	 * Inner, non-static holder of one scored gene, its location, distance and relative position;
	 * fields are set once in the constructor.
	 */
	public class ProximityResult {
		private final RelativePosition relativePosition;
		private final GeneAnno gene;
		private final Location loc;
		private final int distance;
		public ProximityResult(RelativePosition relativePosition, GeneAnno gene, 
				Location loc, int distance) {
			this.relativePosition = relativePosition;
			this.gene = gene;
			this.loc  = loc;
			this.distance = distance;
		}
		public GeneAnno getGene() {
			return gene;
		}
		public int getDistance() {
			return distance;
		}
		public Location getLoc() {
			return loc;
		}
		public RelativePosition getRelativePosition() {
			return relativePosition;
		}
		
	}
}
