/*
 * Imports annotations and bulk rows into the database. Each add-and-fetch method registers an
 * annotation object through DatabaseUpdater and then reads the stored copy back from AnnoIndex by
 * name, and the row loaders take those stored copies. Sequence bases are streamed in chunks. Data
 * values and locations go through tab temp files: a parser writes the file, DatabaseUpdater loads
 * it and builds an index, and the file is then deleted. Progress messages and timings go to a
 * ProgressDialog at every step. Every method is synchronized static, so all of them lock the same
 * class object and only one of them runs at a time.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import io.database.DatabaseUpdater;
import io.flatfiles.ImportSequenceAnno;
import io.flatfiles.ImportSequences;
import io.flatfiles.ParseDataSetUsingTempFile;
import io.flatfiles.ParseGenesAndIsoforms;
import io.flatfiles.ParseLocationsUsingTempFile;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.util.MathUtils;

import belbefen.ProgressDialog;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;

public class ClearingHouseForImport {
	
	/**
	 * Fixed temp path shared by the array-based importData, both importLocations overloads and
	 * importLocationsPostTempFile. The class-wide lock keeps two of these methods from writing it
	 * at once. The locations path depends on the caller having filled it just before the post
	 * step.
	 */
	private static File tempFile = new File(StaticSettings.TEMP_PATH + "temp_locations.tab");
	protected static File tempTiledSetFile = new File(StaticSettings.TEMP_PATH + "temp_tiledSet.tab");
	
	/**
	 * Adds the Sequence Set annotation, then one Sequence annotation per parsed header, then the
	 * bases. It returns the stored Sequence Set, or null after a cancel, in which case the set is
	 * removed again. Failures throw an exception. acgtBG may be null, and then background base
	 * frequencies are read from the importer afterwards and shown.
	 */
	protected synchronized static SequenceSet importSequenceSet(SequenceSet sequenceSet, 
																List<File> fastaFilesOrGff3File, 
																boolean truncateHeaderAtFirstSpace,
																Map<File,List<String>> optionalHeaderOverride,
																CancelRequester cancelRequester, 
																double[] acgtBG, // can be null
																ProgressDialog dialog) throws Exception {
				
		DatabaseUpdater du = DatabaseUpdater.getInstance();
		
		dialog.setCurrent("--> Entering Sequence Set annotation into database...", 0);		
		boolean annoImportSuccess = du.sequenceSet_ADD(sequenceSet);						
		if (!annoImportSuccess)
			throw new Exception("Import failed while adding new Sequence Set Anno");
		
		// Setting up the Annotation
		SequenceSet seqSetFromDB = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME(sequenceSet.getName());						
		if (seqSetFromDB==null)
			throw new Exception("Failed to retrieve new Sequence Set annotation from database");						
		
		// Getting Sequence Specific Annotations & Adding them to the Database
		if (fastaFilesOrGff3File.size()>1) dialog.setCurrent("--> Validating files...", 0);
		else dialog.setCurrent("--> Validating file...", 0);		
		// A null list is handled like a cancel, and the just-added set is removed before returning
		// null.
		List<Sequence> seqList = ImportSequenceAnno.getSequenceAnnosFromFastaOrGff3File(
				fastaFilesOrGff3File, seqSetFromDB, truncateHeaderAtFirstSpace,
				optionalHeaderOverride, false, cancelRequester, dialog);				
		if (seqList==null || cancelRequester.isCancelRequested()) {
			dialog.setCurrent("  --> Clearing Database Entries.", null);
			du.sequenceSet_REMOVE(seqSetFromDB);
			dialog.setCurrent("--> CANCELED.", null);
			return null;			
		}
		// Every name is checked before any sequence_ADD call, so a name longer than MAX_NAME_SIZE
		// throws before any Sequence row is written.
		for (Sequence seq : seqList)
			if (seq.getName().length()>StaticSettings.MAX_NAME_SIZE)
				throw new IOException("Sequence name ("+seq.getName()+") is too long (MAX="+StaticSettings.MAX_NAME_SIZE+")");
		// Sorting uses Sequence's natural ordering, so the annotations are added in that order. An
		// empty list still passes the sort and is rejected just below.
		Collections.sort(seqList);
		if (seqList.isEmpty())
			throw new Exception("Did not find any Sequences in file!");
		
		for (Sequence seqAnno : seqList) {
			// Cancellation is checked before each add. A cancel partway through removes the whole
			// set, not just the remaining sequences.
			if (cancelRequester.isCancelRequested()) {
				du.sequenceSet_REMOVE(seqSetFromDB);
				dialog.setCurrent("--> CANCELED.", null);
				return null;
			}
			
			dialog.setCurrent("--> Entering '"+seqAnno.getName()+"' annotation (" + 
					NumberFormat.getInstance().format(seqAnno.getLength())+"bp)", 0);
			boolean worked = du.sequence_ADD(seqAnno);						
			if (!worked)
				throw new IOException("Updater failed to add Sequence!");						
		}
		
						
		// Adding the Sequence to the database
		ImportSequences seqImport = new ImportSequences(fastaFilesOrGff3File,
				seqSetFromDB, truncateHeaderAtFirstSpace, 
				optionalHeaderOverride, AnnoIndex.getInstance()
				.sequences_GET_BY_SEQUENCESET(seqSetFromDB));
		
		List<Sequence> dbSequenceAnnos = AnnoIndex.getInstance().sequences_GET_ORDERED(seqSetFromDB);			
		// Summed as a long: two sequences of 1,500,000,000 bp and one of 800,000,000 bp give
		// 3,800,000,000, which is larger than an int can hold.
		long sizeBP = 0;
		for (Sequence s : dbSequenceAnnos) sizeBP += s.getLength();
		
		// 9,000,000,000 is passed as the first argument alongside the total bp. A null or empty
		// result leaves the time part out of the message.
		String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(9000000000L, // 9 billion
				sizeBP, 10);
		
		String msg = "--> Entering " + dbSequenceAnnos.size() + 
				" Sequence(s) totalling " + NumberFormat.getInstance().format(sizeBP) + "bp";
		if (estimate != null && !estimate.isEmpty())
			msg += " (estimated time: "+estimate+")";
		msg += "...";
		dialog.setCurrent(msg, null);
		
		// Bases are written in chunks of DATABASE_SEQUENCE_CHUNK_SIZE. Cancellation is passed in,
		// and it is checked again right after the call returns.
		seqImport.importDirectlyToDatabase(DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE, 
				sizeBP, acgtBG, true, dialog, cancelRequester);
		
		if (cancelRequester.isCancelRequested()) {
			dialog.setCurrent("  --> Clearing Database Entries.", null);
			du.sequenceSet_REMOVE(seqSetFromDB);
			dialog.setCurrent("--> CANCELED.", null);
			return null;
		}
		
		// Only reached when no frequencies were supplied. Entries 0 to 3 are fractions shown as
		// percent to one decimal, for example 0.2946 gives 29.5%. Entry 4 of the counts is the
		// number of non-ACGT bases.
		if (acgtBG == null) {
			Double[] ACGT = seqImport.getACGTfrequencies();					
			dialog.setCurrent("--> Background Base Percentages: ", null);
			dialog.setCurrent("    --> A: " + 
					MathUtils.round(ACGT[0]*100, 1)+"%", null);
			dialog.setCurrent("    --> C: " + 
					MathUtils.round(ACGT[1]*100, 1)+"%", null);
			dialog.setCurrent("    --> G: " + 
					MathUtils.round(ACGT[2]*100, 1)+"%", null);
			dialog.setCurrent("    --> T: " + 
					MathUtils.round(ACGT[3]*100, 1)+"%", null);					
			dialog.setCurrent("    --> Number of non-ACGT bases: " + 
					(NumberFormat.getInstance().format(seqImport.getACGTXcounts()[4])), null);
		}
		
		// Setting the preferred ID Link for URLs
		Species sp = seqSetFromDB.getSpecies();
		String url;
		// C_alb and S_cer each get their own locus lookup prefix, and every other species gets a
		// general gene search prefix. The choice is stored per Sequence Set in GlobalSettings.
		if (sp == Species.C_alb)
			url = "http://www.candidagenome.org/cgi-bin/locus.pl?locus=";
		else if (sp == Species.S_cer)
			url = "http://www.yeastgenome.org/cgi-bin/locus.pl?locus=";
		else
			url = "http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene&term=";
		
		GlobalSettings.getInstance().setPreferredURLPrefix(seqSetFromDB, url);		
		return seqSetFromDB;
	}
	
	/**
	 * Adds the Project, then fetches it back by name. If either step fails it throws an
	 * IOException naming the project.
	 */
	protected synchronized static ProjectAnno importProject(ProgressDialog dialog, 
			ProjectAnno projectAnno) throws Exception {
		dialog.setCurrent("--> Entering Project ("+
				projectAnno.getName()+") annotation into database...", null);
		boolean success = DatabaseUpdater.getInstance().projectAnno_ADD(projectAnno);
		if (!success)
			throw new IOException("Failed to create Project: "+projectAnno.getName());
		ProjectAnno dbProjectAnno = 
			AnnoIndex.getInstance().projectAnno_GET_BY_NAME(projectAnno.getName());
		if (dbProjectAnno == null)
			throw new IOException("Failed to fetch Project: "+projectAnno.getName());
		return dbProjectAnno;
	}
	
	
	/**
	 * Writes the id and score arrays to the shared temp file, bulk-loads that file into the Data
	 * Set with an index, then deletes it. The row count used for the estimate is scores.length.
	 */
	protected synchronized static void importData(ProgressDialog dialog,
			int[] idS, Number[] scores, DataSet dataSet) throws Exception {
		dialog.setCurrent("--> Processing data from Data Set ("+dataSet.getName()+")...", null);
		long start1 = System.currentTimeMillis();
		ParseDataSetUsingTempFile importer = new ParseDataSetUsingTempFile();
		importer.writeDataSetToTempFile(scores, idS, dataSet, tempFile);
		dialog.setCurrent("    --> Processing took: " + FileAndStringUtilities.getTime(start1, System.currentTimeMillis()), null);
		
		dialog.setCurrent("--> Writing data from Data Set ("+
				dataSet.getName()+") to database...", null);
		// 25,000 rows is the first argument here, as in the other data loaders.
		String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(25000, 
				scores.length, 10);
		if (estimate != null)
			dialog.setCurrent("    --> Estimated time: " + estimate + "...", null);
		
		long start2 = System.currentTimeMillis();
		DatabaseUpdater.getInstance().data_ADD_FROM_FILE_AND_CREATE_INDEX(tempFile, dataSet);		
		dialog.setCurrent("    --> Data entry took: " + FileAndStringUtilities.getTime(start2, System.currentTimeMillis()), null);
		
		tempFile.delete();
	}
	
	/**
	 * The caller has already written the rows. The tempFile parameter shadows the static field, so
	 * the caller's own file is loaded and deleted here, and numLocs only drives the time estimate.
	 */
	protected synchronized static void importData(ProgressDialog dialog, File tempFile, 
			int numLocs, DataSet dataSet) throws Exception {
		dialog.setCurrent("--> Writing data from Data Set ("+
				dataSet.getName()+") to database...", null);
		String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(25000, 
				numLocs, 10);
		if (estimate != null)
			dialog.setCurrent("    --> Estimated time: " + estimate + "...", null);
		
		long start = System.currentTimeMillis();
		DatabaseUpdater.getInstance().data_ADD_FROM_FILE_AND_CREATE_INDEX(tempFile, dataSet);		
		dialog.setCurrent("    --> Data entry took: " + FileAndStringUtilities.getTime(start, System.currentTimeMillis()), null);
		
		tempFile.delete();
	}
	
	/**
	 * Reads one source file once and writes each Data Set's column to its own temp file. When
	 * alsoImportAnyAnno is set it may also write annotations. Each Data Set is then bulk-loaded
	 * from its file.
	 */
	protected synchronized static void importData(ProgressDialog dialog, 
			int numValidLinesNotIncludingHeader, LocationSet locationSet, File sourceFile, 
			ImportFileType fileType, Map<DataSet,String> dataSet2header, boolean alsoImportAnyAnno)
			throws Exception {
		
		// One file per Data Set, numbered in HashMap iteration order: three Data Sets get
		// temp_data_0.tab, temp_data_1.tab and temp_data_2.tab. The numbering only needs to be
		// distinct, because the map keeps which file belongs to which set.
		Map<DataSet,File> dataSet2TempFile = new HashMap<DataSet,File>();
		int i=0;
		for (DataSet dataSet : dataSet2header.keySet()) {			
			File tempFile = new File(StaticSettings.TEMP_PATH + "temp_data_"+i+".tab");
			dataSet2TempFile.put(dataSet, tempFile);			
			i++;
		}
		
		dialog.setCurrent("--> Processing data file: "+sourceFile.getName(), null);
		long start1 = System.currentTimeMillis();
		ParseDataSetUsingTempFile importer = new ParseDataSetUsingTempFile();
		importer.writeDataSetsToTempFilesAndAnnoToDB(numValidLinesNotIncludingHeader, 
				locationSet, sourceFile, fileType, dataSet2header, dataSet2TempFile, alsoImportAnyAnno);
		long stop1 = System.currentTimeMillis();
		// Milliseconds become seconds to one decimal: 4,270 ms gives 4.3s.
		String time1 = NumberFormat.getInstance()
			.format(MathUtils.round(((double)(stop1-start1))/1000,1));
		dialog.setCurrent("    --> Processing took: " + time1+"s", null);
		// Only gene-keyed files report unmatched names. Other file types do not show the count.
		if (fileType == ImportFileType.LocationByGene) {
			int numNotMatchedGenes = importer.getNumNotFoundGenes();
			if (numNotMatchedGenes>0)
				dialog.setCurrent("    --> Failed to match "+importer
					.getNumNotFoundGenes()+" gene name(s)", null);
		}
		// Counts of locations cut at the start or end of their sequence are shown separately, and
		// only when they are nonzero.
		if (importer.hasTruncatedLocations()) {
			int up = importer.getNumTruncatedLocationsUpstream();
			int dn = importer.getNumTruncatedLocationsDownstream();
			if (up>0)				
				dialog.setCurrent("    --> " + 
					NumberFormat.getInstance().format(up)
					+" Location(s) extended off the left side of the"
					+ " Sequence", null);
			if (dn>0)
				dialog.setCurrent("    --> " + 
					NumberFormat.getInstance().format(dn)
					+" Location(s) extended off the right side of the"
					+ " Sequence", null);
		}
		if (importer.isWroteAnnotationToDB())
			dialog.setCurrent("--> Wrote Annotations to database.", null);
		
		// The per-file estimate uses the line count the parser recorded for that Data Set, not the
		// total for the source file.
		for (DataSet dataSet : dataSet2TempFile.keySet()) {
			long start = System.currentTimeMillis();
			dialog.setCurrent("--> Writing data from Data Set ("+
					dataSet.getName()+") to database...", null);
			String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(25000, 
					importer.getNumLinesInFile(dataSet), 10);
			if (estimate != null)
				dialog.setCurrent("    --> Estimated time: " + estimate + "...", null);
						
			File tempFile = dataSet2TempFile.get(dataSet);
			DatabaseUpdater.getInstance().data_ADD_FROM_FILE_AND_CREATE_INDEX(tempFile, dataSet);
			
			long stop = System.currentTimeMillis();
			double durationInSeconds = MathUtils.round(((double)(stop-start))/1000,1);					
			String time;
			// Durations under 60 s are shown in seconds, and anything longer in minutes: 95.0 s
			// gives 95/60 = 1.58, shown as 1.6 minutes.
			if (durationInSeconds<60)
				time = NumberFormat.getInstance().format(durationInSeconds)+" seconds";
			else
				time = NumberFormat.getInstance().format(MathUtils.round(
						durationInSeconds/60,1))+" minutes";
			
			dialog.setCurrent("    --> Data entry took " + time, null);
			
			// Each file is deleted right after its own load, before the next Data Set starts.
			tempFile.delete();
		}		
		
	}
	
	/**
	 * Adds the Data Set and fetches it back by name within its Project. The add call's result is
	 * not checked, so a failure is only detected when the fetch returns null, which throws an
	 * IOException.
	 */
	protected synchronized static DataSet importDataSet(ProgressDialog dialog,
			DataSet dataSet, boolean showDialogMsg) throws Exception {
		if (showDialogMsg) {		
			dialog.setCurrent("--> Entering Data Set ("+
					dataSet.getName()+") annotation into database...", null);
		}
		
		DatabaseUpdater.getInstance().dataSet_ADD(dataSet);						
		DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(
				dataSet.getName(), dataSet.getProjectAnno(), true);					
		if (newDataSet == null)
			throw new IOException("Failed to retrieve newly entered annotation from database...");
		return newDataSet;
	}
	/**
	 * Same as the three-argument form, with the progress message shown.
	 */
	protected synchronized static DataSet importDataSet(ProgressDialog dialog,
			DataSet dataSet) throws Exception {
		return importDataSet(dialog, dataSet, true);
	}
	
	/**
	 * Adds the Location Set and returns the stored copy looked up by name. It throws if the add
	 * reports failure or the lookup finds nothing.
	 */
	protected synchronized static LocationSet importLocationSet(ProgressDialog dialog,
			LocationSet locationSet, boolean showDialogMessage) throws Exception {
		if (showDialogMessage) {
			dialog.setCurrent("--> Entering Location Set ("+locationSet.getName()
					+") annotation into database...", null);
		}
		boolean locationSetAnnoImportSuccess = DatabaseUpdater.getInstance().locationSet_ADD(locationSet);				
		if (!locationSetAnnoImportSuccess)
			throw new Exception("Annotation entry failed.");
		// fetch the stored copy back from the database
		LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());					
		if (newLocationSet==null)
			throw new Exception("Failed to retrieve new Location annotation from database");
		return newLocationSet;
	}
	/**
	 * Same as the three-argument form, with the progress message shown.
	 */
	protected synchronized static LocationSet importLocationSet(ProgressDialog dialog,
			LocationSet locationSet) throws Exception {
		return importLocationSet(dialog, locationSet, true);
	}
	
	
	
	/**
	 * Gene rows go straight to the database without a temp file, so there is no bulk-load or
	 * delete step here.
	 */
	protected synchronized static void importGeneAnnotations(ProgressDialog dialog, 
			int numValidLinesNotIncludingHeader, LocationSet locationSet, File sourceFile, 
			boolean isAnnoUpdate) throws Exception {
		
		ParseGenesAndIsoforms parser = new ParseGenesAndIsoforms();
		dialog.setCurrent("--> Processing gene annotations...", null);
		parser.writeGeneAnnotationStraightToDB(
				numValidLinesNotIncludingHeader, locationSet, sourceFile, isAnnoUpdate);
				
		// Isoforms are reported beyond one per gene: 1,200 isoforms for 1,000 genes is reported as
		// 200.
		int numIsoforms = parser.getNumIsoforms()-parser.getNumGenes();
		dialog.setCurrent("--> Entered " + NumberFormat.getInstance().format(parser.getNumGenes())+" genes, " 
				+ NumberFormat.getInstance().format(numIsoforms)+" isoforms, and "
				+ NumberFormat.getInstance().format(parser.getNumExons())+" exons." , null);
		
		List<String> nonUniqueFeatureNames = parser.getNonUniqueFeatureNames();
		// Duplicate feature names do not stop the import. They only produce a warning with a
		// sample of the names.
		if (!nonUniqueFeatureNames.isEmpty()) {
			
			dialog.setCurrent("!!!", null);
			dialog.setCurrent("!!! Warning: gene file contained non-unique Feature name(s)", null);
			dialog.setCurrent("!!! ("+FileAndStringUtilities.getSample(nonUniqueFeatureNames, 100, true)+")", null);
			dialog.setCurrent("!!! This makes uniquely identifying these genes by a name search"
					+ " impossible...", null);
			dialog.setCurrent("!!!", null);
			
			
		}
		
	}
	
	
	
	/**
	 * Writes only the location annotations from the file and no data values.
	 */
	protected synchronized static void importAnnotations(ProgressDialog dialog, 
			int numValidLinesNotIncludingHeader, LocationSet locationSet, File sourceFile, 
			ImportFileType fileType)
			throws Exception {
		
		dialog.setCurrent("--> Writing Location Annotations to database...", null);
		long start = System.currentTimeMillis();
		ParseDataSetUsingTempFile parser = new ParseDataSetUsingTempFile();
		parser.writeAnnoToDB(numValidLinesNotIncludingHeader, locationSet, sourceFile, fileType);
		dialog.setCurrent("    --> Annotation entry took: "
				+ FileAndStringUtilities.getTime(start, System.currentTimeMillis()), null);
		
	}
	
	
	
	
	/**
	 * Loads locations given in memory. The array is handed to the temp-file writer, which may sort
	 * it, so callers should not rely on its order afterwards. Background frequencies are computed
	 * and shown only when none are passed in.
	 */
	public synchronized static ParseLocationsUsingTempFile importLocations(Location[] locationsThatWillGetSorted, 
			final ProgressDialog dialog, LocationSet locationSet,
			double[] optionalBGfrequencies // can be null
			) throws Exception {
				
		dialog.setCurrent("--> Loading " + NumberFormat.getInstance().format(
				locationsThatWillGetSorted.length) + " Locations...", null);
		
		ParseLocationsUsingTempFile importer = new ParseLocationsUsingTempFile();
		importer.writeLocationsToTempFile(locationsThatWillGetSorted, tempFile, locationSet, 
				optionalBGfrequencies);
		return importLocationsPostTempFile(dialog, locationSet, importer, optionalBGfrequencies==null);
	}
	
	/**
	 * Reads locations from a file into the shared temp file, reports truncations, then finishes
	 * through the common post step.
	 */
	protected synchronized static ParseLocationsUsingTempFile importLocations(
			File sourceFile, ImportFileType fileType, 
			int numValidLinesNotIncludingHeader,
			final ProgressDialog dialog, LocationSet locationSet, 
			double[] optionalBGfrequencies // can be null
			) throws Exception {
		
		dialog.setCurrent("--> Loading Locations from file: "+
				sourceFile.getName(), null);
		long start = System.currentTimeMillis();
		ParseLocationsUsingTempFile importer = new ParseLocationsUsingTempFile();
		
		// With no supplied frequencies the background is computed while reading. The warning is
		// shown only for Sequence Sets longer than 500,000,000 bp.
		if (optionalBGfrequencies == null &&
			locationSet.getSequenceSet().getLength() > 500000000)
			dialog.setCurrent("    --> Calculation of background frequencies may take a few minutes... ", null);
		
		importer.getLocationsAndWriteToTempFile(sourceFile, 
				tempFile, numValidLinesNotIncludingHeader, locationSet, 
				fileType, optionalBGfrequencies);
		
		dialog.setCurrent("    --> Import took: " + FileAndStringUtilities.getTime(start, System.currentTimeMillis()), null);
		
		if (importer.hasTruncatedLocations()) {
			int up = importer.getNumTruncatedLocationsUpstream();
			int dn = importer.getNumTruncatedLocationsDownstream();
			if (up>0)				
				dialog.setCurrent("    --> " + 
					NumberFormat.getInstance().format(up)
					+" Location(s) extended off the left side of the"
					+ " Sequence", null);
			if (dn>0)
				dialog.setCurrent("    --> " + 
					NumberFormat.getInstance().format(dn)
					+" Location(s) extended off the right side of the"
					+ " Sequence", null);
		}
		
		return importLocationsPostTempFile(dialog, locationSet, importer, optionalBGfrequencies == null);
	}
	
	
	/**
	 * Common finish for both location loaders. It rejects an empty result, shows the counts,
	 * stores the group count on the Location Set, bulk-loads the shared temp file, then records
	 * the location count and builds the sort table. The sort table is only built after every
	 * location row is in the database.
	 */
	private synchronized static ParseLocationsUsingTempFile importLocationsPostTempFile(final ProgressDialog dialog, LocationSet locationSet,
			ParseLocationsUsingTempFile importer, boolean didBGcalculation
			) throws Exception {
		
		// A count of zero or less throws before anything is loaded, and the temp file is left in
		// place.
		if (importer.getNumLocations()<=0) {
			throw new IOException("Location import failed... no Locations found in file.");			
		}
		// The duplicate count is not shown for Gene Location Sets.
		if (importer.getNumDuplicates()>0)
			if (locationSet.getLocationType() != LocationType.Gene)
				dialog.setCurrent("    --> Ignored "+NumberFormat
					.getInstance().format(importer.getNumDuplicates())+" duplicate Location(s) in file", null);
		
		dialog.setCurrent("    --> Successfully loaded " + NumberFormat.getInstance().format(
				importer.getNumLocations()) + " Locations from file", null);
		
		if (didBGcalculation) {				
			Double[] ACGT = importer.getACGT();
			long numXbases = importer.getNumXbases();
			dialog.setCurrent("--> Calculated background base percentages: ", null);
			dialog.setCurrent("    --> A: " + 
					MathUtils.round(ACGT[0]*100, 1)+"%", null);
			dialog.setCurrent("    --> C: " + 
					MathUtils.round(ACGT[1]*100, 1)+"%", null);
			dialog.setCurrent("    --> G: " + 
					MathUtils.round(ACGT[2]*100, 1)+"%", null);
			dialog.setCurrent("    --> T: " + 
					MathUtils.round(ACGT[3]*100, 1)+"%", null);					
			dialog.setCurrent("    --> Number of non-ACGT bases: " + 
					(NumberFormat.getInstance().format(numXbases)), null);
		}
		
		int numLocs = importer.getNumLocations();
		int numGroups = importer.getNumDifferentGroups();
		// Set on the in-memory Location Set before it is passed to the DatabaseUpdater calls
		// below.
		locationSet.setNumGroups(numGroups); // number of different groups
						
		String msg = "--> Entering Locations into database";
		// 19,000 locations is the first argument for this estimate.
		String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(19000, numLocs, 10);
		if (estimate != null)
			msg += " (estimated time: " + estimate + ")";
		msg += "...";
		
		dialog.setCurrent(msg, null);
		long start = System.currentTimeMillis();
		
		DatabaseUpdater.getInstance().locations_ADD_FROM_FILE_AND_CREATE_INDEX(locationSet, tempFile);
		DatabaseUpdater.getInstance().locationSet_SET_LOCATION_COUNT_AND_BUILD_SORT_TABLE(
				locationSet, importer.getNumLocations());
		
		dialog.setCurrent("    --> Location entry took: " + FileAndStringUtilities.getTime(start, System.currentTimeMillis()), null);
		// Deleted only after both database steps have returned without an exception.
		tempFile.delete();
		
		return importer;

	}
	
}
