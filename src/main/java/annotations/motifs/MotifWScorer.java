package annotations.motifs;

import java.util.Arrays;

/**
 * Hidden Markov model in log10 space: state 0 is the start, state 1 is the background, and states
 * 2 onward step through the freqMatrix rows, one per character. The forward and backward passes
 * give the sequence probability and the W score, which is the expected number of motif starts.
 */
public class MotifWScorer {
	private final double[][] transitionMatrixLogged, // transitions log10 p-values
			fwdMatrix,	// log10 p-values
			backMatrix,	// log10 p-values
			expectMatrixLogged;	// log10 p-values
	private double seqP, wScore;
	private final int seqLength;
	
	public MotifWScorer(double[][] freqMatrix, String seq, double[] bgFreqs, double expectedMotifFrequency, boolean alsoScoreReverseMatrix) {
		this(freqMatrix, MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(seq), 0, bgFreqs, expectedMotifFrequency, alsoScoreReverseMatrix);
	}
	
	public MotifWScorer(double[][] freqMatrix, int[] charIndices, int startOffset, double[] bgFreqs, double expectedMotifFrequency, boolean alsoScoreReverseMatrix) {
		double expectedBgTransitionFrequency;
		double motifTransitionFrequency = expectedMotifFrequency;
		if (alsoScoreReverseMatrix) {
			// When the reverse matrix is also scored, the motif frequency is split between the two. For
			// example, f=0.02 gives 0.99 here instead of 0.98, and the motif entry becomes f/2.
			expectedBgTransitionFrequency = 1 - expectedMotifFrequency/2;
			motifTransitionFrequency = expectedMotifFrequency/2;
		} else {
			expectedBgTransitionFrequency = 1 - expectedMotifFrequency;
		}		
		seqLength = charIndices.length - startOffset;
		int numStates = freqMatrix.length + 2;
		
		expectMatrixLogged = new double[freqMatrix.length + 2][4];
		// The start and background states emit bgFreqs. Each row needs one entry for every
		// character index that can occur.
		expectMatrixLogged[0] = Arrays.copyOf(bgFreqs, bgFreqs.length);
		expectMatrixLogged[1] = Arrays.copyOf(bgFreqs, bgFreqs.length);
		for (int pos = 2; pos < expectMatrixLogged.length; pos++) {
			expectMatrixLogged[pos] = Arrays.copyOf(freqMatrix[pos-2], freqMatrix[pos-2].length);
		}		
		logMatrix(expectMatrixLogged);
		
		// Entries left at 0 become -Infinity after logMatrix, which forbids those transitions.
		transitionMatrixLogged = new double[numStates][numStates];
		transitionMatrixLogged[0][1] = expectedBgTransitionFrequency;
		transitionMatrixLogged[1][1] = expectedBgTransitionFrequency;
		transitionMatrixLogged[numStates-1][1] = expectedBgTransitionFrequency;
		transitionMatrixLogged[0][2] = motifTransitionFrequency;
		transitionMatrixLogged[1][2] = motifTransitionFrequency;
		transitionMatrixLogged[numStates-1][2] = motifTransitionFrequency;
		
		// Each motif state leads only to the next one, with probability 1, so a motif is always
		// read whole.
		for (int fromState = 2; fromState < numStates-1; fromState++) {
			transitionMatrixLogged[fromState][fromState+1] = 1;
		}
		logMatrix(transitionMatrixLogged);
		
		fwdMatrix = new double[seqLength+1][numStates];
		negInfinityMatrix(fwdMatrix);
		fwdMatrix[0][0] = 0;
		for (int row = 1; row <= seqLength; row++) {
			for (int toState = 1; toState < numStates; toState++) { // note: there is no way to transition into the start state
				for (int fromState = 0; fromState < numStates; fromState++) {
					double addMe = fwdMatrix[row-1][fromState] + transitionMatrixLogged[fromState][toState];
					// The first term replaces the -Infinity fill, and later terms are added to it
					// in log space.
					if (fromState == 0) {
						fwdMatrix[row][toState] = addMe;
					} else {
						fwdMatrix[row][toState] = sumLogPvals(addMe, fwdMatrix[row][toState]);
					}
				}
				// Row r consumes charIndices[startOffset+r-1].
				fwdMatrix[row][toState] += expectedFrequencyLogged(toState, charIndices[startOffset+row-1]);
			}
		}
		
		backMatrix = new double[seqLength+1][numStates];
		negInfinityMatrix(backMatrix);
		backMatrix[seqLength][1] = 0; // sequence may end in the background state
		backMatrix[seqLength][numStates-1] = 0; // or in the last motif state
		for (int row = seqLength-1; row > 0; row--) { // note: the start state is never entered, so it is skipped
			for (int fromState = 1; fromState < numStates; fromState++) {
				for (int toState = 1; toState < numStates; toState++) {
					// This uses the character of row+1, which is charIndices[startOffset+row].
					double addMe = backMatrix[row+1][toState] + transitionMatrixLogged[fromState][toState] + expectedFrequencyLogged(toState, charIndices[startOffset+row]);
					if (toState == 1) {
						backMatrix[row][fromState] = addMe;
					} else {
						backMatrix[row][fromState] = sumLogPvals(addMe, backMatrix[row][fromState]);
					}					
				}
			}
		}
		// Backward values at the last row are 0 only for states 1 and numStates-1, so seqP counts
		// only paths ending there.
		seqP = 0;
		for (int state = 0; state < numStates; state++) {
			double addMe = fwdMatrix[seqLength][state] + backMatrix[seqLength][state];
			if (state == 0) {
				seqP = addMe;
			} else {
				seqP = sumLogPvals(addMe, seqP);
			}
		}
		wScore = calculateWScore();
		if (alsoScoreReverseMatrix) {
			// The reverse scorer gets false and f/2, so the recursion stops after one level and uses
			// the same transitions as this one.
			wScore = wScore + new MotifWScorer(MotifUtilities.reverseMatrix(freqMatrix), charIndices, startOffset, bgFreqs, expectedMotifFrequency/2, false).getWScore();
		}
	}

	private double calculateWScore() {
		double wScore = 0;
		int pwmBeginState = 2;
		for (int row = 1; row <= seqLength; row++) {
			// This is the log10 posterior of being in the motif's first state at this row. It is
			// summed over all rows and then returned in linear space.
			double addMe = fwdMatrix[row][pwmBeginState] + backMatrix[row][pwmBeginState] - seqP;
			if (row == 1) {
				wScore = addMe;
			} else {
				wScore = sumLogPvals(addMe, wScore);
			}
		}
		return Math.pow(10, wScore);
	}

	private double expectedFrequencyLogged(int state, int charIndex) {
		if(charIndex == -1) { // unrecognized character: uniform frequency
			return Math.log10(0.25);
		}
		return expectMatrixLogged[state][charIndex];
	}
	
	private static void logMatrix(double[][] m) {
		for (int i = 0; i < m.length; i++) {
			for(int j = 0; j < m[i].length; j++) {
				m[i][j] = Math.log10(m[i][j]);
			}
		}
	}
	
	private static void negInfinityMatrix(double[][] m) {
		for (int i = 0; i < m.length; i++) {
			for(int j = 0; j < m[i].length; j++) {
				m[i][j] = Float.NEGATIVE_INFINITY;
			}
		}		
	}
	
	/**
	 * Adds two p-values in the log10 domain.
	 * GIVEN: x=log10(p1) and y=log10(p2)
	 * Returns the base 10 logarithm of: p1 + p2
	 * 
	 * @param log1 -
	 * @param log2 -
	 * @return log base 10 value of the sum of the two logged values
	 */
	private static double sumLogPvals(double log1, double log2) {
		// an infinite input (log10 of 0) contributes nothing to the sum
		// otherwise: max + log10(1 + 10^(min-max))
		if(Double.isInfinite(log1)) return log2;
		if(Double.isInfinite(log2)) return log1;
		// Factoring out the max keeps the pow argument at or below 0. For example, -2 and -3 give
		// -2 + log10(1.1), about -1.959, which is log10(0.011).
		return (Math.max(log1, log2) + Math.log10(1+Math.pow(10, Math.min(log1, log2)-Math.max(log1,log2))));
	}

	public double getSeqP() {
		return seqP;
	}

	public double getWScore() {
		return wScore;
	}

}
