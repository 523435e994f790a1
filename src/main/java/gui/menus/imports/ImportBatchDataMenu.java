/*
 * Dialog panel that takes a batch settings file and a directory, checks both, and hands them to a
 * database import task. The constructor registers the panel as listener on both choosers, so each
 * selection change runs updated, which enables Submit only once both have a value. Submit runs
 * attemptToFinalize, which validates the inputs and builds a ScanBatchDataSettings. It shows any
 * error as HTML in a dialog; otherwise it runs ImportBatchDataToDB with a modal progress display
 * and closes the frame on success when the global setting asks for it.
 */
package gui.menus.imports;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportBatchDataToDB;

import io.flatfiles.ScanBatchDataSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class ImportBatchDataMenu extends MenuPanel implements UpdateListener {

	private final FileSelectionPanel fileSelectionField = new FileSelectionPanel();
	/**
	 * Built with the true flag and used as the directory chooser; its selection goes to
	 * ScanBatchDataSettings together with the settings file.
	 */
	private final FileSelectionPanel directorySelectionField = new FileSelectionPanel(true);

	public ImportBatchDataMenu() {
		fileSelectionField.addUpdateListener(this);
		directorySelectionField.addUpdateListener(this);
		initSettings();
		initButtons();
		initLayout();
	}

	private void initLayout() {
		JPanel mainPanel = new JPanel();

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Load Settings File"));
		// Width is capped at the menu default and height at 50 so the vertical BoxLayout does not
		// stretch the choosers; the glue added below takes up the spare height.
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 50));
		mainPanel.add(fileSelectionField);

		directorySelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Set Directory"));
		directorySelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 50));
		mainPanel.add(directorySelectionField);
		directorySelectionField.setToolTipText("This directory is assumed to contain all of the files named in the settings file.");

		mainPanel.add(Box.createVerticalGlue());

		add(mainPanel, BorderLayout.CENTER);
	}

	private void initSettings() {
		// Submit starts disabled while Cancel and both choosers stay usable; updated turns Submit
		// on once both selections are non-null.
		buttonsEnabled(false, true);
	}

	private void initButtons() {
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				GuiUtilityMethods.closeFrame(ImportBatchDataMenu.this);
			}
		});

		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				attemptToFinalize();
			}
		});
	}

	private void attemptToFinalize() {
		File sourceFile = fileSelectionField.getSelectedFile();
		File directory = directorySelectionField.getSelectedFile();

		boolean error = false;
		// Each failed check appends an <li> item to this HTML text, so a missing file with a valid
		// directory yields the header followed by the single item File not found.
		String errMessage = "<html><b>Missing parameter(s):";

		if (sourceFile == null || !sourceFile.exists()) {
			error = true;
			errMessage = errMessage + "<li>File not found";
			fileSelectionField.clearFileDisplay();
		}

		// A path that exists but is a regular file fails this check too.
		if (directory == null || !directory.exists() || !directory.isDirectory()) {
			error = true;
			errMessage = errMessage + "<li>Directory not found";
			directorySelectionField.clearFileDisplay();
		}

		ScanBatchDataSettings scanner = null;
		// The scanner is built only when both inputs passed; if it reports error HTML, that text
		// replaces the missing-parameter message entirely.
		if (!error) {
			scanner = new ScanBatchDataSettings(sourceFile, directory);
			if (scanner.getErrorHtml() != null) {
				error = true;
				errMessage = scanner.getErrorHtml();
			}
		}

		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			
			// Recomputes Submit from the current selections after the dialog closes; the early
			// return skips the re-enable at the end of the method.
			updated(null);
			return;
		} else {
			
			DatabaseTask task = new ImportBatchDataToDB(this, scanner);
			task.runTaskWithModalProgressDisplay();
			
			// The frame closes only when the task succeeded and the global close-after-completion
			// option is set; otherwise the panel stays open for another run.
			if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
				GuiUtilityMethods.closeFrame(this);
			}
		}
		
		// Reached only after a task run, so buttons and choosers become usable again whatever the
		// outcome.
		buttonsEnabled(true, true);
		
	}

	/**
	 * Both choosers follow the Cancel flag rather than the Submit flag, so they stay editable
	 * whenever Cancel is.
	 */
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
		fileSelectionField.setEnabled(enableCancel);
		directorySelectionField.setEnabled(enableCancel);
	}

	/**
	 * Called by either chooser on change and after a failed submit; the source argument is not
	 * used.
	 */
	@Override
	public void updated(final Object source) {
		File selectedFile = fileSelectionField.getSelectedFile();
		File selectedDirectory = directorySelectionField.getSelectedFile();

		buttonsEnabled(selectedFile != null && selectedDirectory != null, true);
	}
}
