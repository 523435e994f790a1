/*
 * Renders a TrackStyle cell as a panel. Enabled styles show either a small chart preview or a
 * style panel. Disabled styles show an empty grey panel with a hint tooltip. The default Substance
 * component is built only to borrow its theme colours, and the returned panel is always a new one.
 * An optional raised bevel marks the selected table row.
 */
package gui.table.rendererseditors;

import annotations.enums.PlotSegmentFormat;

import gui.newplot.tables.components.TrackStylePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;

import org.jfree.chart.ChartPanel;
import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

import plot.settings.TrackStyle;

import utilities.gui.GuiUtilityMethods;

public class TrackStyleRenderer extends SubstanceDefaultTableCellRenderer {
    /**
     * Grey used for both foreground and background of panels whose TrackStyle is not enabled.
     */
    private static Color disabledRowColor = new Color(95,95,95);
    private static String disabledToolTip = "<html>Click to enable segment display and select options.";
    /**
     * Size of the mini chart preview, 200x50 unless given to the second constructor.
     */
    private int w = 200, h = 50;
    private final boolean raiseWhenSelected;

    public TrackStyleRenderer(boolean raiseWhenSelected){
        super();
        this.raiseWhenSelected = raiseWhenSelected;
    }

    public TrackStyleRenderer(int w, int h, boolean raiseWhenSelected){
        super();
        this.raiseWhenSelected = raiseWhenSelected;
        this.w = w; this.h = h; 
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object style, boolean isSelected, boolean hasFocus, int row, int column){
        // This component is never returned; it supplies the selection-aware colours copied onto
        // the panel below.
        Component c = super.getTableCellRendererComponent(table, style, isSelected, hasFocus, row, column);
    
        // The cell value must be a TrackStyle, since the cast throws ClassCastException on
        // anything else.
        TrackStyle trackStyle = (TrackStyle)style;

        JPanel stylePanel = new JPanel(new BorderLayout());
        // Here isSelected() on the style means the track is switched on, unlike the table's row
        // selection used further down. When it is off, the panel stays empty.
        if (trackStyle.isSelected()){
            // Standard shapes and TrackAlign get a chart preview sized w by h; every other format
            // gets a TrackStylePanel built from the style.
            if (trackStyle.getSegmentFormat().isStandardShape() || trackStyle.getSegmentFormat() == PlotSegmentFormat.TrackAlign){
                ChartPanel demo = GuiUtilityMethods.getMiniChart(trackStyle, w,h);
                stylePanel.add(demo, BorderLayout.CENTER);
            }else{
                TrackStylePanel otherPanel = new TrackStylePanel(trackStyle, false);
                stylePanel.add(otherPanel, BorderLayout.CENTER);
            }
        }

        if (trackStyle.isSelected()){
            stylePanel.setForeground(c.getForeground());
            stylePanel.setBackground(c.getBackground());
            stylePanel.setToolTipText(trackStyle.getToolTip());
        }else{
            stylePanel.setToolTipText(disabledToolTip);
            stylePanel.setForeground(disabledRowColor);
            stylePanel.setBackground(disabledRowColor);
        }
    
        // The raised bevel depends on the table's row selection, not on the style's own flag, and
        // only when enabled at construction.
        if (raiseWhenSelected && isSelected){
            stylePanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        }
        return stylePanel;
    }
}
