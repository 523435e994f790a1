package belbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.math.distribution.HypergeometricDistributionImpl;
import org.junit.Test;

public class FisherExactTest {

	@Test
	public void leftTailOnBothSidesOfTheMeanMatchesHandWorkedTables() {
		FisherExact fisher = new FisherExact(1000);
		// Rows 10 and 14, first column 12, C(24,12) = 2704156. Below the mean (5):
		// P(a=0) + P(a=1) = (C(10,0)C(14,12) + C(10,1)C(14,11)) / C(24,12) = (91 + 3640) / 2704156.
		assertEquals(3731.0 / 2704156, fisher.getLeftTailedP(1, 9, 11, 3), 1e-15);
		// Above the mean only a=10 lies to the right: 1 - C(10,10)C(14,2) / C(24,12).
		assertEquals(1 - 91.0 / 2704156, fisher.getLeftTailedP(9, 1, 3, 11), 1e-12);
	}

	@Test
	public void farTailsOfLargeTablesKeepTheirRelativePrecision() throws Exception {
		FisherExact fisher = new FisherExact(1000000);
		// 100 hits of 1000 in the first row against 300 of 1000 in the second (mean 200).
		double p = fisher.getLeftTailedP(100, 900, 300, 700);
		double expected = new HypergeometricDistributionImpl(2000, 400, 1000).cumulativeProbability(100);
		assertTrue(p > 0 && p < 1e-20);
		assertEquals(1, p / expected, 1e-6);
	}

	@Test
	public void tablesAboveTheSizeLimitGiveNaN() {
		FisherExact fisher = new FisherExact(20);
		assertTrue(Double.isNaN(fisher.getLeftTailedP(1, 9, 11, 3)));
	}
}
