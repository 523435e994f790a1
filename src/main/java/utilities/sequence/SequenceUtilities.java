/*
 * Static helpers for nucleotide text: complementing and reverse-complementing uppercase bases
 * including IUPAC ambiguity codes, expanding each code into the bases it covers, an HTML
 * quick-reference table, mismatch counting, positional conversion of integer digit codes, and
 * copying a location's sequence to the system clipboard. Every complement overload funnels into
 * complement(char), so a change to that mapping changes every reverse complement built from it.
 * Clipboard copying first applies the optional size constraint, then the length limit, then
 * fetches the sequence, copies it, plays a sound and reports the result in the bottom display.
 */
package utilities.sequence;

import annotations.enums.SequenceDirection;
import annotations.location.Location;

import gui.main.BottomDisplay;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.text.NumberFormat;

import utilities.gui.SoundController;

public class SequenceUtilities {

	/** Returns the reverse complement of the given sequence. */
	public static String reverseComplement(String sequence) {
		return SequenceUtilities.reverseComplement(sequence.toCharArray());
	}

	public static String complement(String sequence) {
		return SequenceUtilities.complement(sequence.toCharArray());
	}

	private static String complement(final char[] ucChars) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ucChars.length; i++) {
			sb.append(SequenceUtilities.complement(ucChars[i]));
		}
		return sb.toString();
	}

	private static String reverseComplement(final char[] ucChars) {
		final StringBuilder sb = new StringBuilder();
		// Walks from the last index down to zero while complementing each character, so "ACGN" is
		// read as N,G,C,A and becomes "NCGT".
		for (int i = ucChars.length - 1; i >= 0; i--) {
			sb.append(SequenceUtilities.complement(ucChars[i]));
		}
		return sb.toString();
	}

	/** always UC returns UC  */
	public static char complement(final char ucBase) {
		// IUPAC codes
		if (ucBase == 'A') {
			return 'T';
		}
		if (ucBase == 'T') {
			return 'A';
		}
		if (ucBase == 'G') {
			return 'C';
		}
		if (ucBase == 'C') {
			return 'G';
		}
		// N and the gap character '-' are their own complements, as are W and S further down.
		if (ucBase == 'N') {
			return 'N';
		}
		if (ucBase == '-') {
			return '-';
		}
		if (ucBase == 'M') {
			return 'K';
		}
		if (ucBase == 'K') {
			return 'M';
		}
		if (ucBase == 'R') {
			return 'Y';
		}
		if (ucBase == 'Y') {
			return 'R';
		}
		if (ucBase == 'W') {
			return 'W';
		}
		if (ucBase == 'S') {
			return 'S';
		}
		if (ucBase == 'V') {
			return 'B';
		}
		if (ucBase == 'B') {
			return 'V';
		}
		if (ucBase == 'H') {
			return 'D';
		}
		if (ucBase == 'D') {
			return 'H';
		}
		// Any unlisted character, lowercase included, falls through to N, so callers must
		// uppercase first; for example 'a' complements to 'N'.
		return 'N';
	}

	public static char[] convertIUPACtoCharArray(final char ucBase) {
		// values for IUPAC codes
		if (ucBase == 'A') {
			return new char[] { 'A' };
		}
		if (ucBase == 'T') {
			return new char[] { 'T' };
		}
		if (ucBase == 'G') {
			return new char[] { 'G' };
		}
		if (ucBase == 'C') {
			return new char[] { 'C' };
		}
		if (ucBase == 'N') {
			return new char[] { 'A', 'C', 'G', 'T' };
		}
		// A gap expands to no bases, which is the same result an unknown character gets at the end
		// of this method.
		if (ucBase == '-') {
			return new char[] {};
		}
		if (ucBase == 'M') {
			return new char[] { 'A', 'C' };
		}
		if (ucBase == 'K') {
			return new char[] { 'G', 'T' };
		}
		if (ucBase == 'R') {
			return new char[] { 'A', 'G' };
		}
		if (ucBase == 'Y') {
			return new char[] { 'C', 'T' };
		}
		if (ucBase == 'W') {
			return new char[] { 'A', 'T' };
		}
		if (ucBase == 'S') {
			return new char[] { 'C', 'G' };
		}
		if (ucBase == 'V') {
			return new char[] { 'A', 'C', 'G' };
		}
		if (ucBase == 'B') {
			return new char[] { 'C', 'G', 'T' };
		}
		if (ucBase == 'H') {
			return new char[] { 'A', 'C', 'T' };
		}
		if (ucBase == 'D') {
			return new char[] { 'A', 'G', 'T' };
		}
		// Unrecognised characters, lowercase included, return an empty array and so stand for no
		// base at all.
		return new char[] {};
	}

	public static String getIUPACquickRef(boolean includeHtmlTags) {
		StringBuilder sb = new StringBuilder();
		if (includeHtmlTags) {
			sb.append("<html>");
		}
		sb.append("<table border='1'>");
		sb.append("<tr><td><b><i>N</i></b></td><td>A,C,G,T</td>");
		sb.append("<tr><td><b><i>M</i></b></td><td>A,C</td>");
		sb.append("<tr><td><b><i>K</i></b></td><td>G,T</td>");
		sb.append("<tr><td><b><i>R</i></b></td><td>A,G</td>");
		sb.append("<tr><td><b><i>Y</i></b></td><td>C,T</td>");
		sb.append("<tr><td><b><i>W</i></b></td><td>A,T</td>");
		sb.append("<tr><td><b><i>S</i></b></td><td>C,G</td>");
		sb.append("<tr><td><b><i>V</i></b></td><td>A,C,G</td>");
		sb.append("<tr><td><b><i>B</i></b></td><td>C,G,T</td>");
		sb.append("<tr><td><b><i>H</i></b></td><td>A,C,T</td>");
		sb.append("<tr><td><b><i>D</i></b></td><td>A,G,T</td>");
		sb.append("</table>");
		if (includeHtmlTags) {
			sb.append("</html>");
		}
		return sb.toString();
	}

	/** Gets the nucleotides represented by each IUPAC code. */
	public static char[][] convertIUPACtoCharArray(final String ucText) {
		final char[] chars = ucText.toCharArray();
		// One row per input character, each sized to the number of bases its code stands for; "RN"
		// gives rows {A,G} and {A,C,G,T}.
		final char[][] char2bases = new char[ucText.length()][];
		for (int i = 0; i < chars.length; i++) {
			char2bases[i] = SequenceUtilities.convertIUPACtoCharArray(chars[i]);
		}
		return char2bases;
	}

	/** Returns a String made up of |length| copies of |c|. */
	public static String getCharacterChain(final char c, final int length) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** Returns the number of characters that differ (0 means same sequence)
	 * The two Strings must be the same length and must be the same case.
	 */
	public static int getNumCharsDifferentSameLengthSameCase(final String s1, final String s2) {
		final char[] c1 = s1.toCharArray();
		final char[] c2 = s2.toCharArray();
		int count = 0;

		// The loop runs over s2's length and indexes s1 at the same positions, so s1 must be at
		// least as long; "ACGT" against "AGGA" counts 2.
		for (int i = 0; i < c2.length; i++) {
			if (c2[i] != c1[i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Treats chars[offset] through chars[offset+length-1] as digits weighted by powers, lowest
	 * weight first, and returns -1 as soon as any digit is -1; digits {2,1,3} with powers {1,4,16}
	 * give 2+4+48=54.
	 */
	public static int convert(final int[] chars, final int[] powers, final int offset, final int length) {
		int val = 0;
		for (int i = 0; i < length; i++) {
			if (chars[offset + i] == -1) {
				return -1;
			}
			val += chars[offset + i] * powers[i];
		}
		return val;
	}

	/** Returns an array with factors: int[]{1,base,base^2,base^3...etc}. */
	public static int[] getPowersForConversionFunction(final int length, final int base) {
		final int[] powers = new int[length];
		// powers[0] is written unconditionally, so length must be at least 1; length 4 with base 4
		// gives {1,4,16,64}.
		powers[0] = 1;
		for (int i = 1; i < powers.length; i++) {
			powers[i] = powers[i - 1] * base;
		}
		return powers;
	}

	public static void addSequenceToClipBoard(Location location, String header, boolean getRC, boolean includeHeader, Integer optionalSizeConstraint) {
		// The constraint replaces the location with one of that size centred on its midpoint
		// before the size check, so the 5,000,000bp limit applies to the constrained size.
		if (optionalSizeConstraint != null) {
			location = Location.getSizeCenteredAroundMidpointOnPlusStrand(location, optionalSizeConstraint, false);
			header = header + " (constrained to " + NumberFormat.getInstance().format(optionalSizeConstraint) + "bp centered on midpoint)";
		}

		if (location.getLength() > 5000000) {
			SoundController.getInstance().playError();
			BottomDisplay.getInstance().setText("Sequence-to-clipboard request exceeded maximum size of 5,000,000bp.", 10000);
			return;
		}

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		// The reverse complement comes from fetching the minus strand, not from complementing
		// here.
		SequenceDirection dir = getRC ? SequenceDirection.minusStrand : SequenceDirection.plusStrand;
		String sequence = location.attemptToFetchSequence(dir);

		if (getRC) {
			header += " [RevComp]";
		}
		StringSelection data = includeHeader ? new StringSelection(header + "\n" + sequence) : new StringSelection(sequence);

		if (getRC) {
			SoundController.getInstance().playClick3();
		} else {
			SoundController.getInstance().playClick1();
		}

		// The same StringSelection is passed as both the contents and the clipboard owner.
		clipboard.setContents(data, data);

		StringBuffer sb = new StringBuffer();
		sb.append(header + ": ");
		sb.append("Copied ");
		sb.append(NumberFormat.getInstance().format(sequence.length()));
		sb.append("bp to clipboard");
		if (!includeHeader) {
			sb.append(" (without header)");
		}
		// Yields a message such as "gene: Copied 1,234bp to clipboard (without header)", shown for
		// 20000 in the display's own time unit.
		BottomDisplay.getInstance().setText(sb.toString(), 20000);
	}
}
