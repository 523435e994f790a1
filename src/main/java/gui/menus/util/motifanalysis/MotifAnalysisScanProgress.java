/*
 * Tracks one motif's scan: running totals of sites, bases and locations, plus two cumulative score
 * histograms, one fed by addScore and one by addScoreAlign. The scanner adds scores and totals,
 * asks isPublishInterval whether it is time to report, and calls publishCopy. publishCopy moves
 * the next base-count checkpoint forward and returns a snapshot whose histograms are copies, so
 * scores added later do not change what was published.
 */
package gui.menus.util.motifanalysis;

import org.apache.commons.math.util.MathUtils;

public class MotifAnalysisScanProgress
{
	private final int motifID;
	private final long ttlNumberBasesToBeScanned;
	private long numSitesChecked;
	private long numBasesScanned;
	private long numLocationsChecked;
	private long[] binCounts;
	private long[] optionalAlignBinCounts;
	private final BinnedMotifScores binnedScore;
	private final BinnedMotifScores alignBinnedScore;
	
	
	/**
	 * Splits the run into this many base-count checkpoints, in addition to the timed publishes.
	 */
	private int numPublishIntervals = 100;
	private long lastPublishTime = System.currentTimeMillis();
	/**
	 * Starts at 0, so the first isPublishInterval call returns true.
	 */
	private long nextPublishBaseCount = 0;
	
	/**
	 * The scan results will be binned into numBins bins whose cutoffs step down from maxScore
	 * by percentIncrement percent of maxScore.
	 * @param motifID
	 * @param numBins
	 * @param maxScore
	 * @param percentIncrement
	 * @param ttlNumberBasesToBeScanned
	 */
	public MotifAnalysisScanProgress(
			int motifID,
			int numBins,
			double maxScore,
			double percentIncrement,
			long ttlNumberBasesToBeScanned )
	{
		this.motifID = motifID;
		// Both histograms use the same cutoffs, so their bins line up.
		this.binnedScore = new BinnedMotifScores( maxScore, numBins, percentIncrement );
		this.alignBinnedScore = new BinnedMotifScores( maxScore, numBins, percentIncrement) ;
		this.ttlNumberBasesToBeScanned = ttlNumberBasesToBeScanned;
		this.numSitesChecked = 0;
		this.numBasesScanned = 0;
		this.numLocationsChecked = 0;
	}
	
	private MotifAnalysisScanProgress(
			
			BinnedMotifScores binnedScore,
			BinnedMotifScores alignBinnedScore,
			int motifID,
			long ttlNumberBasesToBeScanned,
			long numSitesChecked,
			long numBasesScanned,
			long numLocations )
	{
		this.motifID = motifID;
		this.binnedScore = binnedScore;
		this.alignBinnedScore = alignBinnedScore;
		this.ttlNumberBasesToBeScanned = ttlNumberBasesToBeScanned;
		this.numSitesChecked = numSitesChecked;
		this.numBasesScanned = numBasesScanned;
		this.numLocationsChecked = numLocations;
		
	}
	
	/**
	 * The arguments are increments that are added to the running totals, not new totals.
	 */
	protected void updateNumSitesChecked( int numSites, int numBasesScanned, int numLocations )
	{
		this.numSitesChecked += numSites;
		this.numBasesScanned += numBasesScanned;
		this.numLocationsChecked += numLocations;
	}
	

	protected void addScore( double lod )
	{
		this.binnedScore.addScore(lod);
	}
	
	protected void addScoreAlign( double lod )
	{
		this.alignBinnedScore.addScore(lod);
	}
	

	public MotifAnalysisScanProgress publishCopy()
	{
		this.lastPublishTime = System.currentTimeMillis();
		// at least one base per step, so the next publish count always advances
		double interval = Math.max(1, (double) ttlNumberBasesToBeScanned / numPublishIntervals);
		// Steps the checkpoint past numBasesScanned, capped at the total: for a total of 1000 the
		// step is 10, and after 35 bases the checkpoint goes 10, 20, 30, 40 and stops at 40.
		while( nextPublishBaseCount < numBasesScanned && nextPublishBaseCount != ttlNumberBasesToBeScanned)
			nextPublishBaseCount = Math.min(ttlNumberBasesToBeScanned, (long) MathUtils.round( nextPublishBaseCount + interval, 0));
		// The snapshot gets copied histograms, and its own publish timer and checkpoint start
		// afresh.
		return new MotifAnalysisScanProgress( 
				this.binnedScore.getCopy(),
				this.alignBinnedScore.getCopy(),
				this.motifID,
				this.ttlNumberBasesToBeScanned,
				this.numSitesChecked,
				this.numBasesScanned,
				this.numLocationsChecked);
	}
	
	/**
	 * For long-running scans, this implements a 2 second and fixed publication
	 * interval publication scheme.
	 */
	public boolean isPublishInterval()
	{
		long timeSinceLast = System.currentTimeMillis() - lastPublishTime;
		// Uses >=, so reaching the checkpoint exactly triggers a publish.
		return timeSinceLast > 2000 || numBasesScanned >= nextPublishBaseCount;
	}
	
	/**
	 * Exact equality: the scan counts as done only when the added base counts sum to exactly the
	 * total.
	 */
	public boolean isDone() { return this.numBasesScanned == this.ttlNumberBasesToBeScanned; }
	
	public long getNumSitesChecked() {
		return numSitesChecked;
	}

	public long getNumBasesScanned() {
		return numBasesScanned;
	}

	public long getNumLocationsChecked() {
		return numLocationsChecked;
	}
	
	public long getTtlNumberBasesToBeScanned() { return ttlNumberBasesToBeScanned; }

	public long[] getBinCounts()
	{
		return binCounts;
	}

	public long[] getOptionalAlignBinCounts()
	{
		return optionalAlignBinCounts;
	}
	
	public int getMotifID() {
		return motifID;
	}
	public BinnedMotifScores getBinnedScore()
	{
		return binnedScore;
	}
	public BinnedMotifScores getAlignBinnedScore()
	{
		return alignBinnedScore;
	}

	

}
