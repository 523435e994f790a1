/*
 * Gives a tab panel that lists every data set of one sequence set in a selection table, where the
 * user picks data sets and sets their line or bar style. getSelected passes the chosen data sets
 * and their PromoterDataSettings on from the table's core model.
 */
package gui.menus.util.compactPlot;

import annotations.DataSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.tables.DataOrTiledSetSelectionLineBarTable;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utilities.gui.GuiUtilityMethods;

public class PromoterDrawDataSetsTab extends JPanel{
	
	private final DataOrTiledSetSelectionLineBarTable table;
	
	public PromoterDrawDataSetsTab(SequenceSet sequenceSet){
		// The list is fetched once, in the index's order, so data sets added later appear only in
		// a newly built tab.
		List<DataSet> dataSets = AnnoIndex.getInstance().dataSet_GET_ALL_FOR_SEQUENCESET_ORDERED(sequenceSet);
		table = new DataOrTiledSetSelectionLineBarTable(dataSets.toArray(new DataSet[dataSets.size()]));
		
		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {
	}

	private void initSettings() {
	}

	private void initLayout() {
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select and configure Data Set(s)"));
		JScrollPane scroll = new JScrollPane(table);
		tablePanel.add(scroll, BorderLayout.CENTER);
		
		// The vertical glue below the table panel keeps it at the top of the tab.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(tablePanel);
		add(Box.createVerticalGlue());
	}
	
	protected Map<DataSet, PromoterDataSettings> getSelected(){
		return table.getCoreModel().getSelected();
	}

}
