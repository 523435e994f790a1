/*
 * Collects an optional project and an optional species to apply to several motifs at once. Each
 * choice is gated by its own check box: both combo boxes and the submit button start disabled, and
 * ticking a box enables its combo and keeps submit enabled while at least one box is ticked. The
 * project list starts with the global project for the given sequence set, which getProjectAnno
 * reports as null. After the frame closes the caller checks isSubmitted and then reads only the
 * values whose check boxes are ticked.
 */
package gui.manager.summaries;

import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.Species;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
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
 *  A minor GUI for assigning a project and/or species to multiple motifs.
 */
public class GlobalMotifWindow extends MenuPanel {

    private final JCheckBox projCheckBox, speciesCheckBox;
    private final GenericComboBox<Species> speciesBox;
    private final GenericComboBox<ProjectAnno> projBox;
    /**
     * Kept so getProjectAnno can recognise the global entry by reference and return null for it.
     */
    private final ProjectAnno globalProject;
    /**
     * Set only by submit; isSubmitted also demands a ticked check box.
     */
    boolean submitted = false;

    public GlobalMotifWindow(SequenceSet seqSetForGlobal, 
            List<ProjectAnno> allowedProjects,
            ProjectAnno startProject,
            Species startSpecies) {

        // Initialize.
        globalProject = ProjectAnno.getGlobal(seqSetForGlobal);
        List<ProjectAnno> projSelection = new ArrayList<ProjectAnno>();
        // The global project is placed first so it is the top entry, followed by the allowed
        // projects in the order given.
        projSelection.add(globalProject);
        projSelection.addAll(allowedProjects);
        projBox = new GenericComboBox<ProjectAnno>(projSelection, false);
        projCheckBox = new JCheckBox();
        speciesCheckBox = new JCheckBox();
        speciesBox = new GenericComboBox<Species>(Species.getSortedByName(), false);
        initListeners();
        initLayout();
        
        // Seed combo box selections.
        if (startProject==null) projBox.setObjectAsSelected(globalProject);
        else projBox.setObjectAsSelected(startProject);
        if (startSpecies==null) speciesBox.setFirstObjectAsSelected();
        else speciesBox.setObjectAsSelected(startSpecies);
        // Disabled to match the initially unticked check boxes; the item listeners take over from
        // the first toggle.
        speciesBox.getJComboBox().setEnabled(false);
        projBox.getJComboBox().setEnabled(false);
        submitButton.setEnabled(false);
    }

    private void initListeners() {
        cancelButton.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(GlobalMotifWindow.this);
            }
        });
        submitButton.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });
        speciesCheckBox.addItemListener(new ItemListener(){
            @Override
			public void itemStateChanged(ItemEvent e) {
            	speciesBox.getJComboBox().setEnabled(speciesCheckBox.isSelected());
            	// Submit stays enabled only while at least one box is ticked, so a submission
            	// always carries a choice; the project listener applies the same rule.
            	submitButton.setEnabled(speciesCheckBox.isSelected()||projCheckBox.isSelected());
            }
        });
        projCheckBox.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
            	projBox.getJComboBox().setEnabled(projCheckBox.isSelected());
            	submitButton.setEnabled(speciesCheckBox.isSelected()||projCheckBox.isSelected());
            }
        });
    }

    public void initLayout() {
        
        // Create header label panel.
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBackground(Color.BLACK);
        JLabel headerLabel = new JLabel("PROJECT and/or SPECIES Assignment for Multiple Motifs");
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.ITALIC | Font.BOLD, 14));
        headerLabel.setForeground(Color.WHITE);
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        headerPanel.add(headerLabel, BorderLayout.CENTER);
        headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        
        // Create Project panel.
        JPanel projPanel = GuiUtilityMethods.getComboPanel(projCheckBox, projBox.getJComboBox(), "Assign Project");
        
        // Create Species panel.
        JPanel spPanel = GuiUtilityMethods.getComboPanel(speciesCheckBox, speciesBox.getJComboBox(), "Assign Species");
        
        // Add panels.
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Color.black);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(projPanel);
        mainPanel.add(spPanel);

        mainPanel.add(Box.createVerticalGlue());
        
        add(headerPanel, BorderLayout.NORTH);
        add(mainPanel, BorderLayout.CENTER);
    }

    public void attemptToFinalize() {
        submitted = true;
        GuiUtilityMethods.closeFrame(this);
    }

    public ProjectAnno getProjectAnno() {
    	// Identity comparison against the stored global instance; choosing it yields null, so the
    	// caller needs isProjectSelected to tell a null project apart from no project change.
    	if (projBox.getCurrentSelectedObject()==globalProject) return null;
    	return projBox.getCurrentSelectedObject();
    }
    
    public Species getSpecies() {
        // Returns the selection even when the species box is unticked, so callers should check
        // isSpeciesSelected first.
        return speciesBox.getCurrentSelectedObject();
    }
    
    public boolean isSubmitted() {
        // Requires a ticked box as well as the flag, which also covers a direct call to
        // attemptToFinalize with both boxes unticked.
        return submitted && (isProjectSelected() || isSpeciesSelected());
    }

    public boolean isProjectSelected() {
        return projCheckBox.isSelected();
    }
    
    public boolean isSpeciesSelected() {
        return speciesCheckBox.isSelected();
    }
}
