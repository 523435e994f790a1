/*
 * Scans every location's sequence with each motif at every offset, in a frame aligned to the
 * longest location, and turns the results into a position profile plus per-motif p-values. Each
 * window score is scaled to a percent of the motif's maximum and written into a per-location ring
 * buffer one smoothing span long. The best score per location over that span goes into a
 * MotifDistributionResult, and successive offsets that land on the same pixel are merged into one
 * result before it is published. process() then hands each result to the listeners registered for
 * its motif and counts it, and the background loop waits on that count. After the scan, offsets
 * whose best score passed each percent cutoff are binned, and a chi-square statistic against a
 * uniform spread is bootstrapped into a p-value that the getters return once the worker is done.
 */
package gui.menus.util.motifDistanceProfiler;

import annotations.LocationSet;
import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ActivityListener;

import io.database.DatabaseFetcher;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import utilities.motiffinding.MotifFinderTask;

/**
 * Intermediate results are published as MotifDistributionResult objects; the Object result of the
 * worker is always null.
 */
public class MotifDistributionProfileTask extends SwingWorker<Object, MotifDistributionResult>
{
	private final LocationSet locationSet;
	/**
	 * When null, doInBackground fetches the locations of locationSet from the database.
	 */
	private Location[] optionalLocations;
	private final ScorableSeq[] motifs;
	/**
	 * directionalStrand scores the strand that matches each location's orientation and
	 * oppositeStrand scores the other one. When includePartialsInSmoothingSpan is false, one
	 * off-sequence window in a span makes that location's span score -1.
	 */
	private final boolean directionalStrand, oppositeStrand, includePartialsInSmoothingSpan;
	/**
	 * Percent of locations whose length sets how far out the p-value offsets reach; the
	 * constructor turns 100 into null.
	 */
	private final Integer optionalAnalyzePvalOutToXpercentSeqCoverage;
	/**
	 * Width in bases of the smoothing span; each motif gets max(1, span - motifLength + 1) windows
	 * per span.
	 */
	private final int smoothingSpan;
	private final DistributionOffsetType dot;
	
	/**
	 * Must stay ascending: the hit-collection loop stops at the first cutoff above a score, and
	 * the later cutoffs are never checked.
	 */
	public static int[] percentCutoffsForChiSquareTest = new int[] { 50, 60, 70, 80, 90, 100 };
	/**
	 * One p-value per cutoff, NaN until computed; a cutoff with no hits keeps NaN.
	 */
	private final Map<ScorableSeq, double[]> motif2pvals;
	private final Map<ScorableSeq, int[]> motif2numHits;

	private final String baseText;
	
	/**
	 * Written by process() on the event thread and read by the background loop for back-pressure,
	 * so it must be volatile.
	 */
	private volatile int numProcessedPublishings = 0;
	/**
	 * Set when the summed location length passes 100,000,000 bases, in which case doInBackground
	 * returns before scanning.
	 */
	private volatile boolean tooManyBases = false;
	
	private final int numBootstrapSimulations;
	private final Map<ScorableSeq, List<ActivityListener<MotifDistributionResult>>> motif2listeners;
		
	/**
	 * Used only to group offsets into pixels; the chi-square section declares a local numBins that
	 * hides this one.
	 */
	private final int numBins;
	
	/**
	 * Width in bases of a centered region whose windows are left out of the chi-square counts.
	 */
	private final Integer optionalCenterWindowToIgnore;
	
	/**
	 * For each motif, sets up an empty listener list, a NaN p-value array and a zero hit-count
	 * array, all sized by the cutoff table. The same motif object listed twice ends up sharing one
	 * entry in each map.
	 */
	public MotifDistributionProfileTask(LocationSet locationSet, Location[] optionalLocations, ScorableSeq[] motifs, 
			int numBootstrapSimulations, Integer optionalAnalyzePvalOutToXpercentSeqCoverage, boolean directionalStrand, boolean oppositeStrand,
			boolean includePartialsInSmoothingSpan, int smoothingSpan, DistributionOffsetType dot, 
			int numBinsUsuallyPixels, Integer optionalCenterWindowToIgnore, String baseText)
	{
		this.numBins = numBinsUsuallyPixels;
		this.locationSet = locationSet;
		this.optionalLocations = optionalLocations;
		this.motifs = motifs;
		// For example, a value of 100 becomes null, so full coverage behaves the same as not
		// setting the option.
		this.optionalAnalyzePvalOutToXpercentSeqCoverage = optionalAnalyzePvalOutToXpercentSeqCoverage == null || 
				optionalAnalyzePvalOutToXpercentSeqCoverage == 100 ? null : optionalAnalyzePvalOutToXpercentSeqCoverage;
		this.numBootstrapSimulations = numBootstrapSimulations;
		this.directionalStrand = directionalStrand;
		this.oppositeStrand = oppositeStrand;
		this.includePartialsInSmoothingSpan = includePartialsInSmoothingSpan;
		this.smoothingSpan = smoothingSpan;
		this.dot = dot;
		this.baseText = baseText;
		this.optionalCenterWindowToIgnore = optionalCenterWindowToIgnore;
		
		this.motif2listeners = new HashMap<ScorableSeq, List<ActivityListener<MotifDistributionResult>>>();
		for (ScorableSeq m : motifs) this.motif2listeners.put(m, new ArrayList<>());
		this.motif2pvals = new HashMap<ScorableSeq, double[]>();
		this.motif2numHits = new HashMap<>();
		for (ScorableSeq motif : motifs) 
		{
			double[] pvals = new double[MotifDistributionProfileTask.percentCutoffsForChiSquareTest.length];
			for (int j = 0; j < pvals.length; j++) pvals[j] = Double.NaN;
			this.motif2pvals.put(motif, pvals);
			this.motif2numHits.put(motif, new int[pvals.length]);
		}
	}

	/**
	 * Only motifs passed to the constructor are accepted. Each listener receives every result
	 * published for its motif, through process().
	 */
	public void addListenerForMotif(ActivityListener<MotifDistributionResult> listener, ScorableSeq motif)
	{
		if (this.motif2listeners.containsKey(motif) == false)  throw new IllegalArgumentException("Motif not found");
		else this.motif2listeners.get(motif).add(listener);
	}
	
	/**
	 * Scanning drives progress from 0 to 50 and bootstrapping from 50 to 100. Returns null early
	 * on cancellation or when too many bases are requested.
	 */
	@Override
	protected Object doInBackground() throws Exception 
	{
		int numPublished = 0;
		// Per motif, one list per cutoff holding the zero-adjusted offsets where a location's best
		// score reached that cutoff.
		Map<ScorableSeq, List<List<Integer>>> motif2offsetsForChiSquare = new HashMap<ScorableSeq, List<List<Integer>>>();
		for (ScorableSeq motif : motifs) 
		{
			motif2offsetsForChiSquare.put(motif, new ArrayList<List<Integer>>());
			for (int i = 0; i < MotifDistributionProfileTask.percentCutoffsForChiSquareTest.length; i++) 
			{
				motif2offsetsForChiSquare.get(motif).add( new ArrayList<Integer>() );
			}
		}
		
		Location[] locs = this.optionalLocations;
		if (locs == null)
		{
			List<Location> list = DatabaseFetcher.getInstance().locations_GET(locationSet);
			locs = list.toArray(new Location[list.size()]);
		}
		
		if (isCancelled()) return null;
		
		// Ring buffers, indexed [motif][location][window slot], holding the last numWindowsInSpan
		// scaled scores. -1 marks a window that runs off the sequence. They are only allocated for
		// the selected strands.
		int[][][] motif2locIndex2dirScore = new int[motifs.length][locs.length][];
		int[][][] motif2locIndex2oppScore = new int[motifs.length][locs.length][];
		// The slot is shared by all locations of a motif and moves forward once per offset, after
		// every location has been scored.
		int[] nextScoreIndexToReplaceByMotif = new int[motifs.length];
		int[] numWindowsInSpanPerMotif = new int[motifs.length];
		
		int[] lastPublishedOffsetPerMotif = new int[motifs.length];

		
		for (int motifIndex = 0; motifIndex < motifs.length; motifIndex++)
		{
			lastPublishedOffsetPerMotif[motifIndex] = -1;

			// For example, span 20 with motif length 8 gives 13 windows; a span shorter than the
			// motif gives 1.
			int numWindowsInSpan = Math.max(1, smoothingSpan - motifs[motifIndex].getLength() + 1);
			numWindowsInSpanPerMotif[motifIndex] = numWindowsInSpan;
			
			for (int locIndex = 0; locIndex < locs.length; locIndex++)
			{
				if (directionalStrand)
					motif2locIndex2dirScore[motifIndex][locIndex] = new int[numWindowsInSpan];
				
				if (oppositeStrand)
					motif2locIndex2oppScore[motifIndex][locIndex] = new int[numWindowsInSpan];
			}
		}

		// Each sequence becomes an array of matrix indices, with -1 for bases that are not
		// recognized.
		int[][] seqsToInts = new int[locs.length][];
		
		long ttlNumBases = 0;
		for (int i = 0; i < locs.length; i++)
		{
			if (isCancelled()) return null;
			
			ttlNumBases += locs[i].getLength();
			
			// The cap is checked before the sequence is fetched, so an oversized request stops
			// without loading the extra sequence; callers should check isTooManyBases().
			if (ttlNumBases > 100000000) 
			{
				tooManyBases = true;
				return null;
			}
			
			seqsToInts[i] = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(
					locs[i].attemptToFetchSequence(SequenceDirection.locationDirection));
		}	
		
		int maxMotifWidth = 0;
		int minMotifWidth = Integer.MAX_VALUE;
		for (ScorableSeq m : motifs) 
		{
			minMotifWidth = Math.min(m.getLength(), minMotifWidth);
			maxMotifWidth = Math.max(m.getLength(), maxMotifWidth);
		}
		
		int maxLocationLength = 0;
		int minLocationLength = Integer.MAX_VALUE;
		for (Location loc : locs) 
		{
			maxLocationLength = Math.max(loc.getLength() , maxLocationLength);
			minLocationLength = Math.min(loc.getLength() , minLocationLength);
		}
		
		// By default, the shortest location length is passed as the length to cover when computing
		// p-value offsets.
		int lengthToIncludeInPValCalcs = minLocationLength;

		if (optionalAnalyzePvalOutToXpercentSeqCoverage != null)
		{
			Location[] copy = Arrays.copyOf(locs, locs.length);
			Arrays.sort(copy, new Comparator<Location>()
			{
				@Override
				public int compare(Location o1, Location o2) 
				{
					return Integer.valueOf(o1.getLength()).compareTo(o2.getLength());
				}
			});
			
			// For example, 90% coverage with 50 locations gives ceil(0.1*50)=5. The length at
			// sorted index 5 is then reached by at least 45 of the 50 locations.
			int index = (int)Math.ceil((100 - optionalAnalyzePvalOutToXpercentSeqCoverage)/100.0 * locs.length);
			index = Math.min(locs.length - 1, index);
			lengthToIncludeInPValCalcs = copy[index].getLength();
		}
		
		// For each motif, the [min, max] range of scan offsets that feed the chi-square hit lists.
		int[][] motifIndex2minmaxOffsetForCoverage = new int[motifs.length][2];
		double[] maxScores = new double[motifs.length];
		for (int motifIndex = 0; motifIndex < maxScores.length; motifIndex++)
		{
			maxScores[motifIndex] = motifs[motifIndex].getMaxPossibleScore();
			
			motifIndex2minmaxOffsetForCoverage[motifIndex] =
					DistributionOffsetType.getMinMaxBaseOffsetForCoverage(dot, motifs[motifIndex].getLength(), 
							lengthToIncludeInPValCalcs, maxLocationLength);
		}
		
		int[] offsetLowerBoundPerMotif = new int[motifs.length];
		int[] offsetUpperBoundPerMotif = new int[motifs.length];
		if (optionalCenterWindowToIgnore != null)
		{
			// Every location's length must have the same parity as the window, so the flanks on
			// both sides of the center are equal.
			boolean oddWindow = optionalCenterWindowToIgnore %2 == 1;
			for (int locIndex = 0; locIndex < locs.length; locIndex++)
			{
				boolean locOdd = locs[locIndex].getLength() % 2 == 1;
				if (oddWindow != locOdd) throw new IllegalArgumentException("Can't do optional center unless flanks are equal in length");
			}
			// For example, a longest length of 101 with a window of 21 gives bases 40..60. With a
			// motif of length 6, windows starting at 35..60 overlap the center and are ignored.
			int lower = (maxLocationLength - optionalCenterWindowToIgnore )/2;
			int upper = lower + optionalCenterWindowToIgnore - 1;
			for (int motifIndex = 0; motifIndex < motifs.length; motifIndex++)
			{
				int motifLength = motifs[motifIndex].getLength();
				offsetLowerBoundPerMotif[motifIndex] = Math.max(0,lower - (motifLength-1));
				offsetUpperBoundPerMotif[motifIndex] = Math.min(maxLocationLength-1,upper);
			}
		}
		
		// Count of locations with a valid window at each zero-adjusted offset; only built when the
		// coverage option is set, and shortened by the masked width.
		int[][] numSeqsConsideredPerMotifPerOffset = null;
		if (optionalAnalyzePvalOutToXpercentSeqCoverage != null)
		{
			numSeqsConsideredPerMotifPerOffset = new int[motifs.length][];
			for (int motifIndex = 0; motifIndex < motifs.length; motifIndex++)
			{
				int max = motifIndex2minmaxOffsetForCoverage[motifIndex][1];
				int min = motifIndex2minmaxOffsetForCoverage[motifIndex][0];
				if (optionalCenterWindowToIgnore != null)
				{
					int maskSize = offsetUpperBoundPerMotif[motifIndex] - offsetLowerBoundPerMotif[motifIndex] + 1;
					max -= maskSize;
				}
				numSeqsConsideredPerMotifPerOffset[motifIndex] = new int[max - min + 1];
			}
		}
		
		// The result being built for the current pixel of each motif; it is published once the
		// pixel changes or the motif reaches its last offset.
		MotifDistributionResult[] resultsForCurrentPixelPerMotif = new MotifDistributionResult[motifs.length];
		
		double progressIncrement;
		
		try
		{
			int numWindowsProcessed = 0;
			// The narrowest motif sets the range, so every motif reaches its own last offset;
			// wider motifs skip the offsets past theirs.
			int maxOffset = maxLocationLength - minMotifWidth;
			this.firePropertyChange(MotifFinderTask.STATUS_REPORT, "",
					this.baseText + NumberFormat.getInstance().format(locs.length) + " locations...");
			
			progressIncrement = 50/((double)maxOffset);
			for (int offset = 0; offset <= maxOffset; offset++)
			{
				double progress = Math.min(99, progressIncrement*offset);
				this.setProgress((int)Math.round(progress));
				
				for (int locIndex = 0; locIndex < locs.length; locIndex++)
				{
					if (isCancelled()) return null;

					// Maps the scan offset in the longest-location frame to a position inside this
					// location, according to the alignment type. The position may be negative or
					// past the end, which validOffset catches.
					int adjustedOffset = DistributionOffsetType.getAdjustedOffset(dot, locs[locIndex].getLength(), 
							maxLocationLength, offset);
					
					for (int motifIndex = 0; motifIndex < motifs.length; motifIndex++)
					{
						if (isCancelled()) return null;

						int nextScoreIndexToReplace = nextScoreIndexToReplaceByMotif[motifIndex];
						int motifLength = motifs[motifIndex].getLength();
						
						boolean validOffset = adjustedOffset >= 0 && adjustedOffset + motifLength <= seqsToInts[locIndex].length;
						// Best scaled score over the chosen strands; it stays -1 for an invalid
						// window, so the cutoff loop adds nothing for it.
						int finalScore = -1;
						
						if (validOffset)
						{
							if (directionalStrand)
							{
								double dirScore;
								if (locs[locIndex].isPlusStrand())
									dirScore = motifs[motifIndex].scoreSequenceWindowPlusStrand(seqsToInts[locIndex], adjustedOffset);
								else 
									dirScore = motifs[motifIndex].scoreSequenceWindowMinusStrand(seqsToInts[locIndex], adjustedOffset);
								
								int score = convertToScaledScore(dirScore, maxScores[motifIndex]);
								finalScore = Math.max(score, finalScore);
								// Overwrites the slot written numWindowsInSpan offsets ago, so the
								// buffer always holds the latest span.
								motif2locIndex2dirScore[motifIndex][locIndex][nextScoreIndexToReplace] = score;
							}
							
							if (oppositeStrand)
							{
								double oppScore;
								if (locs[locIndex].isPlusStrand() == false)
									oppScore = motifs[motifIndex].scoreSequenceWindowPlusStrand(seqsToInts[locIndex], adjustedOffset);
								else 
									oppScore = motifs[motifIndex].scoreSequenceWindowMinusStrand(seqsToInts[locIndex], adjustedOffset);
								
								int score = convertToScaledScore(oppScore, maxScores[motifIndex]);
								finalScore = Math.max(score, finalScore);
								motif2locIndex2oppScore[motifIndex][locIndex][nextScoreIndexToReplace] = score;
							}
						}
						else
						{
							// Writing -1 here lets the smoothing step see that the span is only
							// partly on the sequence.
							if (directionalStrand)
								motif2locIndex2dirScore[motifIndex][locIndex][nextScoreIndexToReplace] = -1;
							
							if (oppositeStrand)
								motif2locIndex2oppScore[motifIndex][locIndex][nextScoreIndexToReplace] = -1;
						}
						
						int[] minmax = motifIndex2minmaxOffsetForCoverage[motifIndex]; 
						if (offset >= minmax[0] && offset <= minmax[1])
						{
							// Offsets after the masked center are shifted down by its width so the
							// indices stay contiguous. For example, with min 0 and a mask of
							// 35..60, offset 61 becomes 35.
							int zeroAdjustedOffset = offset - minmax[0];
							
							boolean ignore = false;
							if (optionalCenterWindowToIgnore != null)
							{
								int lower = offsetLowerBoundPerMotif[motifIndex];
								int upper = offsetUpperBoundPerMotif[motifIndex];
								if (offset >= lower && offset <= upper) { ignore = true; }
								else if (offset >= upper)
									zeroAdjustedOffset -= (upper - lower + 1);
							}
							
							if (ignore == false)
							{
								// Only valid windows count as scored; the coverage correction
								// later adds expected hits for the locations that are missing
								// here.
								if (this.optionalAnalyzePvalOutToXpercentSeqCoverage != null &&
										validOffset)
								{
									numSeqsConsideredPerMotifPerOffset[motifIndex][zeroAdjustedOffset]++;
								}
								
								if (ignore == false)
								{
									
									// For example, a finalScore of 85 is added to the 50, 60, 70
									// and 80 lists, then the loop stops at 90.
									for (int i = 0; i < MotifDistributionProfileTask.percentCutoffsForChiSquareTest.length; i++)
									{	
										if (MotifDistributionProfileTask.percentCutoffsForChiSquareTest[i] <= finalScore+0.00001)
										{
											
											motif2offsetsForChiSquare.get(motifs[motifIndex]).get(i).add(zeroAdjustedOffset);
										}
										else break;
									}
								}
							}
						}
						
					}
				}
				
				// Advances and wraps each motif's ring slot, so the next offset overwrites the
				// oldest window.
				for (int motifIndex = 0; motifIndex < motifs.length; motifIndex++)
				{
					nextScoreIndexToReplaceByMotif[motifIndex]++;
					if (nextScoreIndexToReplaceByMotif[motifIndex] == numWindowsInSpanPerMotif[motifIndex]) nextScoreIndexToReplaceByMotif[motifIndex] = 0;
				}

				numWindowsProcessed++;
				
				for (int motifIndex = 0; motifIndex < motifs.length; motifIndex++)
				{
					int motifMaxOffset = maxLocationLength - motifs[motifIndex].getLength();
					int numWindowsInSpan = numWindowsInSpanPerMotif[motifIndex];
					// numWindowsProcessed equals offset+1. With 13 windows, offsets 0..11 are too
					// early and offset 12 is the first with a full span.
					boolean tooEarlyToPublish = numWindowsProcessed - numWindowsInSpan < 0;
					boolean firstChanceToPublish = numWindowsProcessed - numWindowsInSpan == 0;
					boolean lastChanceToPublish = offset == motifMaxOffset;
					boolean alreadyDonePublishing = offset > motifMaxOffset;
					
					// This motif has passed its own last offset, so there is nothing more to
					// publish for it.
					if (alreadyDonePublishing ) continue; 

					// Per location, the best score in the span, or -1 when no window is valid, or
					// when partials are excluded and any window is invalid.
					int[] maxDirScorePerLocationInCurrentSpan = null;
					int[] maxOppScorePerLocationInCurrentSpan = null;
						
					int relativeOffset = DistributionOffsetType.getRelativeOffset(dot, motifs[motifIndex].getLength(), 
							maxLocationLength, offset, numWindowsInSpan);
					
					if (directionalStrand)
					{
						maxDirScorePerLocationInCurrentSpan = new int[locs.length];
						for (int i = 0; i < locs.length; i++) maxDirScorePerLocationInCurrentSpan[i] = -1;
						
						for (int locIndex = 0; locIndex < locs.length; locIndex++)
						{
							int[] scores = motif2locIndex2dirScore[motifIndex][locIndex];
							for (int window = 0; window < scores.length; window++)
							{
								if (includePartialsInSmoothingSpan == false && scores[window] == -1)
								{
									maxDirScorePerLocationInCurrentSpan[locIndex] = -1;
									break;
								}
								
								if (scores[window] > maxDirScorePerLocationInCurrentSpan[locIndex])
								{
									maxDirScorePerLocationInCurrentSpan[locIndex] = scores[window];
								}
							}
						}
					}
					
					if (oppositeStrand)
					{
						maxOppScorePerLocationInCurrentSpan = new int[locs.length];
						for (int i = 0; i < locs.length; i++) maxOppScorePerLocationInCurrentSpan[i] = -1;
						
						for (int locIndex = 0; locIndex < locs.length; locIndex++)
						{
							int[] scores = motif2locIndex2oppScore[motifIndex][locIndex];
							for (int window = 0; window < scores.length; window++)
							{
								if (includePartialsInSmoothingSpan == false && scores[window] == -1)
								{
									maxOppScorePerLocationInCurrentSpan[locIndex] = -1;
									break;
								}
								
								if (scores[window] > maxOppScorePerLocationInCurrentSpan[locIndex])
								{
									maxOppScorePerLocationInCurrentSpan[locIndex] = scores[window];
								}
							}
						}
					}
					
					// Waits until the span is full, unless this is the motif's last offset, which
					// must still produce a result.
					if (tooEarlyToPublish && lastChanceToPublish == false) continue;
					
					boolean newWasAddedToOld = false;
					// When this offset maps to the same pixel as the held result, its span scores
					// are merged into that result instead of starting a new one.
					MotifDistributionResult prevMDR = resultsForCurrentPixelPerMotif[motifIndex];
					if (prevMDR != null)
					{
						int prevMDRpixel = prevMDR.getMiddlePixelCorrectedForSmoothing(this.smoothingSpan, numBins);
						int newPixel = prevMDR.getMiddlePixelCorrectedForSmoothing(this.smoothingSpan, numBins, offset);
						if (prevMDRpixel == newPixel)
						{
							newWasAddedToOld = true;
							prevMDR.addScores(offset,
									maxDirScorePerLocationInCurrentSpan, 
									maxOppScorePerLocationInCurrentSpan, firstChanceToPublish, lastChanceToPublish);
						}
					}
						
					if (newWasAddedToOld == false)
					{
						resultsForCurrentPixelPerMotif[motifIndex] = 
								new MotifDistributionResult(
										motifs[motifIndex], 
										maxLocationLength, offset, relativeOffset, 
										maxDirScorePerLocationInCurrentSpan, 
										maxOppScorePerLocationInCurrentSpan, 
										firstChanceToPublish, lastChanceToPublish,
											dot == DistributionOffsetType.Middle);
					}
						
					// A result that was just started or merged stays held back until the pixel
					// changes, except at the motif's last offset.
					if (newWasAddedToOld || prevMDR == null) 
						if (lastChanceToPublish == false) continue;
					

					// The span never filled before the last offset, so the result is published
					// marked as ignored and without final calculations.
					if (tooEarlyToPublish && lastChanceToPublish)
					{
						resultsForCurrentPixelPerMotif[motifIndex].setIgnore(true);
						this.publish(resultsForCurrentPixelPerMotif[motifIndex]);
						continue;
					}
					
					// The previous pixel is finished either when a new result replaced it or when
					// it absorbed the last offset; it is finalized before being published.
					if (prevMDR != null && (newWasAddedToOld == false || (newWasAddedToOld && lastChanceToPublish)))
					{
						numPublished++;
						prevMDR.doFinalCalculations();
						this.publish(prevMDR);
					}
						
					// A new result started at the last offset has no later offset to close it, so
					// it is published at once.
					if (newWasAddedToOld == false && lastChanceToPublish)
					{
						numPublished++;

						resultsForCurrentPixelPerMotif[motifIndex].doFinalCalculations();
						this.publish(resultsForCurrentPixelPerMotif[motifIndex]);
					}

					// Let the listeners catch up before publishing more results
					if (numPublished - this.numProcessedPublishings > 100)
					{
						while(numPublished - this.numProcessedPublishings> 50) 
						{
							if (isCancelled()) return null;
							Thread.sleep(5);
						}
					}
					
					lastPublishedOffsetPerMotif[motifIndex] = offset;
				}
			}
		}
		catch(Exception e)
		{
			// The exception is rethrown so it reaches the SwingWorker's get() after being logged.
			java.util.logging.Logger.getLogger("log").log(Level.SEVERE, "Error with Motif-v-Motif distribution analysis", e);
			e.printStackTrace();
			throw e;
		}
		

		// The second half of progress is split over motifs, cutoffs and simulations, and advanced
		// in steps of 1000 simulations.
		progressIncrement = 50/((double) (motifs.length * MotifDistributionProfileTask.percentCutoffsForChiSquareTest.length * this.numBootstrapSimulations));
		double prog = 50;
		for (int motifIndex = 0; motifIndex < motifs.length; motifIndex++)
		{
			int[] minmaxOffsets = motifIndex2minmaxOffsetForCoverage[motifIndex];

			int maskingCorrection = 0;
			if (this.optionalCenterWindowToIgnore != null)
			{
				maskingCorrection = offsetUpperBoundPerMotif[motifIndex] - offsetLowerBoundPerMotif[motifIndex] + 1;
			}
			
			// Highest zero-adjusted index after masking. For example, a range of 0..99 with a mask
			// of 26 gives 73, that is 74 offsets, matching the size of the coverage counts.
			int maxOffsetStartFromZero = minmaxOffsets[1] - minmaxOffsets[0] - maskingCorrection;
			
			ScorableSeq motif = motifs[motifIndex];
			List<List<Integer>> scorespercutoff = motif2offsetsForChiSquare.get(motif);
			for (int cutoffIndex = 0; cutoffIndex < MotifDistributionProfileTask.percentCutoffsForChiSquareTest.length; cutoffIndex++) 
			{
				this.firePropertyChange(MotifFinderTask.STATUS_REPORT, "", 
						" Bootstrapping " + motifs[motifIndex].getName() + " (Score cutoff = " + 
								MotifDistributionProfileTask.percentCutoffsForChiSquareTest[cutoffIndex] + "% of max value)");
				if (isCancelled()) return null;
				
				List<Integer> offsets = scorespercutoff.get(cutoffIndex);
				
				int numHits = offsets.size();
				motif2numHits.get(motif)[cutoffIndex] = numHits;
				// For example, a maximum index of 1999 gives a preferred 19 bins. With 40 hits the
				// count is min(19, max(5, 8)) = 8, which the Middle alignment raises to 9 so one
				// bin is centered.
				int prefNumber = (int) Math.max(5, Math.min(100, maxOffsetStartFromZero / 100.0));
				int numBins = Math.min(prefNumber,  Math.max(5, numHits/5));
				if (dot == DistributionOffsetType.Middle && numBins % 2 == 0) numBins++;
				
				double[] binned = getBinnedCounts(maxOffsetStartFromZero, offsets, numBins);
				
				double adjustedNumHits = numHits;
				// Coverage correction: hits are scaled up by the fraction of location-offset pairs
				// scored. For example, 100 locations, 10 offsets and 900 scored give 0.9, so 45
				// hits become 50, or 5 per offset. An offset scored in only 80 locations then adds
				// 5*0.2 = 1 to its bin.
				if (this.optionalAnalyzePvalOutToXpercentSeqCoverage != null)
				{
					int ttlNumSeqs = locs.length;
					int[] numSeqsConsideredPerOffset = numSeqsConsideredPerMotifPerOffset[motifIndex];
					long ttlNumConsideredOverAllOffsets = 0;
					for (int i = 0; i < numSeqsConsideredPerOffset.length; i++)
					{
						ttlNumConsideredOverAllOffsets += numSeqsConsideredPerOffset[i];
					}
					
					double fractionScored = (double)ttlNumConsideredOverAllOffsets/(ttlNumSeqs * numSeqsConsideredPerOffset.length);
					
					adjustedNumHits = numHits/fractionScored;
					double expectedPerOffset = adjustedNumHits/numSeqsConsideredPerOffset.length;
					double offsetsPerBin = (double) (maxOffsetStartFromZero+1) / (double) numBins;
					
					for (int offset = 0; offset < numSeqsConsideredPerOffset.length; offset++)
					{
						int count = numSeqsConsideredPerOffset[offset];
						if (count < ttlNumSeqs)
						{
							int bin = (int) Math.floor( ((double) offset) / offsetsPerBin);
							binned[bin] += expectedPerOffset * ((double) (ttlNumSeqs-count)/ttlNumSeqs);
						}
					}
					
					double testCount = 0;
					for (int i = 0; i < binned.length; i++) testCount += binned[i];

				}
				
				if (numHits > 0)
				{

					// Chi-square statistic of the observed bins against an even spread of the
					// adjusted hit count.
					double expectedPerBin = adjustedNumHits/numBins;
					
					double t = 0;
					for (int bin = 0; bin < numBins; bin++)
					{
						t += Math.pow(binned[bin] - expectedPerBin, 2)/expectedPerBin;
					}
					
					int numWithEqualOrBetterScore = 0;
					// Each simulation spreads the same number of hits uniformly over the offsets
					// and counts how often the statistic is at least as large as the observed one.
					for (int sim = 1; sim <= this.numBootstrapSimulations; sim++)
					{
						if (sim % 1000 == 0)
						{
							prog += ((double) 1000*progressIncrement);
							this.setProgress((int)Math.min(99,prog));
						}
						
						if (isCancelled()) return null;
						
						int[] simBinned = getRandomizedBinnedCounts(maxOffsetStartFromZero, numBins, adjustedNumHits);
						
						double simT = 0;
						for (int bin = 0; bin < numBins; bin++)
						{
							simT += Math.pow(simBinned[bin] - expectedPerBin, 2)/expectedPerBin;
						}
						
						if (simT >= t) numWithEqualOrBetterScore++;
					}
					
					// Adding one to both counts keeps the p-value above zero; for example, 0 of
					// 999 gives 0.001.
					double bootstrappedPVal = (numWithEqualOrBetterScore+1.0)/(this.numBootstrapSimulations+1.0);
					motif2pvals.get(motif)[cutoffIndex] = bootstrappedPVal;	
				}
				else
				{
					// With no hits the p-value stays NaN, and progress jumps past the skipped
					// simulations.
					prog += ((double) this.numBootstrapSimulations * progressIncrement);
					this.setProgress((int)Math.min(99,prog));
				}

			}
			
		}
		
		this.setProgress(100);

		return null;
	}	
	
	/**
	 * Draws one uniform offset per hit, with a non-integer hit count rounded up, and bins the
	 * draws the same way getBinnedCounts does.
	 */
	private int[] getRandomizedBinnedCounts(int maxOffsetStartFromZero,
			int numBins, double numVals) 
	{
		Random r = new Random();
		int[] binned = new int[numBins];
		// For example, 100 offsets in 9 bins gives about 11.11 per bin, so offset 99 falls into
		// bin 8; the last offset always lands in the last bin.
		double offsetsPerBin = (double) (maxOffsetStartFromZero+1) / (double) numBins;
		
		int intVals = (int) Math.floor(numVals);
		for (int i = 0; i < numVals; i++)
		{
			int offset = r.nextInt(maxOffsetStartFromZero + 1);
			int bin = (int) Math.floor( ((double) offset) / offsetsPerBin);
			
			binned[bin]++;
		}
		
		int numHundredths = (int)Math.round((numVals - intVals)*100);
		for (int i = 0; i < numHundredths; i++)
		{
			int offset = r.nextInt(maxOffsetStartFromZero + 1);
			int bin = (int) Math.floor( ((double) offset) / offsetsPerBin);
			binned[bin] = (int) (binned[bin] + 0.01);
		}
		
		return binned;
	}

	/**
	 * Counts the observed offsets into numBins equal-width bins spanning
	 * 0..maxOffsetStartFromZero.
	 */
	private double[] getBinnedCounts(int maxOffsetStartFromZero, List<Integer> offsets, int numBins) 
	{
		double[] binned = new double[numBins];
		double offsetsPerBin = (double) (maxOffsetStartFromZero +1) / (double) numBins;
		
		for (Integer offset : offsets)
		{
			int bin = (int) Math.floor( ((double) offset) / offsetsPerBin);
			
			binned[bin]++;
		}
		
		return binned;
	}

	/**
	 * Negative scores count as 0, and the result is a rounded percent of the maximum; for example,
	 * 7.3 out of 10 gives 73.
	 */
	private int convertToScaledScore(double lod, double maxScore) 
	{
		return (int)Math.round(Math.max(0, lod)/maxScore * 100);
	}

	/**
	 * Returns null until the worker has finished, and a copy of the counts afterwards.
	 */
	public int[] getNumHitsIfAvailable(ScorableSeq motif)
	{
		if (this.isDone()==false) return null;
		else return Arrays.copyOf(this.motif2numHits.get(motif), this.motif2numHits.get(motif).length);
	}
	
	/**
	 * Returns null until the worker has finished, and a copy afterwards; a cutoff with no hits
	 * reads NaN.
	 */
	public double[] getPvaluesIfAvailable(ScorableSeq motif) 
	{
		if (this.isDone()==false) return null;
		else return Arrays.copyOf(this.motif2pvals.get(motif), this.motif2pvals.get(motif).length);
	}
	
	public int[] getPercentCutoffsForPvalueCalculations()
	{
		return Arrays.copyOf(MotifDistributionProfileTask.percentCutoffsForChiSquareTest,
				MotifDistributionProfileTask.percentCutoffsForChiSquareTest.length);
	}
	
	public boolean isTooManyBases() 
	{
		return this.tooManyBases;
	}

	/**
	 * Runs on the event thread, as SwingWorker does for process(). Each result goes to its motif's
	 * listeners and is then counted, which lets the throttled background loop continue. On
	 * cancellation the remaining results in the batch are left undelivered.
	 */
	@Override
	public void process(List<MotifDistributionResult> data) 
	{
		ListIterator<MotifDistributionResult> iter = data.listIterator();
		while(iter.hasNext())
		{
			if (isCancelled()) return;
			MotifDistributionResult mdr = iter.next();
			List<ActivityListener<MotifDistributionResult>> listeners = this.motif2listeners.get(mdr.getMotif());
			for (ActivityListener<MotifDistributionResult> listener : listeners)
			{
				listener.newActivity(mdr);
			}
			iter.remove();
			this.numProcessedPublishings++;
		}
	}
}
