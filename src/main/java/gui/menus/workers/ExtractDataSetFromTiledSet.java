/*
 * Finds enriched regions in plus- and minus-strand tiled sets and stores them as a new location
 * set with one data set value per location. A region extractor scans each strand's sets and
 * refines the regions, optionally on a scaffold location set. The per-sequence results are merged,
 * with minus-strand locations appended to the plus-strand lists. The merged locations and their
 * values are written to a temp tab file, which is then imported twice: once as locations into a
 * new location set, and once as values into a new data set bound to it. Cancellation, an exceeded
 * location cap or an empty result ends with success null and nothing imported. On an exception,
 * any data set or location set already created under the temp names is removed.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.TiledSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;
import annotations.location.ValuedLocation;

import io.database.DatabaseUpdater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.StaticSettings;

import utilities.dataTransform.TransformValues;
import utilities.tiled.TiledSetEnrichedRegionExtractor;

/**Extracts Locations meeting the criteria and imports them as a LocationSet with a single
 * DataSet holding the value of each Location.*/
public class ExtractDataSetFromTiledSet extends DatabaseTask {

	//fields
	private static File tempFile = new File (StaticSettings.TEMP_PATH + "temp_locExtract.tab");

	//constructor
	public ExtractDataSetFromTiledSet (
		final JComponent owner,
		final LocationSet tempLocationSet,
		final DataSet tempDataSet,
		final int windowSize,
		//criteria for passing a region
		final double minAvgCoverage,
		final double trimmingFraction,
		final int minLocationSize,
		//stranded tiled sets
		final List<TiledSet> tiledSetsPlus,
		final List<TiledSet> tiledSetsMinus,
		//value transforms
		final ValueTransform individualValuesTransform,
		final TransformValues acrossTiledSetsTransform,
		//null or set of locations to scaffold the new locations on
		final LocationSet optionalScaffoldLocationSet,
		final Integer optionalGapFill,
		final boolean splitMultiLocSpansAfterScaffolding,
		//optional, maybe null
		final double[] optionalBGfrequencies){

		// The task's inherited state is set before the runnable exists. The runnable reads dialog,
		// success and errorMessage from it.
		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;

		this.heavyRunnable = new Runnable(){ public void run(){
			// The updater is only needed to remove partially imported sets in the catch block.
			DatabaseUpdater updater = DatabaseUpdater.getInstance();
			BufferedWriter out = null;
			try {	
				//extract locations plus
				Map<Sequence,List<ValuedLocation>> seq2locs = new HashMap<Sequence,List<ValuedLocation>>();
				// If there are no plus-strand sets, seq2locs stays an empty map, and the minus
				// results are merged into it.
				if (tiledSetsPlus.isEmpty() == false){
					dialog.setCurrent ("--> Extracting from plus-strand Tiled Set(s)...", null);
					TiledSetEnrichedRegionExtractor extractorPlus = new TiledSetEnrichedRegionExtractor (windowSize, minAvgCoverage, trimmingFraction, minLocationSize, tiledSetsPlus, individualValuesTransform, acrossTiledSetsTransform, true);
					extractorPlus.setProgressReporter(dialog);
					// The task itself is passed as the cancel requester, so the extractor sees the
					// same cancel request as the checks here.
					extractorPlus.setCancelRequester(ExtractDataSetFromTiledSet.this);
					//do the extraction
					extractorPlus.startScan();
					// An exceeded location cap is handled like a cancel: success null and nothing
					// written or imported.
					if (isCancelRequested() || extractorPlus.exceededLocationCap()) {
						dialog.setCurrent ("--> CANCELED.", null);
						success = null;
						return;
					}
					//do the refinement
					extractorPlus.doLocationRefinement(optionalScaffoldLocationSet, splitMultiLocSpansAfterScaffolding, optionalGapFill);
					if (isCancelRequested() || extractorPlus.exceededLocationCap()) {
						dialog.setCurrent ("--> CANCELED.", null);
						success = null;
						return;
					}
					// This map becomes the merge target for the minus-strand results.
					seq2locs = extractorPlus.getSeq2LocMap();
				}
				int plusStrandLocCount = 0;
				// This is counted before the minus merge, so the minus count shown later is
				// locCount minus this value.
				for (List<ValuedLocation> locs: seq2locs.values()) plusStrandLocCount+=locs.size();

				if (tiledSetsMinus.isEmpty() == false){
					dialog.setCurrent ("--> Extracting from minus-strand Tiled Set(s)...", null);
					TiledSetEnrichedRegionExtractor extractorMinus = new TiledSetEnrichedRegionExtractor (windowSize, minAvgCoverage, trimmingFraction, minLocationSize, tiledSetsMinus, individualValuesTransform, acrossTiledSetsTransform, false);
					extractorMinus.setProgressReporter(dialog);
					extractorMinus.setCancelRequester(ExtractDataSetFromTiledSet.this);
					extractorMinus.setProgressReporter(dialog);
					extractorMinus.setCancelRequester(ExtractDataSetFromTiledSet.this);
					//do the extraction
					extractorMinus.startScan();
					if (isCancelRequested() || extractorMinus.exceededLocationCap()) {
						dialog.setCurrent ("--> CANCELED.", null);
						success = null;
						return;
					}
					//do the refinement
					extractorMinus.doLocationRefinement(optionalScaffoldLocationSet, splitMultiLocSpansAfterScaffolding, optionalGapFill);
					if (isCancelRequested() || extractorMinus.exceededLocationCap()) {
						dialog.setCurrent ("--> CANCELED.", null);
						success = null;
						return;
					}
					Map<Sequence,List<ValuedLocation>> seq2locsMinus = extractorMinus.getSeq2LocMap();
					//merge results
					for (Sequence seq: seq2locsMinus.keySet()){
						// A sequence found only on the minus strand gets a fresh list. A sequence
						// found on both strands has its minus locations appended after the plus
						// ones.
						if (seq2locs.containsKey(seq) == false) seq2locs.put(seq, new ArrayList<ValuedLocation>());
						seq2locs.get(seq).addAll(seq2locsMinus.get(seq));
					}
				}
				//anything?
				int locCount = 0;
				for (List<ValuedLocation> locs: seq2locs.values()) locCount+=locs.size();
				// Returning here, before the temp file or any set is created, leaves nothing to
				// clean up except the dialog.
				if (locCount == 0){
					//no locations passed the filter
					dialog.setCurrent ("--> CANCELED: No Locations met extraction criteria!", null);
					success = null;
					return;
				}

				//write locations to temp file
				dialog.setCurrent ("--> Writing "+NumberFormat.getInstance().format(plusStrandLocCount)+" plus-strand and "+NumberFormat.getInstance().format(locCount-plusStrandLocCount)+" minus-strand Locations to temp file...", null);
				// Any leftover file from an earlier run is removed. tempFile is a single static
				// path shared by all instances.
				if (tempFile.exists()) tempFile.delete();
				out = new BufferedWriter (new FileWriter (tempFile));
				out.write (Location.getHeaderForFileEntry());
				// The data column is headed by the data set's name, and importData later matches
				// it through dataSet2header.
				out.write ("\t"+tempDataSet.getName());
				out.newLine();

				for (List<ValuedLocation> locs: seq2locs.values()){
					//for each location
					for (ValuedLocation loc: locs){
						//check for interrupt request
						if (isCancelRequested()){
							dialog.setCurrent ("--> CANCELED.", null);
							success = null;
							return;
						}
						//write
						out.write (Location.getSeqNameMinMaxStrandForFileEntry(loc));
						// The value column follows the location columns on the same tab-separated
						// line.
						out.write("\t"+loc.getValue());
						out.newLine();
					}
				}
				// The file is closed here so the import calls read it complete. The second close
				// in finally has no effect on a closed BufferedWriter.
				out.close();
				
				//clear seq2Locs
				seq2locs = null;

				//import locations from temp file
				LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, tempLocationSet);
				// locCount is passed as the number of rows the file holds.
				ClearingHouseForImport.importLocations (tempFile, ImportFileType.Normal, locCount, dialog, newLocationSet, optionalBGfrequencies);

				//make new data set
				DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(tempDataSet.getProjectAnno(), newLocationSet, tempDataSet.getDataType(), tempDataSet.getName(),tempDataSet.getDescription()));
				Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
				// The key is the new data set and the value is the column header written earlier,
				// so the import can find this set's column.
				dataSet2header.put(newDataSet, newDataSet.getName());

				//add data to dataset
				ClearingHouseForImport.importData(dialog, locCount, newLocationSet , tempFile, ImportFileType.Normal, dataSet2header, true);
				success = true;

			}catch (Exception e) {
				Logger.getLogger("log").log(Level.SEVERE, "Extract Locations from Tiled", e);
				//try to delete dataSet by fetching by name and projectAnno
				DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(tempDataSet.getName(), tempDataSet.getProjectAnno(), true);
				if (newDataSet != null){
					try {
						updater.dataSet_REMOVE(newDataSet);
					} catch (Exception e1) {
						Logger.getLogger("log").log(Level.SEVERE, "Import Data Set", e1);
					}		
				}
				//remove the locationSet
				LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(tempLocationSet.getName());
				if (newLocationSet != null){
					try {
						updater.locationSet_REMOVE(newLocationSet);
					} catch (Exception e1) {
						Logger.getLogger("log").log(Level.SEVERE, "Import Location Set", e1);
					}
				}
				errorMessage.add("Extraction Failed.");
				errorMessage.add(e.getMessage());
				success = false;
			} finally {
				cleanupDialog();
				// The temp file is deleted after every outcome, including cancel and failure.
				if (tempFile.exists()) tempFile.delete();
				if (out != null) {
					try {
						out.close();
					}catch (IOException ioe) {
						Logger.getLogger("log").log(Level.SEVERE, "Extract Locations from Tiled (stream error)", ioe);
					}
				}
			}
		}};
	}
}
