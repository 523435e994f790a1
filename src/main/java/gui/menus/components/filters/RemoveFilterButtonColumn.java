package gui.menus.components.filters;

import data.filters.DataFilterConfig;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import settings.StaticSettings;

/*
 * Remove button for each row of a BetterFilterTable; a click removes that row's filter config.
 * RemoveOverlapFilterButtonColumn serves the overlap filter table by overriding removeConfig.
 */

class RemoveFilterButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

	/**
	 * The render button is reused to paint every cell. The edit button is the live one that
	 * receives the click.
	 */
	private final JButton renderButton;
	private final JButton editButton;
	private final BetterFilterTable table;
	/**
	 * Config of the row being edited, recorded when the click starts the edit.
	 */
	private Object config = null;

	public RemoveFilterButtonColumn(BetterFilterTable table, int column) {
		this.table = table;
		ImageIcon icon = new ImageIcon(StaticSettings.ICON_TRASH.getImage().getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
		renderButton = new JButton(icon);
		editButton = new JButton(icon);
		editButton.setFocusPainted(false);
		editButton.setToolTipText("Remove filter");
		renderButton.setToolTipText("Remove filter");
		editButton.addActionListener(this);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		if (hasFocus) {
			renderButton.setForeground(table.getForeground());
			renderButton.setBackground(UIManager.getColor("Button.background"));
		} else if (isSelected) {
			renderButton.setForeground(table.getSelectionForeground());
			renderButton.setBackground(table.getSelectionBackground());
		} else {
			renderButton.setForeground(table.getForeground());
			renderButton.setBackground(UIManager.getColor("Button.background"));
		}
		return renderButton;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		config = value;
		return editButton;
	}

	public Object getCellEditorValue() {
		// The table passes this back to setValueAt, which stores nothing.
		return "";
	}

	public void actionPerformed(ActionEvent e) {
		// Editing stops before the removal, because the removal rebuilds the table's model.
		fireEditingStopped();
		removeConfig(config);
	}

	/** Removes the filter config of the clicked row from the table. */
	protected void removeConfig(Object config) {
		table.removeDataFilter((DataFilterConfig) config);
	}

}
