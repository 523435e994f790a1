/*
 * Callback told that a task finished and whether it succeeded.
 */
package gui.interfaces;

public interface TaskListener {
	
	public void finishedTask(boolean success);

}
