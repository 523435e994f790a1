/*
 * Shows the line styles of a legend ordering as a read-only, three-column Swing table.
 * orderUpdated flattens the nested order groups, keeps only LineStyle entries and fires a full
 * data change. Row indices then point straight into that flat list for getValueAt and
 * getOrderable.
 */
package gui.newplot.tables.ordering;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import plot.settings.LineStyle;

/**
 * Rows are the LineStyles of the line legend, in the tracker's order; rows with equal order
 * numbers share a legend entry. Rows are replaced as a whole in orderUpdated.
 */
public class LineLegendOrderTableModel extends AbstractTableModel implements OrderUpdateListener {

	private String[] columnNames = {"Order", "Name", "Style"};
	private final List<LineStyle> lineStyles = new ArrayList<LineStyle>();

	public LineLegendOrderTableModel() {
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return lineStyles.size();
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Object getValueAt(int row, int col) {
		switch (col) {
		case 0: return lineStyles.get(row).getOrder();
		case 1: return lineStyles.get(row).getName();
		// The Style column returns the LineStyle itself, matching getColumnClass, so a renderer
		// set for LineStyle can draw it.
		case 2: return lineStyles.get(row);
		default: return null;
		}
	}

	public Class getColumnClass(int c) {
		switch (c) {
		case 0: return Integer.class;
		case 1: return String.class;
		case 2: return LineStyle.class;
		default: return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	public Orderable getOrderable(int row) {
		return lineStyles.get(row);
	}

	@Override
	public void orderUpdated(List<List<Orderable>> ordered) {
		// Clearing first means an update holding no LineStyle leaves the table empty.
		lineStyles.clear();
		for (List<Orderable> list : ordered) {
			for (Orderable o : list) {
				if (o instanceof LineStyle) {
					lineStyles.add((LineStyle) o);
				}
			}
		}
		// Row counts may differ between updates, so every row is reported as changed.
		fireTableDataChanged();
	}

}
