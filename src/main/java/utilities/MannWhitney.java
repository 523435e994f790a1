/*
 * Computes a one-sided p-value for the Mann-Whitney U test between two groups of values. Each getP
 * pairs values with group labels, sorts them in descending tolerance-bucket order with cross-group
 * ties ordered by the optimistic flag, and counts U for each group. It returns the normal
 * cumulative probability at U1, using mean n1*n2/2 and standard deviation sqrt(n1*n2*(N+1)/12), or
 * -1 if the distribution throws.
 */
package utilities;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.Distribution;
import org.apache.commons.math.distribution.NormalDistributionImpl;

/**
 * Mann-Whitney U test with a normal approximation. Values in the same tolerance-wide bucket are ties, which the
 * sort breaks by group instead of averaging ranks.
 */
public class MannWhitney {
	/**
	 * Values in the same 0.0001-wide bucket count as equal.
	 */
	private static double tolerance = 0.0001;
	/**
	 * When set, intermediate counts, U values, mean, deviation and p-value are printed.
	 */
	private boolean verbose = false;
	
	/**
	 * Labels must be 1 or 2; other labels are counted in neither group, which triggers the printed
	 * check, yet the computation still runs.
	 */
	public double getP(double[] vals, int[] group1or2, boolean optimiscticSort) {
		int numGroup1 = 0;
		int numGroup2 = 0;
		ValGroupPair[] vgps = new ValGroupPair[vals.length];
		for (int i = 0; i < vals.length; i++) {
			vgps[i] = new ValGroupPair(vals[i],group1or2[i]);
			if (group1or2[i] == 1) {
				numGroup1++;
			} else if (group1or2[i] == 2) {
				numGroup2++;
			}
		}
		if (numGroup1 + numGroup2 != vals.length) System.out.println("Programmer error!");
		Arrays.sort(vgps, new Comparator<ValGroupPair>() {
			@Override
			public int compare(ValGroupPair o1, ValGroupPair o2) {
				int comp = compareWithinTolerance(o1.val, o2.val);
				if (comp == 0 && o1.group != o2.group) {
						// With the optimistic flag, tied group-1 entries sort before group-2 ones,
						// so tied pairs add nothing to U1 and the lower-tail p is smaller.
						if (optimiscticSort) {
							//group 1 comes first
							if (o1.group < o2.group) return -1;
							else return 1;
						} else {
							//group 2 comes first
							if (o1.group < o2.group) return 1;
							else return -1;
						}
					
				}
				return comp;
			}
		});
		int u1 = getUwithNoTiesAllowed(vgps, 1);
		int u2 = getUwithNoTiesAllowed(vgps, 2);
		// With every label 1 or 2, U1 + U2 equals n1 * n2, because each cross-group pair adds to
		// exactly one of them.
		if (u1 + u2 != numGroup1 * numGroup2) System.out.println("Programmer error!\t" + 
		numGroup1 + "\t" + numGroup2);
		
		
		double stdDev = getNormalApproximationStdDev(vgps,numGroup1,numGroup2);
		double mean = numGroup1*numGroup2 / 2.0;
		NormalDistributionImpl impl = new NormalDistributionImpl(mean,stdDev);
		if (verbose) {
			System.out.println("ITEMS: " + numGroup1 + ", " + numGroup2);
			System.out.println("U-VALS: " + u1 + ", " + u2);
			System.out.println("STDEV:" + stdDev + 
					"\t" + "MEAN:" + mean);
		}
		
		try {
			if (verbose) System.out.println("P: " + ((Distribution) impl).cumulativeProbability(u1));
			// Lower-tail probability P(U <= U1) under the normal approximation, with no continuity
			// correction.
			return ((Distribution) impl).cumulativeProbability(u1);
		} catch (MathException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	
	/**
	 * Same test with groups given as two arrays; group sizes come from the array lengths.
	 */
	public double getP(double[] vals1, double[] vals2, boolean optimiscticSort) {
		ValGroupPair[] vgps = new ValGroupPair[vals1.length + vals2.length];
		for (int i = 0; i < vals1.length; i++) {
			vgps[i] = new ValGroupPair(vals1[i],1);
		}
		for (int i = 0; i < vals2.length; i++) {
			vgps[i + vals1.length] = new ValGroupPair(vals2[i],2);
		}
		Arrays.sort(vgps, new Comparator<ValGroupPair>() {
			@Override
			public int compare(ValGroupPair o1, ValGroupPair o2) {
				int comp = compareWithinTolerance(o1.val, o2.val);
				if (comp == 0 && o1.group != o2.group) {
						if (optimiscticSort) {
							if (o1.group < o2.group) return -1;
							else return 1;
						} else {
							if (o1.group < o2.group) return 1;
							else return -1;
						}
					
				}
				return comp;
			}
		});
		int u1 = getUwithNoTiesAllowed(vgps, 1);
		int u2 = getUwithNoTiesAllowed(vgps, 2);
		if (u1 + u2 != vals1.length * vals2.length) System.out.println("Programmer error!\t" + 
		vals1.length * vals2.length);
		
		
		double stdDev = getNormalApproximationStdDev(vgps,vals1.length,vals2.length);
		double mean = vals1.length*vals2.length / 2.0;
		NormalDistributionImpl impl = new NormalDistributionImpl(mean,stdDev);
		if (verbose) {
			System.out.println("ITEMS: " + vals1.length + ", " + vals2.length);
			System.out.println("U-VALS: " + u1 + ", " + u2);
			System.out.println("STDEV:" + stdDev + 
					"\t" + "MEAN:" + mean);
		}
		try {
			if (verbose) System.out.println("P: " + ((Distribution) impl).cumulativeProbability(u1));
			return ((Distribution) impl).cumulativeProbability(u1);
		} catch (MathException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	private double getNormalApproximationStdDev(ValGroupPair[] vgps, int numGroup1, int numGroup2) {
		int N = vgps.length;
		// No tie correction is subtracted because the sort already gives each entry a distinct
		// position; e.g. n1 = 9, n2 = 12, N = 21 gives sqrt(198), about 14.07.
		double tiePenalty = 0; //don't have ties at present
		return Math.sqrt((double) numGroup1*numGroup2 * (N+1) / 12.0 - tiePenalty);
	}
	
	/*
	 * since ties have been broken by the sort, assumes each val has a unique rank
	 */
	private int getUwithNoTiesAllowed(ValGroupPair[] vgps, int group) {
		// Counts other-group entries earlier in the descending order, so each group member adds
		// the number of other-group values above it; e.g. [5 g2, 3 g1, 1 g2] gives U1 = 1 and U2 =
		// 1.
		int numBefore = 0;
		int u = 0;
		for (int i = 0; i < vgps.length; i++) {
			if (vgps[i].group != group) ++numBefore;
			else {
				u += numBefore;
			}
		}
		return u;
	}
	
	/**
	 * Compares in the same descending bucket order as compareWithinTolerance.
	 */
	private class ValGroupPair implements Comparable<ValGroupPair> {
		double val;
		int group;
		double rank = -1;
		public ValGroupPair(double val, int group) {
			this.val = val;
			this.group = group;
		}
		@Override
		public int compareTo(ValGroupPair o) {
			return compareWithinTolerance(val,o.val);
		}
	}
	
	/**
	 * @return -1 if v1 falls in a higher tolerance-wide bucket than v2
	 * 			0 if v1 and v2 fall in the same tolerance-wide bucket
	 * 			1 if v1 falls in a lower tolerance-wide bucket than v2
	 */
	private static int compareWithinTolerance(double v1, double v2) {
		// Floor division puts values into tolerance-wide buckets: 0.00012 and 0.00018 share bucket
		// 1, while 0.00018 and 0.00021, though closer than tolerance, fall into buckets 1 and 2.
		return Double.compare(Math.floor(v2 / tolerance), Math.floor(v1 / tolerance));
	}
	
	/**
	 * Runs the test on two samples with many tied values; the p-value is discarded and printed
	 * only when verbose is set.
	 */
	public static void main(String[] args) {
		double[] v1 = {2,2,2,2,4,4,8,8,8};
		double[] v2 = {2,2,2,2,2,4,4,4,4,4,4,4};
		MannWhitney mw = new MannWhitney();
		mw.getP(v1,v2,true);
	}
}
