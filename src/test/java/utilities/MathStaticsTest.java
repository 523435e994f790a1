package utilities;

import static org.junit.Assert.assertEquals;

import annotations.enums.DataMergeOperation;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MathStaticsTest {

	@Test
	public void perArrayMeanSkipsAnIntegerArrayWithNoValues() {
		// The second data set has no value at the location, so the mean of 1, 2, 3 and 10 per set is mean(2, 10).
		double val = MathStatics.getResult(Arrays.asList(new Integer[] {1, 2, 3}, new Integer[0], new Integer[] {10}),
				Collections.<double[]>emptyList(), DataMergeOperation.Mean, true);
		assertEquals(6, val, 1e-9);
	}
}
