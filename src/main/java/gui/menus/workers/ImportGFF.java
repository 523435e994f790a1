/*
 * Builds a cancellable background task that imports a GFF file in up to three layers. First it
 * optionally imports a Sequence Set extracted from the GFF itself, then optionally a Location Set
 * with its Locations and annotations, and finally an optional scored Data Set. The GFF is parsed
 * once into a shared temporary conversion file, and each following ClearingHouseForImport load
 * step reads that same file. On any exception, sets with the requested names are looked up in
 * AnnoIndex and removed. The temporary file is deleted both when the task is built and when it
 * finishes.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.GffParser;
import io.flatfiles.GffScanner;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.StaticSettings;

public class ImportGFF extends DatabaseTask {
	
	public ImportGFF(final JComponent owner,
			final GffScanner scanner,
			final String annoTag,
			final String annoDesc,
			final boolean extractSequenceSetFromGFF,
			final SequenceSet sequenceSet,
			final boolean truncateHeaderAtFirstSpace,
			final double[] optionalBGfrequenciesForSeqSet,
			final LocationSet optionalLocationSet,
			final double[] optionalBGfrequenciesForLocSet,
			final boolean isUseSequenceSetBGForLocSet,
			final List<String> featureTypes,
			final DataSet optionalDataSet,
			final Collection<String> seqIDsToIgnore) {

		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;

		final File tempOutFile = StaticSettings.TEMP_GFF_CONVERSION_FILE;
		// Clearing the conversion file up front keeps leftover content from being read as this
		// import's output.
		if (tempOutFile.exists()) tempOutFile.delete();

		this.heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				dialog.setCurrent("--> Import initiated...", null);

				try {
					SequenceSet seqSetFromDB;
					if (extractSequenceSetFromGFF) {
						List<File> gffFiles = new ArrayList<File>();
						gffFiles.add(scanner.getGffFile());
						seqSetFromDB = ClearingHouseForImport.importSequenceSet(sequenceSet,
								gffFiles,
								truncateHeaderAtFirstSpace,
								null,
								ImportGFF.this,
								optionalBGfrequenciesForSeqSet,
								dialog);
						// Puts the progress dialog back into indeterminate mode after the Sequence
						// Set import.
						dialog.setIndeterminate(true);
						// A null Sequence Set is handled like a cancel: success becomes null and
						// nothing further is imported.
						if (isCancelRequested() || seqSetFromDB == null) {success = null; return;}
					}
					else seqSetFromDB = sequenceSet;
					// With no Location Set requested, importing only the Sequence Set counts as
					// success.
					if (optionalLocationSet == null) {success = true; return;}

					// get a location set intended to be entered into the database:
					final LocationSet locSetToEnterIntoDB;
					// When the Sequence Set was just created, the Location Set is rebuilt with the
					// given name, description, type and project annotation so that it refers to
					// the stored Sequence Set.
					if (extractSequenceSetFromGFF) {
						locSetToEnterIntoDB = new LocationSet(optionalLocationSet.getName(),
								optionalLocationSet.getDescription(),
								optionalLocationSet.getLocationType(),
								optionalLocationSet.getProjectAnno(), seqSetFromDB);
					} else {
						locSetToEnterIntoDB = optionalLocationSet;
					}

					// submit Location Set...
					LocationSet locSetFromDB = ClearingHouseForImport.importLocationSet(dialog, locSetToEnterIntoDB);

					// submit Data Set, if applicable...
					final DataSet dataSetFromDB;
					if (optionalDataSet != null) {
						// The Data Set is created before parsing, with a null project annotation,
						// and is tied to the stored Location Set.
						dataSetFromDB = ClearingHouseForImport.importDataSet(dialog, new DataSet(null, locSetFromDB, optionalDataSet.getDataType(), optionalDataSet.getName(), optionalDataSet.getDescription()));
					}
					else dataSetFromDB = null;

					// parse the GFF file...
					dialog.setCurrent("--> Extracting data from GFF file...", null);
					GffParser parser = new GffParser();
					// Output written to tempOutFile here is the input of every later import step,
					// and the parser's counts size those steps.
					parser.parseGFF(scanner.getGffFile(),
							tempOutFile,
							seqSetFromDB,
							dataSetFromDB,							
							annoTag,
							annoDesc,
							featureTypes,
							seqIDsToIgnore,
							ImportGFF.this);
					
					// Throwing here sends control to the catch block, which removes the sets
					// already created.
					if (parser.getNumLocations() == 0) throw new IOException("No Locations passed extraction criteria!");
					dialog.setCurrent("    --> Found " + NumberFormat.getInstance().format((long)parser.getNumLocations()) + " Location(s)...", null);

					// submit Locations
					double[] bg;
					// Background frequencies come either from the stored Sequence Set or from
					// those the caller supplied.
					if (isUseSequenceSetBGForLocSet) bg = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(seqSetFromDB);
					else bg = optionalBGfrequenciesForLocSet;
					ClearingHouseForImport.importLocations(tempOutFile,
							ImportFileType.Normal,
							parser.getNumLocations(),
							dialog,
							locSetFromDB,
							bg);

					// submit annotations:
					if (parser.getNumWithAnnotations() > 0) ClearingHouseForImport.importAnnotations(dialog,
							parser.getNumLocations(),
							locSetFromDB,
							tempOutFile,
							ImportFileType.Normal);

					// Because the Data Set already exists, it is removed again when no Location
					// carried a score, so no empty Data Set is left.
					if (dataSetFromDB != null) {
						if (parser.getNumLocationsWithScore() == 0) {
							dialog.setCurrent("--> Skipping creation of Data Set because no valid scores were found.", null);
							du.dataSet_REMOVE(dataSetFromDB);
						}
						else {
							// importData takes a map from each Data Set to its column header; here
							// the single Data Set is keyed to its own name.
							final Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
							dataSet2header.put(dataSetFromDB, dataSetFromDB.getName());
							ClearingHouseForImport.importData(dialog,
									parser.getNumLocations(),
									locSetFromDB,
									tempOutFile,
									ImportFileType.Normal,
									dataSet2header,
									true);
						}
					}

					success = true;
				} catch (Exception e) {

					// Cleanup finds sets by name in AnnoIndex instead of using references from the
					// try block, so it works wherever the failure happened.
					AnnoIndex ai = AnnoIndex.getInstance();
					if (optionalDataSet != null) {
						DataSet ds = ai.dataSet_GET_FOR_NAME_IF_UNIQUE(optionalDataSet.getName());
						if (ds != null) {
							try {du.dataSet_REMOVE(ds);} catch (SQLException e1) {Logger.getLogger("log").log(Level.SEVERE, "Import GFF Data Set", e1); errorMessage.add("Severe database error.");}
						}
					}
					if (optionalLocationSet != null) {
						LocationSet ls = ai.locationSet_GET_BY_NAME(optionalLocationSet.getName());
						if (ls != null) {
							try {du.locationSet_REMOVE(ls);} catch (SQLException e1) {Logger.getLogger("log").log(Level.SEVERE, "Import GFF Location Set", e1); errorMessage.add("Severe database error.");}
						}
					}
					// The Sequence Set is removed only when this task extracted it; a false return
					// from sequenceSet_REMOVE is turned into an exception so it is logged and
					// reported like other failures.
					if (extractSequenceSetFromGFF) {
						SequenceSet newAnno = ai.sequenceSet_GET_BY_NAME(sequenceSet.getName());
						if (newAnno != null) {
							try {
								boolean removed = du.sequenceSet_REMOVE(newAnno);
								if (!removed) {throw new Exception("Failed to remove Sequence Set from database...");}
							} catch (Exception e2) {Logger.getLogger("log").log(Level.SEVERE, "Import GFF Sequence Set", e2); errorMessage.add("Severe database error.");}
						}
					}

					errorMessage.add("Failed to import Sequence Set.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				finally {
					// Runs on every exit, including the early returns, so the conversion file
					// never outlives the task.
					if (tempOutFile.exists()) tempOutFile.delete();
					cleanupDialog();
				}
			}			
		};
	}
}
