package utilities.sequence;

import annotations.motifs.MotifUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Works only with the sequence alphabet of: ACGT and -1 (-1 for gaps or "N"). Calls to generate a sequence using this class may return sequences containing N, for example.
 */
public class MarkovChain {

	private final int order;
	/**
	 * Children keyed by base index -1 to 3, each one order lower. This is null at order 0, so any
	 * walk deeper than order steps throws.
	 */
	private final Map<Integer, MarkovChain> base2nodes;
	/**
	 * Counts for A, C, G, T are in slots 0 to 3, and the count for -1 is in slot 4.
	 */
	private final int[] countsPerBase;
	/**
	 * -1 means not yet computed. Each node fills this from its own counts on first read.
	 */
	private int sum = -1;
	private static Random rand = new Random();

	/**
	 * 
	 * @param order
	 *            Order of 0 would be a base frequency chain. Higher orders model conditional probabilities (and should be used with adding boolean
	 *            "addPseudocounts" set to true).
	 */
	public MarkovChain(final int order) {
		this(order, true);
	}

	/**
	 * 
	 * @param order
	 *            Order of 0 would be a base frequency chain. Higher orders model conditional probabilities (and should be used with adding boolean
	 *            "addPseudocounts" set to true).
	 * @param addPseudocounts
	 *            Should a pseudocount of "1" be added for each base-->node or node-->node? Adding pseudocounts avoids 0's and is like taking a prior
	 *            distribution (equals background distribution) as the order approaches terminal nodes (order = 0). Should be true.
	 */
	public MarkovChain(final int order, final boolean addPseudocounts) {
		this.order = order;
		if (order > 0) {
			this.base2nodes = new HashMap<Integer, MarkovChain>();
			// Includes -1 so that a context containing N still has a child to descend into.
			for (int i = -1; i < 4; i++) {
				base2nodes.put(i, new MarkovChain(order - 1, addPseudocounts));
			}
		} else {
			this.base2nodes = null;
		}
		this.countsPerBase = new int[5]; // Fifth is extra for
											// -1 or N base.
		if (addPseudocounts) {
			// A pseudocount in every slot, N included, keeps each node's total at 5 or more, and
			// Random.nextInt in generateRandomSequence needs a positive total.
			for (int i = 0; i < countsPerBase.length; i++) {
				countsPerBase[i] = 1;
			}
		}
	}

	/**
	 * Constructs a Markov chain with no conditional probabilities, just the given background frequencies.
	 * 
	 * @param bgFreqs
	 *            Length of at least 4.
	 */
	public MarkovChain(final double[] bgFreqs) {
		this.order = 0;
		this.base2nodes = null;
		this.countsPerBase = new int[5]; // Fifth is extra for
											// -1 or N base.
		for (int i = 0; i < 4; i++) {
			// Frequencies are scaled to integer counts, so 0.25 becomes 250000. Slot 4 stays 0, so
			// this chain never draws N.
			countsPerBase[i] = (int) Math.round(bgFreqs[i] * 1000000);
		}
	}

	/**
	 * Adds one path for each window of order + 1 consecutive bases; order 2 over 5 bases adds 3
	 * windows. Arrays shorter than order + 1 add nothing.
	 */
	public void addCharIndices(final int[] chars) {
		int startIndex = 0;
		for (int lastIndex = order; lastIndex < chars.length; lastIndex++) {
			addCharIndices(chars, startIndex, lastIndex);
			startIndex++;
		}
	}

	/**
	 * If -1's (for non-A,C,G,T bases) are found, then the sequence is parsed into pieces and added separately. This is useful when adding MotifHit
	 * sequences that could possibly contain N's.
	 * 
	 * @param chars
	 */
	public void addCharIndicesSkipNonACGT(final int[] chars) {
		int lastNegOne = -1;
		final int minWindow = order;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == -1) {
				// Length of the run of bases between the previous -1 and this one.
				final int numNonNegOneBases = i - lastNegOne - 1;
				if (numNonNegOneBases >= minWindow) {
					int startIndex = lastNegOne + 1;
					// A window needs order + 1 bases, so a run of exactly order bases passes the
					// check above but adds nothing here.
					for (int lastIndex = startIndex + order; lastIndex < i; lastIndex++) {
						addCharIndices(chars, startIndex, lastIndex);
						startIndex++;
					}
				}

				// Need to reset...
				lastNegOne = i;
			}

			// The last base
			else if (i == chars.length - 1) {
				// The trailing run after the last -1, or the whole array if there is none; this
				// time the count includes position i.
				final int numNonNegOneBases = i - lastNegOne;
				if (numNonNegOneBases >= minWindow) {
					int startIndex = lastNegOne + 1;
					for (int lastIndex = startIndex + order; lastIndex < chars.length; lastIndex++) {
						addCharIndices(chars, startIndex, lastIndex);
						startIndex++;
					}
				}
			}
		}
	}

	public void addString(final String seq) {
		addCharIndices(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(seq));
	}

	/**
	 * If -1's (for non-A,C,G,T bases) are found, then the sequence is parsed into pieces and added separately. This is useful when adding MotifHit
	 * sequences that could possibly contain N's.
	 * 
	 * @param seq
	 */
	public void addStringSkipNonACGT(final String seq) {
		addCharIndicesSkipNonACGT(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(seq));
	}

	/**
	 * Adds a single path through this tree where only sequences with this exact length (specified as length of "seq") are counted.
	 * 
	 * @param seq
	 */
	public void addStringExactLength(final String seq) {
		// Walks a single path from the root, so seq must be no longer than order + 1.
		addCharIndices(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(seq), 0, seq.length() - 1);
	}

	/**
	 * Adds a single path through this tree where only sequences with this exact length (specified as length of "chars") are counted.
	 * 
	 * @param chars
	 */
	public void addCharIndicesExactLength(final int[] chars) {
		addCharIndices(chars, 0, chars.length - 1);
	}

	/**
	 * Counts the base at currentIndex in this node, then hands the rest to the child for that
	 * base. lastIndex - currentIndex must not exceed order.
	 */
	private void addCharIndices(final int[] chars, int currentIndex, final int lastIndex) {
		if (chars[currentIndex] == -1) {
			countsPerBase[4]++;
		} else {
			countsPerBase[chars[currentIndex]]++;
		}
		if (currentIndex < lastIndex) {
			base2nodes.get(chars[currentIndex]).addCharIndices(chars, ++currentIndex, lastIndex);
		}
	}

	public double getFrequency(final String seqExactLength) {
		return getFrequency(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(seqExactLength));
	}

	public double getFrequency(final int[] charsExactLength) {
		if (sum == -1) {
			generateSum();
		}
		// Count at the node reached by the first order + 1 bases, divided by this root's total.
		// Bases past that are ignored.
		return (double) getCount(charsExactLength, 0, Math.min(order, charsExactLength.length - 1)) / (double) sum;
	}

	/**
	 * 
	 * @param averagePairedBases
	 *            Make bases that can be "paired" (for instance, C and G) have the same frequency when returning base frequencies. This allows using the
	 *            forward or reverse strand without infuencing the resulting probabilities for generated sequences.
	 * @return baseA, baseC, baseG, and baseT frequencies.
	 */
	public double[] getBaseFreqs(final boolean averagePairedBases) {
		if (sum == -1) {
			generateSum();
		}
		// The total includes slot 4, so the four values sum to less than 1 whenever N counts
		// exist.
		final double a = (double) countsPerBase[0] / (double) sum;
		final double c = (double) countsPerBase[1] / (double) sum;
		final double g = (double) countsPerBase[2] / (double) sum;
		final double t = (double) countsPerBase[3] / (double) sum;
		if (averagePairedBases) {
			// For example, a = 0.3 and t = 0.2 give 0.25 for both.
			final double at = (a + t) / 2d;
			final double cg = (c + g) / 2d;
			return new double[] { at, cg, cg, at };
		}
		return new double[] { a, c, g, t };

	}

	public String generateSequence(final int length) {
		return MotifUtilities.getSequenceFromCharIndices(generateSequenceAsCharIndices(length));
	}

	/**
	 * 
	 * @param length
	 * @return Array where "0" is base A, 1=C, 2=G, 3=T, and -1 is 'N' or any other unrecognized base.
	 */
	public int[] generateSequenceAsCharIndices(final int length) {
		final int[] charIndices = new int[length];
		// Positions 0 to order are drawn by descending from the root. length must be at least 1.
		generateRandomSequence(charIndices, 0, Math.min(order, length - 1));
		for (int currentIndex = order + 1; currentIndex < length; currentIndex++) {
			// Each later base is drawn from the order-0 node reached through the previous order
			// bases.
			getTerminalMarkov(charIndices, currentIndex).generateRandomSequence(charIndices, currentIndex, currentIndex);
		}
		return charIndices;
	}

	/**
	 * Returns chain probabilities for each position of whatever sequence would be returned by generateSequence(length) if that method where called with the
	 * parameter = charIndices.length.
	 * 
	 * @param charIndices
	 * @return
	 */
	public double[] getProbabilities(final int[] charIndices) {
		if (sum == -1) {
			generateSum();
		}
		final int length = charIndices.length;
		final double[] probs = new double[length];

		// The first order + 1 positions are conditioned on all earlier bases. charIndices needs at
		// least order + 1 entries.
		for (int i = 0; i < order + 1; i++) {
			probs[i] = getProbabilityOfLastBase(charIndices, 0, i);
		}

		for (int i = order + 1; i < length; i++) {
			// Later positions are conditioned on exactly the previous order bases.
			probs[i] = getProbabilityOfLastBase(charIndices, i - order, i);
		}

		return probs;
	}

	public double[] getWindowedProbabilities(final int[] charIndices, final int windowSize) {
		final int length = charIndices.length;
		final double[] probs = getProbabilities(charIndices);
		final int lastIndexExclusive = length - windowSize + 1;
		// Overwriting in place works because window i reads only positions i onward, and those are
		// not yet overwritten.
		for (int i = 0; i < lastIndexExclusive; i++) {
			double val = 1.0;
			for (int j = 0; j < windowSize; j++) {
				val *= probs[i + j];
			}
			probs[i] = val;
		}

		// Positions where a full window does not fit are set to -1; with length 5 and window 2,
		// only index 4 is -1.
		for (int i = lastIndexExclusive; i < probs.length; i++) {
			probs[i] = -1;
		}
		return probs;
	}

	/**
	 * 
	 * @param chars
	 * @param currentIndex
	 * @param lastIndexExclusive
	 * @return Base frequencies of the node reached by following chars from currentIndex up to lastIndexExclusive.
	 */
	public double[] getProbabilitiesForNextBase(final int[] chars, final int currentIndex, final int lastIndexExclusive) {
		if (sum == -1) {
			generateSum();
		}

		if (currentIndex < lastIndexExclusive) {
			return base2nodes.get(chars[currentIndex]).getProbabilitiesForNextBase(chars, currentIndex + 1, lastIndexExclusive);
		}
		return getBaseFreqs(false);
	}

	/**
	 * Unlike getCount, each level divides by its own node's total. The result is the probability
	 * of the last base given the ones before it.
	 */
	private double getProbabilityOfLastBase(final int[] chars, int currentIndex, final int lastIndex) {
		if (sum == -1) {
			generateSum();
		}
		final double count;
		if (currentIndex < lastIndex) {
			count = base2nodes.get(chars[currentIndex]).getProbabilityOfLastBase(chars, ++currentIndex, lastIndex);
		} else
			// This is the final base in the sequence, the "last base".
			if (chars[currentIndex] == -1) {
				count = (double) countsPerBase[4] / sum;
			} else {
				count = (double) countsPerBase[chars[currentIndex]] / sum;
			}

		return count;
	}

	private int getCount(final int[] chars, int currentIndex, final int lastIndex) {
		if (sum == -1) {
			generateSum();
		}
		final int count;
		if (currentIndex < lastIndex) {
			count = base2nodes.get(chars[currentIndex]).getCount(chars, ++currentIndex, lastIndex);
		} else
			// This is the final base in the sequence, the "last base".
			if (chars[currentIndex] == -1) {
				count = countsPerBase[4];
			} else {
				count = countsPerBase[chars[currentIndex]];
			}

		return count;
	}

	private void generateSum() {
		this.sum = 0;
		for (int i = 0; i < countsPerBase.length; i++) {
			this.sum += countsPerBase[i];
		}
	}

	/**
	 * Recomputed on every call as a long, independent of the sum field.
	 */
	public long getSum() {
		long sum = 0;
		for (int i = 0; i < countsPerBase.length; i++) {
			sum += countsPerBase[i];
		}
		return sum;
	}

	/**
	 * Each level reads the base order positions back, and order shrinks as it descends. With order
	 * 2 and next index 5, the root uses position 3, its child uses position 4, and the leaf then
	 * draws position 5.
	 */
	private MarkovChain getTerminalMarkov(final int[] charIndices, final int indexOfNextBaseCall) {
		if (order == 0) {
			return this;
		}
		return base2nodes.get(charIndices[indexOfNextBaseCall - order]).getTerminalMarkov(charIndices, indexOfNextBaseCall);
	}

	private void generateRandomSequence(final int[] charIndices, int startIndex, final int lastIndex) {
		if (sum == -1) {
			generateSum();
		}
		// Picks a slot with probability proportional to its count by walking the running total.
		final int val = rand.nextInt(sum);
		int count = 0;
		for (int i = 0; i < countsPerBase.length; i++) {
			count += countsPerBase[i];
			if (val < count) {
				// Slot 4 maps back to -1, which is also a key in base2nodes.
				if (i == 4) {
					charIndices[startIndex] = -1;
				} else {
					charIndices[startIndex] = i;
				}
				break;
			}
		}
		if (startIndex < lastIndex) {
			base2nodes.get(charIndices[startIndex]).generateRandomSequence(charIndices, ++startIndex, lastIndex);
		}
	}

	/**
	 * Prints every combination of order + 1 bases, with the last position changing fastest. With
	 * includeN each position also takes -1.
	 */
	public void printMarkovFrequencies(final boolean includeN) {
		final int[] charIndices = new int[order + 1];
		final int minIndex = includeN ? -1 : 0;
		int largestPositionWithIndexAboveThree;
		for (int i = 0; i < charIndices.length; i++) {
			charIndices[i] = minIndex;
		}
		double sum = 0;
		do {
			final double freq = getFrequency(charIndices);
			sum += freq;
			System.out.println(MotifUtilities.getSequenceFromCharIndices(charIndices) + ": " + freq);

			// Prepare charIndices for next round.
			for (largestPositionWithIndexAboveThree = order; largestPositionWithIndexAboveThree > -1 && charIndices[largestPositionWithIndexAboveThree] == 3; largestPositionWithIndexAboveThree--) {
			}
			// Every position is 3, so the last combination has been printed.
			if (largestPositionWithIndexAboveThree == -1) {
				break;
			}
			charIndices[largestPositionWithIndexAboveThree]++;
			// All the remaining positions start again at the minimum index.
			for (int pos = largestPositionWithIndexAboveThree + 1; pos < charIndices.length; pos++) {
				charIndices[pos] = minIndex;
			}
		} while (largestPositionWithIndexAboveThree != -1);
	}

	public int getOrder() {
		return order;
	}
}
