/*
 * Renders a cell whose value is a JButton by placing that button in the center of a BorderLayout
 * panel, which stretches it to the panel's size.
 */
package gui.table.rendererseditors;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 *  * 
 *  Renderer for Buttons in JTables
 * 
 *
 */
public class ButtonRenderer implements TableCellRenderer{ //centers a button
    @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The cell value must be a JButton; any other value fails this cast with a
            // ClassCastException.
            JButton button = (JButton)value;
            JPanel buttonHolder = new JPanel(new BorderLayout());
            buttonHolder.add(button, BorderLayout.CENTER);
            return buttonHolder;
        }
}
