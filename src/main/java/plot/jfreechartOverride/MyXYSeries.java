package plot.jfreechartOverride;

import java.util.Collections;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * A sorted XY series that allows duplicate x values (two locations may share a midpoint) and can
 * take large batches quickly: {@link #addButDontSortOrNotify(double, double)} appends without the
 * sorted insert, and {@link #sortData()} then sorts once.
 */
public class MyXYSeries extends XYSeries {

	/**
	 * @param key the settings (TrackSettings or LineSettings) the series is drawn for.
	 */
	public MyXYSeries(Comparable key) {
		super(key, true, true);
	}

	/**
	 * Appends an item at the end without sorting and without notifying listeners. The series is
	 * out of order until {@link #sortData()} is called.
	 */
	@SuppressWarnings("unchecked")
	public void addButDontSortOrNotify(double x, double y) {
		this.data.add(new XYDataItem(x, y));
	}

	/**
	 * Sorts the items by x, recomputes the series bounds and notifies listeners.
	 */
	@SuppressWarnings("unchecked")
	public void sortData() {
		Collections.sort(this.data);
		// Deleting the empty range 0..-1 removes nothing, but makes the parent recompute its
		// min/max bounds over all items (the appended ones included) and fire a change event.
		delete(0, -1);
	}
}
