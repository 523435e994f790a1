/*
 * Builds a Swing menu that gathers a name, description, Location Type, Sequence Set, chosen
 * Location Sets, background frequencies and strand or merge options, checks them, and runs a
 * union, intersection or difference database task to create a new Location Set. The constructor
 * creates the components, then calls initListeners, initSettings and initLayout in that order, so
 * the Sequence Set listeners are in place before initSettings picks the starting Sequence Set. For
 * each Sequence Set, the primary Location Set combo also gets a pseudo-entry standing for the
 * whole Sequence Set. attemptToFinalize turns that pseudo-entry back into a null primary before
 * building the worker.
 */
package gui.menus.util;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.tables.LocationSetSelectionTable;
import gui.menus.workers.CombineLocationSetsDifference;
import gui.menus.workers.CombineLocationSetsUnionOrIntersect;
import gui.menus.workers.DatabaseTask;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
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
import javax.swing.JTabbedPane;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Menu for combining Location Sets through union, intersection and difference options.
 */
public class CombineLocationSetsMenu extends MenuPanel{

    private final TextEditorPanel nameDescPanel;
    private final GenericComboBox<SequenceSet> seqSetCombo;
    private final GenericComboBox<LocationType> ltCombo;
    /**
     * Offers Location Sets, plus one full-Sequence-Set pseudo-entry per Sequence Set, filtered by
     * the Sequence Set it is told about through its SelectionListener registration on seqSetCombo.
     */
    private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
    private final JCheckBox strandsCheckBox;
    /**
     * Added to the layout only for Union, but its isSelected value is passed to the
     * union-or-intersection worker whatever the combine type.
     */
    private final JCheckBox requireAllLocationSetsToIntersectCheckBoxUnionOnly;
    private final JCheckBox joinAdjacentLocationsCheckBox;
    private final LocationSetSelectionTable table;
    private final SelectAndSearchButtonPanel buttons;
    /**
     * Decides which extra widgets initLayout adds, which missing-parameter checks apply, and which
     * worker attemptToFinalize starts.
     */
    private final CombineType combineType;

    /**
     * Public constructor. Union, Intersection or Difference combine types.
     */
    public CombineLocationSetsMenu(CombineType combineType){

        // Assigned before the tooltip below, which reads combineType.name in lower case, e.g. "two
        // independent union operations".
        this.combineType = combineType;

        bgChoice = new BGChoicePanel(true, true);
        buttons = new SelectAndSearchButtonPanel();
        this.requireAllLocationSetsToIntersectCheckBoxUnionOnly = new JCheckBox("Only keep Locations intersected by all " +
                "contributing Location Sets");

        //fetchers
        AnnoIndex ai = AnnoIndex.getInstance();

        //initialize components
        nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
        strandsCheckBox = new JCheckBox("Treat minus and plus strands separately");
        strandsCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" +
                        "<b>Location</b>s on the plus strand are treated as one <b>Location Set</b>, and Locations on the minus strand are " +
                        "treated as another.  Thus, the final <b>Location Set</b> reflects the result of two independent " + combineType.name.toLowerCase() + " operations.",
                100, "<br>"));
        joinAdjacentLocationsCheckBox = new JCheckBox("Merge adjacent Locations");
        joinAdjacentLocationsCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" +
                        "If checked, any <b>Location</b>s that are on the same strand and directly adjacent to each other will " +
                        "be merged together.",
                100, "<br>"));

        List<LocationSet> locationSets = ai.locationSet_GET_ALL_ORDERED();
        // The table gets every Location Set as an array; the seqSetCombo listener later narrows
        // what it shows to one Sequence Set.
        table = new LocationSetSelectionTable(locationSets.toArray(new LocationSet[locationSets.size()]));
        seqSetCombo = new GenericComboBox<>(ai.sequenceSets_GET_ALL_ORDERED());
        // Only non-specialized Location Types are offered, and initSettings preselects
        // LocationType.Other.
        ltCombo = new GenericComboBox<>(LocationType.getNonSpecializedLocationTypes());

        //generate the combo box
        locationSets  = ai.locationSet_GET_ALL_ORDERED();
        // Each key of this map gets one pseudo-entry with the FULL_SEQ_SET_DISPLAY_STRING name,
        // bound to that Sequence Set and carrying a Sequence Set tooltip instead of the usual one.
        Map<SequenceSet, Set<LocationSet>> ss2ls = ai.locationSets_GET_SEQUENCESET_MAP();
        for (SequenceSet ss : ss2ls.keySet()){
            // With two Sequence Sets A and B, two entries with the same name are made, one per
            // set. Each is inserted at index 0, so the last key visited ends up first. Each is
            // also added to its own Sequence Set's candidate set, so the conditional combo shows
            // only the matching one.
            LocationSet temp = new LocationSet(FULL_SEQ_SET_DISPLAY_STRING, "", LocationType.Other, null, ss);
            temp.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
            //add the object to the selectable location sets
            locationSets.add(0, temp);
            //add the object to the location sets that are candidates for treating the sequence set in this fashion
            ss2ls.get(ss).add(temp);
        }
        // Built only after the pseudo-entries are added, so they are part of both the full list
        // and the per-Sequence-Set candidates.
        ls2ssCombo = new GenericConditionalComboBox<>(locationSets, ss2ls);

        //initialize settings, listeners, layouts
        initListeners();
        initSettings();
        initLayout();
    }

    /**
     * Wires the table to its button panel, the right-click template picker on both text entries,
     * the Sequence Set filtering, and the cancel and submit buttons.
     */
    private void initListeners() {

        table.hookUpButtonPanel(buttons);

        //basic name / desc menus lazy fetch
        ActionListener al = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                SequenceSet obj = seqSetCombo.getCurrentSelectedObject();
                // With no Sequence Set selected there is nothing to list, so the click does
                // nothing.
                if (obj==null){
                    return;
                }

                List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(obj);

                // An empty list plays an error sound and shows a bottom-bar message instead of
                // opening an empty chooser.
                if (list.isEmpty()){
                    SoundController.getInstance().playError();
                    BottomDisplay.getInstance().setText("No existing items available...",2000);
                    return;
                }

                NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Location Set"));
                GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450),
                        "Choose existing Location Set as template");
                // If the modal chooser is closed without a submission, the current name and
                // description are left unchanged.
                if (!box.entrySubmitted()) {
                    return;
                } else {
                    // The chosen item is read through Annotated, and its name goes to entry 0 and
                    // its description to entry 1, overwriting both.
                    Annotated annotated = (Annotated) box.getSelectedObject();
                    SoundController.getInstance().playClick1();
                    nameDescPanel.setText(0, annotated.getName());
                    nameDescPanel.setText(1, annotated.getDescription());
                }
            }
        };
        // Both entries share one listener, so right-clicking either the name or the description
        // field fills in both.
        nameDescPanel.addRightClickActionListenerToEntry(0, al);
        nameDescPanel.addRightClickActionListenerToEntry(1, al);

        //listeners for updating list of annotations
        seqSetCombo.addListener(new SelectionListener<SequenceSet>() {
            @Override
            public void newSelection(SequenceSet object) {
                // Restricts the table rows to the newly selected Sequence Set. attemptToFinalize
                // reads only visible selected rows, so sets hidden by this filter never reach the
                // worker.
                table.getCoreModel().showForSequenceSet(seqSetCombo.getCurrentSelectedObject());
            }
        });
        // Lets the primary Location Set combo follow the Sequence Set choice, offering only that
        // set's Location Sets and its pseudo-entry.
        seqSetCombo.addListener(ls2ssCombo);

        //buttons
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(CombineLocationSetsMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Validation and the database work all happen in attemptToFinalize; this listener
                // only forwards the click.
                attemptToFinalize();
            }
        });

    }

    /**
     * Chooses the preferred Sequence Set from the global settings when one exists, otherwise the
     * first one in the combo.
     */
    private void initSettings() {
        //make the initially selected sequence set match the default
        SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
        if (ss!=null){
            seqSetCombo.setObjectAsSelected(ss);
        }else{
            seqSetCombo.setFirstObjectAsSelected();
        }
        ltCombo.setObjectAsSelected(LocationType.Other);
    }

    /**
     * Lays out two tabs. The first holds the type, name, description, option checkboxes and
     * optional background panel; the second holds the Sequence Set combo, the Difference-only
     * primary combo and the selection table.
     */
    private void initLayout() {

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(GuiUtilityMethods.getComboPanel(ltCombo, "Select Location Type (for new Location Set)"));

        JPanel annoPanel = new JPanel();
        annoPanel.setLayout(new BoxLayout(annoPanel,BoxLayout.Y_AXIS));
        annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation (for new Location Set)"));
        annoPanel.add(nameDescPanel);
        mainPanel.add(annoPanel);

        JPanel cbPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Settings");
        cbPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(strandsCheckBox));
        cbPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(joinAdjacentLocationsCheckBox));
        // The intersect-with-all filter appears only for Union, and its tooltip is set on the
        // wrapping panel, not on the checkbox itself.
        if (combineType == CombineType.Union){
            JPanel p = GuiUtilityMethods.leftAlignUsingBoxLayout(requireAllLocationSetsToIntersectCheckBoxUnionOnly);
            cbPanel.add(p);
            p.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, after the union <b>Location Set</b> is " +
                    "determined all <b>Location</b>s within the set that do not intersect with all of the starting <b>Location Set</b>s "+
                    "are removed.", 100, "<br>"));
        }
        mainPanel.add(cbPanel);

        // When the global setting hides the background menu, bgChoice is never shown, but
        // attemptToFinalize still reads its state.
        if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()){
            mainPanel.add(bgChoice);
        }

        JTabbedPane tabPane = new JTabbedPane();
        tabPane.addTab("Primary Settings", mainPanel);

        JPanel secondTabPanel = new JPanel();
        secondTabPanel.setLayout(new BoxLayout(secondTabPanel, BoxLayout.Y_AXIS));

        secondTabPanel.add(GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set"));

        // Only a Difference needs a primary set to subtract from. The table's selections then
        // serve as the sets to subtract.
        if (combineType==CombineType.Difference){
            JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select primary Location Set");
            secondTabPanel.add(lsPanel);
            lsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This is the Location Set from which the Location Sets selected in the table will be " +
                            "subtracted",
                    100, "<br>"));
        }

        JScrollPane tableScroll = new JScrollPane(table);
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout());
        tablePanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Location Set(s)"));
        tablePanel.add(tableScroll, BorderLayout.CENTER);
        tablePanel.add(buttons, BorderLayout.SOUTH);

        secondTabPanel.add(tablePanel);

        tabPane.addTab("Location Set(s)", secondTabPanel);

        // Glue is added last, after all other components of the first tab, so they stay packed
        // toward the top.
        mainPanel.add(Box.createVerticalGlue());

        add(tabPane, BorderLayout.CENTER);
    }

    /**
     * Reads every input, resolves background frequencies, gathers all problems into one HTML list
     * so the user sees every problem at once, and only then builds the new Location Set and runs
     * the chosen worker.
     */
    private void attemptToFinalize(){

        String name = nameDescPanel.getEntry(0, true);
        String desc = nameDescPanel.getEntry(1, true);
        // Only rows that are both selected and currently visible count, i.e. those of the Sequence
        // Set now chosen.
        List<LocationSet> locationSets = table.getCoreModel().getCurrentlySelectedAndVisibleLocationSets();
        LocationType locationType = ltCombo.getCurrentSelectedObject();
        LocationSet primaryLocationSet = ls2ssCombo.getCurrentSelectedObject();
        double[] acgtBG = null;

        // With no Sequence Set selected, acgtBG stays null and the task still runs; an
        // SQLException stops the run. It is also null when neither background option is chosen.
        if (bgChoice.isUseSequenceSetSelected() && seqSetCombo.getCurrentSelectedObject()!=null){
            try {
                acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(seqSetCombo.getCurrentSelectedObject());
            } catch (SQLException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(getRootPane(), "Could not fetch background frequencies for the selected Sequence Set.");
                return;
            }
        } else if (bgChoice.isEnterManuallySelected()){
            acgtBG = bgChoice.getManualBackgroundFrequencies();
        }

        boolean independentStrandHandling = strandsCheckBox.isSelected();

        //error checking: name is not filled in / already exists, no location sets / primary location set selected,
        // location type not selected, background frequencies out of range
        boolean error = false;
        // Each failed check appends an li item to this HTML string, and the error flag decides at
        // the end whether the dialog is shown.
        String errMessage = "<html><b>Missing parameter(s):<ul>";
        if (name.isEmpty()){
            error = true;
            errMessage+="<li>Location Set name field is empty";
        }else if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(name)!=null){
            error = true;
            errMessage+="<li>Location Set name already exists";
        }

        // Union and Intersection need at least one table selection. Difference needs a primary
        // set, and an empty table is allowed unless that primary is the full-Sequence-Set
        // pseudo-entry.
        if (combineType != CombineType.Difference && locationSets.isEmpty()){
            error=true;
            errMessage+="<li>No Location Set Selected";
        } else if (combineType == CombineType.Difference){
            if (primaryLocationSet == null){
                error = true;
                errMessage+="<li>No primary Location Set selected";
            }else if(locationSets.isEmpty() && primaryLocationSet.getName().equalsIgnoreCase(FULL_SEQ_SET_DISPLAY_STRING)){
                error = true;
                errMessage+="<li>Self-subtraction of Sequence Set would yield no results";
            }
        }

        if (locationType==null){
            error=true;
            errMessage+="<li>Location Type not selected";
        }
        if (bgChoice.isEnterManuallySelected()){
            // The accepted range is 0.9 to 1.01. A sum of 0.95 passes, 0.85 is reported as not
            // close to 100%, and 1.02 as exceeding 100%.
            if (bgChoice.getSumOfEnteredBackgroundFrequencies() < 0.9){
                error=true;
                errMessage+="<li>Sum of background frequencies should be close to 100%";
            } else if (bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01){
                error=true;
                errMessage+="<li>Sum of background frequencies cannot exceed 100%";
            }
        }

        // The options pane is built by hand with an empty title and shown over the root pane. The
        // method then returns, so no task starts.
        if (error){
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "");
            dialog.setVisible(true);
            return;
        }

        //blank out the primary location set if it's the pseudoItem "-- FULL SEQUENCE SET --"
        if (primaryLocationSet.getName().equalsIgnoreCase(FULL_SEQ_SET_DISPLAY_STRING)){
            // The pseudo-entry is not a stored Location Set, so null is passed to the difference
            // worker in its place.
            primaryLocationSet = null;
        }

        //the new LocationSet to be created
        LocationSet locationSetToCreate = new LocationSet(name, desc, locationType, null, seqSetCombo.getCurrentSelectedObject());

        //initialize and run the worker
        DatabaseTask task;
        // Union and Intersection share one worker that is told the combine type. Difference uses a
        // worker that also takes the primary set.
        if (combineType != CombineType.Difference){
            task = new CombineLocationSetsUnionOrIntersect(this, locationSets, locationSetToCreate, combineType,
                    independentStrandHandling, joinAdjacentLocationsCheckBox.isSelected(),
                    requireAllLocationSetsToIntersectCheckBoxUnionOnly.isSelected(),
                    acgtBG);
        }else{
            task = new CombineLocationSetsDifference(this, primaryLocationSet, locationSets, locationSetToCreate,
                    independentStrandHandling, joinAdjacentLocationsCheckBox.isSelected(),
                    acgtBG);
        }
        // wasSuccessful is checked right after this call. The menu closes only when the task
        // succeeded and the global setting asks for it.
        task.runTaskWithModalProgressDisplay();

        if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()){
            GuiUtilityMethods.closeFrame(this);
        }

        //re-enable the buttons
        buttonsEnabled(true);
    }

    /*
     * Helper function that greys/ungreys buttons
     */
    private void buttonsEnabled(boolean enable){
        // Sets the submit and cancel buttons to the same state, enabled or greyed out.
        submitButton.setEnabled(enable);
        cancelButton.setEnabled(enable);
    }

    private final BGChoicePanel bgChoice;
    /**
     * Serves both as the pseudo-entry's displayed name and as the marker, matched ignoring case,
     * that identifies the pseudo-entry.
     */
    private final String FULL_SEQ_SET_DISPLAY_STRING = "-- FULL SEQUENCE SET --";

    /**
     * Enum for the combine types to be performed by this class: union, intersection or difference.
     */
    public enum CombineType{
        Union("Union"),
        Intersection("Intersection"),
        Difference("Difference");

        /**
         * Used in lower case inside the strand checkbox tooltip.
         */
        final String name;
        CombineType(String name){
            this.name = name;
        }
    }
}
