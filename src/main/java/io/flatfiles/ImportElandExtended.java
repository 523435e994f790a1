package io.flatfiles;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;
import gui.menus.workers.CancelRequester;

import io.database.BinProfile;
import io.database.DatabaseDAO;
import io.database.DatabaseLoader;
import io.database.DatabaseUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.util.MathUtils;

import belbefen.ProgressDialog;

import settings.StaticSettings;

import utilities.BGFreqCalculator;
import utilities.FileAndStringUtilities;

/**
 * Imports an ELAND extended file, counting the uniquely mapped reads per bin
 * on each strand, and writes the bins that pass a hit cutoff to the database
 * as locations with their hit counts.
 */
public class ImportElandExtended implements CancelListener {

	/** Map of sequenceNames-->sequenceLength */
	Map<String,Integer> seqName2seqLength = new HashMap<String,Integer>();

	/** Storage for discrete counts across the whole genome */
	Map<String,int[]> seqname2Fhits = new HashMap<String,int[]>();
	Map<String,int[]> seqname2Rhits = new HashMap<String,int[]>();
	
	/** Genome-wide histograms of the number of hits in bin and how many bins 
	 * had that many hits */
	int[] hitDist = null;
	int[] cumulHitDist = null;
	
	/** Used to stop execution of the task */
	boolean cancelRequested = false;

	int numLines = 0;
	int errorLines = 0;
	int numValidMatches = 0;
	long numBinHits = 0; // Number of bin count increments from valid reads
	int windowSize = 0; // Size of the bins to count hits in
	int maxNumHitsInAFwdBin = 0; 
	int maxNumHitsInARevBin = 0;

	/**
	 * Writes the bins that pass the cutoff to the database as locations with their hit counts,
	 * then stores the background base frequencies (calculated or supplied).
	 */
	public void importResultsToDatabaseUsingTempFileAndNullData(LocationSet locationSet, 
			DataSet dataSet, int binHitCutoff, int binWidth, double[] optionalPreCalcBGFreqs,
			CancelRequester task, ProgressDialog dialog) 
	throws SQLException {

		// TEMP FILE SETUP 
		File tempLocFile = StaticSettings.TEMP_ELANDLOC_FILE;
		File tempDataFile = StaticSettings.TEMP_ELANDDATA_FILE;
		if (tempLocFile.exists()) tempLocFile.delete();
		if (tempDataFile.exists()) tempDataFile.delete();
		
		// Write locations/hits to temp files
		dialog.setCurrent("--> Writing Locations to temp file for bulk " +
				"import (will take a while)...", null);
		List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(locationSet.getSequenceSet());
		Collections.sort(seqs, new Comparator<Sequence>() {
			@Override
			public int compare(Sequence o1, Sequence o2) {
				return o1.getName().compareTo(o2.getName());
			}});
		
		DatabaseUpdater du = DatabaseUpdater.getInstance();
		
		// If the background percentage data has not been supplied, collect it here while processing the sequence 
		NonContinuousLocation ncl = null;
		// The tracker exists only when frequencies must be calculated. writeToFileInOrder collects
		// regions only when it is non-null.
		if (optionalPreCalcBGFreqs == null) ncl = new NonContinuousLocation();
		BufferedWriter outLoc = null;
		BufferedWriter outData = null;
		try {
			outLoc = new BufferedWriter(new FileWriter(tempLocFile));
			outData = new BufferedWriter(new FileWriter(tempDataFile));
			int ttlLocs = 0;
			// ttlLocs is passed in as the offset for the data-row IDs, so sequences must be
			// written in the same order in which they are iterated.
			for (Sequence seq : seqs) {
				// Cancelling here returns before anything reaches the database.
				if (task!=null && task.isCancelRequested()) return;
				String key = seq.getName().toUpperCase();
				int[] fwd = seqname2Fhits.get(key);
				int[] rev = seqname2Rhits.get(key);
				ttlLocs += writeToFileInOrder(ttlLocs, locationSet, dataSet, seq, binHitCutoff,
						binWidth, fwd, rev, ncl, outLoc, outData);
				// The count arrays are released once written. Their keys stay in the maps with
				// null values.
				if (fwd != null) seqname2Fhits.put(key, null);
				if (rev != null) seqname2Rhits.put(key, null);
			}
			outLoc.close();
			outData.close();
			
			// Create the database tables from the tempFiles
			dialog.setCurrent("--> Writing " + NumberFormat.getInstance().format(ttlLocs) +
					" Locations to database (will take a while)...", null);
			// Locations are loaded and counted before the hit data that refers to their IDs.
			du.locations_ADD_FROM_FILE_AND_CREATE_INDEX(locationSet, tempLocFile);
			du.locationSet_SET_LOCATION_COUNT_AND_BUILD_SORT_TABLE(locationSet, ttlLocs);
			dialog.setCurrent("--> Writing hit count data to database (will take a while)...", null);
			du.data_ADD_FROM_FILE_AND_CREATE_INDEX(tempDataFile, dataSet);
		} catch (Exception e) {
			// Temp files are removed on any failure, and the error is rethrown as an SQLException.
			tempDataFile.delete();
			tempLocFile.delete();
			throw new SQLException(e);
		} finally {
			closeQuietly(outLoc);
			closeQuietly(outData);
			tempDataFile.delete();
			tempLocFile.delete();
		}
		tempDataFile.delete();
		tempLocFile.delete();
		
		if (optionalPreCalcBGFreqs == null) {
			// Calculate background frequencies from the imported locations
			BGFreqCalculator bgCalc = new BGFreqCalculator();
			bgCalc.addToBackgroundFrequencies(ncl);
			Double[] ACGT = bgCalc.getACGTfrequencies();
			// Slot 4 of the counts holds the non-ACGT bases.
			long numXbases = bgCalc.getACGTXcounts()[4];
	
			// Add the background frequencies to the database
			DatabaseUpdater.getInstance().locationSet_ADD_BG_FREQ(locationSet, ACGT[0], ACGT[1], ACGT[2], ACGT[3]);
			
			dialog.setCurrent("--> Background base Percentages: ", null);
			dialog.setCurrent("    --> A: " + MathUtils.round(ACGT[0]*100,1) + "%", null);
			dialog.setCurrent("    --> C: " + MathUtils.round(ACGT[1]*100,1) + "%", null);
			dialog.setCurrent("    --> G: " + MathUtils.round(ACGT[2]*100,1) + "%", null);
			dialog.setCurrent("    --> T: " + MathUtils.round(ACGT[3]*100,1) + "%", null);
			dialog.setCurrent("    --> Number of non-ACGT bases: " + numXbases, null);
		} else {
			dialog.setCurrent("--> Entered supplied background base percentages.", null);
			DatabaseUpdater.getInstance().locationSet_ADD_BG_FREQ(locationSet, 
					optionalPreCalcBGFreqs[0], optionalPreCalcBGFreqs[1], 
					optionalPreCalcBGFreqs[2], optionalPreCalcBGFreqs[3]);
		}
	}
	

	/**
	 * Reads an ELAND extended file and counts, per bin, the reads that map uniquely to
	 * each strand, then builds and reports the distribution of hits per bin.
	 */
	public void analyzeElandFile(
			SequenceSet sequenceSet,
			File elandFile, 
			boolean includeForward, 
			boolean includeReverse,
			boolean includeSingleMismatch,
			int windowSize, 
			int readExtension,
			ProgressDialog dialog) throws Exception {
		
		this.windowSize = windowSize;
		
		if (dialog != null) dialog.setCurrent("--> Parsing file: " + elandFile.getName(), null);

		
		// Making sure we have the sequence lengths
		seqName2seqLength = new HashMap<String,Integer>();
		seqname2Fhits = new HashMap<String,int[]>();
		seqname2Rhits = new HashMap<String,int[]>();
		for (Sequence seq : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(sequenceSet)) {
			seqName2seqLength.put(seq.getName().toUpperCase(), seq.getLength());
			// Ceiling division: a length of 1001 with windows of 200 gives 6 bins, the last one
			// partial.
			int numBins = seq.getLength() / windowSize;
			if (seq.getLength() % windowSize > 0) numBins++;
			
			// Make int arrays for bin hits
			if (includeForward)
				seqname2Fhits.put(seq.getName().toUpperCase(), new int[numBins]);
			if (includeReverse)
				seqname2Rhits.put(seq.getName().toUpperCase(), new int[numBins]);
		}
		
		// Read the file
		BufferedReader in = null;
		String line;
		long startTime = System.currentTimeMillis();
		try {
			in = FileAndStringUtilities.getReader(elandFile);
			Integer readLength = null;
			int seqLength = 0;
			numLines = 0;
			errorLines = 0;
			numValidMatches = 0;
			numBinHits = 0;
			while ((line = in.readLine())!=null) {
				// Cancelling stops the parse and returns before the histogram is built.
				if (cancelRequested) return;
				numLines++;
				if (numLines % 100000 == 0 && dialog != null)
					dialog.setCurrent("    --> Parsing line " + 
							NumberFormat.getInstance().format(numLines) + "...", null);
				// Every line must split into exactly four fields on single whitespace characters,
				// or the whole parse aborts.
				String[] fields = line.split("\\s");
				if (fields.length != 4)
					throw new IOException("Unexpected line format (" + fields.length + " fields): " + line);
				
				// Some lines are blank in the middle (the third and fourth fields)
				if (!fields[2].matches("^\\d.*$")) continue;
				String counts[] = fields[2].split(":");
				if (counts.length != 3) 
					throw new IOException("Unexpected column 3 format: " + fields[2]);
				int numExactMatches = Integer.parseInt(counts[0]);
				int numSingleMismatches = Integer.parseInt(counts[1]);
				
				// Report reads whose length differs from the first read
				int hitLength = fields[1].length();
				// The first counted read sets the reference length. A change in length is only
				// printed, and each read still extends from its own length.
				if (readLength==null) readLength = hitLength;
				if (hitLength != readLength) System.out.println("SEQ LENGTH CHANGES: " + hitLength);
				
				// A read is skipped when it has no exact match and single mismatches are either
				// excluded or absent.
				if (numExactMatches == 0 && (!includeSingleMismatch || numSingleMismatches == 0)) 
					continue;
				
				
				// Collect all hits listed for this read
				Hit validHit = null;
				List<Hit> allHits = new ArrayList<Hit>();
				String currentSeqName = null;
				// A hit entry without ":" reuses the sequence name from the last entry that had
				// one. Entries equal to "-" are dropped. The name is the text before the first
				// '.', upper-cased, so "chr4.fa:12415215F32" becomes CHR4.
				String hits[] = fields[3].split(",");
				for (int i=0; i<hits.length; i++) {
					String locString;
					if (hits[i].contains(":")) {
						String tokens[] = hits[i].split(":");
						currentSeqName = tokens[0].split("\\.")[0].toUpperCase();
						locString = tokens[1];
					} else locString = hits[i];
					if (!locString.equals("-"))
						allHits.add(new Hit(currentSeqName,locString));
				}
				
				// Check to see if these hits should be added to the data
				validHit = getValidHit(allHits,includeSingleMismatch);
				if (validHit == null) continue; 
	
				// Get the sequence length
				if (!seqName2seqLength.containsKey(validHit.seqName))
					throw new IOException("Sequence name '" + validHit.seqName + "' not found in Sequence Set.  " +
							"Note that MochiView extracts the sequence name from the letters (preceeding the first '.') " +
							"prior to the ':' in column 4.  For example, the sequence name for the entry " +
							"'chr4.fa:12415215F32' is chr4 (case-insensitive).");
				seqLength = seqName2seqLength.get(validHit.seqName);
				
				// Handle read extension
				int lowCoordinate, hiCoordinate;
				// Plus-strand hits are anchored at their low end and minus-strand hits at their
				// high end, and each read is extended away from the anchor. With location 100,
				// read length 36 and extension 200, a plus hit covers 100 to 335, and a minus hit
				// covers -135 to 100, which is clamped to 1 to 100.
				if (validHit.isPlusStrand) {
					lowCoordinate = validHit.location;
					hiCoordinate = hitLength + readExtension + lowCoordinate - 1;
				}
				else {
					hiCoordinate = validHit.location;
					lowCoordinate = hiCoordinate - hitLength - readExtension + 1;
				}
				// Clamping keeps every bin index within the count arrays, because numBins was
				// sized from the sequence length.
				lowCoordinate = Math.max(1,lowCoordinate);
				hiCoordinate = Math.min(seqLength, hiCoordinate);
				int[] bins = getBins(lowCoordinate, hiCoordinate, windowSize);
	
				// Add to the count for every window that contains this read
				if (includeForward && validHit.isPlusStrand) {
					numValidMatches++;
					for (int i=0; i<bins.length; i++) {
						numBinHits++;
						// The forward map only holds arrays when includeForward is set, which the
						// enclosing condition guarantees.
						seqname2Fhits.get(validHit.getSeqName())[bins[i]]++;
					}
				} else if (includeReverse && !validHit.isPlusStrand) {
					numValidMatches++;
					for (int i=0; i<bins.length; i++) {
						numBinHits++;
						seqname2Rhits.get(validHit.getSeqName())[bins[i]]++;
					}
				}
			} // end of while
		} 
		finally { 
			if (in != null) in.close(); 
		}
		long stopTime = System.currentTimeMillis();
		
		// Time and errors
		if (dialog != null) 
			dialog.setCurrent("  --> Finished reading file.", null);
		
		if (dialog != null) 
			dialog.setCurrent("    --> Elapsed time: " + 
					MathUtils.round(((stopTime-startTime) / 60000.0),2) + " minutes", 
					null);
		
		if (dialog != null) 
			dialog.setCurrent("    --> Found " + 
					NumberFormat.getInstance().format(numValidMatches) + " valid matches in " + 
					NumberFormat.getInstance().format(numLines) + " lines.", null);
		
		if (dialog != null) dialog.setCurrent("--> Analyzing hit distribution...", null);
		
		// Make a histogram of all the bin count hits
		int maxNumHitsToCalculate = 100;
		hitDist = new int[maxNumHitsToCalculate]; // histogram of the number of bins with various number of hits (intervals)
		for (String sn : seqname2Fhits.keySet()) {
			int[] bins = seqname2Fhits.get(sn);
			for (int i=0; i<bins.length; i++) {
				if (bins[i]==0) continue;
				if (maxNumHitsInAFwdBin < bins[i]) maxNumHitsInAFwdBin = bins[i];
				
				// Counts of 100 or more all go into the last slot, and empty bins are never
				// counted. Forward and reverse bins share one histogram.
				int hitIndex = Math.min(maxNumHitsToCalculate, bins[i]);
				hitIndex -= 1; // translate to array index
				hitDist[hitIndex]++;
			}
		}
		for (String sn : seqname2Rhits.keySet()) {
			int[] bins = seqname2Rhits.get(sn);
			for (int i=0; i<bins.length; i++) {
				if (bins[i]==0) continue;
				if (maxNumHitsInARevBin < bins[i]) maxNumHitsInARevBin = bins[i];
				
				int hitIndex = Math.min(maxNumHitsToCalculate, bins[i]);
				hitIndex -= 1;  // translate to array index
				hitDist[hitIndex]++;
			}
		}
		
		// cumulHitDist[i] is the number of bins with at least i+1 hits, so cumulHitDist[0] is the
		// number of non-empty bins.
		cumulHitDist = new int[hitDist.length];
		for (int i=0; i<cumulHitDist.length; i++) {
			int numHits = 0;
			for (int j=hitDist.length-1; j>=i; j--) {
				numHits += hitDist[j];
			}
			cumulHitDist[i] = numHits;
		}
		
		// Display the histogram
		int displayMax = 10;
		if (dialog != null) {
			String prefix, value, cumulValue;
			int numHits, numCumulHits;
			double percent;
			for (int i=0; i<displayMax; i++) {
				if (i==0) prefix = "1 hit"; 
				else if (i==(displayMax-1)) prefix = (i+1) + "+ hits"; 
				else prefix = (i+1) + " hits";
				numHits = hitDist[i]; 
				numCumulHits = cumulHitDist[i];
				// The last displayed row folds in every bin with 10 or more hits.
				if (i == (displayMax-1) && displayMax < maxNumHitsToCalculate) {
					for (int j=i+1; j<maxNumHitsToCalculate; j++)
						numHits += hitDist[j];
				}
				// When no bin has a hit, the divisor is 0 and the double division yields NaN.
				percent = (((double)numHits)/cumulHitDist[0])*100;
				value = "[" + MathUtils.round(percent,2) + "%]";
				cumulValue = NumberFormat.getInstance().format(numCumulHits);
				dialog.setCurrent("    --> " + value + " " + prefix + ":\t" + 
						NumberFormat.getInstance().format(numHits) + " bins" + 
						" (" + cumulValue + " cumulative)", null);
			}
		}
		if (dialog != null) {
			if (includeForward) 
				dialog.setCurrent("  --> Max number of hits in a bin (plus strand): " + maxNumHitsInAFwdBin, null);
			if (includeReverse)
				dialog.setCurrent("  --> Max number of hits in a bin (minus strand): " + maxNumHitsInARevBin, null);
		}
	}
	
	/** Returns the smallest hit cutoff for which the number of bins at or above it is at most maxSize,
	 * or null if there is none. */
	public Integer getMinHitCutoffToReduceLocationsToSize(int maxSize) {
		// This needs analyzeElandFile to have run first. For example, with cumulHitDist {5000,
		// 1200, 300, ...} and maxSize 1000 it returns 3. It returns null when even the 100+ slot
		// holds more than maxSize bins.
		for (int i=0; i<cumulHitDist.length; i++)
			if (cumulHitDist[i]<=maxSize) return i+1; // convert from array index to count value
		return null;
	}
	
	private static void closeQuietly(BufferedWriter w) {
		if (w == null) return;
		try {
			w.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/** Returns the largest hit cutoff that still leaves a location to import. */
	public Integer getMaxHitCutoffThatStillGivesALocationToImport() {
		return Math.max(maxNumHitsInAFwdBin, maxNumHitsInARevBin);
	}

	/** Returns one and only one valid hit or null. */
	public Hit getValidHit(List<Hit> hits, boolean allowSingleMismatch) {
		// Prefer perfect hits but disqualify repeated ones
		Hit exactHit = null;
		// Each tier returns null as soon as a second candidate appears, so a repeated hit in an
		// earlier tier rejects the read even when a later tier has a unique hit.
		for (Hit h : hits) 
			if (h.isExactMatch()) {
				if (exactHit != null) return null;
				exactHit = h;
			}
		if (exactHit != null) return exactHit;
		
		// Next accept a hit with at most one mismatch and an exact stretch of at least 32
		Hit exactFor32hit = null;
		// No exact hit is left at this point, so this tier in effect picks one-mismatch hits that
		// keep an exact stretch of at least 32.
		for (Hit h : hits)
			if (h.longestExactMatch >= 32 && h.numMismatches<2) {
				if (exactFor32hit != null) return null;
				exactFor32hit = h;
			}
		if (exactFor32hit != null) return exactFor32hit;
		
		// Otherwise accept a single unique single-mismatch hit
		Hit singleMismatchHit = null;
		for (Hit h : hits)
			if (h.getNumMismatches()==1) {
				if (singleMismatchHit != null) return null;
				singleMismatchHit = h;
			}
		
		return singleMismatchHit;
	}
	
	/** Represents the matching information for a single alignment of a read. */
	private class Hit {
		String seqName;
		String matchString;
		boolean isPlusStrand;
		int location;
		int numMismatches;
		int longestExactMatch = 0;
		
		public Hit(String seqName, String locString) {
			this.seqName = seqName;
			// A location string such as "12415215F15A16" gives location 12415215 on the plus
			// strand with match string "15A16". Each non-digit in the match string counts as one
			// mismatch, so this hit has 1 mismatch and a longest exact stretch of 16.
			String[] locData = locString.split("[FR]");
			location = Integer.parseInt(locData[0]);
			isPlusStrand = locString.contains("F");
			matchString = locData[1];
			numMismatches = matchString.replaceAll("\\d","").length();
			for (String s : matchString.split("[^\\d]")) 
				if (!s.isEmpty())
					longestExactMatch = Math.max(Integer.parseInt(s),longestExactMatch);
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
		/** The position reported for the hit.*/
		public int getLocation() {
			return location;
		}
		public int getNumMismatches() {
			return numMismatches;
		}
		
		/** Length of the longest exact match in the matchString. */
		public int getLongestExactMatch() {
			return longestExactMatch;
		}
		
		public boolean isExactMatch() {
			return numMismatches == 0;
		}
	}
	
	public int[] getBins(int low, int high, int binSize) {
		// Coordinates are 1-based and inclusive, while bin indices are 0-based. With binSize 200,
		// position 1 to 200 is bin 0 and 201 is bin 1, so low 150 and high 450 give bins {0, 1,
		// 2}.
		int lowBin = (low-1)/binSize;
		int highBin = (high-1)/binSize;
		int[] vals = new int[highBin-lowBin+1];
		int index = 0;
		for (int i=lowBin; i<=highBin; i++) {
			vals[index] = i;
			index++;
		}
		return vals;
	}

	public int writeToFileInOrder(int locationsAddedSoFar, LocationSet locationSet, 
			DataSet dataSet, Sequence seq, int cutoff, int binWidth, int[] fwdBinsWithCounts, 
			int[] revBinsWithCounts, NonContinuousLocation locTracker,
			BufferedWriter outLoc, BufferedWriter outData) throws IOException {
		
		Map<Sequence, BinProfile> seq2binner = BinProfile.getSeq2Binner(locationSet.getSequenceSet());
		
		String constant = ","+seq.getUNIQUE_ID()+",";
		int hitCount = 0;
		// At least one of the two arrays must be non-null. Both have the same length because they
		// were sized from the same sequence.
		int numBins = (fwdBinsWithCounts!=null) ? fwdBinsWithCounts.length : revBinsWithCounts.length;
		List<Location> tempLocs = new ArrayList<Location>();
		
		for (int i=0; i<numBins; i++){
			// With binWidth 200, bin 2 spans 401 to 600. On a sequence of length 550 it is cut to
			// 401 to 550.
			int minX = i*binWidth+1; 
			int maxX = Math.min(seq.getLength(),(i+1)*binWidth);
			boolean addedPlus = false;

			if (fwdBinsWithCounts!=null && fwdBinsWithCounts[i]>=cutoff){
				hitCount++;
				StringBuilder sb = new StringBuilder();
				sb.append(minX);
				sb.append(",");
				sb.append(maxX);
				sb.append(",");
				sb.append(DatabaseDAO.PLUS);
				sb.append(constant);
				sb.append(seq2binner.get(seq).getBin(minX, maxX));
				outLoc.write(sb.toString());
				outLoc.newLine();
				// Data rows carry a running 1-based ID across all sequences, continuing from
				// locationsAddedSoFar. This keeps them aligned with the location rows, which are
				// written in the same order, plus strand before minus strand within a bin.
				outData.write((locationsAddedSoFar+hitCount) +","+fwdBinsWithCounts[i]);
				outData.newLine();
				if (locTracker != null) {
					tempLocs.add(new Location(minX, maxX, true, seq));
					addedPlus = true;
				}
			}
			if (revBinsWithCounts!=null && revBinsWithCounts[i]>=cutoff){
				hitCount++;
				StringBuilder sb = new StringBuilder();
				sb.append(minX);
				sb.append(",");
				sb.append(maxX);
				sb.append(",");
				sb.append(DatabaseDAO.MINUS);
				sb.append(constant);
				sb.append(seq2binner.get(seq).getBin(minX, maxX));
				outLoc.write(sb.toString());
				outLoc.newLine();
				outData.write((locationsAddedSoFar+hitCount) +","+revBinsWithCounts[i]);
				outData.newLine();
				// Each bin region enters the background tracker only once, in plus orientation, so
				// a bin passing on both strands does not count its bases twice.
				if (locTracker != null && !addedPlus){
					tempLocs.add(new Location(minX, maxX, true, seq));
					if (tempLocs.size()>100000){
						locTracker.addLocations(seq, tempLocs);
						tempLocs.clear();
					}
				}
			}
			// Flush collected locations in batches
			if (locTracker != null && tempLocs.size()>100000){
				locTracker.addLocations(seq, tempLocs);
				tempLocs.clear();
			}
		}
		// The final partial batch is handed over here.
		if (locTracker != null && tempLocs.size()>0) {
			locTracker.addLocations(seq, tempLocs);
			tempLocs.clear();
		}
		
		return hitCount;
	}
	
	public int writeToFile(int currentIndex, Location[] locsToPopulate,
			LocationSet locationSet, DataSet dataSet, Sequence seq,
			boolean isPlusStrand, int cutoff, int binWidth, int[] binsWithCounts, 
			NonContinuousLocation locTracker, BufferedWriter outLoc, 
			BufferedWriter outData) throws IOException {
		
		Map<Sequence, BinProfile> seq2binner = BinProfile.getSeq2Binner(locationSet.getSequenceSet());
		
		String constant = ","+seq.getUNIQUE_ID()+",";
		int hitCount = 0;
		List<Location> tempLocs = new ArrayList<Location>();
		short strand = (isPlusStrand) ? DatabaseDAO.PLUS : DatabaseDAO.MINUS;
		
		for (int i=0; i<binsWithCounts.length; i++){
			if (binsWithCounts[i]>=cutoff){
				hitCount++;
				int minX = i*binWidth+1; 
				int maxX = Math.min(seq.getLength(),(i+1)*binWidth);
				
				StringBuilder sb = new StringBuilder();
				sb.append(minX);
				sb.append(",");
				sb.append(maxX);
				sb.append(",");
				sb.append(strand);
				sb.append(constant);
				sb.append(seq2binner.get(seq).getBin(minX, maxX));
				outLoc.write(sb.toString());
				outLoc.newLine();
				// Unlike writeToFileInOrder, these data rows carry only the count, with no row ID.
				outData.write(""+binsWithCounts[i]);
				outData.newLine();
				// locsToPopulate must have room from currentIndex up to currentIndex plus the
				// number of passing bins, minus one.
				locsToPopulate[currentIndex+hitCount-1] = new Location(minX, maxX, isPlusStrand, seq);
				if (locTracker != null){
					tempLocs.add(locsToPopulate[currentIndex+hitCount-1]);
					if (tempLocs.size()>100000){
						locTracker.addLocations(seq, tempLocs);
						tempLocs.clear();
					}
				}
				
			}
			
		}
		
		// Makes sure we get every location
		if (locTracker != null && tempLocs.size()>0) {
			locTracker.addLocations(seq, tempLocs);
			tempLocs.clear();
		}
		
		return hitCount;
	}
	
	/** USED IN TESTING */
	public static void main(String[] args) {
		try {
			DatabaseLoader.initializeDatabase(true);
			SequenceSet humon = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("Hu Mon Genome");
			
			ImportElandExtended iee = new ImportElandExtended();
			iee.analyzeElandFile(
					humon, 
					new File(StaticSettings.BASE_PATH + 
					"\\NOT_FOR_BUILD\\HUMAN GENE DATA\\U2osGR_eland_extended.txt"), 
					true,
					true,
					true,
					200,
					200,
					null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelRequested() {
		// The parse loop checks this flag once per line.
		cancelRequested = true;
	}
}
