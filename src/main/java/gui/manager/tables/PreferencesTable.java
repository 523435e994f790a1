package gui.manager.tables;

import annotations.interfaces.ToolTipped;

import gui.table.preferences.PreferencesTableModel;
import gui.table.rendererseditors.ComboBoxRenderer;
import gui.table.rendererseditors.ToolTipRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * One row of preferences per sequence set. The combo box columns show and edit the model's own
 * combo boxes, whose listeners store the choices; the URL column is edited as text.
 */
public class PreferencesTable extends JTable {

	public PreferencesTable(PreferencesTableModel model) {
		super(model);
		getTableHeader().setReorderingAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setDefaultRenderer(ToolTipped.class, new ToolTipRenderer());
		setDefaultRenderer(JComboBox.class, new ComboBoxRenderer());
		setDefaultEditor(JComboBox.class, new ComboBoxEditor());
		setRowHeight(25);

		TableColumn column = null;
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			column = getColumnModel().getColumn(i);
			switch (i) {
			case 0:
				column.setPreferredWidth(150);
				break;
			case 1:
				column.setPreferredWidth(150);
				break;
			case 2:
				column.setPreferredWidth(150);
				break;
			default:
				column.setPreferredWidth(300);
			}
		}
	}

	/**
	 * Edits a cell with the combo box the cell holds, so a choice made here is the combo box's own
	 * selection. Editing stops as soon as a choice is made.
	 */
	private static class ComboBoxEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

		private JComboBox box = null;

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			if (box != null) {
				box.removeActionListener(this);
			}
			box = (JComboBox) value;
			box.addActionListener(this);
			return box;
		}

		public Object getCellEditorValue() {
			return box;
		}

		public void actionPerformed(ActionEvent e) {
			box.removeActionListener(this);
			fireEditingStopped();
		}
	}
}
