/*
 * Turns located entries into a comma-separated temp file, one line per distinct location, and
 * stores the ACGT background frequencies for the location set. getLocationsAndWriteToTempFile
 * reads the locations and records truncation counts and the annotation and group headers. It then
 * calls writeLocationsToTempFile, which depends on isGrouped having been set first. Grouped
 * locations are given their group's overall min and max, and these are appended to their lines.
 * The static getLocationIDsFromGeneNames separately maps each line's gene name to a location ID.
 */
package io.flatfiles;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.enums.ImportFileType;
import annotations.location.GroupedLocation;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.BinProfile;
import io.database.DatabaseDAO;
import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import settings.StaticSettings;

import utilities.BGFreqCalculator;
import utilities.FileAndStringUtilities;

public class ParseLocationsUsingTempFile {
	
	private Double[] ACGT;
	private long numXbases = 0;
	/**
	 * Stay at -1 until writeLocationsToTempFile finishes; an empty input returns early and leaves
	 * them at -1.
	 */
	int numLocations = -1;
	int numDuplicates = -1;
	
	private int numTruncatedLocationsUpstream = 0;
	private int numTruncatedLocationsDownstream = 0;
	
	private boolean annotated = false;
	private boolean isGrouped = false;
	private int numDifferentGroups = 0;

	public long getNumXbases() {
		return numXbases;
	}
	
	/**
	 * Returns one ID per non-blank line in file order. A gene name with no match gives -1 when
	 * allowed and throws otherwise.
	 */
	public static int[] getLocationIDsFromGeneNames(File sourceFile, LocationSet locationSet, int numValidLinesNotIncludingHeader, boolean allowIDofNegativeOneIfNoMatch) throws Exception {
		int[] locIDs = new int[numValidLinesNotIncludingHeader];
		BufferedReader in = null;
		try {
			in = FileAndStringUtilities.getReader(sourceFile);
			String header = in.readLine();
			if (header == null) throw new IOException("File is empty: " + sourceFile.toString());
			
			String[] headerFields = header.split("\\t");
			Map<String,Integer> h2i = new HashMap<String, Integer>();
			for (int i = 0; i < headerFields.length; i++) {
				// Header names are upper-cased, so the column lookup ignores case.
				h2i.put(headerFields[i].toUpperCase(), i);
			}
			
			int minRequiredIndex = -1;
			
			if (!h2i.containsKey(StaticSettings.HEADER_GENE)) throw new IOException("Missing required header field (" + StaticSettings.HEADER_GENE + ") in file: " + sourceFile.toString());
			Integer indexGene = h2i.get(StaticSettings.HEADER_GENE);
			minRequiredIndex = indexGene > minRequiredIndex ? indexGene : minRequiredIndex;
			
			String line;
			int locationCount = 0;
			

			while ((line = in.readLine()) != null) {
				// Blank lines are neither counted nor given an ID, so each locIDs slot follows the
				// non-blank lines.
				if (line.trim().isEmpty()) {
					continue;
				}
				locationCount++;
				
				String[] tokens = line.split("\\t");
				if (tokens.length <= minRequiredIndex) {
					throw new IOException("Invalid line... does not contain enough data fields: " + line);
				}

				String geneName = tokens[h2i.get("GENE")].trim();
				Location loc = DatabaseFetcher.getInstance().geneAnno_GET_IF_SINGLE(locationSet, geneName);
				
				// A null from geneAnno_GET_IF_SINGLE is treated as no unique match.
				if (loc == null && allowIDofNegativeOneIfNoMatch == false) {
					throw new IOException("Gene name did not give a unique match: " + geneName);
				} else if (loc == null) {
					locIDs[locationCount-1] = -1;
				} else {
					locIDs[locationCount-1] = loc.getUNIQUE_ID();
				}

				
			}
			
		} finally {
			if (in != null) in.close();
		}
		
		return locIDs;
	}

	
	public void getLocationsAndWriteToTempFile(File sourceFile, File tempOutputFile , int numValidLinesNotIncludingHeader, LocationSet locationSet, ImportFileType fileType, double[] optionalBGfrequencies) throws Exception {
	
		LocationAndAnnoReader reader = new LocationAndAnnoReader();
		Location[] locations = reader.getLocationsFromFile(locationSet, sourceFile, numValidLinesNotIncludingHeader, fileType);
		
		numTruncatedLocationsUpstream = reader.getNumTruncatedLocationsUpstream();
		numTruncatedLocationsDownstream = reader.getNumTruncatedLocationsDownstream();
		
		annotated = reader.hasAnnotationHeader;
		isGrouped = reader.hasGroupedHeader;
		
		writeLocationsToTempFile(locations, tempOutputFile, locationSet, optionalBGfrequencies);
		
		
	}

	
	/**
	 * Sorts the caller's array in place, so the caller sees it reordered. It fills numLocations,
	 * numDuplicates and ACGT. An empty array returns before any file is opened or frequency is
	 * stored.
	 */
	public void writeLocationsToTempFile(Location[] locationsThatWillGetSorted, File tempOutputFile, LocationSet locationSet, double[] optionalBGfrequencies) throws Exception {
		if (locationsThatWillGetSorted.length == 0) {
			return;
		}
		
		BufferedWriter out = null;

		try {
			out = new BufferedWriter(new FileWriter(tempOutputFile));
			
			
			int numLocations = 0;
			int numDuplicates = 0;
			
			// Sorts by group, then sweeps each run to find its span. For example, group 7 holding
			// 100..200 and 150..400 gives both members group start 100 and group end 400.
			if (isGrouped) {
				
				Arrays.sort(locationsThatWillGetSorted, new Comparator<Location>() {
					public int compare(Location o1, Location o2) {
						int g1 = ((GroupedLocation) o1).getGroup();
						int g2 = ((GroupedLocation) o2).getGroup();
						
						if (g1 < g2) return -1;
						if (g1 > g2) return 1;
						return 0;
					}
				});
				
				GroupedLocation firstLoc = (GroupedLocation) locationsThatWillGetSorted[0];
				int currentGroup = firstLoc.getGroup();
				Sequence currentSeq = locationsThatWillGetSorted[0].getSequence();
				numDifferentGroups++;
				
				int currentGroupStartIndex = 0;
				int currentMin = firstLoc.getMin();
				int currentMax = firstLoc.getMax();
				
				
				for (int i = 1; i < locationsThatWillGetSorted.length; i++) {
					GroupedLocation loc = (GroupedLocation) locationsThatWillGetSorted[i];
					int group = loc.getGroup();
					if (group != currentGroup) {
						// When the group changes, the finished span is written to every member
						// from currentGroupStartIndex up to i-1.
						for (int j = currentGroupStartIndex; j < i; j++) {
							((GroupedLocation) locationsThatWillGetSorted[j]).setGroupStartEnd(currentMin, currentMax);
						}
						
						numDifferentGroups++;
						currentGroup = group;
						currentSeq = loc.getSequence();
						currentGroupStartIndex = i;
						
						currentMin = loc.getMin();
						currentMax = loc.getMax();
					
					} else {
						
						// Sequences are compared by reference, so members must share the same
						// Sequence object.
						if (currentSeq != loc.getSequence()) {
							throw new IOException("Two Locations in the same group are on different Sequences (" + locationsThatWillGetSorted[i-1] + " and " + locationsThatWillGetSorted[i] + ")");
						}
						
						if (loc.getMin() < currentMin) {
							currentMin = loc.getMin();
						}
						if (loc.getMax() > currentMax) {
							currentMax = loc.getMax();
						}
						
						// The final group is closed here because no later group change will close
						// it.
						if (i == locationsThatWillGetSorted.length-1) {
							for (int j = currentGroupStartIndex; j < i+1; j++) {
								((GroupedLocation) locationsThatWillGetSorted[j]).setGroupStartEnd(currentMin, currentMax);
							}
						}
					}
				}
			}
			
			
			Map<Sequence,BinProfile> seq2binner = BinProfile.getSeq2Binner(locationSet.getSequenceSet());
			
			// sort
			Arrays.sort(locationsThatWillGetSorted);
			
			String comma = ",";
			for (int i = 0; i < locationsThatWillGetSorted.length; i++) {
				
				// check for duplicate
				if (i != 0 && locationsThatWillGetSorted[i-1].sameAs(locationsThatWillGetSorted[i])) {
					numDuplicates++;
					
					if (isGrouped) {
						if (((GroupedLocation) locationsThatWillGetSorted[i-1]).getGroup() != ((GroupedLocation) locationsThatWillGetSorted[i]).getGroup()) {
							throw new IOException("Two identical Locations were assigned to different groups (" + locationsThatWillGetSorted[i] + ")");
						}
					}
					
					continue;
				}
				
				numLocations++;
				
				StringBuilder sb = new StringBuilder();
				Location loc = locationsThatWillGetSorted[i];
				
				short strand = loc.isPlusStrand() ? DatabaseDAO.PLUS : DatabaseDAO.MINUS;
				
				sb.append(loc.getMin());
				sb.append(comma);
				sb.append(loc.getMax());
				sb.append(comma);
				sb.append(strand);
				sb.append(comma);
				
				sb.append(loc.getSequence().getUNIQUE_ID());
				sb.append(comma);
				// Each line reads min,max,strand,sequenceID,bin, followed by
				// group,groupStart,groupEnd when grouped. The bin comes from that sequence's
				// BinProfile.
				sb.append(seq2binner.get(loc.getSequence()).getBin(loc));
				
				if (isGrouped) {
					sb.append(comma);
					sb.append(((GroupedLocation) loc).getGroup());
					sb.append(comma);
					sb.append(((GroupedLocation) loc).getGroupStart());
					sb.append(comma);
					sb.append(((GroupedLocation) loc).getGroupEnd());
				}
				
				sb.append("\n");

				out.write(sb.toString());
			}
			
			
			// Without supplied frequencies, they are computed over every sorted location,
			// duplicates included, and numXbases takes element 4 of getACGTXcounts. Otherwise the
			// first four supplied values are copied and numXbases is left unchanged.
			if (optionalBGfrequencies  == null) {
				BGFreqCalculator bgCalc = new BGFreqCalculator();
				
				bgCalc.addToBackgroundFrequencies(new NonContinuousLocation(locationsThatWillGetSorted));
				ACGT = bgCalc.getACGTfrequencies();
				numXbases = bgCalc.getACGTXcounts()[4];
				
				
			} else {
				ACGT = new Double[4];
				ACGT[0] = optionalBGfrequencies[0];
				ACGT[1] = optionalBGfrequencies[1];
				ACGT[2] = optionalBGfrequencies[2];
				ACGT[3] = optionalBGfrequencies[3];
			}
			
			DatabaseUpdater.getInstance().locationSet_ADD_BG_FREQ(locationSet, ACGT[0], ACGT[1], ACGT[2], ACGT[3]);
			
			
			// Set only when the whole write succeeds; an exception leaves the earlier values in
			// place.
			this.numLocations = numLocations;
			this.numDuplicates = numDuplicates;
			
		} finally {
			if (out != null) out.close();
		}
	}
	
	public Double[] getACGT() {
		return ACGT;
	}
	
	public int getNumDuplicates() {
		return numDuplicates;
	}
	
	public int getNumLocations() {
		return numLocations;
	}
	
	public int getNumDifferentGroups() {
		return numDifferentGroups;
	}
	
	public boolean isAnnotated() {
		return annotated;
	}

	public int getNumTruncatedLocationsUpstream() {
		return numTruncatedLocationsUpstream;
	}
	
	public int getNumTruncatedLocationsDownstream() {
		return numTruncatedLocationsDownstream;
	}
	
	public boolean hasTruncatedLocations() {
		return numTruncatedLocationsUpstream > 0 || numTruncatedLocationsDownstream > 0;
	}

}
