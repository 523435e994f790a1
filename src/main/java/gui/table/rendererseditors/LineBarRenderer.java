/*
 * Paints a PromoterDataSettings cell as a 50×20 swatch, either a bar or a midpoint line in the
 * settings' color and stroke, and returns it as the icon of a new JButton. Whether the row is
 * active is read from the model at the column given to the constructor, and inactive rows are
 * darkened. Other values fall back to the default Substance rendering.
 */
package gui.table.rendererseditors;

import annotations.enums.PlotLineFormat;

import gui.menus.util.compactPlot.PromoterDataSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

import plot.utilities.PlotFormatPainter;

import utilities.gui.GuiUtilityMethods;

/**
 * 
 * 
 * Color and Line Format Renderer for some Promoter Motif Plots
 *
 */
public class LineBarRenderer extends SubstanceDefaultTableCellRenderer{
    /**
     * Index into the table model, not the view, because it is passed to table.getModel().
     */
    private int columnWithSelection;
    public LineBarRenderer(int colIndexForCheckbox){
        this.columnWithSelection = colIndexForCheckbox;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table,Object object, boolean isSelected, boolean hasFocus,int row, int column) {
        Component c = super.getTableCellRendererComponent (table, object, isSelected, hasFocus,row, column);
        
        if (!(object instanceof PromoterDataSettings))
            return c;

	// The model value must be a non-null Boolean; the cast unboxes it, so null throws.
	boolean isCurrentlySelected = (boolean) table.getModel().getValueAt(row, columnWithSelection);
        PromoterDataSettings pds = (PromoterDataSettings) object;
        
        // The ABGR type starts fully transparent, so only the painted pixels show on the button.
        BufferedImage image = new BufferedImage(50,20,BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2 = (Graphics2D) image.getGraphics();
        GuiUtilityMethods.setGraphicsRenderingHints(g2);
        
        if(pds.isBarStyle())
            PlotFormatPainter.paintBarFormat(pds.getColor(), g2, image.getWidth(), image.getHeight(), false);
        else
            PlotFormatPainter.paintPlotLineFormat(PlotLineFormat.Midpoint, pds.getStroke(), pds.getColor(), g2, image.getWidth(), image.getHeight());

        if(!isCurrentlySelected){
            // Black at alpha 190 of 255, about 75% opaque, dims the whole swatch.
            g2.setPaint(new Color(0,0,0,190));
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        g2.dispose();
        
        ImageIcon icon = new ImageIcon(image);
        
        // A new button is built on each paint; the table shows a renderer component's tooltip on
        // hover, so the hint text appears there.
        JButton b = new JButton(icon);
        b.setToolTipText("Click to adjust settings");
        return b;
    }
}
