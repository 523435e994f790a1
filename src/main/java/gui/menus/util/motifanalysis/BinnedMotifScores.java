/*
 * Counts motif scores cumulatively against cutoffs that step down from a maximum: each bin holds
 * how many added scores reached its cutoff, so a lower cutoff's count is never below a higher
 * one's.
 */
package gui.menus.util.motifanalysis;

import java.util.Arrays;

public class BinnedMotifScores
{

	final long[] binCounts;
	final double[] cutoffsHiToLow;
	final int topIndex;
	
	protected BinnedMotifScores(
			double maxScore,
			int numBins,
			double percentIncrement )
	{
		binCounts = new long[numBins];
		cutoffsHiToLow = new double[numBins];
		// Each step is percentIncrement percent of maxScore; with maxScore 12, 5 bins and 20
		// percent the cutoffs are 12, 9.6, 7.2, 4.8, 2.4.
		double lodIncrement = maxScore/(100/percentIncrement);
		for (int i = 0; i < numBins; i++)
			cutoffsHiToLow[i] = maxScore - i*lodIncrement;
		// Index of the last and lowest cutoff, which getMinScore returns.
		topIndex = cutoffsHiToLow.length-1;
	}
	
	private BinnedMotifScores(
			long[] binCounts,
			double[] cutoffs,
			int topIndex )
	{
		this.binCounts = binCounts;
		this.cutoffsHiToLow = cutoffs;
		this.topIndex = topIndex;
	}
	
	public BinnedMotifScores getCopy()
	{
		return new BinnedMotifScores(
				Arrays.copyOf( binCounts, binCounts.length),
				Arrays.copyOf( cutoffsHiToLow, cutoffsHiToLow.length),
				topIndex);
	}

	/**
	 * The incoming array must be at least as long as this one; any extra entries are ignored.
	 */
	public void addBinCounts( long[] binCounts )
	{
		for (int i = 0; i < this.binCounts.length; i++)
		{
			this.binCounts[i] += binCounts[i];
		}
	}
	
	public void clearCounts()
	{
		for (int i = 0; i < binCounts.length; i++)
			binCounts[i] = 0;
	}
	
	public double getMinScore()
	{
		return cutoffsHiToLow[topIndex];
	}
	
	/**
	 * Counts the score in every bin whose cutoff it reaches, starting from the lowest cutoff.
	 * @param lod
	 */
	public void addScore( double lod )
	{
		// With cutoffs 10, 9, ..., 1, a score of 7.5 increments the bins for 1 through 7 and
		// returns at 8.
		for (int i = topIndex; i >= 0; i--)
		{
			if (cutoffsHiToLow[i] <= lod)
				binCounts[i]++;
			else
				return;
		}
	}
	
	/**
	 * Bin numbers count up from the lowest cutoff: bin 1 reads the last array entry, and bin
	 * numBins reads the first.
	 */
	public long getNumHitsInBin( int binNumberLowToHigh ) { return binCounts[binCounts.length - binNumberLowToHigh]; }
	public int getNumBins() { return binCounts.length; }
}
