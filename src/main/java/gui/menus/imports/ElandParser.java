package gui.menus.imports;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import gui.interfaces.ProgressReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utilities.FileAndStringUtilities;

/**
 * Reads an ELAND result file one line at a time and turns each read that maps to exactly one place
 * into a Location on a Sequence of the given set. The caller owns the reader and must call
 * close().
 */
public class ElandParser {
	private final BufferedReader in;
	private final boolean allowSingleBasePairMismatch;
	private final boolean isZeroBasedCoordinates;
	private final Map<String, Sequence> name2seq;
	private final int readExtension;
	private final int readShift;
	private long currentLineNumber = 0, numValidMatches = 0;
	private String line;
	
	//optional update display
	private ProgressReporter optionalProgressReporter;
	
	/**
	 * readExtension is the output length of every Location. readShift moves the start along the
	 * strand. With isZeroBasedCoordinates set, file coordinates get 1 added before any check.
	 */
	public ElandParser(File sourceFile, SequenceSet seqSet, int readExtension, int readShift, 
			boolean allowSingleBasePairMismatch, boolean isZeroBasedCoordinates) throws IOException{
		this.in = FileAndStringUtilities.getReader(sourceFile);
		this.allowSingleBasePairMismatch = allowSingleBasePairMismatch;
		this.isZeroBasedCoordinates = isZeroBasedCoordinates;
		name2seq = AnnoIndex.getInstance().sequence_GET_NAME2SEQ_WITH_UPPERCASE_MAP(seqSet);
		this.readExtension = readExtension;
		this.readShift = readShift;
	}
	
	/**
	 * Returns the next accepted read, or null at end of file. Empty, NM/QC, zero-count and
	 * ambiguous lines are skipped.
	 */
	public Location getNextValid() throws IOException{
		while (true) {
		line = in.readLine();
		if (line==null) return null;
		
		// Counted before any skip, so error messages give the real file line.
		currentLineNumber++;
		if (optionalProgressReporter!=null && currentLineNumber%250000==0) {
			optionalProgressReporter.setProgress("    --> "+NumberFormat.getInstance().format(currentLineNumber)+" lines processed so far...");
		}
		if (line.isEmpty()) continue;
		
		//parse line and check it matches parameters
		final String[] fields = line.split("\\s");
		if (fields.length!=4) throw new IOException("Unexpected line format ("+fields.length+" columns, expect 4): "+getLineNumberAndLineForError());
		
		//skip lines without match counts (e.g. NM or QC)
		if (!fields[2].matches("^\\d.*$")) {
			if (!fields[2].equals("NM") && !fields[2].equals("QC")) System.out.println("SKIP: "+fields[2]);
			continue;
		}
		// The read length is the length of the sequence in column 2.
		final int readLength = fields[1].length();
		
		//check matches
		final String[] counts = fields[2].split(":");
		if (counts.length!=3) throw new IOException("Unexpected column 3 format (should be #:#:#): "+getLineNumberForError()+line);
		final int numExactMatches, numSingleMismatches;
		try {
			numExactMatches = Integer.parseInt(counts[0]);
			numSingleMismatches = Integer.parseInt(counts[1]);
		} catch (NumberFormatException e) {
			throw new IOException("Unexpected column 3 format (should be #:#:#): "+getLineNumberForError()+line);
		}
		// Only the first two counts are read. A line passes if it has an exact match, or a
		// single-mismatch match when those are allowed.
		if (numExactMatches==0 && (!allowSingleBasePairMismatch || numSingleMismatches==0)) continue;

		//parse match locations and return
		final Location match = parseMatchLocations(fields[3].split(","), readLength);
		if (match==null) continue;
		
		numValidMatches++;
		return match;
		}
	}
	
	public void close() throws IOException{
		in.close();
	}
	
	private Location parseMatchLocations(String[] hitStrings, int readLength) throws IOException{
		//parse all hit locations
		List<Hit> allHits = new ArrayList<Hit>();
		String currentSeqName=null;
		// A name prefix such as "chr1.fa:" carries over to the following entries that have no
		// prefix of their own.
		for (int i=0; i<hitStrings.length; i++){
			String locString;
			if (hitStrings[i].contains(":")){ //then both header and locString
				String[] tokens = hitStrings[i].split(":");
				currentSeqName = tokens[0];
				locString = tokens[1];
			} else {
				locString = hitStrings[i];
				if (locString.equals("-")) return null; //when repetitive sequence, header and location line replaced with single dash
				if (currentSeqName==null) throw new IOException("Match location is missing sequence name "+getLineNumberForError()+hitStrings[i]);
			}
			allHits.add(new Hit(currentSeqName, locString));
		}
		
		//get best match based on mismatch or sequence match scores...
		Hit validHit = getValidHit(allHits, allowSingleBasePairMismatch);
		if (validHit==null) {
			return null;
		}

		//find correct sequence
		Sequence seq = null;
		String seqName = validHit.getSeqName();
		// Tried in order: text before the first period, the full name, then text before the last
		// period, each as given and in upper case. For "a.b.c" these are "a", "a.b.c" and "a.b".
		String seqNameBeforeFirstPeriod = seqName.split("\\.")[0];
		seq = name2seq.get(seqNameBeforeFirstPeriod);
		if (seq==null) seq = name2seq.get(seqNameBeforeFirstPeriod.toUpperCase());
		if (seq==null) seq = name2seq.get(seqName);
		if (seq==null) seq = name2seq.get(seqName.toUpperCase());
		if (seq==null) { //then remove text after last period
			String beforeLastPeriod = seqName.replaceAll("\\.[^\\.]+$", "");
			seq = name2seq.get(beforeLastPeriod);
			if (seq==null) seq = name2seq.get(beforeLastPeriod.toUpperCase());
		}
		if (seq==null) throw new IOException("Invalid Sequence name "+getLineNumberForError()+seqName);
		
		//build Location, corrected for the sequencing read and extension length
		final int coordinate = validHit.getCoordinate();
		// Checked after the zero-based shift, so a 0 in a zero-based file is accepted as 1.
		if (coordinate<1 || coordinate>seq.getLength()) throw new IOException("Location match coordinate falls outside of "+seq.getName()+" (1-"+seq.getLength()+"bp): "+getLineNumberAndLineForError());
		int xMin;
		// Plus strand: coordinate 100, shift 5, extension 200 gives 105-304. Minus strand with
		// read length 36 gives 95-164 = -69 to 130, so the window ends at the read's far end.
		if (validHit.isPlusStrand) xMin = coordinate+readShift;
		else xMin = (coordinate-readShift)-(readExtension-readLength);
		// Only the upper end is clipped to the sequence. xMin may stay below 1, and a window
		// wholly off the sequence gives null.
		int xMax = Math.min(seq.getLength(), (xMin+readExtension-1));
		if (xMin>seq.getLength() || xMax<1) return null;
		return new Location(xMin, xMax, validHit.isPlusStrand, seq);
	}
	
	/*
	 * Returns the single exact hit, else the single hit with an exact stretch of 32+ and fewer than 2 mismatches,
	 * else the single hit with one mismatch. Returns null if any of these steps finds more than one candidate.
	 */
	private Hit getValidHit(List<Hit> hits, boolean allowSingleMismatch){
		if (hits.isEmpty()) return null;
		
		//check for single FULL-LENGTH EXACT match hit
		Hit exactHit = null;
		for (Hit h: hits){
			if (h.isExactMatch()) {
				if (exactHit!=null) return null;
				exactHit = h;
			}
		}
		if (exactHit!=null) return exactHit;
		
		//check for single EXACT 32+ match hit
		Hit exactFor32hit = null;
		for (Hit h: hits){
			if (h.longestExactMatch>=32 && h.numMismatches<2){
				if (exactFor32hit!=null) return null;
				exactFor32hit = h;
			}
		}
		if (exactFor32hit!=null) return exactFor32hit;
		
		//check for single MISMATCH hit
		Hit singleMismatchHit = null;
		for (Hit h: hits){
			if (h.getNumMismatches()==1){
				if (singleMismatchHit!=null) return null;
				singleMismatchHit = h;
			}
		}
		return singleMismatchHit;
	}

		
	
	private String getLineNumberForError(){
		return "[LINE#"+currentLineNumber+"] ";
	}
	private String getLineNumberAndLineForError(){
		return getLineNumberForError()+line;
	}
	
	
	private class Hit{
		String seqName;
		boolean isPlusStrand;
		int coordinate;
		int numMismatches;
		int longestExactMatch=0;
		
		//location string is stored with any prepended sequence name removed
		public Hit (String seqName, String locString) throws IOException{
			this.seqName = seqName;
			// For "1234F10A25", coordinate = 1234, plus strand, 1 mismatch (each non-digit),
			// longest exact stretch 25.
			String[] locData = locString.split("[FR]");
			try {
				coordinate = Integer.parseInt(locData[0]);
			} catch (NumberFormatException e){
				throw new IOException("Invalid match location: "+getLineNumberForError()+locString);
			}
			//convert zero-based coordinates to 1-based
			if (isZeroBasedCoordinates) coordinate++;
			
			isPlusStrand = locString.contains("F"); 
			
			String matchString = locData[1];
			//each non-digit character is a mismatch
			numMismatches = matchString.replaceAll("\\d", "").length();

			for (String s: matchString.split("[^\\d]")){
				if (!s.isEmpty()) longestExactMatch = Math.max(Integer.parseInt(s), longestExactMatch);
			}
		}
		
		/**
		 * The full length is the read extension, not the read length.
		 */
		public int getFullLength(){
			return readExtension;
		}
		
		public String getSeqName() {
			return seqName;
		}
		public boolean isPlusStrand() {
			return isPlusStrand;
		}
		public int getCoordinate() {
			return coordinate;
		}
		public int getNumMismatches() {
			return numMismatches;
		}
		public int getLongestExactMatch() {
			return longestExactMatch;
		}
		public boolean isExactMatch(){
			return numMismatches==0;
		}
	}


	public void setOptionalProgressReporter(ProgressReporter optionalProgressReporter) {
		this.optionalProgressReporter = optionalProgressReporter;
	}


	public long getCurrentLineNumber() {
		return currentLineNumber;
	}

}
