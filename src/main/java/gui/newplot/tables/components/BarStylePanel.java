package gui.newplot.tables.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import plot.utilities.PlotFormatPainter;

/*
 * A class to show a stacked or unstacked bar format.
 */

@SuppressWarnings("serial")
public class BarStylePanel extends JPanel {
	
	private Color currentColor = Color.black;
	private final BarLabel label;
	private final boolean isTrackStyle;
	
	public BarStylePanel(Color color, boolean isTrackStyle){
		this.currentColor = color;
		this.isTrackStyle = isTrackStyle;
		this.setLayout(new BorderLayout());
		label = new BarLabel();
		label.setBackground(Color.WHITE);
		label.setOpaque(true);
		label.setBorder(new LineBorder(Color.DARK_GRAY, 1));
		label.setPreferredSize(new Dimension(200, 26));
		this.add(label, BorderLayout.CENTER);
	}

	/**
	 * Sets background color to indicate whether enabled or not
	 * @param enabled
	 */
	public void setEnabled(boolean enabled){
		// Only the label background changes; the panel's own enabled flag is left as it was.
		if (enabled == false) label.setBackground(Color.LIGHT_GRAY);
		else label.setBackground(Color.WHITE);
	}
	
	/**
	 * To set the color at any time
	 */
	public void setColor (Color c){
		// No repaint is triggered here, so the new colour appears on the label's next paint.
		currentColor = c;
	}
	
	/**
	 * An inner class, so each paint reads the panel's current colour and track flag.
	 */
	class BarLabel extends JLabel{
		public void paint(Graphics g){
			// The plain label (white or grey background, grey border) is drawn first and the bar
			// format on top.
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			//I can paint track line  or plot line because is a bar format
			PlotFormatPainter.paintBarFormat (currentColor,g2,this.getWidth(), this.getHeight(), isTrackStyle);
		}	
	}
}
