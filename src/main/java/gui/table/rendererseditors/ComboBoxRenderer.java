/*
 * Shows a JComboBox cell value as the combo box itself, and a label reading "ERROR" for any other
 * value.
 */
package gui.table.rendererseditors;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ComboBoxRenderer implements TableCellRenderer { 
        @Override
        public Component getTableCellRendererComponent(JTable table, Object comboBox, boolean isSelected, boolean hasFocus, int row, int column) {
            if (comboBox instanceof JComboBox){
                // The stored instance is returned on each paint, so its current selection is what
                // the cell shows.
                return (JComboBox) comboBox;
            }else
                return new JLabel("ERROR");
        }
    }
