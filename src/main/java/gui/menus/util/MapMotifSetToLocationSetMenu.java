/*
 * Builds a Swing panel that maps a chosen motif onto a chosen location set and saves the result as
 * a new, user-named data set. The user picks a motif, a sequence set, a location set, a scoring
 * type and, optionally, an alignment constraint. Selection listeners let the sequence-set combo
 * drive the location-set combo and the scoring panel, while the motif combo updates its own
 * tooltip through newSelection. Defaults are applied before the alignment menu is built, so that
 * menu receives the sequence set already selected. On submit, attemptToFinalize checks every
 * input, lists all problems in one dialog, or else runs a MapMotifToLocationSet task on a copy of
 * the motif.
 */
package gui.menus.util;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.interfaces.Annotated;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.alignment.AlignmentConstraintMenu;
import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.motif.ScoringTypePanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.MapMotifToLocationSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Registered on motifCombo, so each new motif selection reaches newSelection.
 */
public class MapMotifSetToLocationSetMenu extends MenuPanel implements SelectionListener<ScorableSeq>{
	private final GenericComboBox<ScorableSeq> motifCombo;
	private final GenericComboBox<SequenceSet> seqSetCombo;
	/**
	 * Built from every location set plus a map from each sequence set to its location sets, and
	 * registered as a listener of seqSetCombo, so the location sets it offers are tied to the
	 * selected sequence set.
	 */
	private final GenericConditionalComboBox<LocationSet,SequenceSet> ls2ss;
	private final ScoringTypePanel scoreTypePanel;
	private final AlignmentConstraintMenu alignMenu;
	private final JCheckBox windowCheckbox;
	/**
	 * Entry 0 holds the data set name and entry 1 its description; attemptToFinalize reads both by
	 * these indices and the right-click template action writes them.
	 */
	private final TextEditorPanel dsAnno = TextEditorPanel.getStandardNameDescMenu();
	
	public MapMotifSetToLocationSetMenu() {
		scoreTypePanel = new ScoringTypePanel();
		
		AnnoIndex index = AnnoIndex.getInstance();
		
		//all motifs, ordered by name
		motifCombo = new GenericComboBox<ScorableSeq>(MotifIndex.getInstance().getMotifsOrderedByName());
		
		//all sequence sets and location sets
		List<SequenceSet> seqSets = index.sequenceSets_GET_ALL_ORDERED();
		seqSetCombo = new GenericComboBox<SequenceSet>(seqSets);
		Map<SequenceSet, Set<LocationSet>> seqSet2ls = index.locationSets_GET_SEQUENCESET_MAP();
		List<LocationSet> locationSets = new ArrayList<LocationSet>(index.locationSet_GET_ALL_ORDERED());
		ls2ss = new GenericConditionalComboBox<LocationSet, SequenceSet>(locationSets, seqSet2ls);

		// The listeners are attached before initSettings runs, so the default selections made
		// there can reach the location-set combo and the scoring panel.
		seqSetCombo.addListener(ls2ss);
		motifCombo.addListener(this);
		seqSetCombo.addListener(scoreTypePanel); //tell the scoring panel when a seq set is selected
		
		// Must run after the combos exist and before alignMenu is built, because the alignment
		// menu is given the sequence set that is selected at that point.
		initSettings();
		
		windowCheckbox = new JCheckBox(" Calculate maximum score on a per-Location rather than a per-window basis");
				
		windowCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, instead of comparing the refernece "
				+ "and aligned genomes on a window-by-window basis, the highest <b>Motif</b> score within the <b>Location</b> is found for "
				+ "each genome and then the final score is determined based on the criterion explained in the tooltip above."
				, 100, "<br>"));

		// The per-Location checkbox is passed into the alignment menu, so it appears on the
		// alignment tab rather than the Settings tab.
		List<Component> cList = new ArrayList<Component>();
		cList.add(GuiUtilityMethods.leftAlignUsingBoxLayout(windowCheckbox));
		alignMenu = new AlignmentConstraintMenu(seqSetCombo.getCurrentSelectedObject(), false, false, cList);
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>For each scanned sequence window of the reference genome, the "
				+ "selected aligned genomes are also tested for the <b>Motif</b> score (if no aligned sequence is available, or if there is "
				+ "an insert/gap, the score is negative infinity).  The 'Nth' highest <b>Motif</b> score is chosen as the aligned genome "
				+ "score.  The final <b>Motif</b> score for the window is then the lower of the reference genome score and the "
				+ "aligned sequences score.", 100, "<br>");
		alignMenu.setNumMatchesLabelAndTooltip("Take 'Nth' highest aligned genome Motif score: ", tt);
		
		initListener();
		initLayout();
	}
	
	/**
	 * Right-clicking the name or the description entry opens a chooser of existing data sets for
	 * the selected location set, and the chosen set's name and description are copied into both
	 * entries as a template.
	 */
	private void initListener() {
		//for setting the data set name
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LocationSet ls = ls2ss.getCurrentSelectedObject();
				// With no location set selected the right-click does nothing; when the location
				// set has no data sets, an error sound plays and a message shows for 2000 ms.
				if (ls == null) return;
				List<? extends Object> list = AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET_ORDERED(ls, true);
				if (list.isEmpty()) {
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items match current Location Set...", 2000);
					return;
				}
				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Data Set"));
				GUIController.getInstance().launchInModalFrame(box, 
						new Dimension(400, 450), "Choose existing Data Set as template");
				// Closing the chooser without submitting leaves both entries unchanged.
				if (!box.entrySubmitted()) return;
				// The cast assumes every item the index returns for a location set is Annotated.
				Annotated annotated = (Annotated) box.getSelectedObject();
				SoundController.getInstance().playClick1();
				dsAnno.setText(0, annotated.getName());
				dsAnno.setText(1, annotated.getDescription());
			}
		};
		dsAnno.addRightClickActionListenerToEntry(0, al);
		dsAnno.addRightClickActionListenerToEntry(1, al);
	}

	/**
	 * The Settings tab holds the selection combos, the scoring panel and the annotation entries;
	 * the second tab holds the alignment constraint menu.
	 */
	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		//motif, sequence set and location set selection
		mainPanel.add(GuiUtilityMethods.getComboPanelWithSearchSelectButton(motifCombo, "Select Motif"));
		mainPanel.add(GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set"));
		JPanel lsComboPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ss, "Select Location Set");
		mainPanel.add(lsComboPanel);
		mainPanel.add(scoreTypePanel);
		
		JPanel annoPanel2 = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter Data Set Annotation");
		annoPanel2.add(dsAnno);
		annoPanel2.setPreferredSize(new Dimension(2000, 600));
		mainPanel.add(annoPanel2);
		
		//cancel Listener
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {GuiUtilityMethods.closeFrame(MapMotifSetToLocationSetMenu.this);}});
		
		//be able to submit the inputs
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
		
		mainPanel.add(Box.createVerticalGlue());

		JTabbedPane tabPane = new JTabbedPane();
		tabPane.addTab("Settings", mainPanel);
		tabPane.addTab("Alignment Constraint (Optional)", alignMenu);
		// Tab index 1 is the alignment tab added just above; its colour and tooltip are set by
		// position, so reordering the addTab calls moves them to another tab.
		tabPane.setBackgroundAt(1, new Color(0, 100, 255));
		String tt = "<html>If enabled, this option restricts the final <b>Motif</b> score assigned to each <b>Location</b> "
				+ "based on the scores of additional genomes in a multiple alignment.  For example, consider a configuration of "
				+ "four alignment genomes selected (check-boxes in table checked) a cutoff value of 2.0, and three genomes passing.  "
				+ "In such a case, for each window of sequence scored for the reference genome, the score is only considered if three "
				+ "of the four selected aligned genomes had both valid alignments (no gaps/inserts) and aligned sequence <b>Motif</b> "
				+ "scores exceeding 2.0.";
		tabPane.setToolTipTextAt(1, GuiUtilityMethods.wrapTextWithNewLine(tt, 100, "<br>"));
		add(tabPane, BorderLayout.CENTER);
	}
	
	/**
	 * The preferred sequence set is selected first so that the promoter search below scans the
	 * location sets offered for it.
	 */
	private void initSettings() {
		//select the preferred sequence set
		seqSetCombo.setObjectAsSelected(GlobalSettings.getInstance().getPreferredSequenceSet());
		
		//select the promoter location set, if it exists
		for(LocationSet ls : ls2ss.getCurrentObjectsInCombo()) {
			// The first Promoter-type location set wins because of the break; if there is none,
			// the location combo keeps its current selection.
			if (ls.getLocationType() == LocationType.Promoter) {
				ls2ss.setObjectAsSelected(ls);
				break;
			}
		}
		
		//motif combo
		motifCombo.setFirstObjectAsSelected();
	}
	
	/**
	 * Check if inputs are good, and if so, launch the task
	 */
	private void attemptToFinalize() {
		//get the user specified values
		ScorableSeq finalMotif = motifCombo.getCurrentSelectedObject();
		// All values are read before validation, so a single pass can report every problem.
		SequenceSet finalSeqSet = seqSetCombo.getCurrentSelectedObject();
		LocationSet finalLocationSet = ls2ss.getCurrentSelectedObject();
		AlignmentConstraintSettings alignSettings = alignMenu.getAlignSettings();
		boolean doPerLocationCalc = windowCheckbox.isSelected();
		MotifScoreType scoreType = scoreTypePanel.getScoreType();
		String dsName = dsAnno.getEntry(0, true);
		String dsDesc = dsAnno.getEntry(1, true);
		
		//check values
		boolean error = false;
		// Each failing check appends one list item and sets error, so one dialog shows all the
		// problems together instead of stopping at the first.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		if (finalMotif == null) {error = true; errMessage += "<li>Motif not selected";}
		if (finalSeqSet == null) {error = true; errMessage += "<li>Sequence Set not selected";}
		if (finalLocationSet == null) {error = true; errMessage += "<li>Location Set to scan not selected";}	
		// A data set with the same name already in the index blocks submission; the blank-name
		// check below is separate and is also reported.
		if (AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, null, true) != null) {error = true; errMessage += "<li>Data Set name already exists";}
		if (dsName.isEmpty()) {error = true; errMessage += "<li>Data Series name field is blank";}

		// Null settings while the menu is active mean the alignment menu could not produce a
		// configuration; null while inactive simply means no constraint is applied.
		if (alignSettings == null  && alignMenu.isActive()) {error = true; errMessage += "<li>Alignment Menu configuration error";}
		// Checks that apply only when an alignment constraint is set: with 4 genomes selected,
		// requiring 5 to pass is rejected and requiring 3 is accepted; the scoring type must also
		// be MaxScore.
		if (alignSettings != null) {
			if (alignSettings.getIndices().length == 0) {error = true; errMessage += "<li>Alignment constraint enabled but no genomes selected.";}	
			else if (alignSettings.getNumRequiredToPass() > alignSettings.getIndices().length) {
				error = true; errMessage += "<li>Alignment settings invalid: more genomes required to pass than are selected";
			}
			//only accept full max
			if (scoreType != MotifScoreType.MaxScore) {
				error = true; errMessage += "<li>Alignment constraints can only be used with the 'maximum score' scoring option.";
			}
		}
		
		//report error and stop task if anything set inappropriately
		if (error) {
			// The dialog from createDialog is modal, so setVisible blocks until the user closes
			// it, and the method then returns without launching the task.
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}
		
		//work on a copy of the motif
		finalMotif = finalMotif.getCopy();
		// Only a FrequencyMotif is cast to SequenceMotif, and only it has its background
		// frequencies and LOD values updated from the scoring panel.
		if (finalMotif.getMotifType() == MotifType.FrequencyMotif) {
			((SequenceMotif)finalMotif).setCurrentBackgroundFrequenciesAndUpdateLOD(scoreTypePanel.getScoreSettings().getBackgroundFrequencies());
		}
		
		//launch the thread, and if successful and told to close after completion, then close window
		DatabaseTask task = new MapMotifToLocationSet(
				this, finalMotif, finalLocationSet, dsName, dsDesc, alignSettings, doPerLocationCalc, scoreTypePanel.getScoreSettings());
		// Runs the task with a modal progress display and returns when the task ends; the frame
		// then closes only if the task succeeded and the global close-after-completion setting is
		// on.
		task.runTaskWithModalProgressDisplay();
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(this);
		// Re-enables Cancel and Submit, which also matters when the frame stays open after a
		// failed or kept run.
		buttonsEnabled(true);
	}
	
	/**
	 * Enable or disable the buttons on the panel, for example during the time the worker thread is running
	 * @param enable
	 */
	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}

	@Override
	public void newSelection(ScorableSeq motif) {
		// Keeps the motif combo's tooltip matching the tooltip text of the selected motif.
		motifCombo.getJComboBox().setToolTipText(motif.getToolTip());
	}
}
