/*
 * A read-only table model listing TrackStyle rows in three columns: order number, name and the
 * style itself. orderUpdated rebuilds the rows from groups of orderables, keeping only TrackStyle
 * entries in list order, then signals a full data change. Rows with equal order numbers count as
 * linked, and the helper checks answer linkage and drop-gap questions for the table by comparing
 * order numbers.
 */
package gui.newplot.tables.ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import plot.settings.TrackStyle;

public class TrackOrderTableModel extends AbstractTableModel implements OrderUpdateListener {

	private String[] columnNames = {"Order", "Name", "Style"};
	/**
	 * Table row i is element i of this list; only orderUpdated changes it.
	 */
	private final List<TrackStyle> trackStyles = new ArrayList<TrackStyle>();
	
	
	public TrackOrderTableModel() {
	}
	
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return trackStyles.size();
	}
	
	public String getColumnName(int col) {
        return columnNames[col];
    }

	@Override
	public Object getValueAt(int row, int col) {
		switch (col) {
		case 0: return trackStyles.get(row).getOrder();
		case 1: return trackStyles.get(row).getName();
		case 2: return trackStyles.get(row);
		default: return null;
		}
	}
	
	public Class getColumnClass(int c) {
		switch(c) {
		case 0: return Integer.class;
		case 1: return String.class;
		case 2: return TrackStyle.class;
		default: return null;
		}
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}
	
	/**
	 * row is a gap index from 0 to the row count. The two ends are always allowed, but a gap
	 * between two rows with the same order would split a linked group. With orders [1,2,2], gap 2
	 * is rejected and gap 1 is allowed.
	 */
	public boolean supportsDrop(int row) {
		if (row == 0) {
			return true;
		} else if (row == getRowCount()) {
			return true;
		} else if (trackStyles.get(row-1).getOrder().equals(trackStyles.get(row).getOrder())) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * True as soon as two of the given rows share an order; orders [1,2,2] give true.
	 */
	public boolean areAnyRowsLinked(int[] rows) {
		if (rows.length < 2) {
			return false;
		}
		Set<Integer> orders = new HashSet<Integer>();
		for (int row : rows) {
			int rowOrder = trackStyles.get(row).getOrder();
			if (orders.contains(rowOrder)) {
				return true;
			}
			orders.add(rowOrder);
		}
		return false;
	}
	
	/**
	 * After sorting, every order must equal a neighbour, so each row shares its order with another
	 * given row. Orders [1,1,2,2] give true and [1,1,2] give false.
	 */
	public boolean areAllRowsInAnyLinkedGroup(int[] rows) {
		if (rows.length < 2) {
			return false;
		}
		List<Integer> orders = new ArrayList<Integer>();
		for (int row : rows) {
			orders.add(trackStyles.get(row).getOrder());
		}
		Collections.sort(orders);
		for (int i = 0; i < orders.size(); i++) {
			int order = orders.get(i);
			if (i == 0) {
				if (orders.get(1) != order) {
					return false;
				}
			} else if (i == orders.size()-1) {
				if (orders.get(orders.size()-2) != order) {
					return false;
				}
			} else {
				if (orders.get(i-1) != order && orders.get(i+1) != order) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * True only for two or more rows whose orders are all equal.
	 */
	public boolean areAllRowsInSameLinkedGroup(int[] rows) {
		if (rows.length < 2) {
			return false;
		}
		Integer order = null;
		for (int row : rows) {
			int rowOrder = trackStyles.get(row).getOrder();
			if (order == null) {
				order = rowOrder;
			} else if (order.intValue() != rowOrder) {
				return false;
			}
		}
		return true;
	}
	
	public Orderable getOrderable(int row) {
		return trackStyles.get(row);
	}
	
	public Orderable[] getOrderables(int[] row) {
		Orderable[] olist = new Orderable[row.length];
		for (int i = 0; i < olist.length; i++) {
			olist[i] = trackStyles.get(row[i]);
		}
		return olist;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		// Edits are ignored; only a message is printed, and isCellEditable already rejects every
		// cell.
		System.out.println("NOT SETTING VALUES");
	}

	@Override
	public void orderUpdated(List<List<Orderable>> ordered) {
		// Clearing first means rows absent from the update disappear; each group's entries follow
		// one another in the rebuilt list.
		trackStyles.clear();
		for (List<Orderable> list : ordered) {
			for (Orderable o : list) {
				if (o instanceof TrackStyle) {
					trackStyles.add((TrackStyle) o);
				}
			}
		}
		fireTableDataChanged();
	}

}
