/*
 * Renders numeric cells through the Substance default renderer, then replaces the label text with
 * the locale's grouped number format, aligned left and centered vertically.
 */
package gui.table.rendererseditors;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/**
 * 
 * Renderer for Integers / Numbers with thousands separator
 * 
 *
 */
public class IntegerFormattedRenderer extends SubstanceDefaultTableCellRenderer{

        @Override
        public Component getTableCellRendererComponent(JTable table, Object text, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            if(c instanceof JLabel){
                JLabel lbl = (JLabel) c;
                lbl.setHorizontalAlignment(SwingConstants.LEFT);
                lbl.setVerticalAlignment(SwingConstants.CENTER);
                // NumberFormat.format(Object) needs a Number, so null or non-numeric values throw
                // IllegalArgumentException; 1234567 shows as "1,234,567" in an English locale.
                lbl.setText(NumberFormat.getInstance().format(text));
            }
            return c;
       }
    }
