/*
 * Reads a tab-delimited gene annotation file into one row per isoform, checks each row's
 * coordinates, then groups the rows by location ID and writes genes with their isoforms to the
 * database. writeGeneAnnotationStraightToDB first resolves a location ID for every valid line
 * through LocationAndAnnoReader and DatabaseFetcher. It then re-reads the file so that the n-th
 * line that is not skipped pairs with the n-th ID. writeAnnosToDB sorts the rows so that each
 * location's isoforms sit together, checks them in one DataIterator pass, and builds and writes
 * batches in a second pass. The counters and nonUniqueFeatureNames keep adding up across calls on
 * the same instance.
 */
package io.flatfiles;

import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationOverlapCriterion;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.FileParseUtilities;

public class ParseGenesAndIsoforms {
	
	/**
	 * Running totals, incremented only in the second pass of writeAnnosToDB; this class never
	 * resets them.
	 */
	int numIsoforms = 0;
	int numGenes = 0;
	int numExons = 0;
	
	/**
	 * Holds feature names found at more than one location ID; getNonUniqueFeatureNames returns
	 * them sorted.
	 */
	Set<String> nonUniqueFeatureNames = new TreeSet<String>();

	/**
	 * Nothing is written unless every line passes, because writeAnnosToDB runs only after the
	 * loop. It throws on an empty file, on a line count other than
	 * numValidLinesNotIncludingHeader, or on any failed name, exon-count or containment check.
	 */
	public void writeGeneAnnotationStraightToDB(int numValidLinesNotIncludingHeader, LocationSet locationSet, File sourceFile, boolean isAnnoUpdate) throws Exception {
		
		LocationAndAnnoReader reader = new LocationAndAnnoReader();
		Location[] locations = reader.getLocationsFromFile(locationSet, sourceFile, numValidLinesNotIncludingHeader, ImportFileType.GeneAnnotation);
		// Row i takes locIDs[i]. This pairing holds only if the loop below skips exactly the lines
		// that the reader skipped.
		int[] locIDs = DatabaseFetcher.getInstance().location_FIND_UNIQUE_IDs_DONT_USE_ARRAY_AGAIN(locationSet, locations);
		locations = null;
		
		BufferedReader in = null;
		
		Object[][] data = new Object[numValidLinesNotIncludingHeader][9];
		/** The array's data is:
		 * [0] - Integer LOCATION_ID
		 * [1] - String FEATURE_NAME
		 * [2] - String GENE_NAME
		 * [3] - String ALIASES
		 * [4] - String DESCRIPTION
		 * [5] - Location LOC_WITHOUT_ID
		 * [6] - Location TXN_LOCATION
		 * [7] - Location CDS_LOCATION_OPTIONAL
		 * [8] - Location[] EXON_LOCATIONS
		 * [9] - Boolean IS_PRIMARY
		 * [10] - String ISOFORM_NAME
		 */
		try {
			in = FileAndStringUtilities.getReader(sourceFile);
			
			String header = in.readLine();
			if (header == null) throw new IOException("File is empty: " + sourceFile.toString());
			
			FileParseUtilities parser = new FileParseUtilities(sourceFile, locationSet, ImportFileType.GeneAnnotation);
			int index = -1;
			
			String line;
			while ((line = in.readLine()) != null) {
				String[] tokens = line.split("\\t");
				if (parser.skipLine(tokens)) continue;
				
				// Counts only lines that passed skipLine, so it starts at -1 and is 0 for the
				// first data row.
				index++;
				
				String FEATURE_NAME = clean(parser.getEntryIfAvailable(tokens, "FEATURE_NAME"));
				String GENE_NAME = clean(parser.getEntryIfAvailable(tokens, "GENE_NAME"));
				String ALIASES = clean(parser.getEntryIfAvailable(tokens, "ALIASES"));
				String DESCRIPTION = clean(parser.getEntryIfAvailable(tokens, "DESCRIPTION"));
				int TXN_START = parser.getMandatoryIntegerEntry(tokens, "TXN_START");
				int TXN_END = parser.getMandatoryIntegerEntry(tokens, "TXN_END");
				
				int EXON_COUNT = parser.getMandatoryIntegerEntry(tokens, "EXON_COUNT");
				int[] EXON_STARTS = parser.getMandatoryPipeDelimitedIntegerEntry(tokens, "EXON_STARTS");
				int[] EXON_ENDS = parser.getMandatoryPipeDelimitedIntegerEntry(tokens, "EXON_ENDS");
				
				String ISOFORM_NAME = clean(parser.getEntryIfAvailable(tokens, "ISOFORM_NAME"));
				Integer CDS_START = parser.getOptionalIntegerEntry(tokens, "CDS_START");
				Integer CDS_END = parser.getOptionalIntegerEntry(tokens, "CDS_END");
				
				// fail silently and default to false if the entry can't be found
				boolean IS_PRIMARY = parser.getEntryIfAvailable(tokens, "IS_PRIMARY").equalsIgnoreCase("y");
				
				// The feature name is mandatory, and one that is too long is rejected. Gene name,
				// description and isoform name are only shortened by truncate.
				if (FEATURE_NAME.isEmpty()) throw new IOException("One or more entries contain no feature name.");
				if (FEATURE_NAME.length() > StaticSettings.MAX_NAME_SIZE) {
					throw new IOException("Feature name exceeds maximum length (" + StaticSettings.MAX_NAME_SIZE + "): " + FEATURE_NAME);
				}
				if (GENE_NAME.length() > StaticSettings.MAX_NAME_SIZE) {
					GENE_NAME = truncate(GENE_NAME, StaticSettings.MAX_NAME_SIZE);
				}
				if (DESCRIPTION.length() > StaticSettings.MAX_DESC_SIZE) {
					DESCRIPTION = truncate(DESCRIPTION, StaticSettings.MAX_DESC_SIZE);
				}
				if (ISOFORM_NAME.length() > StaticSettings.MAX_NAME_SIZE) {
					ISOFORM_NAME = truncate(ISOFORM_NAME, StaticSettings.MAX_NAME_SIZE);
				}
				
				// Example: EXON_COUNT 3 with EXON_ENDS "150|250" fails, since 3 != 2.
				if (EXON_COUNT != EXON_STARTS.length || EXON_COUNT != EXON_ENDS.length) {
					throw new IOException("Disagreement between provided exon counts and coordinates for gene: " + FEATURE_NAME);
				}
				
				Location LOC_WITHOUT_ID = parser.getLocation(tokens);
				Location[] EXON_LOCATIONS = new Location[EXON_COUNT];
				Location CDS_LOCATION_OPTIONAL = null;
				// Start and end may come in either order; TXN_START 900 with TXN_END 400 gives
				// 400..900. The transcript, the exons and the CDS all take their strand and
				// sequence from the row's main location.
				Location TXN_LOCATION = new Location(Math.min(TXN_START, TXN_END), Math.max(TXN_START, TXN_END), LOC_WITHOUT_ID.isPlusStrand(), LOC_WITHOUT_ID.getSequence());
				
				
				for (int i = 0; i < EXON_LOCATIONS.length; i++) {
					EXON_LOCATIONS[i] = new Location(Math.min(EXON_STARTS[i], EXON_ENDS[i]), Math.max(EXON_STARTS[i], EXON_ENDS[i]), LOC_WITHOUT_ID.isPlusStrand(), LOC_WITHOUT_ID.getSequence());
				}
				
				// A CDS is built only when both ends are present. With a single end the isoform
				// gets no CDS.
				if (CDS_START != null && CDS_END != null) {
					CDS_LOCATION_OPTIONAL = new Location(Math.min(CDS_START, CDS_END), Math.max(CDS_START, CDS_END), LOC_WITHOUT_ID.isPlusStrand(), LOC_WITHOUT_ID.getSequence());
				}
				
				
				
				// Containment is nested and ignores strand: the transcript must lie within the
				// row's location, and each exon and the CDS must lie within the transcript.
				if (!LOC_WITHOUT_ID.containsLocationIgnoreStrand(TXN_LOCATION, LocationOverlapCriterion.FullyContained)) {
					throw new IOException("Transcript of " + FEATURE_NAME + " falls outside of Location boundary.");
				}
				
				for (int i = 0; i < EXON_COUNT; i++) {
					if (!TXN_LOCATION.containsLocationIgnoreStrand(EXON_LOCATIONS[i], LocationOverlapCriterion.FullyContained)) {
						throw new IOException("Exon of gene " + FEATURE_NAME + " falls outside of transcription boundary.");
					}
				}
				
				if (CDS_LOCATION_OPTIONAL != null) {
					if (!TXN_LOCATION.containsLocationIgnoreStrand(CDS_LOCATION_OPTIONAL, LocationOverlapCriterion.FullyContained)) {
						throw new IOException("CDS of gene " + FEATURE_NAME + " falls outside of transcription boundary.");
					}
				}
				
				data[index] = new Object[]{ locIDs[index], FEATURE_NAME, GENE_NAME, ALIASES, DESCRIPTION, LOC_WITHOUT_ID, TXN_LOCATION, CDS_LOCATION_OPTIONAL, EXON_LOCATIONS, IS_PRIMARY, ISOFORM_NAME };
				
			}
			
			// Stops the run before any write when the number of surviving lines does not match the
			// number of IDs.
			if (index + 1 != numValidLinesNotIncludingHeader) throw new IOException("Did not find expected number of lines...");
		
		} finally {
			if (in != null) in.close();
		}
		
		writeAnnosToDB(locationSet, data, isAnnoUpdate);
	}
	
	
	
	private void writeAnnosToDB(LocationSet locationSet, Object[][] data, boolean isAnnoUpdate) throws Exception {
		
		// Within one location, primary-flagged rows come first, then rows with a CDS (longest CDS
		// first), then the longest transcript. For example, a row with a 300-base CDS sorts before
		// one with a 120-base CDS, and both come before a row with no CDS. This order decides
		// which isoform becomes primary below.
		Arrays.sort(data, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] o1, Object[] o2) {
				int id1 = (Integer) o1[0];
				int id2 = (Integer) o2[0];
				if (id1 < id2) return -1;
				if (id1 > id2) return 1;
				
				Boolean p1 = (Boolean) o1[9];
				Boolean p2 = (Boolean) o2[9];
				if (p1 && !p2) return -1;
				if (!p1 && p2) return 1;
				
				Location cdsLoc1 = (Location) o1[7];
				Location cdsLoc2 = (Location) o2[7];
				if (cdsLoc1 != null && cdsLoc2 == null) return -1;
				if (cdsLoc1 == null && cdsLoc2 != null) return 1;
				if (cdsLoc1 != null && cdsLoc2 != null) return Integer.valueOf(cdsLoc2.getLength()).compareTo(Integer.valueOf(cdsLoc1.getLength()));
				
				Location txnLoc1 = (Location) o1[6];
				Location txnLoc2 = (Location) o2[6];
				return Integer.valueOf(txnLoc2.getLength()).compareTo(Integer.valueOf(txnLoc1.getLength()));
			}
			
			
		});
		
		
		DataIterator iterator = new DataIterator(data);
		Set<String> featureNames = new HashSet<String>();
		
		while (!iterator.isDone()) {
			List<Object[]> geneSet = iterator.getNextSet();
			if (geneSet.size() < 1) throw new IOException("PROGRAMMER ERROR");
			String FEATURE_NAME = (String) geneSet.get(0)[1];
			Location LOC_WITHOUT_ID = (Location) geneSet.get(0)[5];
			
			// primary isoforms are sorted first, so a primary second isoform means more than one was declared;
			// otherwise the first isoform of the gene becomes the primary one
			if (geneSet.size() > 1 && (Boolean) geneSet.get(1)[9] == true) {
				throw new IOException("Multiple isoforms of " + FEATURE_NAME + " declared as primary.");
			}
			// The first sorted isoform is always marked primary, even if the file flagged none.
			// Since a second flagged isoform throws, every gene ends up with exactly one primary
			// isoform.
			geneSet.get(0)[9] = new Boolean(true);
			
			for (Object[] isoform : geneSet) {
				if (!((String) isoform[1]).equals(FEATURE_NAME)) {
					throw new IOException("All members of location " + LOC_WITHOUT_ID.toString() + " must have same FEATURE NAME.");
				}
			}
			
			// A repeated feature name is recorded, not rejected. Each location ID is visited once
			// here, so rows that repeat the name within one location are not counted.
			if (!featureNames.add(FEATURE_NAME)) {
				nonUniqueFeatureNames.add(FEATURE_NAME);
			}
		}
		
		List<GeneAnno> genes = new ArrayList<GeneAnno>();
		List<GeneIsoform[]> isoforms = new ArrayList<GeneIsoform[]>();

		// This second pass runs only after every location has passed its checks, so a failure
		// aborts before any batch is written.
		iterator = new DataIterator(data);
		while (!iterator.isDone()) {
			numGenes++;
			List<Object[]> geneSet = iterator.getNextSet();
			
			int LOC_ID = (Integer) geneSet.get(0)[0];
			String FEATURE_NAME = (String) geneSet.get(0)[1];
			String GENE_NAME = (String) geneSet.get(0)[2];
			// Aliases are pipe-separated. Each part is cleaned again because only the whole field
			// was cleaned on reading.
			String[] ALIASES = ((String) geneSet.get(0)[3]).split("\\|");
			for (int j = 0; j < ALIASES.length; j++) {
				ALIASES[j] = clean(ALIASES[j]);
			}
			String DESCRIPTION = (String) geneSet.get(0)[4];
			Location LOC_WITHOUT_ID = (Location) geneSet.get(0)[5];
			LOC_WITHOUT_ID.setUNIQUE_ID(LOC_ID);
			genes.add(new GeneAnno(locationSet, LOC_ID, FEATURE_NAME, GENE_NAME, ALIASES, DESCRIPTION, LOC_WITHOUT_ID, geneSet.size()));
			
			GeneIsoform[] isoformArray = new GeneIsoform[geneSet.size()];
			
			// Isoforms are numbered from 1 in sorted order, so isoform 1 is the primary one.
			int isoformNum = 1;
			for (Object[] isoform : geneSet) {
				numIsoforms++;
				Location TXN_LOCATION = (Location) isoform[6];
				Location CDS_LOCATION_OPTIONAL = (Location) isoform[7];
				Location[] EXON_LOCATIONS = (Location[]) isoform[8];
				numExons += EXON_LOCATIONS.length;
				boolean IS_PRIMARY = (Boolean) isoform[9];
				String ISOFORM_NAME = (String) isoform[10];
				
				
				isoformArray[isoformNum-1] = new GeneIsoform(isoformNum, TXN_LOCATION, CDS_LOCATION_OPTIONAL, EXON_LOCATIONS, ISOFORM_NAME, IS_PRIMARY);
				isoformNum++;
				
			}
			isoforms.add(isoformArray);
			
			// Writes a batch at the 15001st gene and then starts new lists. genes and isoforms are
			// added and replaced together, so their indexes stay aligned.
			if (genes.size() > 15000) {
				if (isAnnoUpdate) {
					DatabaseUpdater.getInstance().geneAnnos_UPDATE(locationSet, genes, isoforms);
				} else {
					DatabaseUpdater.getInstance().geneAnnos_ADD(locationSet, genes, isoforms);
				}
				
				genes = new ArrayList<GeneAnno>();
				isoforms = new ArrayList<GeneIsoform[]>();
			} 
			
		}
		
		if (!genes.isEmpty()) {
			if (isAnnoUpdate) {
				DatabaseUpdater.getInstance().geneAnnos_UPDATE(locationSet, genes, isoforms);
			} else {
				DatabaseUpdater.getInstance().geneAnnos_ADD(locationSet, genes, isoforms);
			}
		}
		

		
	}

	private String clean(String s) {
		// Trims outer whitespace and removes every double quote, so ' "abc" ' becomes abc.
		return s.trim().replaceAll("\"", "");
	}
	
	private String truncate(String s, int length) {
		if (s.length() <= length) return s;
		// Keeps the result at exactly length characters: truncate("ABCDEFGHIJ", 8) gives
		// "ABCDE...".
		return s.substring(0, length - 3) + "...";
	}
	
	/**
	 * Hands out one run of equal location IDs per call. It depends on data being sorted by ID, or
	 * one ID would be split across several sets.
	 */
	private class DataIterator {

		private final Object[][] data;
		private int currentIndex = 0;
		boolean done = false;
		
		public DataIterator(Object[][] data) {
			this.data = data;
			// An empty array starts out done, so the callers' loops do not run.
			this.done = data.length == 0;
		}
		
		public List<Object[]> getNextSet() {
			List<Object[]> set = new ArrayList<Object[]>();
			if (done) return set;
			
			int currentID = (Integer) data[currentIndex][0];
			
			set.add(data[currentIndex]);
			if (currentIndex == data.length - 1) done = true;
			
			while (true && !done) {
				
				// The pre-increment moves to the row being compared. On a mismatch it already
				// points at the next set's first row. For IDs 3,3,5, the first call returns both
				// 3s and the second returns 5 and sets done.
				if (currentID == (Integer) data[++currentIndex][0]) {
					set.add(data[currentIndex]);
					if (currentIndex == data.length - 1) done = true;
				} else {
					break;
				}
			}
			
			return set;
		}
		
		public boolean isDone() {
			return done;
		}
		
	}

	public int getNumIsoforms() {
		return numIsoforms;
	}
	
	public int getNumGenes() {
		return numGenes;
	}
	
	public int getNumExons() {
		return numExons;
	}
	
	/**
	 * Returns a fresh sorted copy, so callers cannot change the internal set.
	 */
	public List<String> getNonUniqueFeatureNames() {
		List<String> names = new ArrayList<String>();
		names.addAll(nonUniqueFeatureNames);
		Collections.sort(names);
		return names;
	}

}
