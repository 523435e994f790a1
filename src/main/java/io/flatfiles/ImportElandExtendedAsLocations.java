/*
 * Parses a read-alignment text file into strand-specific Locations, then collapses them into a
 * count file. analyzeElandFile must run first. It reads each four-column line and keeps reads
 * whose hit list yields one unambiguous Hit. It extends that hit, clamps it to the sequence
 * bounds, and fills the forward and reverse lists. writeLocationsAndCountsToTempFileAndNullData
 * then merges and sorts both lists, writes one line per distinct location with its read count,
 * optionally returns base frequencies, and drops both lists.
 */
package io.flatfiles;

import annotations.DataSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.util.MathUtils;

import belbefen.ProgressDialog;

import utilities.BGFreqCalculator;
import utilities.FileAndStringUtilities;

public class ImportElandExtendedAsLocations implements CancelListener{
	/**
	 * Keyed by upper-cased sequence name, as are names parsed from hits, so matching is
	 * case-insensitive.
	 */
	private Map<String, Integer>  seqName2seqLength = new HashMap<String, Integer>();
	private List<Location> fwdHits = new ArrayList<Location>(500000);
	private List<Location> revHits = new ArrayList<Location>(500000);
	boolean cancelRequested = false;
	private int numLines = 0;
	private int numValidMatches = 0;
	private int numDifferentMatches = 0;

	/**
	 * Counts data lines from the last write, excluding the header; it is reset at the start of
	 * each write.
	 */
	public int getNumLinesInTempFile(){
		return numDifferentMatches;
	}

	/**
	 * Call getNumberLocations before this, because both hit lists are set to null here on success
	 * and on failure.
	 */
	public double[] writeLocationsAndCountsToTempFileAndNullData(File tempFile, boolean returnBGFreqs, DataSet dataSet) throws IOException {
		numDifferentMatches = 0;
		if (tempFile.exists()){
			tempFile.delete();
		}
		NonContinuousLocation nclForBG = null;
		if (returnBGFreqs){
			nclForBG = new NonContinuousLocation();
		}

		BufferedWriter outLoc = null;
		try {

			outLoc = new BufferedWriter(new FileWriter(tempFile));
			//write header
			
			outLoc.write(Location.getHeaderForFileEntry());
			outLoc.write("\t"+dataSet.getName());
			outLoc.newLine();
			// Strand is kept inside each Location, so the two lists can be sorted together; the
			// run counting below relies on sorting placing sameAs locations next to each other.
			fwdHits.addAll(revHits);
			revHits = null;
			Collections.sort(fwdHits);

			if (!fwdHits.isEmpty()){

				Location currentLoc = null;
				int locCount = 0;
				for (Location l: fwdHits){

					if (nclForBG != null){
						// Added before de-duplication, so background frequencies weight each
						// location by its read count.
						nclForBG.addLocation_IS_BOTTLENECK(l);
					}

					if (currentLoc == null){
						currentLoc = l;
						locCount = 1;
					}
					else{

						// For sorted A, A, B this writes A with 2 here, and B with 1 after the
						// loop.
						if (currentLoc.sameAs(l)){
							locCount++;
						}else{
							outLoc.write(Location.getSeqNameMinMaxStrandForFileEntry(currentLoc));
							outLoc.write("\t"+locCount);
							numDifferentMatches++;
							outLoc.newLine();
							currentLoc = l;
							locCount = 1;
						}
					}
				}
				//write the last location
				if (currentLoc != null){
					outLoc.write(Location.getSeqNameMinMaxStrandForFileEntry(currentLoc));
					outLoc.write("\t"+locCount);
					numDifferentMatches++;
					outLoc.newLine();
				}
			}
			fwdHits = null; //release
			outLoc.close();

		} catch (IOException e){
			if (outLoc != null) {
				try { outLoc.close(); } catch (IOException closeEx) { }
			}
			// The partial file is removed before the error is rethrown, wrapped in a new
			// IOException.
			tempFile.delete();
			fwdHits = null;
			revHits = null;
			throw new IOException(e);
		}
		
		if (returnBGFreqs){
			BGFreqCalculator bgCalc = new BGFreqCalculator();
			bgCalc.addToBackgroundFrequencies(nclForBG);
			return bgCalc.getACGTfrequenciesPrimitive();
		}
		else return null;
	}
	
	public int getNumberLocations(){
		return fwdHits.size()+revHits.size();
	}

	/**
	 * Throws when a line lacks four whitespace-separated fields, when column 3 lacks three
	 * colon-separated counts, or when a hit names a sequence absent from the set.
	 */
	public void analyzeElandFile (SequenceSet sequenceSet, File elandFile, boolean includeForward, boolean includeReverse, boolean includeSingleMismatch, int readExtension, ProgressDialog dialog) throws Exception {
		if (dialog != null) dialog.setCurrent("--> Parsing file: "+elandFile.getName(), null);
		fwdHits.clear();
		revHits.clear();
		//extract out the seqs
		seqName2seqLength = new HashMap<String, Integer>();
		Map<String, Sequence> seqName2seq = new HashMap<String, Sequence>();
		for (Sequence seq: AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(sequenceSet)){
			seqName2seqLength.put(seq.getName().toUpperCase(), seq.getLength());
			seqName2seq.put(seq.getName().toUpperCase(), seq);
		}

		BufferedReader in = null; 
		long startTime = System.currentTimeMillis();

		try {
			in = FileAndStringUtilities.getReader(elandFile);
			String line;
			Integer readLength = null;
			numLines = 0;
			numValidMatches = 0;
			while ((line=in.readLine())!=null){

				// Returning here still closes the reader in the finally block, but it leaves the
				// lists partly filled and skips the summary messages.
				if (cancelRequested) return;

				numLines++;
				if (numLines % 100000 == 0 && dialog != null) {
					dialog.setCurrent("    --> Parsing line "+NumberFormat.getInstance().format(numLines)+"...", null);
				}

				String[] fields = line.split("\\s");
				if (fields.length != 4){
					throw new IOException("Unexpected line format ("+fields.length+" fields): "+ line);
				}

				//check to see if the line starts with a numerical character
				if (!fields[2].matches("^\\d.*$")) continue;
				else{
					String[] counts = fields[2].split(":");
					int hitLength = fields[1].length();
					if (counts.length != 3) throw new IOException("Unexpected column 3 format: "+fields[2]);
					else{
						int numExactMatches = Integer.parseInt(counts[0]);
						int numSingleMismatches = Integer.parseInt(counts[1]);
						// The first counted line fixes readLength; differing later lengths are
						// only printed, and each line's own hitLength is still used for its
						// coordinates.
						if (readLength == null){
							readLength = hitLength;
						}else if (hitLength != readLength){
							System.out.println("SEQ LENGTH CHANGES: "+hitLength);
						}
						
						// With no exact match, the read is kept only if single mismatches are
						// allowed and at least one was reported.
						if (numExactMatches == 0){
							if (!includeSingleMismatch) continue;
							else if (numSingleMismatches == 0) continue;
						}
					}
					Hit validHit = null;
					String[] hits = fields[3].split(",");
					
					List<Hit> allHits = new ArrayList<Hit>();
					String currentSeqName = null;
					for (int i=0; i< hits.length; i++){
						
						String locString; 
						// An entry without a sequence prefix reuses the last prefixed name, e.g.
						// 'chr4.fa:100F36,200R36' gives two hits on CHR4.
						if (hits[i].contains(":")) {
							String[] tokens = hits[i].split(":");
							currentSeqName = tokens[0].split("\\.")[0].toUpperCase();
							locString = tokens[1];
						} else {
							//could be a - hit
							locString = hits[i];
						}
						if (!locString.equals("-")) {
							allHits.add(new Hit(currentSeqName, locString));
						}
					}
					
					validHit = getValidHit(allHits, includeSingleMismatch);
					if (validHit == null) continue; 
					
					//check this against the seqs
					Sequence seq = null;
					if (seqName2seq.containsKey(validHit.seqName) == false){
						throw new IOException("Sequence name '"+validHit.seqName+"' not found in Sequence Set.  " +
								"Note that MochiView extracts the sequence name from the letters (preceeding the first '.') prior to the ':' in column 4.  " +
								"For example, the sequence name for the entry 'chr4.fa:12415215F32' is chr4 (case-insensitive).");
					}
					seq = seqName2seq.get(validHit.seqName);
					int seqLength = seqName2seqLength.get(validHit.seqName);

					int lowCoordinate;
					int hiCoordinate;
					
					// Plus-strand spans run rightward: location 100, hit length 36 and extension
					// 100 give 100..235. Minus-strand locations are already the high end, so high
					// 235 gives low 100.
					if (validHit.isPlusStrand){
						lowCoordinate = validHit.location;
						hiCoordinate = (hitLength + readExtension) + lowCoordinate - 1;
					}
					else{
						hiCoordinate = validHit.location;
						lowCoordinate = hiCoordinate - hitLength - readExtension +1;
					}
					// Clamping to 1..seqLength keeps extended reads near either end on the
					// sequence.
					lowCoordinate = Math.max(1, lowCoordinate);
					hiCoordinate = Math.min(seqLength, hiCoordinate);
					if (hiCoordinate < 1){
						System.out.println(validHit.matchString+": "+seq+": "+seq.getLength());		
					}


					if (includeForward && validHit.isPlusStrand){
						numValidMatches++;
						fwdHits.add(new Location(lowCoordinate, hiCoordinate, true, seq));
					}
					else if (includeReverse && !validHit.isPlusStrand){
						numValidMatches++;
						revHits.add(new Location(lowCoordinate, hiCoordinate, false, seq));
					}

				}
			}
		}
		finally {
			if (in != null) in.close();
		}
		long stopTime = System.currentTimeMillis();
		if (dialog != null) dialog.setCurrent("  --> Finished reading file.", null);
		if (dialog != null) dialog.setCurrent("    --> Elapsed time: "+ MathUtils.round(((double)(stopTime-startTime)/60000), 2) +" minutes", null);
		if (dialog != null) dialog.setCurrent("    --> Found "+NumberFormat.getInstance().format(numValidMatches) + " valid matches in "+NumberFormat.getInstance().format(numLines)+" lines.", null);
	}

	
	/**
	 * Returns the single hit of the first nonempty tier: zero mismatches, then an exact run of at
	 * least 32 with under two mismatches, then exactly one mismatch. Two hits in one tier return
	 * null at once, without falling through to later tiers.
	 */
	public Hit getValidHit(List<Hit> hits, boolean allowSingleMismatch){
		//return the exact match, if there is exactly one
		Hit exactHit = null;
		for (Hit h: hits){
			if (h.isExactMatch()) {
				if (exactHit == null) exactHit =h;
				else return null; //multiple hits
			}
		}
		if (exactHit != null) return exactHit;
		
		//check for any hit having at least one matching 32 mers
		Hit exactFor32hit = null;
		for (Hit h: hits){
			// No hit here has zero mismatches, so this tier only admits one-mismatch hits whose
			// longest exact run is 32 or more.
			if (h.longestExactMatch >= 32 && h.numMismatches < 2) {
					if (exactFor32hit == null) exactFor32hit = h;
					else return null;
			}
		}
		if (exactFor32hit != null) return exactFor32hit; 
		
		//check for a single mismatch
		Hit singleMismatchHit = null;
		for (Hit h: hits){
			if (h.getNumMismatches() ==1 ) {
				if (singleMismatchHit == null) singleMismatchHit = h;
				else return null;
			}
		}
		return singleMismatchHit;
		
	}


	/**
	 * A token such as 63020047F0A24 gives a position, a strand letter, and then a match string of
	 * exact-run lengths with one letter per mismatch.
	 */
	private class Hit {
		String seqName;
		String matchString;
		boolean isPlusStrand;
		int location;
		int numMismatches;
		int longestExactMatch = 0;


		public Hit(String seqName, String locString){
			//63020047F0A24
			//or F0A24
			this.seqName = seqName;
			String[] locData = locString.split("[FR]");
			isPlusStrand = locString.contains("F");
			//63020047RN32
			matchString = locData[1];
			// Each non-digit counts as one mismatch, so 0A24 has 1.
			numMismatches = matchString.replaceAll("\\d", "").length();
			//get longest match
			int ttlLength = 0;
			for (String s: matchString.split("[^\\d]")){
				if (!s.isEmpty()){
					int val = Integer.parseInt(s);
					ttlLength += val;
					longestExactMatch = Math.max(val, longestExactMatch);
				}
			}
			// The aligned length is the exact runs plus the mismatches: 0+24+1 = 25 for 0A24.
			ttlLength += numMismatches;
			// Reverse hits are stored by their high end: 63020047R0A24 gives 63020047+25-1 =
			// 63020071.
			if (isPlusStrand) location = Integer.parseInt(locData[0]);
			else location = Integer.parseInt(locData[0])+ ttlLength - 1;

		}

		public String getSeqName() {
			return seqName;
		}

		public String getMatchString() {
			return matchString;
		}

		public boolean isPlusStrand() {
			return isPlusStrand;
		}

		public int getLocation() {
			return location;
		}
		
		public int getNumMismatches() {
			return numMismatches;
		}

		public int getLongestExactMatch() {
			return longestExactMatch;
		}
		
		public boolean isExactMatch(){
			return numMismatches ==0;
		}

	}

	/**
	 * Returns every zero-based bin touched by the 1-based range; low 1, high 250 and bin size 100
	 * give lowBin 0 and highBin 2, so {0, 1, 2}.
	 */
	public int[] getBins(int low, int high, int binSize){
		//coordinates are 1-based
		int lowBin = (low-1)/binSize;
		int highBin = (high-1)/binSize;
		int[] vals = new int[highBin - lowBin + 1];
		int index = 0;
		for (int i=lowBin; i<=highBin; i++){
			vals[index] = i;
			index++;
		}
		return vals;
	}

	@Override
	public void cancelRequested() {
		// The flag is never reset, so after a cancel every later parse returns at its first line.
		cancelRequested = true;

	}


}
