/*
 * Builds a Swing form where the user picks motif files, a project, a source species and an
 * optional minimum frequency, then imports the motifs into the database through a background task.
 * The file panel calls updated() on each change, which enables the submit button only while at
 * least one file is chosen, and Enter presses that same button. On submit, attemptToFinalize
 * either parses plain frequency matrices itself and passes the parsed motifs to ImportMotifsToDB,
 * or, when the XMS flag is set, hands the raw files, species, project and frequency to
 * ImportXmsMotifsToDB. A made-up "-- GLOBAL --" project entry stands for "no project" and becomes
 * null before import.
 */
package gui.menus.imports;

import annotations.ProjectAnno;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.motifs.AffinityMotif;
import annotations.motifs.AffinityMotifAnno;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.MultiFileSelectionPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportMotifsToDB;
import gui.menus.workers.ImportXmsMotifsToDB;

import io.flatfiles.ImportMotifs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * Menu used to import sequence and affinity motifs from one or more files.
 */
public class ImportMotifMenu extends MenuPanel implements UpdateListener {

	private final MultiFileSelectionPanel fileSelectionPanel;
	private GenericComboBox<ProjectAnno> projCombo;
	private GenericComboBox<Species> spCombo;
	/**
	 * Placeholder project shown first in the project combo; attemptToFinalize compares the
	 * selection to it by identity and replaces it with null.
	 */
	private final ProjectAnno globalNonProject;
	private final JToolTippedSpinner minFreqSpinner;
	private final JCheckBox minFreqCheckbox;
	/**
	 * Fixed at construction; decides whether files are parsed in this menu or passed whole to the
	 * XMS import task.
	 */
	private final boolean isXMSformat;
	
	public ImportMotifMenu(boolean isXMSformat) {	
		this.isXMSformat = isXMSformat;
		fileSelectionPanel = new MultiFileSelectionPanel();
		fileSelectionPanel.addUpdateListener(this);
		globalNonProject = new ProjectAnno("-- GLOBAL --", "Motif not associated with any Project", null);
		globalNonProject.setSuppressTooltip(true);
		List<ProjectAnno> allProjectsOrdered = AnnoIndex.getInstance().projectAnnos_GET_ALL_ORDERED();
		// The placeholder goes at index 0 so that setFirstObjectAsSelected in initSettings makes
		// "no project" the default.
		allProjectsOrdered.add(0, globalNonProject);
		projCombo = new GenericComboBox<ProjectAnno>(allProjectsOrdered);
		List<Species> species = new ArrayList<>(Species.getSortedByName());
		// OTHER is moved to the head of the list. It is the default selection, and
		// attemptToFinalize treats OTHER in a motif's annotation as "no species given".
		species.remove(Species.OTHER);
		species.add(0, Species.OTHER);
		spCombo = new GenericComboBox<Species>(species);
		
		// The spinner starts at 0.01 and ranges from 0.001 to 0.1 in steps of 0.001. It starts
		// disabled because the checkbox starts unchecked, and the item listener keeps the two in
		// step.
		minFreqSpinner = new JToolTippedSpinner(new SpinnerNumberModel(0.01, 0.001, 0.1, 0.001));
		minFreqCheckbox = new JCheckBox();
		minFreqSpinner.setEnabled(false);
		
		initToolTips();
		initListeners();
		initSettings();
		initLayout();
		setupKeyboardListeners();
	}
	
	private void initToolTips() {
		spCombo.getJComboBox().setToolTipText("If desired, indicate the species associated with the motifs");
		projCombo.getJComboBox().setToolTipText("If desired, motifs can be assigned to an Project");
		submitButton.setToolTipText("Add motifs from selected file(s)");
		cancelButton.setToolTipText("Exit without adding motifs");
	}

	private void initListeners() {
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(ImportMotifMenu.this);
			}
		});

		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});

		minFreqCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				minFreqSpinner.setEnabled(minFreqCheckbox.isSelected());
			}	
		});
	}

	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		fileSelectionPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Motif File(s)"));
		fileSelectionPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(fileSelectionPanel);
		mainPanel.add(GuiUtilityMethods.getComboPanel(projCombo, "Select Project"));
		
		JPanel spPanel = GuiUtilityMethods.getComboPanelWithSearch(spCombo, 
				"Select Source Species (if not specified in header)", false);
		spPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
				+ "Use this panel to assign the <b>Motif</b>s in the input file(s) to a specific species, if desired."
				+ "  (Any <b>Motif</b> containing species information in its file header will ignore this setting.)"
				, 100, "<br>"));
		mainPanel.add(spPanel);
		
		
		JPanel minFreqPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(
				minFreqCheckbox, minFreqSpinner, new JLabel(" Enforce minimum frequency for each base and position"));
		JPanel freqPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Other Settings");
		freqPanel.add(minFreqPanel);
		
		String toolTipText = (GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If checked, all imported frequency matrices are adjusted as needed to ensure that no frequency is "
				+ "lower than the entered value.  (Note that this does not apply to affinity matrices.)", 100, "<br>"));

		minFreqPanel.setToolTipText(toolTipText);
		minFreqCheckbox.setToolTipText(toolTipText);
		
		mainPanel.add(freqPanel);
		mainPanel.add(Box.createVerticalGlue());
		add(mainPanel, BorderLayout.CENTER);
	}
	
	private void initSettings() {
		projCombo.setFirstObjectAsSelected();
		spCombo.setObjectAsSelected(Species.OTHER);
	}
	
	private void setupKeyboardListeners() {
		// WHEN_IN_FOCUSED_WINDOW lets Enter submit while focus is on any child of the window, such
		// as a combo box.
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getActionMap();  
		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		inputMap.put(enterKey, "EnterPress");
		actionMap.put("EnterPress", new AbstractAction() {
			@Override public void actionPerformed(ActionEvent e) { 
				// only click the 'submit' button if it is enabled
				if(submitButton.isEnabled()) {
					submitButton.doClick();	
				}
			}
		});
	}

	/**
	 * An empty selection disables submit. That also blocks the Enter shortcut, which checks
	 * isEnabled before clicking.
	 */
	private void updateButtons() {
		submitButton.setEnabled(!fileSelectionPanel.getSelectedFiles().isEmpty());
	}

	@Override
	public void updated(Object source) {
		updateButtons();
	}

	/**
	 * Call when the "finalize" button has been pushed.  Checks for shortcomings.  If none
	 * are found, imports the <b>Motif</b>s from the selected file(s).
	 */
	private void attemptToFinalize() {
		List<File> files = fileSelectionPanel.getSelectedFiles();
		ProjectAnno project = projCombo.getCurrentSelectedObject();
		Species selectedSpecies = spCombo.getCurrentSelectedObject();
		List<SequenceMotif> motifs = new ArrayList<>();
		List<AffinityMotif> affinityMotifs = new ArrayList<>();
		
		// Null means no frequency floor is enforced. The cast holds because the spinner model was
		// built from double values.
		Double minFreq = minFreqCheckbox.isSelected() ? (Double) minFreqSpinner.getValue() : null;
		
		boolean error = false;
		// List items are appended for each problem, and the list is closed further down whichever
		// path was taken. The text is only shown if error is set.
		String errorText = "<html><b>Could not complete:</b><ul>";
		
		if(files.isEmpty()) {
			error = true;
			errorText += "<li>No file selected.";
		} else if (!isXMSformat){
			// One importer is reused for every file. The loop stops at the first file whose error
			// report is non-null and turns each of its messages into a list item. After each clean
			// file, motifs and affinityMotifs are reassigned to the importer's current lists.
			ImportMotifs importer = new ImportMotifs();
			for(File file : files) {
				importer.loadACGTfreqMatrices(file);
				if(importer.getErrorReportOrNullIfOK() != null) {
					List<String> errors = importer.getErrorReportOrNullIfOK();
					error = true;
					for(String msg : errors) {
						errorText += "<li>" + msg;
					}
					break;
				} else {
					motifs = importer.getMotifs();
					affinityMotifs = importer.getAffinityMotifs();
				}
			}
		}
		// The missing-project check runs even after file errors, so both problems can appear in
		// one dialog.
		if(project == null) {
			error = true;
			errorText += "<li>No Project selected.";
		} else if (project == globalNonProject) {
			project = null;
		}
		errorText += "</ul></html>";
		// On any error, a dialog attached to the root pane is shown and nothing is imported.
		if(error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errorText);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(),"");
			dialog.setVisible(true);
		} else {
			DatabaseTask task;
			if(isXMSformat) {
				task = new ImportXmsMotifsToDB(this, files, selectedSpecies, project, minFreq);
			} else {	
				// assign species and project
				for(SequenceMotif motif : motifs) {
					SeqMotifAnno anno = motif.getOptionalAnnotation();
					if(anno == null) {
						anno = new SeqMotifAnno();
					}
					if(anno.getSourceSpecies() == Species.OTHER) {
						anno.setSourceSpecies(selectedSpecies);
					}
					anno.setProject(project);
					motif.setOptionalAnnotation(anno);
				}
				
				// The floor is applied after annotation, on the annotated motifs, and the returned
				// copies replace the list. Affinity motifs are left out.
				if(minFreq != null) {
					motifs = MotifUtilities.getCopiesWithMinimumFrequenciesEnforced(motifs, minFreq);
				}
				
				// Affinity motifs follow the same annotation rule as the sequence motifs above.
				for(AffinityMotif motif : affinityMotifs) {
					MotifAnnotation anno = motif.getOptionalAnnotation();
					if(anno == null) {
						anno = new AffinityMotifAnno();
					}
					if(anno.getSourceSpecies() == Species.OTHER) {
						anno.setSourceSpecies(selectedSpecies);
					}
					anno.setProject(project);
					motif.setOptionalAnnotation((AffinityMotifAnno) anno);
				}
				task = new ImportMotifsToDB(this, motifs, affinityMotifs);
			}
			// The modal display blocks until the task ends. The frame closes only if the task
			// succeeded and the global close-after-completion setting is on; otherwise the submit
			// state is refreshed.
			task.runTaskWithModalProgressDisplay();
			if(task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
				GuiUtilityMethods.closeFrame(this);
			}
			updateButtons();
		}
	}
}
