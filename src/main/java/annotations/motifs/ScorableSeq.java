package annotations.motifs;

import annotations.Sequence;
import annotations.enums.MotifType;
import annotations.location.ValuedLocation;

import gui.menus.workers.CancelRequester;

import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.List;

/**
 * A motif that scores sequences and reports hits against a cutoff on one or both strands.
 */
public interface ScorableSeq {
	ScorableSeq getCopy();
	String getName();
	void setName(String name);
	int getLength();
	ScorableSeq getReverseCopy();
	double[][] getFrequencyMatrix();
	double[][] getMatrix();
	double[][] getReverseMatrix();
	String getBestPossibleSequence();
	
	/**
	 * Returns the maximum possible score for this matrix.
	 */
	double getMaxPossibleScore();
	
	/**
	 * Returns the bit score for this seq (consensus) and matrix
	 */
	double getBitScore();
	
	/**
	 * Returns the bits for each position.
	 */
	double[] getBitsPerPosition(boolean takeMaxBitsStrand);
	
	/**
	 * Suggested cutoff for this motif.
	 */
	double getSuggestedCutoff();
	/**
	 * This takes a boxed Double while the getter returns a primitive, so null can be passed here.
	 * What the getter returns afterwards is up to the implementation.
	 */
	void setSuggestedCutoff(Double cutoff);
	
	/**
	 * Reports hits/locations with scores >= the cutoff sent.
	 * 
	 * @param seq
	 * @param startIndex
	 * @param uniqueID
	 * @param cutoff
	 * @throws Exception 
	 */
	List<ValuedLocation> scoreSequenceReturnHitsAboveOrEqualToCutoff(Sequence seq, int startIndex, String uniqueID, double cutoff, boolean countReverseHits) throws Exception;
	
	/**
	 * Reports hits/locations with scores above the cutoff sent.
	 * 
	 * @param cancelHandler
	 * @param deNovoThreadCount
	 * @param seq
	 * @param minSeqWindowLengthEqualsSeqLength
	 * @param uniqueID
	 * @param cutoff
	 * @throws Exception 
	 */
	List<ValuedLocation> scoreSequenceReturnHitsAboveCutoff(CancelRequester cancelHandler, int deNovoThreadCount, Sequence seq, int minSeqWindowLengthEqualsSeqLength, String uniqueID, double cutoff, boolean scoreRevComp) throws Exception;
	
	
	/**
	 * Same arguments as scoreSequenceReturnHitsAboveCutoff, except that topX takes the place of
	 * the thread count.
	 */
	List<ValuedLocation> getTopXHitsAboveCutoff(CancelRequester cancelHandler, int topX, Sequence seq, int minSeqWindowLengthEqualsSeqLength, String uniqueID, double cutoff, boolean scoreRevComp) throws Exception;

	
	double scoreSequencePlusStrand(String s);
	double scoreSequenceMinusStrand(String s);
	/**
	 * String form of the int[] overload below. Both take the maximum over both strands.
	 */
	double scoreSequenceGetMaxCheckBothStrands(String s) throws Exception;
	
	/**
	 * [0] for max score
	 * [1] for count of scores above cutoff
	 * 
	 * @param motifMatrixIndices
	 * @param cutoff
	 * @throws Exception
	 */
	double[] scoreSequenceGetMaxCheckBothStrandsIncludeCountOfHitsAboveCutoff(int[] motifMatrixIndices, double cutoff) throws Exception;
	
	double scoreSequenceGetMaxCheckBothStrands(int[] motifMatrixIndices) throws Exception;
	
	/**
	 * Cumulative counterpart of the maximum-score method above, over both strands.
	 */
	double scoreSequenceGetCumulativeCheckBothStrands(int[] motifMatrixIndices) throws Exception;
	
	/**
	 * 
	 * @param motifMatrixIndices seq as a series of indices
	 * @param minSeqLengthEqualsOrLessThanWindow
	 * @throws Exception
	 */
	double scoreSequenceWindowBothStrandsReturnHighestScore(int[] motifMatrixIndices, int minSeqLengthEqualsOrLessThanWindow) throws Exception;
	/**
	 * Single-strand counterpart of the window method above.
	 */
	double scoreSequenceWindowPlusStrand(int[] motifMatrixIndices, int minSeqLengthEqualsOrLessThanWindow) throws Exception;
	double scoreSequenceWindowMinusStrand(int[] motifMatrixIndices, int minSeqLengthEqualsOrLessThanWindow) throws Exception;
	MotifAnnotation getOptionalAnnotation();
	String getRoughSequence();
	MotifType getMotifType();
	String getToolTip();
	public Date getCreatedDate();
	public void setCreatedDate(Date date);
	/**
	 * 
	 * @param width
	 * @param height
	 * @param alsoMakeRevComp
	 */
	BufferedImage getLogoIfAvailable(int width, int height, boolean alsoMakeRevComp);
	
	/**
	 * Takes the same width, height and strand flag as getLogoIfAvailable.
	 */
	void storeLogo(BufferedImage image, int width, int height, boolean alsoMakeRevComp);
}
