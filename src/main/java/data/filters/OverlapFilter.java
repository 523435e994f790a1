/*
 * Wraps an OverlapFilterTask that finds locations of one LocationSet passing a list of overlap
 * configs, optionally after a DataFilter pre-filter. It gives callers a start-once,
 * wait-for-result interface. startFilter launches the task only while it is pending; getters
 * return defaults for an unfinished task or start it and block. The task reports state changes
 * here, and on completion this object calls its queued one-time listeners and clears them.
 * Cancellation never interrupts and can be locked so a started task runs to its end.
 */
package data.filters;

import annotations.LocationSet;
import annotations.location.Location;

import gui.interfaces.ActivityListener;

import io.database.DatabaseFetcher;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.SwingWorker;

public class OverlapFilter implements PropertyChangeListener {
    

    private final LocationSet locationSetToFilter;
    private final DataFilter optionalDataPreFilter;
    private final OverlapFilterTask task;
    private final List<OverlapFilterConfig> configs;
    private final List<ActivityListener<OverlapFilter>> oneTimeCompletionListeners;
    private boolean lockAgainstCancelRequest = false;

    /**
     * At least one config is required; the list is kept by reference, so getConfigs returns the
     * same list.
     */
    public OverlapFilter(LocationSet locationSetToFilter,  
            List<OverlapFilterConfig> configs,
            DataFilter optionalDataPreFilter) {
        if (configs.isEmpty()) {
            throw new IllegalArgumentException("Must have at least one overlap filter");
        }
        this.configs = configs;
        this.locationSetToFilter = locationSetToFilter;
        this.optionalDataPreFilter = optionalDataPreFilter;
        task = new OverlapFilterTask( locationSetToFilter, configs, optionalDataPreFilter );
        // Registered before any start, so the DONE state change is always seen.
        task.addPropertyChangeListener(this);
        oneTimeCompletionListeners = new ArrayList<ActivityListener<OverlapFilter>>();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Start
    /////////////////////////////////////////////////////////////////////////////  
   
    /** Does nothing if task has been started */
    public boolean startFilter() {
        // The PENDING check makes repeated calls start only one run; each start creates a new
        // cached thread pool.
        if (task.getState() == SwingWorker.StateValue.PENDING) {
            Executor executor = Executors.newCachedThreadPool();
            executor.execute(task);
            return true;
        }
        return false;
    }

    
    /////////////////////////////////////////////////////////////////////////////
    // Result (blocks until ready)
    /////////////////////////////////////////////////////////////////////////////
    

    /** If not done, returns zero */
    public Integer getNumPossibleIfDone() {   
        // Returns 0 without waiting when the task is unfinished or cancelled.
        if (!isDoneAndNotCancelled()) return 0;
        
        try {
            return task.get().getNumTested();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }            
        return 0;
    }
    
    /** If not done, returns zero; if the task failed, returns null */
    public Integer getNumPassing(boolean blockIfNotDone) {
        // A true blockIfNotDone starts the task if needed and waits; cancellation gives 0, failure
        // null, and interruption falls through to 0.
        if (isDoneAndNotCancelled() || blockIfNotDone) {
            startFilter();  // Starts only if needed
            try {
                return task.get().getPassing().size();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
                return null;
            } catch (CancellationException e) {
                return 0;
            }            
        }
        return 0;
    }
  
    /** If not done, returns an empty list */
    public List<Location> getPassingLocations(boolean blockIfNotDone) {
        // Same gate as getNumPassing: either finished normally or the caller accepts blocking.
        if (isDoneAndNotCancelled() || blockIfNotDone) {
            startFilter();  // Starts only if needed
            try {
                return task.get().getPassing();     // Blocks until done!
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                // Unlike getNumPassing, a failed task is rethrown unchecked with the task's own
                // cause.
                throw new RuntimeException("Overlap filter task failed", e.getCause());
            } catch (CancellationException e) {
                // A cancelled task, also one cancelled during the wait, yields an empty list.
                return new ArrayList<Location>();
            }            
        }
        // Reached when not finished and not blocking, or after an interrupted wait.
        return new ArrayList<Location>();
    }
    
 
   
    
    /////////////////////////////////////////////////////////////////////////////
    // Control and cancel
    /////////////////////////////////////////////////////////////////////////////
    
    /**  [cancel can be locked by the user using setLock to guarentee that the task
     *  finishes on its own] */
    public void setLock(boolean lockAgainstCancelRequest) {
        this.lockAgainstCancelRequest = lockAgainstCancelRequest;
    }
    public void cancel() {
        if (!lockAgainstCancelRequest) {
            // Ignored while locked; a task cancelled before it starts never runs.
            task.cancel(false); // Never needs interrupting
        }
    }
    
    
    
    public boolean isDone() {
        return task.isDone();
    }
    public boolean isCancelled() {
        return task.isCancelled();
    }
    public boolean isDoneAndNotCancelled() {
        // True only after the task ends without cancellation.
        return task.isDone() && !task.isCancelled();
    }
    
    public LocationSet getLocationSet() {
        return locationSetToFilter;
    }
    public DataFilter getOptionalDataPreFilter() {
        return optionalDataPreFilter;
    }
 
    public List<OverlapFilterConfig> getConfigs() {
        return configs;
    }

    public void addCompletionListener(ActivityListener<OverlapFilter> listener) {
        // A listener added after completion is called at once on the caller's thread, otherwise it
        // waits for the DONE event.
        if (isDone()) {
            listener.newActivity(this);
        } else {
            oneTimeCompletionListeners.add(listener);
        }
    }
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // SwingWorker sends state changes on the event dispatch thread; on DONE each queued
        // listener runs once and the queue is emptied.
        if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
            for (ActivityListener<OverlapFilter> listener : oneTimeCompletionListeners) {
                listener.newActivity(this);
            }
            oneTimeCompletionListeners.clear();
        }
    }
   
    
    /////////////////////////////////////////////////////////////////////////////
    // Misc
    /////////////////////////////////////////////////////////////////////////////
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(locationSetToFilter.getName() + ": ");
        sb.append(configs.size() + " filter(s)");
        // With a pre-filter the text reads like "Name: 2 filter(s) + pre-filter".
        if (optionalDataPreFilter != null) {
           sb.append(" + pre-filter");
        }
        return sb.toString();
    }
    
    /**
     * Sums the location counts of each config's location set; an SQLException stops the loop and
     * the partial sum is returned.
     */
    public long ttlNumLocationsInConfigLocationSets() {
        long size = 0;
        try {
            for (OverlapFilterConfig c : configs) {
                size += DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT( c.getLocationSet() );
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return size;
    }

}
