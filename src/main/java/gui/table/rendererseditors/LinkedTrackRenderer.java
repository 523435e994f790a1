/*
 * Renders a text cell as a left-aligned label with a 15-pixel right margin and marks rows whose
 * TrackStyle in model column 2 shares an order value with a neighbouring row. The label reads the
 * model while painting: it compares its row's order with the rows above and below and draws a
 * translucent red bracket in the margin. A row linked on both sides gets a full vertical line; the
 * first and last rows of a group get a shorter line with a horizontal tick at the group edge.
 */
package gui.table.rendererseditors;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

import plot.settings.TrackStyle;

/**
 * 
 * Table Cell Renderer for Tracks that are linked.
 * 
 *
 */
@SuppressWarnings("serial")
public class LinkedTrackRenderer extends SubstanceDefaultTableCellRenderer{

        /**
         * Queried while the label paints; the row index from the table is used on it directly.
         */
        AbstractTableModel model;

        
        public LinkedTrackRenderer(AbstractTableModel sorter){
            this.model = sorter;
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table,Object text, boolean isSelected, boolean hasFocus,int row, int column) {
            // The base renderer gets an empty string because it only supplies the row colors; the
            // text goes on the new label.
            Component c = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            
            LabelWithLink label = new LabelWithLink(row);
            // The cell value must be a String or null, or the cast throws.
            label.setText((String)text);
            // The 15-pixel right inset leaves room for the link line drawn 5 pixels past the inset
            // edge.
            label.setBorder(new EmptyBorder(0, 0, 0, 15));
            label.setHorizontalAlignment(SwingConstants.LEFT);
            JPanel labelHolder = new JPanel(new BorderLayout());
            labelHolder.add(label,BorderLayout.CENTER);
            
            labelHolder.setBackground(c.getBackground());
            labelHolder.setForeground(c.getForeground());  
       
            return labelHolder;
       }
        
        
        public class LabelWithLink extends JLabel{
            /**
             * Row captured when rendering; paint uses it to look up the neighbouring rows.
             */
            int row;
            public LabelWithLink(int row){
                super();
                this.row = row;
            }
            @Override
            public void paint(Graphics g){
                super.paint(g);
                
                Graphics2D g2 = (Graphics2D) g;
                //check if row above and/or below have the same alignment.
                int order = ((TrackStyle)model.getValueAt(row, 2)).getOrder();
                // Order is unboxed to an int above, so the TrackStyle in column 2 of this row must
                // have a non-null order.
                int numRows = model.getRowCount();

                boolean sameOrderAsAbove;
                if(row == 0){
                    sameOrderAsAbove = false;
                }else{
                    // Compared by intValue, so equal orders match numerically rather than by
                    // Integer identity.
                    sameOrderAsAbove = ((TrackStyle)model.getValueAt(row-1, 2)).getOrder().intValue() == order;
                }
                
                // When the next row's order is null, a diagnostic line is printed and painting
                // continues.
                if(row != numRows-1 && ((TrackStyle)model.getValueAt(row+1, 2)).getOrder() == null)
                    System.out.println("ERROR -- ROWS: "+numRows+", ROW: "+row);

                boolean sameOrderAsBelow;
                if(row == numRows-1){
                    sameOrderAsBelow = false;
                }else{
                    sameOrderAsBelow = ((TrackStyle)model.getValueAt(row+1, 2)).getOrder().intValue() == order;
                }
                
                // if not, return. if so, paint line:
                if(!sameOrderAsAbove&& !sameOrderAsBelow)
                    return;
                
                g2.setStroke(new BasicStroke(4));
                g2.setColor(new Color(200,0,0,100));
                
                Insets insets = this.getInsets();
                // One eighth of the label height; a 24-pixel label gives 3.
                int verticalEdgeOffset = this.getHeight()/8;
                if(sameOrderAsAbove && sameOrderAsBelow){
                    // x sits 5 pixels into the right margin; with width 200 and right inset 15 the
                    // line is at x = 190.
                    g.drawLine(this.getWidth()-insets.right+5, 0, this.getWidth()-insets.right+5, this.getHeight());

                }else if(sameOrderAsAbove && ! sameOrderAsBelow){
                    g.drawLine(this.getWidth()-insets.right+5, 0, this.getWidth()-insets.right+5, this.getHeight()-verticalEdgeOffset);
                    
                    // The tick starts 4 pixels, the stroke width, right of the vertical line and
                    // runs to the label's right edge.
                    g.drawLine(this.getWidth()-insets.right+5+4, this.getHeight()-verticalEdgeOffset, this.getWidth(), this.getHeight()-verticalEdgeOffset);

                }else if(!sameOrderAsAbove && sameOrderAsBelow){
                    g.drawLine(this.getWidth()-insets.right+5, verticalEdgeOffset, this.getWidth()-insets.right+5, this.getHeight());  

                    g.drawLine(this.getWidth()-insets.right+5+4, verticalEdgeOffset, this.getWidth(), verticalEdgeOffset);
                }

            }
        }
    }
