/*
 * Work run with a CancelRequester and a ProgressReporter, which also reports success, whether its
 * progress is indeterminate, and an ErrorReport.
 */
package gui.interfaces;

import cancelable.scripts.ErrorReport;

import gui.menus.workers.CancelRequester;

public interface CancelableRunnable {
	
	public void run(CancelRequester canceler, ProgressReporter progressReporter);
	public boolean finishedSuccessfully();
	public boolean isIndeterminateProgress();
	public ErrorReport getErrorReport();
}
