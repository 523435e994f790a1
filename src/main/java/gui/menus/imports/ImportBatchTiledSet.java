/*
 * Batch-imports tiled sets: the user picks a settings file, BatchTiledImportParser reads it into
 * TiledSetConfiguration entries, and each entry is imported in turn by an ImportTiledSetToDB task
 * with a modal progress display, stopping at the first cancelled or failed task.
 */
package gui.menus.imports;

import gui.main.GUIController;
import gui.menus.components.commonelements.TiledSetConfiguration;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportTiledSetToDB;

import io.flatfiles.tiled.BatchTiledImportParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import utilities.gui.GuiUtilityMethods;

public class ImportBatchTiledSet {
	public static void attemptImport() {
		// Returns quietly when no file is chosen.
		File sourceFile = GuiUtilityMethods.promptUserForOpenFile(GUIController.getInstance().getTabPane(), "Open batch import settings file");

		if (sourceFile == null) {
			return;
		}

		List<TiledSetConfiguration> settings = new ArrayList<TiledSetConfiguration>();
		try {
			// Parse errors arrive as IOException, whose message is shown before returning; an
			// empty entry list also ends the import.
			BatchTiledImportParser importer = new BatchTiledImportParser(sourceFile, sourceFile.getParentFile());
			settings = importer.getSettings();
			if (settings.isEmpty()) {
				JOptionPane.showMessageDialog(GUIController.getInstance().getTabPane(), "No Tiled Set entries found in file!");
				return;
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(GUIController.getInstance().getTabPane(), e.getMessage());
			return;
		}

		int numSuccessfullyEntered = 0;
		for (TiledSetConfiguration config : settings) {
			DatabaseTask task = new ImportTiledSetToDB(GUIController.getInstance().getTabPane(), config);
			task.setCloseModalImmediatelyUponCompletion(true);
			// The counter doubles as the position because any failure returns, so the third of
			// five entries shows Importing Tiled Set 3 of 5.
			String header = "Importing Tiled Set " + (numSuccessfullyEntered + 1) + " of " + settings.size();
			task.setModalHeader(header);
			task.runTaskWithModalProgressDisplay();

			// With two entries done before a cancel, the user sees Aborted. 2 Tiled Set(s) were
			// successfully entered.; a failure on the first entry shows no summary.
			if (task.isCancelRequested() || !task.wasSuccessful()) {
				if (numSuccessfullyEntered > 0) {
					JOptionPane.showMessageDialog(GUIController.getInstance().getTabPane(), "Aborted. " + numSuccessfullyEntered + " Tiled Set(s) were successfully entered.");
				}
				return;
			}

			numSuccessfullyEntered++;
		}

		// Only reached when all entries succeeded.
		JOptionPane.showMessageDialog(GUIController.getInstance().getTabPane(), "Successfully entered " + numSuccessfullyEntered + " new Tiled Set(s).");
	}
}
