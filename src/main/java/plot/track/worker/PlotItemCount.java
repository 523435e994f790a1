/*
 * Reports how many items a track has plotted so far.
 */
package plot.track.worker;

public interface PlotItemCount {

	public int getNumItems();
}
