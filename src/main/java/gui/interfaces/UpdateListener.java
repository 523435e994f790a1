/*
 * Generic callback receiving an updated item typed as a plain Object.
 */
package gui.interfaces;

public interface UpdateListener {
	
	public void updated(Object item);

}
