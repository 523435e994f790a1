/*
 * Draws a VennResult cell as three coloured horizontal bands whose widths are proportional to the
 * left-only, shared and right-only counts. Each count is printed centred in its band when the band
 * is wide enough and a readable font fits. The renderer takes the theme's colours from the default
 * component and hands painting to an inner label, which sizes itself from its bounds at paint
 * time. A result with all counts zero shows an italic N/A instead. Non-VennResult values fall back
 * to the default rendering.
 */
package gui.table.rendererseditors;

import gui.menus.util.go.VennResult;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.jfree.ui.TextAnchor;
import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

import belbefen.TextFormattingUtilities;

import utilities.gui.ColorStatics;

public class VennRenderer extends SubstanceDefaultTableCellRenderer {
    /**
     * Fill colours for the left-only, middle and right-only bands. Darker shades of each are used
     * for that band's count text.
     */
    private static Color color1 = ColorStatics.LIGHT_BLUE;
    private static Color color2 = ColorStatics.LIGHT_GREEN;
    private static Color color3 = ColorStatics.LIGHT_YELLOW;
    /**
     * Bold 11-point base font that every count label and the N/A text are resized from.
     */
    private final Font defaultFont;
    public VennRenderer(){
        super();
        JLabel lbl = new JLabel();
        defaultFont = lbl.getFont().deriveFont(Font.BOLD, 11f);
    }
    
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column){
        if (!(obj instanceof VennResult)) { 
            return super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);
        }
        VennResult venn = (VennResult)obj;
        // The default component is used only for its selection-aware colours; the placeholder text
        // it receives is never shown.
        Component c = super.getTableCellRendererComponent(table, "x", isSelected, hasFocus, row, column);
        // This w is passed along, but painting measures width from the label's own bounds instead.
        int w = table.getColumnModel().getColumn(column).getWidth();
        int h = table.getRowHeight();
        VennLabel lbl = new VennLabel(venn, w,h);
        
        lbl.setBackground(c.getBackground());
        lbl.setForeground(c.getForeground());
        
        lbl.setHorizontalAlignment(JLabel.RIGHT);
        lbl.setVerticalAlignment(JLabel.CENTER);
        

        return lbl;
    }

    /**
     * An inner, non-static class, so it can reach the outer renderer's defaultFont.
     */
    public class VennLabel extends JLabel{
        private final int h;
        /**
         * Holds the font chosen for the most recent count. The N/A branch declares its own local f
         * instead.
         */
        private Font f = null;
        private final VennResult venn;
        public VennLabel(VennResult venn, int w, int h){
            super("");
            this.venn = venn;
            this.h  = h;
            this.setHorizontalAlignment(JLabel.RIGHT);
        }
        @Override
        public void paint(Graphics g){
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            // A zero-width label draws nothing.
            if (w == 0) { return;}
            // The band widths below divide by this total, so the zero case is handled first.
            int ttl = venn.getNumInLeftOnly() + venn.getNumInMiddle() + venn.getNumInRightOnly();
            if (ttl == 0){
                g2.setColor(getForeground());
                String text = "N/A";
                Font f = defaultFont.deriveFont(Font.ITALIC);
                f = TextFormattingUtilities.resizeFont(text, g2, f, w, h, 10, 6, 0.2f);
                // Text is drawn only when the resized font comes back larger than 6.01 points;
                // otherwise the cell stays blank.
                if (f.getSize2D()> 6.01f){
                    g2.setFont(f);
                    double x = w/2.0;
                    TextFormattingUtilities.drawString(text, g2, (float)x, (float)h/2, TextAnchor.CENTER);
                }
                return;
            }

            // Example: w=10 with counts 1, 2 and 1 gives 2.5 pixels per item, so the widths round
            // to 3, 5 and 3, totalling 11.
            double pixelsPerItem = (double)w/ttl;
            int widthLeft = (int)Math.round(venn.getNumInLeftOnly() * pixelsPerItem);
            int widthMid = (int)Math.round(venn.getNumInMiddle() * pixelsPerItem);
            int widthRight = (int)Math.round(venn.getNumInRightOnly() * pixelsPerItem);
            
            // rounding may overshoot the available width; trim from the right first
            while (widthLeft + widthMid + widthRight > w){
                // Continuing the example, the loop cuts the right band from 3 to 2 so the total is
                // 10. A band is trimmed only after the bands to its right reach zero.
                if (widthRight > 0) { widthRight--;}
                else if (widthMid > 0) { widthMid --;}
                else{
                    widthLeft--;
                }
            }
            
            g2.setColor(color1);
            // Bands are filled left to right with raised 3D edges, each next band starting one
            // pixel past the previous band's width.
            g2.fill3DRect(0, 0, widthLeft, h, true);
            g2.setColor(color2);
            g2.fill3DRect(widthLeft+1, 0, widthMid, h, true);
            g2.setColor(color3);
            g2.fill3DRect(widthLeft+widthMid+1, 0, widthRight, h, true);
            
            // A band narrower than 3 pixels gets no count text.
            int minNumPixels = 3;
            
            if (widthLeft >= minNumPixels){
                g2.setColor(color1.darker().darker());
                
                String text = NumberFormat.getInstance().format(venn.getNumInLeftOnly());
                // The font is fitted to this band's width and the row height, starting from the
                // 11-point default.
                f = TextFormattingUtilities.resizeFont(text, g2, defaultFont, widthLeft, h, 11, 6, 0.2f);
                if (f.getSize2D()>6.01f){
                    g2.setFont(f);
                    double x = widthLeft/2.0;
                    TextFormattingUtilities.drawString(text, g2, (float)x, (float)h/2, TextAnchor.CENTER);
                }
            }
            
            if (widthMid >= minNumPixels){
                g2.setColor(color2.darker().darker());
                String text = NumberFormat.getInstance().format(venn.getNumInMiddle());
                f =  TextFormattingUtilities.resizeFont(text, g2, defaultFont, widthMid, h, 11, 6, 0.2f);
                if (f.getSize2D()>6.01f){
                    g2.setFont(f);
                    // The middle count is centred on its band, offset by the width of the left
                    // band.
                    double x = widthLeft + widthMid/2.0;
                    TextFormattingUtilities.drawString(text, g2, (float)x, (float)h/2, TextAnchor.CENTER);
                }
            }
            
            if (widthRight >= minNumPixels){
                g2.setColor(color3.darker().darker());
                String text = NumberFormat.getInstance().format(venn.getNumInRightOnly());
                f =  TextFormattingUtilities.resizeFont(text, g2, defaultFont, widthRight, h, 11, 6, 0.2f);
                if (f.getSize2D()> 6.01f){
                    g2.setFont(f);
                    double x = widthLeft + widthMid + widthRight/2.0;
                    TextFormattingUtilities.drawString(text, g2, (float)x, (float)h/2, TextAnchor.CENTER);
                }
            }
            // The label's own painting runs last, after the bands and counts.
            super.paint(g); 
        }
    }
    

}
