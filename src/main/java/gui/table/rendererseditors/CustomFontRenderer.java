/*
 * Draws cells with the Substance default renderer, then swaps in a font fixed at construction and
 * can center the text. All constructors chain into the four-argument one, which derives the font
 * once from the renderer's own font. Values implementing ToolTipped also set the label's tooltip.
 */
package gui.table.rendererseditors;

import annotations.interfaces.ToolTipped;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/* 
 * renders text table entries in a custom font size overriding the substance theme settings
 */
public class CustomFontRenderer extends SubstanceDefaultTableCellRenderer {

    private final Font myFont;
    private final boolean center;
    
    public CustomFontRenderer(){
        // Default is 24 points, plain and centered.
        this(24, false, false, true);
    }

    public CustomFontRenderer(boolean bold, boolean italics, boolean center){
        // NaN means "keep the inherited size"; the next constructor tests it with Float.isNaN,
        // because NaN never equals itself.
        this(Float.NaN, bold, italics, center);
    }
    
    public CustomFontRenderer(float size, boolean bold, boolean italics, boolean center){
        Font f = this.getFont();
        
        if(!Float.isNaN(size))
            f = f.deriveFont(size);
        
        if(bold)
            f = f.deriveFont(Font.BOLD);
        
        if(italics)
            f = f.deriveFont(f.getStyle() | Font.ITALIC);

        this.center = center;
        myFont = f;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,  Object text, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        
        // Only JLabel results are restyled; any other component is returned unchanged.
        if(c instanceof JLabel){
            JLabel lbl = (JLabel) c;
            lbl.setFont(myFont);
            if(center){
                lbl.setHorizontalAlignment(SwingConstants.CENTER);
                lbl.setVerticalAlignment(SwingConstants.CENTER);
            }
            if(text instanceof ToolTipped){
                lbl.setToolTipText(((ToolTipped) text).getToolTip());
            }
        }
        return c;
   }
    
}
