package plot.jfreechartOverride;

import annotations.DataSet;
import annotations.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.ComparableObjectItem;
import org.jfree.data.ComparableObjectSeries;

import plot.settings.LineSettings;
import plot.settings.TrackSettings;

import utilities.Binner;

/**
 * Items are kept in bins chosen by a Binner over the sequence length rather than in the parent's
 * item list. The index-based accessors below therefore throw.
 */
public class MyXIntervalSeries extends ComparableObjectSeries {

    private TrackSettings trackSettings = null;
    private LineSettings lineSettings = null;
    private final Map<Integer, List<MyXIntervalDataItem>> bin2list = new HashMap<>();
    private final Binner binner;

    /**
     * Creates a new series that contains no data. The series is sorted and
     * duplicates are allowed.
     *
     * @param key the series key (<code>null</code> not permitted).
     * @param seqLength the length of the sequence that this dataset
     * represents.
     */
    public MyXIntervalSeries(Comparable key, int seqLength) {
	super(key, true, true);
	this.binner = new Binner(seqLength);

	// Any other key type leaves both settings null, and getDataSetIfAvailable then returns null.
	if (key instanceof TrackSettings) {
	    this.trackSettings = (TrackSettings) key;
	} else if (key instanceof LineSettings) {
	    this.lineSettings = (LineSettings) key;
	}
    }

    /**
     * Returns the DataSet of the settings object that keys this series, or
     * NULL if not available
     *
     * @return
     */
    public DataSet getDataSetIfAvailable() {

	if (this.trackSettings != null) {
	    return this.trackSettings.getDataSet();
	}
	if (this.lineSettings != null) {
	    return this.lineSettings.getDataSet();
	}

	return null;
    }

    /**
     * Retreives the associated TrackSettngs , if available, or NULL if none is
     * found
     *
     * @return
     */
    public TrackSettings getTrackSettingsIfAvailable() {
	return this.trackSettings;
    }

    /**
     * Retreives the associated LineSettngs , if available, or NULL if none is
     * found
     *
     * @return
     */
    public LineSettings getLineSettingsIfAvailable() {
	return this.lineSettings;
    }

    /**
     * Returns a NOT defensively copied internal data structure that maps tile
     * number to all data points that should be included in the tiles.
     *
     * @param minX
     * @param maxX
     * @return
     */
    public Map<Integer, List<MyXIntervalDataItem>> getBin2ListNotDefensivelyCopied(int minX, int maxX) {
	// Only bins that hold items appear in the map. The lists are the stored ones, so changing them
	// alters the series without firing a change event.
	List<Integer> bins = binner.getBinsThatOverlap(minX, maxX);

	Map<Integer, List<MyXIntervalDataItem>> subMap = new HashMap<>();
	for (Integer bin : bins) {
	    if (bin2list.containsKey(bin)) {
		subMap.put(bin, bin2list.get(bin));
	    }
	}
	return subMap;
    }

    /**
     * Returns the number of data items in the series, summed over all bins.
     *
     * @return The item count.
     */
    @Override
    public int getItemCount() {
	// The count is recomputed over all bins on every call.
	int count = 0;
	for (List<MyXIntervalDataItem> values : bin2list.values()) {
	    count += values.size();
	}
	return count;
    }

    /**
     * Returns whether no bins are stored.
     *
     * @return
     */
    public boolean isEmpty() {
	return this.bin2list.isEmpty();
    }

    /**
     * Removes all items and notifies listeners if any were present.
     */
    public void clear() {
	// Listeners are notified only if something was actually removed.
	if (this.getItemCount() > 0) {
	    this.bin2list.clear();
	    fireSeriesChanged();
	}
    }

    public void add(int locID, int xLow, int xHigh, double y, boolean notify) {
	int bin = this.binner.getBin(xLow, xHigh);
	// Each end is widened by half a unit so that the interval covers whole positions. For example,
	// xLow 100 and xHigh 149 become 99.5..149.5, a width of 50.
	double xLowDouble = xLow - 0.5;
	MyXIntervalDataItem item = new MyXIntervalDataItem(locID, xLowDouble, xHigh + 0.5, y);
	if (!this.bin2list.containsKey(bin)) {
	    List<MyXIntervalDataItem> items = new ArrayList<>();
	    items.add(item);
	    bin2list.put(bin, items);
	} else {
	    bin2list.get(bin).add(item);
	}

	// With notify false, listeners are not told about this item.
	if (notify) {
	    fireSeriesChanged();
	}
    }

    public void add(Location loc, double y, boolean notify) {
	add(loc.getUNIQUE_ID(), loc.getMin(), loc.getMax(), y, notify);
    }

    public void add(Location loc, int y, boolean notify) {
	add(loc.getUNIQUE_ID(), loc.getMin(), loc.getMax(), y, notify);
    }

    /**
     * Index-based access has no meaning once items are stored by bin, so each of these methods
     * throws.
     */
    public Number getX(int index) {
	throw new IllegalArgumentException("Method no longer operational.");
    }

    public double getXLowValue(int index) {
	throw new IllegalArgumentException("Method no longer operational.");
    }

    public double getXHighValue(int index) {
	throw new IllegalArgumentException("Method no longer operational.");
    }

    public double getYValue(int index) {
	throw new IllegalArgumentException("Method no longer operational.");
    }

    public ComparableObjectItem getDataItem(int index) {
	throw new IllegalArgumentException("Method no longer operational.");
    }

}
