/*
 * Renders a table cell holding a PromoterDrawSettings value as a button carrying a sample-shapes
 * icon. The icon is drawn selected or unselected according to a Boolean read from another column
 * of the same model row. Any other cell value keeps the default Substance rendering.
 */
package gui.table.rendererseditors;

import gui.menus.util.compactPlot.PromoterDrawSettings;
import gui.menus.util.compactPlot.PromoterImageMaker;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

public class ShapeStyleRenderer extends SubstanceDefaultTableCellRenderer {

    /**
     * Model column holding the Boolean that decides whether the sample icon is drawn in its
     * selected form.
     */
    private int columnWithSelection;
    
    public ShapeStyleRenderer(int colIndexForCheckbox){
        this.columnWithSelection = colIndexForCheckbox;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column){
        Component c = super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
        if (!(object instanceof PromoterDrawSettings)){return c;}
        // The flag is read from the model with the view row index as given, and the value there
        // must be a non-null Boolean because the cast unboxes it.
        boolean isCurrentlySelected = (Boolean)(table.getModel().getValueAt(row, columnWithSelection));
        PromoterDrawSettings pds = (PromoterDrawSettings)object;
        ImageIcon icon = PromoterImageMaker.getSampleShapesIcon(pds, new Insets(2,2,2,2), 3, 5.0f, null, isCurrentlySelected);
        // A new button is built on every call, and the default component c is dropped in this
        // case.
        return new JButton(icon);
    }
    
}
