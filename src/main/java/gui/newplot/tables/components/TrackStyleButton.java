/*
 * A button that, once given a TrackStyle, paints that style's segment format, stroke, color,
 * axis-bound flag and optional gradient over its normal button look.
 */
package gui.newplot.tables.components;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

import plot.settings.TrackStyle;
import plot.utilities.PlotFormatPainter;

/*
 * To draw track styles in buttons
 */

public class TrackStyleButton extends JButton{
	
	private TrackStyle ts;

	public void setTrackStyle(TrackStyle ts) {
		this.ts = ts;
	}

	public void paint(Graphics g){
		super.paint(g);
		// Until a non-null style is set, only the plain button is drawn.
		if (ts == null) return;
		Graphics2D g2 = (Graphics2D) g;
		PlotFormatPainter.paintPlotSegmentFormat (ts.getSegmentFormat(), ts.getStroke(), ts.getColor(), ts.isAxisBound(), ts.getOptionalEditOrColorModeGradient(), g2, this.getWidth(), this.getHeight());
	}
	public TrackStyle getTrackStyle() {
		return ts;
	}
	
}
