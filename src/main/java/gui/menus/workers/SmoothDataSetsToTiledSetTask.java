/*
 * Smooths one or more Data Sets that share a Location Set and stores the result as a new Tiled
 * Set. For each ordered Sequence it fetches the overlapping Locations and loads every Data Set's
 * values at them. It then smooths in 200,000-position windows and writes the kept values as
 * variableStep wiggle lines to a shared temp file. That file is parsed into a WiggleProfile, the
 * new Location Set and Data Set are imported, tiles are encoded, and the tiled data is written to
 * the database. Failures and cancellation after encoding call doCleanUpForTiled, and finally
 * removes the temp file.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import gui.menus.components.commonelements.TiledSetConfiguration;
import gui.menus.util.peaksAndSmoothing.SmoothingSettings;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledEncoder;
import io.flatfiles.tiled.TiledSign;
import io.flatfiles.tiled.WiggleHeader;
import io.flatfiles.tiled.WiggleProfile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.math.util.MathUtils;

import utilities.FileAndStringUtilities;
import utilities.peak.MidpointsAndValues;
import utilities.peak.SmoothingUtility;

public class SmoothDataSetsToTiledSetTask extends DatabaseTask {

	public SmoothDataSetsToTiledSetTask(final JComponent owner, final TiledSetConfiguration config,
										final SmoothingSettings smoothSettings, final List<DataSet> sourceDataSets) {
		
		this.owner = owner;
		
		indeterminate = true;
		cancelSupported = true;
		
		heavyRunnable = new Runnable(){
			public void run() {
				
				BufferedWriter out = null;
				// Shared import file name; it is cleared first and handed to config before
				// writing.
				File tempFile = ClearingHouseForImport.tempTiledSetFile;
				
				try {

					if (tempFile.exists()) {
						tempFile.delete(); // deleted in case it exists in the shared temp file name
					}
					config.setWigFile(tempFile);
					out = new BufferedWriter(new FileWriter(tempFile));
					
					// Smoothing setup
					SmoothingUtility smoother = new SmoothingUtility(smoothSettings.getSmoothingWindowFlank(), smoothSettings.getMinWeightedLocationSum(), smoothSettings.getDataMergeOperation());
					
					// All Data Sets are read at the Locations of the first one's Location Set and
					// ordered by its Sequence Set; an empty list makes get(0) throw into the
					// failure path.
					LocationSet locationSetForDataSets = sourceDataSets.get(0).getLocationSet(); // the shared Location Set
					List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(sourceDataSets.get(0).getSequenceSet());

					out.write("track name=smoothing_test"); // track header
					out.newLine();
					
					dialog.setCurrent("--> Smoothing data and writing to temporary file...", null);
					long numValidEntries = 0; // non-NaN values, excluding zeros if they are omitted
					for (Sequence seq : seqs) {
										
						// The chromosome header is written before the emptiness check, so a
						// Sequence without Locations gets a header with no entries; the summary
						// below skips those.
						out.write("variableStep chrom=" + seq.getName());
						out.newLine(); // chromosome header

						List<Location> testSeqLocs = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(locationSetForDataSets, seq.getAsLocation(), LocationOverlapCriterion.AnyOverlap);
						if (testSeqLocs.isEmpty()) {
							continue;
						}
						else {
							dialog.setCurrent("    --> Smoothing " + seq.getName() + " using " + NumberFormat.getInstance().format(testSeqLocs.size()) + " Location(s)...", null);
						}
						
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						
						// Create objects needed for smoothing (use the same Locations for each data set of the 'sourceDataSets' object)
						List<MidpointsAndValues> mavList = new ArrayList<MidpointsAndValues>();
						for (DataSet ds : sourceDataSets) {
							// Every Data Set is fetched at the same testSeqLocs, so all value
							// arrays line up with the same midpoints.
							double[] data = DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, testSeqLocs);
							
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								success = null;
								return;
							}
							
							MidpointsAndValues mav = new MidpointsAndValues(testSeqLocs, data);
							
							// apply spike filter if indicated
							if (smoothSettings.getOptionalDataSpikeMaxChange() != null) {
								// The spike filter reuses the smoother's flank size.
								mav.applySpikeFilter(smoothSettings.getOptionalDataSpikeMaxChange(), smoother.getSmoothingFlankSize());
							}
							
							mavList.add(mav);
						}
						
						// Smoothing across the Sequence
						int increment = 200000;
						// For a Sequence of length 450,000 the windows are 1..200000,
						// 200001..400000 and 400001..450000.
						for (int start = 1; start <= seq.getLength(); start += increment) {
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								success = null;
								return;
							}
							Location smoothRegion = new Location(start, Math.min(start+increment-1, seq.getLength()), true, seq);
							
							// The returned array is indexed from the window start, so entry i is
							// position start+i.
							double[] smoothed = smoother.smoothRegionForMultipleDataSets(smoothRegion, mavList, smoothSettings.getMaxGapToInterpolate(), 0, SmoothDataSetsToTiledSetTask.this);
							
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								success = null;
								return;
							}
							
							for (int i=0; i<smoothed.length; i++) {
								if (Double.isNaN(smoothed[i])) {
									continue;
								}
								// numValidEntries counts only the lines actually written, after
								// dropping NaN and, if configured, zero.
								if (config.isOmitZerosFromFinalTiledSet() && smoothed[i] == 0) {
									continue;
								}
								numValidEntries++;
								out.write((start+i) + " " + smoothed[i]);
								out.newLine();
							}
						}
					}
					out.close();
					
					// Final verification
					if (numValidEntries == 0) {
						// With nothing written the file is deleted at once and success stays null.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog, "No valid smoothed values were found.");
							}
						});
						success = null;
						tempFile.delete();
						return;
					}
					
					// Parse results and compress (if no errors)
					dialog.setCurrent("--> Parsing temporary file (takes ~1min/5million entries)...", null);
					
					// Parsing checks the file against config's Sequence Set and is passed this
					// task so it can see cancellation.
					WiggleProfile profile = new WiggleProfile(tempFile, TiledSign.DoNotAdjust, false, null);
					long start = System.currentTimeMillis();
					profile.parse(config.getSequenceSet(), SmoothDataSetsToTiledSetTask.this);
					long stop = System.currentTimeMillis();
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						tempFile.delete(); // just to be sure
						return;
					}
					// Elapsed time is reported only when a stage takes over one second.
					if (stop-start > 1000) {
						dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
					}
					long count = profile.getCount();
					dialog.setCurrent("    --> Format is valid: " + NumberFormat.getInstance().format(count) + " entries found.", null);
					
					dialog.setCurrent("--> Summary by Sequence:", null);
					for (WiggleHeader header : profile.getHeaders()) {
						if (header.getCounts() == 0) {
							continue;
						}
						dialog.setCurrent("    --> " + header.getSeq().getName() + ": " +
											 NumberFormat.getInstance().format(header.getCounts()) +
											 " entries" +
											 " (MIN: " + NumberFormat.getInstance().format(header.getMinVal()) + ", " +
											 "MAX: " + NumberFormat.getInstance().format(header.getMaxVal()) + ")", null);
					}
					
					dialog.setCurrent("--> Entering Tiled Set (" + config.getName() + ") annotation into database...", null);
					
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, config.getLocationSet(), false);
					DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, config.getDataSet(newLocationSet), false);
					
					String timeEstimate;
					// For 1,300,000 entries this gives 1,300,000/1.3E5 = 10.0 sec; for 11,000,000
					// it gives 11,000,000/5.5E6 = 2.0 min.
					if (count < 5000000) {
						timeEstimate = NumberFormat.getInstance().format(MathUtils.round(count/1.3E5, 1)) + "sec";
					}
					else {
						timeEstimate = NumberFormat.getInstance().format(MathUtils.round(count/5.5E6, 1)) + "min";
					}
					
					dialog.setCurrent("--> Compressing data (will take ~" + timeEstimate + ")...", null);
					
					TiledEncoder encoder = new TiledEncoder();

					start = System.currentTimeMillis();
					encoder.writeTiles(profile, newDataSet, config, SmoothDataSetsToTiledSetTask.this);
					stop = System.currentTimeMillis();
					
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						// Cancelling after encoding removes the Location Set and Data Set that
						// were just imported.
						doCleanUpForTiled(newLocationSet, newDataSet); 
						success = null;
						return;
					}
					
					if (stop-start > 1000) {
						dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
					}
					
					dialog.setCurrent("--> Writing data to database (cannot cancel at this stage)...", null);
					
					// Write to db
					PrimaryDataWriter primaryWriter = encoder.getPrimaryWriter();
					List<BinnedDataWriter> binnedWriters = encoder.getBinnedWriters();
					
					start = System.currentTimeMillis();
					// No cancel check follows this step; the primary and binned tile writers from
					// the encoder are stored together with the parsed headers.
					DatabaseUpdater.getInstance().tiledSet_CREATE(newLocationSet, newDataSet, config.getCompression(), profile.getHeaders(), primaryWriter, binnedWriters);
					stop = System.currentTimeMillis();
					
					if (stop-start > 1000) {
						dialog.setCurrent("    --> Time elapsed: " + FileAndStringUtilities.getTime(start, stop), null);
					}
					
					success = true;
					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Smoothed Tiled Set",e);
					// Cleanup is attempted with config's Location Set and Data Set whether or not
					// the import had reached them.
					doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
					
					errorMessage.add("Tiled Set Import Failed.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				
				finally {
					if (out != null) {
						// This close covers the early returns and exceptions that skip the close
						// above; a close failure also marks the import failed.
						try { out.close(); } catch (IOException e) { 
							Logger.getLogger("log").log(Level.SEVERE, "Import Smoothed Tiled Set",e);
							doCleanUpForTiled(config.getLocationSet(), config.getDataSet());
							errorMessage.add("Tiled Set Import Failed.");
							errorMessage.add(e.getMessage());
							success = false;
						}
					}
					if (tempFile.exists()) {
						tempFile.delete();
					}
					cleanupDialog();
				}
				
			}
		};
	}

}
