/*
 * Imports a wiggle-format tiled set. The constructor builds the import as a Runnable in
 * heavyRunnable rather than running it. That Runnable first parses and checks the file against the
 * configured sequence set and reports per-sequence counts. It then enters the location set and
 * data set, encodes the tiles, and finally writes the encoder's primary and binned writers to the
 * database. success ends as null when canceled, true when complete, or false on an exception.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;

import gui.menus.components.commonelements.TiledSetConfiguration;

import io.database.DatabaseUpdater;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledEncoder;
import io.flatfiles.tiled.WiggleHeader;
import io.flatfiles.tiled.WiggleProfile;

import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import utilities.FileAndStringUtilities;

public class ImportTiledSetToDB extends DatabaseTask {
	public ImportTiledSetToDB(JComponent owner, final TiledSetConfiguration config) {
		this.owner = owner;
		indeterminate = true;
		cancelSupported = true;
		
		heavyRunnable = new Runnable() {
			public void run() {
				try {
					dialog.setCurrent("--> Error-checking file: " + config.getWigFile().getName() + " " + "(takes ~1min/5million entries)...", null);
					WiggleProfile profile = new WiggleProfile(config);
					long start = System.currentTimeMillis();
					// The task itself is passed to parse, but this method checks for cancellation
					// only after parse returns.
					profile.parse(config.getSequenceSet(), ImportTiledSetToDB.this);
					long stop = System.currentTimeMillis();
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						// Nothing has been entered into the database yet, so a cancel here returns
						// without any clean-up.
						success = null;
						return;
					}
					// Elapsed time is reported only for steps that took longer than one second.
					if (stop - start > 1000) dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
					long count = profile.getCount();
					dialog.setCurrent("    --> Format is valid: " + NumberFormat.getInstance().format(count) + " entries found.", null);
					
					dialog.setCurrent("--> Summary by Sequence:", null);
					for (WiggleHeader header : profile.getHeaders()) {
						// Sequences with no entries are left out of the summary.
						if (header.getCounts() == 0) continue;
						dialog.setCurrent("    --> " + header.getSeq().getName() + ": " +
								NumberFormat.getInstance().format(header.getCounts()) + " entries" +
								" (MIN: " + NumberFormat.getInstance().format(header.getMinVal()) +
								", MAX: " + NumberFormat.getInstance().format(header.getMaxVal()) + ")", null);
					}
					
					dialog.setCurrent("--> Entering Tiled Set (" + config.getName() + ") annotation into database...", null);
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, config.getLocationSet(), false);
					// The location set must be imported first because the data set's configuration
					// is built from the newly returned location set.
					DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, config.getDataSet(newLocationSet), false);
					
					// The helper returns null when the count is below its threshold, and the time
					// hint is then left off the message.
					String estimate = FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(130000, count, 10);
					String estimateTxt = "--> Compressing data";
					if (estimate != null) estimateTxt += " (will take ~" + estimate + ")";
					estimateTxt += "...";
					dialog.setCurrent(estimateTxt, null);
					TiledEncoder encoder = new TiledEncoder();
					start = System.currentTimeMillis();
					encoder.writeTiles(profile, newDataSet, config, ImportTiledSetToDB.this);
					stop = System.currentTimeMillis();
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						// By this point the location set and data set have already been entered,
						// so both are handed to the tiled clean-up before returning.
						DatabaseTask.doCleanUpForTiled(newLocationSet, newDataSet);
						success = null;
						return;
					}
					if (stop - start > 1000) dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
					
					// There is no cancellation check after this point, so once the write starts
					// the import runs to completion or fails.
					dialog.setCurrent("--> Writing data to database (cannot cancel at this stage)...", null);
					PrimaryDataWriter primaryWriter = encoder.getPrimaryWriter();
					List<BinnedDataWriter> binnedWriters = encoder.getBinnedWriters();
					start = System.currentTimeMillis();
					// The headers collected during parsing go in with the encoder's output so that
					// per-sequence information is stored alongside the tiles.
					DatabaseUpdater.getInstance().tiledSet_CREATE(newLocationSet, newDataSet, config.getCompression(),
							profile.getHeaders(), primaryWriter, binnedWriters);
					stop = System.currentTimeMillis();
					if (stop - start > 1000) dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Tiled Set", e);
					DatabaseTask.doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
					// Two lines are added to errorMessage: a general failure line, then the
					// exception's own message.
					errorMessage.add("Tiled Set Import Failed.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					// This runs on every exit, including the early returns for cancellation.
					cleanupDialog();
				}
			}
		};
	}
}
