/*
 * Renders a LineStyle cell as a LineStylePanel, calling the Substance renderer only to obtain the
 * row's colors. Enabled styles take those colors and their own tooltip; disabled ones are filled
 * grey and show a prompt to enable them. When built with raiseWhenSelected, table-selected rows
 * also get a raised bevel border.
 */
package gui.table.rendererseditors;

import gui.newplot.tables.components.LineStylePanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.BevelBorder;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

import plot.settings.LineStyle;

/**
 * 
 * Draws line styles
 * 
 */
public class LineStyleRenderer extends SubstanceDefaultTableCellRenderer{
    /**
     * Used as both foreground and background, so a disabled cell shows as a flat grey block.
     */
    private static Color disabledRowColor = new Color(95,95,95);
    /**
     * The "<html>" prefix makes Swing render the tooltip as HTML.
     */
    private static String disabledToolTip = "<html>Click to enable line display and select options.";
    private final boolean raiseWhenSelected;
    
    public LineStyleRenderer(){
        this(false);
    }

    public LineStyleRenderer(boolean raiseWhenSelected){
        this.raiseWhenSelected = raiseWhenSelected;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table,Object style, boolean isSelected, boolean hasFocus,int row, int column) {
        Component c = super.getTableCellRendererComponent (table, style, isSelected, hasFocus,row, column);

        // The value must be a LineStyle: other types throw ClassCastException, and null fails at
        // the isSelected call.
        LineStyle lineStyle = (LineStyle) style;
        LineStylePanel stylePanel = new LineStylePanel(lineStyle);
        
        // This is the style's own enabled flag, separate from the table-selection parameter
        // isSelected.
        if(lineStyle.isSelected()){
            stylePanel.setForeground(c.getForeground());
            stylePanel.setBackground(c.getBackground());
            stylePanel.setToolTipText(lineStyle.getToolTip());
        }else{
            stylePanel.setToolTipText(disabledToolTip);

            stylePanel.setForeground(disabledRowColor);
            stylePanel.setBackground(disabledRowColor);
        }

        if(isSelected && raiseWhenSelected)
            stylePanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        
        return stylePanel;
    }
}
