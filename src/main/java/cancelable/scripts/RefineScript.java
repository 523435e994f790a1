/*
 * Builds a sorted and optionally refined list of locations from a location set, as a cancelable
 * script. run gets its locations in one of two ways: from an overlap filter, waiting for it to
 * finish, or straight from the database. When there is no overlap filter, run narrows those
 * locations by a data filter, then sorts them. If refinement criteria are set, each location is
 * replaced by a width-limited sub-location centered on its midpoint or on its strongest data
 * value. Errors, timeouts and cancel requests end run early, and getResult yields locations only
 * after a run that reached its end.
 */
package cancelable.scripts;

import annotations.LocationSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.location.Location;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.ProgressReporter;
import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RefineScript extends AbstractCancelableScript {
    
    private final LocationSet locationSet;
    /**
     * Null skips refinement, so the result is just the fetched, filtered and sorted locations.
     */
    private final RefinementPanel.RefinementCriteria refineCriteria;
    /**
     * When non-null, this supplies the locations, and the data filter is then not applied even if
     * one is given.
     */
    private final OverlapFilter overlapFilter;
    /**
     * Applied only when overlapFilter is null; its passing IDs select from every location of the
     * set.
     */
    private final DataFilter dataFilter;
    
    
    // Result
    private List<Location> refinedLocations = null;

    public RefineScript(LocationSet locationSet, 
            RefinementPanel.RefinementCriteria refineCriteria, 
            OverlapFilter overlapFilter,
            DataFilter dataFilter) {
        this.locationSet = locationSet;
        this.refineCriteria = refineCriteria;
        this.overlapFilter = overlapFilter;
        this.dataFilter = dataFilter;
    }

    @Override
    public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
        // isDone, errorReport and finishedSuccessfully are inherited; once any run has ended,
        // successfully or not, later calls return at once.
        if (isDone) return;
        
        if (progress != null) progress.setProgress("Refining Locations...");
        
        DatabaseFetcher ldf = DatabaseFetcher.getInstance();
        
        // Get Locations (via filter)
        List<Location> locations = null;
        if (overlapFilter != null) {
            // Starts the overlap filter if needed and blocks until it ends; a failed overlap task
            // surfaces here as a RuntimeException, since only SQLException is caught on the other
            // path.
            locations = overlapFilter.getPassingLocations(true);
        } else {
            try {
                locations = ldf.locations_GET(locationSet);
            } catch (SQLException e) {
                errorReport.addErrorMessage("Error occurred while fetching Locations");
                Logger.getLogger("log").log(Level.SEVERE, "Refine script error", e);
                isDone = true;
                return;
            }
        }
        
        // Start data filter (if any)
        boolean useDataFilter = dataFilter != null && overlapFilter == null;
        // Waits at most 60 seconds; on timeout the filter task keeps running but this run stops
        // with an error.
        if (useDataFilter) {
            boolean success = dataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
            if (!success) {
                errorReport.addErrorMessage("The filter timed out before completing");
                isDone = true;
                return;
            }
        }
        
        // Check for cancel request 
        if (cancelRequester.isCancelRequested()) {
            isDone = true;
            return;
        }
        
        // Apply filter (if any)
        if (useDataFilter) {
            // The wait above succeeded, so the filter is done and the capacity equals its passing
            // count.
            List<Location> newLocations = new ArrayList<Location>(dataFilter.getNumPassingIfDone());
            for (Location l : locations) {
                // passes binary-searches the filter's ascending list of passing IDs for this
                // location's ID.
                if (dataFilter.passes(l.getUNIQUE_ID())) {
                    if (cancelRequester.isCancelRequested()) {
                        isDone = true;
                        return;
                    }
                    newLocations.add(l);
                }
            }
            locations.clear();
            locations = newLocations;
        }
        
        // Sort locations
        Collections.sort(locations);
        
        // Apply refinement
        if (refineCriteria != null) {
            List<Location> newLocations = new ArrayList<Location>(locations.size());
            Iterator<Location> iter = locations.iterator();
            while(iter.hasNext()) {
                if (cancelRequester.isCancelRequested()) {
                    isDone = true;
                    return;
                }
                Location loc = iter.next();
                
                // Figure out where to center, decimal or integer
                int centeringPosition;
                // Midpoint centering needs no database access; the other mode queries the peak
                // data set for every location.
                if (refineCriteria.isMidpointCentered()) {
                    centeringPosition = loc.getMidpointRoundDown();
                } else {
                    try {
                        // Fetches the peak data set's locations whose midpoint lies inside loc,
                        // then their values in the same order.
                        List<Location> dataLocations = 
                                ldf.locations_GET_USING_OVERLAP_CRITERION(refineCriteria.getDataSetForPeakFiltering().getLocationSet(), loc, LocationOverlapCriterion.ContainsMidpoint);
                        if (refineCriteria.getDataSetForPeakFiltering().isDecimal()) {
                            double[] vals = ldf.data_GET_DECIMAL(refineCriteria.getDataSetForPeakFiltering(), dataLocations);
                            int maxIndex = 0;
                            Double maxVal = null;
                            for (int i=0; i<vals.length; i++) {
                                // Keeps the first highest non-NaN value, because later equal
                                // values fail the strict comparison; for [NaN, 3.0, 5.0, 5.0]
                                // maxIndex ends at 2.
                                if (!Double.isNaN(vals[i]) && (maxVal==null || vals[i] > maxVal)) {
                                    maxVal = vals[i];
                                    maxIndex = i;
                                }
                            }
                            // With no data locations, or only NaN values, maxVal stays null and
                            // the location's own midpoint is used.
                            centeringPosition = maxVal==null ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();

                        } else {
                            Integer[] vals = ldf.data_GET_INTEGER(refineCriteria.getDataSetForPeakFiltering(), dataLocations);
                            int maxIndex = 0;
                            Integer maxVal = null;
                            for (int i=0; i<vals.length; i++) {
                                // Null entries mean no value and are skipped, with the same
                                // midpoint fallback as the decimal branch.
                                if (vals[i] != null && (maxVal==null || vals[i] > maxVal)) {
                                    maxVal = vals[i];
                                    maxIndex = i;
                                }
                            }
                            centeringPosition = maxVal==null ? loc.getMidpointRoundDown() : dataLocations.get(maxIndex).getMidpointRoundDown();
                        }
                    } catch (SQLException e) {
                        errorReport.addErrorMessage("Error occurred while refining Locations");
                        Logger.getLogger("log").log(Level.SEVERE, "Refine script error", e);
                        isDone = true;
                        return;
                    }
                }
                
                Location newLoc;
                // Both builders limit the new location to getMaxWidth around centeringPosition;
                // the flag picks the centered builder or the plain one.
                if (refineCriteria.isForcePeakCenteringMidpoint()) {
                    newLoc = Location.getCenteredSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth());
                } else {
                    newLoc = Location.getSubLocation(loc, centeringPosition, refineCriteria.getMaxWidth(), false);
                }
                // The refined location keeps the original's unique ID, so ID-based lookups still
                // match it.
                newLoc.setUNIQUE_ID( loc.getUNIQUE_ID() );
                newLocations.add(newLoc);
                
            }
            locations.clear();
            locations = newLocations;
        }
             
        // Store and exit
        refinedLocations = locations;
        if (progress!=null) progress.setProgress("Done!", 100);
        isDone = true;
        finishedSuccessfully = true;
    }

    
    public List<Location> getResult() {
        // finishedSuccessfully is set only at the end of run, so any error, timeout or cancel
        // makes this return a new empty list instead of null.
        if (!finishedSuccessfully) {
            return new ArrayList<Location>();
        } else {
            return refinedLocations;
        }
    }
}
