/*
 * Tracks the PlotWorker tasks drawing each JFreeChart, so charts and the bottom display can show
 * whether anything is loading. registerThread records a worker against its chart and marks that
 * chart as loading. removeThread forgets the worker and clears the chart's loading state once no
 * workers remain for it. Per-chart listeners hear only the switch into and out of loading, and the
 * instance methods synchronize on the shared instance.
 */
package utilities.gui;

import gui.interfaces.ChartLoadingListener;
import gui.main.BottomDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingWorker;

import org.jfree.chart.JFreeChart;

import plot.track.worker.shape.PlotWorker;

public class ThreadTracker {

	private static ThreadTracker singleton;
	Map<PlotWorker, String> worker2desc;
	Map<PlotWorker, JFreeChart> worker2chart = new HashMap<>();
	Map<JFreeChart, Boolean> chart2loading;
	
	Map<JFreeChart, Set<ChartLoadingListener>> chart2listeners;
	
	private ThreadTracker() {
		worker2desc = new HashMap<PlotWorker, String>();
		chart2loading = new  HashMap<JFreeChart, Boolean>();
		chart2listeners = new HashMap<JFreeChart, Set<ChartLoadingListener>>();
	}

	public synchronized void addListener(JFreeChart chart, ChartLoadingListener listener) {
		if (!chart2listeners.containsKey(chart)){
			chart2listeners.put(chart, new HashSet<>());
		}
		chart2listeners.get(chart).add(listener);
	}
	
	public synchronized void chartClosing(JFreeChart chart) {
		List<PlotWorker> workers2close = new ArrayList<>();
		// Matching workers are collected first because removeThread changes worker2chart, which
		// cannot be altered while its key set is being iterated.
		for (PlotWorker worker : worker2chart.keySet()) {
			// Charts are matched by identity, not by equals.
			if (worker2chart.get(worker) == chart)
				workers2close.add(worker);
		}
		for (PlotWorker worker : workers2close) {
			worker.cancel();
			removeThread(worker);
		}
		// Listeners are dropped only after the workers are removed, so they still receive the
		// final not-loading notice.
		if (chart2listeners.containsKey(chart))
			chart2listeners.remove(chart);
	}

	public synchronized void registerThread(PlotWorker thread, JFreeChart chart, String description) {
		// A repeat registration only prints a message; the new description and chart then replace
		// the old ones.
		if ( worker2desc.containsKey(thread) || worker2chart.containsKey(thread))
			System.out.println("THREAD ALREADY REGISTERED?!?!");
		worker2desc.put(thread, description);
		worker2chart.put(thread,chart);
		boolean wasPreviouslyLoading = false;
		if (chart2loading.containsKey(chart) && chart2loading.get(chart))
			wasPreviouslyLoading = true;
		chart2loading.put(chart, true);
		// Listeners are told only when the chart goes from idle to loading, not once for each
		// added worker.
		if (!wasPreviouslyLoading){
			updateListeners(chart, true);
		}
		BottomDisplay.getInstance().setLoading(true);
		
	}

	
	public synchronized void updateListeners(JFreeChart chart, boolean isLoading) {
		if (chart2listeners.containsKey(chart))
			for (ChartLoadingListener l : chart2listeners.get(chart)) 
				l.loadingStateChanged(isLoading);
	}

	public synchronized boolean isLoading() {
		for (JFreeChart chart : this.chart2loading.keySet()){
			if (chart2loading.get(chart)) return true;
		}
		return false;
	}
	public synchronized boolean isLoading(JFreeChart chart) {
		if (chart != null && chart2loading.containsKey(chart)) {
			return chart2loading.get(chart);
		}
		return false;
	}
	
	//TODO:Differentiate completed from ended prematurely. 
	public synchronized boolean removeThread(SwingWorker thread) {

		// Cancel listeners are removed even when the worker was never registered here.
		if (thread instanceof PlotWorker){
			((PlotWorker)thread).removeCancelListeners();
		}
		if (worker2desc.containsKey(thread) && worker2chart.containsKey(thread)) {
			JFreeChart chart = worker2chart.get(thread);
			worker2chart.remove(thread);
			worker2desc.remove(thread);

			// Runs only once the chart's last worker is gone. The bottom display stays loading
			// while workers of other charts remain.
			if (!worker2chart.containsValue(chart)) {
				BottomDisplay.getInstance().setLoading(!worker2chart.isEmpty());
				updateListeners(chart, false);
				chart2loading.remove(chart);

			}

			return true;
		}
		return false;
	}

	public static ThreadTracker getInstance() {
		if (singleton != null)
			return singleton;
		
		singleton = new ThreadTracker();
		
		return singleton;
	}

}
