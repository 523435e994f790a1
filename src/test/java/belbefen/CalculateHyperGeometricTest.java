/*
 * Checks CalculateHyperGeometric's upper-tail probability two ways: against hand-counted draws
 * from a ten-gene population, and against Apache Commons Math's hypergeometric distribution for a
 * population larger than the factorial lookup table.
 */
package belbefen;

import static org.junit.Assert.assertEquals;

import org.apache.commons.math.distribution.HypergeometricDistributionImpl;
import org.junit.Test;

public class CalculateHyperGeometricTest {

	@Test
	public void upperTailMatchesHandWorkedDraws() {
		// 10 genes, 4 in the term, 3 drawn; C(10,3) = 120.
		CalculateHyperGeometric hyper = new CalculateHyperGeometric(10, 0, 3, CalculateHyperGeometric.getFactorialLookup());
		hyper.setNumberOfSuccesses(4);
		// P(X >= 2) = (C(4,2)C(6,1) + C(4,3)C(6,0)) / 120 = 40/120
		assertEquals(1.0 / 3, hyper.probabilityXorMore(2), 1e-12);
		// P(X >= 1) = 1 - C(6,3)/120
		assertEquals(5.0 / 6, hyper.probabilityXorMore(1), 1e-12);
		// More than the term holds cannot be drawn.
		hyper.setNumberOfSuccesses(2);
		// A tolerance of 0 demands an exact zero here, not merely a very small value.
		assertEquals(0, hyper.probabilityXorMore(3), 0);
	}

	@Test
	public void populationsBeyondTheLookupAreStillExact() throws Exception {
		double[] lookup = CalculateHyperGeometric.getFactorialLookup();
		// Going 50000 past the lookup's length puts the population outside the precomputed table.
		int population = lookup.length + 50000;
		CalculateHyperGeometric hyper = new CalculateHyperGeometric(population, 300, 2000, lookup);
		double expected = new HypergeometricDistributionImpl(population, 300, 2000).upperCumulativeProbability(12);
		// Comparing the ratio with 1 checks relative error, which stays meaningful however small
		// the tail probability is.
		assertEquals(1, hyper.probabilityXorMore(12) / expected, 1e-8);
	}
}
