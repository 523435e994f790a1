/*
 * Callback notified, with no arguments and no return value, that something is closing.
 */
package gui.interfaces;

public interface ClosingListener {

	public void isClosing();
	
}
