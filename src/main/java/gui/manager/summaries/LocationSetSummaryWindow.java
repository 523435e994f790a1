/*
 * Shows a read-only summary of a location set and lets the user edit its name, description,
 * project and, for some location types, its type; alignment-block sets also get editable genome
 * names in a second tab. The constructor builds the widgets, then wires listeners, loads current
 * values and lays everything out, in that order. Submit and cancel both close the frame, and only
 * submit sets the flag first. Callers read the edited values through the getters after the frame
 * closes and use isSubmitted to tell a submit from a cancel. Pressing Enter in any text panel acts
 * as a submit click.
 */
package gui.manager.summaries;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import utilities.gui.GuiUtilityMethods;

public class LocationSetSummaryWindow extends MenuPanel {

    private final GenericComboBox<ProjectAnno> projBox;
    private final GenericComboBox<LocationType> ltBox;
    /**
     * True for every type except Gene, AlignmentBlock and Tiled; when false, the type box stays
     * empty and hidden, and the type is shown as a fixed info row instead.
     */
    private final boolean allowLocationTypeSwitch;
    private final LocationSet locationSet;
    private final JCheckBox applyProjectChangesToDataSets;
    /**
     * True only when at least one data set is tied to this location set; it controls both whether
     * the checkbox is shown and whether it is enabled.
     */
    private final boolean showCheckBox;
    private final TextEditorPanel nameDescPanel;
    /**
     * Holds one panel per stored genome name for alignment-block sets, an empty array if that
     * lookup failed, and null for every other type.
     */
    private TextEditorPanel[] alignNamePanels;
    /**
     * Placeholder entry that stands for "no project"; getProjectAnno turns it back into null.
     */
    private final ProjectAnno globalProject;
    boolean submitted = false;

    public LocationSetSummaryWindow(final LocationSet locationSet) {
        this.locationSet = locationSet;
        nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
        // The global entry is built per sequence set so it can head the project list and be
        // matched by identity later.
        globalProject = ProjectAnno.getGlobal(locationSet.getSequenceSet());

        super.mapEnterKeystrokeToSubmitButton();
        UpdateListener ul = new UpdateListener() {
            @Override
            public void updated(Object o) {
                // Routing Enter through doClick sends it down the same listener path as a real
                // submit click, so the submitted flag gets set.
                LocationSetSummaryWindow.this.submitButton.doClick();
            }
        };
        nameDescPanel.addEnterListener(ul);

        List<ProjectAnno> projSelection = new ArrayList<ProjectAnno>();
        projSelection.add(globalProject);
        // The global entry goes first, followed by the projects for this sequence set in index
        // order.
        projSelection.addAll(AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET_ORDERED(locationSet.getSequenceSet()));
        projBox = new GenericComboBox<ProjectAnno>(projSelection);

        applyProjectChangesToDataSets = new JCheckBox("Apply Project change to associated Data Sets");

        // Uses the same flag value as the data set count and tooltip, so the checkbox appears
        // exactly when that count is above zero.
        showCheckBox = !AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(locationSet, true).isEmpty();

        LocationType lt = locationSet.getLocationType();
        allowLocationTypeSwitch =
            lt != LocationType.Gene &&
            lt != LocationType.AlignmentBlock &&
            lt != LocationType.Tiled;

        // Starts with the set's own specialized type, if it has one, followed by the
        // non-specialized types. A ChipSeqRead set can keep its type or switch to a plain one, but
        // it can never move to another specialized type.
        List<LocationType> locationTypes = new ArrayList<LocationType>();
        if (allowLocationTypeSwitch) {
            if (lt == LocationType.ChipSeqRead) {
                locationTypes.add(LocationType.ChipSeqRead);
            } else if (lt == LocationType.ChipSeqBinned) {
                locationTypes.add(LocationType.ChipSeqBinned);
            } else if (lt == LocationType.SequenceMatch) {
                locationTypes.add(LocationType.SequenceMatch);
            }
            locationTypes.addAll(LocationType.getNonSpecializedLocationTypes());
        }
        ltBox = new GenericComboBox<LocationType>(locationTypes);

        if (locationSet.getLocationType() == LocationType.AlignmentBlock) {
            try {
                // Panels are created in the order the names were fetched, so getGenomeNames
                // returns edited names in that same order.
                String[] names = DatabaseFetcher.getInstance().align_anno_GET(locationSet);
                alignNamePanels = new TextEditorPanel[names.length];
                for (int i = 0; i < names.length; i++) {
                    alignNamePanels[i] = new TextEditorPanel(names[i], 100, "Current name: " + names[i]);
                    alignNamePanels[i].addEnterListener(ul);
                }
            } catch (SQLException e) {
                // An empty array lets the layout loop and getGenomeNames run with zero entries
                // instead of failing on null, which is reserved for non-alignment sets.
                alignNamePanels = new TextEditorPanel[0];
                e.printStackTrace();
            }
        } else {
            alignNamePanels = null;
        }


        // initSettings selects values in boxes that must already exist, and initLayout reads
        // alignNamePanels, so these calls run only after all fields are set.
        initListeners();
        initSettings();
        initLayout();
    }

    private void initListeners() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(LocationSetSummaryWindow.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });
    }

    /**
     * Builds an HTML list of up to 15 names. With 20 sets, the loop breaks at count 15 and appends
     * "-- 5 more... --". With exactly 16, the break is skipped and all 16 are listed, so the list
     * never ends with "1 more". With 10 sets, all are listed and no suffix is added.
     */
    private String getNumDataSetsTooltip() {
        StringBuffer sb = new StringBuffer();

        sb.append("<html>");

        List<DataSet> dss = AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET_ORDERED(locationSet, true);
        int count = 0;
        for (DataSet ds : dss) {
            if (count != 0) {sb.append("<br>");}
            sb.append(ds.getName());
            if (++count >= 15 && dss.size() != 16) {break;}
        }

        if (dss.size() != count) {
            sb.append("<br>");
            sb.append("<i>-- " + (dss.size() - count) + " more... --</i>");
        }

        return sb.toString();
    }

    private void initLayout() {

        AnnoIndex ai = AnnoIndex.getInstance();

        JPanel headerPanel = new JPanel(new BorderLayout());
        {
            JLabel headerLabel = new JLabel("LOCATION SET SUMMARY");
            headerLabel.setFont(headerLabel.getFont().deriveFont(java.awt.Font.BOLD+java.awt.Font.ITALIC, 14));
            headerLabel.setForeground(Color.WHITE);
            headerPanel.setBackground(Color.black);
            headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
            headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
            headerPanel.add(headerLabel, BorderLayout.CENTER);
            headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        }

        // These three lists run in parallel and InfoGrid pairs them by index, so each row must add
        // exactly one entry to every list, using null where it has no tooltip.
        List<String> headers = new ArrayList<String>();
        List<String> infos   = new ArrayList<String>();
        List<String> tooltips= new ArrayList<String>();

        // Location Type
        if (!allowLocationTypeSwitch) {
            headers.add("LocationType: ");
            infos.add(locationSet.getLocationType().name());
            tooltips.add("This Location Type cannot be changed");
        }

        // # Locations
        headers.add("# Locations: ");
        long count;
        try {
            count = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSet);
        } catch (SQLException e) {
            // A failed count query shows up in the grid as "-1" rather than stopping the window
            // from opening.
            count = -1;
        }
        infos.add(NumberFormat.getInstance().format(count));
        tooltips.add(null);

        // SequenceSet
        headers.add("Sequence Set: ");
        infos.add(locationSet.getSequenceSet().getName());
        tooltips.add(locationSet.getToolTip());

        // Species
        headers.add("Species: ");
        infos.add(locationSet.getSequenceSet().getSpecies().getFullName());
        tooltips.add(null);

        // Associated Ontology
        if (locationSet.getLocationType() == LocationType.Gene) {
            headers.add("Associated Ontology: ");
            String txt = "No";
            try {
                boolean hasOntology = DatabaseFetcher.getInstance().goOntologyToGeneTableExists(locationSet);
                if (hasOntology) { txt = "Yes"; }
            } catch (SQLException e) {
                // "?" marks an unknown result, kept apart from a confirmed "No".
                txt = "?";
            }
            infos.add(txt);
            tooltips.add("Indicates whether gene-to-ontology annotations have been imported for this gene set.");
        }

        // Number of DataSets
        headers.add("# Data Sets: ");
        infos.add(ai.dataSet_GET_FOR_LOCATIONSET(locationSet, true).size() + "");
        tooltips.add(getNumDataSetsTooltip());

        // Background frequencies
        headers.add("BG Frequencies: ");
        infos.add(locationSet.getBaseFrequencies() + "");
        tooltips.add(null);

        JPanel infogrid = new InfoGrid(headers, infos, tooltips);

        JPanel projPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Assigned Project");
        projPanel.add(GuiUtilityMethods.getComboPanel(projBox.getJComboBox()));
        // When there are no data sets the checkbox is left out of the layout entirely and also
        // disabled in initSettings.
        if (showCheckBox) {
            projPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(applyProjectChangesToDataSets));
            applyProjectChangesToDataSets.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                    "<html>If checked, all <b>Data Set</b>s assigned to this <b>Location Set</b> will be assigned to the selected <b>Project</b>.", 100, "<br>"));
        }

        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Color.black);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.add(infogrid);
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.add(projPanel);
        if (allowLocationTypeSwitch) {
            JPanel ltPanel = GuiUtilityMethods.getComboPanel(ltBox, "Assigned Location Type");
            mainPanel.add(ltPanel);
        }
        mainPanel.add(nameDescPanel);
        mainPanel.add(Box.createVerticalGlue());

        // Non-alignment sets place the panels straight onto this window; alignment-block sets wrap
        // them in a first tab and put the genome-name editors, which can scroll, in a second tab.
        if (locationSet.getLocationType() != LocationType.AlignmentBlock) {
            add(headerPanel, BorderLayout.NORTH);
            add(mainPanel, BorderLayout.CENTER);
        } else {

            JTabbedPane tabPane = new JTabbedPane();
            JPanel tab1 = new JPanel(new BorderLayout());
            tab1.add(headerPanel, BorderLayout.NORTH);
            tab1.add(mainPanel, BorderLayout.CENTER);
            tabPane.addTab("General Settings", tab1);

            JPanel tab2 = new JPanel();
            tab2.setLayout(new BoxLayout(tab2, BoxLayout.PAGE_AXIS));
            for (TextEditorPanel tep : alignNamePanels) {
                tab2.add(tep);
            }
            tab2.add(Box.createVerticalGlue());
            tabPane.addTab("Genome Names", new JScrollPane(tab2));

            add(tabPane, BorderLayout.CENTER);
        }
    }

    private void initSettings() {
        nameDescPanel.setText(0, this.locationSet.getName());
        nameDescPanel.setText(1, this.locationSet.getDescription());
        // Global sets have no real project, so the placeholder entry is selected instead.
        if (locationSet.isGlobal()) {
            projBox.setObjectAsSelected(this.globalProject);
        } else {
            projBox.setObjectAsSelected(locationSet.getProjectAnno());
        }
        if (allowLocationTypeSwitch) {
            ltBox.setObjectAsSelected(locationSet.getLocationType());
        }
        applyProjectChangesToDataSets.setEnabled(showCheckBox);
    }

    private void attemptToFinalize() {
        // The flag is set before the frame closes so it is already true when the caller reads it.
        submitted = true;
        GuiUtilityMethods.closeFrame(this);
    }

    public String[] getGenomeNames() {
        // Null means this set is not an alignment block, while an empty array means genome names
        // could not be loaded.
        if (this.alignNamePanels == null) { return null; }
        String[] names = new String[alignNamePanels.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = alignNamePanels[i].getFirstEntry();
        }
        return names;
    }

    /**
     * Overrides the Swing component name, so it returns the edited name text rather than any name
     * set on the component.
     */
    @Override
    public String getName() {
        return nameDescPanel.getEntry(0, true);
    }

    public String getDesc() {
        return nameDescPanel.getEntry(1, true);
    }

    public ProjectAnno getProjectAnno() {
        // An identity check against the placeholder means selecting the global entry returns null,
        // which stands for no project.
        if (projBox.getCurrentSelectedObject() == this.globalProject) { return null; }
        else { return projBox.getCurrentSelectedObject(); }
    }

    public LocationType getLocationType() {
        // Fixed types return the set's original type, since ltBox holds no entries for them.
        if (!allowLocationTypeSwitch) {
            return locationSet.getLocationType();
        }
        return ltBox.getCurrentSelectedObject();
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * When no data sets exist, the checkbox is disabled and hidden, so it stays at the unchecked
     * state a new JCheckBox starts with.
     */
    public boolean isApplyProjectChangesToDataSets() {
        return applyProjectChangesToDataSets.isSelected();
    }


}
