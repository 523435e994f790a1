/*
 * Builds a Swing form that collects the inputs for moving chosen Location Sets, plus the Data Sets
 * attached to them, from a source Sequence Set to a target Sequence Set, and then runs a
 * TransferToDifferentSequenceSet worker under a modal progress display. The constructor loads
 * candidate sets from the AnnoIndex singleton and genome names for each alignment from the
 * DatabaseFetcher. It then attaches listeners, applies the initial selections, builds the layout
 * and sets enable states, in that order. The source combo filters the alignment combo, which in
 * turn filters the alignment-target combo, and the source combo also filters the table. On submit,
 * attemptToFinalize checks every choice, launches the worker, and then offers to keep or discard
 * the worker's log file.
 */
package gui.menus.util;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.tables.LocationSetSelectionTable;
import gui.menus.workers.DatabaseTask;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class TransferBetweenSequenceSetsMenu extends MenuPanel {
	
	private final GenericComboBox<SequenceSet> sourceSeqSetCombo, targetSeqSetCombo;
	/**
	 * Lists AlignmentBlock Location Sets, narrowed to those whose Sequence Set matches the current
	 * source selection.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> align2ssCombo;
	/**
	 * Lists the genome names of every alignment, narrowed to the names of the currently selected
	 * alignment.
	 */
	private final GenericConditionalComboBox<AlignGenome, LocationSet> names2alignCombo;
	/**
	 * When checked, both alignment combos are disabled, and on submit no alignment set is passed
	 * to the worker.
	 */
	private final JCheckBox exactUniqueMatchesOnlyCheckbox;
	private final LocationSetSelectionTable table;

	public TransferBetweenSequenceSetsMenu() {
		
		AnnoIndex ai = AnnoIndex.getInstance();
		exactUniqueMatchesOnlyCheckbox = new JCheckBox("Use exact and unique matches only (no Alignment required)");
		// Alignment sets feed the alignment combo, while the full list is trimmed below and feeds
		// the transfer table.
		List<LocationSet> alignSets = ai.locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.AlignmentBlock);
		List<LocationSet> locationSets = ai.locationSet_GET_ALL_ORDERED();
		
		// omit sets that are not valid
		Set<LocationType> omitTheseLocationTypes = new HashSet<LocationType>();
		// Gene and AlignmentBlock sets are removed, so they never appear in the table and cannot
		// be picked for transfer.
		omitTheseLocationTypes.add(LocationType.Gene);
		omitTheseLocationTypes.add(LocationType.AlignmentBlock);
		Iterator<LocationSet> iter = locationSets.iterator();
		while (iter.hasNext()) if (omitTheseLocationTypes.contains(iter.next().getLocationType())) iter.remove();
		
		table = new LocationSetSelectionTable(locationSets.toArray(new LocationSet[locationSets.size()]));
		sourceSeqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		targetSeqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		// The map from each alignment set to its Sequence Set is the condition that lets the
		// source combo filter this combo.
		align2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
				alignSets, ai.locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.AlignmentBlock), false);
		Map<LocationSet, Set<AlignGenome>> align2names = new HashMap<LocationSet, Set<AlignGenome>>();
		List<AlignGenome> allNames = new ArrayList<AlignGenome>();
		for (LocationSet align: alignSets) {
			Set<AlignGenome> set = new HashSet<AlignGenome>();
			try {
				String[] names = DatabaseFetcher.getInstance().align_anno_GET(align);
				// Starts at 1, so the first entry of the fetched array is never offered; each
				// other name keeps its array position as its index. For example, the third entry
				// gets index 2, and that number is what the worker later receives.
				for (int i=1; i<names.length; i++) {
					AlignGenome ag = new AlignGenome(align, names[i], i);
					set.add(ag);
					allNames.add(ag);
				}
			} catch (SQLException e) { e.printStackTrace(); }
			// If the fetch fails, the alignment still maps to an empty set, so it stays selectable
			// but offers no targets.
			align2names.put(align, set);
		}
		// All names from all alignments go in, and the align2names map keeps only those belonging
		// to the chosen alignment.
		names2alignCombo = new GenericConditionalComboBox<AlignGenome, LocationSet>(allNames, align2names, false);
		
		initListeners();
		initSettings();
		initLayout();
		// Runs last so the combos' enabled state reflects the checkbox and the filtered contents
		// after setup.
		updateEnableStates();
	}
	
	private void updateEnableStates() {
		// A combo is enabled only when exact matching is off and the combo has at least one entry
		// after filtering.
		boolean override = exactUniqueMatchesOnlyCheckbox.isSelected();
		align2ssCombo.getJComboBox().setEnabled(!override && !align2ssCombo.isCurrentlyEmpty());
		names2alignCombo.getJComboBox().setEnabled(!override && !names2alignCombo.isCurrentlyEmpty());
	}
	
	private void initListeners() {
		// This chains the filters: the source Sequence Set restricts the alignments, and the
		// chosen alignment restricts the alignment targets.
		// These come first, so the enable states below see the filtered lists.
		sourceSeqSetCombo.addListener(align2ssCombo);
		align2ssCombo.addListener(names2alignCombo);
		
		sourceSeqSetCombo.addListener(new SelectionListener<SequenceSet>() {
			public void newSelection(SequenceSet object) {
				// Reads the combo's current selection rather than the passed object, then
				// refreshes enable states because the filters above may have emptied a combo.
				table.getCoreModel().showForSequenceSet(sourceSeqSetCombo.getCurrentSelectedObject());
				updateEnableStates();
			}
		});
		
		exactUniqueMatchesOnlyCheckbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				updateEnableStates();
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(TransferBetweenSequenceSetsMenu.this);
			}
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
	}
	
	private void initSettings() {
		// The preferred Sequence Set from global settings becomes the source when present. The
		// target always starts at the first entry, which may equal the source; submit then rejects
		// that pair.
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (ss != null) sourceSeqSetCombo.setObjectAsSelected(ss);
		else sourceSeqSetCombo.setFirstObjectAsSelected();
		targetSeqSetCombo.setFirstObjectAsSelected();
	}
	
	private void initLayout() {
		
		// main panel holds everything
		JPanel mainPanel = new JPanel();
		// Stacks the source combo, the target combo, the alignment settings and the table
		// vertically, with glue taking any leftover height.
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		// panel 1 is the Sequence Set Selection
		JPanel p1 = GuiUtilityMethods.getComboPanel(sourceSeqSetCombo, "Select Source Sequence Set");
		JPanel p2 = GuiUtilityMethods.getComboPanel(targetSeqSetCombo, "Select Target Sequence Set");
		JPanel p3 = GuiUtilityMethods.getBasicBoxLayoutPanel("Alignment Settings");
		JPanel p3a = GuiUtilityMethods.getInternalComboPanel(align2ssCombo.getJComboBox(), "Select Alignment");
		JPanel p3b = GuiUtilityMethods.getInternalComboPanel(names2alignCombo.getJComboBox(), "Select Alignment Target");
		JPanel p3c = GuiUtilityMethods.leftAlignUsingBoxLayout(exactUniqueMatchesOnlyCheckbox);
		// The checkbox sits above the two combos it disables.
		p3.add(p3c); p3.add(p3a); p3.add(p3b);
		p3.add(Box.createVerticalGlue());
		
		// Tooltip text is HTML, wrapped at 100 characters with <br> breaks.
		p1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select source <b>Sequence Set</b> containing " +
				"<b>Location/Data Sets</b> that you would like to transfer to a target <b>Sequence Set</b>.", 100, "<br>"));
		p2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select target <b>Sequence Set</b> for <b>Location/Data Sets</b> " +
				"transferred from the source <b>Sequence Set</b>.", 100, "<br>"));
		p3.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Unless the 'exact matches' checkbox " +
				"is checked, the utility requires a <b>Location Set</b> of <b>Location Type</b> <i>Alignment Block</i> " +
				"that belongs to the source <b>Sequence Set</b> and contains an alignment of the target <b>Sequence Set</b>.", 100, "<br>"));
		exactUniqueMatchesOnlyCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, " +
				"the <b>Location</b> is only mapped over if the sequence contains a single perfect match in the target <b>Sequence Set</b>." +
				"  (In this case the alignment is not used.)", 100, "<br>"));
		
		// table panel
		JScrollPane tableScroll = new JScrollPane(table);
		JPanel tablePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Location Set(s) to Transfer");
		tablePanel.add(tableScroll);
		tablePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select the <b>Location Set(s)</b> that " +
				"you would like to transfer to the target <b>Sequence Set</b>.  Any <b>Data Sets</b> " +
				"assigned to the selected <b>Location Sets</b> will also be transferred.", 100, "<br>"));
		
		
		// add panels to main panel
		mainPanel.add(p1); mainPanel.add(p2); mainPanel.add(p3);
		mainPanel.add(tablePanel); mainPanel.add(Box.createVerticalGlue());
		add(mainPanel, BorderLayout.CENTER);
	}
	
	private void attemptToFinalize() {
		
		// pick off the options
		SequenceSet sourceSeqSet = sourceSeqSetCombo.getCurrentSelectedObject();
		SequenceSet targetSeqSet = targetSeqSetCombo.getCurrentSelectedObject();
		AlignGenome alignTarget = names2alignCombo.getCurrentSelectedObject();
		List<LocationSet> locationSets = table.getCoreModel().getCurrentlySelectedAndVisibleLocationSets();
		boolean useExactUniqueMatches = exactUniqueMatchesOnlyCheckbox.isSelected();
		// In exact-match mode the alignment set is forced to null; the alignment target is still
		// read and only supplies the index passed below.
		LocationSet alignSet = useExactUniqueMatches ? null : align2ssCombo.getCurrentSelectedObject();
		
		// check for error
		boolean error = false;
		// Problems are appended as HTML list items, so the user sees every missing or invalid
		// option in one dialog.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		if (sourceSeqSet == null) { error = true; errMessage += "<li>No source Sequence Set selected"; }
		if (targetSeqSet == null) { error = true; errMessage += "<li>No target Sequence Set selected"; }
		if (sourceSeqSet != null && targetSeqSet != null) {
			// Compares by reference, relying on both combos holding the same objects from the
			// AnnoIndex list.
			if (sourceSeqSet == targetSeqSet) { error = true; errMessage += "<li>Source and target Sequence Set cannot be the same"; }
			// Either set longer than 20,000,000 bp is rejected.
			if (sourceSeqSet.getLength() > 20000000 || targetSeqSet.getLength() > 20000000) { error = true; errMessage += "<li>Sorry, max Sequence Set size for this utility is 20million bp"; }
		}
		if (!useExactUniqueMatches && alignSet == null) { error = true; errMessage += "<li>No alignment Location Set selected"; }
		if (!useExactUniqueMatches && alignTarget == null) { error = true; errMessage += "<li>No alignment target selected"; }
		if (locationSets.isEmpty()) { error = true; errMessage += "<li>No Location Sets selected to transfer"; }
		// Runs one count query per selected set and stops at the first set over 500,000 Locations.
		// A set whose query throws is printed and not counted against the limit.
		for (LocationSet ls: locationSets) {
			try {
				long count = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls);
				if (count > 500000) { error = true; errMessage += "<li>Sorry, max size for any single Location Set is currently 500,000 Locations"; break; }
			} catch (SQLException e) { e.printStackTrace(); }
		}
		// On any error an information dialog is shown and the method returns without starting the
		// worker.
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this, "");
	        dialog.setVisible(true);
	        return;
		}
		
		// initialize the worker
		Map<LocationSet,List<DataSet>> sourceLs2Ds = new HashMap<LocationSet,List<DataSet>>();
		// Each selected Location Set is paired with its Data Sets so they are transferred along
		// with it.
		for (LocationSet ls: locationSets) sourceLs2Ds.put(ls, AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET_ORDERED(ls, true));
		// Uses -1 when no alignment target is selected, which can happen in exact-match mode when
		// the target combo is empty.
		int index = alignTarget != null ? alignTarget.getIndex() : -1;
		DatabaseTask task = new TransferToDifferentSequenceSet(
				this, sourceSeqSet, targetSeqSet, null, alignSet, index, useExactUniqueMatches, sourceLs2Ds);
		
		// runs the worker with a modal progress display
		task.runTaskWithModalProgressDisplay();
		
		// manages the output of the log file
		if (task.wasSuccessful()) {
			// The log is a static file on the worker class and is checked only after a successful
			// run.
			if (TransferToDifferentSequenceSet.transferLog.exists()) {
				
				String[] options = { "Save File", "Don't Save" };
				int choice = JOptionPane.showOptionDialog(this, "Would you like to save the log file containing a list of the Location(s)\n"
						+ "that were not successfully mapped between Sequence Sets?", "Save Log File?", 
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				// Index 0 is "Save File"; "Don't Save" or closing the dialog skips saving and
				// falls through to deletion.
				if (choice == 0) {
					// user wants to save file to another location
					File destination = GuiUtilityMethods.promptUserForSaveFile(this);
					destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
					if (destination != null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
						// An existing destination is deleted first, then the log is moved by
						// rename, and a failed rename is reported to the user.
						if (destination.exists()) destination.delete();
						boolean success = TransferToDifferentSequenceSet.transferLog.renameTo(destination);
						if (!success) JOptionPane.showMessageDialog(this, "Failed to save log file.", "Error.", JOptionPane.ERROR_MESSAGE);
						else GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
					}
				}
				// After a successful rename this path no longer exists, so the delete only removes
				// a log that was not saved.
				TransferToDifferentSequenceSet.transferLog.delete();
			}
			// The utility closes itself only when the global setting asks for it.
			if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(this);
		}
		else if (TransferToDifferentSequenceSet.transferLog.exists()) TransferToDifferentSequenceSet.transferLog.delete();
		
		// Submit and cancel are re-enabled once the task and the log handling have finished,
		// whatever the outcome.
		buttonsEnabled(true);
	}
	
	private void buttonsEnabled(boolean enable) {
		submitButton.setEnabled(enable);
		cancelButton.setEnabled(enable);
	}
	
	/**
	 * Pairs one genome name from an alignment's fetched name array with its alignment set and
	 * array position; toString returns the name, so the combo displays it.
	 */
	public class AlignGenome {
		private final String name;
		private final LocationSet alignSet;
		private final int index;
		public AlignGenome(LocationSet alignSet, String name, int index) {
			this.name = name; this.alignSet = alignSet; this.index = index;
		}
		public String toString() { return name; }
		public String getName() { return name; }
		public LocationSet getAlignSet() { return alignSet; }
		public int getIndex() { return index; }
	}	
}
