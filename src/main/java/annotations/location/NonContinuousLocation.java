/*
 * Keeps a set of intervals for each Sequence as a flat int array of alternating starts and
 * exclusive ends, and supports adding, removing, overlap, intersection and coverage queries on
 * them. Incoming Locations are grouped by sequence, sorted, and turned into pairs of getMin() and
 * getMax()+1. Those pairs go through a NonContinuousOperations object, and its union, intersection
 * and difference results replace the stored arrays. getNCO picks that operations object once, from
 * the mergeAdjacentLocations flag, and every later call on the instance uses it. Results become
 * Locations again by subtracting one from each exclusive end, so callers see inclusive maxima.
 */
package annotations.location;

import annotations.Sequence;
import annotations.enums.LocationOverlapCriterion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utilities.NonContinuousData;
import utilities.NonContinuousDataPreserveAdjacent;
import utilities.NonContinuousOperations;

/**
 * Each stored array holds pairs, so index 2k is a start and 2k+1 is one past the end. A Location
 * from 10 to 19 is stored as {10, 20}.
 */
public class NonContinuousLocation {

    // Instance Variables
    private final boolean mergeAdjacentLocations;
    /**
     * Chosen in every constructor from mergeAdjacentLocations, so the flag and this object always
     * agree for the lifetime of the instance.
     */
    private final NonContinuousOperations nco;

    /**
     * Sequences with no intervals may still be present as keys with a zero-length array, for
     * example after removals. isEmpty and the counting methods handle that case.
     */
    private Map<Sequence, int[]> seq2loc;

    /**
     * true selects NonContinuousData and false selects NonContinuousDataPreserveAdjacent. Each
     * call builds a new operations object.
     */
    private static NonContinuousOperations getNCO(boolean mergeAdjacentLocs) {
        if (mergeAdjacentLocs) {
            return new NonContinuousData();
        } else {
            return new NonContinuousDataPreserveAdjacent();
        }
    }

    // Needed for copy
    private NonContinuousLocation(Map<Sequence, int[]> ca2ints, boolean mergeAdjacentLocations) {
        // The given map is stored as is, without copying. getCopy therefore builds fresh arrays
        // before calling this constructor.
        this.mergeAdjacentLocations = mergeAdjacentLocations;
        this.nco = getNCO(mergeAdjacentLocations);
        this.seq2loc = ca2ints;
    }
    
    // Needed for intersection
    private NonContinuousLocation(Sequence seq, int[] orderedIntArray, boolean mergeAdjacentLocations) {
    	this.mergeAdjacentLocations = mergeAdjacentLocations;
    	this.nco = getNCO(mergeAdjacentLocations);
    	this.seq2loc = new HashMap<Sequence, int[]>();
    	this.seq2loc.put(seq, orderedIntArray);
	}
    
    /**
     * Starts with no sequences, so every query returns empty or false until locations are added.
     */
    public NonContinuousLocation(boolean mergeAdjacentLocations) {
        this.mergeAdjacentLocations = mergeAdjacentLocations;
        this.nco = getNCO(mergeAdjacentLocations);
        this.seq2loc = new HashMap<Sequence, int[]>();
    }

    /**
     * Defaults to the merging operations.
     */
    public NonContinuousLocation() {
        this(true);
    }
    
    /**
     * Each list is sorted in place by locationsAsOrderedIntArray, so the caller's lists come back
     * reordered.
     */
    public NonContinuousLocation(boolean mergeAdjacentLocations, Map<Sequence, List<? extends Location>> initMapWithLocationsThatWillGetSorted) {
        this.mergeAdjacentLocations = mergeAdjacentLocations;
        this.nco = getNCO(mergeAdjacentLocations);
        this.seq2loc = new HashMap<Sequence, int[]>();
        for (Sequence seq : initMapWithLocationsThatWillGetSorted.keySet()) {
            this.seq2loc.put(seq, locationsAsOrderedIntArray(initMapWithLocationsThatWillGetSorted.get(seq)));
        }
    }

    /**
     * Same as the flag-taking map constructor, but always in merging mode.
     */
    public NonContinuousLocation(Map<Sequence, List<Location>> initMapWithLocationsThatWillGetSorted) {
        this.mergeAdjacentLocations = true;
        this.nco = getNCO(mergeAdjacentLocations);
        this.seq2loc = new HashMap<Sequence, int[]>();
        for (Sequence seq : initMapWithLocationsThatWillGetSorted.keySet()) {
            this.seq2loc.put(seq, locationsAsOrderedIntArray(initMapWithLocationsThatWillGetSorted.get(seq)));
        }
    }

    /**
     * The list is assumed to lie on seq only. Locations on other sequences would still be stored
     * under seq, because no grouping is done here.
     */
    public NonContinuousLocation(Sequence seq, List<Location> locsOnSeqThatWillGetSorted, boolean mergeAdjacentLocations) {
        this.mergeAdjacentLocations = mergeAdjacentLocations;
        this.nco = getNCO(mergeAdjacentLocations);
        this.seq2loc = new HashMap<Sequence, int[]>();
        this.seq2loc.put(seq, locationsAsOrderedIntArray(locsOnSeqThatWillGetSorted));
    }

    /**
     * Wraps a single location in merging mode.
     */
    public NonContinuousLocation(Location loc) {
        this(loc, true);
    }
    
    /**
     * The single location goes through the same grouping path as a collection, which yields a
     * one-entry map keyed by its sequence.
     */
    public NonContinuousLocation(Location loc, boolean mergeAdjacentLocations) {
        this.mergeAdjacentLocations = mergeAdjacentLocations;
        this.nco = getNCO(mergeAdjacentLocations);
        List<Location> locs = new ArrayList<Location>();
        locs.add(loc);
        Map<Sequence, List<Location>> initMap = getCa2loc(locs);
        this.seq2loc = new HashMap<Sequence, int[]>();
        for (Sequence seq : initMap.keySet()) {
            this.seq2loc.put(seq, locationsAsOrderedIntArray(initMap.get(seq)));
        }
    }

    /**
     * Defaults to merging mode for an arbitrary collection.
     */
    public NonContinuousLocation(Collection<? extends Location> locs) {
    	this(locs, true);
    }
    
    /**
     * Locations may span several sequences. getCa2loc splits them into per-sequence lists before
     * each list is sorted and packed.
     */
    public NonContinuousLocation(Collection<? extends Location> locs, boolean mergeAdjacentLocations) {
        this.mergeAdjacentLocations = mergeAdjacentLocations;
        this.nco = getNCO(mergeAdjacentLocations);
        Map<Sequence, List<Location>> initMap = getCa2loc(locs);
        this.seq2loc = new HashMap<Sequence, int[]>();
        for (Sequence seq : initMap.keySet()) {
            this.seq2loc.put(seq, locationsAsOrderedIntArray(initMap.get(seq)));
        }
    }

    /**
     * Array input goes through the instance overload of getCa2loc, because the static one only
     * accepts collections.
     */
    public NonContinuousLocation(Location[] locs) {
        this.mergeAdjacentLocations = true;
        this.nco = getNCO(mergeAdjacentLocations);
        Map<Sequence, List<Location>> initMap = getCa2loc(locs);
        this.seq2loc = new HashMap<Sequence, int[]>();
        for (Sequence seq : initMap.keySet()) {
            this.seq2loc.put(seq, locationsAsOrderedIntArray(initMap.get(seq)));
        }
    }
    
    /**
     * Strand is dropped: every returned Location is built as plus strand, whichever strand its
     * inputs had.
     */
    public static List<Location> getMergedLocationsAsAllPlusStrand(Collection<Location> locations, boolean mergeAdjacentLocations)  {
        NonContinuousLocation ncl = new NonContinuousLocation(locations, mergeAdjacentLocations);
        return ncl.getOrderedUnidirectionalLocations();
    }
    
    /**
     * When only one strand is wanted, the input is sorted and walked sequence by sequence, and
     * only matching strands are kept. The list is mutated during the call and restored afterwards.
     */
    public static List<Location> getMergedLocationsAsAllPlusStrand(List<Location> locationsThatWillBeSortedAndAltered, boolean includePlus, boolean includeMinus, boolean mergeAdjacentLocations)  {
    	if (includePlus && includeMinus) {
    		return getMergedLocationsAsAllPlusStrand(locationsThatWillBeSortedAndAltered, mergeAdjacentLocations);
    	} else {
    	    NonContinuousLocation ncl = new NonContinuousLocation(mergeAdjacentLocations);
    		// Sorting in place reorders the caller's list. Grouping below relies on equal
    		// sequences being consecutive after this sort.
    		Collections.sort(locationsThatWillBeSortedAndAltered);
    		List<Location> seqLocs = new ArrayList<Location>();
    		// The early return comes before the sentinel is appended, so an empty list is never
    		// modified.
    		if (locationsThatWillBeSortedAndAltered.isEmpty()) return new ArrayList<Location>();
    		Sequence currentSeq = locationsThatWillBeSortedAndAltered.get(0).getSequence();
    		// Trailing null marks the end so the last sequence gets flushed
    		locationsThatWillBeSortedAndAltered.add(null);
    		// The sentinel appended just above makes the final group flush through the same branch
    		// as a sequence change.
    		for (Location l : locationsThatWillBeSortedAndAltered) {
    			// A group ends when the element's sequence object differs from the one being
    			// collected. The collected list is then unioned into ncl before moving on.
    			if (l == null || l.getSequence() != currentSeq) {
    				ncl.addLocations(currentSeq, seqLocs);
    				// Stops at the sentinel before it is dereferenced below.
    				if (l == null) break;
    				currentSeq = l.getSequence();
    				seqLocs.clear();
    			}
    			// If a sequence's group ends up empty, addLocations(seq, list) returns early and
    			// that sequence gets no entry.
    			if (l.isPlusStrand() && includePlus) {
    				seqLocs.add(l);
    			} else if (!l.isPlusStrand() && includeMinus) {
    				seqLocs.add(l);
    			}
    		}
    		// Removes the trailing null added above, leaving the caller's list sorted but
    		// otherwise unchanged in length.
    		locationsThatWillBeSortedAndAltered.remove(locationsThatWillBeSortedAndAltered.size() - 1);
    		return ncl.getOrderedUnidirectionalLocations();
    	}
    }
    
    /**
     * Plus-strand and minus-strand locations are merged separately, so intervals on opposite
     * strands never combine. The result lists all plus-strand locations before all minus-strand
     * ones.
     */
    public static List<Location> getMergedLocationsAndPreserveStrandSpecificity(List<Location> locationsThatWillBeSortedAndAltered, boolean mergeAdjacentLocations)  {
		if (locationsThatWillBeSortedAndAltered.isEmpty()) return new ArrayList<Location>();
		NonContinuousLocation nclPlus = new NonContinuousLocation(mergeAdjacentLocations);
		NonContinuousLocation nclMinus = new NonContinuousLocation(mergeAdjacentLocations);
		// In-place sort: the caller sees its list reordered when this returns.
		Collections.sort(locationsThatWillBeSortedAndAltered);
		List<Location> plus = new ArrayList<Location>();
		List<Location> minus = new ArrayList<Location>();
		Sequence currentSeq = locationsThatWillBeSortedAndAltered.get(0).getSequence();
		// Trailing null marks the end so the last sequence gets flushed
		locationsThatWillBeSortedAndAltered.add(null);
		// Same sentinel walk as above, except each group is split into a plus list and a minus
		// list instead of being filtered.
		for (Location l : locationsThatWillBeSortedAndAltered) {
			if (l == null || l.getSequence() != currentSeq) {
				nclPlus.addLocations(currentSeq, plus);
				nclMinus.addLocations(currentSeq, minus);
				if (l == null) break;
				currentSeq = l.getSequence();
				plus.clear();
				minus.clear();
			}
			if (l.isPlusStrand()) {
				plus.add(l);
			} else {
				minus.add(l);
			}
		}
		locationsThatWillBeSortedAndAltered.remove(locationsThatWillBeSortedAndAltered.size() - 1);
		// Each result keeps its strand, because the strand flag is passed into the conversion.
		List<Location> merged = nclPlus.getOrderedUnidirectionalLocations(true);
		merged.addAll(nclMinus.getOrderedUnidirectionalLocations(false));
		return merged;
    }
    
    
    
    /**
     * For each sequence, the raw sorted pairs, without a prior selfUnion, go to selfUnique.
     * Overlaps between input locations are therefore still visible to that operation. All results
     * are labelled with the given strand.
     */
    public static List<Location> getSelfSubtraction(List<Location> locations, boolean isPlusStrand, boolean mergeAdjacent) {
    	Map<Sequence, List<Location>> seq2locs = getCa2loc(locations);
    	locations = null;
    	
    	List<Location> remainingLocations = new ArrayList<Location>();
    	NonContinuousOperations nco = getNCO(mergeAdjacent);
    	for (Sequence seq : seq2locs.keySet()) {
    		// Skipping selfUnion matters here, because merging first would erase the overlaps this
    		// operation works on.
    		int[] result = nco.selfUnique(locationsAsOrderedIntArrayWithoutSelfUnion(seq2locs.get(seq)));
    		remainingLocations.addAll(convertOrderedIntArrayToLocations(result, seq, isPlusStrand));
    	}
    	return remainingLocations;
    }
    
    /**
     * Same per-sequence raw pairs as getSelfIntersection, but the arrays are wrapped in an
     * instance instead of being converted to Locations.
     */
    public static NonContinuousLocation getSelfIntersectionAsNCL(List<Location> locations, boolean isPlusStrand, boolean mergeAdjacentLocations) {
    	Map<Sequence, List<Location>> seq2locs = getCa2loc(locations);
    	locations = null;
    	// Always uses the merging operations for the computation. Only the returned instance
    	// carries the mergeAdjacentLocations argument.
    	NonContinuousOperations nco = getNCO(true);
    	Map<Sequence, int[]> seq2ints= new HashMap<Sequence, int[]>();
    	for (Sequence seq : seq2locs.keySet()) {
    		int[] result = nco.selfIntersect(locationsAsOrderedIntArrayWithoutSelfUnion(seq2locs.get(seq)));
    		seq2ints.put(seq, result);
    	}
    	return new NonContinuousLocation(seq2ints, mergeAdjacentLocations);
    }
    
    /**
     * Groups by sequence, then applies selfIntersect to each sequence's unmerged sorted pairs. The
     * output is labelled with the requested strand.
     */
    public static List<Location> getSelfIntersection(List<Location> locations, boolean isPlusStrand) {
    	Map<Sequence, List<Location>> seq2locs = getCa2loc(locations);
    	locations = null;
    	
    	List<Location> intersectedLocations = new ArrayList<Location>();
    	NonContinuousOperations nco = getNCO(true);
    	for (Sequence seq : seq2locs.keySet()) {
    		int[] result = nco.selfIntersect(locationsAsOrderedIntArrayWithoutSelfUnion(seq2locs.get(seq)));
    		intersectedLocations.addAll(convertOrderedIntArrayToLocations(result, seq, isPlusStrand));
    	}
    	return intersectedLocations;
    }
    
    /**
     * Reads both instances' internal maps directly and builds a new map holding only non-empty
     * per-sequence intersections.
     */
    public static NonContinuousLocation getIntersection(NonContinuousLocation ncl1, NonContinuousLocation ncl2) {
    	Map<Sequence, int[]> seq2locs1 = ncl1.getCa2Cl();
    	Map<Sequence, int[]> seq2locs2 = ncl2.getCa2Cl();
    	
    	Map<Sequence, int[]> finalSeq2Locs = new HashMap<Sequence, int[]>();
    	Set<Sequence> allSequences = new HashSet<Sequence>();
    	allSequences.addAll(seq2locs1.keySet());
    	allSequences.addAll(seq2locs2.keySet());
    	
    	// The result uses the merging operations only when both inputs do. If either preserves
    	// adjacency, so does the intersection.
    	boolean bothMerge = ncl1.isMergeAdjacentLocations() && ncl2.isMergeAdjacentLocations();
    	for (Sequence s : allSequences) {
    		// A sequence present in only one input cannot intersect, so it is skipped before any
    		// operations object is built.
    		if (!seq2locs1.containsKey(s) || !seq2locs2.containsKey(s)) continue;
        	NonContinuousOperations nco = getNCO(bothMerge);
    		int[] intersect = nco.intersection(seq2locs1.get(s), seq2locs2.get(s));
    		// Empty intersections are dropped, so the result has no zero-length entries.
    		if (intersect.length != 0) finalSeq2Locs.put(s, intersect);
    	}
    	// With no overlap at all, the empty result is built with the no-argument constructor, so
    	// its merge flag is true whatever bothMerge was.
    	if (finalSeq2Locs.isEmpty()) return new NonContinuousLocation();
    	return new NonContinuousLocation(finalSeq2Locs, bothMerge);
    }

    //HIDEOUS BOTTLENECK
    public synchronized void addLocation_IS_BOTTLENECK(Location location) {
        // The single location becomes the pair {min, max+1} and is unioned with the whole current
        // array for its sequence. The stored array is replaced on every call.
        seq2loc.put(location.getSequence(), 
        		nco.union(new int[]{location.getMin(), location.getMax() + 1}, getCurrent(location.getSequence())));
    }

    /**
     * Groups the input by sequence, then unions each sorted, self-unioned group with that
     * sequence's current array. Each group is sorted in place.
     */
    public synchronized void addLocations(Collection<Location> locations) {
        Map<Sequence, List<Location>> map = getCa2loc(locations);
        for (Sequence seq : map.keySet()) {
            int[] query = locationsAsOrderedIntArray(map.get(seq));
            int[] current = getCurrent(seq);
            seq2loc.put(seq, nco.union(query, current));
        }
    }    
    
    /**
     * The list must belong to seq, because it is not grouped or checked. It is sorted in place.
     */
    public synchronized void addLocations(Sequence seq, List<Location> locationsThatBelongToSeqAndWillGetSorted) {
    	// An empty list leaves the map untouched, so no empty entry is created for seq.
    	if (locationsThatBelongToSeqAndWillGetSorted.isEmpty()) return;
        int[] query = locationsAsOrderedIntArray(locationsThatBelongToSeqAndWillGetSorted);
        int[] current = getCurrent(seq);
        seq2loc.put(seq, nco.union(query, current));
    }
    
    // Invoked by intersection
    protected Map<Sequence, int[]> getCa2Cl() {
    	// Returns the live map, so a caller can read or change this instance's arrays without
    	// synchronization.
    	return this.seq2loc;
    }


    /**
     * The subtracted pieces are computed against the existing array and then intersected back with
     * it, so the stored set can only shrink. An unknown sequence is ignored.
     */
    public synchronized void removeLocation(Location location) {

        Sequence seq = location.getSequence();
        // !this contains the sequence that the location is on
        if (!seq2loc.containsKey(seq)) {
            return;
        }

        // Current locations on the sequence with the same chromosome as the location that needs subtracting
        int[] existing = getCurrent(seq);
        // Subtracting
        int[] subtracting = locationsAsOrderedIntArray(location);
        // Get locations unique to set
        int[] difference = nco.uniqueToOneSet(existing, subtracting);
        // Self intersection intersect with original to remove any potentially introducted locations
        int[] intersection = nco.intersection(difference, existing);
        // Replace existing
        seq2loc.put(seq, intersection);
    }

    /**
     * Like removeLocation, but the list is sorted in place and merged before subtracting. An empty
     * list or unknown sequence returns with nothing changed.
     */
    public synchronized void removeLocations(Sequence seq, List<Location> locations) {
    	if (locations.isEmpty()) return;


        if (!seq2loc.containsKey(seq)) {
            return;
        }

        // Current locations on the sequence with the same chromosome as the location that needs subtracting
        int[] existing = getCurrent(seq);
        // Subtracting
        int[] subtracting = locationsAsOrderedIntArray(locations);
        // Get locations unique to set
        int[] difference = nco.uniqueToOneSet(existing, subtracting);
        // Self intersection intersect with original to remove any potentially introducted locations
        int[] intersection = nco.intersection(difference, existing);
        // Replace existing
        seq2loc.put(seq, intersection);
    }

    /**
     * Groups the removals by sequence and applies the same subtract-then-intersect step to each
     * sequence this instance already holds. Other sequences are skipped.
     */
    public synchronized void removeLocations(List<Location> locations) {
    	if (locations.isEmpty()) return;
        Map<Sequence, List<Location>> deleteSeqs2loc = getCa2loc(locations);
        for (Sequence seq : deleteSeqs2loc.keySet()) {
            if (!seq2loc.containsKey(seq)) continue;
            // Current locations on the sequence with the same chromosome as the location that needs subtracting
            int[] existing = getCurrent(seq);
            // Subtracting
            int[] subtracting = locationsAsOrderedIntArray(deleteSeqs2loc.get(seq));
            // Get locations unique to set
            int[] difference = nco.uniqueToOneSet(existing, subtracting);
            // Self intersection intersect with original to remove any potentially introducted locations
            int[] intersection = nco.intersection(difference, existing);
            // Replace existing
            seq2loc.put(seq, intersection);
        }
    }

    /**
     * A sequence that is not present is treated as an empty array, so the result is an empty
     * instance for the query's sequence rather than null.
     */
    public synchronized NonContinuousLocation getLocationsOverlappingWithQueryLocation(Location queryLocation)  {
    	int[] existing, addition, overlap;
        Sequence seq = queryLocation.getSequence();
        // !this contains the sequence that the location is on
        if (!seq2loc.containsKey(seq)) {
        	existing = new int[0];
        } else {
            existing = seq2loc.get(seq);
        }
        // Locations to intersect --> in this case just 1
        addition = locationsAsOrderedIntArray(queryLocation);
        // Get the overlapping locations
        overlap = nco.intersection(existing, addition);
        // The result uses this instance's merge flag and holds only the query's sequence.
        return (new NonContinuousLocation(seq, overlap, mergeAdjacentLocations));
    }

    /**
     * Computes the full intersection and tests it for emptiness. No binary search is used, unlike
     * overlapsIgnoreStrand.
     */
    public synchronized boolean overlapsWithQueryLocation(Location queryLocation)  {
        Sequence seq = queryLocation.getSequence();
        // !this contains the sequence that the location is on
        if (!seq2loc.containsKey(seq)) {
        	return false;
        }
    	int[] existing, addition, overlap;
        existing = seq2loc.get(seq);
        // Locations to intersect --> in this case just 1
        addition = locationsAsOrderedIntArray(queryLocation);
        // Get the overlapping locations
        overlap = nco.intersection(existing, addition);
        // Any non-empty intersection counts, including one where only a single base is shared.
        return overlap.length != 0;
    }
    
    /**
     * Computes the overlap with the stored set and then removes it from the query. A query on an
     * unknown sequence comes back whole. For a query of 10–29 with {15, 20} stored, the result
     * covers 10–14 and 20–29.
     */
    public synchronized NonContinuousLocation getLocationsUniqueToQueryLocation(Location queryLocation) {
    	int[] existing, query, overlap, uniqueToQueryRegions;
    	
        Sequence seq = queryLocation.getSequence();
        // !this contains the sequence that the location is on
        if (!seq2loc.containsKey(seq)) {
        	existing = new int[0];
        } else {
        	existing = seq2loc.get(seq);
        }

        query = locationsAsOrderedIntArray(queryLocation);
        overlap = nco.intersection(existing, query);
        // The query is subtracted by its own overlap rather than by the whole stored array, so
        // only the query's span can appear in the result.
        uniqueToQueryRegions = nco.uniqueToOneSet(query, overlap);
        return new NonContinuousLocation(seq, uniqueToQueryRegions, mergeAdjacentLocations);
    }

    /**
     * Returns an empty list for an unknown sequence. Every Location is built as plus strand.
     */
    public synchronized List<Location> getOrderedUnidirectionalLocationsForSequence(Sequence seq)  {
    	if (!seq2loc.containsKey(seq)) return new ArrayList<Location>(); 
    	return convertOrderedIntArrayToLocations(seq2loc.get(seq), seq, true);
    }
    

	/**
	 * Always unions with the merging operations. Either instance may lack seq, since getCurrent
	 * then gives an empty array.
	 */
	public static synchronized long getTotalBasePairCoverageOfUnion(NonContinuousLocation ncl1, NonContinuousLocation ncl2, Sequence seq) {
		int[] a1 = ncl1.getCurrent(seq);
		int[] a2 = ncl2.getCurrent(seq);
    	return getBasePairLengthOfOrderedIntArray(getNCO(true).union(a1, a2));
	}
    
    /**
     * Half-open pairs make the length end minus start. {10, 20} counts as 10 bases, positions 10
     * through 19.
     */
    public synchronized long getTotalBasePairCoverage(Sequence seq) {
        if (!seq2loc.containsKey(seq)) return 0;
        return getBasePairLengthOfOrderedIntArray(seq2loc.get(seq));
    }

    /**
     * Sums over every sequence. {10, 20, 30, 41} on one sequence gives 10 + 11 = 21.
     */
    public synchronized long getTotalBasePairCoverage() {
        long coverage = 0;
        for (Sequence seq : seq2loc.keySet())
            coverage += getBasePairLengthOfOrderedIntArray(seq2loc.get(seq));
        return coverage;
    }

    /**
     * Labels every location as plus strand.
     */
    public synchronized List<Location> getOrderedUnidirectionalLocations() {
    	return getOrderedUnidirectionalLocations(true);
    }

    /**
     * Sequences are visited in their natural sort order, and each sequence's locations keep the
     * stored ascending order.
     */
    public synchronized List<Location> getOrderedUnidirectionalLocations(boolean plusStrand) {
    	List<Location> locs = new ArrayList<Location>();
        List<Sequence> seqList = new ArrayList<Sequence>(seq2loc.keySet());
        Collections.sort(seqList);
        for (Sequence seq : seqList) {
        	locs.addAll(convertOrderedIntArrayToLocations(seq2loc.get(seq), seq, plusStrand));
        }
        return locs;
    }
    
    /**
     * Builds a new list for each sequence, so changing the returned lists does not touch the
     * stored arrays.
     */
    public synchronized Map<Sequence, List<Location>> getOrderedUnidirectionalLocationsMap(boolean plusStrand) {
    	Map<Sequence, List<Location>> seq2locs = new HashMap<Sequence, List<Location>>();
        List<Sequence> seqList = new ArrayList<Sequence>(seq2loc.keySet());
        Collections.sort(seqList);
        for (Sequence seq : seqList) {
        	List<Location> locs = new ArrayList<Location>();
        	locs.addAll(convertOrderedIntArrayToLocations(seq2loc.get(seq), seq, plusStrand));
        	seq2locs.put(seq, locs);
        }
        return seq2locs;
    }

    /**
     * Linear scan over pairs using the half-open test. With {10, 20}, coordinate 19 is contained
     * and 20 is not.
     */
    public boolean containsCoordinate(Sequence seq, int coordinate)  {
        if (!seq2loc.containsKey(seq)) {
            return false;
        }
        int[] data = seq2loc.get(seq);
        // Steps two at a time so that i is always a start index and i+1 its end.
        for (int i = 0; i < data.length; i++, i++) {
            if ( (coordinate < data[i + 1]) && coordinate >= data[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binary-searches for the pair that could hold loc's start, then walks forward until a pair
     * contains loc or starts beyond loc's max.
     */
    public boolean fullyContainsIgnoreStrand(Location loc)  {
        if (!seq2loc.containsKey(loc.getSequence())) {
            return false;
        }
        int[] array;
        // In non-merging mode the stored array may hold touching pieces. Passing it through the
        // merging selfUnion lets a location spanning them still count as contained.
        if (this.mergeAdjacentLocations) {
			array = seq2loc.get(loc.getSequence());
		} else {
			array = getNCO(true).selfUnion(seq2loc.get(loc.getSequence()));
		}
        // Binary searching
        int startIndex = Arrays.binarySearch(array, loc.getMin());
        // On a miss, binarySearch returns -(insertion point)-1, so -startIndex-2 is the index just
        // before the insertion point. For {10, 20, 30, 40} and min 35, this gives 4-2 = 2, the
        // pair {30, 40}. A min below every value gives -1, which is clamped to 0.
        if (startIndex < 0) {
            startIndex = Math.max(0, -startIndex - 2);
        }
        // An odd index lands on an end value, so it steps back to that pair's start. Min 20 on
        // {10, 20, ...} finds index 1 and starts from pair 0.
        if (startIndex % 2 != 0 && startIndex > 0) startIndex--;
        // The loop advances by two per pass: ++i reads the end, and the for-step moves to the next
        // start.
        for (int i = startIndex; i < array.length; i++) {
            Location nclLoc = new Location(array[i], array[++i] - 1, true, loc.getSequence());
            if (nclLoc.containsLocationIgnoreStrand(loc, LocationOverlapCriterion.FullyContained)) {
                return true;
            } else if (nclLoc.getMin() > loc.getMax()) {
            	return false;
            }
        }
        return false;
    }

    /**
     * Same binary-search walk as fullyContainsIgnoreStrand, but on the stored array without a
     * selfUnion, and any shared base is enough.
     */
    public boolean overlapsIgnoreStrand(Location loc)  {
        if (!seq2loc.containsKey(loc.getSequence())) return false;
        int[] array = seq2loc.get(loc.getSequence());
        // A minus-strand query is converted with Location.getReverseLocation before its min is
        // used for the search.
        if (!loc.isPlusStrand()) {
        	loc = Location.getReverseLocation(loc);
        }
        // Binary searching
        int startIndex = Arrays.binarySearch(array, loc.getMin());
        if (startIndex < 0) {
            startIndex = Math.max(0, -startIndex - 2);
        }
        if (startIndex % 2 != 0 && startIndex > 0) startIndex--;
        for (int i = startIndex; i < array.length; i++) {
            Location nclLoc = new Location(array[i], array[++i] - 1, true, loc.getSequence());
            if (Location.containsAnyOverlapIgnoreStrandAndSequence(loc, nclLoc)) return true;
            else if (nclLoc.getMin() > loc.getMax()) {
            	return false;
            }
        }
        return false;
    }

    /**
     * Returns true when there are no keys, and also when every stored array has length zero.
     */
    public boolean isEmpty()  {
        for (Sequence ca : seq2loc.keySet()) {
            if (seq2loc.get(ca).length > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the map instead of clearing it, so a map obtained earlier through getCa2Cl keeps
     * the old contents.
     */
    public synchronized void clear() {
        this.seq2loc = new HashMap<Sequence, int[]>();
    }

    /**
     * Copies every int array, so changes to the copy's arrays do not reach this instance. Sequence
     * keys are shared.
     */
    public synchronized NonContinuousLocation getCopy() {
        Map<Sequence, int[]> newMap = new HashMap<Sequence, int[]>();
        for (Sequence seq : this.seq2loc.keySet()) {
            int[] current = this.seq2loc.get(seq);
            int[] copy = new int[current.length];
            System.arraycopy(current, 0, copy, 0, current.length);
            newMap.put(seq, copy);
        }
        return (new NonContinuousLocation(newMap, this.mergeAdjacentLocations));
    }

    /**
     * Each interval takes two ints, so the count is the total length divided by two.
     */
    public synchronized int getNumberOfLocations() {
        int count = 0;
        for (Sequence seq : seq2loc.keySet()) {
            count += getCurrent(seq).length / 2;
        }
        return count;
    }

    /**
     * Returns zero for an unknown sequence.
     */
    public synchronized int getNumberOfLocations(Sequence ca) {
        if (!seq2loc.containsKey(ca)) return 0;
        return seq2loc.get(ca).length / 2;
    }

    /**
     * Builds plus-strand Locations for each sequence. The lists are new, but the Sequence keys are
     * the stored ones.
     */
    public synchronized Map<Sequence, List<Location>> getSequence2LocationMap() {
        Map<Sequence, List<Location>> map = new HashMap<Sequence, List<Location>>();
        for (Sequence seq : this.seq2loc.keySet()) {
            map.put(seq, convertOrderedIntArrayToLocations(this.seq2loc.get(seq), seq, true));
        }
        return map;
    }

    /**
     * Prints each sequence name and its interval count, separated by a tab, to standard output.
     */
    public void printCurrentSequences()  {

        System.out.println("  ***CURRENT  SEQUENCES***");
        for (Sequence seq : seq2loc.keySet()) {
            System.out.println(seq.getName() + "\t" + getNumberOfLocations(seq) + " locs...");
        }
    }

    /**
     * Prints every stored interval as a plus-strand Location, one per line.
     */
    public void printCurrentLocations()  {
        System.out.println("  ***CURRENT LOCATIONS***");
        for (Sequence seq : seq2loc.keySet()) {
            for (Location loc : convertOrderedIntArrayToLocations(seq2loc.get(seq), seq, true)) {
                System.out.println("\t--> " + loc.toString());
            }
        }
    }

    // *********************************************
    // Private methods
    // *********************************************
    // Get prior locations
    private synchronized int[] getCurrent(Sequence seq) {
        // Unknown sequences yield a new zero-length array, so union and count callers need no null
        // check.
        if (seq2loc.containsKey(seq)) {
            return seq2loc.get(seq);
        }
        return new int[0];
    }

    /**
     * Wraps a single location in a list so that it gets the same sort and selfUnion as a group.
     */
    private int[] locationsAsOrderedIntArray(Location location)  {
        List<Location> list = new ArrayList<Location>();
        list.add(location);
        return locationsAsOrderedIntArray(list);
    }
    
    /**
     * Packs sorted locations into start and max+1 pairs without any union, so overlapping inputs
     * stay overlapping. The list is sorted in place.
     */
    private static int[] locationsAsOrderedIntArrayWithoutSelfUnion(List<Location> locationsOnSameSequence) {
        Collections.sort(locationsOnSameSequence);
        int[] ints = new int[locationsOnSameSequence.size() * 2];
        int index = -1;
        for (Location location : locationsOnSameSequence) {
            index++;
            ints[index] = location.getMin();
            index++;
            ints[index] = location.getMax() + 1;
        }
        return ints;    	
    }

    /**
     * Sorts in place, packs pairs, then runs this instance's selfUnion. That gives the ordered
     * form every stored array is expected to have.
     */
    private int[] locationsAsOrderedIntArray(List<? extends Location> locationsOnSameSequence)  {
        Collections.sort(locationsOnSameSequence);
        int[] ints = new int[locationsOnSameSequence.size() * 2];
        int index = -1;
        for (Location location : locationsOnSameSequence) {
            index++;
            ints[index] = location.getMin();
            index++;
            ints[index] = location.getMax() + 1;
        }

        // Which selfUnion runs depends on the instance's operations object, so touching pieces may
        // or may not be joined here.
        ints = nco.selfUnion(ints);
        return ints;
    }

    /**
     * Uses a long accumulator so that large genomes do not overflow while summing per-pair
     * lengths.
     */
    private static long getBasePairLengthOfOrderedIntArray(int[] array) {
        long length = 0;
        for (int i = 0; i < array.length; i++, i++) {
            // The end is exclusive, so end minus start is the inclusive base count.
            length += (array[i + 1] - array[i]);
        }
        return length;
    }

    /**
     * Turns each {start, end} pair back into a Location from start to end-1 with the given strand
     * and sequence.
     */
    private static List<Location> convertOrderedIntArrayToLocations(int[] array, Sequence seq, boolean plusStrand) {
        List<Location> list = new ArrayList<Location>();
        // An odd-length array cannot be split into pairs, so null is returned in place of a list.
        if (array.length % 2 != 0) return null;
        for (int i = 0; i < array.length; i++) {
            // ++i moves to the end value within the same pass, so each loop iteration consumes one
            // pair.
            list.add (new Location(array[i], array[++i] - 1, plusStrand, seq));
        }
        return list;
    }

    /**
     * Groups by getSequence() with a HashMap, so equal sequences share one list and the input
     * order is kept within each list.
     */
    private Map<Sequence, List<Location> > getCa2loc(Location[] locs) {
        Map<Sequence, List<Location> > initMap = new HashMap<Sequence, List<Location> >();
        for (Location loc : locs) {
            if (!initMap.containsKey(loc.getSequence()))
                initMap.put(loc.getSequence(), new ArrayList<Location>());
            initMap.get(loc.getSequence()).add(loc);
        }
        return initMap;
    }

    /**
     * Same grouping as the array overload. It is static so the static helpers can group without an
     * instance.
     */
    private static Map<Sequence, List<Location> > getCa2loc(Collection<? extends Location> locs) {
        Map<Sequence, List<Location> > initMap = new HashMap<Sequence, List<Location> >();
        for (Location loc : locs) {
            if (!initMap.containsKey(loc.getSequence()))
                initMap.put(loc.getSequence(), new ArrayList<Location>());
            initMap.get(loc.getSequence()).add(loc);
        }
        return initMap;
    }

    /**
     * Joins the values with commas and no spaces: {1, 2, 3} gives "1,2,3" and an empty array gives
     * an empty string.
     */
    public static String printArray(int[] vals) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < vals.length; i++) {
            sb.append(i == 0 ? "" : ",").append(vals[i]);
        }
        return sb.toString();
    }

	/**
	 * getIntersection reads this flag to decide the result's merging mode.
	 */
	public boolean isMergeAdjacentLocations() {
		return mergeAdjacentLocations;
	}
  
}
