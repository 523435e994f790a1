package utilities.motiffinding;

import annotations.location.ValuedLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps at most maxNumMotifs valued locations, highest values first once full. NaN values are
 * never stored.
 */
public class MotifCollector {
	
	/**
	 * A helper class to store motifs with values
	 * Just trim to a certain number of motifs --- take the best
	 *
	 */
	
		
	public boolean addMotif(ValuedLocation vLoc){
		if(Double.isNaN(vLoc.getValue())) return false;
		// While filling, the list stays in insertion order. It is sorted only on reaching
		// capacity, so the last element is the weakest only from then on.
		if(motifs.size() < maxNumMotifs){
			motifs.add(vLoc);
			// keep the weakest motif last once the collection is full
			if(motifs.size() == maxNumMotifs) sortDescendingValue(motifs);
			return true;
		}
		// A new value must strictly exceed the weakest to replace it, so ties keep the existing
		// motif.
		if(vLoc.getValue() > motifs.get(motifs.size() - 1).getValue()) {
			motifs.set(motifs.size() - 1, vLoc);
			sortDescendingValue(motifs);
			return true;
		}
		return false;
	}
	
	/**
	 * Sort motifs by descending value
	 * @param vLocs
	 */
	public static void sortDescendingValue(List<ValuedLocation> vLocs){
		Collections.sort(vLocs, new Comparator<ValuedLocation>() {
			public int compare(ValuedLocation o1, ValuedLocation o2) {
				double val = o1.getValue()- o2.getValue();
				if(val > 0) return -1; // sort descending by value, natural order if value the same
				if(val < 0) return 1;
				return o1.compareTo(o2);
			}
		});
	}

	public MotifCollector(int maxNumMotifs) {
		this.maxNumMotifs = maxNumMotifs;
		this.motifs = new ArrayList<ValuedLocation>(maxNumMotifs);
	}

	public List<ValuedLocation> getValuedLocations(boolean makeCopy){
		// Without a copy the caller gets the live list, and later adds change it.
		if(!makeCopy) return motifs;
		return new ArrayList<ValuedLocation>(motifs);
	}
	
	private final List<ValuedLocation> motifs;
	private final int maxNumMotifs;
}
