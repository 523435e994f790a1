/*
 * Computes, in a SwingWorker background thread, the ascending IDs of locations that pass every
 * data filter config, that is, the intersection of their passing lists. Pass 1 fetches each
 * config's passing IDs until one list is under a quarter of the location count. From then on it
 * fetches later configs against that shrinking list. Pass 2 keeps the IDs of the smallest list
 * that a binary search finds in every other full list. Cancellation is polled between steps and
 * returns an empty result with a count of 0.
 */
package data.filters;

import annotations.LocationSet;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingWorker;

public class DataFilterTask extends SwingWorker<FilterResult<Integer>, Integer> {
    
    private final List<DataFilterConfig> configs;
    
    /**
     * Every config must use the same LocationSet instance, else IllegalArgumentException; the list
     * is copied so later caller changes do not reach the task.
     */
    public DataFilterTask(List<DataFilterConfig> configs) {
        assert !configs.isEmpty();
        LocationSet ls = null;
        for (DataFilterConfig dfc : configs) {
            if(ls == null) {
                ls = dfc.getDataSet().getLocationSet();
            } else if(dfc.getDataSet().getLocationSet() != ls) {
                throw new IllegalArgumentException("All Data Sets in filter must belong to same Location Set!");
            }
        }
        this.configs = new ArrayList<DataFilterConfig>(configs);
        
    }

    @Override
    protected FilterResult<Integer> doInBackground() throws Exception {
        DatabaseFetcher ldf = DatabaseFetcher.getInstance();

        
        // Pass 1: search for the smallest passing list
        int numNonNull = 0; // Needed to set expected number of passing tests
        
        // Switch to cull mode once a passing list is smaller than 25% of the total number of locations
        long numLocations = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(configs.get(0).getDataSet().getLocationSet());
        boolean cullMode = false;
        // For 1000 locations the cutoff is 250; for 10 locations 2.5 rounds to 3.
        int cullModeCutoff = (int)Math.round((double)numLocations * 0.25);
        List<Integer> cullModeIDs = null;
        List<FilterResult<Integer>> fullSearchResults = new ArrayList<FilterResult<Integer>>();
        
        for (DataFilterConfig config : configs) {
           if (isCancelled()) return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
           
           if (cullMode) {
               // The fetcher gets the config, the current ID list and this task, and its returned
               // list replaces the current one; numNonNull no longer changes.
               cullModeIDs = ldf.data_FILTER_FETCH(config, cullModeIDs, this);
               continue;
           }
           
           FilterResult<Integer> result = ldf.data_FILTER_FETCH(config, this);
           // numNonNull ends as the tested count of the last full fetch, not a total across
           // configs.
           numNonNull = result.getNumTested();  // Reset
           
           
           // Switch to cull mode?
           if (result.getPassing().size() < cullModeCutoff) {
                cullMode = true;
                cullModeIDs = result.getPassing();
                continue;
           }
           // Only results above the cutoff are kept for pass 2; the result that starts cull mode
           // continues as cullModeIDs instead.
           fullSearchResults.add(result);   
        }
        if (isCancelled()) return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
        
        List<Integer> smallestList;
        // In cull mode the culled list is the source even when an earlier full result is smaller.
        if (cullModeIDs != null) {
            smallestList = cullModeIDs;
        } else {
            smallestList = null;
            for (FilterResult<Integer> fr : fullSearchResults) {
                if (smallestList == null || smallestList.size() > fr.getPassing().size()) {
                    smallestList = fr.getPassing();
                }
            }
        }
        // An empty source list means no ID can pass all configs.
        if (smallestList == null || smallestList.isEmpty()) {
            return new FilterResult<Integer>(new ArrayList<Integer>(), numNonNull);
        }

     
        // Pass 2: do (N-1) backward searches, for each fetched ID in the smallest list
        List<List<Integer>> allButSourceList = new ArrayList<List<Integer>>();
        for (FilterResult<Integer> fr : fullSearchResults) {
            // Reference comparison drops only the source list itself; in cull mode no full result
            // is the source, so all stay.
            if (smallestList != fr.getPassing()) {
                allButSourceList.add(fr.getPassing());
            }
        }
        // Sort
        for (List<Integer> ids : allButSourceList) {
            if (isCancelled()) return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
            // Sorted in place, which binarySearch below needs.
            Collections.sort(ids);
        }
        // Binary search loop (single threaded)
        List<Integer> finalPassingIDs = new ArrayList<Integer>();
        for (Integer idFromSmallest : smallestList) {
            if (isCancelled()) return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
            // Filter loop
            boolean pass = true;
            for (List<Integer> ids : allButSourceList) {
                // With source [4, 9] and other lists [1, 4, 7] and [4, 5], 4 is kept and 9 is
                // dropped at the first list.
                if (Collections.binarySearch(ids, idFromSmallest) < 0) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                finalPassingIDs.add(idFromSmallest);
            }
        }
        if (isCancelled()) return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
        // Sort and return results
        Collections.sort(finalPassingIDs);
        return new FilterResult<Integer>(finalPassingIDs, numNonNull);
    }
    
    
    public List<DataFilterConfig> getConfigs() {
        // Returns a copy, so changes to it do not affect the task.
        return new ArrayList<DataFilterConfig>(configs);
    }


    @Override
    public void done() {
    }
    
}
