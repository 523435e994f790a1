/*
 * Renders Double cells as locale-formatted numbers whose background color comes from a four-stop
 * gradient shared by every cell this renderer draws. The constructor builds that gradient from a
 * start value and also builds one small "N/A" label for NaN cells. setGradient can replace the
 * gradient later, and the next render call picks it up.
 */
package gui.menus.components.tables;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import utilities.gui.ColorGradient;

/**
 * Renders data in a double for format (by converting the double value
 * and rendering as a decimal).
 * 
 */
public class DataColorRenderer implements TableCellRenderer {

    Border unselectedBorder = null;
    Border selectedBorder = null;
    boolean isBordered = true;
    private ColorGradient currentGradient = null;
    private final DefaultTableCellRenderer defaultRenderer;
    NumberFormat nf = NumberFormat.getNumberInstance();
    private final JLabel defaultNaNLabel;

    /**
     * Render data using a map of color from values 0 to startValue.
     */
    public DataColorRenderer(int startValue) {
        setGradient(startValue);
        defaultRenderer = new DefaultTableCellRenderer();
        defaultNaNLabel = new JLabel("N/A");
        // The N/A text is set to 7 points. This one label instance is returned for every NaN cell,
        // so it never shows selection or focus styling.
        defaultNaNLabel.setFont(defaultNaNLabel.getFont().deriveFont(7f));
        defaultNaNLabel.setHorizontalAlignment(JLabel.CENTER);
    }

    public void setGradient(double value) {
        // For a value of 100 the stops are 0, 25, 50 and 100, paired in order with red, yellow,
        // green and dark gray.
        double quarter = value / 4d;
        Double[] minMid1Mid2Max = {0d, quarter, 2d * quarter, value};
        currentGradient = new ColorGradient(minMid1Mid2Max, 25,
                Color.RED, Color.YELLOW, Color.GREEN, Color.DARK_GRAY);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object val,
            boolean isSelected, boolean hasFocus, int row, int column) {
        if (!(val instanceof Double)) {
            System.out.println("UH-OH: " + column);
        }
        Double num = (Double) val;
        // NaN cells skip formatting and coloring.
        if (Double.isNaN(num)) {
            return defaultNaNLabel;
        }
        // The number is formatted to grouped text before the delegate call. The background is set
        // after that call so the gradient color replaces whatever the delegate chose.
        Component c = defaultRenderer.getTableCellRendererComponent(table, nf.format(num),
                isSelected, hasFocus, row, column);
        c.setBackground(currentGradient.getColor(num));
        // Large values get a smaller font: 250000 renders at 8 points, 25000 at 9 points, and 2500
        // keeps the delegate's font.
        if (num > 100000) {
            c.setFont(c.getFont().deriveFont(8f));
        } else if (num > 10000) {
            c.setFont(c.getFont().deriveFont(9f));
        }
        return c;
    }
}
