/*
 * Creates a new data set over the locations of one location set by merging values from several
 * source data sets. For each location it fetches the source locations that meet the overlap
 * criterion and collects their decimal or integer values. If enough source data sets contribute a
 * value, it merges them with MathStatics.getResult; otherwise the location gets null. When every
 * location ends up null, creation is skipped. Otherwise the data set is registered and the
 * parallel id and value arrays are imported.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.DataMergeOperation;
import annotations.enums.LocationOverlapCriterion;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import utilities.MathStatics;

public class MapDataSetsToLocationSet extends DatabaseTask {
	public MapDataSetsToLocationSet(JComponent owner, final LocationSet locationSet, final List<DataSet> dataSetSources, final int minNumberValuesToKeep, final LocationOverlapCriterion lsCriterion, final DataMergeOperation dataMergeOperation, final boolean applyPerDataSetFirst, final DataSet dataSetToCreate) {
		this.owner = owner;
		indeterminate = true;
		cancelSupported = true;
		
		heavyRunnable = new Runnable() {
			public void run() {
				try {
					DatabaseFetcher ldf = DatabaseFetcher.getInstance();
					dialog.setCurrent("--> Fetching data from " + dataSetSources.size() + " Data Set(s)", null);
					List<Location> locations = ldf.locations_GET(locationSet);
					// ids and numbers are parallel arrays, indexed by each location's position in
					// the list.
					int[] ids = new int[locations.size()];
					Number[] numbers = new Number[locations.size()];
					int index = 0;
					int numLocsWithNoValAssigned = 0;
					for (Location loc : locations) {
						// Cancellation is checked both per location and per source, and nothing
						// has been written when it returns.
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						ids[index] = loc.getUNIQUE_ID();
						List<double[]> dubVals = new ArrayList<double[]>();
						List<Integer[]> intVals = new ArrayList<Integer[]>();
						for (DataSet dataSetSource : dataSetSources) {
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								success = null;
								return;
							}
							List<Location> sourceLocs = ldf.locations_GET_USING_OVERLAP_CRITERION(dataSetSource.getLocationSet(), loc, lsCriterion);
							// Decimal sources fill dubVals and integer sources fill intVals, so
							// each source adds exactly one array to one of the two lists.
							if (dataSetSource.isDecimal()) {
								dubVals.add(ldf.data_GET_DECIMAL(dataSetSource, sourceLocs));
							} else {
								intVals.add(ldf.data_GET_INTEGER(dataSetSource, sourceLocs));
							}
						}
						
						// This counts data sets, not values: a source counts once if it has at
						// least one non-NaN or non-null value. For example, with
						// minNumberValuesToKeep 2 and sources [NaN, NaN], [3.0] and [1, 2], the
						// count is 2 and the location is kept.
						int numDsWithVals = 0;
						for (double[] vals : dubVals) {
							for (double val : vals) {
								if (!Double.isNaN(val)) {
									numDsWithVals++;
									break;
								}
							}
						}
						for (Integer[] vals : intVals) {
							for (Integer val : vals) {
								if (val != null) {
									numDsWithVals++;
									break;
								}
							}
						}
						if (numDsWithVals < minNumberValuesToKeep) {
							numbers[index] = null;
						} else {
							double val = MathStatics.getResult(intVals, dubVals, dataMergeOperation, applyPerDataSetFirst);
							// A merge that yields NaN is also stored as null, meaning no value for
							// that location.
							if (Double.isNaN(val)) {
								numbers[index] = null;
							} else {
								numbers[index] = val;
							}
						}
						if (numbers[index] == null) numLocsWithNoValAssigned++;
						index++;
					}
					
					// This also holds for an empty location set, where 0 equals 0. Skipping
					// creation is reported as success rather than as an error.
					if (numLocsWithNoValAssigned == locations.size()) {
						dialog.setCurrent("    --> No locations had associated data.  Data Set creation aborted.", null);
						success = true;
						return;
					}
					
					if (numLocsWithNoValAssigned == 1) {
						dialog.setCurrent("    --> " + numLocsWithNoValAssigned + " location had no assigned data.", null);
					} else if (numLocsWithNoValAssigned > 1) {
						dialog.setCurrent("    --> " + numLocsWithNoValAssigned + " locations had no assigned data.", null);
					}
					
					// Only the project, type, name and description are taken from dataSetToCreate;
					// the new set is bound to locationSet.
					DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(dataSetToCreate.getProjectAnno(),
							locationSet, dataSetToCreate.getDataType(), dataSetToCreate.getName(), dataSetToCreate.getDescription()));
					// The null entries are passed along with the ids, so every location in the set
					// is included in the import.
					ClearingHouseForImport.importData(dialog, ids, numbers, newDataSet);
					success = true;
					
				} catch (Exception e) {
					// Nothing created before the failure is cleaned up in this handler.
					errorMessage.add("Data Set creation failed.");
					errorMessage.add(e.getMessage());
					Logger.getLogger("log").log(Level.SEVERE, "Data set creation from Location Set", e);
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
