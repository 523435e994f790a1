package data.filters;

import annotations.DataSet;
import annotations.LocationSet;

import gui.interfaces.ActivityListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

/**
 * Runs a DataFilterTask once, in the background, and answers ID tests from its sorted passing
 * list. All configs must share one location set, and the first config's set is exposed.
 */
public class DataFilter implements PropertyChangeListener, IDFilter {
    
    private final DataFilterTask task;
    private final LocationSet locationSet;
    private final List<ActivityListener<DataFilter>> oneTimeCompletionListeners;
    private boolean lockAgainstCancelRequest = false;

    public DataFilter(List<DataFilterConfig> configs) {
        task = new DataFilterTask(configs);
        task.addPropertyChangeListener(this);
        oneTimeCompletionListeners = new ArrayList<ActivityListener<DataFilter>>();
        // An empty config list fails here on get(0).
        locationSet = configs.get(0).getDataSet().getLocationSet();
    }
    

    /////////////////////////////////////////////////////////////////////////////
    // Start
    /////////////////////////////////////////////////////////////////////////////  
   
    /** Does nothing if task has been started */
    public boolean startFilter() {
        // A SwingWorker can run only once, so only a PENDING task is started. Each start creates
        // its own cached thread pool.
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

    @Override
    public boolean passes(int ID) {
        // Starts the task if needed and blocks until it is done. The binary search relies on the
        // task returning IDs sorted ascending. A cancelled filter passes no ID, also when it is
        // cancelled while this call waits.
        startFilter();
        try {
            return !task.isCancelled() && Collections.binarySearch(task.get().getPassing(), ID) >= 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (CancellationException e) {
            return false;
        }
        return false;
    }
    
    /** Returns NULL if not done */
    public Integer getNumNotNullIfDone() {
        // Null when the task is not done or was cancelled, and also when getting the result fails.
        if (isDoneAndNotCancelled()) {
            try {
                return task.get().getNumTested();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            } catch (ExecutionException e) {
                e.printStackTrace();
                return null;
            }            
        }
        return null;
    }

    
    /** If not done, returns zero */
    public Integer getNumPassingIfDone() {
        // A result that is not ready and an empty result both give zero, so callers cannot tell
        // them apart.
        if (isDoneAndNotCancelled()) {
            try {
                return task.get().getPassing().size();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }            
        }
        return 0;
    }
    
    public int getNumFilters() {
        return task.getConfigs().size();
    }
    
    public List<DataFilterConfig> getConfigs() {
        return task.getConfigs();
    }
    
    
    /** Scaning for references to dataSet is not recursive, so the parameter should be the root DataSet, 
     *  not a child */
    public boolean containsReferenceToDataSet(DataSet dataSet) {
        for (DataFilterConfig config : getConfigs()) {
            if (config.getDataSet() == dataSet) {
                return true;
            }
        }
        return false;
    }

    public boolean startIfNeededAndBlockUntilDone(long timeout, TimeUnit units) {
        try {
            startFilter();
            // On timeout the task keeps running and false is returned. Interruption, failure and
            // cancellation (before or during the wait) also give false.
            task.get(timeout, units);
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            return false;
        } catch (CancellationException e) {
            return false;
        }
        return false;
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
        // While locked, cancel requests are ignored. cancel(false) does not interrupt; the task
        // checks isCancelled() between its own steps.
        if (!lockAgainstCancelRequest) {
            task.cancel(false);
        }
    }
    public boolean isDone() {
        return task.isDone();
    }
    public boolean isCancelled() {
        return task.isCancelled();
    }
    public boolean isDoneAndNotCancelled() {
        return isDone() && !isCancelled();
    }
    public void addCompletionListener(ActivityListener<DataFilter> listener) {
        // A listener added after completion is called at once, on the caller's thread. Otherwise
        // it is called once, when the DONE state change is fired.
        if (isDone()) {
            listener.newActivity(this);
        } else {
            oneTimeCompletionListeners.add(listener);
        }
    }
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
            for (ActivityListener<DataFilter> listener : oneTimeCompletionListeners) {
                listener.newActivity(this);
            }
            // Cleared after firing, so each listener hears completion only once.
            oneTimeCompletionListeners.clear();
        }
    }
   
    
    /////////////////////////////////////////////////////////////////////////////
    // Misc
    /////////////////////////////////////////////////////////////////////////////
    
    public LocationSet getLocationSet() {
        return locationSet;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(locationSet.getName() + ": ");
        sb.append(task.getConfigs().size() + " filter(s)");
        return sb.toString();
    }

}
