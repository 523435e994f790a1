package utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MannWhitneyTest {

	@Test
	public void lowerTailOfGroupOneUnderTheNormalApproximation() {
		// Every group-1 value is larger: U1 = 0, mean 4.5, sd sqrt(5.25), P = Phi(-1.964).
		double p = new MannWhitney().getP(new double[] {10, 9, 8}, new double[] {1, 2, 3}, true);
		assertEquals(0.02477, p, 1e-4);
		assertEquals(p, new MannWhitney().getP(new double[] {10, 9, 8, 1, 2, 3}, new int[] {1, 1, 1, 2, 2, 2}, true), 1e-12);
	}

	@Test
	public void tiesAreBrokenByGroupAsAsked() {
		double[] same = {5, 5};
		double optimistic = new MannWhitney().getP(same, same, true);
		double pessimistic = new MannWhitney().getP(same, same, false);
		// Optimistic puts group 1 first (U1 = 0, mean 2, sd sqrt(5/3)), pessimistic last (U1 = 4).
		assertEquals(1 - optimistic, pessimistic, 1e-9);
		assertEquals(0.0607, optimistic, 1e-4);
	}

	@Test
	public void largeGroupsStillGetTheNormalApproximation() {
		// Group 1 holds 1, 3, ... 2199 and group 2 holds 0, 2, ... 2198: U1 = 604450, mean 605000,
		// sd sqrt(1100 * 1100 * 2201 / 12), P = Phi(-0.0369).
		double[] odd = new double[1100];
		double[] even = new double[1100];
		for (int i = 0; i < 1100; i++) {
			odd[i] = 2 * i + 1;
			even[i] = 2 * i;
		}
		assertEquals(0.4853, new MannWhitney().getP(odd, even, true), 1e-4);
	}
}
