/*
 * Base SwingWorker for track loads. Subclasses supply doInBackground; this class registers each
 * worker with the thread tracker on construction, removes it when it finishes and logs any failure
 * of the background task. cancel() notifies the registered listeners and then cancels without
 * interrupting the running thread.
 */
package plot.track.worker.shape;

import gui.interfaces.CancelListener;
import gui.main.GUIController;
import gui.menus.workers.CancelRequester;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import org.jfree.chart.JFreeChart;

import utilities.gui.ThreadTracker;

public class PlotWorker extends SwingWorker<Boolean, Void> implements CancelRequester {
    private final String description;
    Runnable runnable;
    Set<CancelListener> listeners = new HashSet<>();

    public PlotWorker(String description, JFreeChart chart) {
        this.description = description;
        ThreadTracker.getInstance().registerThread(this, chart, description);
    }

    public synchronized void addCancelListener(CancelListener cl) {
        listeners.add(cl);
    }

    /**
     * Notifies all registered cancel listeners, then cancels this worker.
     */
    public void cancel() {
        // Listeners are iterated over a copy, so a listener can add or remove listeners from its
        // callback without disturbing the loop.
        Set<CancelListener> currentListeners = new HashSet<>(listeners);
        for (CancelListener listener : currentListeners) {
            listener.cancelRequested();
        }
        // Passing false means the running thread is not interrupted; doInBackground keeps going
        // until it returns on its own.
        this.cancel(false);
    }

    public void cancelDontNotify() {
        this.cancel(false);
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        // Reaching this means a subclass did not override doInBackground.
        throw new IllegalArgumentException("Illegal PlotWorker access");
    }

    @Override
    public void done() {
        // Removal comes before the cancel check, so cancelled workers are untracked too.
        ThreadTracker.getInstance().removeThread(this);
        if (this.isCancelled()) {
            return;
        }
        try {
            // get() rethrows any exception from doInBackground, which is then logged unless the
            // application is shutting down.
            this.get();
        } catch (Exception e) {
            System.out.println("CAUGHT: " + description);
            if (!GUIController.getInstance().isShuttingDown()) {
                Logger.getLogger("log").log(Level.SEVERE, "PLOTWORKER: " + description, e);
                e.printStackTrace();
            }
        }
    }

    public void removeCancelListeners() {
        listeners.clear();
    }

    @Override
    public boolean isCancelRequested() {
        return isCancelled();
    }

    @Override
    public String toString() {
        return description;
    }
}
