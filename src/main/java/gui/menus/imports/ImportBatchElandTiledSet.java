/*
 * Runs a batch import of Eland files described by one settings file, with one database task per
 * entry. The user picks the settings file, BatchTiledElandImportParser turns it into a list of
 * entry settings, and each entry becomes an ImportTiledElandToDB task run with a modal progress
 * display. The batch stops at the first cancelled or failed task and reports how many entries
 * finished before it.
 */
package gui.menus.imports;

import annotations.DataSet;
import annotations.LocationSet;

import gui.main.GUIController;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportTiledElandToDB;

import io.flatfiles.tiled.BatchTiledElandImportParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import utilities.gui.GuiUtilityMethods;

public class ImportBatchElandTiledSet {
	public static void attemptImport() {
		// A null result means the user dismissed the chooser, so nothing further happens.
		File sourceFile = GuiUtilityMethods.promptUserForOpenFile(GUIController.getInstance().getTabPane(), "Open batch import settings file");

		if (sourceFile == null) {
			return;
		}

		List<BatchTiledElandImportParser.ElandImportSettings> settings = new ArrayList<BatchTiledElandImportParser.ElandImportSettings>();
		try {
			// The settings file's parent folder is passed alongside it; an IOException from
			// parsing is shown as a message and ends the import.
			BatchTiledElandImportParser importer = new BatchTiledElandImportParser(sourceFile, sourceFile.getParentFile());
			settings = importer.getSettings();
			if (settings.isEmpty()) {
				JOptionPane.showMessageDialog(GUIController.getInstance().getTabPane(), "No entries found in settings file!");
				return;
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(GUIController.getInstance().getTabPane(), e.getMessage());
			return;
		}

		int numSuccessfullyEntered = 0;
		for (BatchTiledElandImportParser.ElandImportSettings importSettings : settings) {
			DataSet tempDsPlus = importSettings.getTsPlusDataSet();
			// Each location set is taken from its data set, so an entry without a plus, minus or
			// both data set passes null for that data set and for its location set.
			LocationSet tempLsPlus = tempDsPlus == null ? null : tempDsPlus.getLocationSet();

			DataSet tempDsMinus = importSettings.getTsMinusDataSet();
			LocationSet tempLsMinus = tempDsMinus == null ? null : tempDsMinus.getLocationSet();

			DataSet tempDsBoth = importSettings.getTsBothDataSet();
			LocationSet tempLsBoth = tempDsBoth == null ? null : tempDsBoth.getLocationSet();

			DatabaseTask task = new ImportTiledElandToDB(GUIController.getInstance().getTabPane(), importSettings.getSeqSet(), tempLsBoth, tempDsBoth,
					tempLsPlus, tempDsPlus, tempLsMinus, tempDsMinus, importSettings.isTsMinusNegativeSign(), importSettings.getCompression(),
					importSettings.isApplyLog2Transformation(), importSettings.isUseMaximumDeviationFromZero(), importSettings.isAllowSingleBaseMismatch(),
					false, importSettings.getReadLength(), importSettings.getReadShift(), importSettings.getPrimarySpan(), importSettings.getElandFile());
			task.setCloseModalImmediatelyUponCompletion(true);
			// Because any failure returns, numSuccessfullyEntered + 1 is also the current entry's
			// position: the second of three entries shows Importing Eland file 2 of 3.
			String header = "Importing Eland file " + (numSuccessfullyEntered + 1) + " of " + settings.size();
			task.setModalHeader(header);
			task.runTaskWithModalProgressDisplay();

			// A cancel or failure ends the whole batch; the count is reported only when an earlier
			// entry succeeded, so a failure on the first entry shows no summary here.
			if (task.isCancelRequested() || !task.wasSuccessful()) {
				if (numSuccessfullyEntered > 0) {
					JOptionPane.showMessageDialog(GUIController.getInstance().getTabPane(), "Aborted. " + numSuccessfullyEntered + " file(s) were successfully processed.");
				}
				return;
			}

			numSuccessfullyEntered++;
		}

		// Reached only when every entry succeeded, so the count equals the number of entries.
		JOptionPane.showMessageDialog(GUIController.getInstance().getTabPane(), "Successfully imported " + numSuccessfullyEntered + " files.");
	}
}
