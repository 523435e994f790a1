/*
 * Callback receiving the tracker's groups of items after each change.
 */
package gui.newplot.tables.ordering;

import java.util.List;

public interface OrderUpdateListener {
	
	public void orderUpdated(List<List<Orderable>> orderables);
}
