package belbefen;

import org.apache.commons.math.special.Gamma;

/**
 * Hypergeometric tail probabilities for drawing a sample without replacement from a population
 * that holds a number of successes. Log factorials are read from a shared lookup table, where
 * entry i holds log(i!).
 */
public class CalculateHyperGeometric {

	/**
	 * Number of entries in the shared lookup. Larger values are computed directly.
	 */
	private static final int LOOKUP_SIZE = 100001;
	private static double[] factorialLookup = null;

	private final int populationSize;
	private int numberOfSuccesses;
	private final int sampleSize;
	private final double[] lookup;

	public CalculateHyperGeometric(int populationSize, int numberOfSuccesses, int sampleSize, double[] lookup) {
		this.populationSize = populationSize;
		this.numberOfSuccesses = numberOfSuccesses;
		this.sampleSize = sampleSize;
		this.lookup = lookup;
	}

	/**
	 * Returns the natural log factorials of 0 to 100,000, built once and shared by all callers.
	 */
	public static synchronized double[] getFactorialLookup() {
		if (factorialLookup == null) {
			double[] table = new double[LOOKUP_SIZE];
			table[0] = 0;
			for (int i = 1; i < LOOKUP_SIZE; i++) {
				table[i] = table[i - 1] + Math.log(i);
			}
			factorialLookup = table;
		}
		return factorialLookup;
	}

	public void setNumberOfSuccesses(int numberOfSuccesses) {
		this.numberOfSuccesses = numberOfSuccesses;
	}

	/**
	 * Upper tail P(X >= x): the chance that the sample holds x or more successes. For example, a
	 * population of 10 with 4 successes and a sample of 3 gives 1/3 for x = 2.
	 */
	public double probabilityXorMore(int x) {
		int lowest = Math.max(x, Math.max(0, sampleSize - (populationSize - numberOfSuccesses)));
		int highest = Math.min(numberOfSuccesses, sampleSize);
		double logAllSamples = logChoose(populationSize, sampleSize);
		double sum = 0;
		for (int k = lowest; k <= highest; k++) {
			sum += Math.exp(logChoose(numberOfSuccesses, k)
					+ logChoose(populationSize - numberOfSuccesses, sampleSize - k)
					- logAllSamples);
		}
		return sum;
	}

	private double logChoose(int n, int k) {
		return logFactorial(n) - logFactorial(k) - logFactorial(n - k);
	}

	private double logFactorial(int n) {
		if (n < lookup.length) {
			return lookup[n];
		}
		return Gamma.logGamma(n + 1.0);
	}
}
