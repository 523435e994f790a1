/*
 * Callback receiving a new pair of integer minimum and maximum bounds.
 */
package gui.interfaces;

public interface MinMaxListener {
	
	public void newMinMax(int min, int max);

}
