package annotations.motifs;

import java.util.Random;

import utilities.sequence.MarkovChain;

/**
 * Applies a mixing model between a Markov chain and a motif matrix to create
 * samples corresponding to a certain target motif. The mixing coefficient alpha
 * is used to determine how much signal (motif matrix frequency values) versus
 * noise (Markov chain frequency values) should be sampled:
 * 
 * forall i, alpha*f_i + (1-alpha)*pi_i,
 * 
 * where f_i is the motif matrix frequency value at position i and pi_i the
 * Markov frequency at position i.
 * 
 */
public class MixtureSampler {
	/**
	 * Rows are indexed by motif position, and each row holds the four base frequencies for that
	 * position, indexed 0 to 3.
	 */
	private final double[][] motifMatrix;
	private final MarkovChain model;
	private final Random r = new Random();

	public MixtureSampler(double[][] motifMatrix, MarkovChain model) {
		this.motifMatrix = motifMatrix;
		this.model = model;
	}

	/**
	 * Sample a sequence where at each position i, with probability alpha an
	 * element is drawn from the i-th row of the motif matrix, and with 1-alpha
	 * from the i-th Markov probability distribution.
	 * 
	 * @param alpha
	 * @return
	 */
	public int[] getSample(final double alpha) {
		// Positions are filled left to right because Markov sampling conditions on bases already
		// written into this array.
		int[] charIndices = new int[motifMatrix.length];
		for (int pos = 0; pos < charIndices.length; pos++)
			charIndices[pos] = samplePosition(pos, charIndices, alpha);			
		return charIndices;
	}

	/**
	 * Samples n times and constructs a motif from all samples.
	 * @param alpha
	 * @param n number of samples
	 * @param bgFreqs background frequencies of returned motif
	 * @return
	 */
	public SequenceMotif getSampledMotif(final double alpha,
			final int n, final double[] bgFreqs) {
		int[][] baseCounts = new int[motifMatrix.length][4];
		for (int i = 0; i < n; i++) {
			int[] chars = getSample(alpha);
			for (int pos = 0; pos < chars.length; pos++)
				baseCounts[pos][chars[pos]]++;
		}
		SequenceMotif motif = new SequenceMotif("TEST", baseCounts, n,
				bgFreqs);
		return motif;
	}

	/**
	 * Get the probability of obtaining a specified sequence.
	 * 
	 * @param charIndices
	 * @param alpha
	 * @return
	 */
	public double getProbability(final int[] charIndices, final double alpha) {
		// This is the product of per-position probabilities. An empty array yields 1.
		double prob = 1d;
		for (int pos = 0; pos < charIndices.length; pos++)
			prob *= getPositionProbability(pos, charIndices, alpha);
		return prob;
	}

	/**
	 * Get the probability of obtaining a specified nucleotide index at the 
	 * given position.
	 * 
	 * @param pos
	 * @param charIndices all previous positions must be assigned
	 * @param alpha
	 * @return
	 */
	private double getPositionProbability(final int pos,
			final int[] charIndices, final double alpha) {
		if (alpha == 1d)
			return motifMatrix[pos][charIndices[pos]];
		if (alpha == 0d)
			return getMarkovModelProbability(pos, charIndices);
		// This mirrors samplePosition: the motif row with weight alpha, and the Markov
		// distribution with weight 1 - alpha.
		return alpha * (motifMatrix[pos][charIndices[pos]]) + 
				(1d - alpha)
						* getMarkovModelProbability(pos, charIndices);
	}

	/**
	 * Sample the specified position given the already assigned upstream
	 * positions (if any).
	 * 
	 * @param pos
	 * @param charIndices
	 * @param alpha
	 * @return
	 */
	private int samplePosition(final int pos, final int[] charIndices,
			final double alpha) {
		if (alpha == 1d)
			return sampleMotifMatrix(pos);
		if (alpha == 0d)
			return sampleMarkovModel(pos, charIndices);
		// nextDouble is in [0,1), so the Markov model is chosen with probability 1 - alpha.
		if (r.nextDouble() > alpha)
			return sampleMarkovModel(pos, charIndices);
		return sampleMotifMatrix(pos);
	}

	private void normalizeToOne(double[] vals) {
		double sum = 0d;
		for (int i = 0; i < vals.length; i++)
			sum += vals[i];

		// Zero mass becomes uniform 0.25, which assumes exactly four entries. Any other sum is
		// rescaled, e.g. {2,1,1,0} becomes {0.5,0.25,0.25,0}.
		if (sum == 1d)
			return;
		else if (sum == 0d) {
			for (int i = 0; i < vals.length; i++)
				vals[i] = 0.25d;
		} else {
			for (int i = 0; i < vals.length; i++)
				vals[i] /= sum;
		}
	}

	/**
	 * Sample the specified position using the Markov model, possibly conditioning
	 * on previous bases.
	 * 
	 * @param position
	 * @param indices
	 * @return
	 */
	private int sampleMarkovModel(int position, int[] indices) {
		// Context starts at max(0, position - order), so early positions condition on fewer
		// preceding bases.
		double[] freqs = model.getProbabilitiesForNextBase(indices, Math.max(0,
				position - model.getOrder()), position);
		normalizeToOne(freqs);
		double rand = r.nextDouble();
		double sum = 0d;
		for (int base = 0; base < 4; base++) {
			sum += freqs[base];
			if (sum > rand)
				return base;
		}
		// This is reached only when rounding leaves the cumulative sum at or below rand. The
		// leftover goes to base 3.
		return 3;
	}
	
	/**
	 * Get the probability of obtaining the value specified by indices[position],
	 * given the already assigned previous positions in indices (if any).
	 * 
	 * @param position
	 * @param indices
	 * @return
	 */
	private double getMarkovModelProbability(int position, int[] indices) {
		double[] freqs = model.getProbabilitiesForNextBase(indices, Math.max(0,
				position - model.getOrder()), position);
		normalizeToOne(freqs);		
		return freqs[indices[position]];
	}

	/**
	 * Sample the specified position directly from the motif matrix.
	 * 
	 * @param position
	 * @return
	 */
	private int sampleMotifMatrix(int position) {
		double rand = r.nextDouble();
		double sum = 0d;
		for (int base = 0; base < 4; base++) {
			// Motif rows are not normalized here. Any mass missing from a row ends up on base 3
			// through the fallback below.
			sum += motifMatrix[position][base];
			if (sum > rand)
				return base;
		}
		return 3;		
	}	
}
