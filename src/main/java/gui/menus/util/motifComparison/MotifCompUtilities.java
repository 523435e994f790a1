/*
 * Numeric helpers where a motif is a matrix with one row per position of four base frequencies.
 * Rows are compared by negated Euclidean distance and rescaled to integer scores 1 to 100.
 * createScoreFrequencyMatrix turns those scores into a distribution per query row, and createPDF
 * convolves several rows into a cumulative distribution of window totals, where a total from score
 * can be looked up.
 */
package gui.menus.util.motifComparison;

import annotations.motifs.ScorableSeq;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MotifCompUtilities {

	/**
	 * Stacks the motifs' rows end to end, so lengths 5 and 7 give 12 rows; arraycopy places the
	 * row arrays themselves, not copies.
	 */
	public static double[][] concatenateMotifs(List<ScorableSeq> motifs){
		int numCols=0;
		for (ScorableSeq m: motifs){
			numCols+= m.getLength();
		}
		double[][] matrix = new double[numCols][4];
		int colNum=0;
		for (ScorableSeq motif:motifs){
			double[][] fm = motif.getFrequencyMatrix();
			System.arraycopy(fm, 0, matrix, colNum, motif.getLength());
			colNum+= motif.getLength();
		}
		return matrix;
	}

	/**
	 * Arrays.asList is backed by the given array, so the shuffle also reorders the input; the new
	 * outer array shares its rows.
	 */
	public static double[][] shuffleColumns (double[][] array){
		List<double[]> list=  Arrays.asList(array);
		Collections.shuffle(list);
		double[][] matrix = new double[array.length][];
		int i = 0;
		for (double[] col: list) 
			matrix[i++] = col;
		return matrix;
	}

	public static double[][] createSimilarityMatrix (double[][] queryMatrix, double[][] libraryMatrix){
		double[][] matrix = new double[queryMatrix.length][libraryMatrix.length];
		for (int i=0; i<queryMatrix.length; i++)
			for (int j=0; j<libraryMatrix.length;j++)
				matrix[i][j] = getEuclideanDistance(queryMatrix[i], libraryMatrix[j]);
		return matrix;
	}

	public static double [] getMinMaxValues (double [][] matrix){
		double min= Double.MAX_VALUE;
		double max = Double.NEGATIVE_INFINITY;
		for (int i=0; i<matrix.length;i++){
			for (int j=0;j<matrix[i].length;j++){
				double score = matrix[i][j];
				if (score < min) min = score;
				if (score > max) max = score;
			}
		}
		return new double[]{min, max};
	}

	public static int[][] rescaleSimilarityMatrix (double[][] similarityMatrix, double[] minMax){
		int[][] rescale = new int[similarityMatrix.length][similarityMatrix[0].length];
		for(int i=0; i<similarityMatrix.length;i++){
			for (int j=0;j<similarityMatrix[i].length; j++){
				rescale[i][j] = rescale(similarityMatrix[i][j], minMax);
			}
		}
		return rescale;
	}

	/**
	 * Maps min to 1 and max to 100: with minMax {-2, 0}, -1 gives 0.5*99+1 = 50.5, rounded to 51.
	 */
	public static int rescale(double score, double[] minMax){
		score = ((score- minMax[0])/ (minMax[1]-minMax[0])) * 99.0 +1.0;
		return (int) Math.round(score);
	}
	
	/**
	 * freqs[i][x-1] is the fraction of library rows whose rescaled score against query row i
	 * equals x.
	 */
	public static double[][] createScoreFrequencyMatrix (int[][] similarityMatrix, boolean assumeQueryMotifWasInLibrary){
		double[][] freqs = new double[similarityMatrix.length][100];	
		for (int x=1; x<=100; x++){
			for (int i=0;i<similarityMatrix.length; i++){
				int numMatches = 0;
				//each distance scored determines which output bin we add to by getting its score.
				for (int j=0;j<similarityMatrix[i].length;j++){
					if (similarityMatrix[i][j]==x){
						numMatches++;
					}
				}
				int denominator = similarityMatrix[i].length;
				// A query in the library matches its own rows at distance 0, the maximum, so bin
				// 100; one match and one library row are removed so the self match is left out of
				// the background.
				if (assumeQueryMotifWasInLibrary) {
					denominator--;
					if (x == 100) {
						if (--numMatches < 0) {
							System.out.println ("Programmer Error");
							numMatches++;
						}
					}
				}				
				freqs[i][x-1] = numMatches/ (double)denominator;
			}
		}
		return freqs;		
	}

	/**
	 * Sums rescaled scores over numColumns aligned rows, so w rows score between w and 100*w.
	 */
	public static int score (double[][] queryMatrix, double[][] targetMatrix, double[] minMax, 
			int queryStartIndex, int targetStartIndex, int numColumns){
		int score =0;
		for (int i=0; i<numColumns;i++){
			score+= rescale (getEuclideanDistance(queryMatrix[queryStartIndex+i], targetMatrix [targetStartIndex+i]), minMax);
		}
		return score;
	}
	
	public static int scoreByIndexPairs (double[][] queryMatrix, double[][] targetMatrix, double[] minMax, 
			List<Integer> indexPairs){
		int score =0;
		for (int i=0; i<indexPairs.size();i+=2){
			score+= rescale (getEuclideanDistance(queryMatrix[indexPairs.get(i)], targetMatrix [indexPairs.get(i+1)]), minMax);
		}
		return score;
	}

	/**
	 * Convolves the score frequencies of rows startColIndex to endColIndex one row at a time, then
	 * returns it cumulative: element s-1 is the probability of a total of s or less. Returns null
	 * for an empty range.
	 */
	public static double [] createPDF(double[][] freqs, int startColIndex, int endColIndex, int stopAtScore){
		int ttlNumColumns = endColIndex - startColIndex + 1;
		if (ttlNumColumns  == 0) return null;
		double [] lastProbs = Arrays.copyOf(freqs[startColIndex], freqs[startColIndex].length);
		int colCount = 1;
		for (int currentColIndex = startColIndex+1; currentColIndex <=endColIndex; currentColIndex++) {
			colCount++;
			int maxPossibleScore = 100* (colCount);
			double[] probs = new double[maxPossibleScore];
			// Totals past stopAtScore are left at 0, so cumulative values beyond it are
			// incomplete.
			int stopX = Math.min(maxPossibleScore, stopAtScore);
			for (int x=1; x<=stopX; x++){
				double sum = 0;
				// y runs over totals of the earlier rows, paired with current score x-y when that
				// is 1 to 100; two rows always scoring 1 give total 2 probability 1.
				for (int y=1; y<=maxPossibleScore-100; y++){
					int scoreNeededForCurrentColumn = x- y;
					if (scoreNeededForCurrentColumn > 100 || scoreNeededForCurrentColumn <1 ) continue;
					double prevFreq = lastProbs[y-1];
					double scoreFreqForCurrentColumn = freqs[currentColIndex][scoreNeededForCurrentColumn-1];
					sum+= prevFreq * scoreFreqForCurrentColumn;
				}
				probs[x-1]=sum;
			}
			lastProbs = probs;
		}	
		//adjust to cumulative bins
		double[] cumulative = new double[lastProbs.length];
		cumulative[0] = lastProbs[0];
		for (int i=1; i<cumulative.length;i++){
			cumulative[i] = cumulative[i-1]+ lastProbs[i];
		}
		return cumulative;
	}
	
	
	//the indexed query columns need not be adjacent
	public static double [] createPDFbyIndexPairs(double[][] freqs, List<Integer> indexPairs, int stopAtScore){
		// Only the query indexes at even positions of indexPairs are read, since the frequency
		// rows belong to the query.
		int ttlNumColumns = indexPairs.size()/2;
		if (ttlNumColumns  == 0) return null;
		double [] lastProbs = Arrays.copyOf(freqs[indexPairs.get(0)], freqs[indexPairs.get(0)].length);
		int colCount = 1;
		for (int i=1; i< ttlNumColumns; i++) {
			colCount++;
			int maxPossibleScore = 100* (colCount);
			int currentColIndex = indexPairs.get(i*2);
			double[] probs = new double[maxPossibleScore];
			int stopX = Math.min(maxPossibleScore, stopAtScore);
			for (int x=1; x<=stopX; x++){
				double sum = 0;
				for (int y=1; y<=maxPossibleScore-100; y++){
					int scoreNeededForCurrentColumn = x- y;
					if (scoreNeededForCurrentColumn > 100 || scoreNeededForCurrentColumn <1 ) continue;
					double prevFreq = lastProbs[y-1];
					double scoreFreqForCurrentColumn = freqs[currentColIndex][scoreNeededForCurrentColumn-1];
					sum+= prevFreq * scoreFreqForCurrentColumn;
				}
				probs[x-1]=sum;
			}
			lastProbs = probs;
		}	
		//adjust to cumulative bins
		double[] cumulative = new double[lastProbs.length];
		cumulative[0] = lastProbs[0];
		for (int i=1; i<cumulative.length;i++){
			cumulative[i] = cumulative[i-1]+ lastProbs[i];
		}
		return cumulative;
	}

	public static double getEuclideanDistance(double[] fm1, double[] fm2) {
		double sum = 0;
		for (int i=0; i<fm1.length; i++){
			sum+= Math.pow(fm1[i]- fm2[i], 2);
		}
		// Negated so that larger means more similar, making 100 the closest rescaled match.
		return -1* Math.sqrt(sum);
	}
}
