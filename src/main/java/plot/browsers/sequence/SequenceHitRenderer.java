/*
 * Cell renderer for the Integer cells of the hit table. It reads the row's Start and End model
 * columns to pick a colour, formats the value with locale grouping, and shrinks the font for large
 * coordinates.
 */
package plot.browsers.sequence;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

public class SequenceHitRenderer extends SubstanceDefaultTableCellRenderer {

  private Color plusColor = new Color(100, 0, 0);
  private Color minusColor = Color.BLUE;

  public SequenceHitRenderer() {
    setHorizontalAlignment(SwingConstants.LEFT);
    setVerticalAlignment(SwingConstants.CENTER);

  }


  @Override
  public Component getTableCellRendererComponent(JTable table, Object text,
      boolean isSelected, boolean hasFocus, int row, int column) {
    // Columns 1 and 2 are read straight from the model at the given row, so they must hold Integer
    // values or the casts fail.
    int start = (Integer) table.getModel().getValueAt(row, 1);
    int end = (Integer) table.getModel().getValueAt(row, 2);

    Color color = start > end ? minusColor : plusColor;

    Component c = super.getTableCellRendererComponent(table, text, isSelected,
        hasFocus, row, column);

    if (c instanceof JLabel) {
      JLabel lbl = (JLabel) c;
      lbl.setForeground(color);
      lbl.setText(NumberFormat.getInstance().format(text));
      // Coordinates above 1,000,000 get 9pt so grouped digits such as 1,234,567 fit; smaller ones
      // use 10pt.
      if (Math.max(start, end) > 1000000) {
        lbl.setFont(this.getFont().deriveFont(9f));
      } else {
        lbl.setFont(this.getFont().deriveFont(10f));
      }
    }
    return this;
  }


}
