package gui.menus.util.motifComparison;

import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import java.util.ArrayList;
import java.util.List;

public class MotifCompareQuery {

	/**
	 * Windows wider than this are never pruned and always get a full distribution.
	 */
	private static int MAX_WINDOW_SIZE_FOR_PRECALC = 20;
	public static int MIN_WINDOW_SIZE = 4;
	private static int NUM_WINDOW_INCREMENTS_TO_PRETEST = 8;
	private static int WINDOW_INCREMENT = 4;

	private final double[][] queryFM;
	private final double[][] scoreFreqMatrix, scoreFreqMatrixReverse;
	private final double[] minMax, minMaxReverse;
	private final double[] bitsPerColumn;
	private final boolean penalizeLowInformationAlignments;
	private final int librarySize;

	/**contains the minimum score a window needs to pass the e-value cutoff
	 * 1st Dimension: the Window Size - 4, so 0= 4, 1=5, ect 
	 * 2nd Dimension: start index of the window in the query
	 * 3rd Dimension: The Total Number of Windows Tested (increments of 4), so 0 = 4, 1 = 8
	 */
	private final int[][][] windowSizeStartTtlNums, windowSizeStartTtlNumsReverse;
	private final ScorableSeq queryMotif;



	public MotifCompareQuery (ScorableSeq queryMotif,  List<ScorableSeq> libraryMotifs, boolean penalizeLowInformationAlignments, 
			double maxEValueToConsider) {
		this (queryMotif, MotifCompUtilities.concatenateMotifs(libraryMotifs), maxEValueToConsider, penalizeLowInformationAlignments,
				libraryMotifs.size(), true);
	}

	public MotifCompareQuery (ScorableSeq queryMotif,  double[][] concatenatedLibrary, double maxEValueToConsider, boolean penalizeLowInformationAlignments, 
			int librarySize, boolean queryMotifIsInLibrary) {

		//set the evalue for scanning to max if no cutoff is given as all p-values must be calculated in order to then calculate the evalues to rank
		if (Double.isNaN(maxEValueToConsider )) {
			maxEValueToConsider = Double.MAX_VALUE;
		}

		this.queryMotif = queryMotif;
		// The query itself is not counted. Doubled because every library motif is compared in
		// both orientations.
		if (queryMotifIsInLibrary) librarySize--;
		this.librarySize = librarySize*2;
		this.penalizeLowInformationAlignments = penalizeLowInformationAlignments;
		bitsPerColumn = queryMotif.getBitsPerPosition(false);

		queryFM = queryMotif.getFrequencyMatrix();
		double[][] matrix = MotifCompUtilities.createSimilarityMatrix(queryFM, concatenatedLibrary);
		minMax = MotifCompUtilities.getMinMaxValues(matrix);
		scoreFreqMatrix = MotifCompUtilities.createScoreFrequencyMatrix(MotifCompUtilities.rescaleSimilarityMatrix(matrix, minMax), queryMotifIsInLibrary);
		//reverse orientation tests
		matrix = MotifCompUtilities.createSimilarityMatrix(queryFM, MotifUtilities.reverseMatrix(concatenatedLibrary));
		minMaxReverse = MotifCompUtilities.getMinMaxValues(matrix);
		//the query is never the same in the reverse frequency matrix so just pull the full library each time
		scoreFreqMatrixReverse = MotifCompUtilities.createScoreFrequencyMatrix(MotifCompUtilities.rescaleSimilarityMatrix(matrix, minMaxReverse), false);
		windowSizeStartTtlNums = getMinScoresForEachWindowNew(maxEValueToConsider, false);
		windowSizeStartTtlNumsReverse = getMinScoresForEachWindowNew(maxEValueToConsider, true);
	}

	public MotifComparisonResult scoreAgainstMotif (ScorableSeq targetMotif) {
		MotifComparisonResult sameOrientation = score(targetMotif, false);
		MotifComparisonResult oppositeOrientation = score(targetMotif, true);
		// The length check in score() does not depend on orientation, so both results are null
		// together, when either motif is shorter than MIN_WINDOW_SIZE.
		if (sameOrientation == null) return null;

		int ttlNumTests = sameOrientation.getNumWindowsTested() + oppositeOrientation.getNumWindowsTested();
		// Ties keep the same orientation.
		MotifComparisonResult bestResult = sameOrientation.getScore() >= oppositeOrientation.getScore()? sameOrientation : oppositeOrientation;
		bestResult.setNumWindowsTested(ttlNumTests);
		bestResult.setEValue(librarySize);
		return bestResult;
	}

	private MotifComparisonResult score (ScorableSeq targetMotif, boolean doReverseOrientation) {
		double[][] targetFM = targetMotif.getFrequencyMatrix();
		if (doReverseOrientation) {
			targetFM = MotifUtilities.reverseMatrix(targetFM);
		}

		double[][] freqMatrix = doReverseOrientation? scoreFreqMatrixReverse: scoreFreqMatrix;
		double[] minMaxes = doReverseOrientation ? minMaxReverse : minMax;
		int[][][] winSizeStartTtlNum = doReverseOrientation ? windowSizeStartTtlNumsReverse : windowSizeStartTtlNums;
		boolean doLowInfoPenalty = (penalizeLowInformationAlignments && queryMotif instanceof SequenceMotif && targetMotif instanceof SequenceMotif);
		double[] targetBitScoreCols = doLowInfoPenalty ? targetMotif.getBitsPerPosition(doReverseOrientation) : null;

		if (targetMotif.getLength() <MIN_WINDOW_SIZE || queryMotif.getLength() < MIN_WINDOW_SIZE)  return null;

		//count the windows wide enough to be tested; used to pick the precalculated min score
		int numWindowsScanned = 0;
		// Example: query length 6, target 5. Offset -2 gives query 0..2, width 3, so it is
		// skipped. Offset 1 gives query 1..5 with target 0..4.
		for (int offset=-targetMotif.getLength(); offset < queryMotif.getLength(); offset++){      
			int queryStartIndex= Math.max(0, offset);//bounds of the overlap within the query
			int queryEndIndex = Math.min(queryMotif.getLength()-1,offset+ targetMotif.getLength()-1);
			int width = queryEndIndex-queryStartIndex+1;
			if (width >= MIN_WINDOW_SIZE) numWindowsScanned++;
		}


		double bestScore = Double.NEGATIVE_INFINITY;
		int[] bestOffets = null;

		// Row i of the table is for (i+1)*4 windows. The *2 counts both orientations. Example: 10
		// windows give 20/4-1 = 4. Fewer than 2 windows give -1, which turns pruning off.
		int numWindowsIndex = Math.min(NUM_WINDOW_INCREMENTS_TO_PRETEST-1, (numWindowsScanned*2)/WINDOW_INCREMENT -1);//minus 1 makes it an index into the window count increments

		//test every alignment
		for (int offset=-targetMotif.getLength(); offset < queryMotif.getLength(); offset++){      
			//a negative offset shifts the target start, a positive one shifts the query start
			int queryStartIndex= Math.max(0, offset);//bounds of the overlap within the query
			int queryEndIndex = Math.min(queryMotif.getLength()-1,offset+ targetMotif.getLength()-1);
			int width = queryEndIndex-queryStartIndex+1;
			if (width < MIN_WINDOW_SIZE) continue;
			int targetStartIndex = Math.max(-offset,0);
			int targetEndIndex = queryEndIndex-queryStartIndex+targetStartIndex;
			//TEST TO SEE IF THIS STARTING A WINDOW THAT COULD EVEN REACH THE MIN SCORE AT THE MIN LEVEL OF PRECALCULATION			
			int score = MotifCompUtilities.score(queryFM, targetFM, minMaxes, queryStartIndex, targetStartIndex, queryEndIndex-queryStartIndex+1);		
			// The table only has widths up to MAX_WINDOW_SIZE_FOR_PRECALC. queryStartIndex+width
			// never exceeds the query length, so the offset index stays in range.
			if (numWindowsIndex >=0 && (width <= MAX_WINDOW_SIZE_FOR_PRECALC)) {
				//if it can't match up to a precalculated min then quit now.
				if (score < winSizeStartTtlNum[width-MIN_WINDOW_SIZE][queryStartIndex][numWindowsIndex]) continue;
			}	
			double pdfScore;

			//create the distribution
			if (doLowInfoPenalty) {
				//skip columns where neither motif's bit score is above threshold
				List<Integer> validIndexPairs = new ArrayList<Integer>();
				int targetIndex = targetStartIndex;
				for (int queryIndex= queryStartIndex; queryIndex <= queryEndIndex; queryIndex++) {

					// Either motif being informative at a position (above 0.2 bits) keeps that
					// pair.
					if (bitsPerColumn[queryIndex] > .2 || targetBitScoreCols[targetIndex] >.2) {
						validIndexPairs.add(queryIndex);
						validIndexPairs.add(targetIndex);
					}
					targetIndex++;
				}
				int numValid = validIndexPairs.size()/2;
				if (numValid < MIN_WINDOW_SIZE) continue;
				if (numValid < width) {//if not all were valid then re-score using only the good columns
					int newScore = MotifCompUtilities.scoreByIndexPairs(queryFM, targetFM, minMaxes, validIndexPairs);
					// Built only up to newScore because only pdf[newScore-1] is read.
					double [] pdf = MotifCompUtilities.createPDFbyIndexPairs(freqMatrix, validIndexPairs, newScore);
					pdfScore = pdf[newScore-1];
				} else {
					double [] pdf = MotifCompUtilities.createPDF(freqMatrix, queryStartIndex, queryEndIndex, score);
					pdfScore = pdf[score-1];
				}
			} else {//do not penalize information content
				double [] pdf = MotifCompUtilities.createPDF(freqMatrix, queryStartIndex, queryEndIndex, score);
				pdfScore = pdf[score-1];  //scores start at 1, indexes at 0
			}
			// Strictly greater, so ties keep the earliest offset.
			if (pdfScore >bestScore){
				bestScore= Math.max(bestScore, pdfScore);
				bestOffets = new int[]{queryStartIndex, queryEndIndex, targetStartIndex, targetEndIndex};
			}
		}
		MotifComparisonResult mcr;
		if (bestOffets == null){
			//nothing passed the minimum; it could be also the case that there were no columns that passed information content cutoff
			//return then a dummy match with a score of 0
			int endIndex =Math.min(queryMotif.getLength(), targetMotif.getLength())-1;
			mcr = new MotifComparisonResult(queryMotif, targetMotif, new int[]{0, endIndex, 0, endIndex}, 0, doReverseOrientation);
		} else {
			mcr = new MotifComparisonResult (queryMotif, targetMotif, bestOffets, bestScore, doReverseOrientation);
		}
		mcr.setNumWindowsTested(numWindowsScanned);
		return mcr;
	}

	//Calculating the # windows that we are pre-testing for given a particular p-value cutoff will give better refinement in setting the minscore necessary to pass
	private int[][][] getMinScoresForEachWindowNew(double maxEValue, boolean doReverseOrientation) {
		double[][] freqMatrix = doReverseOrientation ? scoreFreqMatrixReverse: scoreFreqMatrix;
		//Calculate the cumulative probability cutoff for each increment of the total number of windows tested
		double[] originalScoreByTotalNumWindows = new double[NUM_WINDOW_INCREMENTS_TO_PRETEST];
		for (int i=0; i<NUM_WINDOW_INCREMENTS_TO_PRETEST; i++) {
			int numWindows = (i+1)*WINDOW_INCREMENT;
			//something is well predicted by chance if given the number of tests for our motif size,n, there is a pdf cutoff, x, such that 1- (1-x)^n > alpha 
			double maxPVal = maxEValue/librarySize;
			double originalScore = Math.pow(1-maxPVal, 1.0/numWindows);	
			originalScoreByTotalNumWindows[i] = originalScore;
		}

		int numSizes = Math.min(MAX_WINDOW_SIZE_FOR_PRECALC, queryMotif.getLength());
		numSizes = numSizes-MIN_WINDOW_SIZE+1;

		int[][][] results = new int[numSizes][][];
		for (int size = 0; size < numSizes; size++) {
			int width = size+MIN_WINDOW_SIZE;
			int numOffsets = queryMotif.getLength()-width+1;
			results[size] = new int[numOffsets][NUM_WINDOW_INCREMENTS_TO_PRETEST];

			for (int offset=0; offset <= queryMotif.getLength()-width; offset++) {
				double [] pdf = MotifCompUtilities.createPDF(freqMatrix, offset, offset+width-1, Integer.MAX_VALUE);
				for (int ttlWinsIndex=0; ttlWinsIndex < NUM_WINDOW_INCREMENTS_TO_PRETEST; ttlWinsIndex++){
					double originalScore = originalScoreByTotalNumWindows[ttlWinsIndex];
					// Stores the highest score whose cumulative probability is still below the
					// cutoff. A window scoring less cannot pass. If no bin is below, the entry
					// stays 0.
					for (int i=pdf.length-1;i >=0; i--){
						if (pdf[i] < originalScore) {
							//i is the "score" minus 1 as score starts at 1 and the index at 0;
							results[size][offset][ttlWinsIndex] = i+1;
							break;
						}
					}
				}
			}
		}
		return results;
	}
}
