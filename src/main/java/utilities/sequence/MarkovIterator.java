/*
 * Steps through every base combination of length order+1 like an odometer, working in place on one
 * array. reset() fills each position with the low index, and the first next() yields that start.
 * Each later next() raises the rightmost position below 3 and clears the positions after it, and
 * it returns false once all positions are 3.
 */
package utilities.sequence;

/**
 * Generates all possible Markov sequences for the given order.
 */
public class MarkovIterator {

	private final int order;
	private final int[] indices;
	private int largestPositionWithIndexBelowThree;
	private int lowIndex;

	private boolean started = false;

	public MarkovIterator(final int order, final boolean includeNs) {
		this.order = order;
		this.indices = new int[order + 1];
		lowIndex = includeNs ? -1 : 0;
		this.reset();
	}

	public void reset() {
		this.largestPositionWithIndexBelowThree = order;
		started = false;
		for (int i = 0; i < indices.length; i++) {
			indices[i] = lowIndex;
		}
	}

	public int[] getCharIndices() {
		// next() changes this same array in place, so callers that keep a combination must copy
		// it.
		return indices;
	}

	public boolean next() {
		if (!started) {
			started = true;
			return true;
		}
		int pos;
		// For order 1 without Ns, from 0,3 the scan skips position 1 (a 3), raises position 0 and
		// gives 1,0. That makes 16 combinations in all, or 25 when Ns start at -1.
		while (largestPositionWithIndexBelowThree > -1 && indices[largestPositionWithIndexBelowThree] == 3) {
			largestPositionWithIndexBelowThree--;
		}
		if (largestPositionWithIndexBelowThree == -1) {
			return false;
		}
		indices[largestPositionWithIndexBelowThree]++;
		// All the remaining positions start again at the minimum index.
		for (pos = largestPositionWithIndexBelowThree + 1; pos < indices.length; pos++) {
			indices[pos] = lowIndex;
			largestPositionWithIndexBelowThree = pos;
		}

		return true;
	}
}
