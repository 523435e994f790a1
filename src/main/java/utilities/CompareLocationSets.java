/*
 * Compares two location sets one sequence at a time. It fetches and sorts both sets' locations,
 * then walks the ordered sequences of the first set's sequence set with two cursors, splitting
 * each sequence's locations by strand. For each sequence it stores a DataPackComparative with
 * overlap counts, containment counts and intersected base pairs, then stores one summed entry
 * under the sequence set. The volatile cancel flag is checked between steps; on cancel, listeners
 * get false and the entries stored so far stay in the map.
 */
package utilities;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;
import gui.interfaces.TaskListener;
import gui.menus.util.lsCompare.DataPackComparative;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class compares the locations of two LocationSets, collecting overlap
 * statistics per sequence and for the whole sequence set.  Listeners are
 * notified when the analysis finishes or is cancelled.
 */
public class CompareLocationSets implements CancelListener {


	/**
	 * Volatile so that a cancel set through cancelRequested() from another thread is seen by the
	 * running analyze loop at its next checkpoint.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Set only once a full analysis has finished, so a later analyze call returns at once, even
	 * with different location sets.
	 */
	private boolean isAnalyzed = false;

	/**
	 * Keys are Sequence objects for per-sequence results and the SequenceSet for the summed
	 * totals, hence the Object key type.
	 */
	private final Map<Object, DataPackComparative> cat2data;
	private LocationSet ls1 = null;
	private LocationSet ls2 = null;

	/**
	 * Each listener gets finishedTask once per analyze run that gets past the first check: false
	 * on cancel, true on completion.
	 */
	private List<TaskListener> listeners = new ArrayList<TaskListener>();

	/**
	 * Constructor.
	 */
	public CompareLocationSets() {
		cat2data = new HashMap<Object, DataPackComparative>();

	}

	public void addListener(TaskListener tl) {
		listeners.add(tl);
	}

	public void removeListener(TaskListener tl) {
		listeners.remove(tl);
	}

	/**
	 * Runs on the thread calling analyze, in the order the listeners were added.
	 */
	public void notifyListeners(boolean success) {
		for (TaskListener tl : listeners) {
			tl.finishedTask(success);
		}
	}
	
	/**
	 * Analyzes the two given location sets with respect to their overlaps, placing the
	 * result information into the cat2data map.
	 * @param ls1 The first location set to base comparisons on.
	 * @param ls2 The second location set to base comparisons on.
	 */
	public synchronized void analyze(LocationSet ls1, LocationSet ls2) throws SQLException {
		// This early return notifies no listeners.
		if (isAnalyzed)
			return;
		
		this.ls1 = ls1;
		this.ls2 = ls2;
		
		List<Location> ls1locs = DatabaseFetcher.getInstance().locations_GET(ls1);
		List<Location> ls2locs = DatabaseFetcher.getInstance().locations_GET(ls2);
		// Grouping by sequence is needed because the per-sequence while loops below take one
		// contiguous run of each sequence at the cursor. Within a sequence, the Location's own
		// ordering decides. Sequences are compared by identity first.
		Collections.sort(ls1locs, new Comparator<Location>() {
			@Override
			public int compare(Location loc1, Location loc2) {
				if (loc1.getSequence() == loc2.getSequence())
					return loc1.compareTo(loc2);
				return loc1.getSequence().compareTo(loc2.getSequence());
			}
		});
		Collections.sort(ls2locs, new Comparator<Location>() {
			@Override
			public int compare(Location loc1, Location loc2) {
				if (loc1.getSequence() == loc2.getSequence())
					return loc1.compareTo(loc2);
				return loc1.getSequence().compareTo(loc2.getSequence());
			}
		});

		SequenceSet seqSet = ls1.getSequenceSet();
		List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(seqSet);
		// The cursors only move forward across the sequence loop, so each location is read once.
		// This works only if the sorted lists order sequences the same way as seqs.
		int ls1index=0;
		int ls2index=0;
		for (Sequence s : seqs) {
			// reset data containers:
			List<Location> ls1plus = new ArrayList<Location>();
			List<Location> ls1minus = new ArrayList<Location>();
			List<Location> ls2plus = new ArrayList<Location>();
			List<Location> ls2minus = new ArrayList<Location>();


			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			// Sequence match is by reference, matching the identity check in the comparators.
			while (ls1index < ls1locs.size() && ls1locs.get(ls1index).getSequence() == s) {
				Location l = ls1locs.get(ls1index);
				if (l.isPlusStrand())
					ls1plus.add(l);
				else
					ls1minus.add(l);
				ls1index++;
			}
			
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			
			while (ls2index < ls2locs.size() && ls2locs.get(ls2index).getSequence() == s) {
				Location l = ls2locs.get(ls2index);
				if (l.isPlusStrand())
					ls2plus.add(l);
				else
					ls2minus.add(l);
				ls2index++;
			}
			
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			
			// We should have all locations in the two containers. Now we construct NCL's for quick overlap functions:
			NonContinuousLocation 
			plusNCL1 = new NonContinuousLocation(true),
			minusNCL1 = new NonContinuousLocation(true),
			plusNCL2 = new NonContinuousLocation(true),
			minusNCL2 = new NonContinuousLocation(true);
			
			plusNCL1.addLocations(s, ls1plus);
			minusNCL1.addLocations(s, ls1minus);
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			plusNCL2.addLocations(s, ls2plus);
			minusNCL2.addLocations(s, ls2minus);
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			// Create NCL's that have all locations from each set (for strand-ignoring overlap checks):
			NonContinuousLocation allAsPlus1, allAsPlus2;
			// If one strand list is empty, the other strand's NCL already holds every location, so
			// it is reused instead of building a merged one.
			if (ls1plus.isEmpty())
				allAsPlus1 = minusNCL1;
			else if (ls1minus.isEmpty())
				allAsPlus1 = plusNCL1;
			else {
				allAsPlus1 = new NonContinuousLocation(true);
				allAsPlus1.addLocations(ls1plus);
				allAsPlus1.addLocations(ls1minus);
			}
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			if (ls2plus.isEmpty())
				allAsPlus2 = minusNCL2;
			else if (ls2minus.isEmpty())
				allAsPlus2 = plusNCL2;
			else {
				allAsPlus2 = new NonContinuousLocation(true);
				allAsPlus2.addLocations(ls2plus);
				allAsPlus2.addLocations(ls2minus);
			}
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			// Strand-ignoring checks can only differ from the per-strand sums when both strands
			// occur across the two sets. For example, if every location in both sets is on the
			// plus strand, this is false and index 2 is later filled by summing.
			boolean collectAllAsPlusData = (!ls1plus.isEmpty() || !ls2plus.isEmpty()) && (!ls1minus.isEmpty() || !ls2minus.isEmpty());
			
			// Reset storage arrays:
			// have index [0]==onlyPlus, [1]==onlyMinus, [2]==allAsPlus strands [Note: overlapInBases is index 2 is both]
			int[] 
					numLocsFullyContained1 = {0,0,0}, 
					numLocsOverlapping1 = {0,0,0}, 
					numLocsFullyContained2 = {0,0,0}, 
					numLocsOverlapping2 = {0,0,0};

			// A location counts as fully contained only if it overlaps first. Index 0 checks it
			// against set 2's plus locations, and index 2 checks it against all of set 2's
			// locations.
			for (Location l : ls1plus) {
				boolean overlap = plusNCL2.overlapsIgnoreStrand(l);
				if (overlap) {
					numLocsOverlapping1[0]++;
					if (plusNCL2.fullyContainsIgnoreStrand(l))
						numLocsFullyContained1[0]++;
				}
				if (collectAllAsPlusData) {
					overlap = allAsPlus2.overlapsIgnoreStrand(l);
					if (overlap) {
						numLocsOverlapping1[2]++;
						if (allAsPlus2.fullyContainsIgnoreStrand(l)) {
							numLocsFullyContained1[2]++;
						}
					}
				}
			}
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			for (Location l : ls1minus) {
				boolean overlap = minusNCL2.overlapsIgnoreStrand(l);
				if (overlap) {
					numLocsOverlapping1[1]++;
					if (minusNCL2.fullyContainsIgnoreStrand(l))
						numLocsFullyContained1[1]++;
				}
				if (collectAllAsPlusData) {
					overlap = allAsPlus2.overlapsIgnoreStrand(l);
					if (overlap) {
						numLocsOverlapping1[2]++;
						if (allAsPlus2.fullyContainsIgnoreStrand(l)) {
							numLocsFullyContained1[2]++;
						}
					}
				}
			}
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			// Mirrors the set 1 loops, checking set 2's locations against set 1, so the two
			// directions can give different counts.
			for (Location l : ls2plus) {
				boolean overlap = plusNCL1.overlapsIgnoreStrand(l);
				if (overlap) {
					numLocsOverlapping2[0]++;
					if (plusNCL1.fullyContainsIgnoreStrand(l))
						numLocsFullyContained2[0]++;
				}
				if (collectAllAsPlusData) {
					overlap = allAsPlus1.overlapsIgnoreStrand(l);
					if (overlap) {
						numLocsOverlapping2[2]++;
						if (allAsPlus1.fullyContainsIgnoreStrand(l)) {
							numLocsFullyContained2[2]++;
						}
					}
				}
			}
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			for (Location l : ls2minus) {
				boolean overlap = minusNCL1.overlapsIgnoreStrand(l);
				if (overlap) {
					numLocsOverlapping2[1]++;
					if (minusNCL1.fullyContainsIgnoreStrand(l))
						numLocsFullyContained2[1]++;
				}
				if (collectAllAsPlusData) {
					overlap = allAsPlus1.overlapsIgnoreStrand(l);
					if (overlap) {
						numLocsOverlapping2[2]++;
						if (allAsPlus1.fullyContainsIgnoreStrand(l))
							numLocsFullyContained2[2]++;
					}
				}
			}
			// Fill in eval arrays:
			if ( !collectAllAsPlusData) {
				// With only one strand present, strand-ignoring counts equal the sum. For example,
				// 3 plus overlaps and 0 minus overlaps give 3 at index 2.
				numLocsFullyContained1[2] = numLocsFullyContained1[0] + numLocsFullyContained1[1];
				numLocsFullyContained2[2] = numLocsFullyContained2[0] + numLocsFullyContained2[1];
				numLocsOverlapping1[2] 	  = numLocsOverlapping1[0] + numLocsOverlapping1[1];
				numLocsOverlapping2[2]    = numLocsOverlapping2[0] + numLocsOverlapping2[1];
			}
			if (cancelRequested) {
				notifyListeners(false);
				return;
			}
			// Eval base pair overlap
			long[] overlapBPcount = new long[3];
			// Include both ncl's in a check
			overlapBPcount[0] = NonContinuousLocation.getIntersection(plusNCL1, plusNCL2).getTotalBasePairCoverage();
			// Base-pair overlap is the total coverage of the intersection of the same-strand NCLs
			// of the two sets.
			overlapBPcount[1] = NonContinuousLocation.getIntersection(minusNCL1, minusNCL2).getTotalBasePairCoverage();
			if (collectAllAsPlusData) {
				overlapBPcount[2] = NonContinuousLocation.getIntersection(allAsPlus1, allAsPlus2).getTotalBasePairCoverage();
			} else {
				// Without mixed strands, the strand-ignoring base-pair overlap is the sum of the
				// two strand totals.
				overlapBPcount[2] = overlapBPcount[0] + overlapBPcount[1];
			}
			
			// One entry is stored for every sequence reached, even when neither set has locations
			// on it, so the totals loop below finds each one.
			cat2data.put(s, new DataPackComparative(ls1, ls2, numLocsOverlapping1, numLocsOverlapping2, 
					numLocsFullyContained1, numLocsFullyContained2, overlapBPcount));
		}
		// sequences should be added to the map at this point:
		int[] 
				numLocsFullyContained1 = {0,0,0}, 
				numLocsOverlapping1 = {0,0,0}, 
				numLocsFullyContained2 = {0,0,0}, 
				numLocsOverlapping2 = {0,0,0};
		long[] overlapBPcount =  {0,0,0};

		
		
		// Sums each sequence's three-slot arrays index by index. Every sequence in seqs has an
		// entry here, because a cancel returns before this point.
		for (Sequence s : seqs) {
			DataPackComparative dp = cat2data.get(s);
			for (int i=0; i<3; i++) {
				numLocsOverlapping1[i] += dp.getOverlapInLocationCounts(ls1)[i];
				numLocsOverlapping2[i] += dp.getOverlapInLocationCounts(ls2)[i];
				numLocsFullyContained1[i] += dp.getFullOverlapInLocationCounts(ls1)[i];
				numLocsFullyContained2[i] += dp.getFullOverlapInLocationCounts(ls2)[i];
				overlapBPcount[i] += dp.getOverlapInBasePairs()[i];
			}
		}
		
		// Store the "genome wide" data as well:
		cat2data.put(ls1.getSequenceSet(), new DataPackComparative(ls1, ls2, numLocsOverlapping1, numLocsOverlapping2, 
				numLocsFullyContained1, numLocsFullyContained2, overlapBPcount));
		
		// Set before notifying, so listeners that query isAnalyzed see true.
		isAnalyzed = true;
		notifyListeners(true);
		
	}
	

	/**
	 * Returns true if the analysis has completed.
	 */
	public boolean isAnalyzed() {
		// Not synchronized, so it can be polled while analyze holds the lock.
		return isAnalyzed;
	}

	/**
	 * Returns the map of results, keyed by sequence and by sequence set.
	 */
	public Map<Object, DataPackComparative> getCat2data() {
		// Returns the field itself, so a caller sees entries appear while analyze is still filling
		// it.
		return cat2data;
	}

	/**
	 * Returns the first LocationSet referenced for comparison.
	 */
	public LocationSet getLs1() {
		return ls1;
	}

	/**
	 * Returns the second LocationSet referenced for comparison.
	 */
	public LocationSet getLs2() {
		return ls2;
	}
	
	/**
	 * Only sets the flag; analyze stops at its next check and reports failure to listeners.
	 */
	@Override
	public void cancelRequested() {
		cancelRequested = true;
	}
	

	

}
