package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import utilities.tiled.TiledValMapper;

/**
 * Builds one value per location of a location set from tiled-set data and stores the values as a
 * new data set on that location set. Plus-strand locations read from the plus list, all others
 * from the minus list.
 */
public class MapTiledSetsToLocationSet extends DatabaseTask {

    public MapTiledSetsToLocationSet(JComponent owner,
            LocationSet locationSet,
            List<TiledSet> tiledSetSourcesPlus,
            List<TiledSet> tiledSetSourcesMinus,
            int minNumberValuesToKeep,
            DataMergeOperation dataMergeOperation,
            boolean applySelectionCriterionPerTiledSet,
            boolean missingValuesAsZero,
            ValueTransform optionalTransform,
            DataSet dataSetToCreate) {

        this.owner = owner;
        indeterminate = true;
        cancelSupported = true;

        heavyRunnable = new Runnable() {
            public void run() {

                try {
                    DatabaseFetcher fetcher = DatabaseFetcher.getInstance();

                    // tell the user, and get all the associated locations from the location set
                    dialog.setCurrent("--> Fetching locations from " + locationSet.getName() + "...", null);
                    final List<Location> locations = fetcher.locations_GET(locationSet);

                    // create placeholders for giving to a new data set
                    final int[] ids = new int[locations.size()];
                    final Number[] numbers = new Number[locations.size()];

                    int index = -1; // start from -1, so can increment as the first step
                    int numLocsWithNoValAssigned = 0;
                    // Float.NaN widens to a double NaN, so missing values count as 0 only when the
                    // flag is set.
                    double missingValues = missingValuesAsZero ? 0 : Float.NaN;
                    long ttlNumBases = 0;

                    // perform a quick loop to ensure user doesn't exceed max number of bases
                    for (Location loc : locations) {
                        
                        // accumulate total number of bases
                        ttlNumBases += loc.getLength();

                        // allocate 13 bytes per entry in these collections, plus 8 per entry for each quantile collection (*at end)
                        int byteMultiplier = 13;
                        // Each quantile operation adds 8 bytes per entry, and 8 more when the
                        // criterion is applied per tiled set.
                        if (dataMergeOperation.isQuantile()) {
                            byteMultiplier += Double.SIZE / 8;
                            if (applySelectionCriterionPerTiledSet) {
                                byteMultiplier += Double.SIZE / 8;
                            }
                        }
                        List<TiledSet> tiledSetSources = loc.isPlusStrand() ? tiledSetSourcesPlus : tiledSetSourcesMinus;
                        if (tiledSetSources.isEmpty()) continue;
                        byteMultiplier *= tiledSetSources.size(); // multiply by the maximum number of entries (length of each collection)
                        // With a quantile, per-set selection and two sources: (13 + 8 + 8) * 2 =
                        // 58 bytes, so 600000000 / 58 = 10,344,827 bp. With no quantile and one
                        // source the limit is 46,153,846 bp.
                        final int maxLocSize = 600000000 / byteMultiplier;

                        // if a single location has more bases than max, abort import
                        if (loc.getLength() > maxLocSize) {
                            // The worker is off the event thread, so the dialog is shown there and
                            // this thread waits until the user dismisses it.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    JOptionPane.showMessageDialog(dialog, "Import aborted: A Location exceeded the maximum bp length for mapping with this configuration (" + NumberFormat.getInstance().format(maxLocSize) + "bp)");
                                }
                            });
                            // A null success marks an abort or cancel, unlike true (done) and
                            // false (exception).
                            success = null;
                            return;
                        }
                    }

                    dialog.setCurrent("    --> Processing " + NumberFormat.getInstance().format(locations.size()) + " Locations (" + NumberFormat.getInstance().format(ttlNumBases) + "bp)...", null);

                    // for each location, perform quality checks, then map information
                    long start = System.currentTimeMillis();
                    long baseCount = 0;

                    for (Location loc : locations) {

                        index++;

                        // let the user know how things are going
                        if (System.currentTimeMillis() - start > 15000) {
                            dialog.setCurrent("      --> " + NumberFormat.getInstance().format(baseCount) + " of " + NumberFormat.getInstance().format(ttlNumBases) + "bp complete...", null);
                            start = System.currentTimeMillis();
                        }

                        // get proper strand and check for cancel request
                        List<TiledSet> tiledSetSources = loc.isPlusStrand() ? tiledSetSourcesPlus : tiledSetSourcesMinus;
                        // Cancel is checked once per location, before it is mapped; partial
                        // results are discarded and nothing is imported.
                        if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED.", null);
                            success = null;
                            return;
                        }

                        // do actual run
                        TiledValMapper mapper = new TiledValMapper(tiledSetSources, dataMergeOperation, loc, applySelectionCriterionPerTiledSet, missingValues, optionalTransform);
                        double val = mapper.getFinalValue();

                        // add locus id
                        ids[index] = loc.getUNIQUE_ID();

                        // if no data available due to criteria or NaN calculation, alert user
                        if (Double.isNaN(val) || mapper.getNumberSetsWithData() < minNumberValuesToKeep) {
                            numLocsWithNoValAssigned++;
                            numbers[index] = null;
                        } else {
                            numbers[index] = val;
                        }

                        // count bases, for logging purposes only
                        baseCount += loc.getLength();
                    }

                    // if no locations had data, bail out
                    if (numLocsWithNoValAssigned == locations.size()) {
                        dialog.setCurrent("    --> No locations had associated data.  Data Set creation aborted.", null);
                        success = true;
                        return;
                    }

                    // otherwise, doublecheck to alert user if any were missing
                    if (numLocsWithNoValAssigned == 1) {
                        dialog.setCurrent("    --> " + numLocsWithNoValAssigned + " location had no assigned data.", null);
                    } else if (numLocsWithNoValAssigned > 1) {
                        dialog.setCurrent("    --> " + numLocsWithNoValAssigned + " locations had no assigned data.", null);
                    }
                    
                    // create new data set and import data
                    DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog,
                            new DataSet(dataSetToCreate.getProjectAnno(), locationSet, dataSetToCreate.getDataType(), dataSetToCreate.getName(), dataSetToCreate.getDescription()));
                    ClearingHouseForImport.importData(dialog, ids, numbers, newDataSet);
                    success = true;
                    return;
                    
                } catch (Exception e) {
                    errorMessage.add("Data Set creation failed.");
                    errorMessage.add(e.getMessage());
                    Logger.getLogger("log").log(Level.SEVERE, "Data set creation from Location Set", e);
                    success = false;
                } finally {
                    // Runs on every path, including the early returns above.
                    cleanupDialog();
                }
            }
        };
    }
}
