/*
 * Base for long-running scripts run behind a progress panel. Subclasses implement run and set the
 * shared volatile flags isDone and finishedSuccessfully. Errors passed to reportAndLogError are
 * added to errorReport and also logged at SEVERE.
 */
package cancelable.scripts;

import gui.interfaces.CancelableRunnable;
import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractCancelableScript implements CancelableRunnable {

    protected volatile boolean isDone = false;
    protected volatile boolean finishedSuccessfully = false;
    protected boolean indeterminateProgress = false;
    protected ErrorReport errorReport = new ErrorReport();

    @Override
    public abstract void run(CancelRequester cancelRequester, ProgressReporter progress);

    @Override
    public boolean finishedSuccessfully() {
        return finishedSuccessfully;
    }

    @Override
    public ErrorReport getErrorReport() {
        // Returns null until run has set isDone, so callers see errors only after the script
        // stops.
        if (isDone) {
            return errorReport;
        } else {
            return null;
        }
    }

    @Override
    public boolean isIndeterminateProgress() {
        return indeterminateProgress;
    }

    protected void reportAndLogError(String error, Exception e) {
        Logger.getLogger("log").log(Level.SEVERE, "Failed to run script", e);
        errorReport.addErrorMessage(error);
    }
}
