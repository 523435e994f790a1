/*
 * Callback receiving how much work is done as an integer percentage.
 */
package gui.interfaces;

public interface ProgressListener {
	
	public void percentDone(int percent);

}
