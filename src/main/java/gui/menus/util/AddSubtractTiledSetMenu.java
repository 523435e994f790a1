/*
 * Builds a Swing form that merges two user-chosen groups of Tiled Sets into one new Tiled Set. The
 * constructor loads every sequence set and Tiled Set from the AnnoIndex singleton, then calls
 * initListeners, initSettings and initLayout in that order, so listeners are registered before the
 * defaults are picked. The selected sequence set refreshes both selection tables and feeds the
 * new-set configuration panel. On submit, attemptToFinalize collects both groups, the two merge
 * operations, the overlap minimum and the checkbox options. It validates them and hands them to an
 * AddSubtractTiledSets task that runs under a modal progress display.
 */
package gui.menus.util;

import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.DataAddSubtractOperation;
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
import gui.menus.workers.AddSubtractTiledSets;
import gui.menus.workers.DatabaseTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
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
 * Menu which allows the user to combine two groups of TiledSet data
 * into one new TiledSet.
 */
@SuppressWarnings("serial")
public class AddSubtractTiledSetMenu extends MenuPanel {

	/**
	 * Sequence set chooser; through listeners added in initListeners, its selection drives both
	 * tables and tsConfigPanel.
	 */
	private final GenericComboBox<SequenceSet> seqSetCombo;
	/**
	 * Operation that merges the Tiled Sets inside each group per base, which the tooltip in
	 * initLayout places before the inter-group step.
	 */
	private final GenericComboBox<DataMergeOperation> intraGroupOperationCombo;
	/**
	 * Operation that combines the two already-merged groups into the final value.
	 */
	private final GenericComboBox<DataAddSubtractOperation> interGroupOperationCombo;

	/**
	 * Both tables are built from the same sorted list but keep separate selections;
	 * attemptToFinalize reads only rows that are both selected and visible.
	 */
	private final TiledSetSelectionTable tiledSetTableGroup1;
	private final TiledSetSelectionTable tiledSetTableGroup2;

	/**
	 * Each button panel is bound to its own table in initListeners.
	 */
	private final SelectAndSearchButtonPanel ssbpGroup1 = new SelectAndSearchButtonPanel();
	private final SelectAndSearchButtonPanel ssbpGroup2 = new SelectAndSearchButtonPanel();

	/**
	 * Minimum number of Tiled Sets in a group that must have a value at a base; its model limits
	 * it to 1..100, and it is disabled whenever missing values are treated as zero.
	 */
	private final JToolTippedSpinner numTiledSetsWithValues;
	private final JCheckBox cbUseAbsoluteValue;
	private final JCheckBox cbTreatMissingValuesAsZero;
	/**
	 * Holds the settings for the Tiled Set to be created; it supplies both the validation message
	 * and the configuration passed to the task.
	 */
	private final TiledSetConfigPanel tsConfigPanel = new TiledSetConfigPanel(false, true, false, false, true, true, true);

	public AddSubtractTiledSetMenu() {
		AnnoIndex ai = AnnoIndex.getInstance();
		submitButton.setToolTipText("Create Tiled Set");

		cbUseAbsoluteValue = new JCheckBox("Use absolute value of Tiled Set data");
		cbUseAbsoluteValue.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the absolute value of the <b>Tiled Set</b> data is used.  (This option is provided "
						+ "because some <b>Tiled Set</b>s use negative values for minus-strand data merely for display purposes.)", 100, "<br>"));

		cbTreatMissingValuesAsZero = new JCheckBox("Treat missing values as if they were zeros");
		cbTreatMissingValuesAsZero.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine("<html>When merging <b>Tiled Set</b> values, missing values are not taken into account when determining "
						+ "the final value unless this option is selected (this is particularly important if taking the average or median).  This becomes "
						+ "an issue if, to conserve space, zeroes are simply not included in the <b>Tiled Set</b> (as is often the case for Sequencing "
						+ "counts).  ", 100, "<br>"));

		seqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		intraGroupOperationCombo = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());
		interGroupOperationCombo = new GenericComboBox<DataAddSubtractOperation>(DataAddSubtractOperation.getOrderedList());

		// The fetched list is sorted again by the Tiled Sets' natural ordering, then copied into
		// two separate arrays so that each table gets its own.
		List<TiledSet> allTiledSets = ai.tiledSet_GET_ALL_ORDERED();
		Collections.sort(allTiledSets);
		tiledSetTableGroup1 = new TiledSetSelectionTable(allTiledSets.toArray(new TiledSet[allTiledSets.size()]));
		tiledSetTableGroup2 = new TiledSetSelectionTable(allTiledSets.toArray(new TiledSet[allTiledSets.size()]));
		// Starts at 1 and steps by 1 up to 100, so the overlap minimum can never be zero unless
		// the missing-as-zero option overrides it.
		numTiledSetsWithValues = new JToolTippedSpinner(new SpinnerNumberModel(1, 1, 100, 1));

		// Listeners are registered before initSettings changes any selection, and layout comes
		// last once every component is configured.
		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {
		// The config panel follows sequence set changes as a SelectionListener.
		seqSetCombo.addListener(tsConfigPanel);
		tiledSetTableGroup1.hookUpButtonPanel(ssbpGroup1);
		tiledSetTableGroup2.hookUpButtonPanel(ssbpGroup2);

		// this is to update tables when sequenceSet is updated
		seqSetCombo.addListener(new SelectionListener<SequenceSet>() {
			@Override
			public void newSelection(SequenceSet ss) {
				// Both tables refresh for the same sequence set, so the two groups are always
				// chosen from one sequence set.
				tiledSetTableGroup1.getCoreModel().showForSequenceSet(ss);
				tiledSetTableGroup2.getCoreModel().showForSequenceSet(ss);
			}
		});

		cbTreatMissingValuesAsZero.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The spinner is enabled only while the box is unchecked, matching
				// attemptToFinalize, which ignores the spinner when the box is checked.
				numTiledSetsWithValues.setEnabled(!cbTreatMissingValuesAsZero.isSelected());
			}
		});

		// responds to cancel button click action by closing frame
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(AddSubtractTiledSetMenu.this);
			}
		});

		/* attempt to create the new tiled set on submit button click */
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
	}

	private void initSettings() {
		// preferred sequence set, if available
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (ss != null) {
			// Falls back to the first sequence set when no preferred one is stored.
			seqSetCombo.setObjectAsSelected(ss);
		} else {
			seqSetCombo.setFirstObjectAsSelected();
		}
		intraGroupOperationCombo.setFirstObjectAsSelected();
		interGroupOperationCombo.setFirstObjectAsSelected();
		// Pushes the current sequence set into the config panel directly, so the panel starts in
		// step with the combo's default.
		tsConfigPanel.newSelection(seqSetCombo.getCurrentSelectedObject());
		// The box starts checked, so the overlap requirement starts at 0.
		cbTreatMissingValuesAsZero.setSelected(true);
		// Disabled explicitly to match the checked box.
		numTiledSetsWithValues.setEnabled(false);
	}

	private void initLayout() {
		JTabbedPane tabPane = new JTabbedPane();

		JPanel settingsContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();

		/* sequence set selection */
		settingsContainer.add(getComboPanel("Select Sequence Set", seqSetCombo.getJComboBox(), 
				"Select Sequence Set of source <b>Tiled Set</b>s.  (Will update the <b>Tiled Set</b> tables.)"));

		/* selection of intra-group merge operation */
		JPanel outerIntraGroupPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select intra-set data merge type");
		JPanel intraGroupPanel = GuiUtilityMethods.getComboPanel(intraGroupOperationCombo.getJComboBox());
		intraGroupPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If multiple <b>Tiled Set</b>s are selected for group#1 or group#2 "
				+ "(see tables below), the data are first merged (on a per-base basis) using this setting.", 100, "<br>"));

		// number of intra-group ts datafiles that must score at a given position to keep 
		JPanel numP = GuiUtilityMethods.leftAlignUsingBoxLayout(3, numTiledSetsWithValues, " Minimum # of Tiled Sets for intra-set merge");
		// The tooltip sits on the row panel, so hovering the row label or the spinner area shows
		// it.
		numP.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When merging intra-group values, no value is assigned unless "
				+ "at least the indicated number of <b>Tiled Set</b>s has a valid value at that base.  "
				+ "(This setting is irrelevant if the option to treat missing values as zeros is selected.)", 100, "<br>"));

		outerIntraGroupPanel.add(intraGroupPanel);
		outerIntraGroupPanel.add(Box.createVerticalStrut(3));
		outerIntraGroupPanel.add(numP);

		settingsContainer.add(outerIntraGroupPanel);

		/* selection of inter-group merge operation */
		JPanel outerInterGroupPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select inter-group data merge type");
		JPanel interGroupPanel = GuiUtilityMethods.getComboPanel(interGroupOperationCombo.getJComboBox());
		interGroupPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This setting controls how the data from the two groups "
				+ "of <b>Tiled Set</b>s are combined (following the intra-group merge step).  "
				+ "If either of the two groups has a missing value at a given base, no value is assigned.", 100, "<br>"));
		outerInterGroupPanel.add(interGroupPanel);
		settingsContainer.add(outerInterGroupPanel);

		/* then additional settings */
		JPanel numTsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Settings");
		numTsPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbTreatMissingValuesAsZero));
		numTsPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbUseAbsoluteValue));
		settingsContainer.add(numTsPanel);

		/* finally, tables pane */
		JPanel tableGrid = new JPanel(new GridLayout(2,1));

		// Group #1 table sits in a scroll pane with a dark viewport and its select/search buttons
		// below; the group #2 block repeats this layout.
		JPanel outerTablePlus = new JPanel(new BorderLayout());
		JScrollPane tableScrollPlus = new JScrollPane(tiledSetTableGroup1);
		tableScrollPlus.getViewport().setBackground(Color.DARK_GRAY);
		tableScrollPlus.getViewport().setOpaque(true);
		tableScrollPlus.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		outerTablePlus.setBorder(GuiUtilityMethods.getTitledBorder("Select Tiled Set(s) for Group #1"));
		outerTablePlus.add(tableScrollPlus, BorderLayout.CENTER);
		outerTablePlus.add(ssbpGroup1, BorderLayout.SOUTH);
		tableGrid.add(outerTablePlus);

		JPanel outerTableMinus = new JPanel(new BorderLayout());
		JScrollPane tableScrollMinus = new JScrollPane(tiledSetTableGroup2);
		tableScrollMinus.getViewport().setBackground(Color.DARK_GRAY);
		tableScrollMinus.getViewport().setOpaque(true);
		tableScrollMinus.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		outerTableMinus.setBorder(GuiUtilityMethods.getTitledBorder("Select Tiled Set(s) for Group #2"));
		outerTableMinus.add(tableScrollMinus, BorderLayout.CENTER);
		outerTableMinus.add(ssbpGroup2, BorderLayout.SOUTH);
		tableGrid.add(outerTableMinus);
		settingsContainer.add(tableGrid);
		// Glue soaks up spare height so the sections above stay packed at the top.
		settingsContainer.add(Box.createVerticalGlue());
		tabPane.addTab("Merge settings", settingsContainer);
		// The second tab holds the configuration panel that tracks the sequence set combo.
		tabPane.addTab("New Tiled Set settings", tsConfigPanel);
		add(tabPane, BorderLayout.CENTER);
	}

	/******************************************************************
	 * Buttons enabled or not
	 */
	private void buttonsEnabled(boolean enabled) {
		// Both buttons are switched together, so neither submit nor cancel can be pressed while
		// validation or the task is in progress.
		submitButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
	}

	/**
	 * Wraps a combo box in a BorderLayout panel capped at DEFAULT_MAX_MENU_WIDTH wide and 20 high;
	 * a null title skips the border and a null tooltip skips the tooltip.
	 */
	private JPanel getComboPanel(String title, JComboBox box, String tooltip) {
		JPanel panel = new JPanel(new BorderLayout());
		if (title != null) {
			panel.setBorder(GuiUtilityMethods.getTitledBorder(title));
		}
		panel.add(box, BorderLayout.CENTER);
		panel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		if (tooltip != null) {
			panel.setToolTipText(tooltip);
		}
		return panel;
	}

	/**
	 * Ensures all parameters set, then runs the task that combines the two groups
	 * into a new Tiled Set.
	 */
	private void attemptToFinalize() {
		// The buttons stay disabled for the whole attempt and are re-enabled on both the error
		// path and the normal path.
		buttonsEnabled(false);  

		// first get everything necessary
		List<TiledSet> tiledSetsGroup1 = tiledSetTableGroup1.getCoreModel().getCurrentlySelectedAndVisibleTiledSets();
		List<TiledSet> tiledSetsGroup2 = tiledSetTableGroup2.getCoreModel().getCurrentlySelectedAndVisibleTiledSets();
		// Checked box gives 0, meaning no minimum overlap; otherwise the spinner value (1..100) is
		// used, for example 2 requires two Tiled Sets in a group to have values at a base.
		int numTiledSetsOverlappingRequired = cbTreatMissingValuesAsZero.isSelected() ? 0 : (Integer)numTiledSetsWithValues.getValue();
		DataMergeOperation intraGroupMergeOperation = intraGroupOperationCombo.getCurrentSelectedObject();			
		DataAddSubtractOperation interGroupMergeOperation = interGroupOperationCombo.getCurrentSelectedObject();

		// now check all variables for errors before computing
		boolean error = false;
		// Each failed check appends an HTML list item, so all problems are shown in one dialog.
		String errMessage = "<html><b>Missing parameter(s):<ul>";

		// A null result means the configuration panel is valid; otherwise its text is appended as
		// is.
		String errConfig = tsConfigPanel.getErrorStringIfNotValidState();
		if (errConfig != null) {
			error = true;
			errMessage += errConfig;
		}

		// tiled sets selected in each table
		if (tiledSetsGroup1.isEmpty() || tiledSetsGroup2.isEmpty()) {
			error = true;
			errMessage += "<li>Tiled Sets must be selected for each group";
		} else if (numTiledSetsOverlappingRequired > tiledSetsGroup1.size() || numTiledSetsOverlappingRequired > tiledSetsGroup2.size()) {
			// Reached only when both groups are non-empty. For example, a spinner of 3 with two
			// sets in group #1 fails, while the 0 from the missing-as-zero option can never fail.
			error = true;
			errMessage += "<li>Required # of overlapping Tiled Sets exceeds number in group";
		}

		// on error, show message and return
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			// createDialog gives a modal dialog, so setVisible blocks until the user closes it,
			// and only then are the buttons re-enabled.
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true);
			return;
		}

		// if no error, proceed with task
		ValueTransform optionalTransform = cbUseAbsoluteValue.isSelected() ? new TransformAbs() : null;
		// The absolute-value transform is passed only when its box is checked, otherwise null; the
		// missing-as-zero flag goes along with the overlap count derived from it.
		DatabaseTask task = new AddSubtractTiledSets(this, tiledSetsGroup1, tiledSetsGroup2, tsConfigPanel.getConfiguration(), intraGroupMergeOperation,interGroupMergeOperation, numTiledSetsOverlappingRequired, cbTreatMissingValuesAsZero.isSelected(), optionalTransform);
		// Runs the task under a modal progress display; wasSuccessful is read only after it
		// returns.
		task.runTaskWithModalProgressDisplay();

		// The frame closes only when the task succeeded and the global setting asks for it;
		// otherwise the form stays open for another run.
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(AddSubtractTiledSetMenu.this);
		}

		// Reached after a successful or failed task alike, so the form becomes usable again.
		buttonsEnabled(true);
	}
}
