/*
 * Builds a three-tab Swing form that gathers a Sequence Set, a Location Set, one or more Data
 * Sets, Tiled Set configuration and smoothing settings, then hands them to
 * SmoothDataSetsToTiledSetTask. The Sequence Set combo notifies the Location Set combo and the
 * Tiled Set configuration panel. A Location Set choice in turn filters the Data Set table. The
 * constructor first builds every component, then wires listeners, applies the preferred Sequence
 * Set, hooks up the buttons and lays out the tabs. Submitting validates the inputs, runs the task
 * under a modal progress display and may close the frame on success.
 */
package gui.menus.util.peaksAndSmoothing;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.commonelements.TiledSetConfigPanel;
import gui.menus.components.tables.DataSetSelectionTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.SmoothDataSetsToTiledSetTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * Smooths one or more {@link DataSet}s into a new Tiled Set.
 *
 * <br/>Each Data Set is smoothed individually and the smoothed data is then
 * combined using the median value at each base pair.
 */
@SuppressWarnings("serial")
public class SmoothDataSetsToTiledSetMenu extends MenuPanel {

    /**
     * Its selection reaches both ls2ssCombo and tsConfigPanel through the listeners added in
     * initListeners, and its starting value comes from initSettings.
     */
    private final GenericComboBox<SequenceSet> ssCombo;
    /**
     * Built from every ordered Location Set plus the Location Set to Sequence Set map from
     * AnnoIndex; its selection decides which Data Sets the table shows.
     */
    private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
    private final SmoothingPanel smoothPanel;
    private final TiledSetConfigPanel tsConfigPanel;

    /**
     * Lists every Data Set in AnnoIndex order; at submit time only rows that are both selected and
     * currently visible are sent to the task.
     */
    private final DataSetSelectionTable table;
    private final SelectAndSearchButtonPanel ssbp;

    public SmoothDataSetsToTiledSetMenu() {
        AnnoIndex ai = AnnoIndex.getInstance();
        //new table including select all button
        List<DataSet> dsList = AnnoIndex.getInstance().dataSet_GET_ALL_ORDERED();
        table = new DataSetSelectionTable(dsList.toArray(new DataSet[dsList.size()]));
        ssbp = new SelectAndSearchButtonPanel();
        tsConfigPanel = new TiledSetConfigPanel(false, true, true, false, true, true, true);
        ssCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
        ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
                ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP());
        smoothPanel = new SmoothingPanel(true);

        //Init
        initListeners();
        // Runs after initListeners, so the starting Sequence Set is chosen with ls2ssCombo and
        // tsConfigPanel already registered on ssCombo.
        initSettings();
        initButtons();
        initLayout();
    }

    /** Establishes listening for both combo boxes, and the search / select all buttons. */
    private void initListeners() {
        //link to table select/search panel
        table.hookUpButtonPanel(ssbp);
        
        //LS/SS combo box
        ls2ssCombo.addListener(new SelectionListener<LocationSet>() {
            public void newSelection(LocationSet ls) {
                // Re-filters the table to the chosen Location Set, which changes which rows count
                // as visible when the form is submitted.
                table.getCoreModel().showForLocationSet(ls);
            }
        });

        //SS combo box
        ssCombo.addListener(ls2ssCombo);
        // ls2ssCombo is itself a SequenceSet listener, so each Sequence Set choice reaches it and
        // the configuration panel directly.
        ssCombo.addListener(tsConfigPanel);
    }

    private void initLayout() {
        JTabbedPane tabPane = new JTabbedPane();

        //Tab 1 - Select Sequence Set, Location Set and Data Sets
        {
            JPanel tab1 = GuiUtilityMethods.getBasicBoxLayoutPanel();
            //add sequence set combo
            JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
            tab1.add(ssPanel);
            //add location set combo
            JPanel dsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set");
            tab1.add(dsPanel);

            //add data set table
            JScrollPane tableScroll = new JScrollPane(table);
            tableScroll.getViewport().setBackground(Color.DARK_GRAY);
            tableScroll.getViewport().setOpaque(true);
            tableScroll.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));

            JPanel outerTable = new JPanel(new BorderLayout());
            outerTable.setBorder(GuiUtilityMethods.getTitledBorder("Select Data Set(s)"));
            outerTable.add(tableScroll, BorderLayout.CENTER);
            outerTable.add(ssbp, BorderLayout.SOUTH);
            outerTable.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select the <b>Data Set(s)</b> that you would like to include in the peak extraction.  Each will be smoothed individually and then the smoothed data will be combined using the median value at each bp.", 100, "<br>"));
            tab1.add(outerTable);

            tabPane.addTab("Select Data Set(s)", tab1);
        }

        //Tab 2 - new tiled set settings
        {
            JPanel tab2 = GuiUtilityMethods.getBasicBoxLayoutPanel();
            tab2.add(tsConfigPanel);
            tabPane.addTab("New Tiled Set settings", tab2);
        }

        //Tab3 - smoothing settings
        {
            JPanel tab3 = GuiUtilityMethods.getBasicBoxLayoutPanel();
            tab3.add(smoothPanel);
            GuiUtilityMethods.addGreedySpacer(tab3);
            tab3.add( Box.createVerticalGlue() );
            tabPane.addTab("Smoothing settings", tab3);
        }
        //add tabbed panes
        add(tabPane, BorderLayout.CENTER);
    }

    private void initSettings() {
        //seq set combo settings
        SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
        // Falls back to the first entry in the combo when GlobalSettings holds no preferred
        // Sequence Set.
        if (seqSet != null) {
            ssCombo.setObjectAsSelected(seqSet);
        } else {
            ssCombo.setFirstObjectAsSelected();
        }
    }

    private void initButtons() {
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(SmoothDataSetsToTiledSetMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });
    }

    /**
     * Disables both buttons so nothing can be resubmitted or cancelled while validating or
     * running. It takes only the rows that are selected and still visible under the current
     * Location Set, so Data Sets ticked and then filtered out are not used.
     */
    private void attemptToFinalize() {
        //disable all data collection buttons
        buttonsEnabled(false, false);

        //fetch all data points
        List<DataSet> sourceDataSets = table.getCoreModel().getCurrentlySelectedAndVisibleDataSets();
        SmoothingSettings smoothSettings = smoothPanel.getSmoothingSettings();

        //err check
        boolean error = false;
        String errMessage = "<html><b>Missing parameter(s):";

        // A null result means the configuration panel is valid; any returned text is appended to
        // the HTML message.
        String errConfig = tsConfigPanel.getErrorStringIfNotValidState();
        if (errConfig != null) {
            error = true;
            errMessage += errConfig;
        }

        // Both checks run before anything is reported, so one dialog can list an invalid
        // configuration and an empty selection together.
        if (sourceDataSets.isEmpty()) {
            error = true;
            errMessage += "<li>No Data Set selected (see tab#1)";
        }

        // The modal dialog is shown; the buttons are then re-enabled and no task is created.
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            //enable all data collection buttons
            buttonsEnabled(true, true);
            return;
        }

        //run
        DatabaseTask task = new SmoothDataSetsToTiledSetTask(this, tsConfigPanel.getConfiguration(), smoothSettings, sourceDataSets);
        task.runTaskWithModalProgressDisplay();
        // The frame closes only when the task reports success and GlobalSettings asks utilities to
        // close after completion; otherwise the form stays open with the same inputs.
        if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
            GuiUtilityMethods.closeFrame(this);
        }
        //enable all data collection buttons
        buttonsEnabled(true, true);
    }

    /**
     * Takes separate flags for submit and cancel, although every call in this class passes the
     * same value for both.
     */
    private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
        cancelButton.setEnabled(enableCancel);
        submitButton.setEnabled(enableSubmit);
    }
}
