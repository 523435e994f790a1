package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;

import io.database.DatabaseUpdater;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.ConvertElandExtendedToWiggle;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledCompression;
import io.flatfiles.tiled.TiledEncoder;
import io.flatfiles.tiled.TiledSign;
import io.flatfiles.tiled.WiggleHeader;
import io.flatfiles.tiled.WiggleProfile;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

/**
 * Intercepts ELAND-extended files before import, splits them into plus/minus/both wiggle data,
 * then imports the converted data into the database.
 *
 */
public class ImportTiledElandToDB extends DatabaseTask {
	
	
	/** Three files defined here to ensure they are accessible for the "finally" block. */
	private static File TEMP_ELAND_BOTH_WIG = new File(StaticSettings.TEMP_PATH + "TEMP_ELAND_BOTH_WIG.txt");
	/**
	 * Fixed paths under TEMP_PATH that are shared by every instance. The finally block deletes
	 * whichever of them exist.
	 */
	private static File TEMP_ELAND_PLUS_WIG = new File(StaticSettings.TEMP_PATH + "TEMP_ELAND_PLUS_WIG.txt");
	private static File TEMP_ELAND_MINUS_WIG = new File(StaticSettings.TEMP_PATH + "TEMP_ELAND_MINUS_WIG.txt");

	
	/**
	 * @param applyLog2transform If false, loads raw data values.
	 * @param useLargestDeviationFromZero If true, summary values keep the value farthest from zero.
	 * @param allowSingleBasePairMismatch If true, tolerates a single base pair mismatch.
	 * @param isZeroBasedCoordinates If true, chromosome coordinates are assumed to start at zero when converting to wiggle.
	 * @param readExtension How many additional bases a read is extended when converted to wiggle.
	 * @param readShift How many bases to shift a read when converted to wiggle.
	 * @param primarySpan Width to fill with data points for a single read.
	 */
	public ImportTiledElandToDB(JComponent owner,
								final SequenceSet sequenceSet,
							    final LocationSet locationSetBoth,
							    final DataSet dataSetBoth,
							    final LocationSet locationSetPlus, 
							    final DataSet dataSetPlus, 
							    final LocationSet locationSetMinus, 
							    final DataSet dataSetMinus, 
							    final boolean doNegativeSignForMinus,
							    final TiledCompression compression,
							    final boolean applyLog2transform,
							    final boolean useLargestDeviationFromZero,
							    final boolean allowSingleBasePairMismatch,
							    final boolean isZeroBasedCoordinates,
								final int readExtension, 
								final int readShift, 
								final int primarySpan, 
								
							    final File sourceFile) {
									
		// Checked only when assertions are enabled. At least one single-strand set is required,
		// while the both-strand set is optional.
		assert(locationSetPlus != null || locationSetMinus != null);
		
		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;
		
		this.heavyRunnable = new Runnable() {
			public void run() {
				try {
					
					// converts data to wiggle
					File wigBothFile = locationSetBoth != null ? TEMP_ELAND_BOTH_WIG : null;
					// A strand gets a temp file only when its location set is given, and later
					// steps skip any strand whose file is null.
					File wigPlusFile = locationSetPlus != null ? TEMP_ELAND_PLUS_WIG : null;
					File wigMinusFile = locationSetMinus != null ? TEMP_ELAND_MINUS_WIG : null;
					ConvertElandExtendedToWiggle converter = new ConvertElandExtendedToWiggle(sequenceSet, 
							sourceFile, wigBothFile, wigPlusFile, wigMinusFile, 
							allowSingleBasePairMismatch, 
							isZeroBasedCoordinates,
							readExtension, 
							readShift, 
							primarySpan);
					
					// The converter polls this task for cancellation and reports its progress to
					// the dialog.
					converter.setOptionalCancelRequester(ImportTiledElandToDB.this);
					converter.setOptionalProgressReporter(dialog);
					converter.beginScan();
					
					// checks if canceled
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					
					// makes sure there is at least 1 entry
					if (converter.getNumTtlEntries() == 0) {
						dialog.setCurrent("--> CANCELED (no valid entries).", null);
						success = null;
						return;
					}

					/**
					 * Lists for the following only populated when valid entries exist.
					 */
					List<String> dialogTxt = new ArrayList<String>();
					// These lists run in parallel, so index i in each refers to the same strand.
					// They are filled in the order both, plus, minus, and a strand with zero
					// entries is left out.
					List<LocationSet> locationSets = new ArrayList<LocationSet>();
					List<DataSet> dataSets = new ArrayList<DataSet>();
					List<TiledSign> signs = new ArrayList<TiledSign>();
					List<File> wigFiles = new ArrayList<File>();
					
					// adds both-strand
					if (wigBothFile != null && converter.getNumBothStrandEntries() > 0) {
						locationSets.add(locationSetBoth);
						dataSets.add(dataSetBoth);
						signs.add(TiledSign.DoNotAdjust);
						wigFiles.add(wigBothFile);
						dialogTxt.add("Importing both-strand WIG file (" + NumberFormat.getInstance().format(converter.getNumBothStrandEntries()) + " entries)...");
					}
					
					// adds plus-strand
					if (wigPlusFile != null && converter.getNumPlusStrandEntries() > 0) {
						locationSets.add(locationSetPlus);
						dataSets.add(dataSetPlus);
						signs.add(TiledSign.DoNotAdjust);
						wigFiles.add(wigPlusFile);
						dialogTxt.add("Importing plus-strand WIG file (" + NumberFormat.getInstance().format(converter.getNumPlusStrandEntries()) + " entries)...");
					}
					
					// adds minus-strand
					if (wigMinusFile != null && converter.getNumMinusStrandEntries() > 0) {
						locationSets.add(locationSetMinus);
						dataSets.add(dataSetMinus);
						// Only the minus strand can be negated. The both and plus strands are
						// always loaded unchanged.
						TiledSign sign = doNegativeSignForMinus ? TiledSign.Negative : TiledSign.DoNotAdjust;
						signs.add(sign);
						wigFiles.add(wigMinusFile);
						dialogTxt.add("Importing minus-strand WIG file (" + NumberFormat.getInstance().format(converter.getNumMinusStrandEntries()) + " entries)...");
					}
					
					// imports all WIG files in lists
					for (int i = 0; i < wigFiles.size(); i++) {
						
						// retrieves information for WIG file
						File wigFile = wigFiles.get(i);
						DataSet dataSet = dataSets.get(i);
						LocationSet locationSet = locationSets.get(i);
						TiledSign sign = signs.get(i);
						dialog.setCurrent("--> " + dialogTxt.get(i), null);
						dialog.setCurrent("  --> Processing temporary file: " + wigFile.getName() + " (takes ~1min/5million entries)...", null);
						
						// parses wiggle
						WiggleProfile profile = new WiggleProfile(wigFile, sign, applyLog2transform, null);
						long start = System.currentTimeMillis();
						profile.parse(locationSet.getSequenceSet(), ImportTiledElandToDB.this);
						long stop = System.currentTimeMillis();
						
						// checks if canceled
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						
						// if it took more than a second, inform user of time elapsed
						if ( (stop-start) > 1000 ) {
							dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
						}
						
						// reports counts
						long count = profile.getCount();
						dialog.setCurrent("    --> Format is valid: " + NumberFormat.getInstance().format(count) + " entries found.", null);
						dialog.setCurrent("  --> Summary by Sequence:", null);
						for (WiggleHeader header : profile.getHeaders()) {
							if (header.getCounts() == 0) continue;
							dialog.setCurrent("    --> " + header.getSeq().getName() + ": " + NumberFormat.getInstance().format(header.getCounts()) + " entries"
									+ " (MIN: " + NumberFormat.getInstance().format(header.getMinVal()) 
									+ ", MAX: " + NumberFormat.getInstance().format(header.getMaxVal()) + ")", null);
						}
						
						// imports location set
						dialog.setCurrent("  --> Entering Tiled Set (" + locationSet.getName() + ") annotation into database...", null);
						// Both sets are registered before the tiles are written. The new DataSet
						// is rebuilt around newLocationSet, so it points at the stored location
						// set rather than the one passed in.
						LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet, false);
						DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, 
								new DataSet(dataSet.getProjectAnno(), newLocationSet, dataSet.getDataType(), dataSet.getName(), dataSet.getDescription()), false);
						
						// transforms data then writes to database
						String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(130000, count, 10);
						String estimateTxt = "  --> Compressing data";
						if (estimate != null) estimateTxt += " (will take ~" + estimate + ")";
						estimateTxt += "...";
						dialog.setCurrent(estimateTxt, null);
						
						TiledEncoder encoder = new TiledEncoder();
						start = System.currentTimeMillis();
						encoder.writeTiles(wigFile, newDataSet, profile, compression, sign, applyLog2transform, 
								useLargestDeviationFromZero, null, ImportTiledElandToDB.this,
								StaticSettings.TILED_SET_GRIDS, StaticSettings.TILED_SET_MAX_COUNT_PER_LOC);
						stop = System.currentTimeMillis();
						
						// checks if canceled
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							// Cleans up only the strand in progress. Strands written in earlier
							// passes of this loop stay in the database.
							doCleanUpForTiled(locationSet, dataSet);
							success = null;
							return;
						}
						
						// If it took more than a second, inform user of time elapsed.
						if ( (stop-start) > 1000) dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
						
						// No cancel check follows this write. The only cancel checks in each pass
						// are the ones after parsing and after encoding.
						dialog.setCurrent("  --> Writing data to database (cannot cancel at this stage)...", null);
						PrimaryDataWriter primaryWriter = encoder.getPrimaryWriter();
						List<BinnedDataWriter> binnedWriters = encoder.getBinnedWriters();
						start = System.currentTimeMillis();
						DatabaseUpdater.getInstance().tiledSet_CREATE(newLocationSet, newDataSet, compression, 
								profile.getHeaders(), primaryWriter, binnedWriters);
						stop = System.currentTimeMillis();
						// If it took more than 10 seconds, inform user of time elapsed.
						if ( (stop-start) > 10000) dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
					}
					
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Tiled Set", e);
					
					// On an exception, every requested strand is cleaned up, including any already
					// written in earlier passes.
					if (locationSetBoth != null) doCleanUpForTiled(locationSetBoth, dataSetBoth);
					if (locationSetPlus != null) doCleanUpForTiled(locationSetPlus, dataSetPlus);
					if (locationSetMinus != null) doCleanUpForTiled(locationSetMinus, dataSetMinus);
					
					errorMessage.add("Tiled Set Import Failed.");
					errorMessage.add(e.getMessage());
					success = false;
					
				} finally {
					// cleans up temp files
					if (TEMP_ELAND_BOTH_WIG.exists()) TEMP_ELAND_BOTH_WIG.delete();
					if (TEMP_ELAND_PLUS_WIG.exists()) TEMP_ELAND_PLUS_WIG.delete();
					if (TEMP_ELAND_MINUS_WIG.exists()) TEMP_ELAND_MINUS_WIG.delete();
					cleanupDialog();
				}
			}
		};
	}
}
