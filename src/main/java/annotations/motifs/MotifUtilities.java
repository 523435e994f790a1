/*
 * Static helpers for DNA motifs stored as position-by-base matrices, indexed [position][base] with
 * A, C, G and T as columns 0 to 3. They convert between sequence strings, index arrays and
 * matrices, and build reverse complements with the rule complement = 3 - index. Other helpers
 * floor frequencies, estimate background frequencies, score the overlap of two motifs, trim weak
 * edge columns, draw random sequences, list every sequence that passes a score cutoff, sort motif
 * lists and build logo labels. A temp-file cache backs the HTML tooltip:
 * getHtmlStringForImageTooltip finds the file with getTempLogoFile and creates it with
 * createTempLogoFile only when it is missing.
 */
package annotations.motifs;

import annotations.enums.MotifType;
import annotations.enums.SequenceDirection;
import annotations.location.Location;

import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.menus.components.motif.MotifLabel;
import gui.menus.components.motif.MotifLabelEnhanced;
import gui.menus.components.motif.PsamMotifLabel;
import gui.menus.util.motifComparison.MotifCompUtilities;
import gui.menus.util.motifComparison.MotifComparisonResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.math.util.MathUtils;

import settings.StaticSettings;

public class MotifUtilities {

	/**
	 * Column indices for the four bases. The complement arithmetic (3 - i) used across this class
	 * works only while A and T sum to 3 and C and G sum to 3.
	 */
	public static int A = 0;
	public static int C = 1;
	public static int G = 2;
	public static int T = 3;
	/**
	 * Ordered to match the index fields, so bases[i] turns a column index back into its letter. An
	 * index outside 0..3, such as -1 or 4, throws ArrayIndexOutOfBoundsException when looked up
	 * here.
	 */
	public static char[] bases = new char[] { 'A', 'C', 'G', 'T' };

	// file holding the cached logo image of the motif
	public static File getTempLogoFile(SequenceMotif motif) {
		// Every motif without an optional annotation gets id -2, so all such motifs map to the
		// same file name.
		int id = motif.getOptionalAnnotation() == null ? -2 : motif
				.getOptionalAnnotation().getUNIQUE_ID();
		return new File(StaticSettings.TEMP_LOGO_PATH + id + ".png");
	}

	public static boolean deleteTempLogoFile(SequenceMotif motif) {
		return getTempLogoFile(motif).delete();
	}

	/**
	 * Always rebuilds the image, even when a file already exists, and writes it as PNG. An
	 * IOException from the write goes to the caller.
	 */
	public static void createTempLogoFile(File tempFile, SequenceMotif motif)
			throws IOException {
		// Removes any earlier image first so the write below starts from a new file.
		if (tempFile.exists()) {
			tempFile.delete();
		}
		// The logo is 16 pixels wide per motif position and 50 pixels high, so a motif of length
		// 10 gives a 160 x 50 image.
		BufferedImage image = MotifLabelEnhanced.buildImage(motif,
				motif.getLength() * 16,
				50, true, false, true, false);

		// mkdir creates only the last directory level, so the write below fails with IOException
		// if the parent path is also missing.
		if (!StaticSettings.TEMP_LOGO_DIR.exists()) {
			StaticSettings.TEMP_LOGO_DIR.mkdir();
		}
		ImageIO.write(image, "png", tempFile);
	}

	// ready to be put into ToolTipText
	public static String getHtmlStringForImageTooltip(SequenceMotif motif) {

		// The file is reused whenever it already exists, so a change to the motif's matrix is not
		// shown until deleteTempLogoFile removes the old image.
		File tempFile = MotifUtilities.getTempLogoFile(motif);
		if (!tempFile.exists()) {
			try {
				MotifUtilities.createTempLogoFile(tempFile, motif);
			} catch (IOException e) {
				// On a failed write the tooltip gets no image markup at all rather than a broken
				// link.
				return "";
			}
		}
		// The result is tooltipPrefix, then the file name, then a closing quote and bracket and a
		// line break. For the id -2 it reads <img src="file:TEMP_FILES/LOGOS/-2.png"><br> on a
		// system with '/' as the separator.
		return tooltipPrefix + tempFile.getName() + "\"><br>";
	}

	/**
	 * Builds a relative file: URL path from File.separator. It is set when the class loads, so it
	 * is ready before any tooltip call even though it is declared below the method.
	 */
	private static String tooltipPrefix = "<img src=\"file:TEMP_FILES"
			+ File.separator + "LOGOS" + File.separator;

	/**
	 * Reverses the order of positions and complements each column. A one-position matrix
	 * [0.7,0.1,0.1,0.1] becomes [0.1,0.1,0.1,0.7]. Every row must hold at least four entries.
	 */
	public static double[][] getReverseComplementMatrix(double[][] matrix) {
		double[][] rcMatrix = new double[matrix.length][4];
		for (int pos = 0; pos < matrix.length; pos++) {
			// Position pos of the input lands at the mirrored slot, so the last input column
			// becomes the first output column.
			int rcPos = matrix.length - pos - 1;
			rcMatrix[rcPos] = getReverseComplement(matrix[pos]);
		}
		return rcMatrix;
	}

	/**
	 * Swapping A with T and C with G reverses the four-entry array.
	 */
	public static double[] getReverseComplement(double[] acgt) {
		return new double[] { acgt[3], acgt[2], acgt[1], acgt[0] };
	}

	public static List<SequenceMotif> getCopiesWithMinimumFrequenciesEnforced(
			List<SequenceMotif> motifs, double minVal) {
		List<SequenceMotif> adjusted = new ArrayList<SequenceMotif>();
		for (SequenceMotif motif : motifs) {
			adjusted.add(getCopyWithMinimumFrequenciesEnforced(motif, minVal));
		}
		return adjusted;
	}

	/**
	 * Works on a copy, so the caller's motif is never changed. Affinity motifs are returned as
	 * plain copies because they carry no frequency matrix to floor.
	 */
	public static SequenceMotif getCopyWithMinimumFrequenciesEnforced(
			SequenceMotif motif, double minVal) {
		SequenceMotif copy = motif.getCopy();
		// For any other motif type, each position's row is floored separately and the new matrix
		// is set on the copy.
		if (copy.getMotifType() == MotifType.AffinityMotif) {
			return copy;
		}
		double[][] fm = copy.getFrequencyMatrix();
		double[][] adjusted = new double[fm.length][fm[0].length];
		for (int pos = 0; pos < adjusted.length; pos++) {
			adjusted[pos] = getFrequenciesWithMinValEnforced(fm[pos], minVal);
		}
		copy.setFrequencyMatrix(adjusted);
		return copy;
	}

	/**
	 * Raises every entry below minVal up to minVal, then takes the excess back out of entries
	 * still above minVal until the row sums to about 1. For [0.97,0.01,0.01,0.01] with minVal
	 * 0.05, the floor gives [0.97,0.05,0.05,0.05], which sums to 1.12 with one entry above min. A
	 * single trim of 0.12 then gives [0.85,0.05,0.05,0.05].
	 */
	private static double[] getFrequenciesWithMinValEnforced(double[] freqs,
			double minVal) {
		double[] result = new double[freqs.length];
		double sum = 0;
		int numAboveMin = 0;
		for (int base = 0; base < result.length; base++) {
			result[base] = Math.max(freqs[base], minVal);
			sum += result[base];
			// The 1e-5 tolerance keeps entries that sit at the floor, give or take rounding, out
			// of the count that shares the trim.
			if (result[base] > minVal + 1e-5) {
				numAboveMin++;
			}
		}
		// The 0.001 slack stops the loop once the sum is close enough to 1. A row that already
		// sums below 1 is not scaled up. The loop can reach this bound only if minVal times the
		// row length stays below 1.001.
		while (sum > 1.001) {
			// The excess is split evenly over the entries still above the floor. Clamping at
			// minVal can leave some excess in place, which the next pass removes again.
			double trim = (sum - 1) / numAboveMin;
			numAboveMin = 0;
			sum = 0;
			for (int base = 0; base < result.length; base++) {
				result[base] = Math.max(result[base] - trim, minVal);
				sum += result[base];
				if (result[base] > minVal + 1e-5) {
					numAboveMin++;
				}
			}
		}
		return result;
	}

	/**
	 * Reads only the first four columns of each row, so any extra count columns are dropped and a
	 * row with fewer than four throws.
	 */
	public static double[][] convertIntMatrixToDouble(int[][] matrix) {
		double[][] dubs = new double[matrix.length][4];
		for (int pos = 0; pos < dubs.length; pos++) {
			for (int base = 0; base < 4; base++) {
				dubs[pos][base] = (double) matrix[pos][base];
			}
		}
		return dubs;
	}

	/**
	 * Each row is cloned, so changing the copy never touches the input rows. The input must not be
	 * null and must not contain null rows.
	 */
	public static double[][] cloneMatrix(double[][] matrix) {
		double[][] clone = new double[matrix.length][];
		for (int i = 0; i < matrix.length; i++) {
			clone[i] = matrix[i].clone();
		}
		return clone;
	}

	public static char convertMatrixIndexToCharacter(int i) {
		return bases[i];
	}

	/**
	 * Takes its row count from the length of the first row, so every row must be at least that
	 * long and an empty matrix throws.
	 */
	public static double[][] transposeMatrix(double[][] m) {
		double[][] t = new double[m[0].length][m.length];
		for (int i = 0; i < m.length; i++) {
			double[] mRow = m[i];
			for (int j = 0; j < mRow.length; j++) {
				t[j][i] = mRow[j];
			}
		}
		return t;
	}

	/**
	 * Counts bases over all sequences and returns [A,C,G,T] fractions, each floored at 0.0001 so a
	 * later log of a background value stays finite. If no base is recognized, ttl is 0, every
	 * fraction is 0/0 = NaN, and Math.max passes the NaN through.
	 */
	public static double[] getBackgroundFrequenciesFromCharIndices(
			int[][] seqCharIndices, boolean averageATandGC) {
		int[] counts = new int[4];
		for (int seqIndex = 0; seqIndex < seqCharIndices.length; seqIndex++) {
			int[] charToInt = seqCharIndices[seqIndex];

			// unrecognized bases (-1) are not counted
			for (int baseIndex = 0; baseIndex < charToInt.length; baseIndex++) {
				int base = charToInt[baseIndex];
				if (base != -1) {
					// Indices other than -1 must lie in 0..3, or counts[base] throws.
					counts[base]++;
				}
			}

		}
		int ttl = 0;
		for (int i = 0; i < counts.length; i++) {
			ttl += counts[i];
		}

		if (averageATandGC) {
			// With averaging, A and T share the mean of their two fractions, and so do C and G.
			// For counts A=30, C=20, G=20, T=30 the total is 100, giving [0.3,0.2,0.2,0.3]. This
			// makes the background symmetric under reverse complement.
			double AT = Math.max(0.0001, (counts[0] + counts[3]) / 2.0
					/ ttl);
			double GC = Math.max(0.0001, (counts[1] + counts[2]) / 2.0
					/ ttl);
			return new double[] { AT, GC, GC, AT };

		} else {
			// Without averaging, each base keeps its own fraction, floored the same way.
			return new double[] { Math.max(0.0001, (double) counts[0] / ttl),
					Math.max(0.0001, (double) counts[1] / ttl),
					Math.max(0.0001, (double) counts[2] / ttl),
					Math.max(0.0001, (double) counts[3] / ttl), };
		}
	}

	/**
	 * Writes -1 as 'N'. Any other value outside 0..3 throws when its letter is looked up.
	 */
	public static String getSequenceFromCharIndices(int[] charToInt) {
		StringBuilder sb = new StringBuilder();
		for (int pos = 0; pos < charToInt.length; pos++) {
			int base = charToInt[pos];
			if (base == -1) {
				sb.append('N');
			} else {
				sb.append(MotifUtilities.convertMatrixIndexToCharacter(base));
			}
		}
		return sb.toString();
	}

	/**
	 * Reads length indices starting at startPlusOffset. For the reverse complement it walks that
	 * window backwards and complements each base. For the indices of "AAC" with offset 0 and
	 * length 3, it reads C, A, A and gives "GTT". Unknown bases (-1) stay 'N' in both directions.
	 */
	public static String getSequenceFromCharIndices(int[] charToInt,
			int startPlusOffset, int length, boolean returnReverseComplement) {
		StringBuilder sb = new StringBuilder();
		for (int pos = 0; pos < length; pos++) {
			int base;
			if (!returnReverseComplement) {
				base = charToInt[pos + startPlusOffset];
			} else {
				int adjustedPos = startPlusOffset + length - 1 - pos;
				base = charToInt[adjustedPos];
				if (base != -1) {
					// -1 is checked first because 3 - (-1) would give 4, which has no letter.
					base = 3 - base;
				}
			}
			if (base == -1) {
				sb.append('N');
			} else {
				sb.append(MotifUtilities.convertMatrixIndexToCharacter(base));
			}
		}
		return sb.toString();
	}

	/**
	 * Matches upper-case letters only, so 'a' or 'N' throws. convertSequenceToFreqMatrix relies on
	 * that exception to mark unknown bases.
	 */
	public static int convertCharacterToMatrixIndex(char c) throws Exception {
		if (c == 'A') {
			return A;
		} else if (c == 'T') {
			return T;
		} else if (c == 'C') {
			return C;
		} else if (c == 'G') {
			return G;
		}
		throw new Exception("character type unrecognized: " + c);
	}

	/**
	 * Same upper-case mapping as convertCharacterToMatrixIndex, but returns -1 instead of
	 * throwing, which is the value the char-index helpers in this class skip or print as 'N'.
	 */
	public static int convertCharacterToMatrixIndexNegOneIfNotRecognized(char c) {
		if (c == 'A') {
			return A;
		} else if (c == 'T') {
			return T;
		} else if (c == 'C') {
			return C;
		} else if (c == 'G') {
			return G;
		}
		return -1;
	}

	/**
	 * Matches upper-case letters only, as the parameter name says. Lower-case input becomes 4 at
	 * every position.
	 */
	public static int[] convertSequenceToMatrixIndicesFourIfNotRecognized(
			String ucSequence) {
		char[] chars = ucSequence.toCharArray();
		int[] charToIndex = new int[chars.length];
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == 'A') {
				charToIndex[i] = A;
			} else if (c == 'T') {
				charToIndex[i] = T;
			} else if (c == 'C') {
				charToIndex[i] = C;
			} else if (c == 'G') {
				charToIndex[i] = G;
			} else {
				charToIndex[i] = 4; // not A,C,G,T so number never to be added
				// to anything in a matrix, prob larger than 3. Kind of a poor
				// man's "null".
			}
		}
		return charToIndex;

	}

	
	/**
	 * Same mapping as the overload below, for a sequence already in hand. The -1 marker is what
	 * getBackgroundFrequenciesFromCharIndices skips and getSequenceFromCharIndices prints as 'N'.
	 */
	public static int[] convertSequenceToMatrixIndicesNegOneIfNotRecognized(
			String ucSequence) {
		char[] chars = ucSequence.toCharArray();
		int[] charToIndex = new int[chars.length];
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == 'A') {
				charToIndex[i] = A;
			} else if (c == 'T') {
				charToIndex[i] = T;
			} else if (c == 'C') {
				charToIndex[i] = C;
			} else if (c == 'G') {
				charToIndex[i] = G;
			} else {
				charToIndex[i] = -1;
			}
		}
		return charToIndex;
	}

	/**
	 * Always returns one index per position of loc. Positions that fall outside the underlying
	 * sequence are filled with -1, so windows near either end keep their full length.
	 */
	public static int[] convertSequenceToMatrixIndicesNegOneIfNotRecognized(
			Location loc) {
		// This bounds test treats positions as 1-based: a location inside 1..sequence length is
		// fetched directly from the plus strand.
		if (loc.getMin() >= 1
				&& loc.getMax() <= loc.getSequence().getLength()) {
			return convertSequenceToMatrixIndicesNegOneIfNotRecognized(loc
					.attemptToFetchSequence(SequenceDirection.plusStrand));
		}
		Location locWithinSequence = Location
				.truncateToFitSequenceBoundsOrNullIfFullyOutside(loc);
		// A location lying wholly outside the sequence gives an array of all -1.
		if (locWithinSequence == null) {
			int[] charToIndex = new int[loc.getLength()];
			for (int i = 0; i < charToIndex.length; i++) {
				charToIndex[i] = -1;
			}
			return charToIndex;
		}
		// Counts how many positions fall before position 1 and after the last base. For a sequence
		// of length 10 and loc -1..4, two positions are off the left edge and none off the right.
		// The four fetched bases then sit after two -1 pads, six entries in total.
		int numOffLeftEdge = loc.getMin() >= 1 ? 0 : 1 - loc.getMin();
		int numOffRightEdge = loc.getMax() <= loc.getSequence().getLength() ? 0
				: loc.getMax() - loc.getSequence().getLength();
		Location subLoc = Location
				.truncateToFitSequenceBoundsOrNullIfFullyOutside(loc);
		char[] chars = subLoc == null ? new char[0] : subLoc
				.attemptToFetchSequence(SequenceDirection.plusStrand)
				.toCharArray();
		// The left pads, the fetched bases and the right pads together fill the array. Each
		// fetched base is shifted right by numOffLeftEdge.
		int[] charToIndex = new int[chars.length + numOffLeftEdge
				+ numOffRightEdge];
		for (int i = 0; i < numOffLeftEdge; i++) {
			charToIndex[i] = -1;
		}
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == 'A') {
				charToIndex[i + numOffLeftEdge] = A;
			} else if (c == 'T') {
				charToIndex[i + numOffLeftEdge] = T;
			} else if (c == 'C') {
				charToIndex[i + numOffLeftEdge] = C;
			} else if (c == 'G') {
				charToIndex[i + numOffLeftEdge] = G;
			} else {
				charToIndex[i + numOffLeftEdge] = -1;
			}
		}
		for (int i = chars.length + numOffLeftEdge; i < charToIndex.length; i++) {
			charToIndex[i] = -1;
		}
		return charToIndex;
	}

	/**
	 * Only meaningful for 0..3. Callers must handle -1 themselves, since it would map to 4.
	 */
	public static int getComplementIndex(int i) {
		return 3 - i;
	}

	/**
	 * Prints four rounded values per position to standard out, and reads only the first four
	 * columns of each row.
	 */
	public static void printFrequencyMatrix(double[][] matrix) {
		for (int i = 0; i < matrix.length; i++) {
			System.out.print("POS:" + i);
			for (int j = 0; j < 4; j++) {
				// A row shorter than four entries throws inside this try. The error is logged and
				// printed, and printing continues with the next base.
				try {
					System.out.print("\t"
							+ MotifUtilities.convertMatrixIndexToCharacter(j)
							+ ":" + MathUtils.round(matrix[i][j], 2));
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Sequence Motif",
							e);
					e.printStackTrace();
				}
			}
			System.out.print("\n");
		}
	}

	/**
	 * Lays the matrix out with bases as table rows and positions as columns, the reverse of how it
	 * is stored. Values are shown to three decimals.
	 */
	public static String getFrequencyMatrixAsTable(double[][] matrix,
			boolean includeHtmlTags) {
		StringBuilder sb = new StringBuilder();

		if (includeHtmlTags) {
			sb.append("<html>");
		}
		sb.append("<table border='1'>");
		sb.append("<tr><td></td>");
		// The header row numbers positions from 1, while the matrix is indexed from 0.
		for (int i = 0; i < matrix.length; i++) {
			sb.append("<td><b><i>" + (i + 1) + "</i></b></td>");
		}

		DecimalFormat format = new DecimalFormat("0.000");

		// Always writes four base rows, so each matrix row must hold at least four entries.
		for (int baseIndex = 0; baseIndex < 4; baseIndex++) {
			sb.append("<tr><td><b><i>"
					+ MotifUtilities.convertMatrixIndexToCharacter(baseIndex)
					+ ":</b></i></td>");
			for (int pos = 0; pos < matrix.length; pos++) {
				String txt = format.format(matrix[pos][baseIndex]);
				MathUtils.round(matrix[pos][baseIndex], 3);
				sb.append("<td>" + txt + "</td>");
			}
		}
		sb.append("</table>");
		if (includeHtmlTags) {
			sb.append("</html>");
		}
		return sb.toString();
	}

	/**
	 * Builds a one-hot matrix: each recognized letter sets 1 in its column. "AN" gives [1,0,0,0]
	 * then [0,0,0,0].
	 */
	public static double[][] convertSequenceToFreqMatrix(String ucSequence) {
		double[][] m = new double[ucSequence.length()][];
		for (int pos = 0; pos < m.length; pos++) {
			int base;
			try {
				base = MotifUtilities.convertCharacterToMatrixIndex(ucSequence
						.charAt(pos));
			} catch (Exception e) {
				// An unrecognized or lower-case letter matches no column, so its row stays all
				// zeros.
				base = -1;
			}
			m[pos] = new double[4];
			for (int baseIndex = 0; baseIndex < 4; baseIndex++) {
				if (base == baseIndex) {
					m[pos][baseIndex] = 1;
				} else {
					m[pos][baseIndex] = 0;
				}
			}
		}
		return m;
	}

	/**
	 * Slides the shorter motif over the longer one and keeps the best-scoring alignment. It tries
	 * every full overlap, then partial overlaps of at least four columns at either end, in both
	 * orientations. Window arrays are {queryStart, queryEnd, targetStart, targetEnd}, with
	 * exclusive ends as in Arrays.copyOfRange. The reverse-complement partial overlaps are tried
	 * even when testReverseToo is false. That flag controls only the full-overlap reverse test.
	 */
	public static MotifComparisonResult compareMatrices(SequenceMotif motif1,
			SequenceMotif motif2, boolean testReverseToo) throws Exception {

		// On equal lengths motif2 is taken as the smaller one, and the result is swapped back at
		// the end.
		SequenceMotif smallerMotif = motif1.getLength() < motif2.getLength() ? motif1
				: motif2;
		SequenceMotif biggerMotif = smallerMotif == motif1 ? motif2 : motif1;

		double[][] f1 = smallerMotif.getMatrix();
		double[][] f2 = biggerMotif.getMatrix();

		double[][] l1 = smallerMotif.getCurrentLogOddsMatrix();
		double[][] l2 = biggerMotif.getCurrentLogOddsMatrix();

		// The full-overlap loop always runs at least once (window 0), because the smaller motif is
		// never longer than the bigger one. That makes maxScore non-null before the partial loops
		// read it.
		MotifComparisonResult maxScore = null;

		// THIS IS ALL FOR COMPARING PFMs TO OTHER PFMs
		// FULL OVERLAP OF SMALLER FILE OVER BIGGER FILE
		for (int window = 0; window <= f2.length - f1.length; window++) {

			// Compares the smaller motif against each window of the bigger one that has the same
			// width, with log-odds rows cut from the same offsets.
			double[] score = compareEqualSize(f1,
					Arrays.copyOfRange(f2, window, window + f1.length), l1,
					Arrays.copyOfRange(l2, window, window + l1.length),
					testReverseToo);
			// A strictly higher score is needed to replace the best, so among equal scores the
			// earliest window wins.
			if (maxScore == null || score[0] > maxScore.getScore()) {
				// With orient switched on, this is looking for the hit that's
				// facing the opposite strand
				boolean isOppositePhase = Double.isNaN(score[1]);
				// A NaN second element from compareEqualSize marks that the reverse-complement
				// pairing scored higher. It is recorded as the opposite orientation.
				MotifComparisonResult mcr = new MotifComparisonResult(
						smallerMotif, biggerMotif, new int[] { 0, f1.length,
								window, window + f1.length }, score[0],
						isOppositePhase);
				maxScore = mcr;
			}

		}
		// TEST OVERLAPS OF SMALLER MATRIX OVER BIGGER
		int minOverlap = 4;
		// smaller over bigger
		for (int window = 1; window < f1.length - (minOverlap - 1); window++) {
			// Overlap width runs from f1.length - 1 down to minOverlap. For a smaller motif of
			// length 6, windows 1 and 2 give widths 5 and 4.
			int size = f1.length - window;
			// left side of smaller
			double[] scoreL = compareEqualSize(Arrays.copyOfRange(f1, window,
					f1.length), Arrays.copyOfRange(f2, 0, size), Arrays
					.copyOfRange(l1, window, l1.length),
					Arrays.copyOfRange(l2, 0, size), false);
			// The suffix of the smaller motif starting at window lies over the first size columns
			// of the bigger motif.
			MotifComparisonResult rL = new MotifComparisonResult(smallerMotif,
					biggerMotif, new int[] { window, f1.length, 0, size },
					scoreL[0], false);
			// right side of smaller
			double[] scoreR = compareEqualSize(Arrays.copyOfRange(f1, 0, size),
					Arrays.copyOfRange(f2, f2.length - size, f2.length),
					Arrays.copyOfRange(l1, 0, size),
					Arrays.copyOfRange(l2, l2.length - size, l2.length), false);
			// The first size columns of the smaller motif lie over the last size columns of the
			// bigger motif.
			MotifComparisonResult rR = new MotifComparisonResult(smallerMotif,
					biggerMotif, new int[] { 0, size, f2.length - size,
							f2.length }, scoreR[0], false);
			if (rL.getScore() > maxScore.getScore()) {
				maxScore = rL;
			}
			if (rR.getScore() > maxScore.getScore()) {
				maxScore = rR;
			}
		}

		// REV COMP of smaller
		f1 = MotifUtilities.reverseMatrix(f1);
		l1 = MotifUtilities.reverseMatrix(l1);

		// smaller over bigger
		for (int window = 1; window < f1.length - (minOverlap - 1); window++) {
			int size = f1.length - window;
			// left side of smaller
			double[] scoreL = compareEqualSize(Arrays.copyOfRange(f1, window,
					f1.length), Arrays.copyOfRange(f2, 0, size), Arrays
					.copyOfRange(l1, window, l1.length),
					Arrays.copyOfRange(l2, 0, size), false);
			// Windows are given in the smaller motif's original orientation. Columns
			// window..length of the reversed matrix are original columns 0..length-window.
			MotifComparisonResult rL = new MotifComparisonResult(smallerMotif,
					biggerMotif, new int[] { 0, f1.length - window, 0, size },
					scoreL[0], true);
			// right side of smaller
			double[] scoreR = compareEqualSize(Arrays.copyOfRange(f1, 0, size),
					Arrays.copyOfRange(f2, f2.length - size, f2.length),
					Arrays.copyOfRange(l1, 0, size),
					Arrays.copyOfRange(l2, l2.length - size, l2.length), false);
			MotifComparisonResult rR = new MotifComparisonResult(smallerMotif,
					biggerMotif, new int[] { window, f1.length,
							f2.length - size, f2.length }, scoreR[0], true);
			if (rL.getScore() > maxScore.getScore()) {
				maxScore = rL;
			}
			if (rR.getScore() > maxScore.getScore()) {
				maxScore = rR;
			}
		}
		// did we switch them on ourselves so we'd test small over big? If so,
		// restore original order
		if (maxScore.getQueryMotif() == motif1) {
			// The smaller motif was motif1, so the query and target already follow the caller's
			// order.
			return maxScore;
		} else {
			// The query and target are exchanged and their two-entry windows swapped, so motif1 is
			// again the query. Score and orientation are copied unchanged.
			int[] window1 = maxScore.getQueryMotifWindows();
			int[] window2 = maxScore.getTargetMotifWindows();

			return new MotifComparisonResult(maxScore.getTargetMotif(),
					maxScore.getQueryMotif(), new int[] { window2[0],
							window2[1], window1[0], window1[1] },
					maxScore.getScore(), maxScore.isOppositeTargetOrientation());

		}
	}

	/**
	 * Same alignment search and window layout as compareMatrices, but each overlap is scored by
	 * compareEqualSizeEuclidean on frequency matrices only, with no log-odds. A higher score still
	 * means a closer match, so the same > tests pick the best.
	 */
	public static MotifComparisonResult compareMatricesEuclidean(
			SequenceMotif motif1, SequenceMotif motif2, boolean testReverseToo)
			throws Exception {

		SequenceMotif smallerMotif = motif1.getLength() < motif2.getLength() ? motif1
				: motif2;
		SequenceMotif biggerMotif = smallerMotif == motif1 ? motif2 : motif1;

		double[][] f1 = smallerMotif.getMatrix();
		double[][] f2 = biggerMotif.getMatrix();

		MotifComparisonResult maxScore = null;

		// THIS IS ALL FOR COMPARING PFMs TO OTHER PFMs
		// FULL OVERLAP OF SMALLER FILE OVER BIGGER FILE
		for (int window = 0; window <= f2.length - f1.length; window++) {

			// The first full-overlap window always sets maxScore, which the partial-overlap loops
			// depend on.
			double[] score = compareEqualSizeEuclidean(f1,
					Arrays.copyOfRange(f2, window, window + f1.length),
					testReverseToo);
			// A NaN in score[1] means the reverse-complement pairing won for this window.
			if (maxScore == null || score[0] > maxScore.getScore()) {
				// With orient switched on, this is looking for the hit that's
				// facing the opposite strand
				boolean isOppositePhase = Double.isNaN(score[1]);
				MotifComparisonResult mcr = new MotifComparisonResult(
						smallerMotif, biggerMotif, new int[] { 0, f1.length,
								window, window + f1.length }, score[0],
						isOppositePhase);
				maxScore = mcr;
			}

		}
		// TEST OVERLAPS OF SMALLER MATRIX OVER BIGGER
		int minOverlap = 4;
		// smaller over bigger
		for (int window = 1; window < f1.length - (minOverlap - 1); window++) {
			int size = f1.length - window;
			// left side of smaller
			double[] scoreL = compareEqualSizeEuclidean(Arrays.copyOfRange(f1,
					window, f1.length), Arrays.copyOfRange(f2, 0, size), false);
			MotifComparisonResult rL = new MotifComparisonResult(smallerMotif,
					biggerMotif, new int[] { window, f1.length, 0, size },
					scoreL[0], false);
			// right side of smaller
			double[] scoreR = compareEqualSizeEuclidean(Arrays.copyOfRange(f1,
					0, size), Arrays.copyOfRange(f2, f2.length - size,
					f2.length), false);
			MotifComparisonResult rR = new MotifComparisonResult(smallerMotif,
					biggerMotif, new int[] { 0, size, f2.length - size,
							f2.length }, scoreR[0], false);
			if (rL.getScore() > maxScore.getScore()) {
				maxScore = rL;
			}
			if (rR.getScore() > maxScore.getScore()) {
				maxScore = rR;
			}
		}

		// REV COMP of smaller
		f1 = MotifUtilities.reverseMatrix(f1);

		// smaller over bigger
		for (int window = 1; window < f1.length - (minOverlap - 1); window++) {
			int size = f1.length - window;
			// left side of smaller
			double[] scoreL = compareEqualSizeEuclidean(Arrays.copyOfRange(f1,
					window, f1.length), Arrays.copyOfRange(f2, 0, size), false);
			MotifComparisonResult rL = new MotifComparisonResult(smallerMotif,
					biggerMotif, new int[] { 0, f1.length - window, 0, size },
					scoreL[0], true);
			// right side of smaller
			double[] scoreR = compareEqualSizeEuclidean(Arrays.copyOfRange(f1,
					0, size), Arrays.copyOfRange(f2, f2.length - size,
					f2.length), false);
			MotifComparisonResult rR = new MotifComparisonResult(smallerMotif,
					biggerMotif, new int[] { window, f1.length,
							f2.length - size, f2.length }, scoreR[0], true);
			if (rL.getScore() > maxScore.getScore()) {
				maxScore = rL;
			}
			if (rR.getScore() > maxScore.getScore()) {
				maxScore = rR;
			}
		}
		// did we switch them on ourselves so we'd test small over big? If so,
		// restore original order
		if (maxScore.getQueryMotif() == motif1) {
			return maxScore;
		} else {
			int[] window1 = maxScore.getQueryMotifWindows();
			int[] window2 = maxScore.getTargetMotifWindows();

			return new MotifComparisonResult(maxScore.getTargetMotif(),
					maxScore.getQueryMotif(), new int[] { window2[0],
							window2[1], window1[0], window1[1] },
					maxScore.getScore(), maxScore.isOppositeTargetOrientation());

		}
	}

	/**
	 * Scores each motif's log-odds against the other's frequencies and keeps the larger sum. With
	 * one position, l1 = [2,-1,-1,-1] and f2 = [0.7,0.1,0.1,0.1] give 1.4 - 0.3 = 1.1. When
	 * allowRC is set, it also scores each column against the complemented mirror column and
	 * returns {score, NaN} if that is strictly higher.
	 */
	private static double[] compareEqualSize(double[][] f1, double[][] f2,
			double[][] l1, double[][] l2, boolean allowRC) {
		int size = f1.length;

		double score1 = 0;
		double score2 = 0;
		double scoreRC1 = 0;
		double scoreRC2 = 0;
		for (int pos = 0; pos < size; pos++) {
			for (int base = 0; base < 4; base++) {
				// Capping at -10 keeps a very negative or infinite log-odds entry from sending the
				// sum to -Infinity. It also avoids NaN when such an entry meets a zero frequency.
				double s1 = Math.max(-10, l1[pos][base]);
				double s2 = Math.max(-10, l2[pos][base]);
				// score1 is motif 1's log-odds averaged over motif 2's distribution, and score2 is
				// the same with the roles reversed.
				score1 += s1 * f2[pos][base];
				score2 += s2 * f1[pos][base];
				if (allowRC) {
					// Column pos of the first matrix is paired with mirrored column size-1-pos of
					// the second at the complementary base. This is the reverse complement of the
					// second matrix without building it.
					int rcPos = size - pos - 1;
					int rcBase = getComplementIndex(base);
					scoreRC1 += s1 * f2[rcPos][rcBase];
					scoreRC2 += s2 * f1[rcPos][rcBase];
				}
			}
		}
		double max = Math.max(score1, score2);
		if (!allowRC) {
			return new double[] { max, 0 };
		} else {
			double maxRC = Math.max(scoreRC1, scoreRC2);
			// Ties keep the forward orientation. Only a strictly higher reverse score sets the NaN
			// marker.
			if (maxRC > max) {
				return new double[] { maxRC, Double.NaN };
			} else {
				return new double[] { max, 0 };
			}

		}

	}

	/**
	 * Scores two equal-width frequency matrices by the distances between their columns. When
	 * allowRC is set, each column of f1 is also compared with the complemented mirror column of
	 * f2.
	 */
	private static double[] compareEqualSizeEuclidean(double[][] f1,
			double[][] f2, boolean allowRC) {
		int size = f1.length;

		// Both sums start at the overlap size and subtract one distance per column, and the caller
		// keeps the larger value. Element 1 is NaN only when the reverse-complement sum is
		// strictly larger.
		double score = size;
		double scoreRC = size;
		for (int pos = 0; pos < size; pos++) {
			double[] col1 = f1[pos];
			double[] col2 = f2[pos];
			// Each column costs its distance to the matching column. For four columns each 0.1
			// apart, the score is 4 - 0.4 = 3.6.
			score -= MotifCompUtilities.getEuclideanDistance(col1, col2);
			if (allowRC) {
				int rcPos = size - pos - 1;
				// Builds the complemented column from the mirrored position, with entry i taken
				// from base 3 - i.
				col2 = new double[4];
				for (int i = 0; i < 4; i++) {
					int rcBase = getComplementIndex(i);
					col2[i] = f2[rcPos][rcBase];
				}
				scoreRC -= MotifCompUtilities.getEuclideanDistance(col1, col2);
			}

		}

		if (!allowRC) {
			return new double[] { score, 0 };
		} else {
			if (scoreRC > score) {
				return new double[] { scoreRC, Double.NaN };
			} else {
				return new double[] { score, 0 };
			}

		}

	}

	/**
	 * Divides each row by its total. Counts [3,1,0,0] give [0.75,0.25,0,0]. A row of all zeros
	 * divides 0 by 0 and gives NaN entries.
	 */
	public static double[][] getFreqMatrixFromBaseCounts(double[][] counts) {
		double[][] fm = new double[counts.length][4];
		for (int motifPos = 0; motifPos < counts.length; motifPos++) {
			double sum = 0;
			for (int base = 0; base < 4; base++) {
				sum += counts[motifPos][base];
			}
			for (int base = 0; base < 4; base++) {
				// Only the first four columns are read and written, so extra count columns are
				// ignored.
				fm[motifPos][base] = counts[motifPos][base] / sum;
			}
		}
		return fm;
	}

	/**
	 * The code both reverses positions and complements bases, so for four-column rows the result
	 * matches getReverseComplementMatrix. compareMatrices relies on this to test the opposite
	 * strand.
	 */
	public static double[][] reverseMatrix(double[][] matrix) {
		double[][] rev = new double[matrix.length][4];
		for (int pos = 0; pos < matrix.length; pos++) {
			for (int base = 0; base < 4; base++) {
				int rcPos = matrix.length - pos - 1;
				int rcBase = 3 - base;
				rev[rcPos][rcBase] = matrix[pos][base];
			}
		}
		return rev;
	}

	/**
	 * Prints every column of each row with its base letter, so a row wider than four entries
	 * throws when the fifth letter is looked up.
	 */
	public static void printMatrix(double[][] matrix) {
		StringBuilder sb = new StringBuilder();
		for (int pos = 0; pos < matrix.length; pos++) {
			sb.append("POS:" + pos);
			for (int base = 0; base < matrix[pos].length; base++) {
				sb.append("\t"
						+ MotifUtilities.convertMatrixIndexToCharacter(base)
						+ ":"
						+ MathUtils.round(matrix[pos][base], 2));
			}
			sb.append("\n");
		}
		System.out.println(sb.toString());
	}

	/**
	 * Integer version of the printer above, with the same four-column limit on row width.
	 */
	public static void printMatrix(int[][] matrix) {
		StringBuilder sb = new StringBuilder();
		for (int pos = 0; pos < matrix.length; pos++) {
			sb.append("POS:" + pos);
			for (int base = 0; base < matrix[pos].length; base++) {
				sb.append("\t"
						+ MotifUtilities.convertMatrixIndexToCharacter(base)
						+ ":" + matrix[pos][base]);
			}
			sb.append("\n");
		}
		System.out.println(sb.toString());
	}

	// matrix holds base indices in rank order; prints each as its base
	// character next to its index
	public static void printRankMatrix(int[][] matrix) {
		StringBuilder sb = new StringBuilder();
		for (int pos = 0; pos < matrix.length; pos++) {
			sb.append("POS:" + pos);
			for (int base = 0; base < matrix[pos].length; base++) {
				sb.append("\t"
						+ MotifUtilities.convertMatrixIndexToCharacter(matrix[pos][base])
						+ ":"
						+ MathUtils.round(matrix[pos][base], 2));
			}
			sb.append("\n");
		}
		System.out.println(sb.toString());
	}

	/**
	 * Prints a general matrix with the given labels, then a second block with each row's sum. The
	 * sums make it easy to check that rows of a frequency matrix add up to 1.
	 */
	public static void printMatrix(double[][] matrix, String rowName,
			String colName) {
		StringBuilder sb = new StringBuilder();
		// The banner is printed right away, before the buffered rows below.
		System.out.println("*****************" + rowName + " x " + colName
				+ "  **************");
		for (int row = 0; row < matrix.length; row++) {
			sb.append(rowName + ":" + row);
			for (int col = 0; col < matrix[row].length; col++) {
				sb.append("\t" + matrix[row][col]);
			}
			sb.append("\n");
		}
		sb.append("\n");
		for (int row = 0; row < matrix.length; row++) {
			double sum = 0;
			for (int col = 0; col < matrix[row].length; col++) {
				sum += matrix[row][col];
			}
			sb.append(rowName + " SUM:" + sum + "\n");
		}
		System.out.println(sb.toString());
	}

	/**
	 * Draws each base independently from bgFreqs using a new unseeded Random, so repeated calls
	 * give different sequences. Only the first three frequencies are read.
	 */
	public static int[] getSampleSequence(int length, double[] bgFreqs) {
		Random r = new Random();
		int[] seq = new int[length];
		double[] bgCumulative = new double[4];
		double sum = 0;
		// Builds running totals for A, C and G. For [0.3,0.2,0.2,0.3] they are 0.3, 0.5 and 0.7.
		for (int i = 0; i < 3; i++) {
			sum += bgFreqs[i];
			bgCumulative[i] = sum;
		}
		// The last bound is set above 1 so every draw in [0,1) stops at index 3 at the latest,
		// whatever bgFreqs[3] is or how the sum rounds.
		bgCumulative[3] = 1.0001;

		for (int i = 0; i < seq.length; i++) {
			double rand = r.nextDouble();
			// advance to the first base whose cumulative frequency reaches rand
			int base = 0;
			// With totals [0.3,0.5,0.7,1.0001], a draw of 0.55 passes 0.3 and 0.5 and stops at
			// index 2, which is G.
			while (rand > bgCumulative[base]) {
				base++;
			}

			seq[i] = base;
		}
		return seq;
	}

	/**
	 * Strips edge columns whose distance from the default background frequencies is below cutoff,
	 * then grows the window back until it holds minSize columns. The input motif is never changed.
	 * The copy is returned unchanged when it is already short enough, nothing is trimmed, or every
	 * column is below cutoff.
	 */
	public static SequenceMotif trimMotif(SequenceMotif motif, int minSize,
			double cutoff, boolean verbose) {
		// Copies first, so every return path, trimmed or not, hands back a separate object.
		motif = motif.getCopy();
		if (motif.getLength() <= minSize) {
			return motif;
		}
		double[][] fm = motif.getMatrix();

		int startIndex = 0;
		int endIndex = fm.length - 1;

		for (int pos = 0; pos < fm.length; pos++) {

			// startIndex moves past each weak column and stops at the first column whose distance
			// reaches cutoff.
			double info = MotifCompUtilities.getEuclideanDistance(fm[pos],
					SequenceMotif.defaultBackgroundFrequencies);

			if (info >= cutoff) {
				break;
			}
			startIndex = pos + 1;
		}

		// endIndex moves left the same way, from the last column.
		for (int pos = fm.length - 1; pos >= 0; pos--) {
			double info = MotifCompUtilities.getEuclideanDistance(fm[pos],
					SequenceMotif.defaultBackgroundFrequencies);
			if (info >= cutoff) {
				break;
			}
			endIndex = pos - 1;
		}
		// Both edges already pass the cutoff, so no trimming is needed.
		if (startIndex == 0 && endIndex == fm.length - 1) {
			return motif;
		}
		// When no column passes, startIndex ends at the length and endIndex at -1.
		if (startIndex > endIndex) {
			if (verbose) {
				System.out.println("Motif has no info!");
			}
			return motif;
		}

		// Grows one column at a time. At an edge it grows the other way. Otherwise it compares the
		// current boundary columns and extends on the side opposite the stronger one. This loop
		// cannot run off the matrix, because the full length is above minSize.
		while (endIndex - startIndex + 1 < minSize) {

			double infoLeft = MotifCompUtilities.getEuclideanDistance(
					fm[startIndex], SequenceMotif.defaultBackgroundFrequencies);
			double infoRight = MotifCompUtilities.getEuclideanDistance(
					fm[endIndex], SequenceMotif.defaultBackgroundFrequencies);
			if (startIndex == 0) {
				endIndex++;
			} else if (endIndex == fm.length - 1) {
				startIndex--;
			} else if (infoLeft > infoRight) {
				endIndex++;
			} else {
				startIndex--;
			}
		}
		// copyOfRange has an exclusive end, hence endIndex + 1.
		fm = Arrays.copyOfRange(fm, startIndex, endIndex + 1);
		// The new motif is built from the name and trimmed matrix only. The optional annotation is
		// carried over just below.
		SequenceMotif newMotif = new SequenceMotif(motif.getName(), fm, null);
		if (verbose) {
			System.out.println("  --> TRIM " + motif.getName() + ": "
					+ motif.getLength() + " to " + newMotif.getLength());
		}
		if (motif.getOptionalAnnotation() != null) {
			newMotif.setOptionalAnnotation(motif.getOptionalAnnotation());
		}
		return newMotif;
	}

	/**
	 * Builds a consensus string from the base with the highest value at each position. Ties go to
	 * the lower index, so [0.4,0.4,0.1,0.1] gives 'A'.
	 */
	public static String getSequenceForHighestFreqs(double[][] frequencyMatrix) {
		StringBuffer sb = new StringBuffer();
		for (int pos = 0; pos < frequencyMatrix.length; pos++) {
			int bestIndex = 0;
			for (int base = 1; base < 4; base++) {
				if (frequencyMatrix[pos][base] > frequencyMatrix[pos][bestIndex]) {
					bestIndex = base;
				}
			}
			sb.append(MotifUtilities.convertMatrixIndexToCharacter(bestIndex));
		}
		return sb.toString();
	}

	/**
	 * Draws one base from a four-entry distribution. T is returned whenever the running sum never
	 * exceeds the draw, which covers rows that sum to less than 1.
	 */
	public static char getSampleBase(double[] frequencyMatrix) {
		Random r = new Random();
		double d = r.nextDouble();
		double sum = 0;
		for (int base = 0; base < 4; base++) {
			sum += frequencyMatrix[base];
			// The check on base 3 ends the loop at the last base, so the fallback after the loop
			// is never reached.
			if (base == 3 || sum > d) {
				return MotifUtilities.convertMatrixIndexToCharacter(base);
			}
		}
		return 'X';
	}

	/**
	 * Draws one base per matrix position, each from that position's row, using the same
	 * running-sum rule as getSampleBase and one Random shared across the whole string.
	 */
	public static String getSampleSequence(double[][] frequencyMatrix) {
		StringBuffer sb = new StringBuffer();
		Random r = new Random();
		for (int pos = 0; pos < frequencyMatrix.length; pos++) {
			double d = r.nextDouble();
			double sum = 0;
			for (int base = 0; base < 4; base++) {
				sum += frequencyMatrix[pos][base];
				if (base == 3 || sum > d) {
					sb.append(MotifUtilities.convertMatrixIndexToCharacter(base));
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * SequenceMotif entries come first, ordered by descending bit score with ties broken by name.
	 * All other entries follow, ordered by name alone. The list is sorted in place.
	 */
	public static void sortByBitScoreOrNameIfAffinity(List<ScorableSeq> motifs) {
		Collections.sort(motifs, new Comparator<ScorableSeq>() {
			public int compare(ScorableSeq o1, ScorableSeq o2) {
				boolean freq1 = o1 instanceof SequenceMotif;
				boolean freq2 = o2 instanceof SequenceMotif;
				// if both frequencies, sort by bit score
				if (freq1 && freq2) {
					double bit1 = ((SequenceMotif) o1).getBitScore();
					double bit2 = ((SequenceMotif) o2).getBitScore();
					if (bit1 < bit2) {
						return 1;
					} else if (bit1 > bit2) {
						return -1;
					} else {
						// Equal bit scores fall back to case-sensitive String ordering of names.
						return o1.getName().compareTo(o2.getName());
					}
				}
				// Only one of the two is a SequenceMotif, and that one sorts first.
				if (freq1 && !freq2) {
					return -1;
				} else if (!freq1 && freq2) {
					return 1;
				}

				// Neither is a SequenceMotif, so only the names decide the order.
				return o1.getName().compareTo(o2.getName());
			}
		});
	}

	/**
	 * Sorts the array in place by case-sensitive String order of names.
	 */
	public static void sortByName(ScorableSeq[] motifs) {
		Arrays.sort(motifs, new Comparator<ScorableSeq>() {
			public int compare(ScorableSeq o1, ScorableSeq o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
	}

	/**
	 * List version of the name sort above, also in place.
	 */
	public static void sortByName(List<ScorableSeq> motifs) {
		Collections.sort(motifs, new Comparator<ScorableSeq>() {
			public int compare(ScorableSeq o1, ScorableSeq o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
	}

	/**
	 * Returns {frequency motif present, affinity motif present}. An empty collection gives
	 * {false,false}.
	 */
	public static boolean[] getPSFMandPSAMarePresent(
			Collection<ScorableSeq> motifs) {
		boolean freq = false;
		boolean aff = false;
		for (ScorableSeq motif : motifs) {
			if (!freq && motif.getMotifType() == MotifType.FrequencyMotif) {
				freq = true;
			}
			if (!aff && motif.getMotifType() == MotifType.AffinityMotif) {
				aff = true;
			}
			// Once both types have been seen, the rest of the collection cannot change the result.
			if (freq && aff) {
				break;
			}
		}
		return new boolean[] { freq, aff };
	}

	/**
	 * Picks the label class from the motif's runtime class. Any other ScorableSeq gives null.
	 */
	public static AbstractMotifLogoLabel getLogoLabel(ScorableSeq motif,
			boolean loadImmediately) {
		if (motif instanceof SequenceMotif) {
			return new MotifLabel((SequenceMotif) motif, loadImmediately);
		} else if (motif instanceof AffinityMotif) {
			return new PsamMotifLabel((AffinityMotif) motif, loadImmediately);
		}
		return null;
	}

	/**
	 * Same dispatch as above, passing the size and starting orientation through to the label.
	 */
	public static AbstractMotifLogoLabel getLogoLabel(ScorableSeq motif,
			int height, int positionWidth, boolean loadImmediately,
			boolean startAsReverse) {
		if (motif instanceof SequenceMotif) {
			return new MotifLabel((SequenceMotif) motif, height,
					positionWidth, loadImmediately, startAsReverse);
		} else if (motif instanceof AffinityMotif) {
			return new PsamMotifLabel((AffinityMotif) motif, height,
					positionWidth, loadImmediately, startAsReverse);
		}
		return null;
	}

	/**
	 * Updates only motifs whose type is FrequencyMotif. Others, such as affinity motifs, are left
	 * as they are.
	 */
	public static void applyBGFreqsAndUpdateLODwhereAppropriate(double[] bg,
			ScorableSeq[] motifs, boolean ignoreOverride) {
		for (int i = 0; i < motifs.length; i++) {
			ScorableSeq ss = motifs[i];
			// The cast assumes every FrequencyMotif-typed entry is a SequenceMotif. Any other
			// class reporting that type would throw ClassCastException.
			if (ss.getMotifType() == MotifType.FrequencyMotif) {
				if (ignoreOverride) {
					((SequenceMotif) ss)
							.setCurrentBackgroundFrequenciesAndUpdateLODignoreOverride(bg);
				} else {
					((SequenceMotif) ss)
							.setCurrentBackgroundFrequenciesAndUpdateLOD(bg);
				}
			}
		}
	}

	/**
	 * Collection version of the array overload above, with the same type filter and cast.
	 */
	public static void applyBGFreqsAndUpdateLODwhereAppropriate(double[] bg,
			Collection<ScorableSeq> motifs, boolean ignoreOverride) {
		for (ScorableSeq ss : motifs) {
			if (ss.getMotifType() == MotifType.FrequencyMotif) {
				if (ignoreOverride) {
					((SequenceMotif) ss)
							.setCurrentBackgroundFrequenciesAndUpdateLODignoreOverride(bg);
				} else {
					((SequenceMotif) ss)
							.setCurrentBackgroundFrequenciesAndUpdateLOD(bg);
				}
			}
		}
	}

	/**
	 * Builds a random sequence of exactly length bases, with numSites non-overlapping samples
	 * drawn from fm. Site starts are placed first, then the string is filled from left to right.
	 * The method throws IllegalArgumentException when the sites cannot all fit end to end.
	 */
	public static String generateSampleSequenceWithEmbeddedMotifs(
			int numSites, double[] bg, double[][] fm, int length) {

		if (length < fm.length * numSites) {
			throw new IllegalArgumentException("Try again");
		}
		Set<Integer> sitePositions = new HashSet<Integer>();
		Random r = new Random();
		for (int i = 0; i < numSites; i++) {

			boolean ok = false;
			while (!ok) {
				// The i-th start is limited so the remaining sites can still fit. With numSites 2,
				// a motif length of 5 and length 20, the first start is in 0..10 and the second in
				// 0..15, so the last site always ends within the sequence.
				int x = r.nextInt(length - (fm.length * (numSites - i)) + 1);
				boolean overlap = false;
				// Rejects a start within fm.length - 1 of any earlier start, so no two sites share
				// a position. A rejected draw is simply redrawn.
				for (int j = 0; j < fm.length; j++) {
					if (sitePositions.contains(x + j)
							|| sitePositions.contains(x - j)) {
						overlap = true;
					}
				}
				ok = !overlap;
				if (ok) {
					sitePositions.add(x);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		int numAdded = 0;
		for (int i = 0; i < length; i++) {

			if (sitePositions.contains(i)) {
				numAdded++;
				sb.append(getSampleSequence(fm));
				// Skips the rest of the embedded site, since a full motif-length sample was just
				// appended.
				i += fm.length - 1;
			} else {
				sb.append(getSampleBase(bg));
			}
		}

		// Checked only when the JVM runs with assertions enabled.
		assert length == sb.toString().length() && numSites == numAdded;

		return sb.toString();
	}

	// return null if more than 1,000,000 passing sequences are found
	public static List<String> getSetOfSequencesGivingScoreAtOrAboveCutoff_PLUS_STRAND_ONLY(
			double[][] matrix, double cutoff) {

		// Lists every plus-strand sequence whose summed matrix score is at least cutoff, without
		// scoring all 4^length of them. It steps through per-position rank vectors in
		// lexicographic order and skips whole blocks that cannot pass.
		int length = matrix.length;
		int[][] ranks = new int[length][4];
		// store ranks; position in hit set to char int
		for (int pos = 0; pos < length; pos++) {
			// ranks[pos][r] is the base index at rank r for that position. The pruning below is
			// valid only if rank 0 holds the highest score, so that raising a rank never raises
			// the total.
			ranks[pos] = rankBaseScores(matrix[pos]);
		}

		List<int[]> passingCharIndices = new ArrayList<int[]>();

		// start with ranks of 0 at all positions
		int[] currentRanks = new int[length];

		// Each pass either records a passing vector and steps like an odometer, or skips ahead
		// past vectors that can only score lower.
		while (true) {
			if (passingCharIndices.size() > 1000000) {
				System.out.println("Too big...");
				return null;
			}

			// find the largest position below its max rank (3)
			int largestPositionWithRankBelowThree = length - 1;
			while (largestPositionWithRankBelowThree > -1
					&& currentRanks[largestPositionWithRankBelowThree] == 3) {
				largestPositionWithRankBelowThree--;
			}

			// if none, we are done. End, return results.
			if (largestPositionWithRankBelowThree == -1) {
				// Every position is at rank 3, so the enumeration is done.
				break;
			}
			// check if it is above threshold
			double score = getScore(currentRanks, ranks, matrix);
			// A failing vector means any vector that keeps this prefix and only raises later ranks
			// fails too.
			if (score < cutoff) {
				// below cutoff;
				// now find the largest position with a rank above 0
				int largestPositionWithRankAboveZero = length - 1;
				// If the first vector (all zeros) fails, no position is above zero, and the loop
				// ends with an empty list, because no sequence can beat the best one.
				while (largestPositionWithRankAboveZero > -1
						&& currentRanks[largestPositionWithRankAboveZero] == 0) {
					largestPositionWithRankAboveZero--;
				}

				// if none, done, return...
				if (largestPositionWithRankAboveZero == -1) {
					break;
				}

				// now find the largest position number BELOW this last one
				// with a rank below 3
				int largestPositionBelowThreeBeforeLargestAboveZero = largestPositionWithRankAboveZero - 1;
				// Raising this earlier position and zeroing everything after it skips the failing
				// block. With length 3, [0,2,0] fails and the next vector is [1,0,0], so [0,2,1]
				// through [0,3,3] are never scored.
				while (largestPositionBelowThreeBeforeLargestAboveZero > -1
						&& currentRanks[largestPositionBelowThreeBeforeLargestAboveZero] == 3) {
					largestPositionBelowThreeBeforeLargestAboveZero--;
				}
				// if none, DONE, return....
				if (largestPositionBelowThreeBeforeLargestAboveZero == -1) {
					break;
				}

				// finally you get to do something here: increase this larger
				// number by one, and then all numbers to the right get reset to
				// the best rank (0)
				currentRanks[largestPositionBelowThreeBeforeLargestAboveZero] = currentRanks[largestPositionBelowThreeBeforeLargestAboveZero] + 1;
				// Positions to the right restart at the best rank for the new prefix.
				for (int pos = largestPositionBelowThreeBeforeLargestAboveZero + 1; pos < currentRanks.length; pos++) {
					currentRanks[pos] = 0;
				}
			} else {
				// score is above (or equal to) cutoff; add this SET OF RANKED
				// HITS
				passingCharIndices.add(Arrays.copyOf(currentRanks, length));

				// now increase the RIGHTMOST NUMBER BELOW RANK 3 by 1, and
				// reset everything to the right to 0.
				currentRanks[largestPositionWithRankBelowThree] = currentRanks[largestPositionWithRankBelowThree] + 1;
				// After a pass, the next vector in plain lexicographic order is tried, with every
				// later position back at rank 0.
				for (int pos = largestPositionWithRankBelowThree + 1; pos < currentRanks.length; pos++) {
					currentRanks[pos] = 0;
				}
			}
		}
		// for each set of passing ranks, convert back to the hit sequence
		List<String> hits = new ArrayList<String>(passingCharIndices.size());
		for (int[] charRanks : passingCharIndices) {
			// Each rank is turned back into its base index through ranks, then into letters.
			int[] charIndices = new int[length];
			for (int pos = 0; pos < charIndices.length; pos++) {
				// Rank indices are always 0..3 here, so the lookup never yields -1 and the
				// sequence contains no 'N'.
				charIndices[pos] = ranks[pos][charRanks[pos]];
			}

			hits.add(getSequenceFromCharIndices(charIndices, 0,
					charIndices.length, false));
		}

		return hits;

	}

	/**
	 * Sums the score of the base chosen by each position's rank, so position pos with rank r adds
	 * scoreMatrix[pos][rankMatrix[pos][r]].
	 */
	private static double getScore(int[] ranksByPosition,
			int[][] rankMatrix, double[][] scoreMatrix) {
		double val = 0;
		for (int pos = 0; pos < ranksByPosition.length; pos++) {
			val += scoreMatrix[pos][rankMatrix[pos][ranksByPosition[pos]]];
		}
		return val;
	}

	/**
	 * Returns the four base indices in the order RankableArray's comparison sorts their scores.
	 * Each entry keeps its original column index as id.
	 */
	private static int[] rankBaseScores(double[] scoresForPosition) {
		RankableArray[] ranks = new RankableArray[4];
		for (int i = 0; i < ranks.length; i++) {
			ranks[i] = new RankableArray(i, scoresForPosition[i]);
		}
		// The sort order comes entirely from RankableArray's compareTo, and the enumeration above
		// depends on it putting the highest score first.
		Arrays.sort(ranks);
		int[] order = new int[4];
		for (int i = 0; i < ranks.length; i++) {
			order[i] = ranks[i].id;
		}
		return order;
	}

}
