/*
 * Creates a project annotation linked to a sequence set. The constructor loads every sequence set
 * into a combo box and preselects the one passed in when the list contains it, otherwise the first
 * entry. On submit, attemptToFinalize reads the name and description, checks that a sequence set
 * is chosen and that the name is non-blank and unused, then calls DatabaseUpdater.projectAnno_ADD.
 * The frame closes only when that call returns true.
 */
package gui.menus.util;

import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;

import io.database.DatabaseUpdater;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;

public class AddProjectMenu extends MenuPanel {

    private final GenericComboBox<SequenceSet> ssCombo;

    private final TextEditorPanel projAnno = TextEditorPanel.getStandardNameDescMenu();

    /**
     * The sequence set passed in only chooses the initial selection; the combo lists all sequence
     * sets from AnnoIndex.
     */
    public AddProjectMenu(SequenceSet selectedSequenceSet) {

        AnnoIndex index = AnnoIndex.getInstance();
        ssCombo = new GenericComboBox<>(index.sequenceSets_GET_ALL_ORDERED());
        submitButton.setToolTipText("Create");

        initSettings(selectedSequenceSet);
        initButtons();
        initLayout();
    }

    public AddProjectMenu() {
        this(null);
    }

    public void requestFocus() { projAnno.requestFocusForEntry(0); }

    private void initLayout() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JPanel gaPanel = new JPanel();
        gaPanel.setLayout(new BoxLayout(gaPanel, BoxLayout.X_AXIS));
        JComboBox gaBox = ssCombo.getJComboBox();

        gaPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Sequence Set"));
        gaPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        gaPanel.add(gaBox);
        mainPanel.add(gaPanel);

        JPanel annoPanel = new JPanel();
        annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
        annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for Project"));
        annoPanel.add(projAnno);
        mainPanel.add(annoPanel);

        mainPanel.add(Box.createVerticalGlue());

        this.add(mainPanel, BorderLayout.CENTER);
    }

    private void initSettings(SequenceSet selectedSequenceSet) {
        // Falls back to the first entry when nothing is passed in or the given set is not among
        // the listed ones.
        if (selectedSequenceSet != null && ssCombo.containsObject(selectedSequenceSet)) {
            ssCombo.setObjectAsSelected(selectedSequenceSet);
        }
        else {
            ssCombo.setFirstObjectAsSelected();
        }

    }

    private void initButtons() {
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                GuiUtilityMethods.closeFrame(AddProjectMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {

                attemptToFinalize();
            }
        });
    }

    /**
     * Entry 0 of the editor is the project name and entry 1 its description.
     */
    private void attemptToFinalize() {
        SequenceSet finalSequenceSet = ssCombo.getCurrentSelectedObject();
        String annoName        = projAnno.getEntry(0, true);
        String annoDescription = projAnno.getEntry(1, true);

        // Process GUI and make sure all selections are made
        boolean error = false;
        String errMessage = "<html><b>Missing parameter(s):<ul>";
        if (finalSequenceSet == null) {
            error = true;
            errMessage += "<li>Sequence Set not selected";
        }
        AnnoIndex ai = AnnoIndex.getInstance();
        // Every check runs and all failures are listed together, so one dialog can report several
        // problems.
        if (ai.projectAnno_GET_BY_NAME(annoName) != null) {
            error = true;
            errMessage += "<li>Project name already exists";
        }
        if (annoName.isEmpty()) {
            error = true;
            errMessage += "<li>Project name field is blank";
        }
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            return;
        }

        // add to database
        GuiUtilityMethods.disableCloseOfParentalJDialog(this);
        buttonsEnabled(false);
        boolean success;
        try {
            // Success is whatever projectAnno_ADD returns; a false result or an exception leaves
            // the menu open, and the exception is only logged and printed, not shown to the user.
            success = DatabaseUpdater.getInstance().projectAnno_ADD(new ProjectAnno(-1, annoName, annoDescription, finalSequenceSet));
        }
        catch (Exception e) {
            success = false;
            Logger.getLogger("log").log(Level.SEVERE, "Add Project Menu", e);
            e.printStackTrace();
        }
        // Closing and the buttons are re-enabled on every path before the frame is closed on
        // success.
        GuiUtilityMethods.enableCloseOfParentalJDialog(this);
        buttonsEnabled(true);
        if (success) { GuiUtilityMethods.closeFrame(this); }
    }

    private void buttonsEnabled(boolean enable) {
        cancelButton.setEnabled(enable);
        submitButton.setEnabled(enable);
    }
}
