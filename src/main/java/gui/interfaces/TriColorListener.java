/*
 * Callback receiving a new array of AWT Color values.
 */
package gui.interfaces;

import java.awt.Color;

public interface TriColorListener {
	
	public void newColors(Color[] cs);

}
