package plot.jfreechartOverride;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * A collection of {@link MyXIntervalSeries}. Like its series, it keeps items by bin, so it is read
 * through {@link #getBin2ListNotDefensivelyCopied(int, int, int)}; the index-based accessors of
 * the dataset throw, as those of the series do.
 */
public class MyXIntervalSeriesCollection extends AbstractIntervalXYDataset implements IntervalXYDataset {

	private final List<MyXIntervalSeries> data = new ArrayList<MyXIntervalSeries>();

	/**
	 * Adds a series and notifies listeners. The collection listens to the series from then on.
	 */
	public void addSeries(MyXIntervalSeries series) {
		this.data.add(series);
		series.addChangeListener(this);
		fireDatasetChanged();
	}

	@Override
	public int getSeriesCount() {
		return this.data.size();
	}

	public MyXIntervalSeries getSeries(int series) {
		return this.data.get(series);
	}

	@Override
	public Comparable getSeriesKey(int series) {
		return this.data.get(series).getKey();
	}

	@Override
	public int getItemCount(int series) {
		return this.data.get(series).getItemCount();
	}

	/**
	 * Whether the series holds no items.
	 */
	public boolean isEmpty(int series) {
		return this.data.get(series).isEmpty();
	}

	/**
	 * See {@link MyXIntervalSeries#getBin2ListNotDefensivelyCopied(int, int)}.
	 */
	public Map<Integer, List<MyXIntervalDataItem>> getBin2ListNotDefensivelyCopied(int series, int minX, int maxX) {
		return this.data.get(series).getBin2ListNotDefensivelyCopied(minX, maxX);
	}

	/*
	 * The index-based accessors below go to the series, which throws for each of them.
	 */
	@Override
	public Number getX(int series, int item) {
		return this.data.get(series).getX(item);
	}

	@Override
	public Number getStartX(int series, int item) {
		return this.data.get(series).getXLowValue(item);
	}

	@Override
	public Number getEndX(int series, int item) {
		return this.data.get(series).getXHighValue(item);
	}

	@Override
	public Number getY(int series, int item) {
		return this.data.get(series).getYValue(item);
	}

	@Override
	public Number getStartY(int series, int item) {
		return getY(series, item);
	}

	@Override
	public Number getEndY(int series, int item) {
		return getY(series, item);
	}
}
