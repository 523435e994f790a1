/*
 * Callback receiving each new selection of generic type T.
 */
package gui.interfaces;

public interface SelectionListener<T> {
	
	public void newSelection(T selection);

}
