package plot.jfreechartOverride;

import org.jfree.data.xy.XIntervalDataItem;

/**
 * An x-interval data item that also remembers the unique ID of the location it was made from, so
 * that a drawn bar can lead back to its location.
 */
public class MyXIntervalDataItem extends XIntervalDataItem {

	private final int locID;

	/**
	 * The x value of the item is its low end.
	 * 
	 * @param locID the unique ID of the location the item stands for.
	 * @param xLow the low end of the interval.
	 * @param xHigh the high end of the interval.
	 * @param y the value.
	 */
	public MyXIntervalDataItem(int locID, double xLow, double xHigh, double y) {
		super(xLow, xLow, xHigh, y);
		this.locID = locID;
	}

	public int getLocID() {
		return this.locID;
	}
}
