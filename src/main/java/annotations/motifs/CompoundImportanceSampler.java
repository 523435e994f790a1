/*
 * Builds numIntermediateDistributions plus two mixture levels with alpha spaced evenly from 0 to
 * 1, gives level i round(10^(1 - alpha) * numSamplesForMotif) samples, and sets each level's
 * mixture ratio to its share of all samples. loadDistribution fills the shared
 * BinnedWeightedDistribution, first with a plus-strand pass, then a minus-strand pass, and then
 * calls its finalize. Each pass draws samples from every level, weights each sample by background
 * probability over its mixture probability, scores it at window 0 on that strand, and adds the
 * score with its weight. For example, one intermediate level and 100 base samples give alphas 0,
 * 0.5 and 1 with 1000, 316 and 100 samples, and ratios of about 0.706, 0.223 and 0.071.
 */
package annotations.motifs;

import gui.menus.workers.CancelRequester;

import utilities.BinnedWeightedDistribution;
import utilities.sequence.MarkovChain;

/*
 * Importance sampling of motif scores over a mixture of distributions ranging from the
 * random background model (alpha = 0) to the motif target (alpha = 1). Each sample is
 * weighted by the ratio of its background probability to its probability under the mixture.
 */
public class CompoundImportanceSampler {
	private final BinnedWeightedDistribution sampleDistribution;
	
	private final ScorableSeq motif;
	
	private final int numDistributions;
	
	private final double[] alphaValues;
	private final int[] numSamples;
	private final double[] mixtureRatios;
	
	private final MixtureSampler plusSampler;
	private final MixtureSampler minusSampler;
	
	private final boolean verbose;
	
	public CompoundImportanceSampler(ScorableSeq motif, MarkovChain model, int numIntermediateDistributions, BinnedWeightedDistribution sampleDistribution, final int numSamplesForMotif, boolean verbose) {
		this.motif = motif;
		
		numDistributions = 2 + numIntermediateDistributions;
		alphaValues = new double[numDistributions];
		numSamples = new int[numDistributions];
		mixtureRatios = new double[numDistributions];

		plusSampler = new MixtureSampler(motif.getFrequencyMatrix(), model);
		// The minus-strand sampler draws from MotifUtilities.reverseMatrix of the frequency
		// matrix, and its samples are scored with scoreSequenceWindowMinusStrand.
		minusSampler = new MixtureSampler(MotifUtilities.reverseMatrix(motif.getFrequencyMatrix()), model);
		
		this.sampleDistribution = sampleDistribution;
		this.verbose = verbose;
		
		final double alphaDelta = 1.0/(numDistributions-1);
		
		int ttlSampleCount = 0;
		
		for (int i = 0; i < numDistributions;i++) {
			alphaValues[i] = i*alphaDelta;
			
			// Math.max keeps at least one sample per level even when numSamplesForMotif is 0 or
			// rounding would give zero.
			numSamples[i] = Math.max(1, (int)Math.round(Math.pow(10, 1-alphaValues[i])*numSamplesForMotif));
			ttlSampleCount += numSamples[i];
		}

		//avoid rounding problems
		alphaValues[numDistributions - 1] = 1;

		//compute mixing ratios
		for (int i = 0; i < numDistributions;i++) {
			mixtureRatios[i] = (double)numSamples[i] / (double)ttlSampleCount;
		}
		
		if (verbose) {
			for (int i = 0; i < numDistributions;i++) {
				System.out.println("Dist#"+i);
				System.out.println("\tAlpha: "+alphaValues[i]);
				System.out.println("\tNum Samples: "+numSamples[i]);
				System.out.println("\tRatio: "+mixtureRatios[i]);
			}
			System.out.println();
		}
		
	}
	
	/**
	 * Uses only the plus-strand sampler.
	 */
	public SequenceMotif getSampledMotif(double alpha, int numSamples, double[] bgFreqs) {
		return plusSampler.getSampledMotif(alpha, numSamples, bgFreqs);
	}
	
	public void loadDistribution(CancelRequester optionalCancelRequester) throws Exception {
		// On cancellation each pass returns at its next check, and finalize still runs on the
		// values added so far.
		loadDistribution(true,optionalCancelRequester);
		loadDistribution(false,optionalCancelRequester);
		sampleDistribution.finalize();		
	}
	
	private void loadDistribution(boolean plusStrand, CancelRequester optionalCancelRequester) throws Exception {
		final MixtureSampler sampler = plusStrand ? plusSampler : minusSampler;
		
		if (verbose) {
			System.out.println("********* STRAND: "+plusStrand);
		}
		
		// Floor, about 3.7e-44, that replaces non-positive probabilities so the weight never
		// divides by zero.
		final double minProbability = Math.exp(-100);
		
		for (int i = 0; i < numDistributions;i++) {

			int numSamplesOverZero = 0;
			
			for (int sampleNum = 0; sampleNum < numSamples[i];sampleNum++) { //for each sampling round				
				if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested()) {
					return;
				}
				
				// The sample is used directly as a base-index array for scoring at window 0, so
				// its indices serve as matrix columns.
				final int[] s = sampler.getSample(alphaValues[i]);
				
				double bgProb = sampler.getProbability(s, 0);
				
				
				// The mixture probability adds ratio times probability over all levels and is
				// built from the unfloored background probability; if both are floored, the weight
				// is 1.
				double cumulativeQw = mixtureRatios[0]*bgProb;
				
				for (int dist = 1; dist < numDistributions;dist++) {
					double d = sampler.getProbability(s, alphaValues[dist]);
					cumulativeQw += mixtureRatios[dist]*d;
				} 
				
				if (bgProb <= 0) {
					bgProb = minProbability; 
				}
				
				if (cumulativeQw <= 0) {
					cumulativeQw = minProbability;
				}
				
				final double weight = bgProb / cumulativeQw;
				
				final double score =  plusStrand ? motif.scoreSequenceWindowPlusStrand(s, 0) : motif.scoreSequenceWindowMinusStrand(s, 0);

				if (score > 0) {
					numSamplesOverZero++;
				}
				
				sampleDistribution.addValue(score, weight);
			}
			
			if (verbose) {
				System.out.println("  --> DISTRIBUTION#"+i+": "+(((double)numSamplesOverZero / (double)numSamples[i])*100 )+"% scores over zero");
			}
		}
	}
}
