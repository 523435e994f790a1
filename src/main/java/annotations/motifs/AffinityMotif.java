/*
 * Scores DNA against a four-column position matrix (one row per motif position) by multiplying the
 * entry for each base in a window, using both the given matrix and a reverse-complement matrix
 * derived once in the constructor. Text input is first turned into an index array where -1 marks
 * an unrecognized character, and any window containing -1 scores negative infinity. The scan
 * methods slide the window over every start from 0 to sequence length minus motif length and keep
 * windows scoring at or above the cutoff as ValuedLocation hits shifted by locOffset. The class
 * also builds text summaries and per-position bits from the matrix, caches its bit score on first
 * use, and keeps drawn logos in a LogoCache that copies can share.
 */
package annotations.motifs;

import annotations.Sequence;
import annotations.enums.MotifType;
import annotations.interfaces.ToolTipped;
import annotations.location.ValuedLocation;

import gui.menus.workers.CancelRequester;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.motiffinding.MotifCollector;

public class AffinityMotif implements ScorableSeq, ToolTipped {
	private String name;

	/**
	 * Rows are motif positions and the four columns are base indices 0 to 3; every loop below
	 * assumes exactly four columns.
	 */
	private final double[][] matrix; 
	private final double[] avgByPosition;
	/**
	 * Computed once from matrix at construction and used for all minus-strand scoring.
	 */
	private final double[][] revMatrix;
	/**
	 * Null until getBitScore first runs; it is then kept and not copied by getCopy.
	 */
	private Double bitScore = null;
	private Double suggestedCutoff = null; 
	private AffinityMotifAnno optionalAnnotation = null;
	private Date createdDate; 

	/**
	 * Stays null until a logo is stored or getCopy runs; getCopy hands the same instance to the
	 * copy.
	 */
	private LogoCache logoCache = null;

	//constructors
	public AffinityMotif(double[][] matrix, String name) {
		this.name = name;
		this.matrix = matrix;

		revMatrix = MotifUtilities.getReverseComplementMatrix(matrix);

		avgByPosition = getAvgByPosition();
	}

	/**
	 * Each row's mean is its sum divided by four, so the row {1, 0.5, 0.25, 0.25} gives 0.5. The
	 * constructor stores the result for getBitsPerPosition, and each call here computes a fresh
	 * array.
	 */
	public double[] getAvgByPosition() {
		double[] avg = new double[matrix.length];


		for (int pos = 0 ;pos < matrix.length;pos++) {
			double sum = 0;

			for (int base = 0;base < 4;base++) { 
				sum += matrix[pos][base];
			}
			avg[pos] = sum / 4;
		}
		return avg;
	}

	@Override
	public String getBestPossibleSequence() {	
		StringBuilder sb = new StringBuilder();

		for (int pos = 0 ;pos < matrix.length;pos++) {
			// Starting at index 0 with 0.0 means a row with no entry above zero yields index 0,
			// and the strict comparison makes ties keep the lowest index.
			int bestBase = 0; 
			double highestFreq = 0.0;

			for (int base = 0;base < 4;base++) {
				if (matrix[pos][base] > highestFreq) {
					highestFreq = matrix[pos][base];
					bestBase = base;
				}
			}

			sb.append(MotifUtilities.convertMatrixIndexToCharacter(bestBase));
		}
		return sb.toString();
	}

	@Override
	public ScorableSeq getCopy() {
		// The matrix is cloned rather than shared, and the name, created date, annotation copy and
		// cutoff are carried over.
		AffinityMotif clone = new AffinityMotif(MotifUtilities.cloneMatrix(matrix), name);
		clone.setCreatedDate(createdDate);
		if (optionalAnnotation != null) {
			clone.setOptionalAnnotation(optionalAnnotation.getCopy());
		}
		clone.setSuggestedCutoff(this.suggestedCutoff); //can be null
		
		// Creating the cache here, before handing it over, makes this motif and its copy hold one
		// LogoCache, so a logo stored by either one is visible to both.
		if (logoCache == null) {
			logoCache = new LogoCache();
		}
		clone.setLogoCache(logoCache);
		
		return clone;
	}

	@Override
	public ScorableSeq getReverseCopy() {
		// Built from revMatrix, so the copy's own reverse matrix is derived again from that.
		// Unlike getCopy, no logo cache is passed on, so the copy starts without logos.
		AffinityMotif clone = new AffinityMotif(MotifUtilities.cloneMatrix(revMatrix), name);
		clone.setCreatedDate(createdDate);
		if (optionalAnnotation != null) {
			clone.setOptionalAnnotation(optionalAnnotation.getCopy());
		}
		clone.setSuggestedCutoff(this.suggestedCutoff); //can be null
		return clone;
	}

	@Override
	public double[][] getReverseMatrix() {
		return revMatrix;
	}

	@Override
	public double[][] getMatrix() {
		return matrix;
	}

	private double[][] getFrequencyMatrixProxy() {
		double[][] fm = new double[matrix.length][4];

		//converts to 'percents'
		for (int pos = 0 ;pos < matrix.length;pos++) {
			double sum = 0.0;
			for (int base = 0;base < 4;base++) {
				sum += matrix[pos][base];
			}
			for (int base = 0;base < 4;base++) {
				fm[pos][base] = matrix[pos][base] / sum;
			}
		}
		return fm;
	}

	@Override
	public double[][] getFrequencyMatrix() {
		return getFrequencyMatrixProxy();
	}

	@Override
	public int getLength() {
		return matrix.length;
	}

	@Override
	public double getMaxPossibleScore() {
		return 1;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public double getSuggestedCutoff() {
		// With no stored cutoff, the default PSAM cutoff is used; passing null to the setter
		// brings this fallback back.
		if (suggestedCutoff == null) {
			return DefaultSettings.DEFAULT_PSAM_CUTOFF;
		}
		return suggestedCutoff;
	}

	@Override
	public void setSuggestedCutoff(Double suggestedCutoff) {
		this.suggestedCutoff = suggestedCutoff;
	}

	@Override
	public String getRoughSequence() {
		StringBuffer sb = new StringBuffer();

		// Each position prints '.' when no base entry exceeds 0.9, the base letter when one does,
		// and a bracketed set when several do; entries {1.0, 0.95, 0.2, 0.1} give the letters for
		// indices 0 and 1 inside brackets.
		for (int pos = 0 ;pos < matrix.length;pos++) {
			List<Character> over9 = new ArrayList<Character>();

			for (int base = 0;base < 4;base++) {			
				if (matrix[pos][base] > .9) {
					// An exception from the conversion is swallowed, so that base is simply left
					// out of the position.
					try { 
						over9.add(MotifUtilities.convertMatrixIndexToCharacter(base));
					} catch (Exception e) {
					}
				}
			}
			if (over9.isEmpty()) {
				 sb.append(".");
			} else if (over9.size() == 1) {
				sb.append(Character.toString(over9.get(0))); 				
			} else {
				sb.append("[");
				for (Character c:over9) {
					sb.append(Character.toString(c));
				}
				sb.append("]");
			}

		}
		return sb.toString();
	}

	@Override
	public MotifType getMotifType() {
		return MotifType.AffinityMotif;
	}

	@Override
	public double[] getBitsPerPosition(boolean doReverse) {

		double[] bits = new double[matrix.length];

		for (int pos = 0 ;pos < avgByPosition.length;pos++) {

			// Computes log2(1/avg): a row average of 0.25 gives 2 bits and 0.5 gives 1 bit, while
			// an average of zero gives positive infinity.
			double bit = Math.log(1.0/avgByPosition[pos])/Math.log(2);

			if (doReverse) {
				// For the reverse direction, each value is written into the mirrored slot, so
				// position 0 lands at the last index.
				bits[matrix.length - pos - 1] = bit;
			} else {
				bits[pos] = bit;
			}
		}
		return bits;
	}

	@Override
	public double getBitScore() {
		// Summed once over the forward per-position bits and then reused on every later call.
		if (bitScore == null) {
			double[] bits = getBitsPerPosition(false);
			double bitSum = 0.0;

			for (int i = 0; i < bits.length ;i++) {
				bitSum += bits[i];
			}
			bitScore = bitSum;
		}
		return bitScore;
	}

	@Override
	public MotifAnnotation getOptionalAnnotation() {
		return optionalAnnotation;
	}

	public void setOptionalAnnotation(AffinityMotifAnno annotation) {
		optionalAnnotation = annotation;
	}

	@Override
	public double scoreSequenceWindowBothStrandsReturnHighestScore(int[] charToInt, int charIndex) throws Exception {
		double score1 = 1, score2 = 1;		
		
		final int stopIndex = getLength();
		
		for (int pos = 0 ;pos < stopIndex;pos++) {	
			
			final int baseIndex = charToInt[pos+ charIndex];
	
			if (baseIndex == -1) {
				return Double.NEGATIVE_INFINITY;
			}
			score1 *= matrix[pos][baseIndex];
			score2 *= revMatrix[pos][baseIndex];
		}
		return Math.max(score1,score2);
	}
	

	@Override
	public double scoreSequenceGetMaxCheckBothStrands(String ucSequence) throws Exception {
		return scoreSequenceGetMaxCheckBothStrands(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence));
	} 
	
	@Override
	public double scoreSequenceGetMaxCheckBothStrands(int[] charToInt) throws Exception { 
		
		double score = Double.NEGATIVE_INFINITY;
		
		// With 10 indices and a motif of length 4 this gives 7 windows (starts 0 to 6). A sequence
		// shorter than the motif gives no windows, so the result stays negative infinity.
		final int stopIndex = charToInt.length - getLength() + 1;
		
				
		for (int i = 0; i < stopIndex;i++) {	
			double s = scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
 
			if (s > score) {
				score = s;
			}
		}
		return score;
	}

	@Override
	public double scoreSequenceGetCumulativeCheckBothStrands(int[] charToInt) throws Exception {
		// Sums the better strand score of every window; a sequence shorter than the motif returns
		// 0.0, and any window with an unrecognized base makes the total negative infinity.
		double score = 0.0;
		
		final int stopIndex = charToInt.length - getLength() + 1;
		
		for (int i = 0; i < stopIndex;i++) {	
			double s = scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
 
			score += s;
		}
		return score;
	}
	
	
	@Override
	public double[] scoreSequenceGetMaxCheckBothStrandsIncludeCountOfHitsAboveCutoff(int[] charToInt, double cutoff) throws Exception {
		double score = Double.NEGATIVE_INFINITY;
		int count = 0;
		
		final int stopIndex = charToInt.length - getLength() + 1;
				
		for (int i = 0; i < stopIndex;i++) {	
			double s = scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);

			if (s >= cutoff) {
				count++;
			}
			
			if (s > score) {
				score = s;
			}
		}
		
		return new double[] {score, count};
	}

	@Override
	public double scoreSequenceMinusStrand(String ucSequence) {
		return scoreSequence(ucSequence, revMatrix);
	}

 

	@Override
	public double scoreSequenceWindowMinusStrand(int[] charToInt, int charIndex) throws Exception {
		return scoreSequenceAgainstMatrix(charToInt, revMatrix, charIndex);
	}

	@Override
	public double scoreSequencePlusStrand(String ucSequence) {
		return scoreSequence(ucSequence, matrix);
	}
  

	@Override
	public double scoreSequenceWindowPlusStrand(int[] charToInt, int charIndex) throws Exception {

		return scoreSequenceAgainstMatrix(charToInt, matrix, charIndex);
	} 

	
	
	@Override
	public List<ValuedLocation> scoreSequenceReturnHitsAboveOrEqualToCutoff(Sequence seq, int locOffset, String ucSequence, double cutoff, boolean searchRC) throws Exception {
		List<ValuedLocation> locs = new ArrayList<ValuedLocation>();
		
		int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence);
		

		
		final int motifLength = getLength();

		
		// The window count comes from the string length, which equals the index array length
		// because the array is converted from that same string.
		final int stopIndex = ucSequence.length() - getLength() + 1;
		
		for (int index = 0;index < stopIndex;index++) {
			//plus strand
			
			double plusScore = scoreSequenceAgainstMatrix(charToInt, matrix, index);  
			
			// Hit coordinates are inclusive, so with locOffset 100, index 5 and length 8 the hit
			// spans 105 to 112.
			if (plusScore >= cutoff) {
				final int start = locOffset + index;
				locs.add(new ValuedLocation(start, start + motifLength - 1, true, seq, plusScore));
			}
			
			if (searchRC) {
				// The minus strand is scored with revMatrix over the same window, so one start can
				// produce both a plus hit and a minus hit, with the plus hit added first.
				double minusScore = scoreSequenceAgainstMatrix(charToInt, revMatrix, index); 
				
				if (minusScore >= cutoff) {
					final int start = locOffset + index;
					locs.add(new ValuedLocation(start, start + motifLength - 1, false, seq, minusScore));
				}
			}
		}
		return locs;
	}


	@Override
	public List<ValuedLocation> scoreSequenceReturnHitsAboveCutoff(CancelRequester cancelRequester, int maxNumHits, Sequence seq, int locOffset, String ucSequence,double cutoff, boolean searchRC) throws Exception {
		List<ValuedLocation> locs = new ArrayList<ValuedLocation>();
		
		int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence);
		
		final int motifLength = getLength();

		
 
		final int stopIndex = ucSequence.length() - getLength() + 1;
		
		
		for (int index = 0;index < stopIndex;index++) {
			// Returns null, not a partial list, on cancel or once more than maxNumHits are held.
			if (cancelRequester.isCancelRequested() || locs.size() > maxNumHits) {
				return null;
			}
			//plus strand
			double plusScore = scoreSequenceAgainstMatrix(charToInt, matrix, index); 
			
			if (plusScore >= cutoff) {
				int start = locOffset + index;
				locs.add(new ValuedLocation(start, start + motifLength - 1, true, seq,plusScore));
			}
			if (searchRC) {
				double minusScore = scoreSequenceAgainstMatrix(charToInt, revMatrix, index);
				if (minusScore >= cutoff) {				
					int start = locOffset + index;
					locs.add(new ValuedLocation(start, start + motifLength - 1, false, seq,minusScore));
				}	
			}
		}
		// The in-loop check runs only before each window, so hits added by the last windows are
		// caught here.
		if (locs.size() > maxNumHits) {
			return null;
		}
		return locs;
	}

	@Override
	public List<ValuedLocation> getTopXHitsAboveCutoff(CancelRequester cancelRequester, int topXHits, Sequence seq, int locOffset, String ucSequence,double cutoff, boolean searchRC) throws Exception {
		// Every hit at or above the cutoff is offered to the collector, which is sized by
		// topXHits; the returned list is whatever the collector gives back. A cancel request
		// returns null.
		MotifCollector locs = new MotifCollector(topXHits);
		int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence);

		final int motifLength = getLength();

		final int stopIndex = ucSequence.length() - getLength() + 1;

		for (int index = 0;index < stopIndex;index++) {
			if (cancelRequester.isCancelRequested()) {
				return null;
			}
			//plus strand
			double plusScore = scoreSequenceAgainstMatrix(charToInt, matrix, index); 

			if (plusScore >= cutoff) {
				int start = locOffset + index;
				locs.addMotif(new ValuedLocation(start, start + motifLength - 1, true, seq,plusScore));
			}
			if (searchRC) {
				double minusScore = scoreSequenceAgainstMatrix(charToInt, revMatrix, index);
				if (minusScore >= cutoff) {				
					int start = locOffset + index;
					locs.addMotif(new ValuedLocation(start, start + motifLength - 1, false, seq,minusScore));
				}	
			}
		}
		
		return locs.getValuedLocations(false);
	}
	
	/**
	 * The matrix parameter hides the field, so callers choose the strand by passing matrix or
	 * revMatrix.
	 */
	private double scoreSequenceAgainstMatrix(int[] charToInt, double[][] matrix, int charIndex) {
		double score = 1.0;
		
		final int stopIndex = getLength();
		
		for (int pos = 0 ;pos < stopIndex;pos++) {
						
			final int baseIndex = charToInt[pos+ charIndex];
	
			if (baseIndex == -1) {
				return Double.NEGATIVE_INFINITY;
			}
			score *= matrix[pos][baseIndex]; 
			
			// Once the product is zero, further finite factors keep it zero, so the remaining
			// positions are skipped.
			if (score == 0) {
				return score;
			}
		}
		return score;

	}

	private double scoreSequence(String ucSequence, double[][] matrix) {
		double score = 1.0;

		final int stopIndex = getLength();
		
		int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(ucSequence);
		
		for (int pos = 0 ;pos < stopIndex;pos++) {
			// Reads indices from 0, so a sequence shorter than the motif throws
			// ArrayIndexOutOfBoundsException.
			int baseIndex = charToInt[pos];
			
			if (baseIndex == -1) {
				return Double.NEGATIVE_INFINITY;
			}
			score *= matrix[pos][baseIndex]; 
		}
		return score;
	}

	@Override
	public String toString() {
		// An empty name falls back to the rough sequence so the motif still shows a readable
		// label.
		if (name.isEmpty()) {
			return getRoughSequence();
		}
		return name;
	}

	@Override
	public String getToolTip() {
		StringBuffer sb = new StringBuffer();

		sb.append(GuiUtilityMethods.getHtmlHeader(name));

		sb.append("<b>Approx. Sequence: </b>");
		sb.append(getRoughSequence());
 		sb.append("<br><b>Length: </b>");
		sb.append(getLength());
		return sb.toString();
	}

	@Override
	public Date getCreatedDate() {
		// An unset date is not stored; each call returns a new Date for the current moment.
		if (createdDate == null) {
			return new Date();
		}
		return createdDate;
	}

	@Override
	public void setCreatedDate(Date date) {
		createdDate = date;
	}
	
	public void setLogoCache(LogoCache cache) {
		this.logoCache = cache;
	}

	@Override
	public BufferedImage getLogoIfAvailable(int width, int height,boolean reverseComplement) {
		// Returns null when no cache exists yet or when the cache has no image for this size and
		// strand.
		if (logoCache == null) {
			return null;
		}
		return logoCache.getImageIfAvailable(width,height,reverseComplement);
	}

	@Override
	public void storeLogo(BufferedImage logo, int w, int h, boolean isRevComplement) {
		// The cache is created on first store, so later copies made by getCopy share it.
		if (logoCache == null) {
			logoCache = new LogoCache();
		}
		logoCache.storeImage(logo, w, h, isRevComplement);
	}
}
