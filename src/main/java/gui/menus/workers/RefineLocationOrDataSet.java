/*
 * Builds a new location set, and optionally a data set, from the source locations that pass the
 * given filters, optionally re-centered and cut to a maximum width. Locations come from the
 * overlap filter when one is given, otherwise from the whole source set. The data filter is
 * applied only when there is no overlap filter. The list is then sorted and source values are
 * fetched in that order. Each kept location is written, with its value and any annotation, to a
 * temp file that is imported through ClearingHouseForImport in order: location set, locations,
 * then data set and data. success is null when nothing is kept, true after import, and false on an
 * exception, after which sets carrying the new names are removed.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.menus.components.commonelements.RefinementPanel;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.ScanFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

public class RefineLocationOrDataSet extends DatabaseTask {

	public RefineLocationOrDataSet(final JComponent owner, final RefinementPanel.RefinementCriteria refineCriteria, final OverlapFilter overlapFilter, final DataFilter dataFilter, final LocationSet sourceLocationSet, final DataSet optionalSourceDataSet, final LocationSet newLocationSet, final DataSet optionalNewDataSet, final boolean includeAnnotationsIfAvailable, final double[] optionalBGfrequencies) {
		this.owner = owner;
		indeterminate = true;
		heavyRunnable = new Runnable() {
			public void run() {
				BufferedWriter out = null;
				try {
					// Annotations are copied only when the source set has them and the caller
					// asked for them.
					final boolean doAnnotation = (sourceLocationSet.isContainsAnnotatedLocations() && includeAnnotationsIfAvailable);
					// Values are read from optionalSourceDataSet, so it must be non-null whenever
					// optionalNewDataSet is.
					boolean doDataSet = optionalNewDataSet != null;

					DatabaseFetcher ldf = DatabaseFetcher.getInstance();
					dialog.setCurrent("--> Checking number of Locations passing filter(s)...", null);
					List<Location> locations = null;
					if (overlapFilter != null) {
						if (!overlapFilter.isDone()) {
							dialog.setCurrent("  --> Waiting for overlap filter to complete...", 0);
						}
						locations = overlapFilter.getPassingLocations(true);
					} else {
						locations = ldf.locations_GET(sourceLocationSet);
					}

					// Any data filter is ignored when an overlap filter is present.
					boolean useDataFilter = (dataFilter != null && overlapFilter == null);
					if (useDataFilter) {
						if (!dataFilter.isDone()) {
							dialog.setCurrent("  --> Waiting for data filter to complete...", 0);
						}
						// Waits at most 60 seconds; a timeout throws, which sends the run to the
						// cleanup path.
						boolean success = dataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
						if (!success) {
							throw new Exception("Sorry, the filter timed out before completing");
						}
						// Keeps the original order and matches each location against the filter by
						// its unique ID.
						List<Location> newLocations = new ArrayList<Location>(dataFilter.getNumPassingIfDone());
						for (Location l : locations) {
							if (dataFilter.passes(l.getUNIQUE_ID())) {
								newLocations.add(l);
							}
						}
						locations.clear();
						locations = newLocations;
					}

					// Sorting happens before the data fetch, so the value arrays line up position
					// for position with the loop below.
					Collections.sort(locations);
					if (locations.isEmpty()) {
						dialog.setCurrent("    --> No Locations passed filter!", null);
						// Nothing is written or imported, and no message dialog is shown.
						success = null;
					} else {
						dialog.setCurrent("--> Processing " + locations.size() + " entries...", null);

						double[] decimalData = null;
						Integer[] intData = null;
						if (doDataSet) {
							if (optionalSourceDataSet.isDecimal()) {
								decimalData = ldf.data_GET_DECIMAL(optionalSourceDataSet, locations);
							} else {
								intData = ldf.data_GET_INTEGER(optionalSourceDataSet, locations);
							}
						}

						File sourceFile = new File(StaticSettings.TEMP_PATH + "Temp_Refine.txt");
						out = new BufferedWriter(new FileWriter(sourceFile));
						out.write(Location.getHeaderForFileEntry());
						if (doDataSet) {
							out.write("\t" + optionalNewDataSet.getName());
						}
						if (doAnnotation) {
							out.write("\t" + StaticSettings.HEADER_ANNO_TAG + "\t" + StaticSettings.HEADER_ANNO_DESC);
						}
						out.newLine();

						// index starts at -1 and advances before any skip, so skipped locations
						// still move it and it stays aligned with decimalData and intData.
						int index = -1;
						int numLocationsKept = 0;
						for (Location loc : locations) {
							//data (if any; possible gaps)
							index++;
							double valDub = Double.NaN;
							Integer valInt = null;
							if (doDataSet) {
								// The type is tested on the new data set but the array was filled
								// by the source set's type, so both must agree or the chosen array
								// is null.
								if (optionalNewDataSet.isDecimal()) {
									valDub = decimalData[index];
									if (Double.isNaN(valDub)) {
										continue; //goes to next entry
									}
								} else {
									valInt = intData[index];
									if (valInt == null) {
										continue; //goes to next entry
									}
								}
							}

							//centering and refinement
							Location originalLocation = loc;
							if (refineCriteria != null) {
								int centeringPosition;
								if (refineCriteria.isMidpointCentered()) {
									centeringPosition = loc.getMidpointRoundDown();
								} else { //center around max data value
									// The filtering data set's locations matching loc by the
									// ContainsMidpoint criterion are fetched, and the first
									// non-missing maximum is taken as the center. The strict ">"
									// keeps the earliest of tied values, e.g. [NaN, 4, 7, 7] gives
									// maxIndex 1. If every value is missing, the location's own
									// midpoint is used.
									List<Location> dataLocations = ldf.locations_GET_USING_OVERLAP_CRITERION(refineCriteria.getDataSetForPeakFiltering().getLocationSet(), loc, LocationOverlapCriterion.ContainsMidpoint);
									if (refineCriteria.getDataSetForPeakFiltering().isDecimal()) {
										double[] vals = ldf.data_GET_DECIMAL(refineCriteria.getDataSetForPeakFiltering(), dataLocations);
										int maxIndex = 0;
										Double maxVal = null;
										for (int i = 0; i < vals.length; i++) {
											if (!Double.isNaN(vals[i]) && (maxVal == null || vals[i] > maxVal)) {
												maxVal = vals[i];
												maxIndex = i;
											}
										}
										centeringPosition = (maxVal == null) ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();
									} else {
										Integer[] vals = ldf.data_GET_INTEGER(refineCriteria.getDataSetForPeakFiltering(), dataLocations);
										int maxIndex = 0;
										Integer maxVal = null;
										for (int i = 0; i < vals.length; i++) {
											if (vals[i] != null && (maxVal == null || vals[i] > maxVal)) {
												maxVal = vals[i];
												maxIndex = i;
											}
										}
										centeringPosition = (maxVal == null) ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();
									}
								}
								// Forced centering calls getCenteredSubLocation; otherwise
								// getSubLocation is used with the same center and maximum width.
								if (refineCriteria.isForcePeakCenteringMidpoint()) {
									loc = Location.getCenteredSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth());
								} else {
									loc = Location.getSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth(), false);
								}
							}

							// Counts only written rows; rows skipped for missing data are
							// excluded.
							numLocationsKept++;
							StringBuffer sb = new StringBuffer();
							sb.append(Location.getSeqNameMinMaxStrandForFileEntry(loc));

							if (doDataSet) {
								sb.append("\t");
								//already checked for null values...
								if (optionalNewDataSet.isDecimal()) {
									sb.append(valDub);
								} else {
									sb.append(valInt);
								}
							}

							//set anno if needed
							if (doAnnotation) {
								// Annotation is looked up with the unrefined location, because the
								// refined loc has new coordinates.
								String[] anno = DatabaseFetcher.getInstance().locationAnno_GET(sourceLocationSet, originalLocation);
								if (anno != null) {
									sb.append("\t");
									if (anno[0] != null) {
										sb.append(anno[0]);
									}
									sb.append("\t");
									if (anno[1] != null) {
										sb.append(anno[1]);
									}
								} else {
									// Empty tag and description cells keep every row's column
									// count equal to the header's.
									sb.append("\t\t");
								}
							}
							out.write(sb.toString());
							out.newLine();
						}
						out.close();

						// Reached when every location was skipped for missing data, leaving a
						// header-only file that is not imported.
						if (numLocationsKept == 0) {
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(dialog, "Filters/refinement yielded no valid results.");
								}
							});
							success = null;
							return;
						}

						//location set and locations
						LocationSet dbNewLocationSet = ClearingHouseForImport.importLocationSet(dialog, newLocationSet);
						ScanFile scanner = new ScanFile(ImportFileType.Normal, sourceFile, 0);
						scanner.scanFile(true, dbNewLocationSet);
						int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();
						ClearingHouseForImport.importLocations(sourceFile, ImportFileType.Normal, numValidLinesNotIncludingHeader, dialog, dbNewLocationSet, optionalBGfrequencies);

						// The data set is created only when requested; without it the file has no
						// value column to import.
						if (doDataSet) {
							//import data set
							DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(optionalNewDataSet.getProjectAnno(), dbNewLocationSet, optionalNewDataSet.getDataType(), optionalNewDataSet.getName(), optionalNewDataSet.getDescription()));

							//import data
							Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
							dataSet2header.put(newDataSet, newDataSet.getName());
							ClearingHouseForImport.importData(dialog, numValidLinesNotIncludingHeader, dbNewLocationSet, sourceFile, ImportFileType.Normal, dataSet2header, true);
						}

						success = true;
					}
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Refine Location and/or Data Set", e);
					//try to delete any data set or location set created if problems encountered at any stage
					if (optionalNewDataSet != null) {
						DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(optionalNewDataSet.getName(), optionalNewDataSet.getProjectAnno(), true);
						if (newDataSet != null) {
							try {
								DatabaseUpdater.getInstance().dataSet_REMOVE(newDataSet);
							} catch (SQLException e1) {
								Logger.getLogger("log").log(Level.SEVERE, "Refine Location/Data Set", e1);
							}
						}
					}

					// The new location set is looked up by name because the imported object is out
					// of scope here; whatever set carries that name is removed.
					LocationSet dbLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(newLocationSet.getName());
					if (dbLocationSet != null) {
						try {
							DatabaseUpdater.getInstance().locationSet_REMOVE(dbLocationSet);
						} catch (SQLException e1) {
							Logger.getLogger("log").log(Level.SEVERE, "Refine Location/Data Set", e1);
						}
					}

					errorMessage.add("Failed to import data.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					// On the normal path the writer is already closed, so this second close has no
					// effect.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							errorMessage.add("Failed to import data.");
							errorMessage.add(e.getMessage());
							success = false;
						}
					}
					// Runs on every exit path, including the early return when no locations were
					// kept.
					cleanupDialog();
				}
			}
		};
	}
}
