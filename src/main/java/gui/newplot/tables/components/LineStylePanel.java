/*
 * Shows a preview of one LineStyle in an opaque panel holding a transparent label that does the
 * drawing. The label keeps the LineStyle it was built with and reads its selection, color, stroke
 * and plot style on each paint, so the sample follows that object whenever the label repaints.
 */
package gui.newplot.tables.components;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.JPanel;

import plot.settings.LineStyle;
import plot.utilities.PlotFormatPainter;

/**
 * Just displays a white background with a stroke.
 *
 */

@SuppressWarnings("serial")
public class LineStylePanel extends JPanel {

	private final JLabel label;
	
	public LineStylePanel(LineStyle lineStyle){
		label = new StrokeLabel(lineStyle);
		this.setOpaque(true);
		label.setOpaque(false);
		this.setLayout(new BorderLayout());
		this.add (label, BorderLayout.CENTER);		
	}
	
	/**
	 * Returns the label
	 */
	public JLabel getLabel(){
		return label;
	}
	
	private class StrokeLabel extends JLabel {
		
		private final LineStyle lineStyle;

		private StrokeLabel(LineStyle lineStyle) {
			this.lineStyle = lineStyle;
		}

		public void paint(Graphics g){
			super.paint(g);
			// An unselected style leaves the label blank, since only the normal label paint has
			// run.
			if (lineStyle.isSelected()==false) return;
			Graphics2D g2 = (Graphics2D) g;
			// Bar styles draw a bar sample with the track-style flag off; all other styles draw a
			// plot line from the plot style, stroke and color.
			if (lineStyle.isBarStyle()) PlotFormatPainter.paintBarFormat(lineStyle.getColor(), g2, this.getWidth(), this.getHeight(), false);
			else PlotFormatPainter.paintPlotLineFormat(lineStyle.getPlotStyle(),lineStyle.getStroke(),lineStyle.getColor(), g2,this.getWidth(), this.getHeight());			
		}
	}
}
