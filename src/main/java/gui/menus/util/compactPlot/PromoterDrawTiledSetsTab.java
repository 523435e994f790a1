/*
 * Shows the tiled sets of one sequence set as a selectable table of their data sets and maps the
 * user's choices back to tiled sets. The constructor asks the AnnoIndex singleton for the ordered
 * tiled sets and passes each one's DataSet to the table. getSelected does the reverse, looking up
 * the TiledSet for each selected DataSet.
 */
package gui.menus.util.compactPlot;

import annotations.DataSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.tables.DataOrTiledSetSelectionLineBarTable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utilities.gui.GuiUtilityMethods;

public class PromoterDrawTiledSetsTab extends JPanel {
	
	private final DataOrTiledSetSelectionLineBarTable table;
	
	public PromoterDrawTiledSetsTab (SequenceSet sequenceSet) {

		List<TiledSet> tiledSets = AnnoIndex.getInstance().tiledSet_GET_ALL_FOR_SEQUENCESET_ORDERED(sequenceSet);
		List<DataSet> dataSets = new ArrayList<DataSet>();
		for (TiledSet ts: tiledSets) {
			dataSets.add(ts.getDataSet());
		}
		// The table lists data sets in the order the index returned their tiled sets; a sequence
		// set with none gives an empty array.
		table = new DataOrTiledSetSelectionLineBarTable(dataSets.toArray(new DataSet[dataSets.size()]));

		initListeners();
		initSettings();
		initLayout();
		
	}

	private void initListeners() {}

	private void initSettings() {}

	private void initLayout () {
		
		JPanel tablePanel = new JPanel (new BorderLayout());
		tablePanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select and configure Tiled Set(s)"));
		JScrollPane scroll = new JScrollPane(table);
		tablePanel.add(scroll, BorderLayout.CENTER);

		setLayout(new BoxLayout(this, javax.swing.BoxLayout.PAGE_AXIS));
		add(tablePanel);
		add(Box.createVerticalGlue());
		
	}

	/**
	 * The result is a HashMap, so it does not keep the table's order, and each entry keeps the
	 * settings chosen for its data set.
	 */
	protected Map<TiledSet, PromoterDataSettings> getSelected () {
		Map<DataSet, PromoterDataSettings> ds2set =  table.getCoreModel().getSelected();
		Map<TiledSet, PromoterDataSettings> ts2set = new HashMap<>();
		
		for (DataSet ds: ds2set.keySet()) {
			TiledSet ts = AnnoIndex.getInstance().tiledSet_GET_FOR_DATASET(ds);
			ts2set.put(ts, ds2set.get(ds));
		}
		return ts2set;
	}

}
