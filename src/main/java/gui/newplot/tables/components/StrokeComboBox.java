/*
 * Lets the user pick one of the BasicStrokes from PlotStrokeFormats in a combo box whose entries
 * are painted as line samples. One renderer label is reused for every cell.
 * getListCellRendererComponent records the entry's stroke and sets the colors, and the list then
 * paints the label. paint draws the stroke in the current color, as a track line when
 * paintAsTrackStyle is set and otherwise as a midpoint plot line.
 */
package gui.newplot.tables.components;

import annotations.enums.PlotLineFormat;
import annotations.enums.PlotStrokeFormats;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import plot.utilities.PlotFormatPainter;

/**
 * <p>Extends a jpanel and has a label of each stroke format with a jcombo box.</p> 
 * Strokes can be set via <code>setCurrentStroke</code>.  The selected stroke is returned
 * via <code>getCurrentStroke</code> 
 */
@SuppressWarnings({ "serial" })
public class StrokeComboBox extends JPanel {
	
	private final ComboBoxRenderer renderer;
	private final JComboBox combo;
	// Same items in the same order as the combo, so setCurrentStroke can turn a match here into a
	// combo index.
	private final BasicStroke[] strokes;
	boolean paintAsTrackStyle = false;
	
	public StrokeComboBox(Color lineColor){
		super(new BorderLayout());
		strokes = PlotStrokeFormats.getValues();
		combo = new JComboBox(strokes);
		renderer = new ComboBoxRenderer(lineColor);
		combo.setRenderer(renderer);
		combo.setMaximumRowCount(10);
		combo.setPreferredSize(new Dimension(200, 26));
		add(combo, BorderLayout.CENTER);
	}
	
	public void setEnabled(boolean enabled){
		this.combo.setEnabled(enabled);
	}
	
	public BasicStroke getCurrentStroke(){ return (BasicStroke)combo.getSelectedItem();}
	
	public void setLineColor(Color c) {
		renderer.setColor(c);
	}
	
	/**
	 * Sets currently selected
	 */
	public void setCurrentStroke(Stroke format){
		// BasicStroke.equals compares width, cap, join, miter limit and dash settings, so an equal
		// stroke built elsewhere still matches. With no match the selection is left as it was.
		for (int i=0; i< strokes.length; i++){
			if (strokes[i].equals(format)) {
				combo.setSelectedIndex(i);
				return;
			}
		}
	}

	
	public boolean isPaintAsTrackStyle() {
		return paintAsTrackStyle;
	}

	// Nothing is repainted here, so the change shows the next time the cells are painted.
	public void setPaintAsTrackStyle(boolean paintAsTrackStyle) {
		this.paintAsTrackStyle = paintAsTrackStyle;
	}

	class ComboBoxRenderer extends JLabel implements ListCellRenderer{

		private BasicStroke currentStroke;
		private Color currentColor;
		
		public ComboBoxRenderer(Color color) {
			setOpaque(true);
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
			// Cells are 150 by 20 whatever size the combo is.
			this.setPreferredSize(new Dimension(150,20));
			currentColor = color;
		}
		
		public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Stored so that paint, which the list calls after this returns, draws this entry's
			// stroke.
			currentStroke = (BasicStroke)value;
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}	
			// Returns the shared label itself, which the list paints once for each cell in turn.
			return this;
		}

		public void setColor(Color color) {
			currentColor = color;
		}
		
		public void paint(Graphics g){
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			if (paintAsTrackStyle) PlotFormatPainter.paintTrackLineFormat (currentStroke,currentColor, g2, this.getWidth(), this.getHeight());
			else PlotFormatPainter.paintPlotLineFormat (PlotLineFormat.Midpoint,currentStroke,currentColor,g2,this.getWidth(), this.getHeight());
		}
	}
}
