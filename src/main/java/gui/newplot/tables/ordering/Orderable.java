/*
 * Item given an order number and asked whether another can share it.
 */
package gui.newplot.tables.ordering;

public interface Orderable {
	
	public boolean supportsOverlap();
	
	public void setOrder(Integer order);
	
	public Integer getOrder();

	public boolean combinesWith(Orderable other);
}
