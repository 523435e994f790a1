/*
 * A Swing form that reloads gene annotation for an existing gene location set from a file. The
 * user picks a sequence set, a gene location set and a file. Choosing a file runs a ScanFile check
 * for the gene-annotation import type. Only a clean scan enables submit; a failed scan shows the
 * errors and clears the file. Submitting re-checks the inputs and runs an UpdateGeneAnnotation
 * task with the chosen location set and file.
 */
package gui.menus.imports;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.UpdateGeneAnnotation;

import io.flatfiles.ScanFile;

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

public class UpdateGeneAnnotationMenu extends MenuPanel {
	private final GenericComboBox<SequenceSet> seqSetComboBox = new GenericComboBox<SequenceSet>(AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED());
	/**
	 * Built from every location set plus a sequence-set map restricted to LocationType.Gene.
	 * initListeners registers this combo as a listener of seqSetComboBox.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> locationSetCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
			AnnoIndex.getInstance().locationSet_GET_ALL_ORDERED(), AnnoIndex.getInstance().locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.Gene));
	private final FileSelectionPanel fileSelectionField = new FileSelectionPanel();
	
	/**
	 * Listeners are attached before initSettings, so the default sequence-set selection made there
	 * happens with locationSetCombo already registered on seqSetComboBox.
	 */
	public UpdateGeneAnnotationMenu() {
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(GuiUtilityMethods.getComboPanel(seqSetComboBox, "Select Sequence Set"));
		mainPanel.add(GuiUtilityMethods.getComboPanel(locationSetCombo, "Select Gene Set"));
		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Select a File"));
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(fileSelectionField);
		mainPanel.add(Box.createVerticalGlue());
		this.add(mainPanel, BorderLayout.CENTER);
	}
	
	private void initListeners() {
		seqSetComboBox.addListener(locationSetCombo);
		
		fileSelectionField.addUpdateListener(new UpdateListener() {
			@Override
			public void updated(Object newValue) {
				final File selectedFile = fileSelectionField.getSelectedFile();
				// getSelectedFile can return null, for example after the display is cleared, so a
				// scan runs only when a file is actually chosen.
				if (selectedFile != null) {
					scanFile(selectedFile);
				}
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(UpdateGeneAnnotationMenu.this);
			}
		});
		
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
	}
	
	/**
	 * Without a preferred sequence set, the first entry is selected. Submit starts disabled; only
	 * a successful scanFile turns it on.
	 */
	private void initSettings() {
		SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (defaultSeqSet != null) {
			seqSetComboBox.setObjectAsSelected(defaultSeqSet);
		} else {
			seqSetComboBox.setFirstObjectAsSelected();
		}
		submitButton.setEnabled(false);
	}
	
	/**
	 * Two-argument form sets submit and cancel independently; the one-argument overload below sets
	 * both to the same value.
	 */
	private void buttonsEnabled(boolean submit, boolean cancel) {
		submitButton.setEnabled(submit);
		cancelButton.setEnabled(cancel);
	}
	
	/**
	 * Submit is switched off before scanning, so a scan that reports errors leaves it disabled
	 * while cancel stays usable. A null error string from the scanner means the file passed.
	 */
	private void scanFile(final File dataFile) {
		buttonsEnabled(false, true);
		final ScanFile scanner = new ScanFile(ImportFileType.GeneAnnotation, dataFile, 1);
		scanner.scanFile(false, null);
		String errMessage = scanner.getErrorHtmlOrNullifValid();
		if (errMessage != null) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			fileSelectionField.clearFileDisplay();
		} else {
			buttonsEnabled(true,true);
		}
	}
	
	/**
	 * Each missing input appends one <li> item to a single HTML message; with no location set and
	 * no file, the dialog lists both. The sequence set itself is not checked here.
	 */
	private void attemptToFinalize() {
		final LocationSet locationSet = locationSetCombo.getCurrentSelectedObject();
		final File sourceFile = fileSelectionField.getSelectedFile();
		
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		if (locationSet == null) {
			error = true;
			errMessage = errMessage + "<li>Location Set field is blank";
		}
		
		// Existence is checked again because the file may have been moved or deleted after it
		// passed the scan.
		if (sourceFile == null || !sourceFile.exists()) {
			error = true;
			errMessage = errMessage + "<li>No valid file selected";
			fileSelectionField.clearFileDisplay();
		}
		
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}
		
		final DatabaseTask task = new UpdateGeneAnnotation(this, locationSet, sourceFile);
		task.runTaskWithModalProgressDisplay();
		
		// The window is closed only when the task succeeded and the global setting asks for
		// utilities to close after completion.
		if(task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(this);
		}
		// Both buttons are re-enabled whether or not the task succeeded.
		buttonsEnabled(true);
	}

	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}
}
