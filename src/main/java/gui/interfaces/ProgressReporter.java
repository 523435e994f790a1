/*
 * Sink for progress updates, taking a message, a value or both, plus range changes and an
 * indeterminate-mode toggle.
 */
package gui.interfaces;

public interface ProgressReporter {
	
	public void setProgress(String message, int progress);
	public void setProgress(String message);
	public void setProgress(int percentDone);
	public void updateRange(int min, int max);
	public void setIndeterminate(boolean indeterminate);
	

}
