/*
 * Paints a motif track sample over the whole panel from a track color and an axis-bound flag. Both
 * setters store the new value and repaint, and paint passes the panel's insets and size to
 * PlotFormatPainter after the normal panel paint.
 */
package gui.newplot.tables.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import plot.utilities.PlotFormatPainter;

/**
 * A motif style JPanel.
 *
 */
public class MotifStyleLabel extends JPanel{
	
	private Color currentTrackColor;
	private boolean isAxisBound;
	
	public MotifStyleLabel (Color trackColor, boolean axisBound){
		super(new BorderLayout());
		this.currentTrackColor = trackColor;
		this.isAxisBound = axisBound;
	}
	
	public void setAxisBound(boolean isAxisBound) {
		// Repaints only when the flag actually changes, so setting the same value again costs
		// nothing.
		if (this.isAxisBound != isAxisBound) {
			this.isAxisBound = isAxisBound;
			this.repaint();
		}
	}

	public void setCurrentTrackColor(Color currentTrackColor) {
		this.currentTrackColor = currentTrackColor;
		this.repaint();
	}

	public Color getCurrentTrackColor() {
		return currentTrackColor;
	}

	public boolean isAxisBound() {
		return isAxisBound;
	}
	
	public void paint(Graphics g){
		super.paint(g);
		Graphics2D g2 = (Graphics2D) g;
		PlotFormatPainter.paintMotifTrackFormat (currentTrackColor, isAxisBound, g2, this.getInsets(), this.getWidth(), this.getHeight());
	}

}
