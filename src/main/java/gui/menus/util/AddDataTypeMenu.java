/*
 * Builds a Swing form that creates a new Data Type from a name, a description, a value type and
 * preferred y-axis bounds, and writes it to the database. The constructor fills the fields, wires
 * the buttons and lays out the panel. Submitting runs attemptToFinalize, which checks every input
 * and either shows one dialog listing all problems or calls DatabaseUpdater. After that call it
 * looks up the stored type by name in AnnoIndex, and getAddedDataType returns it. When a value
 * type is passed to the constructor, the format selector is hidden and that type is always used.
 */
package gui.menus.util;

import annotations.DataType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;

import io.database.DatabaseUpdater;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class AddDataTypeMenu extends MenuPanel {

	/**
	 * Holds every ValueType constant. It is read only when no constraint was given, since
	 * attemptToFinalize prefers the constraint.
	 */
	private final GenericComboBox<ValueType> valueTypeCombo;
	
	private final TextEditorPanel dtAnno = TextEditorPanel.getStandardNameDescMenu();

	/**
	 * Both spinners hold Double values from -1E6 to 1E6 in steps of 0.1; the minimum starts at -1
	 * and the maximum at 8. attemptToFinalize relies on this when it casts getValue() to Double.
	 */
	private final JToolTippedSpinner minSpin, maxSpin;

	//if specified, we create a datatype of a specific value type
	private final ValueType optionalValueTypeConstraint;
	//looked up from the anno index after a successful add
	private DataType addedDataType = null;

	public AddDataTypeMenu() {
		// A null constraint lets the user choose the data format from the combo box.
		this(null);
	}

	public AddDataTypeMenu(ValueType constrainToValueType) {
		this.optionalValueTypeConstraint = constrainToValueType;
		minSpin = new JToolTippedSpinner(new SpinnerNumberModel(-1d, -1E6d, 1E6d, 0.1d));
		maxSpin = new JToolTippedSpinner(new SpinnerNumberModel(8d, -1E6d, 1E6d, 0.1d));

		valueTypeCombo = new GenericComboBox<>(Arrays.asList(ValueType.values()));
		
		submitButton.setToolTipText("Create new Data Type");

		// initSettings selects a combo entry before initLayout decides whether to show the combo
		// at all.
		initSettings();
		initButtons();
		initLayout();
	}

	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		//the data format can only be chosen when no value type is fixed
		if (optionalValueTypeConstraint == null) {
			mainPanel.add(GuiUtilityMethods.getComboPanel(valueTypeCombo, "Select Data Format"));
		}

		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation"));
		annoPanel.add(dtAnno);
		mainPanel.add(annoPanel);

		//min/max spinners
		JPanel axisPanel = new JPanel(new GridLayout(1,2));
		axisPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Preferred Y-Axis Boundaries"));
		JPanel minPanel = new JPanel();
		JPanel maxPanel = new JPanel();
		JLabel min = new JLabel("Minimum: ");
		JLabel max = new JLabel("Maximum: ");
		minPanel.add(min);
		maxPanel.add(max);
		minPanel.add(minSpin);
		maxPanel.add(maxSpin);
		axisPanel.add(minPanel);
		axisPanel.add(maxPanel);
		mainPanel.add(axisPanel);
		mainPanel.add(Box.createVerticalGlue());
		axisPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>MochiView uses these values as guidelines for configuring the display range of "
				+ "the y-axis when a <b>Data Set</b> containing this <b>Data Type</b> is plotted as "
				+ "a line or bar graph.", 100, "<br>"));

		add(mainPanel, BorderLayout.CENTER);
	}

	@Override
	public void requestFocus() {
		// Entry 0 is the one attemptToFinalize reads as the name, so the cursor starts in the name
		// field.
		dtAnno.requestFocusForEntry(0);
	}

	private void initSettings() {
		if (optionalValueTypeConstraint == null) {
			valueTypeCombo.setFirstObjectAsSelected();
			
		} else {
			// The combo is not added to the layout in this case, so this only keeps its selection
			// in line with the constraint.
			valueTypeCombo.setObjectAsSelected(optionalValueTypeConstraint);
		}
	}

	private void initButtons() {

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(AddDataTypeMenu.this);
			}

		});

		submitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}

		});

	}

	private void attemptToFinalize() {

		String name = dtAnno.getEntry(0, true);
		String desc = dtAnno.getEntry(1, true);
		Double yMin = (Double)minSpin.getValue();
		Double yMax = (Double)maxSpin.getValue();

		ValueType valueType = optionalValueTypeConstraint != null ? optionalValueTypeConstraint :
			valueTypeCombo.getCurrentSelectedObject();

		// Each failed check adds an item to one HTML list instead of returning early, so the user
		// sees every problem in a single dialog.
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";

		if (yMin == null) {
			error = true;
			errMessage += "<li>Y-axis minimum is invalid";
		}
		if (yMax == null) {
			error = true;
			errMessage += "<li>Y-axis maximum is invalid";
		}
		// The !error guard keeps a null bound from being unboxed here. Equal bounds are rejected
		// too: for example, 5.0 and 5.0 fail because 5.0 >= 5.0.
		if (!error && yMin >= yMax) {
			error = true;
			errMessage += "<li>Y-axis minimum must be less than Y-axis maximum";
		}

		if (valueType == null) {
			error = true;
			errMessage += "<li>Data Format not selected";

		} else if (valueType == ValueType.Decimal) {

			// The spinners allow up to ±1E6, so Decimal types need a tighter check. For example, a
			// maximum of 150000 fails here, while any other value type keeps the full spinner
			// range.
			if (yMax > 99999d || yMin < -99999d) {
				error = true;
				errMessage += "<li>Data Types with decimal Value Types are limited to a range "
						+ "of -99,999 to 99,999";
			}
		}

		if (name.isEmpty()) {
			error = true;
			errMessage += "<li>Name field is blank";

		} else if (AnnoIndex.getInstance().dataType_GET_BY_NAME(name) != null) {
			error = true;
			errMessage += "<li>Data Type name already exists";
		}

		// Names are compared ignoring case, and each reserved name that matches adds its own list
		// item.
		for (String reservedName : StaticSettings.reservedDataTypeNames) {
			if (name.equalsIgnoreCase(reservedName)) {
				error = true;
				errMessage += "<li>Data Type name is reserved, please choose another";
			}
		}

		// The menu stays open after the dialog, so the user can correct the input and submit
		// again.
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}

		// While the database write runs, the parent dialog cannot be closed and neither button can
		// be pressed. Both are restored below whether the add returned true, returned false or
		// threw.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		buttonsEnabled(false);

		boolean success;
		try {
			success = DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, name, 
					desc, valueType, yMin, yMax));
			// Reads the instance held by the index instead of keeping the locally built object,
			// whose id is -1.
			addedDataType = AnnoIndex.getInstance().dataType_GET_BY_NAME(name);

		} catch (Exception e) {
			// Any exception counts as a failed add: it is logged and the menu stays open.
			success = false;
			Logger.getLogger("log").log(Level.SEVERE, "Add Data Type Menu", e);
			e.printStackTrace();
		}

		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		buttonsEnabled(true);

		if (success) {
			GuiUtilityMethods.closeFrame(this);
		}

	}

	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}

	/**
	 * Null until a submit passes validation and the add call returns without throwing.
	 */
	public DataType getAddedDataType() {
		return addedDataType;
	}

}
