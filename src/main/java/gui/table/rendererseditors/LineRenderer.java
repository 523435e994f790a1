/*
 * Renders CompactXySettings cells as a 50×20 line swatch on a new JButton, marked with a "+n"
 * count when sub-settings exist and darkened when the row's flag column is false. The two static
 * getLineFormatIcon methods build the swatch and need no table; the first adds the count overlay,
 * the second draws one line config. Each call creates its own image and graphics, so calls share
 * no state.
 */
package gui.table.rendererseditors;

import annotations.enums.PlotLineFormat;

import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXySettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;

import org.jfree.ui.TextAnchor;
import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

import belbefen.TextFormattingUtilities;

import plot.utilities.PlotFormatPainter;

import utilities.gui.GuiUtilityMethods;

/**
 * 
 * 
 * Color and Line Format Renderer for some Profile Plots
 *
 */
public class LineRenderer extends SubstanceDefaultTableCellRenderer{
    
    /**
     * Model column holding each row's Boolean selection flag.
     */
    private int columnWithSelection;
    private final Font font;

    public LineRenderer(int colIndexForCheckbox){
        this.columnWithSelection = colIndexForCheckbox;
        // Font for the count overlay: the renderer's font, bold, 10 points, derived once here.
        font = this.getFont().deriveFont(Font.BOLD, 10f);
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table,Object object, boolean isSelected, boolean hasFocus,int row, int column) {
	Component c = super.getTableCellRendererComponent (table, object, isSelected, hasFocus,row, column);
	
	if (!(object instanceof CompactXySettings)) 
            return c;

        CompactXySettings settings = (CompactXySettings) object; 
	// The model value must be a non-null Boolean, or the unboxing cast throws.
	boolean isCurrentlySelected = (boolean) table.getModel().getValueAt(row, columnWithSelection);

        JButton b = new JButton(getLineFormatIcon(settings, font, isCurrentlySelected));
        b.setToolTipText("Click to adjust settings");

        return b;
    }
    
    /**
     * Drawing order is line, then optional count text, then dimming, so the overlay also darkens
     * the text.
     */
    public static ImageIcon getLineFormatIcon(CompactXySettings settings, Font f, boolean isCurrentlySelected){

        BufferedImage image = new BufferedImage(50,20,BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2 = (Graphics2D) image.getGraphics();
        GuiUtilityMethods.setGraphicsRenderingHints(g2);

        PlotFormatPainter.paintPlotLineFormat(PlotLineFormat.Midpoint, settings.getLineConfig().getLineStroke(), settings.getLineConfig().getLineColor(), g2, image.getWidth(), image.getHeight());
        
        // With 3 sub-settings the label is "+3"; zero or fewer draws no text.
        if(settings.getNumberSubSettings() > 0){
            String txt = "+"+settings.getNumberSubSettings();
            g2.setFont(f);
            g2.setPaint(Color.black);
            // Anchored at the image center, (25, 10) for the 50×20 image.
            TextFormattingUtilities.drawString(txt, g2, image.getWidth()/2f, image.getHeight()/2f, TextAnchor.CENTER);
        }
        if(!isCurrentlySelected){
            // Black at alpha 190 of 255 over the whole image marks an inactive row.
            g2.setPaint(new Color(0,0,0,190));
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        g2.dispose();
        
        return new ImageIcon(image);
    }
    
    
    /**
     * Single line config: same size, line and dimming as above, with no count text.
     */
    public static ImageIcon getLineFormatIcon(CompactXyLineConfig config, boolean isCurrentlySelected){
                
        BufferedImage image = new BufferedImage(50,20,BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2 = (Graphics2D) image.getGraphics();
        GuiUtilityMethods.setGraphicsRenderingHints(g2);

        PlotFormatPainter.paintPlotLineFormat(PlotLineFormat.Midpoint, config.getLineStroke(), config.getLineColor(), g2, image.getWidth(), image.getHeight());
        
        if(!isCurrentlySelected){
            g2.setPaint(new Color(0,0,0,190));
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        g2.dispose();
        
        return new ImageIcon(image);
    }
}
