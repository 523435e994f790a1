/*
 * Lays out labelled values in a two-column SpringLayout grid, with a right-aligned bold italic
 * header on the left and its value on the right, alternate rows tinted and an optional tooltip on
 * both cells of a row.
 */
package gui.manager.summaries;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import utilities.gui.SpringUtilities;

public class InfoGrid extends JPanel {
    int rowNum = 0;
    private static Color highlightColor = new Color(255,255,215);
    /**
     * All three lists are read by index up to headers.size(), so infos and tooltips must be at
     * least that long; a null, empty or bare HTML-opening tooltip leaves the row without one.
     */
    public InfoGrid(List<String> headers, List<String> infos, List<String> tooltips) {
        setLayout(new SpringLayout());
        for (int i=0; i< headers.size(); i++) {
            // Incremented before the labels are built, so they see a 1-based row number: row 1
            // stays plain, row 2 is tinted, row 3 plain, and so on.
            rowNum++;
            add(getHeaderLabel(headers.get(i), tooltips.get(i)));
            add(getInfoLabel(infos.get(i), tooltips.get(i)));
        }
        // Arranges the labels added above into headers.size() rows of two columns with two pixels
        // of padding between cells.
        SpringUtilities.makeCompactGrid(this, headers.size(), 2, 0, 0, 2, 2);
        setBorder(new CompoundBorder(
            new BevelBorder(BevelBorder.RAISED),
            new EmptyBorder(2, 2, 2, 2)));
    }
    public JLabel getHeaderLabel(String header, String tooltip) {
        JLabel label = new JLabel(header);
        label.setOpaque(true);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(new EmptyBorder(2, 4, 2, 0));
        if (rowNum%2 == 0) label.setBackground(highlightColor);
        if (tooltip != null && !tooltip.isEmpty() && !tooltip.equals("<html>"))
            label.setToolTipText(tooltip);
        label.setFont(label.getFont().deriveFont(Font.ITALIC | Font.BOLD, 9f));
        return label;
    }
    public JLabel getInfoLabel(String info, String tooltip) {
        JLabel label = new JLabel(info);
        label.setOpaque(true);
        label.setBorder(new EmptyBorder(2, 4, 2, 4));
        if (rowNum%2 == 0) label.setBackground(highlightColor);
        if (tooltip != null && !tooltip.isEmpty() && !tooltip.equals("<html>"))
            label.setToolTipText(tooltip);
        return label;
    }
}
