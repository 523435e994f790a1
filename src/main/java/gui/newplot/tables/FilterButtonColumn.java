/*
 * Draws and edits the filter column: each cell value is one of three status codes, and
 * configButton turns it into an enabled or disabled button with a matching icon and tooltip. The
 * edit button forwards its click to the FilterLauncher and then ends editing so the renderer shows
 * again.
 */
package gui.newplot.tables;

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

/* Shows whether filters exist and gives a button to launch the filter window. */

class FilterButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

	/**
	 * renderButton is reused for every painted cell; only editButton carries the action listener.
	 */
	private final JButton renderButton;
	private final JButton editButton;
	private final String toolTip = "<html>Click to adjust filter settings.";
	private final String toolTipNA = "<html>No Data Sets available for filtering.";
	
	/**
	 * Status codes returned by the model for the filter column and compared by value in
	 * configButton.
	 */
	public static int HAS_FILTERS = 1;
	public static int HAS_NO_FILTERS = 2;
	public static int CANNOT_HAVE_FILTERS = 3;
	
	private final ImageIcon noIcon, yesIcon, addIcon;
	private final FilterLauncher fl;

	public FilterButtonColumn(FilterLauncher fl, int column) {
		this.fl = fl;
		renderButton = new JButton();
		editButton = new JButton();
		editButton.setFocusPainted(false);
		editButton.addActionListener(this);
		
		// Each icon is scaled to 16 by 16 pixels once, here.
		noIcon = new ImageIcon(StaticSettings.ICON_NO.getImage().getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
		yesIcon = new ImageIcon(StaticSettings.ICON_YES.getImage().getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
		addIcon = new ImageIcon(StaticSettings.ICON_ADD.getImage().getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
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
		// value must be an Integer; the cast fails for any other type.
		configButton(renderButton, (Integer)value);
		return renderButton;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		configButton(editButton, (Integer)value);
		return editButton;
	}

	/**
	 * A placeholder only; the model's setValueAt ignores it, since launchFilter has already stored
	 * the filter.
	 */
	public Object getCellEditorValue() {
		return "";
	}

	public void actionPerformed(ActionEvent e) {
		// The filter window runs, and the model refreshes, before editing is stopped.
		fl.launchFilter();
		fireEditingStopped(); // Make the renderer reappear.
	}
	
	private void configButton(JButton b, Integer value) {
		if (value == HAS_FILTERS) {
			b.setEnabled(true);
			b.setIcon(yesIcon);
			b.setToolTipText("Filters are currently active.");
			return;
		}
		if (value == HAS_NO_FILTERS) {
			b.setEnabled(true);
			b.setToolTipText(toolTip);
			b.setIcon(addIcon);
			return;
		}
		// Any code other than the two above, including CANNOT_HAVE_FILTERS, gives a disabled
		// button.
		b.setToolTipText(toolTipNA);
		b.setEnabled(false); // CANNOT_HAVE_FILTERS
		b.setIcon(noIcon);
	}

}
