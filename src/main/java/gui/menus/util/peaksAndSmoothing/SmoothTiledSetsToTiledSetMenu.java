/*
 * Builds a three-tab Swing form that smooths several Tiled Sets of one Sequence Set and merges
 * them into a new Tiled Set through SmoothTiledSetsToTiledSetTask. The Sequence Set combo notifies
 * the Tiled Set configuration panel and filters the Tiled Set table. A checkbox for treating
 * missing values as zero switches the minimum-overlap spinner off. Components are created first,
 * then listeners are attached, defaults applied and the tabs laid out. On submit, the selected
 * visible Tiled Sets and the overlap count are validated, then passed with the smoothing settings,
 * an optional absolute-value transform and the zero-fill flag to the task, whose success may close
 * the frame.
 */
package gui.menus.util.peaksAndSmoothing;

import annotations.SequenceSet;
import annotations.TiledSet;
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
import gui.menus.workers.SmoothTiledSetsToTiledSetTask;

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
 * Smooths data from a set of {@link TiledSet}s into a new {@link TiledSet}.
 *
 * Each Tiled Set is smoothed individually using the specified filters.
 * The smoothed values are then merged at each base pair where a minimum
 * number of Tiled Sets include an actual value.
 */
@SuppressWarnings("serial")
public class SmoothTiledSetsToTiledSetMenu extends MenuPanel {

    /**
     * Its selection goes to tsConfigPanel and to the table filter through the listeners registered
     * in initListeners.
     */
    private final GenericComboBox<SequenceSet> seqSetCombo;
    private final TiledSetSelectionTable tiledSetTable;
    /**
     * Created at field initialization, before the constructor body runs, so it already exists when
     * initListeners hooks it to the table.
     */
    private final SelectAndSearchButtonPanel ssbp = new SelectAndSearchButtonPanel();
    private final SmoothingPanel smoothPanel;
    /**
     * Minimum number of Tiled Sets that must carry a value at a base for a merged value; the model
     * allows 1 to 100 in steps of 1 and starts at 1.
     */
    private final JToolTippedSpinner numTiledSetsWithValues;
    private final JCheckBox cbUseAbsoluteValue;
    /**
     * When checked, the spinner is disabled and the overlap count sent to the task becomes 0.
     */
    private final JCheckBox cbTreatMissingValuesAsZero;

    /**
     * Created inline so that it exists when initListeners registers it on seqSetCombo and
     * initSettings calls newSelection on it.
     */
    private final TiledSetConfigPanel tsConfigPanel = new TiledSetConfigPanel(false, true, false, false, true, true,
            true);

    public SmoothTiledSetsToTiledSetMenu() {
        AnnoIndex ai = AnnoIndex.getInstance();
        submitButton.setToolTipText("Create Tiled Set");

        //checkboxes
        cbUseAbsoluteValue = new JCheckBox("Use absolute value of Tiled Set data");
        cbUseAbsoluteValue.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the absolute value of the <b>Tiled Set</b> data is used for smoothing.  (This option is provided because some <b>Tiled Set</b>s use negative values for minus-strand data merely for display purposes.)", 100, "<br>"));
        cbTreatMissingValuesAsZero = new JCheckBox("Treat missing values as if they were zeros");
        cbTreatMissingValuesAsZero.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When smoothing and merging <b>Tiled Set</b>, missing values are not taken into account unless this option is selected.  This becomes an issue if, to conserve space, zeroes are simply not included in the <b>Tiled Set</b> (as is often the case for Sequencing counts).  ", 100, "<br>"));

        //init combos
        smoothPanel = new SmoothingPanel(true);
        // The spike filter starts unselected on this menu; the other smoothing defaults are left
        // as SmoothingPanel sets them.
        smoothPanel.setSpikeFilterSelected(false);
        seqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());

        //init table
        List<TiledSet> allTiledSets = ai.tiledSet_GET_ALL_ORDERED();
        // Sorts in place by TiledSet's natural ordering before the table is built, so the rows
        // follow that order.
        Collections.sort(allTiledSets);
        tiledSetTable = new TiledSetSelectionTable(allTiledSets.toArray(new TiledSet[allTiledSets.size()]));

        //init spinner
        numTiledSetsWithValues = new JToolTippedSpinner(new SpinnerNumberModel(1, 1, 100, 1));

        //Initialize
        initListeners();
        // Runs after initListeners, so the checkbox item listener is already registered when
        // initSettings changes the checkbox.
        initSettings();
        initLayout();
    }

    /** Establishes listening for both combo boxes, and the search / select all buttons. */
    private void initListeners() {
        //SeqSet + track configpanel combo box
        seqSetCombo.addListener(tsConfigPanel);

        //link to table select/search panel
        tiledSetTable.hookUpButtonPanel(ssbp);
        //SeqSet combo box
        seqSetCombo.addListener(new SelectionListener<SequenceSet>() {
            public void newSelection(SequenceSet ss) {
                // Restricts the visible table rows to the chosen Sequence Set; only rows that are
                // visible and selected are submitted.
                tiledSetTable.getCoreModel().showForSequenceSet(ss);
            }
        });
        //Treat missing values as zero checkbox
        cbTreatMissingValuesAsZero.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                // The spinner only matters when missing values are not zero-filled, so it is
                // enabled exactly when the box is cleared.
                numTiledSetsWithValues.setEnabled(!cbTreatMissingValuesAsZero.isSelected());
            }
        });
        //buttons
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(SmoothTiledSetsToTiledSetMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });
    }

    /**
     * Selects the preferred Sequence Set or else the first entry. It then pushes that choice to
     * tsConfigPanel through a direct newSelection call rather than relying on the combo to
     * announce it, and makes zero-filling the default.
     */
    private void initSettings() {
        //seq set combo settings
        SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
        if (ss != null) {
            seqSetCombo.setObjectAsSelected(ss);
        } else {
            seqSetCombo.setFirstObjectAsSelected();
        }
        //tiled set configpanel settings
        tsConfigPanel.newSelection(seqSetCombo.getCurrentSelectedObject());

        //set checkbox default to treat missing values as zero
        cbTreatMissingValuesAsZero.setSelected(true);
        // Zero-filling starts selected, so the spinner starts disabled to match.
        numTiledSetsWithValues.setEnabled(false);
    }

    private void initLayout() {
        JTabbedPane tabPane = new JTabbedPane();

        //Tab 1 - settings for merge
        {
            JPanel settingsContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();
            // Uses this class's own getComboPanel, passing the combo's underlying JComboBox
            // together with a title and a tooltip.
            settingsContainer.add(getComboPanel("Select Sequence Set",
                    seqSetCombo.getJComboBox(),
                    "Select Sequence Set of source <b>Tiled Set</b>s.  (Will update the <b>Tiled Set</b> table.)"));
            //tiled set settings
            JPanel numTsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Settings");
            JPanel numP = GuiUtilityMethods.leftAlignUsingBoxLayout(3, numTiledSetsWithValues, " Minimum # of Tiled Sets for smoothed value merge");
            numP.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When merging smoothed values, no value is assigned unless at least the indicated number of <b>Tiled Set</b>s has a valid value at that base.  (This setting is irrelevant if the option to treat missing values as zeros is selected.)", 100, "<br>"));
            numTsPanel.add(numP);
            numTsPanel.add( Box.createVerticalStrut(3) );
            numTsPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbTreatMissingValuesAsZero));
            numTsPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbUseAbsoluteValue));
            settingsContainer.add(numTsPanel);
            //add table
            JPanel outerTablePlus = new JPanel(new BorderLayout());
            JScrollPane tableScrollPlus = new JScrollPane(tiledSetTable);
            tableScrollPlus.getViewport().setBackground(Color.DARK_GRAY);
            tableScrollPlus.getViewport().setOpaque(true);
            tableScrollPlus.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
            outerTablePlus.setBorder(GuiUtilityMethods.getTitledBorder("Select Tiled Set(s) to merge"));
            outerTablePlus.add(tableScrollPlus, BorderLayout.CENTER);
            outerTablePlus.add(ssbp, BorderLayout.SOUTH);
            settingsContainer.add(outerTablePlus);
            //flush
            settingsContainer.add( Box.createVerticalGlue() );
            tabPane.addTab("Merge settings", settingsContainer);
        }

        //Smoothing settings
        {
            JPanel tab2 = GuiUtilityMethods.getBasicBoxLayoutPanel();
            tab2.add(smoothPanel);
            GuiUtilityMethods.addGreedySpacer(tab2);
            tab2.add( Box.createVerticalGlue() );
            tabPane.addTab("Settings", tab2);
        }

        //New track settings
        tabPane.addTab("New Tiled Set settings", tsConfigPanel);
        // The configuration panel is added as its own tab directly, not inside a box-layout
        // wrapper like the other two tabs.
        add(tabPane, BorderLayout.CENTER);
    }

    /**
     * Enables or disables submit and cancel together.
     */
    private void buttonsEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    /** Returns a simple JPanel holding a JComboBox with a border title. */
    private JPanel getComboPanel(String title, JComboBox box, String tooltip) {
        JPanel panel = new JPanel(new BorderLayout());
        // A null title leaves the panel without a border; likewise a null tooltip leaves no
        // tooltip set.
        if (title != null) panel.setBorder(GuiUtilityMethods.getTitledBorder(title));
        panel.add(box, BorderLayout.CENTER);
        // Capping the height at 20 keeps the box layout from stretching the combo vertically; the
        // width is limited to the default maximum menu width.
        panel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        if (tooltip != null) panel.setToolTipText(tooltip);
        return panel;
    }

    private void attemptToFinalize() {
        //disable buttons
        buttonsEnabled(false);
        //fetch parameters
        List<TiledSet> tiledSets = tiledSetTable.getCoreModel().getCurrentlySelectedAndVisibleTiledSets();
        // With the checkbox selected the requirement is 0, whatever the spinner shows; otherwise
        // the spinner value, between 1 and 100, is unboxed from getValue.
        int numTiledSetsOverlappingRequired = cbTreatMissingValuesAsZero.isSelected() ? 0 : (Integer) numTiledSetsWithValues.getValue();
        SmoothingSettings smoothSettings = smoothPanel.getSmoothingSettings();

        //err check select tiled sets
        boolean error = false;
        String errMessage = "<html><b>Missing parameter(s):<ul>";

        //check controls
        String errConfig = tsConfigPanel.getErrorStringIfNotValidState();
        // A null result means the configuration is valid; any text returned is appended to the
        // message list.
        if (errConfig != null) {
            error = true;
            errMessage += errConfig;
        }
        if (tiledSets.isEmpty()) {
            error = true;
            errMessage += "<li>At least one Tiled Set must be selected";
        } else if (numTiledSetsOverlappingRequired > tiledSets.size()) {
            error = true;
            errMessage += "<li>Required # of overlapping Tiled Sets exceeds number selected";
        }
        // Every problem is collected before one modal dialog shows them; afterwards the buttons
        // are re-enabled and no task runs.
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            //enable all data collection buttons
            buttonsEnabled(true);
            return;
        }

        //use absolute value?
        ValueTransform optionalTransform = cbUseAbsoluteValue.isSelected() ? new TransformAbs() : null;

        //run
        DatabaseTask task = new SmoothTiledSetsToTiledSetTask(this, tsConfigPanel.getConfiguration(), tiledSets,
                smoothSettings, optionalTransform, numTiledSetsOverlappingRequired, cbTreatMissingValuesAsZero.isSelected());
        // The task receives a TransformAbs only when the absolute-value box is checked and null
        // otherwise. It also gets both the overlap count and the zero-fill flag, so zero-filling
        // arrives as a 0 requirement together with a true flag.
        task.runTaskWithModalProgressDisplay();
        // The frame closes only when the task succeeded and GlobalSettings asks utilities to close
        // after completion; the buttons are re-enabled in every case.
        if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
            GuiUtilityMethods.closeFrame(this);
        }
        //enable buttons
        buttonsEnabled(true);
    }
}
