/*
 * Shows a TrackStyle sample in a label, with an optional check box on the west side. The label
 * reads the style on every paint and draws the segment sample only while the style is selected.
 * The check box carries the action command CHECK and is reached through getCheckBox so callers can
 * attach listeners. updated, from UpdateListener, forwards to updateDisplay.
 */
package gui.newplot.tables.components;

import gui.interfaces.UpdateListener;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import plot.settings.TrackStyle;
import plot.utilities.PlotFormatPainter;

/**
 * An object to display plot segments in a JPanel.  An optional check box sits to the left.
 *
 */
@SuppressWarnings("serial")
public class TrackStylePanel extends JPanel implements UpdateListener{

	private final JLabel label;
	private final JCheckBox checkBox;

	public TrackStylePanel(TrackStyle trackStyle, boolean showCheckBox){
		label = new SegmentLabel(trackStyle);
		checkBox = new JCheckBox();
		// The check box takes the style's selection once, at construction; this class does not
		// sync it again afterwards.
		checkBox.setSelected(trackStyle.isSelected());
		checkBox.setActionCommand("CHECK");
		this.setOpaque(true);
		checkBox.setOpaque(false);
		label.setOpaque(false);
		this.setLayout(new BorderLayout());
		// Without showCheckBox the box is still created and getCheckBox still returns it, but it
		// is not added to the panel.
		if (showCheckBox) this.add(checkBox, BorderLayout.WEST);
		this.add (label, BorderLayout.CENTER);		
	}
	
	/**
	 * Currently does nothing.
	 */
	private void updateDisplay() {}

	
	/**
	 * Returns the check box
	 */
	public JCheckBox getCheckBox(){
		return checkBox;
	}
	
	/**
	 * Returns the label
	 */
	public JLabel getLabel(){
		return label;
	}
	
	private class SegmentLabel extends JLabel{
		
		private final TrackStyle style;
		private SegmentLabel (TrackStyle style){ this.style = style;}
		
		public void paint(Graphics g){
			super.paint(g);
			Graphics2D g2 = (Graphics2D) g;
			// Reads every value from the style at paint time, so a repaint shows its current
			// settings.
			if (style.isSelected()) PlotFormatPainter.paintPlotSegmentFormat (style.getSegmentFormat(), style.getStroke(), style.getColor(), style.isAxisBound(), style.getOptionalEditOrColorModeGradient(), g2, this.getWidth(), this.getHeight());
		}
	}
	
	public void updated(Object o) {
		updateDisplay();
	}
}
