/*
 * Builds a Swing tab where the user picks one or more location sets that belong to a given
 * sequence set. The tab also offers two settings: whether to name a location by its coordinates
 * when it has no name, and a maximum location length. The constructor loads the sequence set's
 * location sets in order into a selection table and wires a select-and-search button panel to it.
 * It then sets defaults and lays out the components. Callers read the user's choices back through
 * the three public getters.
 */
package gui.menus.util.compactPlot;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.tables.LocationSetSelectionTable;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import utilities.gui.GuiUtilityMethods;

public class SelectionByLocationSetTab extends JPanel 
{
	private final JCheckBox useCoordinatesAsNameIfNoneSupplied;
	/**
	 * Starts at 20000 and accepts whole numbers from 1 to 50000 in steps of 1.
	 * getMaxLocationLength reads the value back as an Integer.
	 */
	private final JSpinner maxLengthSpin = new JToolTippedSpinner(new SpinnerNumberModel(20000, 1, 50000, 1));

	private final LocationSetSelectionTable table;
	private final SelectAndSearchButtonPanel buttons;
	
	protected SelectionByLocationSetTab(SequenceSet sequenceSet)
	{
		useCoordinatesAsNameIfNoneSupplied = new JCheckBox("Use coordinates as Location name if none supplied in 'Annotation Tag'");
		
		List<LocationSet> locationSets = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(sequenceSet);
		table = new LocationSetSelectionTable(locationSets.toArray(new LocationSet[0]));
		// Tells the table model which sequence set to show rows for, so the table matches the list
		// loaded just above.
		table.getCoreModel().showForSequenceSet(sequenceSet);
		buttons = new SelectAndSearchButtonPanel();
		// The same button panel instance is placed under the table in initLayout, so the buttons
		// it hooks up here are the ones the user sees.
		table.hookUpButtonPanel(buttons);
		
		initSettings(sequenceSet);
		initLayout();
	}
	
	/**
	 * The checkbox starts ticked, so coordinate names are used unless the user clears it.
	 */
	private void initSettings(SequenceSet sequenceSet)
	{
		useCoordinatesAsNameIfNoneSupplied.setSelected(true);
	}
	
	private void initLayout()
	{
		JPanel shell = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		JPanel settings = GuiUtilityMethods.getBasicBoxLayoutPanel("Settings");
		settings.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(useCoordinatesAsNameIfNoneSupplied));
		settings.add(Box.createVerticalStrut(3));
		JPanel spinPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxLengthSpin, "Maximum Location length to consider");
		settings.add(spinPanel);
		// The tooltip is HTML, so line breaks are inserted as <br> tags at about 100 characters.
		spinPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If a <b>Location</b> in a selected <b>Location Set</b> is " +
				"longer than the entered value, that <b>Location</b> is ignored.", 100, "<br>"));
		shell.add(settings);
		
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Location Set(s)"));
		JScrollPane scroll = new JScrollPane(table);
		tablePanel.add(scroll, BorderLayout.CENTER);
		tablePanel.add(buttons, BorderLayout.SOUTH);
		shell.add(tablePanel);
		// Vertical glue takes up spare height, which keeps the settings and the table packed at
		// the top.
		shell.add(Box.createVerticalGlue());
		
		setLayout(new BorderLayout());
		add(shell, BorderLayout.CENTER);
	}
	
	public List<LocationSet> getLocationSets()
	{
		// Only rows that are both selected and currently visible count, so a selected row hidden
		// by a search filter is left out.
		List<LocationSet> locationSets = table.getCoreModel().getCurrentlySelectedAndVisibleLocationSets();
		if (locationSets.isEmpty())
		{
			// An empty selection shows a warning and returns null rather than an empty list, so
			// callers must check for null before using the result.
			JOptionPane.showMessageDialog(this, "You must enter at least one Location Set", "", JOptionPane.WARNING_MESSAGE);
			return null;
		}
		
		return locationSets;
	}
	
	public int getMaxLocationLength()
	{
		// The spinner model was built from int arguments, so its value is an Integer and the cast
		// holds.
		return (Integer) maxLengthSpin.getValue();
	}
	
	public boolean isUseCoordinatesAsName()
	{
		return useCoordinatesAsNameIfNoneSupplied.isSelected();
	}

}
