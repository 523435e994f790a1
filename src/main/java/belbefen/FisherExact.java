package belbefen;

import org.apache.commons.math.special.Gamma;

/**
 * Fisher's exact test on a 2x2 table
 * <pre>
 *   a  b
 *   c  d
 * </pre>
 * with all margins held fixed, so the top-left cell follows a hypergeometric distribution.
 */
public class FisherExact {

	/**
	 * Tables whose counts sum above this give NaN.
	 */
	private final int maxSize;

	public FisherExact(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Left tail P(A <= a): the chance, given the margins, of a top-left count of a or less. A
	 * small value means the first row holds fewer hits than the second row would predict. For
	 * example, a=1, b=9, c=11, d=3 gives 3731/2704156.
	 */
	public double getLeftTailedP(int a, int b, int c, int d) {
		int n = a + b + c + d;
		if (n > maxSize) {
			return Double.NaN;
		}
		// Below the mean the terms shrink moving left, so summing from a keeps tiny tails exact.
		// At or above the mean the complement is summed instead, since P(a) itself may underflow.
		double mean = (double) (a + b) * (a + c) / n;
		if (a < mean) {
			return sumTowardsLowerA(a, b, c, d);
		}
		return Math.max(0, 1 - sumTowardsHigherA(a + 1, b - 1, c - 1, d + 1));
	}

	/**
	 * Probability of the table itself.
	 */
	private double getP(int a, int b, int c, int d) {
		int n = a + b + c + d;
		return Math.exp(logFactorial(a + b) + logFactorial(c + d) + logFactorial(a + c) + logFactorial(b + d)
				- logFactorial(a) - logFactorial(b) - logFactorial(c) - logFactorial(d) - logFactorial(n));
	}

	/**
	 * Sum of the table and every table with a smaller top-left cell.
	 */
	private double sumTowardsLowerA(int a, int b, int c, int d) {
		double p = getP(a, b, c, d);
		double sum = p;
		while (a > 0 && d > 0 && p > 0) {
			p *= (double) a * d / ((double) (b + 1) * (c + 1));
			a--;
			d--;
			b++;
			c++;
			sum += p;
		}
		return sum;
	}

	/**
	 * Sum of the table and every table with a larger top-left cell. A table that cannot exist
	 * (b or c below zero) gives 0.
	 */
	private double sumTowardsHigherA(int a, int b, int c, int d) {
		if (b < 0 || c < 0) {
			return 0;
		}
		double p = getP(a, b, c, d);
		double sum = p;
		while (b > 0 && c > 0 && p > 0) {
			p *= (double) b * c / ((double) (a + 1) * (d + 1));
			a++;
			d++;
			b--;
			c--;
			sum += p;
		}
		return sum;
	}

	private static double logFactorial(int n) {
		return Gamma.logGamma(n + 1.0);
	}
}
