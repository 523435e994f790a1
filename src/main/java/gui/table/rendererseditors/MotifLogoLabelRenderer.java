/*
 * Shows an AbstractMotifLogoLabel cell value as the component itself, recolored with the row's
 * Substance foreground and background; any other value renders as a "??" label.
 */
package gui.table.rendererseditors;

import gui.menus.components.motif.AbstractMotifLogoLabel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

public class MotifLogoLabelRenderer extends SubstanceDefaultTableCellRenderer{
    @Override
    public Component getTableCellRendererComponent(JTable table, Object label, boolean isSelected, boolean hasFocus, int row, int column) {

        // Called first only to obtain the selection-dependent colors.
        Component c = super.getTableCellRendererComponent(table, label, isSelected, hasFocus, row, column);

        if (!(label instanceof AbstractMotifLogoLabel))
            return new JLabel("??");

        AbstractMotifLogoLabel motifLabel = (AbstractMotifLogoLabel) label;
        // Sets colors on the label object held as the cell value, so they persist on it between
        // paints.
        motifLabel.setBackground(c.getBackground());
        motifLabel.setForeground(c.getForeground());
        return motifLabel;
   }
}
