/*
 * Renders cells as the string form of their value, shown in italics as a marker when the text is
 * empty or, if enabled, matches the global marker string. A font set through setOverrideFont is
 * applied to every rendered component. Values implementing ToolTipped supply the cell's tooltip;
 * every other case clears it.
 */
package gui.table.rendererseditors;

import annotations.interfaces.ToolTipped;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

public class ToolTipRenderer extends SubstanceDefaultTableCellRenderer {
    private final boolean checkForGlobal;
    /**
     * Matched case-insensitively and only when checkForGlobal is true.
     */
    private static String global = "--GLOBAL--";
    /**
     * Stays null until setOverrideFont is called, and while null the theme's font is kept.
     */
    private Font myFont = null;
    public ToolTipRenderer(boolean checkForGlobal){
        super();
        this.checkForGlobal = checkForGlobal;
    }
    public ToolTipRenderer(){this(false);}
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column){
        Component c;
        boolean isGlobalOrEmpty = false;
        if (object != null){
            String text = object.toString();
            // The empty check runs first, so an empty string shows as --empty-- even when global
            // checking is on.
            if (text.isEmpty()){
                text = "<html><i>--empty--</i></html>";
                isGlobalOrEmpty = true;
            }else if (checkForGlobal && text.equalsIgnoreCase(global)){
                text="<html><i>"+global+"<i></html>";
                isGlobalOrEmpty = true;
            }
            c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        }else{
            // A null value goes to the default renderer unchanged and gets no tooltip.
            c = super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
        }
        if (myFont != null) { c.setFont(myFont);}
        
        //try to set tool tip..
        if (!isGlobalOrEmpty && object != null && object instanceof ToolTipped){
            ToolTipped toolTippedObject = (ToolTipped)object;
            this.setToolTipText(toolTippedObject.getToolTip());
        }else{
            // The same renderer instance serves every cell, so the tooltip is cleared here to keep
            // one row's tip from showing on another.
            this.setToolTipText(null);
        }
        return c;
    }
    public void setOverrideFont(Font font){
        this.myFont = font;
        // Also sets the renderer's own font so it matches the override from the start.
        super.setFont(font);
    }
    
}
