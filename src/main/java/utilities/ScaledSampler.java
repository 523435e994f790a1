package utilities;

import annotations.location.Location;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * 
 * Allows for random sampling of locations from a list, 
 * with the likelihood of being chosen, weighted by length
 *
 */
public class ScaledSampler {

	private final List<Location> locs;
	private final double[] vals;
	private final long ttlLength;
	private final Random rnd;
	
	public ScaledSampler(List<Location> locs){
		this.locs = locs;
		this.vals = new double[locs.size()];
		rnd = new Random();
		long size = 0;
		for (int i=0; i < locs.size(); i++) size += locs.get(i).getLength();
		ttlLength = size;
		long numerator=0L;
		double ttlLengthAsDouble = ttlLength;
		// vals[i] is the fraction of total length before location i. For example, lengths 30 and
		// 70 give [0.0, 0.3].
		for (int i=0; i < locs.size(); i++) {
			vals[i] = numerator / ttlLengthAsDouble;
			numerator+=locs.get(i).getLength();
		}
	}
	
	public Location getRandomLocationWeightedByLength(){
		double random = rnd.nextDouble();
		// No exact match returns -(insertion point)-1; exact match returns the index
		int index = Arrays.binarySearch(vals, random);
		// Without an exact match, -index-2 is the insertion point minus one, which is the last
		// entry at or below random. For example, 0.5 picks index 1 from [0.0, 0.3].
		if (index<0) index = Math.max(0, -index-2);
		return locs.get(index);
	}
	
}
