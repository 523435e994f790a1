/*
 * Builds a new Location Set by drawing fixed-width sample Locations from an existing set and
 * importing them into the database. The constructor only configures a cancellable, indeterminate
 * task and stores the work in heavyRunnable. That work gathers candidate Locations: through the
 * overlap filter if one is given, otherwise from the source set narrowed by the data filter. It
 * then writes the samples to a tab-separated temp file with a header and imports the new set and
 * its Locations from that file. On an exception, a set with the new name is looked up and removed;
 * the temp file is deleted and the dialog cleaned up in every case.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.ScanFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

import utilities.SamplerForLocations;

public class SampleLocationsFromLocationSet extends DatabaseTask {

	/**
	 * Set on the Swing event thread inside invokeAndWait and read afterwards by the worker;
	 * invokeAndWait returns only after the dialog closes, so the read sees the user's answer.
	 */
	Boolean proceed = false;
	
	public SampleLocationsFromLocationSet(final JComponent owner, final OverlapFilter overlapFilter, final DataFilter dataFilter,
										  final LocationSet sourceLocationSet, final LocationSet newLocationSet,
										  final int sampleWidth, final int maxNumberLocsToSample,
									 	  final LocationOverlapCriterion overlapCriterion, final boolean sampleLocationsSmallerThanSampleWidth,
									 	  final boolean takeRandomNonOverlappingSamples, final double[] optionalBGfrequencies) {
		
		this.owner = owner;
		
		indeterminate = true;
		cancelSupported = true;
		
		heavyRunnable = new Runnable(){
			public void run() {
				
				BufferedWriter out = null;
				// Holds the samples as sequence, start, end and strand columns so ScanFile and the
				// import can read them back; the finally block deletes it.
				File tempFile = new File(StaticSettings.TEMP_PATH + "Temp_Sample.txt");
				
				try {
					DatabaseFetcher ldf = DatabaseFetcher.getInstance();
					List<Location> locations = null;
					
					// Fetch 
					if (overlapFilter != null) {
						dialog.setCurrent("--> Checking number of Locations passing filter(s)...", null);
						if (!overlapFilter.isDone()) {
							dialog.setCurrent("  --> Waiting for overlap filter to complete...", 0);
						}
						// With an overlap filter the source set is not fetched directly; the
						// filter's passing Locations are the candidates.
						locations = overlapFilter.getPassingLocations(true);
					}
					
					else {
						locations = ldf.locations_GET(sourceLocationSet);
					}
					
					// The data filter is consulted only when there is no overlap filter; if both
					// are given, only the overlap filter decides.
					boolean useDataFilter = dataFilter != null && overlapFilter == null;
					if (useDataFilter) {
						dialog.setCurrent("--> Checking number of Locations passing filter(s)...", null);
						if (!dataFilter.isDone()) {
							dialog.setCurrent("  --> Waiting for data filter to complete...", 0);
						}
						// Blocks up to 60 seconds; a false result is thrown so the catch block
						// marks the task failed.
						boolean success = dataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
						if (!success) {
							throw new Exception("Sorry, the filter timed out before completing");
						}
					}
					
					// This is only applied if there is no overlap filter
					if (useDataFilter) {
						
						// Keep only the Locations passing the data filter
						List<Location> newLocations = new ArrayList<Location>(dataFilter.getNumPassingIfDone().intValue());
						
						// Keeps the candidates whose UNIQUE_ID passes, in their fetched order; the
						// list is presized to the filter's passing count.
						for (Location l : locations) {
							if (dataFilter.passes(l.getUNIQUE_ID())) {
								newLocations.add(l);
							}
						}
						
						locations.clear();
						locations = newLocations;
					}
	
					// Returning here leaves success null, which is neither success nor failure;
					// finally still deletes the temp file and cleans up the dialog.
					if (locations.isEmpty()) {
						dialog.setCurrent("    --> No Locations passed filter!", null);
						success = null;
						return;
					}
					
					// Write temp file 
					dialog.setCurrent("--> Processing " + locations.size() + " entries and writing to temporary file...", null);
					out = new BufferedWriter(new FileWriter(tempFile));
					out.write(StaticSettings.HEADER_SEQUENCE + "\t" + StaticSettings.HEADER_START + 
							  "\t" + StaticSettings.HEADER_END + "\t" + StaticSettings.HEADER_STRAND);
					out.newLine();
					
					int numLocationsKept = 0;
					
					// For writing out the Locations 
					
					if (takeRandomNonOverlappingSamples == false) {
	
						// Randomly rearrange Locations
						Collections.shuffle(locations);
						
						Random r = new Random();
						for (Location loc : locations) {
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								success = null;
								return;
							}
							// At most one sample is taken per source Location, so fewer candidates
							// than the limit yield fewer samples.
							if (numLocationsKept == maxNumberLocsToSample) {
								break; // enough have been written
							}
							// A sequence shorter than the width cannot hold any window of
							// sampleWidth.
							if (loc.getSequence().getLength() < sampleWidth) {
								continue; // Sequence is not long enough for Location sampling and always fails
							}
							Location sample;
							
							// too small
							if (loc.getLength() < sampleWidth && overlapCriterion == LocationOverlapCriterion.FullyContained) { 
								if (sampleLocationsSmallerThanSampleWidth && loc.getSequence().getLength() >= sampleWidth) {
									// Only FullyContained sends small Locations here; the window
									// is centred on the Location and always on the plus strand.
									// Other criteria handle small Locations in the else branch.
									sample = Location.getSizeCenteredAroundMidpointOnPlusStrand(loc, sampleWidth, true);
	
								}
								else {
									continue;
								}
							}
							// allowable size
							else { 
								// Last start whose window still ends on the sequence; for length
								// 1000 and width 100 this is 901, giving window 901..1000.
								int maxStartToStayOnSequence = loc.getSequence().getLength()-sampleWidth+1;
		
								int minStart;
								int maxStart;
								
								if (overlapCriterion == LocationOverlapCriterion.FullyContained) {
									// For Location 500..700 and width 100, starts run 500..601, so
									// the last window is 601..700.
									minStart = loc.getMin();
									maxStart = (loc.getMax()-sampleWidth)+1;
								}
								else if (overlapCriterion == LocationOverlapCriterion.AnyOverlap) {
									// For Location 500..700 and width 100, minStart is 401 (window
									// 401..500 touches 500) and maxStart is 700 (window 700..799),
									// each clamped to the sequence.
									minStart = Math.max(1, (loc.getMin()-sampleWidth)+1); // correct for size to maintain overlap
									maxStart = Math.min(maxStartToStayOnSequence, loc.getMax());
								}
								else if (overlapCriterion == LocationOverlapCriterion.ContainsMidpoint) {
									// For odd width 101, half is 50 and correction 0, so minStart
									// is min-50 and that window is min-50..min+50. For even width
									// 100 the correction of 1 gives min-49..min+50.
									boolean even = sampleWidth%2 == 0;
									int half =  sampleWidth/2;
									
									// Minimum 
									int correction = even ? 1 : 0;
									minStart = Math.max(1, (loc.getMin()-half)+correction);
									
									// Maximum
									maxStart = Math.min(maxStartToStayOnSequence, (loc.getMax()-half)+correction);
								}
								else {
									// Unsupported criterion
									continue;
								}
								
								// Clamping to the sequence can leave an empty range; such
								// Locations are skipped without counting.
								if (maxStart < minStart) {
									continue; // Location is too short for sampling
								}
								
								// nextInt's bound is exclusive, so adding 1 makes maxStart
								// reachable; for 500..601 it draws from 0..101.
								int randomStart = minStart + r.nextInt((maxStart-minStart)+1);
								// The sample keeps the source Location's strand and sequence.
								sample = new Location(randomStart, randomStart+sampleWidth-1, loc.isPlusStrand(), loc.getSequence());
							}
							
							numLocationsKept++;
							writeLocation(sample, out);
						}
					}
					
					else {
						
						// Sample non-overlapping Locations
						SamplerForLocations sampler = new SamplerForLocations(locations, overlapCriterion, sampleWidth);
						
						while (numLocationsKept < maxNumberLocsToSample) {
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								success = null;
								return;
							}
							Location sample = sampler.getSampleOrNullIfNonAvailable();
							if (sample == null) {
								break;
							}
							numLocationsKept++;
							writeLocation(sample, out);
						}					
					}
					
					out.close();
					
					// Final verification
					if (numLocationsKept == 0) {
						// The message is shown on the event thread; nothing is imported and
						// success stays null.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog, "Sampling yielded no valid results due to filtering and/or Location sizes.");
							}
						});
						success = null;
						return;
					}
					else if (takeRandomNonOverlappingSamples && numLocationsKept < maxNumberLocsToSample) {
						// Copied to a final local so the anonymous Runnable can read it.
						final int count = numLocationsKept;
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								final Object[] options = {"Proceed", "Cancel"};
								int n = JOptionPane.showOptionDialog(dialog,
															"Could not sample more than " + NumberFormat.getInstance().format(count) + " Locations without violating overlap rule. Create Location Set anyway?",
															"Verification",
															JOptionPane.YES_NO_OPTION,
															JOptionPane.QUESTION_MESSAGE,
															null,
															options,
															options[1]);
								// OK_OPTION has the same value as the index of "Proceed"; picking
								// "Cancel" or closing the dialog gives false.
								proceed = n == JOptionPane.OK_OPTION;
							}
						});
						if (!proceed) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
					}
					
					// Import Location Set
					LocationSet dbNewLocationSet = ClearingHouseForImport.importLocationSet(dialog, newLocationSet);
					
					// Import Locations
					ScanFile scanner = new ScanFile(ImportFileType.Normal, tempFile, 0);
					// The file is scanned first so the count of non-empty lines, excluding the
					// header, can be passed to the Location import.
					scanner.scanFile(true, dbNewLocationSet);
					int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();
					ClearingHouseForImport.importLocations(tempFile, ImportFileType.Normal, numValidLinesNotIncludingHeader, dialog, dbNewLocationSet, optionalBGfrequencies);
					
					success = true;

				} catch (Exception e) {
					// Removing the set by name undoes a partial import when the failure came after
					// importLocationSet.
					Logger.getLogger("log").log(Level.SEVERE, "Sample Location Set",e);
					// Check if the Location Set has already been added to the DB
					LocationSet dbLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(newLocationSet.getName());
					
					if (dbLocationSet != null) {
						try {
							DatabaseUpdater.getInstance().locationSet_REMOVE(dbLocationSet);
						} catch (SQLException e1) {
							Logger.getLogger("log").log(Level.SEVERE, "Sample Location Set",e1);
						}
					}
					errorMessage.add("Failed to sample Locations");
					errorMessage.add(e.getMessage());
					success = false;

				}
					
				finally {
					if (out != null) {
						// Closing an already closed writer does nothing; this close covers the
						// early returns and exceptions that skip the one above.
						try { out.close(); } catch (IOException e) { errorMessage.add("Failed to sample Locations");
																	 errorMessage.add(e.getMessage());
																	 success = false; }
					}
					tempFile.delete();
					cleanupDialog();
				}
				
			}
		};
	}
	
	/**
	 * Writes one line in the header's column order: sequence name, min, max, and '+' or '-' for
	 * strand.
	 */
	private static void writeLocation(Location loc, BufferedWriter out) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append(loc.getSequence().getName());
		sb.append("\t");
		sb.append(loc.getMin());
		sb.append("\t");
		sb.append(loc.getMax());
		char strand = loc.isPlusStrand() ? '+': '-'; 
		sb.append("\t");
		sb.append(strand);
		out.write(sb.toString());
		out.newLine();
	}

}
