/*
 * Selection callback that also passes an integer quantity with the selection.
 */
package gui.interfaces;

public interface SelectionQuantityListener<T> {

	public void newSelection(T selection, int quantity);

}
