/*
 * Writes a compact plot to a PDF file by handing the progress reporter and destination to
 * PromoterImageMaker.drawPDF. Any exception from drawing is logged and reported with its message,
 * and a cancel noticed after drawing ends the run without success.
 */
package cancelable.scripts;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactPlot.PromoterImageMaker;
import gui.menus.workers.CancelRequester;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfFromCompactPlotScript extends AbstractCancelableScript {
	private final PromoterImageMaker imageMaker;
	private final File destinationFile;
	
	public PdfFromCompactPlotScript(PromoterImageMaker imageMaker, File destinationFile) {
		this.imageMaker = imageMaker;
		this.destinationFile = destinationFile;
	}

	@Override
	public synchronized void run(CancelRequester cancelRequester,
			ProgressReporter progress) {
		if (isDone) return;
		progress.setIndeterminate(true);
		progress.setProgress("Saving 'pdf' to: "+destinationFile.getName());
		try {
			// Any exception type is caught here, not only I/O errors, and its message is shown
			// prefixed with ERROR.
			imageMaker.drawPDF(progress, destinationFile);
		} catch (Exception e1) {
			Logger.getLogger("log").log(Level.SEVERE, "PDF compact plot error", e1);
			errorReport.addErrorMessage("ERROR: "+e1.getMessage());
			isDone = true;
			return;
		}
		// Cancel is only checked after drawPDF returns, so a cancel during drawing still leaves
		// finishedSuccessfully false.
		if (cancelRequester.isCancelRequested()) {
			isDone = true;
			return;
		}
		progress.setProgress("Done!", 100);
		isDone = true;
		finishedSuccessfully = true;
	}

}
