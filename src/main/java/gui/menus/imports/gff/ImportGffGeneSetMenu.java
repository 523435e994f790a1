/*
 * A Swing form that imports a new gene location set from a GFF file into a chosen sequence set. It
 * collects GFF options (isoform limit, non-isoform layout, exclusion of dubious ORFs, feature
 * types), a name and description, the file and an optional background-frequency choice.
 * Right-clicking the name or description field offers existing Gene location sets of the selected
 * sequence set as templates to copy from. Submitting resolves the background frequencies,
 * validates the inputs, builds a Gene LocationSet and runs an ImportGffGeneAnnoToDB task with the
 * options.
 */
package gui.menus.imports.gff;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportGffGeneAnnoToDB;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.SQLException;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class ImportGffGeneSetMenu extends MenuPanel {
	private final GenericComboBox<SequenceSet> seqSetCombo;
	private final FileSelectionPanel fileSelectionField;
	private final TextEditorPanel geneAnno = TextEditorPanel.getStandardNameDescMenu();
	private final BGChoicePanel bgChoice;
	private final JCheckBox excludeDubiousCheckbox, useNonIsoformOrganizationCheckbox;
	private final JToolTippedSpinner maxNumberIsoformsSpinner;
	private final GffGeneTypePanel typePanel;
	
	public ImportGffGeneSetMenu() {
		final AnnoIndex index = AnnoIndex.getInstance();
		seqSetCombo = new GenericComboBox<SequenceSet>(index.sequenceSets_GET_ALL_ORDERED());
		fileSelectionField = new FileSelectionPanel();
		bgChoice = new BGChoicePanel(true, true);
		
		excludeDubiousCheckbox = new JCheckBox("Exclude genes marked dubious (SGD/CGD/AspGD)");
		excludeDubiousCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The Saccharomyces, Candida, and Aspergillus Genome Databases include a 'orf_classification' attribute in their GFF files.  Checking this box will exclude those ORFs classified as dubious.", 100, "<br>"));
		useNonIsoformOrganizationCheckbox = new JCheckBox("Gene organization in file lacks isoforms (check if SGD/CGD/AspGD file!)");
		useNonIsoformOrganizationCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The Saccharomyces, Candida, and Aspergillus Genome Databases use an atypical organization of gene entries in their GFF files (basically missing the middle 'isoform' tier of the gene->isoform->sub-feature hierarchy.  Check this box if you are importing one of these files, or the gene set will not be successfully extracted.", 100, "<br>"));
		// Default 10, allowed 1 to 20, step 1. The integer model is what makes the (Integer) cast
		// in attemptToFinalize hold.
		maxNumberIsoformsSpinner = new JToolTippedSpinner(new SpinnerNumberModel(10, 1, 20, 1));
		maxNumberIsoformsSpinner.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Some gene entries in complex genomes can have a very high number of isoforms.  MochiView cannot display these in the available plot space, so it allows at most 20 isoforms per gene (they are kept in the order found in the file).", 100, "<br>"));
		typePanel = new GffGeneTypePanel();
		
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initListeners() {
		// One listener serves both text entries. It does nothing without a selected sequence set.
		// It plays an error and shows a status message when that set has no Gene location sets.
		// Otherwise it opens a modal chooser and copies the chosen set's name and description into
		// the form. Cancelling the chooser leaves the fields untouched.
		final ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SequenceSet obj = seqSetCombo.getCurrentSelectedObject();
				if (obj == null) return;
				List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_AND_LOCATIONTYPE_ORDERED(obj, LocationType.Gene);
				if (list.isEmpty()) {
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing Location Sets of type 'Gene' available...", 2000);
					return;
				}
				
				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Location Set"));
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400,450), "Choose existing gene Location Set as template");
				if (!box.entrySubmitted()) return;
				// The cast relies on the list holding only location sets returned by the index
				// lookup above.
				Annotated annotated = (Annotated) box.getSelectedObject();
				SoundController.getInstance().playClick1();
				geneAnno.setText(0, annotated.getName());
				geneAnno.setText(1, annotated.getDescription());
			}
		};
		
		// Entry 0 is the name and entry 1 the description, the same indices attemptToFinalize
		// reads.
		geneAnno.addRightClickActionListenerToEntry(0, al);
		geneAnno.addRightClickActionListenerToEntry(1, al);
	}

	private void initLayout() {
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set"));
		JPanel gffPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("GFF Options");
		gffPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxNumberIsoformsSpinner, " Maximum number of isoforms (per gene)"));
		gffPanel.add(Box.createVerticalStrut(2));
		gffPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(useNonIsoformOrganizationCheckbox));
		gffPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(excludeDubiousCheckbox));
		gffPanel.add(typePanel);
		mainPanel.add(gffPanel);
		
		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation"));
		annoPanel.add(geneAnno);
		mainPanel.add(annoPanel);

		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Select a File"));
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(fileSelectionField);
		
		// bgChoice is left out of the layout when the background menu is hidden, but
		// attemptToFinalize still reads its selection to decide acgtBG.
		if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu())
			mainPanel.add(bgChoice);

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(ImportGffGeneSetMenu.this);
			}
		});

		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});

		this.add(mainPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Unlike UpdateGeneAnnotationMenu, there is no fallback to the first entry when no preferred
	 * sequence set exists.
	 */
	private void initSettings() {
		SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (defaultSeqSet != null) {
			seqSetCombo.setObjectAsSelected(defaultSeqSet);
		}
	}
	
	private void attemptToFinalize() {
		final SequenceSet finalSeqSet = seqSetCombo.getCurrentSelectedObject();
		// name must be non-null for the isEmpty check below.
		String name = geneAnno.getEntry(0,true);
		final String desc = geneAnno.getEntry(1,true);
		final File sourceFile = fileSelectionField.getSelectedFile();
		final List<String> types = typePanel.getSelectedTypes();
		final boolean excludeDubious = excludeDubiousCheckbox.isSelected();
		final boolean yeastWorkaround = useNonIsoformOrganizationCheckbox.isSelected();
		final int maxNumberIsoforms = (Integer) maxNumberIsoformsSpinner.getValue();
		
		// acgtBG stays null when neither the sequence-set nor the manual background is chosen.
		// That null is passed to the worker. If the fetch throws SQLException, the user is told
		// and nothing is imported. The fetch runs
		// before validation, so it can happen even when the form is then rejected.
		double[] acgtBG = null;
		if (bgChoice.isUseSequenceSetSelected() && finalSeqSet != null) {
			try {
				acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(finalSeqSet);
			} catch (SQLException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getRootPane(), "Could not read the background frequencies of the Sequence Set from the database.", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else if (bgChoice.isEnterManuallySelected()) {
			// Manual frequencies are read here, before the sum check further down. If that check
			// fails, the array is simply discarded.
			acgtBG = bgChoice.getManualBackgroundFrequencies();
		}
		
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		if (finalSeqSet == null) {
			error = true;
			errMessage = errMessage + "<li>Sequence Set not selected";
		}
		
		if (types.isEmpty()) {
			error = true;
			errMessage = errMessage + "<li>Select at least one 'Type' to include";
		}
		
		// Only the file's existence is checked here; the file's contents are not scanned before
		// import.
		if (sourceFile == null || !sourceFile.exists()) {
			error = true;
			errMessage = errMessage + "<li>File not found";
			fileSelectionField.clearFileDisplay();
		}
		
		// The duplicate-name lookup runs only for a non-empty name, so a blank name yields one
		// message, not two.
		if (name.isEmpty()) {
			error = true;
			errMessage = errMessage + "<li>Location name field is blank";
		} else if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(name) != null) {
			error = true;
			errMessage = errMessage + "<li>Location Set name already exists";
		}
		
		if (bgChoice.isEnterManuallySelected()) {
			// The entered frequencies must sum to a value within [0.98, 1.01]. For example, 0.99
			// and 1.005 pass, 0.97 gets the "close to 1.00" message, and 1.02 gets the "cannot
			// exceed" message.
			if (bgChoice.getSumOfEnteredBackgroundFrequencies() < 0.98) {
				error = true;
				errMessage = errMessage + "<li>Sum of background frequencies should be close to 1.00";
			} else if (bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01) {
				error = true;
				errMessage = errMessage + "<li>Sum of background frequencies cannot exceed 1.00";
			}
		}
		
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}
		
		// The LocationSet is only constructed here; the task receives it together with the source
		// file and options.
		final LocationSet locationSet = new LocationSet(name, desc, LocationType.Gene, null, finalSeqSet);
		// The two boolean arguments are passed as yeastWorkaround then excludeDubious. Swapping
		// them would still compile, so the order must match the worker's constructor.
		final DatabaseTask task = new ImportGffGeneAnnoToDB(this, types, yeastWorkaround, excludeDubious, maxNumberIsoforms, locationSet, sourceFile, acgtBG);
		task.runTaskWithModalProgressDisplay();
		
		// The frame closes only on success and only when the global close-after-completion setting
		// is on.
		if(task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(this);
		}
		// Both buttons end up enabled whatever the task's outcome.
		buttonsEnabled(true);
	}

	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}
	
	
}
