/*
 * Callback told, with no arguments, that a dialog has closed.
 */
package gui.interfaces;

public interface DialogCloseListener {
	
	public void dialogIsClosed();

}
