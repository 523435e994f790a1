/*
 * Callback contract for receiving each new activity of generic type T.
 */
package gui.interfaces;

public interface ActivityListener<T> {
	
	public void newActivity(T activity);

}
