/*
 * Single-column, read-only table model with one DistributionGraph per row. The list given to the
 * constructor, and the list returned by getGraphs, are copies, so outside changes go through
 * addGraph and clearGraphs, which fire the matching table events.
 */
package gui.menus.util.motifDistanceProfiler;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class MotifDistributionTableModel extends AbstractTableModel {

	private final String[] columnNames = {"Plot"};
	private final List<DistributionGraph> graphs;
	public static int baseWidth = 15;
	
	
	public MotifDistributionTableModel(final List<DistributionGraph> graphs) {
		this.graphs = new ArrayList<DistributionGraph>(graphs);
	}
	
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	
	@Override
	public int getRowCount() {
		return graphs.size();
	}
	
	@Override
	public Class getColumnClass(int c){
		// When the model has rows, the column class is that of the first graph, which is what
		// JTable uses to pick a default renderer.
		if (graphs.size() == 0) {
			return String.class;
		}
		return this.getValueAt(0, c).getClass();
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// The column index is ignored, since there is only one column.
		return graphs.get(row);
	}

	@Override
	public void setValueAt(Object value, int row, int col) {}
	
	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}
	
	public void addGraph(DistributionGraph graph) {
		graphs.add(graph);
		int row = graphs.size()-1;
		// Only the appended row is announced, at index size-1.
		this.fireTableRowsInserted(row, row);
	}

	public List<DistributionGraph> getGraphs() {
		return new ArrayList<DistributionGraph>(this.graphs);
	}

	public void clearGraphs() {
		// An empty model skips firing a table-changed event.
		if (graphs.isEmpty()) {
			return;
		}
		this.graphs.clear();
		this.fireTableDataChanged();
	}
}
