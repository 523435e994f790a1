/*
 * Builds a Swing form that creates a promoter Location Set from an existing gene Location Set. The
 * sequence set combo filters the gene set combo. Right-clicking the name or description field
 * offers the existing Location Sets of that sequence set, and the chosen one's name and
 * description are copied in. On submit, attemptToFinalize works out background base frequencies
 * and validates the gene set, name and promoter size range. It then builds a Promoter-type
 * LocationSet sharing the gene set's project and sequence set, and runs a CustomImportPromoterSet
 * task with the optional gene name list.
 */
package gui.menus.util;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GeneNameEntryPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.CustomImportPromoterSet;
import gui.menus.workers.DatabaseTask;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * 
 * Menu that builds a promoter Location Set from an existing gene set, rather than
 * importing a file from disk.
 * 
 */

@SuppressWarnings("serial")
public class BuildPromoterSetMenu extends MenuPanel {

	/* gui elements */
	private final GenericComboBox<SequenceSet> seqSetCombo;
	/**
	 * Lists only Gene-type Location Sets, narrowed through the sequence-set map to the set chosen
	 * in seqSetCombo, which it listens to.
	 */
	private final GenericConditionalComboBox<LocationSet,SequenceSet> ss2geneSetCombo;
	/**
	 * Entry 0 is the name and entry 1 the description, as read in attemptToFinalize and filled by
	 * the right-click template listener.
	 */
	private final TextEditorPanel lsAnno = TextEditorPanel.getStandardNameDescMenu();
	private final PromoterCalibrationPanel promSettingsPanel;
	private final GeneNameEntryPanel genePanel;
	/**
	 * Picks the background source: the gene set's sequence set, manual entry, or neither, which
	 * leaves the frequencies null.
	 */
	private final BGChoicePanel bgChoice;

	public BuildPromoterSetMenu() {
		AnnoIndex index = AnnoIndex.getInstance();

		/* selection comboboxes */
		seqSetCombo = new GenericComboBox<SequenceSet>(index.sequenceSets_GET_ALL_ORDERED());
		ss2geneSetCombo = new GenericConditionalComboBox<>(
				index.locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene), 
				index.locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.Gene));

		promSettingsPanel = new PromoterCalibrationPanel();
		bgChoice = new BGChoicePanel(true, true);
		genePanel = new GeneNameEntryPanel();

		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {
		// The gene set combo follows the sequence set selection.
		seqSetCombo.addListener(ss2geneSetCombo);

		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				SequenceSet obj = seqSetCombo.getCurrentSelectedObject();
				// With no sequence set there is nothing to offer as a template.
				if (obj == null) {
					return;
				}

				// Takes every Location Set of the sequence set, of any type, as a template
				// candidate.
				List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(obj);
				// An empty list gives an error sound and a message shown for 2000, and no chooser
				// opens.
				if (list.isEmpty()) {
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items available...", 2000);
					return;
				}

				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Location Set"));
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400,450), "Choose existing Location Set as template");
				// A cancelled chooser leaves both fields untouched.
				if (!box.entrySubmitted()) {
					return;
				}

				// The chosen item is read as Annotated only for its name and description, which
				// overwrite entries 0 and 1.
				Annotated annotated = (Annotated) box.getSelectedObject();
				SoundController.getInstance().playClick1();
				lsAnno.setText(0, annotated.getName());
				lsAnno.setText(1, annotated.getDescription());	
			}
		};
		// The same listener serves both fields, so right-clicking either one fills both.
		lsAnno.addRightClickActionListenerToEntry(0, al);
		lsAnno.addRightClickActionListenerToEntry(1, al);
	}

	private void initLayout() {
		JTabbedPane tabPane = new JTabbedPane();

		// create the organized panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		// sequenceSet
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set");
		JPanel gsPanel = GuiUtilityMethods.getComboPanel(ss2geneSetCombo, "Select Gene Set");
		mainPanel.add(ssPanel);
		mainPanel.add(gsPanel);

		// name and description of the new promoter set
		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation"));
		annoPanel.add(lsAnno);
		mainPanel.add(annoPanel);

		// promoter settings and background choice
		mainPanel.add(promSettingsPanel);
		// The background panel is shown only when the global setting does not hide it, but
		// attemptToFinalize still reads its choices.
		if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()) {
			mainPanel.add(bgChoice);
		}

		// listener to repond to cancel button
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(BuildPromoterSetMenu.this);
			}
		});

		// listener to repond to submit button
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});

		// add glue
		mainPanel.add(Box.createVerticalGlue());
		String tt = GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Use this panel to create promoter <b>Location</b>s for specific genes.  This can "
						+ "be useful when used in conjunction with the <i>Motif Analysis</i> utility to identify enriched motifs.  "
						+ "Just enter a return-delimited list of gene names.", 100, "<br>");
		genePanel.setToolTipText(tt);

		tabPane.addTab("Settings", mainPanel);
		tabPane.addTab("Restrict to specific genes (optional)", genePanel);
		tabPane.setToolTipTextAt(1, tt);
		add(tabPane, BorderLayout.CENTER);
	}

	private void initSettings() {
		SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		// Without a preferred set the combo keeps its initial selection; the gene set combo then
		// takes its first entry.
		if (defaultSeqSet != null) {
			seqSetCombo.setObjectAsSelected(defaultSeqSet);
		}
		ss2geneSetCombo.setFirstObjectAsSelected();
	}

	/**
	 * Creates the promoter Location Set and launches the importer if all parameters okay.
	 */
	private void attemptToFinalize() {
		// May be null; the checks below turn that into an error.
		LocationSet finalGeneSet = ss2geneSetCombo.getCurrentSelectedObject();

		// promoter settings
		String name = lsAnno.getEntry(0, true);
		String desc = lsAnno.getEntry(1, true);

		// Stays null unless one of the two background options applies, and is passed to the task
		// as is.
		double[] acgtBG = null;
		List<String> submittedGeneNames = genePanel.getSubmittedNames();

		// background determination
		if (bgChoice.isUseSequenceSetSelected() && finalGeneSet != null) {
			try {
				// Uses the background of the gene set's own sequence set; on SQLException the
				// error is shown and the attempt ends before any validation.
				acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(finalGeneSet.getSequenceSet());
			} catch (SQLException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this.getRootPane(), "Could not load the Sequence Set background frequencies.", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else if (bgChoice.isEnterManuallySelected()) {
			acgtBG = bgChoice.getManualBackgroundFrequencies();
		}

		// checks that all have been filled in
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";		

		if (finalGeneSet == null) {
			error = true;
			// Every check runs, so the dialog lists all problems at once.
			errMessage += "<li>Gene Set not selected";
		}

		// promoter set name check
		if (name.isEmpty()) {
			error = true;
			errMessage += "<li>Promoter Set name field is blank";
		} else if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(name) != null) {
			// Names must be unique across all existing Location Sets, not just promoter sets.
			error = true;
			errMessage += "<li>Location Set name already exists";
		}

		// min < max check
		if (promSettingsPanel.getMinPromoterSize() > promSettingsPanel.getMaxPromoterSize()) {
			// Equal sizes pass, for example min 500 and max 500; min 600 with max 500 fails.
			error = true;
			errMessage += "<li>Minimum promoter length cannot exceed maximum";
		}

		// on error, show message and return (will not continue)
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			// The modal dialog blocks until closed, then the method returns without building
			// anything.
			dialog.setVisible(true);
			return;
		}

		// finally, launch the importer
		LocationSet promoterSet = new LocationSet(name, desc, LocationType.Promoter, finalGeneSet.getProjectAnno(), finalGeneSet.getSequenceSet());
		// finalGeneSet is non-null here because a null one sets the error flag above. The new
		// Promoter set takes its project and sequence set from the gene set, and the task also
		// receives the gene names from the restrict tab and the promoter settings.
		DatabaseTask task = new CustomImportPromoterSet(this, promoterSet, finalGeneSet, submittedGeneNames, promSettingsPanel.getSettings(), acgtBG);
		task.runTaskWithModalProgressDisplay();

		// The frame closes only when the task succeeded and the global setting asks for it.
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(this);
		}
		buttonsEnabled(true);
	}

	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}
}
