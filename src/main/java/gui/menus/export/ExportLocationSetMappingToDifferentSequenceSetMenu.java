/*
 * Builds a dialog that maps a chosen Location Set from a source Sequence Set onto a target
 * Sequence Set and writes the result to a text file. Choosing the source Sequence Set narrows the
 * source Location Set and alignment-block combos, and choosing an alignment block narrows the
 * genomes offered as the alignment target. A checkbox switches to exact, unique matching, which
 * disables both alignment combos and leaves the alignment out of the request. On submit the
 * selections are validated, a save file is requested and an ExportLocationSetMapping task runs
 * with a modal progress display.
 */
package gui.menus.export;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportLocationSetMapping;
import gui.menus.workers.TransferToDifferentSequenceSet;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ExportLocationSetMappingToDifferentSequenceSetMenu extends MenuPanel {
	
	private final GenericComboBox<SequenceSet> sourceSeqSetCombo;
	private final GenericComboBox<SequenceSet> targetSeqSetCombo;
	/**
	 * Lists only Location Sets of type AlignmentBlock, restricted to those mapped to the selected
	 * source Sequence Set, which drives it through a listener.
	 */
	private final GenericConditionalComboBox<LocationSet,SequenceSet> align2ssCombo;
	/**
	 * Lists the genomes inside the chosen alignment block; each entry keeps its position in the
	 * fetched alignment annotation so that position can be handed to the export task as an index.
	 */
	private final GenericConditionalComboBox<AlignGenome ,LocationSet> names2alignCombo;
	private final GenericConditionalComboBox<LocationSet,SequenceSet> sourceSs2LsCombo;
	/**
	 * When ticked, both alignment combos are disabled and attemptToFinalize passes a null
	 * alignment set and an index of -1.
	 */
	private final JCheckBox exactUniqueMatchesOnlyCheckbox = new JCheckBox ("Use exact and unique matches only (no Alignment required)");

	 
	//Constructor
	public ExportLocationSetMappingToDifferentSequenceSetMenu () {
		
		AnnoIndex ai = AnnoIndex.getInstance();
		
		List<LocationSet> alignSets = ai.locationSet_GET_BY_LOCATIONTYPE_ORDERED (LocationType.AlignmentBlock);
		List<LocationSet> locationSets = ai.locationSet_GET_ALL_ORDERED();
		
		sourceSeqSetCombo = new GenericComboBox<SequenceSet> (ai.sequenceSets_GET_ALL_ORDERED());
		targetSeqSetCombo = new GenericComboBox<SequenceSet> (ai.sequenceSets_GET_ALL_ORDERED());

		align2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet> (alignSets, ai.locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.AlignmentBlock), false);
		sourceSs2LsCombo = new GenericConditionalComboBox<LocationSet, SequenceSet> (locationSets, ai.locationSets_GET_SEQUENCESET_MAP());
				
		// align2names maps each alignment block to its genomes, and allNames is the union of all
		// of them, given to names2alignCombo as its full option list.
		Map<LocationSet, Set<AlignGenome>> align2names = new HashMap<LocationSet, Set<AlignGenome>>();
		List<AlignGenome> allNames = new ArrayList<AlignGenome>();
		
		for (LocationSet align: alignSets) {
			Set<AlignGenome> set = new HashSet<AlignGenome>();
			try {
				String[] names = DatabaseFetcher.getInstance().align_anno_GET(align);
				// Position 0 of the fetched annotation array is never offered as a target; every
				// other entry keeps its array position as its index, so an array of four names
				// yields targets with indices 1, 2 and 3.
				for (int i=1;i<names.length;i++) {
					AlignGenome ag = new AlignGenome (align, names[i], i);
					set.add(ag);
					allNames.add(ag);
				}
				
			} catch (SQLException e) {
				// On a database error the alignment still gets a map entry below, with an empty
				// set, so choosing it leaves the target combo empty and, through
				// updateEnableStates, disabled.
				e.printStackTrace();
			}
			align2names.put(align, set);
		}
				
		names2alignCombo = new GenericConditionalComboBox<AlignGenome, LocationSet> (allNames, align2names, false);
				
		// Listeners are wired before initSettings selects a Sequence Set, so any notification that
		// selection triggers can reach the dependent combos.
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void updateEnableStates() {

		// An alignment combo is enabled only when exact matching is off and it currently has
		// options; the source Location Set and target combos are not touched here.
		boolean override = exactUniqueMatchesOnlyCheckbox.isSelected();
		
		align2ssCombo.getJComboBox().setEnabled(  !override && !align2ssCombo.isCurrentlyEmpty() );
		names2alignCombo.getJComboBox().setEnabled(  !override && !names2alignCombo.isCurrentlyEmpty() );
	}

	
	private void initListeners() {
		
		// Source Sequence Set changes cascade: they refilter the source Location Sets and the
		// alignment blocks, and the alignment block choice in turn refilters the alignment
		// targets.
		this.sourceSeqSetCombo.addListener(sourceSs2LsCombo);
		this.sourceSeqSetCombo.addListener(align2ssCombo);
		this.align2ssCombo.addListener(names2alignCombo);
		
		exactUniqueMatchesOnlyCheckbox.addItemListener( new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				updateEnableStates();
			}
		});
		
		// Enable states are recomputed on each source change because a new source can leave the
		// alignment combos empty or refill them.
		this.sourceSeqSetCombo.addListener(new SelectionListener<SequenceSet>() {
			public void newSelection (SequenceSet ss) {
				updateEnableStates();
			}
		});
		
		
		//Cancel button listener
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(ExportLocationSetMappingToDifferentSequenceSetMenu.this);
			}
		});

		//Submit button listener
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
	}

	private void initSettings() {

		//Make sure combo boxes are loaded with the same selection
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (ss != null) {
			sourceSeqSetCombo.setObjectAsSelected(ss);
		} else {
			sourceSeqSetCombo.setFirstObjectAsSelected();
		}
		// The target always starts on the first Sequence Set, independent of the preferred one, so
		// source and target may begin equal.
		targetSeqSetCombo.setFirstObjectAsSelected();
		
		// Called once here because the checkbox ItemListener only fires on a state change, so the
		// initial enable states have to be set directly.
		updateEnableStates();
				
	}


	private void initLayout() {
		
		JPanel mainPanel = new JPanel();  //vertical panel that contains everything
		mainPanel.setLayout(new BoxLayout (mainPanel, BoxLayout.Y_AXIS));
		
		JPanel p1 = GuiUtilityMethods.getComboPanel (sourceSeqSetCombo, "Select Source Sequence Set");
		JPanel p2 = GuiUtilityMethods.getComboPanel (targetSeqSetCombo, "Select Target Sequence Set");
		
		
		JPanel p3 = GuiUtilityMethods.getBasicBoxLayoutPanel("Alignment Settings");
		JPanel p3c = GuiUtilityMethods.leftAlignUsingBoxLayout(exactUniqueMatchesOnlyCheckbox);
		JPanel p3a =  GuiUtilityMethods.getInternalComboPanel(align2ssCombo.getJComboBox(), "Select Alignment");
		JPanel p3b =  GuiUtilityMethods.getInternalComboPanel(names2alignCombo.getJComboBox(), "Select Alignment Target");
		p3.add(p3c);
		p3.add(p3a);
		p3.add(p3b);
		
		p3.add(Box.createVerticalGlue());
		
		JPanel p4 = GuiUtilityMethods.getComboPanel (sourceSs2LsCombo, "Select Source Location Set");
		
		//Add tool-tips
		p1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select source <b>Sequence Set</b> containing the <b>Location Set</b> that you would like to transfer to a target <b>Sequence Set</b>.", 100, "<br>"));
		p2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select target <b>Sequence Set</b> for the chosen source <b>Location Set</b>.", 100, "<br>"));
		p3.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The utility requires a <b>Location Set</b> of <b>Location Type</b> <i>Alignment Block</i> that belongs to the source <b>Sequence Set</b> and contains an alignment of the target <b>Sequence Set</b>.", 100, "<br>"));
		p4.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The available options are determined by your selection of the source <b>Sequence Set</b>.  The <b>Location Set</b> chosen in this pull-down will be mapped to the target <b>Sequence Set</b> using the chosen alignment.", 100, "<br>"));
		exactUniqueMatchesOnlyCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the <b>Location</b> is only mapped over if the sequence contains a single perfect match in the target <b>Sequence Set</b>.  (In this case the alignment is not used.)", 100, "<br>"));

		
		// Panels are added as source Sequence Set, source Location Set, target Sequence Set, then
		// alignment settings, which is not the order they were built in.
		mainPanel.add(p1);
		mainPanel.add(p4);
		mainPanel.add(p2);
		mainPanel.add(p3);		
		mainPanel.add(Box.createVerticalGlue());
			
		add(mainPanel, BorderLayout.CENTER);
		
	}
	
	
	private void attemptToFinalize() {

		//check input parameters
		SequenceSet sourceSeqSet = sourceSeqSetCombo.getCurrentSelectedObject();
		SequenceSet targetSeqSet = targetSeqSetCombo.getCurrentSelectedObject();
		AlignGenome alignTarget = names2alignCombo.getCurrentSelectedObject();
		LocationSet sourceLocSet = sourceSs2LsCombo.getCurrentSelectedObject();

		boolean useExactUniqueMatches = exactUniqueMatchesOnlyCheckbox.isSelected();
		// In exact-match mode the alignment set is forced to null even if the combo holds a
		// selection, so the task never receives one.
		LocationSet alignSet = useExactUniqueMatches ? null : align2ssCombo.getCurrentSelectedObject();
		
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		// Errors accumulate into one HTML list; the source Location Set is checked only when a
		// source Sequence Set exists, since its options depend on that choice.
		if (sourceSeqSet == null) {
			error = true;
			errMessage += "<li>No source Sequence Set selected";
		} else if (sourceLocSet == null) {
			error = true;
			errMessage += "<li>No source Location Set selected";
		}
		
		if (targetSeqSet == null) {
			error = true;
			errMessage += "<li>No target Sequence Set selected";
		}

		if (sourceSeqSet != null && targetSeqSet != null) {
			
			// Source and target are compared by reference; the same set is allowed only in
			// exact-match mode.
			if (sourceSeqSet == targetSeqSet && !exactUniqueMatchesOnlyCheckbox.isSelected()) {
				error = true;
				errMessage += "<li>Source and target Sequence Set cannot be the same when using an alignment";
			}

			// Lengths are in base pairs; a source of 25,000,000 bp, for example, is rejected even
			// if the target is small.
			if(sourceSeqSet.getLength() > 20000000 ||
			   targetSeqSet.getLength() > 20000000) {

				error = true;
				errMessage += "<li>Sorry, max Sequence Set size for this utility is 20 million bp";
			}
			
		}
		
		if (!useExactUniqueMatches && alignSet == null) {
			error = true;
			errMessage += "<li>No alignment Location Set selected";
		}

		if (!useExactUniqueMatches && alignTarget == null) {
			error = true;
			errMessage += "<li>No alignment target selected";
		}
		
		
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this, "");
			dialog.setVisible(true);
			return;
		}
		
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
		
		if (destination != null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
			// alignTarget can be null in exact-match mode, so -1 is sent as the index; otherwise
			// the genome's position in the alignment annotation is sent.
			int index = alignTarget != null ? alignTarget.getIndex() : -1;
			DatabaseTask task = new ExportLocationSetMapping (this, sourceSeqSet, targetSeqSet, null, alignSet, index, sourceLocSet, useExactUniqueMatches, destination);
			task.runTaskWithModalProgressDisplay();
			if (task.wasSuccessful()) {
				if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
					GuiUtilityMethods.closeFrame(this);
				}
			} else {
				//Delete the transfer log if the transfer failed
				if (TransferToDifferentSequenceSet.transferLog.exists()) TransferToDifferentSequenceSet.transferLog.delete();
			}
			buttonsEnabled(true);
			return;
		}
		buttonsEnabled(true);
	}
	
	
	private void buttonsEnabled(boolean enable) {
		submitButton.setEnabled(enable);
		cancelButton.setEnabled(enable);
	}


	/**
	 * Pairs one genome name from an alignment block with that block and with its position in the
	 * fetched annotation array; toString returns the name, which is what the combo displays.
	 */
	@SuppressWarnings("unused")
	public class AlignGenome {
		private final String name;
		private final LocationSet alignSet;
		private final int index;
		
		public AlignGenome (LocationSet alignSet, String name, int index) {
			this.name = name;
			this.alignSet=alignSet;
			this.index = index;
		}
		
		public String toString() {
			return name;
		}

		public String getName() {
			return name;
		}

		public LocationSet getAlignSet() {
			return alignSet;
		}

		public int getIndex() {
			return index;
		}

	}
	
}
