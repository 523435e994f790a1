/*
 * Builds a two-tab Swing panel that merges two or more tiled sets of one sequence set, base by
 * base, into a new tiled set. The sequence-set combo feeds both the configuration panel for the
 * new set and the selection table's model, and a select/search button panel is linked to the
 * table. Submit disables the buttons, checks the selection, the overlap count and the
 * configuration panel, and shows one dialog listing every problem. If all checks pass, it runs a
 * MergeTiledSets task with a modal progress display. The buttons are re-enabled on both the error
 * path and the normal path.
 */
package gui.menus.util;

import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.indices.AnnoIndex;
import annotations.interfaces.ValueTransform;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.commonelements.TiledSetConfigPanel;
import gui.menus.components.tables.TiledSetSelectionTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.MergeTiledSets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.dataTransform.TransformAbs;
import utilities.gui.GuiUtilityMethods;

/**
 * Menu for merging several Tiled Sets into a new Tiled Set.
 *
 */
public class MergeTiledSetsMenu extends MenuPanel {
	private final GenericComboBox<SequenceSet> seqSetCombo;
	private final GenericComboBox<DataMergeOperation> intraGroupOperationCombo;
	private final TiledSetSelectionTable tiledSetTable;
	/**
	 * Linked to the table in initListeners and placed directly below it in the layout.
	 */
	private final SelectAndSearchButtonPanel ssbp = new SelectAndSearchButtonPanel();
	/**
	 * Minimum number of selected tiled sets that must have a value at a base, from 1 to 100 in
	 * steps of 1, starting at 1; it is ignored and sent as 0 when missing values count as zeros.
	 */
	private final JToolTippedSpinner numTiledSetsWithValues;
	private final JCheckBox cbUseAbsoluteValue, cbTreatMissingValuesAsZero;
	private final TiledSetConfigPanel tsConfigPanel = new TiledSetConfigPanel(false, true,
			false, false, true, true, true);

	public MergeTiledSetsMenu() {
		AnnoIndex ai = AnnoIndex.getInstance();
		submitButton.setToolTipText("Create Tiled Set");
		
		cbUseAbsoluteValue = new JCheckBox("Use absolute value of Tiled Set data");
		cbUseAbsoluteValue.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the absolute "
				+ "value of the <b>Tiled Set</b> data is used.  (This option is provided because some <b>Tiled Set</b>s use negative values for minus-strand data merely for display purposes.)", 100, "<br>"));

		cbTreatMissingValuesAsZero = new JCheckBox("Treat missing values as if they were zeros");
		cbTreatMissingValuesAsZero.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When merging "
				+ "<b>Tiled Set</b> values, missing values are not taken into account when determining the final value unless this option is selected "
				+ "(this is particularly important if taking the average or median).  This becomes an issue if, to conserve space, zeroes are "
				+ "simply not included in the <b>Tiled Set</b> (as is often the case for Sequencing counts).  ", 100, "<br>"));

		seqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		intraGroupOperationCombo = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());
		List<TiledSet> allTiledSets = ai.tiledSet_GET_ALL_ORDERED();
		// The tiled sets are sorted by their natural ordering before being converted to the array
		// that fills the table.
		Collections.sort(allTiledSets);
		tiledSetTable = new TiledSetSelectionTable(allTiledSets.toArray(new TiledSet[allTiledSets.size()]));
		numTiledSetsWithValues = new JToolTippedSpinner(new SpinnerNumberModel(1, 1, 100, 1));

		// Listeners are attached before initSettings so its default sequence-set selection can
		// reach the table and the configuration panel.
		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {
		//associate the configuration panel with the sequence set in the top combo
		seqSetCombo.addListener(tsConfigPanel);
		
		//associate the button panel with the tiled set table
		tiledSetTable.hookUpButtonPanel(ssbp);
		
		//for telling the table which sequence set has been selected
		seqSetCombo.addListener(new SelectionListener<SequenceSet>() {
			// Passes each newly selected sequence set to the table model so it shows the tiled
			// sets for that set.
			@Override public void newSelection(SequenceSet ss) {tiledSetTable.getCoreModel().showForSequenceSet(ss);}});
		
		//for disabling the spinner when missing values treated as zero
		cbTreatMissingValuesAsZero.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Disables the spinner whenever missing values count as zeros, matching
				// attemptToFinalize, which then sends 0 for the overlap count.
				numTiledSetsWithValues.setEnabled(!cbTreatMissingValuesAsZero.isSelected());
			}
		});

		//cancel button
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(MergeTiledSetsMenu.this);}});
		
		//be able to submit the inputs
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {attemptToFinalize();}});
	}

	private void initSettings() {
		//default to the preferred sequence set
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		// Falls back to the first sequence set when there is no preferred one.
		if (ss != null) seqSetCombo.setObjectAsSelected(ss);
		else seqSetCombo.setFirstObjectAsSelected();

		//the following are setting agnostic (or the config panel has already set a default)
		intraGroupOperationCombo.setFirstObjectAsSelected();
		// Pushes the current sequence set to the configuration panel directly rather than relying
		// on the combo's listener having fired.
		tsConfigPanel.newSelection(seqSetCombo.getCurrentSelectedObject());
		// Both states are set explicitly because the item listener only reacts to a change, so the
		// checkbox and the spinner start out in agreement.
		cbTreatMissingValuesAsZero.setSelected(false);
		numTiledSetsWithValues.setEnabled(true);
	}

	private void initLayout() {
		JTabbedPane tabPane = new JTabbedPane();
		JPanel settingsContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		settingsContainer.add(getComboPanel("Select Sequence Set", seqSetCombo.getJComboBox(), "Select "
				+ "Sequence Set of source <b>Tiled Set</b>s.  (Will update the <b>Tiled Set</b> table.)" ));

		//intra-set merge settings
		JPanel outerIntraGroupPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select intra-set data merge type");
		JPanel intraGroupPanel = GuiUtilityMethods.getComboPanel(intraGroupOperationCombo.getJComboBox());
		intraGroupPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The data from the <b>Tiled Set</b>s selected "
				+ "in the table below are merged on a per-base basis using the approach chosen from this menu.", 100, "<br>"));
		// The 3 is passed to leftAlignUsingBoxLayout together with the spinner and its label text.
		JPanel numP = GuiUtilityMethods.leftAlignUsingBoxLayout(3, numTiledSetsWithValues, " Minimum # of Tiled Sets for intra-set merge");
		numP.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When merging values, no value is assigned unless "
				+ "at least the indicated number of <b>Tiled Set</b>s has a valid value at that base.  (This setting is irrelevant "
				+ "if the option to treat missing values as zeros is selected.)", 100, "<br>"));
		outerIntraGroupPanel.add(intraGroupPanel);
		outerIntraGroupPanel.add(Box.createVerticalStrut(3));
		outerIntraGroupPanel.add(numP);
		settingsContainer.add(outerIntraGroupPanel);

		//additional check-box settings
		JPanel numTsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Settings");
		numTsPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbTreatMissingValuesAsZero));
		numTsPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbUseAbsoluteValue));
		settingsContainer.add(numTsPanel);
		
		//table in a titled border
		JPanel outerTablePlus = new JPanel(new BorderLayout());
		JScrollPane tableScrollPlus = new JScrollPane(tiledSetTable);
		tableScrollPlus.getViewport().setBackground(Color.DARK_GRAY);
		tableScrollPlus.getViewport().setOpaque(true);
		tableScrollPlus.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		outerTablePlus.setBorder(GuiUtilityMethods.getTitledBorder("Select Tiled Set(s) to merge"));
		outerTablePlus.add(tableScrollPlus, BorderLayout.CENTER);
		outerTablePlus.add(ssbp, BorderLayout.SOUTH);
		settingsContainer.add(outerTablePlus);
		
		settingsContainer.add(Box.createVerticalGlue());
		tabPane.addTab("Merge settings", settingsContainer);
		tabPane.addTab("New Tiled Set settings", tsConfigPanel);
		add(tabPane, BorderLayout.CENTER);
	}

	/**
	 * Enable or disable the buttons on the panel, for example during the time the worker thread is running
	 * @param enabled
	 */
	private void buttonsEnabled(boolean enabled) {
		submitButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
	}

	/**
	 * Wraps a combo in a panel with an optional titled border and an optional tooltip; null leaves
	 * either one out.
	 */
	private JPanel getComboPanel(String title, JComboBox box, String tooltip) {
		JPanel panel = new JPanel(new BorderLayout());
		if (title != null) {
			panel.setBorder(GuiUtilityMethods.getTitledBorder(title));
		}
		panel.add(box, BorderLayout.CENTER);
		// The maximum height of 20 stops the enclosing box layout from stretching the combo panel
		// vertically.
		panel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH,20));
		if (tooltip != null) panel.setToolTipText(tooltip);
		return panel;
	}

	/**
	 * Check if inputs are good, and if so, launch the task
	 */
	private void attemptToFinalize() {
		// Disabled first so the user cannot submit twice; both the error return and the normal end
		// re-enable the buttons.
		buttonsEnabled(false);

		//get the user specified values
		List<TiledSet> tiledSets = tiledSetTable.getCoreModel().getCurrentlySelectedAndVisibleTiledSets();
		// With missing values counted as zeros the requirement is 0; otherwise it is the spinner
		// value, for example 3.
		int numTiledSetsOverlappingRequired = cbTreatMissingValuesAsZero.isSelected() ? 0 : (Integer)numTiledSetsWithValues.getValue();
		DataMergeOperation intraGroupMergeOperation = intraGroupOperationCombo.getCurrentSelectedObject();

		//check values
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		// A null result means the new-tiled-set configuration is valid; any text returned is
		// appended to the message unchanged.
		String errConfig = tsConfigPanel.getErrorStringIfNotValidState();
		if (errConfig != null) {error = true; errMessage += errConfig;}
		// The overlap check runs only when at least two sets are selected: requiring 4 with 3
		// selected is rejected, and requiring 3 with 3 selected passes.
		if (tiledSets.size() < 2) {error = true; errMessage += "<li>At least two Tiled Sets must be selected";}
		else if (numTiledSetsOverlappingRequired > tiledSets.size()) {error = true; errMessage +="<li>" + "Required # of overlapping Tiled Sets " +
			"exceeds number selected";}

		//report error and stop task if anything set inappropriately
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true);
			return;
		}

		// The absolute-value transform is passed only when its checkbox is selected; otherwise the
		// task gets null.
		ValueTransform optionalTransform = cbUseAbsoluteValue.isSelected() ? new TransformAbs() : null;
		
		//start the worker thread
		DatabaseTask task = new MergeTiledSets(
				this, tiledSets, tsConfigPanel.getConfiguration(), intraGroupMergeOperation,
				numTiledSetsOverlappingRequired, cbTreatMissingValuesAsZero.isSelected(), optionalTransform);
		// Blocks behind a modal progress display until the merge task ends.
		task.runTaskWithModalProgressDisplay();

		//if successful and local settings set to immediately
		//close after completion, then close
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(this);
		// Re-enables the buttons after the task, also when the frame stays open.
		buttonsEnabled(true);
	}	
}
