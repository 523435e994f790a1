/*
 * Converts a cell value to text, then returns a new TextResizeLabel that picks a font size between
 * a minimum and a maximum to fit the painted width and the table's row height. Locations use their
 * detailed string and numbers the locale's grouped format; empty text can be replaced by
 * configurable blank text in its own font. Resizing happens when the label paints, cached against
 * the last clip bounds, so it reruns only when the painted area or the icon changes.
 */
package gui.table.rendererseditors;

import annotations.interfaces.ToolTipped;
import annotations.location.Location;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

import belbefen.TextFormattingUtilities;

/**
 * 
 *  Text renderer that resizes the font to fit the cell. 
 * 
 * 
 */
public class ResizableTextRenderer extends SubstanceDefaultTableCellRenderer{
    /**
     * Size bounds in points passed to the resize routine; the no-argument constructor uses 6 to
     * 11.
     */
    private final float minSize;
    private final float maxSize;
    
    Font basicFont;
    private String blankText = null;
    private Font blankFont = null;
    private boolean centerBlank = true;
    
    public ResizableTextRenderer(){
        this(6f,11f);
    }
    
    public ResizableTextRenderer(float minSize, float maxSize){
        JLabel lbl = new JLabel();
        this.minSize = minSize;
        this.maxSize = maxSize;
        // The starting font comes from a plain JLabel and is capped at maxSize; a 12-point default
        // becomes 11.
        basicFont = lbl.getFont();
        if(basicFont.getSize2D() > maxSize)
            basicFont = basicFont.deriveFont(maxSize);
    }
    
    /**
     * Blank text applies only to cells whose text is empty; the italic font is derived from
     * basicFont at call time.
     */
    public void setBlankText(String txt, boolean italic, boolean center){
        blankText = txt;
        centerBlank = center;
        blankFont = italic ? basicFont.deriveFont(Font.ITALIC) : basicFont;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
        
        String text;
        
        // obj must be non-null, since the final branch calls toString on it.
        if(obj instanceof Location)
            text = ((Location) obj).toDetailedString();
        else if(obj instanceof Number)
            text = NumberFormat.getInstance().format((Number)obj);
        else
            text = obj.toString();
        
        // The converted text is passed only so the base renderer sets the row colors; its
        // component is not returned.
        Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        // The table's single row height is the height limit for every cell.
        int h = table.getRowHeight();
        
        Font f = basicFont;
        boolean center = false;
        
        float maxFontSize = maxSize;
        if(text.isEmpty() && blankText != null){
            text = blankText;
            f = blankFont;
            center = centerBlank;
            // Blank text is capped one point lower; with the defaults, at 10 instead of 11.
            maxFontSize = maxFontSize-1f;  
        }
        
        TextResizeLabel lbl = new TextResizeLabel(text, h, f , minSize, maxFontSize);
        lbl.setBackground(c.getBackground());
        lbl.setForeground(c.getForeground());
        
        if(center)
            lbl.setHorizontalAlignment(SwingConstants.CENTER);
        else
            lbl.setHorizontalAlignment(SwingConstants.LEFT);
        lbl.setVerticalAlignment(SwingConstants.CENTER);

        // The tooltip comes from the original value, not from the converted or blank text.
        if(obj instanceof ToolTipped){
            lbl.setToolTipText(((ToolTipped) obj).getToolTip());
        }
        return lbl;
    }
    
    /**
     * Fits its font to the space it is painted in: width comes from the clip at paint time, height
     * is fixed at construction.
     */
    public class TextResizeLabel extends JLabel{
        private final int h;
        private final Font defaultFont;
        private Font f = null;
        private Rectangle2D lastBounds = null;
        private final float minSize;
        private final float maxSize;
        
        public TextResizeLabel(String txt, int h, Font defaultFont, float minSize, float maxSize){
            super(txt);
            this.h = h;
            this.defaultFont = defaultFont;
            this.minSize = minSize;
            this.maxSize = maxSize;
        }
        

        @Override
        public void setIcon(Icon icon){
            // The same icon keeps the cached size; a different icon changes the width left for
            // text, so the cache is cleared.
            if(icon == getIcon())
                return;
            
            this.lastBounds = null;
            super.setIcon(icon);
        }
        
        
        @Override
        public void paint(Graphics g){
            Graphics2D g2 = (Graphics2D) g;
            
           // Repaints of the same clip reuse the computed font without measuring again.
           if(lastBounds == null || ! g2.getClipBounds().equals(lastBounds)){
                int w = g2.getClipBounds().width; 
                Icon icon = this.getIcon();
                // The icon width and gap are subtracted; a 120-pixel clip with a 16-pixel icon and
                // 4-pixel gap leaves 100 for text.
                if(icon != null)
                    w -= icon.getIconWidth()+this.getIconTextGap();

                lastBounds = g2.getClipBounds();
                
                f = TextFormattingUtilities.resizeFont(this.getText(), g2, defaultFont, w, h, maxSize, minSize, .2F);
                // might exceed height if f = font at min size. 
                setFont(f); 
            }
            // The font was set before this call, so the current paint already uses the fitted
            // size.
            super.paint(g);
        }
        
    }
    
}
