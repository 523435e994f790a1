package gui.table.rendererseditors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A TableModel that shows the rows of another model in sorted order. Clicking a column header
 * cycles that column through ascending, descending and unsorted (shift-click goes the other way);
 * a plain click drops the sorting of every other column, a control-click keeps it so the clicked
 * column only breaks ties. View rows map back to the wrapped model's rows through
 * getUnsortedRowNumber.
 * <p>
 * Values are compared with the comparator set for the column's class, else by their natural order
 * if the class is Comparable, else by their toString text. Nulls come first. Rows that compare
 * equal on every sorted column keep the wrapped model's order.
 */
@SuppressWarnings("serial")
public class TableSorter extends AbstractTableModel {

	/** Sorting directions; 1 is ascending. */
	private static final int DESCENDING = -1;
	private static final int NOT_SORTED = 0;

	/** One sorted column and its direction (1 ascending, -1 descending). */
	public static class Directive {
		private final int column;
		private final int direction;

		private Directive(int column, int direction) {
			this.column = column;
			this.direction = direction;
		}
	}

	private static final Comparator<Object> NATURAL_ORDER = new Comparator<Object>() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int compare(Object o1, Object o2) {
			return ((Comparable) o1).compareTo(o2);
		}
	};

	private static final Comparator<Object> TEXT_ORDER = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			return o1.toString().compareTo(o2.toString());
		}
	};

	private final TableModel model;
	private final JTableHeader header;
	/** Sorted columns, the first one deciding first. */
	private final List<Directive> directives = new ArrayList<Directive>();
	private final Map<Class<?>, Comparator<?>> columnComparators = new HashMap<Class<?>, Comparator<?>>();
	/** viewToModel[viewRow] is the model row; null until needed after a change. */
	private int[] viewToModel = null;

	/**
	 * Wraps the model and makes clicks on the header sort it. The header's renderer gets an arrow
	 * for each sorted column.
	 */
	public TableSorter(TableModel model, JTableHeader header) {
		this.model = model;
		this.header = header;
		WeakReference<TableSorter> ref = new WeakReference<TableSorter>(this);
		model.addTableModelListener(createModelListener(ref, model));
		header.addMouseListener(createHeaderListener(ref, header));
		if (!(header.getDefaultRenderer() instanceof ArrowHeaderRenderer)) {
			header.setDefaultRenderer(new ArrowHeaderRenderer(header.getDefaultRenderer()));
		}
	}

	private static TableModelListener createModelListener(final WeakReference<TableSorter> ref, final TableModel model) {
		return new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				TableSorter sorter = ref.get();
				if (sorter == null) {
					model.removeTableModelListener(this);
					return;
				}
				sorter.modelChanged(e);
			}
		};
	}

	private static MouseAdapter createHeaderListener(final WeakReference<TableSorter> ref, final JTableHeader header) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TableSorter sorter = ref.get();
				if (sorter == null) {
					header.removeMouseListener(this);
					return;
				}
				sorter.headerClicked(e);
			}
		};
	}

	/** The row of the wrapped model shown at the given view row. */
	public int getUnsortedRowNumber(int viewRow) {
		if (directives.isEmpty()) return viewRow;
		return getViewToModel()[viewRow];
	}

	/**
	 * Sets the column's direction (1 ascending, -1 descending, 0 not sorted) and leaves the other
	 * sorted columns as they are; a newly sorted column decides after those already sorted.
	 */
	public void setSortingStatus(int column, int status) {
		Directive old = getDirective(column);
		if (old != null) {
			int index = directives.indexOf(old);
			directives.remove(index);
			if (status != NOT_SORTED) directives.add(index, new Directive(column, status));
		} else if (status != NOT_SORTED) {
			directives.add(new Directive(column, status));
		}
		sortingChanged();
	}

	/** Replaces all sorting with the given directives, the first one deciding first. */
	public void setSortingStatus(List<Directive> sorting) {
		directives.clear();
		directives.addAll(sorting);
		sortingChanged();
	}

	/** The current sorting, for handing to setSortingStatus of a later sorter. */
	public List<Directive> getCopyOfSortingStatus() {
		return new ArrayList<Directive>(directives);
	}

	/** Values of columns whose class is type are compared with comparator. */
	public void setColumnComparator(Class<?> type, Comparator<?> comparator) {
		columnComparators.put(type, comparator);
		if (!directives.isEmpty()) sortingChanged();
	}

	private Directive getDirective(int column) {
		for (Directive d : directives) {
			if (d.column == column) return d;
		}
		return null;
	}

	private int getSortingStatus(int column) {
		Directive d = getDirective(column);
		return d == null ? NOT_SORTED : d.direction;
	}

	private void sortingChanged() {
		viewToModel = null;
		fireTableDataChanged();
		header.repaint();
	}

	private void headerClicked(MouseEvent e) {
		JTable table = header.getTable();
		// A header can outlive the sorters set on its table; only the one in use sorts.
		if (table == null || table.getModel() != this) return;
		TableColumnModel columnModel = header.getColumnModel();
		int viewColumn = columnModel.getColumnIndexAtX(e.getX());
		if (viewColumn < 0) return;
		int column = columnModel.getColumn(viewColumn).getModelIndex();
		// NOT_SORTED -> ASCENDING -> DESCENDING -> NOT_SORTED, or the other way round with shift.
		int status = getSortingStatus(column) + (e.isShiftDown() ? -1 : 1);
		status = (status + 4) % 3 - 1;
		if (!e.isControlDown()) directives.clear();
		setSortingStatus(column, status);
	}

	private void modelChanged(TableModelEvent e) {
		if (directives.isEmpty()) {
			// Unsorted, so view rows are model rows and the event holds as it is.
			viewToModel = null;
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
			return;
		}
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			// The columns changed, so the sorted column numbers no longer hold.
			directives.clear();
			viewToModel = null;
			fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
			header.repaint();
			return;
		}
		int column = e.getColumn();
		if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == e.getLastRow()
				&& column != TableModelEvent.ALL_COLUMNS && getSortingStatus(column) == NOT_SORTED
				&& viewToModel != null && e.getFirstRow() < viewToModel.length) {
			// One cell of an unsorted column changed: the order stands, so only that row repaints.
			int viewRow = getViewRow(e.getFirstRow());
			fireTableChanged(new TableModelEvent(this, viewRow, viewRow, column));
			return;
		}
		viewToModel = null;
		fireTableDataChanged();
	}

	private int getViewRow(int modelRow) {
		for (int i = 0; i < viewToModel.length; i++) {
			if (viewToModel[i] == modelRow) return i;
		}
		return modelRow;
	}

	private int[] getViewToModel() {
		if (viewToModel == null) {
			int n = model.getRowCount();
			Integer[] rows = new Integer[n];
			for (int i = 0; i < n; i++) rows[i] = i;
			if (!directives.isEmpty()) {
				Arrays.sort(rows, new Comparator<Integer>() {
					public int compare(Integer row1, Integer row2) {
						return compareRows(row1, row2);
					}
				});
			}
			int[] mapping = new int[n];
			for (int i = 0; i < n; i++) mapping[i] = rows[i];
			viewToModel = mapping;
		}
		return viewToModel;
	}

	@SuppressWarnings("unchecked")
	private int compareRows(int row1, int row2) {
		for (Directive d : directives) {
			Object o1 = model.getValueAt(row1, d.column);
			Object o2 = model.getValueAt(row2, d.column);
			int comparison;
			if (o1 == null && o2 == null) comparison = 0;
			else if (o1 == null) comparison = -1;
			else if (o2 == null) comparison = 1;
			else comparison = ((Comparator<Object>) getComparator(d.column)).compare(o1, o2);
			if (comparison != 0) return d.direction == DESCENDING ? -comparison : comparison;
		}
		return Integer.compare(row1, row2);
	}

	private Comparator<?> getComparator(int column) {
		Class<?> type = model.getColumnClass(column);
		Comparator<?> comparator = columnComparators.get(type);
		if (comparator != null) return comparator;
		if (Comparable.class.isAssignableFrom(type)) return NATURAL_ORDER;
		return TEXT_ORDER;
	}

	//--------------------------------------------------------------------------------------------
	// TableModel, passed through to the wrapped model at the mapped row
	//--------------------------------------------------------------------------------------------

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(getUnsortedRowNumber(row), column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(getUnsortedRowNumber(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, getUnsortedRowNumber(row), column);
	}

	/**
	 * Draws the header as the wrapped renderer does and adds an arrow to each column the table's
	 * sorter sorts: up for ascending, down for descending, smaller for columns that only break
	 * ties.
	 */
	private static class ArrowHeaderRenderer implements TableCellRenderer {
		private final TableCellRenderer delegate;

		ArrowHeaderRenderer(TableCellRenderer delegate) {
			this.delegate = delegate;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				JLabel label = (JLabel) c;
				Icon icon = null;
				if (table != null && table.getModel() instanceof TableSorter) {
					TableSorter sorter = (TableSorter) table.getModel();
					int modelColumn = table.convertColumnIndexToModel(column);
					Directive d = sorter.getDirective(modelColumn);
					if (d != null) {
						icon = new Arrow(d.direction == DESCENDING, sorter.directives.indexOf(d));
					}
				}
				label.setIcon(icon);
				label.setHorizontalTextPosition(SwingConstants.LEFT);
			}
			return c;
		}
	}

	private static class Arrow implements Icon {
		private final boolean descending;
		private final int size;

		Arrow(boolean descending, int priority) {
			this.descending = descending;
			this.size = Math.max(4, 8 - 2 * priority);
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(c.getForeground());
			int top = y + (getIconHeight() - size / 2) / 2;
			int[] xs = new int[] { x, x + size / 2, x + size };
			int[] ys = descending ? new int[] { top, top + size / 2, top } : new int[] { top + size / 2, top, top + size / 2 };
			g.fillPolygon(xs, ys, 3);
		}

		public int getIconWidth() {
			return size;
		}

		public int getIconHeight() {
			return size;
		}
	}
}
