/*
 * Builds a Swing form that creates a boolean Edit Mode Data Set covering every location of a given
 * Location Set. The user picks a project or Global, a name and description, and a starting value
 * of true, false or undecided. On submit, attemptToFinalize checks that the name is unique and
 * makes sure the reserved on/off Data Type exists. It then builds a DataSet with that type and
 * runs a CustomImportEditModeDataSet task while showing modal progress. The panel closes only when
 * the task succeeds and the global setting to close utilities after completion is on.
 */
package gui.menus.util;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.enums.ReservedDataTypes;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.CustomImportEditModeDataSet;
import gui.menus.workers.DatabaseTask;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class AddEditModeDataSetMenu extends MenuPanel {

	private final LocationSet locationSet;
	private final GenericComboBox<ProjectAnno> projCombo;
	private final ProjectAnno optionalDefaultProject;
	/**
	 * When checked, the selected project is used; when unchecked, the data set is Global and its
	 * project is null.
	 */
	private final JCheckBox globalCheck;

	private final TextEditorPanel  nameDescPanel;

	private final ButtonGroup radioButtons;
	/**
	 * Selected starting value: allOn means true, allOff means false, allUndecided means null. Only
	 * one can be active at a time because they share radioButtons.
	 */
	private final JRadioButton allOn, allOff, allUndecided;

	public AddEditModeDataSetMenu(LocationSet locationSet, ProjectAnno optionalDefaultProject) {
		this.locationSet = locationSet;
		nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
		radioButtons = new ButtonGroup();
		allOn = new JRadioButton("All 'True'");
		allOff = new JRadioButton("All 'False'");
		allUndecided = new JRadioButton("All 'Undecided'");
		radioButtons.add(allOn);
		radioButtons.add(allOff);
		radioButtons.add(allUndecided);

		this.optionalDefaultProject = optionalDefaultProject;
		// Offers only projects on the same sequence set as the location set, sorted by
		// ProjectAnno's natural order. The list may be empty.
		List<ProjectAnno> projectList = new ArrayList<ProjectAnno>(AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET(locationSet.getSequenceSet()));
		Collections.sort(projectList);
		projCombo = new GenericComboBox<ProjectAnno>(projectList);
		globalCheck = new JCheckBox();
		submitButton.setToolTipText("Create");

		initSettings();
		initLayout();
	}

	private void initLayout() {

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		//select project menu
		JPanel projPanel = new JPanel();
		projPanel.setLayout(new BoxLayout(projPanel, BoxLayout.LINE_AXIS));
		projPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Project (uncheck for 'Global')"));
		projPanel.add(globalCheck);
		projPanel.add(projCombo.getJComboBox());
		mainPanel.add(projPanel);

		//name, desc
		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		nameDescPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation"));
		annoPanel.add(nameDescPanel);
		annoPanel.add(Box.createVerticalGlue());
		mainPanel.add(annoPanel);

		//starting values
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new GridLayout(3,0));
		radioPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Starting Values"));
		radioPanel.add(allOn);
		radioPanel.add(allOff);
		radioPanel.add(allUndecided);
		radioPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(radioPanel);

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(AddEditModeDataSetMenu.this);
			}

		});

		submitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}

		});

		mainPanel.add(Box.createVerticalGlue());
		add(mainPanel, BorderLayout.CENTER);
	}

	private void initSettings() {

		allOn.setSelected(true);
		// The default name is the location set's name with an "[Edit Mode] " prefix; the user can
		// edit it.
		nameDescPanel.setText(0, "[Edit Mode] " + locationSet.getName());
		nameDescPanel.setText(1, "A boolean Data Set that can be used in Edit Mode to create a filter");

		//select the default project, or the first one
		if (optionalDefaultProject != null) {
			projCombo.setObjectAsSelected(optionalDefaultProject);
		} else {
			projCombo.setFirstObjectAsSelected();
		}

		globalCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The project combo can be used only while a project is wanted and there is at
				// least one project to pick.
				projCombo.getJComboBox().setEnabled(globalCheck.isSelected() &&
						!projCombo.isEmpty());
			}
		});
		// doClick flips the box and fires the listener above, so the combo's enabled state
		// matches. With no default project: true, then doClick makes it false (Global, combo
		// disabled). With a default project: false, then true (project chosen, combo enabled if it
		// has items).
		globalCheck.setSelected(optionalDefaultProject == null);
		globalCheck.doClick();

	}

	private void attemptToFinalize() {

		ProjectAnno projectAnno = projCombo.getCurrentSelectedObject();
		// Unchecked means Global, so a selection left in the combo is ignored.
		if (!globalCheck.isSelected()) {
			projectAnno = null;
		}

		String name = nameDescPanel.getEntry(0, true);
		String desc = nameDescPanel.getEntry(1, true);

		Boolean startVal;
		if (allOn.isSelected()) {
			startVal = true;
		} else if (allOff.isSelected()) {
			startVal = false;
		} else {
			startVal = null;
		}

		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";

		//check valid name
		if (name.isEmpty()) {
			error = true;
			errMessage += "<li>Location name field is blank";

		} else if (AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(name)) {
			error = true;
			errMessage += "<li>Location Set name already exists";
		}

		//potentially add edit mode data type - success check
		if (!error) {
			try {
				ReservedDataTypes.addOnOffTypeToDatabaseIfMissing();

			} catch (SQLException e) {
				error = true;
				errMessage += "<li>Failed to create default Data Type";
			}
		}

		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}

		//create the data set with the chosen starting values
		DataType dt = AnnoIndex.getInstance()
				.dataType_GET_BY_NAME(StaticSettings.DATATYPE_ON_OFF_DATA_TYPE_NAME);
		DataSet dataSet = new DataSet(projectAnno, locationSet, dt, name, desc);
		DatabaseTask task = new CustomImportEditModeDataSet(this, dataSet, startVal);
		// The progress display is modal, so the lines after it run once the task has finished.
		task.runTaskWithModalProgressDisplay();

		// If the task fails or closing is turned off, the menu stays open and its buttons are
		// enabled again.
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(this);
		}
		buttonsEnabled(true);
	}

	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}

}
