/*
 * Callback invoked, with no arguments, when cancellation is requested.
 */
package gui.interfaces;

public interface CancelListener {
	
	public void cancelRequested();

}
