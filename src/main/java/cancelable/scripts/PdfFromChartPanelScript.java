/*
 * Exports a JFreeChart to destinationFile at the width and height of d through
 * GuiUtilityMethods.exportChart. An IOException is logged and added to the error report with its
 * message, and finishedSuccessfully is left false.
 */
package cancelable.scripts;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.JFreeChart;

import utilities.gui.GuiUtilityMethods;

public class PdfFromChartPanelScript extends AbstractCancelableScript {
	private final File destinationFile;
	private final JFreeChart chart;
	private final Dimension d;

	public PdfFromChartPanelScript(Dimension d, File destinationFile, JFreeChart chart) {
		this.d = d;
		this.chart = chart;
		this.destinationFile = destinationFile;
	}

	@Override
	public synchronized void run(CancelRequester cancelRequester,
			ProgressReporter progress) {
		if (isDone)
			return;
		// The export call takes no progress reporter, so the bar is set indeterminate for its
		// whole duration.
		progress.setIndeterminate(true);
		progress.setProgress("Building pdf...");
		try {
			GuiUtilityMethods.exportChart(chart, d.width, d.height, destinationFile);
		} catch (IOException e) {
			errorReport.addErrorMessage("Export failed: "+e.getMessage());
			Logger.getLogger("log").log(Level.SEVERE, "PDF error", e);
			isDone = true;
			return;
		}
		progress.setProgress("Done!", 100);
		isDone = true;
		finishedSuccessfully = true;
	}

}
