package io.flatfiles;

import annotations.enums.ValueType;

import gui.menus.workers.CancelRequester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.FileAndStringUtilities;

/**Utility class for parsing lines from GFF formatted files.
 * <p>NOTE: 9 column line format (tab delimited)
 * 0 - seqid : The name of the sequence. Must be a sequence in the given reference sequence file.
 * 1 - source : The program that generated this feature.
 * 2 - type : The name of this type of feature. Some examples of standard feature types are "CDS", "start_codon", "stop_codon", and "exon".
 * 3 - start : The starting position of the feature in the sequence. The first base is numbered 1.
 * 4 - end : The ending position of the feature (inclusive).
 * 5 - score : A score value. If there is no score value, enter ".".
 * 6 - strand : Valid entries include '+', '-', or '.' (for don't know/don't care).
 * 7 - phase : If the feature is a coding exon, frame should be a number between 0-2 that represents the reading frame of the first base. If the feature is not a coding exon, the value should be '.'.
 * 8 - attributes : A semicolon-separated list of tag-value pairs, providing additional information about each feature.*/
public class GffLineParseUtility {

	/**
	 * Matches '%' plus a decimal digit plus a digit or uppercase A-F. "%3B" matches, but "%3b" and
	 * "%A0" stay as they are.
	 */
	private static final Pattern hexEscape = Pattern.compile("%(\\d[\\dA-F])");

	private int currentLineCount=0;
	private final BufferedReader in;
	private String[] currentLine;
	
	//if parsing a FASTA file 
	private boolean inFASTA = false;
	/**
	 * Holds the '>' line the feature scan already consumed, so the FASTA reader can still return
	 * it.
	 */
	private String firstFastaLine = null;

	public GffLineParseUtility(File gffFile) throws IOException{
		in = FileAndStringUtilities.getReader(gffFile);
	}
	
	/**Call only if nextLineSkippingCommentsAndBlanksStoppingAtFASTA() returns false and isInFASTA() is true;*/
	public String getNextFastaLine() throws IOException{
		if (inFASTA == false) throw new IOException("Not queued up for FASTA");
		// The first call returns the header seen by the feature scan, and later calls continue
		// from the file.
		if (firstFastaLine != null){
			String header = firstFastaLine;
			firstFastaLine = null;
			return header;
		}
		// Returns null at end of file.
		return in.readLine();
	}

	/** Returns true when a 9 column feature line has been loaded; false at EOF, on cancel, or when the FASTA section
	 * is reached. Throws an error on malformed lines.
	 * If an optional Collection<String> of uppercase strings okTypes is given (e.g. GENE, CDS) only lines
	 * with matching feature types (column 3) will be returned.*/
	public boolean nextLineSkippingCommentsAndBlanksStoppingAtFASTA(Collection<String> okTypes, CancelRequester optionalCancelRequester) throws IOException{
		String line;
		while ((line = in.readLine()) != null){
			// Every physical line is counted, comments and blanks included, so error messages
			// report real file line numbers.
			currentLineCount++;
			
			//allow task canceling
			if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested()) {
				currentLine = null;
				return false;
			}
			
			// Trimming also removes trailing tabs, so a line whose ninth column is empty ends up
			// with fewer than nine columns and is rejected.
			line = line.trim();

			//check if ignore
			if (line.startsWith("#") || line.isEmpty()) continue;
			
			//check if FASTA
			if (line.startsWith(">")){
				inFASTA = true;
				firstFastaLine = line;
				currentLine = null;
				return false;
			}

			//parse
			currentLine = line.split("\t");
			// split drops trailing empty strings, so only complete lines reach the column checks.
			if (currentLine.length != 9){
				currentLine = null;
				// Any parse error closes the reader first, so the instance cannot be used after an
				// exception.
				close();
				throw new IOException("[Line#"+currentLineCount+"] Does not contain nine tab-delimited columns: "+ FileAndStringUtilities.sample(line, 50));
			}

			//check if to keep based on the column three type
			if (okTypes != null && okTypes.contains(getType().trim().toUpperCase()) == false) {
				currentLine = null;
				continue;
			}

			//trim all values, unescape the first three columns and make sure no column is an empty string
			for (int i=0; i< currentLine.length; i++){
				currentLine[i] = currentLine[i].trim();
				// Only seqid, source and type are unescaped here. Attribute pairs are unescaped
				// individually when they are read.
				if (i <3) currentLine[i] = removeEscapes(currentLine[i]);
				// A column containing only spaces becomes empty after trimming and is rejected.
				if (currentLine[i].isEmpty()){
					close();
					throw new IOException("[Line#"+currentLineCount+"] Column# "+(i+1)+" is empty: "+ FileAndStringUtilities.sample(line, 50));
				}
			}

			return true;
		}
		return false;
	}
	
	public boolean nextLineSkippingCommentsAndBlanksStoppingAtFASTA() throws IOException{
		return nextLineSkippingCommentsAndBlanksStoppingAtFASTA(null, null);
	}

	public void close() throws IOException{
		if (in != null) in.close();
		inFASTA = false;
		firstFastaLine = null;
	}
	
	public String getSeqID() {
		// The getters are valid only after nextLineSkippingCommentsAndBlanksStoppingAtFASTA
		// returned true.
		return currentLine[0];
	}

	public String getType() {
		return currentLine[2];
	}
	public int getStart() throws IOException {
		try {
			return Integer.parseInt(currentLine[3]);
		} catch (NumberFormatException e) {
			close();
			throw new IOException("[Line#"+currentLineCount+"] Start coordinate not an integer ("+currentLine[3]+"): "+ FileAndStringUtilities.sample(reassembleLine(), 50));
		}
	}
	public int getEnd() throws IOException {
		try {
			return Integer.parseInt(currentLine[4]);
		} catch (NumberFormatException e) {
			close();
			throw new IOException("[Line#"+currentLineCount+"] End coordinate not an integer ("+currentLine[4]+"): "+ FileAndStringUtilities.sample(reassembleLine(), 50));
		}
	}

	/** Returns a map of Attribute pairs in the last column split by ";" their tag = value by "="
	 * with all keys uppercased.
	 * Format is: tag1=value1;tag2=value2;tag3=value3 */
	public Map<String,String> getAttributeMapUpperCaseKey() throws IOException{
		return getAttributeMapUpperCaseKey(null);
	}
	
	/** Returns a map of Attribute pairs in the last column split by ";" their tag = value by "="
	 * but all keys are uppercased and can ignore keys that don't match an optional collection of
	 * uppercase keys. Pairs with empty values are skipped.
	 * Format is: tag1=value1;tag2=value2;tag3=value3 */
	public Map<String,String> getAttributeMapUpperCaseKey(Collection<String> optionalTagsToConsider) throws IOException{
		Map<String, String> attMap = new HashMap<String, String>();
		// "." means there are no attributes, so an empty map is returned.
		if (currentLine[8].equals(".")) return attMap;
		String[] tagValuePairs = currentLine[8].split(";");
		for (int i=0; i< tagValuePairs.length; i++){
			String[] pair = tagValuePairs[i].split("=");
			// A bare tag, "tag=" or an empty segment from ";;" splits to length 1 and is skipped.
			// More than one '=', as in "Note=a=b", is an error.
			if (pair.length != 2) {
				if (pair.length != 1) {
					close();
					throw new IOException("[Line#"+currentLineCount+"] Invalid attribute: "+tagValuePairs[i]);
				}
			}
			else {
				pair[0] = removeEscapes(pair[0]);
				// Keys are compared after unescaping and uppercasing. A repeated tag overwrites
				// the earlier value.
				if (optionalTagsToConsider == null || optionalTagsToConsider.contains(pair[0].toUpperCase())) {
					pair[1] = removeEscapes(pair[1]);
					if (pair[1].isEmpty() == false) {
						// An empty tag is rejected only when its value is non-empty.
						if (pair[0].isEmpty()){
							close();
							throw new IOException("[Line#"+currentLineCount+"] Invalid attribute: "+tagValuePairs[i]);
						}
						attMap.put(pair[0].toUpperCase(), pair[1]);
					}
				}
			}
		}
		return attMap;
	}
	
	public boolean hasScore() {
		return currentLine[5].equals(".") == false;
	}

	public Number getScoreIfAvailable(ValueType valueType) throws IOException {
		if (currentLine[5].equals(".")) return null;
		//decimal or integer?
		if (valueType == ValueType.Decimal) {
			try {
				return Double.parseDouble(currentLine[5]);
			} catch (NumberFormatException e) {
				close();
				throw new IOException("[Line#"+currentLineCount+"] Score is not a valid decimal ("+currentLine[5]+"): "+ FileAndStringUtilities.sample(reassembleLine(), 50));
			}
		}
		//else integer
		try {
			return Integer.parseInt(currentLine[5]);
		} catch (NumberFormatException e) {
			close();
			throw new IOException("[Line#"+currentLineCount+"] Score is not a valid integer ("+currentLine[5]+"): "+ FileAndStringUtilities.sample(reassembleLine(), 50));
		}
	}
	
	public boolean getStrand() {
		// Any strand other than "-", including ".", counts as forward (true).
		return currentLine[6].equals("-") == false;
	}
	
	public int getLineNumber() {
		return currentLineCount;
	}

	/**
	 * Coordinates are 1-based and inclusive. For seqLength 100, ranges 1..100 and 5..5 pass.
	 */
	public void errorCheckCoordinates(int start, int end, int seqLength) throws IOException {
		if (start < 1){
			close();
			throw new IOException("[Line#"+currentLineCount+"] Start coordinate cannot be less than 1 ("+start+"): "+ FileAndStringUtilities.sample(reassembleLine(), 50));
		}
		if (start > end){
			close();
			throw new IOException("[Line#"+currentLineCount+"] Start coordinate cannot be greater than end ("+start+">"+end+"): "+ FileAndStringUtilities.sample(reassembleLine(), 50));
		}
		if (end > seqLength){
			close();
			throw new IOException("[Line#"+currentLineCount+"] End coordinate cannot exceed Sequence length ("+end+">"+seqLength+"): "+ FileAndStringUtilities.sample(reassembleLine(), 50));
		}
	}

	/**Simply identifies hex values, e.g. %23 and translates them into their character equivalents.*/
	public static String removeEscapes(String txt) {
		// Returns the original string unchanged when no escape is present.
		if (hexEscape.matcher(txt).find() == false) return txt;

		Matcher m = hexEscape.matcher(txt);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String group = m.group(1);
			// Example: "%3B" parses as hex 3B = 59.
			int i = Integer.parseInt(m.group(1),16);
			if (i <0 || i>255) m.appendReplacement(sb, group);	
			else m.appendReplacement(sb, Matcher.quoteReplacement(Character.toString((char) i)));
		}
		m.appendTail(sb);
		return sb.toString();

	}
	
	public boolean isInFASTA() {
		return inFASTA;
	}
	
	/**
	 * The line is rebuilt from trimmed, unescaped columns, so it can differ from the raw file
	 * text.
	 */
	public String reassembleLine() {
		if (currentLine == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i=0; i< currentLine.length; i++) {
			if (i > 0) sb.append("\t");
			if (currentLine[i] != null) sb.append(currentLine[i]);
		}
		return sb.toString();
	}
	

	
	
}
