/*
 * Callback that receives a boolean when a chart's loading state changes.
 */
package gui.interfaces;

public interface ChartLoadingListener {
	
	public void loadingStateChanged(boolean loading);
}
