/*
 * Builds a cancellable background task that imports an Eland extended alignment file as a new
 * Location Set and Data Set. The task first analyzes the file and works out the allowed range of
 * minimum hits per bin. It then asks the user on the Swing event thread to pick a cutoff, creates
 * both sets through ClearingHouseForImport and loads the results into them. If the task is
 * cancelled after the sets exist, or any exception occurs, whichever sets were already created are
 * removed. The outcome is stored in success as true, false or null for cancelled or aborted, and
 * cleanupDialog runs last on every path.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;
import io.flatfiles.ImportElandExtended;

import java.io.File;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ImportElandExtendedToDB extends DatabaseTask {
	
	public ImportElandExtendedToDB(final JComponent owner, final LocationSet locationSet, final DataSet dataSet, final boolean includeFwd, final boolean includeRev, final boolean allowSingleMismatch, final double[] acgtBGs, final int windowSize, final int extensionSize, final File sourceFile) {
		this.owner = owner;
		this.indeterminate = true;
		this.cancelSupported = true;
		this.heavyRunnable = new Runnable() {
			public void run() {
				dialog.setCurrent("--> Import initiated...", null);
				LocationSet createdLocationSet = null;
				DataSet createdDataSet = null;
				try {
					// Cap on how many Locations one import may create; it sets the lower end of
					// the cutoff choices offered below.
					int maxNumberLocsAllowed = 10000000;
					ImportElandExtended importer = new ImportElandExtended();
					// Registering the importer lets a cancel request reach it while
					// analyzeElandFile runs; the flag is checked right after the analysis returns.
					addCancelListener(importer);
					importer.analyzeElandFile(locationSet.getSequenceSet(), sourceFile, includeFwd, includeRev, allowSingleMismatch, windowSize, extensionSize, dialog);
					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					Integer maxNumBinCutoff = importer.getMaxHitCutoffThatStillGivesALocationToImport();
					// A largest usable cutoff of zero is reported as no hits, and the task ends
					// with success null.
					if (maxNumBinCutoff == 0) {
						// invokeAndWait shows the message box on the event thread and blocks this
						// worker until the user closes it.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog, "No hits detected!");
							}
						});
						success = null;
						return;
					}
					Integer minNumBinCutoff = importer.getMinHitCutoffToReduceLocationsToSize(maxNumberLocsAllowed);
					// A null lower cutoff is reported to the user as no cutoff up to 100 bringing
					// the Location count under the cap.
					if (minNumBinCutoff == null) {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog, "Sorry, no available hit cutoff (checked up to 100) will reduce\n the number of imported Locations to the maximum limit (" + NumberFormat.getInstance().format((long) maxNumberLocsAllowed) +").");
							}
						});
						success = null;
						return;
					}
					
					// ensure the upper bound is no greater than 100:
					final int upperHitCutoff = Math.min(maxNumBinCutoff, 100);
					// Options run from the lower cutoff to the capped upper one, inclusive; for
					// example, lower 3 and maximum 250 give an upper bound of 100 and 98 options,
					// 3 through 100.
					final Integer[] hitCutoffOptions = new Integer[upperHitCutoff - minNumBinCutoff + 1];
					int index = 0;
					for (int i = minNumBinCutoff; i <= upperHitCutoff; i++) {
						hitCutoffOptions[index] = i;
						index++;
					}
					StringBuffer msg = new StringBuffer();
					msg.append("Select minimum number of hits for bin inclusion.\n" +
					"A higher cutoff will result in better viewing performance.\n");
					if (minNumBinCutoff > 1) {
						msg.append("The lower bound is restricted to ensure that no more than\n" +
								NumberFormat.getInstance().format((long) maxNumberLocsAllowed) + " Locations are imported.\n");
					}
					msg.append("(Refer to distribution printed in dialog.)");
					final String note = msg.toString();
					// The one-element array carries the choice from the event-thread runnable back
					// to this worker, since the anonymous class can only capture final locals.
					final Integer[] result = new Integer[1];
					final Integer defaultResult = minNumBinCutoff;
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							// The dialog preselects the lowest allowed cutoff; a null result,
							// handled below, means the user dismissed it.
							Integer cut = (Integer) JOptionPane.showInputDialog(dialog, note, "Choose Hit Cutoff", JOptionPane.PLAIN_MESSAGE, null, hitCutoffOptions, defaultResult);
							result[0] = cut;										
						}
					});					
					if (result[0] == null) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					
					int cutoff = result[0].intValue();
					LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, locationSet);
					// Each set is recorded as soon as it exists, so the catch block removes
					// exactly the sets created before a failure.
					createdLocationSet = newLocationSet;
					DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(dataSet.getProjectAnno(), newLocationSet, dataSet.getDataType(), dataSet.getName(), dataSet.getDescription()));
					createdDataSet = newDataSet;
					importer.importResultsToDatabaseUsingTempFileAndNullData(newLocationSet, newDataSet, cutoff, windowSize, acgtBGs, ImportElandExtendedToDB.this, dialog);
					
					// A cancel during the database load leaves partly filled sets, so the Data Set
					// is removed before the Location Set it was built on.
					if (isCancelRequested()) {
						dialog.setCurrent("  --> CLEANING UP DATABASE...", null);
						try {
							DatabaseUpdater.getInstance().dataSet_REMOVE(newDataSet);
							DatabaseUpdater.getInstance().locationSet_REMOVE(newLocationSet);
						} catch (SQLException e1) {Logger.getLogger("log").log(Level.SEVERE, "Import Data Set and Location", e1);}
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					success = true;

				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Import Eland", e);
					// Only sets whose creation finished are non-null here; removal errors are
					// logged, not rethrown, so the failure message is still recorded.
					DataSet newDataSet = createdDataSet;
					if (newDataSet != null) {
						try {DatabaseUpdater.getInstance().dataSet_REMOVE(newDataSet);} catch (SQLException e1) {Logger.getLogger("log").log(Level.SEVERE, "Import Data Set and Location", e1);}
					}
					LocationSet newLocationSet = createdLocationSet;
					if (newLocationSet != null) {
						try {DatabaseUpdater.getInstance().locationSet_REMOVE(newLocationSet);} catch (SQLException e1) {Logger.getLogger("log").log(Level.SEVERE, "Import Data Set and Location", e1);}
					}
					errorMessage.add("Failed to import Eland file.");
					errorMessage.add(e.getMessage());
					success = false;
				}
				finally {
					// Runs on every exit, including the early returns inside the try block.
					cleanupDialog();
				}
			}			
		};
	}
}
