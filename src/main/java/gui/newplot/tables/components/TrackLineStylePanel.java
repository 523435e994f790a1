package gui.newplot.tables.components;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import plot.utilities.PlotFormatPainter;

/**
 * A jpanel to show a track line drawn in the current color.
 */
@SuppressWarnings("serial")
public class TrackLineStylePanel extends JPanel {
	
	private Color currentColor = Color.black;
	private final TrackLineLabel label;
	
	public TrackLineStylePanel(Color color){
		this.currentColor = color;
		this.setLayout(new BorderLayout());
		label = new TrackLineLabel();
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
		currentColor = c;
		// Repaints so the new colour shows at once.
		repaint();
	}
	
	class TrackLineLabel extends JLabel{
		public void paint(Graphics g){
			// The background and grey border are drawn first, then the track line over them.
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			// The preview always uses a width-3 stroke, created on each paint.
			PlotFormatPainter.paintTrackLineFormat (new BasicStroke(3),currentColor, g2,this.getWidth(), this.getHeight());
			
		}	
	}
	
}
