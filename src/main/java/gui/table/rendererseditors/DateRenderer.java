/*
 * Formats Date cell values as "yyyy-MM-dd HH:mm" text at 9 points through the Substance default
 * renderer; any other value is rendered unchanged at the default size.
 */
package gui.table.rendererseditors;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTable;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/**
 * 
 * Date Cell Renderer that overrides the default Substance font size
 * 
 *
 */
public class DateRenderer extends SubstanceDefaultTableCellRenderer{
    /**
     * One formatter is reused for every cell this renderer draws; SimpleDateFormat keeps internal
     * state, so the instance should not be shared across threads.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public Component getTableCellRendererComponent(JTable table,Object object, boolean isSelected, boolean hasFocus,int row, int column) {
        
        // Non-date values, including null, skip formatting and keep the default font.
        if(!(object instanceof Date))
            return super.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
        
        String text = sdf.format((Date) object);
        Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        
        // The smaller font is applied to the component after the base renderer has configured it.
        c.setFont(c.getFont().deriveFont(9f));
        
        return c;
   }
    
}
