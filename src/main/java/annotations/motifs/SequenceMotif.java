/*
 * Holds a DNA motif as a per-position ACGT frequency matrix and derives from it a log10 odds
 * matrix against a background, plus that matrix's reverse complement for the opposite strand. Each
 * constructor settles the frequency matrix and then calls
 * setCurrentBackgroundFrequenciesAndUpdateLOD, so both log odds matrices exist before any scoring.
 * The scoring methods turn a sequence into base indices, slide a window of motif length along it
 * and sum one log odds cell per position; a window holding an unrecognised base scores negative
 * infinity. A new background, frequency matrix or annotation with preferred frequencies rebuilds
 * both log odds matrices through setLogOddsMatrix. The class also caches the bit score, builds
 * tooltips and rough consensus strings, and keeps drawn logos in a LogoCache.
 */
package annotations.motifs;

import annotations.Sequence;
import annotations.enums.MotifType;
import annotations.enums.Species;
import annotations.interfaces.ToolTipped;
import annotations.location.ValuedLocation;

import gui.menus.workers.CancelRequester;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import utilities.gui.GuiUtilityMethods;
import utilities.motiffinding.MotifCollector;

/**
 * This class represents a motif. A motif is derived from a set of strings
 * that are all similar. Each position of the motif represents the frequency
 * of each base (ACGT) observed in each column of the set of strings. 
 *
 */
public class SequenceMotif implements ScorableSeq, Comparable<SequenceMotif>,ToolTipped{
	static boolean VERBOSE = false;
	/**
	 * When this annotation carries preferred background frequencies,
	 * setCurrentBackgroundFrequenciesAndUpdateLOD ignores any other background passed to it.
	 */
	private SeqMotifAnno optionalAnnotation;
	/**
	 * Null means getSuggestedCutoff falls back to 75% of the maximum log odds score.
	 */
	private Double suggestedCutoff=null;
	/**
	 * Lazily filled by getBitScore and cleared only by setFrequencyMatrix; the bit score depends
	 * on frequencies alone, so a new background leaves it valid.
	 */
	private Double bitScore = null;
	private String name;
	/**
	 * Null when the motif is built from frequencies only.
	 */
	private final Integer numSitesUsedToGenerateMatrix;
	/**
	 * Raw counts without pseudocounts; null for motifs built from a frequency matrix alone.
	 */
	private final double[][]baseCountMatrix;
	/** the base frequencies of each position */
	private double[][] frequencyMatrix;
	/** the current log odds matrix, log10(obs/expected), uses the
	 *  averaged current background frequencies */
	private double[][] currentLogOddsMatrix;
	/**
	 * Reverse complement of currentLogOddsMatrix, used to score the minus strand; setLogOddsMatrix
	 * always rebuilds the two together.
	 */
	private double[][] reverseLogOddsMatrix;
	
	/**
	 * ACGT background exactly as given, kept so copies can pass it on; scoring uses the averaged
	 * array below instead.
	 */
	private double[] currentBackgroundFrequencies;
	/**
	 * Background with A/T and C/G averaged, the divisor used when the log odds matrix is built.
	 */
	private double[] currentAveragedBGFrequenceies;
		
	/**
	 * ACGT order; replaces any null background passed to the constructors or setters, and may then
	 * be stored by reference as the current background.
	 */
	public static double[] defaultBackgroundFrequencies = {.3, .2, .2, .3};
	
	/**
	 * May stay null; getCreatedDate then reports the time of the call.
	 */
	private Date createdDate;
	/**
	 * Null until getCopy, setLogoCache, setFrequencyMatrix or storeLogo supplies one; several
	 * motifs can share one cache.
	 */
	private LogoCache logoCache=null;
	
	/** Constructor that will automatically add a pseudo count to matrix that is passed with base counts
	 * @param name
	 * @param baseCountThatWillBeConvertedToFreqMatrixWithPseudoCount
	 * @param numSitesUsedToGenerateMatrix
	 * @param optionalACGTbgFrequencies can be <code>NULL</code>
	 */
	public SequenceMotif(String name, int[][]baseCountThatWillBeConvertedToFreqMatrixWithPseudoCount, int  numSitesUsedToGenerateMatrix, double[] optionalACGTbgFrequencies ){
		// Example with a pseudocount of 1: counts {3,0,1,0} become {4,1,2,1}, total 8, giving
		// frequencies {0.5,0.125,0.25,0.125}.
		this.name = name;
		// Counts are kept as doubles so both count constructors share createFrequencyMatrix.
		baseCountMatrix = MotifUtilities.convertIntMatrixToDouble(baseCountThatWillBeConvertedToFreqMatrixWithPseudoCount);
		this.numSitesUsedToGenerateMatrix = numSitesUsedToGenerateMatrix;
		frequencyMatrix = createFrequencyMatrix(baseCountMatrix, true);
		
		// Null background is swapped for the defaults before the log odds matrix is built.
		if (optionalACGTbgFrequencies == null) optionalACGTbgFrequencies = defaultBackgroundFrequencies;
		setCurrentBackgroundFrequenciesAndUpdateLOD(optionalACGTbgFrequencies);
	}
	
	/** Constructor that will automatically add a pseudo count to matrix that is passed with base counts
	 * @param name
	 * @param baseCountThatWillBeConvertedToFreqMatrixWithPseudoCount
	 * @param numSitesUsedToGenerateMatrix
	 * @param optionalACGTbgFrequencies can be <code>NULL</code>
	 */
	public SequenceMotif(String name, double[][]baseCountThatWillBeConvertedToFreqMatrixWithPseudoCount, int  numSitesUsedToGenerateMatrix, double[] optionalACGTbgFrequencies ){
		// Same as the int constructor, but the given array is kept directly as the base count
		// matrix.
		this.name = name;
		baseCountMatrix = baseCountThatWillBeConvertedToFreqMatrixWithPseudoCount;
		this.numSitesUsedToGenerateMatrix = numSitesUsedToGenerateMatrix;
		frequencyMatrix = createFrequencyMatrix(baseCountMatrix, true);
		
		if (optionalACGTbgFrequencies == null) optionalACGTbgFrequencies = defaultBackgroundFrequencies;
		setCurrentBackgroundFrequenciesAndUpdateLOD(optionalACGTbgFrequencies);
		
	}
	
	/** constructor that does not add a pseudo count */
	public SequenceMotif( String name, double[][] baseCount, double[][] frequencyMatrix, int numSitesUsedToGenerateMatrix, double[] optionalACGTbgFrequencies) {
		// Frequencies are taken as given, so no pseudocount or floor is applied; getCopy and
		// getReverseCopy use this to keep matrices unchanged.
		this.name = name;
		this.baseCountMatrix = baseCount;
		this.numSitesUsedToGenerateMatrix = numSitesUsedToGenerateMatrix;
		this.frequencyMatrix = frequencyMatrix;
		
		if (optionalACGTbgFrequencies == null) optionalACGTbgFrequencies = defaultBackgroundFrequencies;		
		setCurrentBackgroundFrequenciesAndUpdateLOD(optionalACGTbgFrequencies);
	}
	
	/** constructor that does not add a pseudo count */
	public SequenceMotif( String name, double[][] frequencies, double[] optionalACGTbgFrequencies) {
		// Frequency-only motif: base counts and site count stay null, so getOptionalBaseCounts
		// returns null.
		this.name = name;
		this.baseCountMatrix = null;
		this.numSitesUsedToGenerateMatrix = null;
		frequencyMatrix = frequencies;
		
		if (optionalACGTbgFrequencies == null) optionalACGTbgFrequencies = defaultBackgroundFrequencies;		
		setCurrentBackgroundFrequenciesAndUpdateLOD(optionalACGTbgFrequencies);
	}
	
	/**
	 * Returns a matrix of four columns per position; input rows are read up to their own length,
	 * so rows should hold exactly four counts in ACGT order.
	 */
	public static double[][] createFrequencyMatrix(double[][] baseCountMatrix, boolean addPseudocount){
		int pseudoCount = 0;
		if (addPseudocount) {
			pseudoCount = 1;
		} 
		double[][] frequencyMatrix = new double[baseCountMatrix.length][4];
		double[] countPerPosition = new double[baseCountMatrix.length];
		for (int pos=0;pos< baseCountMatrix.length;pos++){
			for (int base=0;base<baseCountMatrix[pos].length;base++){
				// Row totals include the pseudocount once per base, so a row of all zero counts
				// totals 4 when the pseudocount is added.
				countPerPosition[pos] += baseCountMatrix[pos][base] + pseudoCount;
			}
		}


		for (int pos=0;pos< baseCountMatrix.length;pos++){
			for (int base=0;base<baseCountMatrix[pos].length;base++){
				//frequencies are kept above 0 so the log odds matrix has no infinite cells
				double count  = 0 + baseCountMatrix[pos][base] + pseudoCount;				
				double baseFrequency;
				// A zero total is only reachable without the pseudocount when every count in the
				// row is zero; that row becomes uniform.
				if (countPerPosition[pos] == 0){
					baseFrequency = .25;
				} else {
					// Example without pseudocount: counts {10,0,0,0} give {1.0,0.001,0.001,0.001},
					// so rows can sum slightly above 1.
					baseFrequency = Math.max(0.001, count/countPerPosition[pos]);
				}
				frequencyMatrix[pos][base] = baseFrequency;
			}
		}
		return frequencyMatrix;
	}



	/** does not do a straight frequency freqMatrix value = count/total counts but instead adds the
	 * background frequency of each base as a pseudo count, dividing by the number of sites plus one */

	public static double[][] createFrequencyMatrixWithBackgroundFreqPseudoCounts( int[][] baseCountMatrix, int  numSitesUsedToGenerateMatrix, double[] acgtBackgroundFrequencies){
		double[][] frequencyMatrix = new double[baseCountMatrix.length][4];
		for (int pos=0;pos< baseCountMatrix.length;pos++){
			for (int base=0;base<baseCountMatrix[pos].length;base++){
				double count = baseCountMatrix[pos][base] + acgtBackgroundFrequencies[base];
				double baseFrequency = Math.max(0.001,count/ (numSitesUsedToGenerateMatrix+1) );
				frequencyMatrix[pos][base] = baseFrequency;
			}
		}
		return frequencyMatrix;
		
	}
	
	/**
	 * Same calculation as the int version, for counts already held as doubles.
	 */
	public static double[][] createFrequencyMatrixWithBackgroundFreqPseudoCounts( double[][]baseCountMatrix, int  numSitesUsedToGenerateMatrix, double[] acgtBackgroundFrequencies){
		double[][] frequencyMatrix = new double[baseCountMatrix.length][4];
		for (int pos=0;pos< baseCountMatrix.length;pos++){
			for (int base=0;base<baseCountMatrix[pos].length;base++){				
				double count = baseCountMatrix[pos][base] + acgtBackgroundFrequencies[base];
				double baseFrequency = Math.max(0.001,count/ (numSitesUsedToGenerateMatrix+1) );			
				frequencyMatrix[pos][base] = baseFrequency;
			}
		}
		return frequencyMatrix;
		
	}

	@Override
	public SequenceMotif getCopy() {
		//the copy gets its own clones of the matrices
		double[][] baseCountCopy = null;
		double[][] freqMatrixCopy = null;
		if (baseCountMatrix!=null) {
			baseCountCopy = MotifUtilities.cloneMatrix(baseCountMatrix);
		}
		if (frequencyMatrix!=null) {
			freqMatrixCopy = MotifUtilities.cloneMatrix(frequencyMatrix);
		}
		SequenceMotif clone;
		// A motif with base counts keeps them through the no-pseudocount constructor, which also
		// keeps the frequency matrix as is instead of rebuilding it.
		if (baseCountCopy != null && frequencyMatrix != null) {
			clone = new SequenceMotif(name,
					baseCountCopy, 
					freqMatrixCopy, 
							new Integer(numSitesUsedToGenerateMatrix),
							currentBackgroundFrequencies.clone());
		} else {
			// Frequency-only motifs are rebuilt from the cloned frequencies; the clone's
			// constructor recomputes its own log odds matrices from the cloned background.
			clone = new SequenceMotif(name, freqMatrixCopy, currentBackgroundFrequencies.clone() );
		}
		
		clone.setCreatedDate(createdDate);
		if (optionalAnnotation!=null) {
			// The annotation is copied after construction; if it carries preferred frequencies,
			// setOptionalAnnotation switches the clone to that background.
			clone.setOptionalAnnotation(optionalAnnotation.getCopy());
		}
		
		clone.setSuggestedCutoff(suggestedCutoff);
		//the copy shares this motif's logo cache
		if (this.logoCache==null) {
			// The cache is created on this motif first, so logos later stored by either motif land
			// in the same cache.
			logoCache = new LogoCache();
		}
		clone.setLogoCache(logoCache);
		
		return clone;
	}
	

	/** method to get a copy of this object, and automatically change the values
	 * in the frequency and log odds matrices to reflect a reverse complement
	 * of this motif  */
	@Override
	public SequenceMotif getReverseCopy() {
		// Counts, frequencies and background are all reverse complemented, so the clone's log odds
		// matrix equals this motif's reverse matrix when the background is the same.
		double[][] baseCountCopy = null;
		double[][] freqMatrixCopy = null;
		if (baseCountMatrix!=null) {
			baseCountCopy = MotifUtilities.getReverseComplementMatrix(baseCountMatrix);
		}
		if (frequencyMatrix!=null) {
			freqMatrixCopy = MotifUtilities.getReverseComplementMatrix(frequencyMatrix);
		}
		SequenceMotif clone;
		if (baseCountCopy != null && frequencyMatrix != null) {
			clone = new SequenceMotif(name,
					baseCountCopy, 
					freqMatrixCopy, 
							new Integer(numSitesUsedToGenerateMatrix),
							MotifUtilities.getReverseComplement(this.currentBackgroundFrequencies));
		} else {
			// Without base counts the clone is built from frequencies only, as in getCopy.
			clone = new SequenceMotif(name, freqMatrixCopy, MotifUtilities.getReverseComplement(this.currentBackgroundFrequencies) );
		}
		
		if (optionalAnnotation != null) {
			// Unlike getCopy, the same annotation object is shared rather than copied; the clone
			// gets no logo cache.
			clone.setOptionalAnnotation(optionalAnnotation);
		}
		
		clone.setCreatedDate(createdDate);
		clone.setSuggestedCutoff(suggestedCutoff);
		return clone;
	}
	
	
	@Override
	public String getName() {return name;}
	
	@Override
	public void setName(String name) {this.name=name;}
	
	@Override
	public int getLength() {return frequencyMatrix.length;}
	
	@Override
	public double[][] getFrequencyMatrix(){ return frequencyMatrix;}
	
	@Override
	public double[][] getMatrix() {
		// Returns the frequency matrix itself, not a copy and not the log odds matrix; edits made
		// through it do not rebuild the log odds matrices, which only setFrequencyMatrix does.
		return frequencyMatrix;
	}
	
	@Override
	public double[][] getReverseMatrix() {
		// Built anew on each call from the frequency matrix.
		return MotifUtilities.getReverseComplementMatrix(frequencyMatrix);
	}
	
	/** This will return the cutoff that was set for this motif.  If no cutoff
	 * was set then the cutoff will be 75% of the maximum possible
	 * score of this motif */
	@Override
	public double getSuggestedCutoff() {
		if (this.suggestedCutoff==null) {
			// Example: a maximum score of 8.0 gives a cutoff of 6.0; this fallback moves whenever
			// the background changes.
			return getMaxPossibleScore() * .75;
		}
		return suggestedCutoff;
		
	}
	/** This will set a recommended cutoff for this motif. If it is
	 * <code>NULL</code> then the cutoff will be 75% of the maximum possible
	 * score of this motif */
	@Override
	public void setSuggestedCutoff(Double suggestedCutoff) {
		this.suggestedCutoff = suggestedCutoff;
	}
	
	@Override
	public MotifType getMotifType() {
		return MotifType.FrequencyMotif;
	}
	
	@Override
	public double getBitScore() {
		// Computed once from the forward bits and summed; example: a uniform row adds 0 bits and a
		// row {0.97,0.01,0.01,0.01} adds about 1.76.
		if (bitScore==null) {
			double[] bits = this.getBitsPerPosition(false);
			double score = 0;
			for (int i=0;i<bits.length;i++) {
				score += bits[i];
			}
			bitScore = score;
		} 
		return bitScore;
	}
	
	/**
	 * The internal array, or null for motifs built from frequencies only.
	 */
	public double[][] getOptionalBaseCounts() {return this.baseCountMatrix;}
	
	public void setCurrentBackgroundFrequenciesAndUpdateLOD(double[] acgtFrequencies) {
		// A preferred background on the annotation takes precedence: the call is ignored and the
		// log odds matrices stay as they are.
		if (optionalAnnotation!=null && optionalAnnotation.getOptionalPreferredBackgroundFrequencies()!=null) {
			return ;
		}
		// The given array is stored by reference; getCurrentBackgroundFrequencies hands out
		// copies.
		currentBackgroundFrequencies = (acgtFrequencies==null)? defaultBackgroundFrequencies: acgtFrequencies;
		currentAveragedBGFrequenceies = averageBGFreqsAmongComplementaryBases(this.currentBackgroundFrequencies);
		setLogOddsMatrix();
		
	}
	
	/** does not check whether optional preferred bgfreqs are available
	 * @param acgtFrequencies
	 */
	public void setCurrentBackgroundFrequenciesAndUpdateLODignoreOverride(double[] acgtFrequencies) {
		currentBackgroundFrequencies = (acgtFrequencies==null)? defaultBackgroundFrequencies: acgtFrequencies;
		currentAveragedBGFrequenceies = averageBGFreqsAmongComplementaryBases(this.currentBackgroundFrequencies);
		setLogOddsMatrix();
	}
	
	private static double[] averageBGFreqsAmongComplementaryBases(double[] acgtFreqs) {
		if (acgtFreqs==null) acgtFreqs = defaultBackgroundFrequencies;
		// Averaging complementary bases gives both strands the same background, so the reverse log
		// odds matrix scores the minus strand against the same expectations. Example:
		// {0.4,0.1,0.3,0.2} gives A/T 0.3 and C/G 0.2.
		double at = (acgtFreqs[0] + acgtFreqs[3])/2;
		double cg = (acgtFreqs[1] + acgtFreqs[2])/2;
		//returns ACGT average
		return new double[] {at, cg, cg, at};
	}
	
	public double[][] getCurrentLogOddsMatrix() {
		// A clone is returned so callers cannot alter the matrix used for scoring.
		return MotifUtilities.cloneMatrix(currentLogOddsMatrix);
	}
	
	public double[][] getReverseLogOddsMatrix() {
		return MotifUtilities.cloneMatrix(reverseLogOddsMatrix);		
	}

	/** For each position i, H(i) = sum base (fb(b,i) x log fb(b,i))
	 * is the per base informative content which is also called the Shannon information.
	 * So you get the sum for each base == freq of base*log2(freq of base) and
	 * add two to that sum to get the total number of bits 
	 * @param doReverse method will assign bits to reverse complement index in 
	 * returned double array */
	@Override
	public double[] getBitsPerPosition(boolean doReverse) {
		// Each position yields 2 plus the sum of f times log2 f; example: uniform 0.25 gives 2 - 2
		// = 0, a single base at frequency 1 gives 2.
		double bits[] = new double[frequencyMatrix.length];
		for (int pos=0;pos<frequencyMatrix.length;pos++){
			double sumBits = 0;
			for (int base=0;base<frequencyMatrix[pos].length;base++){
				double freq = frequencyMatrix[pos][base];
				// A zero frequency adds nothing, matching the convention that 0 times log 0 counts
				// as 0.
				if (freq != 0)
					sumBits= sumBits +  (freq * (Math.log(freq) / Math.log(2)));
			}
			if (doReverse) {
				// With doReverse the value for position 0 goes to the last index, mirroring the
				// reverse complement's order.
				bits[frequencyMatrix.length-pos-1] = 2+sumBits;
			} else {
				bits[pos] = 2+ sumBits;
			}
		}
		return bits;
	}
	
	
	/** returns the highest log odds score of each column */
	public double[] getMaxPossibleLodScorePerColumn() {
		// getLength equals the log odds row count, since both come from the frequency matrix.
		double[] cols = new double[getLength()];
		
		for (int pos=0;pos<currentLogOddsMatrix.length;pos++){
			Double maxVal = null;
			for (int base=0;base<currentLogOddsMatrix[pos].length;base++){
				if (maxVal == null || currentLogOddsMatrix[pos][base]>maxVal) {
					maxVal = currentLogOddsMatrix[pos][base];
				}
			}
			cols[pos] = maxVal;
		}
		
		return cols;
	}

	/**
	 * Each cell is log10(frequency / averaged background); example: 0.5 against 0.3 gives about
	 * 0.222, and 0.1 against 0.2 gives about -0.301.
	 */
	private void setLogOddsMatrix() {
		currentLogOddsMatrix = new double[frequencyMatrix.length][4];
		for (int pos=0;pos<frequencyMatrix.length;pos++){
			for (int base=0;base<4;base++){
				double baseFrequency = frequencyMatrix[pos][base];
				double actualOverBackground = baseFrequency/currentAveragedBGFrequenceies[base];
				currentLogOddsMatrix[pos][base] =  Math.log(actualOverBackground) / Math.log(10);
			}
		}

		// Rebuilt on every update, so the minus-strand matrix never lags behind the plus-strand
		// one.
		reverseLogOddsMatrix = MotifUtilities.getReverseComplementMatrix(currentLogOddsMatrix);
		
	}
	
	/** the sequence with the max possible score using the log odds ratio matrix */
	@Override
	public String getBestPossibleSequence() {
		// Picks the highest log odds base per column; ties keep the earlier base in ACGT order
		// because the test is strictly greater.
		StringBuffer sb = new StringBuffer();
		for (int pos=0;pos<currentLogOddsMatrix.length;pos++){
			
			Double maxVal = null;
			char bestBase = 'n';
			
			for (int base=0;base<currentLogOddsMatrix[pos].length;base++){
				if (maxVal == null || currentLogOddsMatrix[pos][base]>maxVal) {
					maxVal = currentLogOddsMatrix[pos][base];
					// A failed conversion is swallowed and the letter stays at its previous value,
					// which is 'n' if nothing was set yet.
					try {				
						
						bestBase = MotifUtilities.convertMatrixIndexToCharacter(base);
					} catch (Exception e) {}
				}
			}
			sb.append(bestBase);
		}
		return sb.toString();
	}
	
	/** the max possible score using the log odds ratio matrix */
	@Override
	public double getMaxPossibleScore() {
		// Sum of each column's highest log odds value, which is the score of
		// getBestPossibleSequence on the plus strand; example: column maxima 0.22 and 0.30 give
		// 0.52.
		double score = 0;
		for (int pos=0;pos<currentLogOddsMatrix.length;pos++){
			Double maxVal = null;
			for (int base=0;base<currentLogOddsMatrix[pos].length;base++){
				if (maxVal == null || currentLogOddsMatrix[pos][base]>maxVal) {
					maxVal = currentLogOddsMatrix[pos][base];
				}
			}
			score += maxVal;
		}
		return score;
	}
	
	/** returns every hit scoring at or above the cutoff */
	@Override
	public List<ValuedLocation> scoreSequenceReturnHitsAboveOrEqualToCutoff(Sequence seq, int locOffset, String ucSequence, double logOddsCutoff, boolean searchRC) throws Exception {
		List<ValuedLocation> locs = new ArrayList<ValuedLocation>();
		
		// Unrecognised characters become -1, making every window that covers them score negative
		// infinity, which never passes a finite cutoff.
		int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence);
		int motifLength = getLength();
		
		
		// Windows start at 0 through length minus motif length; a sequence shorter than the motif
		// gives no windows and an empty list.
		int stopIndex = ucSequence.length()-this.getLength()+1;
		for (int index=0;index<stopIndex;index++){
			double plusScore = scoreSequenceAgainstMatrix(charToInt, currentLogOddsMatrix, index);
			if (plusScore >= logOddsCutoff) {
				// Coordinates are inclusive and shifted by locOffset; example: offset 100, window
				// 5, length 10 gives 105 to 114.
				int start = locOffset+index;
				locs.add(new ValuedLocation(start, start+motifLength-1, true, seq, plusScore));
				
			}
			if (searchRC) {
				// Minus-strand hits reuse the plus-strand coordinates, so one window can add two
				// locations, one per strand.
				double minusScore = scoreSequenceAgainstMatrix(charToInt, reverseLogOddsMatrix, index); 
				if (minusScore >= logOddsCutoff) {
					int start = locOffset+index;
					locs.add(new ValuedLocation(start, start+motifLength-1, false, seq, minusScore));
					
				}
			}
		}
		return locs;
	}
	
	
	/** returns <code>NULL</code> if cancelled or if more than maxNumHits hits were found */
	@Override
	public List<ValuedLocation> scoreSequenceReturnHitsAboveCutoff(CancelRequester cancelRequester, int maxNumHits, Sequence seq, int locOffset, String ucSequence, double logOddsCutoff, boolean searchRC) throws Exception {
		List<ValuedLocation> locs = new ArrayList<ValuedLocation>();
		
		int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence);
		int motifLength = getLength();
		
		
		int stopIndex = ucSequence.length()-this.getLength()+1;
		for (int index=0;index<stopIndex;index++){
			// Checked before each window, so a list with more than maxNumHits entries stops the
			// scan; example: with maxNumHits 5, a sixth hit ends the scan at the next window.
			if (cancelRequester.isCancelRequested() || locs.size() > maxNumHits) return null;
			double plusScore = this.scoreSequenceAgainstMatrix(charToInt, currentLogOddsMatrix, index);
			if (plusScore >= logOddsCutoff) {
				int start = locOffset+index;
				locs.add(new ValuedLocation(start, start+motifLength-1, true, seq, plusScore));
				
			}
			if (searchRC) {
				double minusScore = scoreSequenceAgainstMatrix(charToInt, reverseLogOddsMatrix, index); 
				if (minusScore >= logOddsCutoff) {
					int start = locOffset+index;
					locs.add(new ValuedLocation(start, start+motifLength-1, false, seq, minusScore));
					
				}
			}
		}
		// Catches an overflow found at the last window, which the in-loop check never sees;
		// exactly maxNumHits hits still return the list.
		if (locs.size() > maxNumHits) return null;
		return locs;
	}
	
	/** returns the top hits at or above the cutoff, <code>NULL</code> if cancelled */
	@Override
	public  List<ValuedLocation> getTopXHitsAboveCutoff(CancelRequester cancelRequester, int topXHits, Sequence seq, int locOffset, String ucSequence, double logOddsCutoff, boolean searchRC) throws Exception {
		// Every hit at or above the cutoff is passed to a collector built with topXHits, which
		// decides which hits are returned.
		MotifCollector locs = new MotifCollector(topXHits);
		
		int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence);
		int motifLength = getLength();
		
		
		int stopIndex = ucSequence.length()-this.getLength()+1;
		for (int index=0;index<stopIndex;index++){
			// Only cancellation returns null here; there is no hit limit beyond the collector's.
			if (cancelRequester.isCancelRequested()) return null;
			double plusScore = this.scoreSequenceAgainstMatrix(charToInt, this.currentLogOddsMatrix, index);
			if (plusScore >= logOddsCutoff) {
				int start = locOffset+index;
				locs.addMotif(new ValuedLocation(start, start+motifLength-1, true, seq, plusScore));
				
			}
			if (searchRC) {
				double minusScore = this.scoreSequenceAgainstMatrix(charToInt, this.reverseLogOddsMatrix, index); 
				if (minusScore >= logOddsCutoff) {
					int start = locOffset+index;
					locs.addMotif(new ValuedLocation(start, start+motifLength-1, false, seq, minusScore));
					
				}
			}
		}
		return locs.getValuedLocations(false);
	}
	

	
	
	@Override
	public double scoreSequencePlusStrand(String ucSequence) {
		// Only the first getLength characters are scored, so the string must be at least motif
		// length.
		return scoreSequence(ucSequence, currentLogOddsMatrix);
	}
	
	@Override
	public double scoreSequenceMinusStrand(String ucSequence) {
		return scoreSequence(ucSequence, reverseLogOddsMatrix);
	}

	@Override
	public double scoreSequenceGetMaxCheckBothStrands(String ucSequence) throws Exception {		
		return scoreSequenceGetMaxCheckBothStrands(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence));
	}
	
	@Override
	public double[] scoreSequenceGetMaxCheckBothStrandsIncludeCountOfHitsAboveCutoff(int[] charToInt, double lodCutoff) throws Exception {
		double score=Double.NEGATIVE_INFINITY;
		int count = 0;
		int stopIndex = charToInt.length - getLength() +1;
		for (int i=0;i<stopIndex;i++){
			double s = scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
			if (s>=lodCutoff)count++;
			if (s > score) score = s;
		}
		return new double[] {score, count};
	}
	
	@Override
	public double scoreSequenceGetMaxCheckBothStrands(int[] charToInt) throws Exception {
		double score=Double.NEGATIVE_INFINITY;
		int stopIndex = charToInt.length - getLength() +1;
		for (int i=0;i<stopIndex;i++){
			double s = scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
			if (s > score) score = s;
		}
		return score;		
	}
	
	/**
	 * Same as the overload above but windows start at startOffset instead of 0.
	 */
	public double scoreSequenceGetMaxCheckBothStrands(int[] charToInt, int startOffset) throws Exception {
		double score=Double.NEGATIVE_INFINITY;
		int stopIndex = charToInt.length - getLength() +1;
		for (int i=startOffset;i<stopIndex;i++){
			double s = scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
			if (s > score) score = s;
		}
		return score;		
	}
	

	@Override
	public double scoreSequenceGetCumulativeCheckBothStrands(int[] charToInt) throws Exception {
		double score=0;
		int stopIndex = charToInt.length - getLength() +1;
		for (int i=0;i<stopIndex;i++){
			double s = scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
			if (!Double.isInfinite(s) && !Double.isNaN(s)) score += Math.pow(2, s);
			
		}
		return score;
	}
	
	@Override
	public double scoreSequenceWindowBothStrandsReturnHighestScore(int[] charToInt, int charIndex) throws Exception {
		double score1 = 0;
		double score2 = 0;
		int stopIndex = this.getLength();
		for (int pos=0;pos<stopIndex;pos++){
			int baseIndex = charToInt[pos+charIndex];			
			if (baseIndex==-1) {				
				return Double.NEGATIVE_INFINITY;
			}
			score1 += this.currentLogOddsMatrix[pos][baseIndex];
			score2 += this.reverseLogOddsMatrix[pos][baseIndex];
		}
		return Math.max(score1, score2);
	}
	
	@Override
	public double scoreSequenceWindowPlusStrand(int[] charToInt, int charIndex) {
		return scoreSequenceAgainstMatrix(charToInt, this.currentLogOddsMatrix, charIndex);
	}
	
	@Override
	public double scoreSequenceWindowMinusStrand(int[] charToInt, int charIndex) {
		return scoreSequenceAgainstMatrix(charToInt, this.reverseLogOddsMatrix, charIndex);
	}

	/**
	 * Row pos of the matrix is paired with the base at charIndex + pos; callers keep charIndex
	 * within length minus motif length.
	 */
	private double scoreSequenceAgainstMatrix(int[] charToInt, double[][] matrix, int charIndex) {
		double score = 0;
		int stopIndex = this.getLength();
		for (int pos=0;pos<stopIndex;pos++){
			int baseIndex = charToInt[pos+charIndex];			
			if (baseIndex==-1) {				
				return Double.NEGATIVE_INFINITY;
			}
			score += matrix[pos][baseIndex];
		}
		return score;
	}

	/**
	 * Scores the window at the start of the string only, used by the plus and minus strand
	 * single-window methods.
	 */
	private double scoreSequence(String ucSequence, double[][] matrix) {
		double score = 0;
		int stopIndex = this.getLength();		
		int charToInt[] = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence);
		for (int pos=0;pos<stopIndex;pos++){
			int baseIndex = charToInt[pos];			
			if (baseIndex==-1) {				
				return Double.NEGATIVE_INFINITY;
			}
			score += matrix[pos][baseIndex];
		}
		return score;
	}
	
	
	/**
	 * Draws one base per position with probability given by its frequency, using an unseeded
	 * Random on each call.
	 */
	public String sampleMotif() {
		Random r = new Random();
		StringBuilder sb = new StringBuilder();
		for (int pos=0;pos<frequencyMatrix.length;pos++){
			//rand 0 to 1
			double val = r.nextDouble();
			
			double sum = 0;
			for (int base=0;base<4;base++){
				sum += frequencyMatrix[pos][base];
				// Walks the running sum; example: row {0.5,0.2,0.2,0.1} and draw 0.65 gives C. The
				// base==3 test emits T whenever floored or rounded frequencies sum below the draw.
				if (val <= sum || base==3) {
					sb.append(MotifUtilities.convertMatrixIndexToCharacter(base));
					break;
				} 
			}
		}
		return sb.toString();
	}

	/** returns false if matrix does not have the same number of positions as this motif object's matrix*/
	public boolean setFrequencyMatrix(double[][] matrix) {
		// The row count must match the current motif length; base counts are left unchanged.
		if (matrix.length != this.getLength()) return false;
		frequencyMatrix = matrix;
		// The cached bit score and the log odds matrices depend on frequencies, so both are
		// refreshed here.
		bitScore = null;
		setLogOddsMatrix();
		// A fresh cache drops logos drawn from the old matrix; a cache shared through getCopy
		// keeps serving the other motifs.
		logoCache = new LogoCache();
		return true;
	}
	
	@Override
	public SeqMotifAnno getOptionalAnnotation() {
		return this.optionalAnnotation;
	}

	public void setOptionalAnnotation(SeqMotifAnno optionalAnnotation) {
		// The annotation is stored first; a null annotation, or one without preferred frequencies,
		// leaves the current background as is.
		this.optionalAnnotation = optionalAnnotation;
		if (optionalAnnotation!=null && optionalAnnotation.getOptionalPreferredBackgroundFrequencies()!=null) {
			this.setCurrentBackgroundFrequenciesAndUpdateLODignoreOverride(optionalAnnotation.getOptionalPreferredBackgroundFrequencies());
		}
	}

	@Override
	public String getRoughSequence() {
		
		StringBuffer sb = new StringBuffer();
		for (int pos=0;pos<frequencyMatrix.length;pos++){
			List<Character> over35= new ArrayList<Character>();
				
			for (int base=0;base<4;base++){
				if (frequencyMatrix[pos][base]> .35) {
					try {
						Character c = MotifUtilities.convertMatrixIndexToCharacter(base);
						over35.add(c);
					} catch (Exception e) {}
				}
			}
			if (over35.isEmpty()) {
				sb.append(".");
			} else if (over35.size() == 1) {
				sb.append(Character.toString(over35.get(0) ));
			} else {
				sb.append("[");
				for (Character c: over35) {
					sb.append(Character.toString(c));
					
				}
				sb.append("]");
			}
		}
		return sb.toString();
	}
	
	@Override
	public String getToolTip() {
		StringBuffer sb = new StringBuffer();
		sb.append(GuiUtilityMethods.getHtmlHeader(name));
		String ttHeader = MotifUtilities.getHtmlStringForImageTooltip(this);
		sb.append(ttHeader);
		if (optionalAnnotation!=null) {
			Species sp = optionalAnnotation.getSourceSpecies();
			if (sp!=Species.OTHER){
				sb.append("<b>Species: </b>");
				sb.append(sp.getCompleteName());
				sb.append("<br>");
			}
			if (!optionalAnnotation.getDescription().isEmpty()) {
			
				sb.append("<b>Description: </b>");
				sb.append(GuiUtilityMethods.wrapTextWithNewLine(optionalAnnotation.getDescription(), 130, "<br>"));
				sb.append("<br>");
			}
			
		}
		// Length is shown only when the image header string is empty.
		if (ttHeader.isEmpty()) {
			sb.append("<b>Length: </b>");
			sb.append(getLength());
			sb.append("<br>");
		}
		sb.append("<b>Bit Score: </b>");
		sb.append(org.apache.commons.math.util.MathUtils.round(this.getBitScore(),3));
		sb.append("<br>");
		sb.append("<b>Max. LOD Score: </b>");
		sb.append(org.apache.commons.math.util.MathUtils.round(this.getMaxPossibleScore(), 3));
		return sb.toString();
	}
	
	@Override
	public String toString() {
		// An empty name falls back to the rough sequence.
		if (this.name.isEmpty()) return this.getRoughSequence();
		return name;
	}

	@Override
	public int compareTo(SequenceMotif motif) {
		int i = this.getName().compareTo(motif.getName());
		if (i!=0) return i;
		
		double bit1 = this.getBitScore();
		double bit2 = motif.getBitScore();
		if (bit1 > bit2) return -1;
		if (bit1 < bit2) return 1;
		return 0;
		
		
	}

	public double[] getCurrentBackgroundFrequencies() {
		// A copy, so callers cannot change the background without the log odds matrices being
		// rebuilt.
		return Arrays.copyOf(this.currentBackgroundFrequencies, currentBackgroundFrequencies.length);
		
	}

	@Override
	public Date getCreatedDate() {
		// With no date set, each call returns the current time, so the value changes between
		// calls.
		if (createdDate==null) return new Date();
		return createdDate;
	}

	@Override
	public void setCreatedDate(Date date) {
		createdDate = date;
		
	}

	public void setLogoCache(LogoCache cache) {
		// The given cache is used directly, so motifs given the same cache share stored logos.
		logoCache = cache;
		
	}

	@Override
	public BufferedImage getLogoIfAvailable(int width, int height, boolean reverseComplement) {
		// Returns null when no cache exists; otherwise the cache decides whether an image of that
		// size and strand is held.
		if (logoCache==null) return null;
		return logoCache.getImageIfAvailable(width, height, reverseComplement);
		
	}
	
	@Override
	public void storeLogo(BufferedImage logo, int w, int h, boolean isRevComplement) {
		// A cache is created on first store, so a motif without one can still keep logos.
		if (this.logoCache==null) logoCache = new LogoCache();
		logoCache.storeImage(logo, w, h, isRevComplement);
	}
}
