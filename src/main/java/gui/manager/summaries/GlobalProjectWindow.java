/*
 * Picks one project to assign to several items, with an optional check box asking that the change
 * also reach associated data sets. The project list begins with the global project for the given
 * sequence set, which getProjectAnno reports as null. The check box is shown only when the caller
 * passes true for isLocationSetsWithDataSets. Submit is always enabled, so the caller only needs
 * isSubmitted before reading getProjectAnno and isPropagateProjectsSelected.
 */
package gui.manager.summaries;

import annotations.ProjectAnno;
import annotations.SequenceSet;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import utilities.gui.GuiUtilityMethods;

/**
 *  A minor GUI for assigning a project to multiple items.
 */
public class GlobalProjectWindow extends MenuPanel {

    private final GenericComboBox<ProjectAnno> projBox;
    private final ProjectAnno globalProject;
    /**
     * Created unselected and, when hidden, never reachable by the user, so
     * isPropagateProjectsSelected then returns false.
     */
    private final JCheckBox applyProjectChangesToDataSets;
    /**
     * Copied from the constructor argument before initLayout runs, since initLayout decides from
     * it whether to add the check box.
     */
    private final boolean showCheckBox;
    boolean submitted = false;

    public GlobalProjectWindow(SequenceSet seqSetForGlobal, 
            List<ProjectAnno> allowedProjects,
            ProjectAnno startProject,
            boolean isLocationSetsWithDataSets) {

        // Initialize.
        globalProject = ProjectAnno.getGlobal(seqSetForGlobal);
        List<ProjectAnno> projSelection = new ArrayList<ProjectAnno>();
        // The global project is the first entry, followed by the allowed projects in the order
        // given.
        projSelection.add(globalProject);
        projSelection.addAll(allowedProjects);
        projBox = new GenericComboBox<ProjectAnno>(projSelection);
        applyProjectChangesToDataSets = new JCheckBox("Apply Project change to associated Data Sets");
        showCheckBox = isLocationSetsWithDataSets;
        initListeners();
        initLayout();
        
        // Seed combo box selection.
        if (startProject==null) projBox.setObjectAsSelected(globalProject);
        else projBox.setObjectAsSelected(startProject);
        
    }

    private void initListeners() {
        cancelButton.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(GlobalProjectWindow.this);
            }
        });
        submitButton.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });
    }

    public void initLayout() {
        
        // Create header label panel.
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBackground(Color.BLACK);
        JLabel headerLabel = new JLabel("PROJECT ASSIGNMENT FOR MULTIPLE ITEMS");
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.ITALIC | Font.BOLD, 14));
        headerLabel.setForeground(Color.WHITE);
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        headerPanel.add(headerLabel, BorderLayout.CENTER);
        headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        
        // Create Project panel.
        JPanel projPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Assigned Project");
        projPanel.add(GuiUtilityMethods.getComboPanel(projBox.getJComboBox()));
        // The box and its tooltip are added only when requested; the tooltip text goes through
        // wrapTextWithNewLine with a width of 100 and an HTML line break as separator.
        if (showCheckBox) {
            projPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(applyProjectChangesToDataSets));
            applyProjectChangesToDataSets.setToolTipText(
                    GuiUtilityMethods.wrapTextWithNewLine("<html>If checked, all <b>Data Set</b>s assigned to the" +
                    " selected <b>Location Set</b>s will be assigned to the selected <b>Project</b>.", 100, "<br>"));
        }
        
        // Add panels.
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Color.black);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(projPanel);
        mainPanel.add(Box.createVerticalGlue());
        
        add(headerPanel, BorderLayout.NORTH);
        add(mainPanel, BorderLayout.CENTER);
    }

    public void attemptToFinalize() {
        submitted = true;
        GuiUtilityMethods.closeFrame(this);
    }

    public ProjectAnno getProjectAnno() {
        // Identity comparison against the stored global instance; choosing it yields null.
        if (projBox.getCurrentSelectedObject()==globalProject) return null;
        return projBox.getCurrentSelectedObject();
    }
    
    public boolean isSubmitted() {
        // Set only through submit; cancel closes the frame with it still false.
        return submitted;
    }
    
    public boolean isPropagateProjectsSelected() {
        return applyProjectChangesToDataSets.isSelected();
    }
}
