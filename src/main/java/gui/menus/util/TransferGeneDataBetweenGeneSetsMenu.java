/*
 * Builds a panel where the user picks a source and a target sequence set, a gene-type location set
 * for each, and the data sets to move, then runs TransferGeneDataToDifferentSequenceSet as a
 * database task. The constructor loads every gene location set and its data sets from the
 * AnnoIndex singleton. It then wires listeners, applies the initial selections and lays out the
 * panel, in that order. Selections flow from each sequence set combo to its paired gene location
 * set combo, and from the source gene combo to the rows the table shows.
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
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.tables.DataSetSelectionTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.TransferGeneDataToDifferentSequenceSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class TransferGeneDataBetweenGeneSetsMenu extends MenuPanel {

	/**
	 * Source and target sequence set pickers; initListeners registers each one's paired gene
	 * location set combo as its listener.
	 */
	private final GenericComboBox<SequenceSet> sourceSeqSetCombo, targetSeqSetCombo;
	/**
	 * Offers gene-type location sets and is built with AnnoIndex's gene location set to sequence
	 * set map, so it can follow the sequence set chosen in the combo it listens to.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> sourceGene2ssCombo;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> targetGene2ssCombo;
	/**
	 * Holds the data sets of every gene location set; the source gene combo decides which rows are
	 * visible.
	 */
	private final DataSetSelectionTable table;
	private final SelectAndSearchButtonPanel ssbp;
	
	public TransferGeneDataBetweenGeneSetsMenu () {
		super();
		AnnoIndex ai = AnnoIndex.getInstance();
		ssbp = new SelectAndSearchButtonPanel();

		List<LocationSet> geneSets = ai.locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene);
		List<DataSet> geneDataSets = new ArrayList<DataSet>();
		// Gathers data sets across all gene location sets into one list, sorted by DataSet's
		// natural ordering, so the table order does not follow the location set order.
		for (LocationSet geneSet : geneSets) {
			geneDataSets.addAll(ai.dataSet_GET_FOR_LOCATIONSET(geneSet, true));
		}
		Collections.sort(geneDataSets);
		table = new DataSetSelectionTable(geneDataSets.toArray(new DataSet[geneDataSets.size()]));

		// Source and target pickers start from the same ordered list of sequence sets.
		sourceSeqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		targetSeqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		sourceGene2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
				geneSets, ai.locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.Gene));
		targetGene2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
				geneSets, ai.locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.Gene));

		// Listeners are wired before initSettings, so any selection events raised while setting
		// the defaults can reach the gene combos and the table.
		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {
		// Lets the select/search button panel act on this table's rows.
		table.hookUpButtonPanel(ssbp);
		sourceSeqSetCombo.addListener(sourceGene2ssCombo);
		targetSeqSetCombo.addListener(targetGene2ssCombo);
		// Only the source side drives the table, because the data sets to move belong to the
		// source gene location set.
		sourceGene2ssCombo.addListener(new SelectionListener<LocationSet>() {
			@Override
			public void newSelection(LocationSet geneSet) {
				table.getCoreModel().showForLocationSet(geneSet);
			}
		});
		cancelButton.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent arg0) {
			GuiUtilityMethods.closeFrame(TransferGeneDataBetweenGeneSetsMenu.this); }});
		submitButton.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent arg0) {
			attemptToFinalize(); }});
	}

	private void initSettings() {
		// The source uses the global preferred sequence set when there is one; the target always
		// starts at the first entry.
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (ss != null) {
			sourceSeqSetCombo.setObjectAsSelected(ss);
		} else {
			sourceSeqSetCombo.setFirstObjectAsSelected();
		}
		targetSeqSetCombo.setFirstObjectAsSelected();
	}

	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		JPanel p1 = GuiUtilityMethods.getComboPanel(sourceSeqSetCombo, "Select Source Sequence Set");
		JPanel p1b = GuiUtilityMethods.getComboPanel(sourceGene2ssCombo, "Select Source Gene Location Set");
		JPanel p2 = GuiUtilityMethods.getComboPanel(targetSeqSetCombo, "Select Target Sequence Set");
		JPanel p2b = GuiUtilityMethods.getComboPanel(targetGene2ssCombo, "Select Target Gene Location Set");
		
		p1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Select source <b>Sequence Set</b> containing" +
				" <b>Data Set(s)</b> associated with a <b>Location Set</b> of <b>" +
				"Location Type</b> <i>Gene</i> that you would like to transfer to" +
				" a target of <b>Location Set</b> of <b>Location Type</b> <i>Gene" +
				"</i>.", 100, "<br>"));

		p1b.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" +
				"Select a <b>Location Set</b> of <b>Location Type</b> <i>Gene" +
				"</i> that contains associated <b>Data Set(s)</b> that you " +
				"would like to transfer to a target <b>Location Set</b> of <b>" +
				"Location Type</b> <i>Gene</i> (the <b>Data Set(s)</b> will be" +
				" shown in the table below).", 100, "<br>"));

		p2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Select the target <b>Sequence Set</b> containing" +
				" a <b>Location Set</b> of <b>Location Type</b> <i>Gene</i>" +
				" that will be associated with the transferred <b>Data Set(s)." +
				"</b>",
				100, "<br>"));
		p2b.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Select the target <b>Location Set</b> of <b>Location Type</b> <i>Gene</i>" +
				" that will be associated with the transferred <b>Data Set(s)</b>",
				100, "<br>"));

		// The table sits in a scroll pane with a dark viewport and a raised bevel border, and the
		// button panel sits below it.
		JScrollPane tableScroll = new JScrollPane(table);
		tableScroll.getViewport().setBackground(Color.DARK_GRAY);
		tableScroll.getViewport().setOpaque(true);
		tableScroll.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		JPanel outerTable = new JPanel(new BorderLayout());
		outerTable.setBorder(GuiUtilityMethods.getTitledBorder("Select Data Set(s)"));
		outerTable.add(tableScroll, BorderLayout.CENTER);
		outerTable.add(ssbp, BorderLayout.SOUTH);
		outerTable.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select the <b>Data Set(s)</b> " +
				"that you would like to transfer to the target <b>Location Set</b>.",
				100, "<br>"));

		mainPanel.add(p1);
		mainPanel.add(p1b);
		mainPanel.add(p2);
		mainPanel.add(p2b);
		mainPanel.add(outerTable);
		
		// The glue takes leftover vertical space, so the rows stay packed at the top.
		mainPanel.add(Box.createVerticalGlue());

		add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Checks every selection and reports all missing or conflicting ones together in one HTML
	 * dialog. Only when every check passes does it run the transfer task, and it closes the panel
	 * after a success if the global setting asks for it.
	 */
	private void attemptToFinalize() {
		SequenceSet sourceSeqSet = sourceSeqSetCombo.getCurrentSelectedObject();
		SequenceSet targetSeqSet = targetSeqSetCombo.getCurrentSelectedObject();
		LocationSet sourceGeneSet = sourceGene2ssCombo.getCurrentSelectedObject();
		LocationSet targetGeneSet = targetGene2ssCombo.getCurrentSelectedObject();
		// Only data sets that are both selected and currently visible are transferred, so rows
		// hidden by the source gene filter are left out.
		List<DataSet> dataSets = table.getCoreModel().getCurrentlySelectedAndVisibleDataSets();

		boolean error = false;
		// Each failed check appends one list item, so a panel with no target and no data sets
		// shows both reasons at once.
		String errMessage = "<html><b>Missing parameter(s):<ul>";

		if (sourceSeqSet == null) {
			error = true;
			errMessage += "<li>No source Sequence Set selected";
		}
		if (targetSeqSet == null) {
			error = true;
			errMessage += "<li>No target Sequence Set selected";
		}
		if (sourceGeneSet == null) {
			error = true;
			errMessage += "<li>No source gene Location Set selected";
		}
		if (targetGeneSet == null) {
			error = true;
			errMessage += "<li>No target gene Location Set selected";
		}
		// Compared by reference, so this rule fires when the same LocationSet instance is chosen
		// on both sides.
		if (sourceGeneSet != null && targetGeneSet != null && sourceGeneSet == targetGeneSet) {
			error = true;
			errMessage += "<li>Source and target Location Sets cannot be the same";
		}
		if (dataSets.isEmpty()) {
			error = true;
			errMessage += "<li>No Data Sets selected to transfer";
		}

		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			// JOptionPane.createDialog gives a modal dialog, so setVisible blocks until it is
			// dismissed; the return then leaves the panel open for the user to correct the
			// selections.
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}

		// The task receives this panel, both sequence sets, both gene location sets, a null
		// argument and the chosen data sets, and runs with a modal progress display before its
		// success is checked.
		DatabaseTask task = new TransferGeneDataToDifferentSequenceSet(
				this, sourceSeqSet,targetSeqSet,sourceGeneSet,targetGeneSet,null,dataSets);
		task.runTaskWithModalProgressDisplay();

		// The panel closes only when the task succeeded and the global setting is on; otherwise it
		// stays open.
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(this);
		}
		// Submit and cancel are enabled here whether the task succeeded or failed.
		buttonsEnabled(true);
	}

	private void buttonsEnabled(boolean enable) {
		submitButton.setEnabled(enable);
		cancelButton.setEnabled(enable);
	}

	/**
	 * Container to hold information about a genome,
	 * displayed by its name
	 * 
	 */
	public class AlignGenome {
		/**
		 * toString returns the name, so Swing lists and combos display the name; the location set
		 * and index are carried alongside and never change after construction.
		 */
		private final String name;
		private final LocationSet alignSet;
		private final int index;
		
		public AlignGenome(LocationSet alignSet, String name, int index) {
			this.name = name;
			this.alignSet = alignSet;
			this.index = index;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public String getName() { return name; }
		public LocationSet getAlignSet() { return alignSet; }
		public int getIndex() { return index; }
		
	}
}
