/*
 * Extracts promoter sequences and writes them to a file, with isFasta passed on to choose the
 * output format. It works from a list of submitted gene names, or from every gene of the location
 * set when that list is empty. The work runs in a ProcessPromotersTask, which this task starts and
 * then waits on; a cancel listener forwards cancel requests to it. Afterwards the task's counts
 * and its samples of not-found and ambiguous names are reported in the dialog. success is true
 * when promoters were written, null on cancel or when none were found, and false on an exception.
 */
package gui.menus.workers;

import annotations.LocationSet;

import gui.interfaces.CancelListener;
import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.util.motifFinder.ProcessPromotersTask;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Exports promoter sequences for supplied gene names into a file*/
@SuppressWarnings("serial")
public class ExportPromoterSequenceFromGeneNames extends DatabaseTask {

	public ExportPromoterSequenceFromGeneNames(JComponent owner,
			final LocationSet geneSet,
			final File destinationFile,
			final List<String> submittedGeneNames,
			final boolean isFasta,
			final PromoterCalibrationPanel.PromoterBoundarySettings promoterBoundarySettings) {
		
		this.owner = owner;
		// Progress is shown as indeterminate because the work happens inside the inner task, which
		// reports no percentage here.
		this.indeterminate = true;
		this.cancelSupported = true;
		
		this.heavyRunnable = new Runnable() {

			public void run() {
				try {
					if (!submittedGeneNames.isEmpty())
						dialog.setCurrent("--> Extracting promoters from " + 
								NumberFormat.getInstance().format(submittedGeneNames.size()) +
								" submitted names...",
								null);
					else
						dialog.setCurrent("--> Extracting promoters from Location Set: " + 
							geneSet.getName(), null);
					
					final ProcessPromotersTask  task =  new ProcessPromotersTask (geneSet, promoterBoundarySettings, submittedGeneNames, null, destinationFile, isFasta);
					// The listener is registered before execute, so a cancel at any point during
					// the inner task reaches it.
					addCancelListener(new CancelListener() { 
						public void cancelRequested() {
							task.requestCancel();
						}
					});
					
					// execute starts the inner task, and get waits for its result before the
					// counts below are read.
					task.execute();
					task.get();
					
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED", null);
						success = null;
						return;
					}
					
					// Missed names only matter when names were submitted. For example, 10
					// submitted names with 8 promoters found sets missedSome, and then the
					// not-found and ambiguous groups are each reported with a sample.
					boolean missedSome = !submittedGeneNames.isEmpty() && task.getNumPromotersFound() < submittedGeneNames.size();

					NumberFormat f = NumberFormat.getInstance();

					if (submittedGeneNames.isEmpty())
						dialog.setCurrent("--> Extracted promoters for " + f.format(task.getNumPromotersFound()) + " genes", null);
					else
						dialog.setCurrent("--> Found promoters for " + f.format(task.getNumPromotersFound()) + " of " +
								submittedGeneNames.size()  + " submitted gene names", null);
					
					if (missedSome) {
						if (!task.getNotFoundNames().isEmpty()) {
							dialog.setCurrent("--> Failed to associate genes with " + f.format(task.getNotFoundNames().size()) +
									" submitted gene names...", null);
							dialog.setCurrent("    --> " + task.getNotFoundSample(), null);
						}
						if (!task.getAmbiguousNames().isEmpty()) {
							dialog.setCurrent("--> Failed to associate genes unambiguously with " + f.format(task.getAmbiguousNames().size()) +
									" submitted gene names...", null);
							dialog.setCurrent("    --> " +task.getAmbiguousSample(), null);
						}
					}
					
					// Finding zero promoters is treated like a cancel: the user is told on the
					// event thread and success is set to null.
					if (task.getNumPromotersFound() == 0) {
						SwingUtilities.invokeAndWait(new Runnable() { public void run() {
							JOptionPane.showMessageDialog(dialog, "No valid promoters found");
						}});
						success = null;
						return;
					}
					
					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Export Gene Set", e);
					errorMessage.add("Failed to export data.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					cleanupDialog();
				}
			}
		};
	}
}
