/*
 * Callback fired, with no arguments, when a dialog asks for cancellation.
 */
package gui.interfaces;

public interface DialogCancelListener {
	
	public void dialogCancelRequest();

}
