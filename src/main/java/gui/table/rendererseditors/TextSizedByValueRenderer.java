/*
 * Renders Double cells with a bold font whose size grows with the value. Column 1 becomes a
 * spinner, columns 3 and 4 are scaled, and other columns use the plain bold font. Scaling clamps
 * the value into a per-index range and maps it linearly onto a font-size range.
 */
package gui.table.rendererseditors;

import gui.menus.components.commonelements.JToolTippedSpinner;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/**
 *
 * this displays a larger font for larger values
 */
public class TextSizedByValueRenderer extends SubstanceDefaultTableCellRenderer{
    
    /**
     * Index 0 holds the scaling limits for column 4 and index 1 those for column 3. Both scale
     * from 12 to 18 points, over values 0..15 and 0..8.
     */
    float[] minFont = new float[]{12, 12};
    float[] maxFont = new float[]{18, 18};
    double[] fontRange = new double[]{maxFont[0] - minFont[0], maxFont[1]-minFont[1]};
    double[] lowVal = new double[]{0,0};
    double[] highVal = new double[]{15, 8};
    double[] valRange = new double[]{highVal[0]-lowVal[0], highVal[1]-lowVal[1]};
    Font basicFont;
    Font lodCutoffFont;
    
    public TextSizedByValueRenderer(){
        JLabel lbl = new JLabel();
        basicFont = lbl.getFont().deriveFont(Font.BOLD);
        // 18-point bold font, used only for the column 1 spinner.
        lodCutoffFont = basicFont.deriveFont(18f);
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object text, boolean isSelected, boolean hasFocus, int row, int column){
       
        // Non-Double values, including null, short-circuit before the default renderer runs.
        if (!(text instanceof Double)){
            return new JLabel("NOT A DOUBLE");
        }
        Component c = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        Double val = (Double)text;
        if (column == 1){
            // SpinnerNumberModel throws IllegalArgumentException if the value lies outside
            // -5.0..20.0, so column 1 values must stay within that range.
            JSpinner s = new JToolTippedSpinner(new SpinnerNumberModel(val.doubleValue(), -5.0, 20.0, 0.1));
            s.setFont(lodCutoffFont);
            return s;
        }
        // Guards the cast below in case the theme's default component is not a label.
        if (!(c instanceof JLabel)) { return new JLabel("ERROR!");}

        JLabel label = (JLabel)c;
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setVerticalAlignment(JLabel.CENTER);
        if (column == 4){
            label.setFont(getFont(val, 0));
        }else if (column == 3){
            label.setFont(getFont(val, 1));
        }else{
            label.setFont(basicFont);
        }
        label.setText(text.toString());
        return label;
    }
    
    /**
     * Scales the font size linearly with the clamped value.
     * @param i either 0 or 1
     */
    private Font getFont(double val, int i){
        // Clamping keeps the size inside minFont..maxFont, so a column 4 value of 20 is treated as
        // 15.
        val = Math.max(lowVal[i], Math.min(highVal[i], val));
        // Example for index 0: a value of 7.5 gives 12 + (7.5/15)*6 = 15 points. For index 1, a
        // value of 4 gives 12 + (4/8)*6 = 15.
        float size = minFont[i] +(float)( ((val - lowVal[i])/valRange[i])*fontRange[i]);
        return basicFont.deriveFont(size);
    }

    
}
