/*
 * Lets the user pick a PlotSegmentFormat from a combo box whose entries are drawn as small charts.
 * For every cell the renderer builds a new TrackStyle from the entry's format, the renderer's line
 * color and this panel's axis-bound, stack and gradient fields. It then asks GuiUtilityMethods for
 * a mini chart sized to the combo's preferred size. setStackTrack, setOptionalColorGradient and
 * setAxisBound store their value and repaint the combo, so the entries are rebuilt with the new
 * look.
 */
package gui.newplot.tables.components;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.Species;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.jfree.chart.ChartPanel;

import plot.settings.TrackStyle;

import utilities.gui.ColorGradient;
import utilities.gui.GuiUtilityMethods;

/**
 * <p>Extends a jpanel and has a label of each segment style with a jcombo box.</p> 
 * The labels have a border, the selected entries have a double border.
 * Axis bound is supported.
 */
@SuppressWarnings({ "serial" })
public class SegmentStyleComboBox extends JPanel {
	
	// Holds the same items, in the same order, as the combo, so a position here is also a combo
	// index.
	PlotSegmentFormat[] formats;
	ComboBoxRenderer renderer;
	JComboBox combo;
	ColorGradient optionalColorGradient;
	boolean stackTrack = false;
	boolean axisBound = false;
	
	public SegmentStyleComboBox(Color lineColor){
		super(new BorderLayout());
		formats = PlotSegmentFormat.getShapes();
		combo = new JComboBox(formats);
		combo.setPreferredSize(new Dimension(200, 26));
		renderer = new ComboBoxRenderer(lineColor);
		combo.setRenderer(renderer);
		combo.setMaximumRowCount(10);
		add(combo, BorderLayout.CENTER);
	}
	
	public void setEnabled(boolean enabled){
		this.combo.setEnabled(enabled);
	}
	
	public JComboBox getCombo(){
		return combo;
	}

	public PlotSegmentFormat getCurrentFormat(){
		return (PlotSegmentFormat)combo.getSelectedItem();
	}
	
	public void setLineColor(Color c) {
		renderer.setColor(c);
	}
	
	// Matches by identity. If the format is not among the shapes, or is null, the loop finds
	// nothing and the selection stays as it was.
	public void setCurrentFormat(PlotSegmentFormat format){
		for (int i=0; i< formats.length; i++){
			if (formats[i]==format) {
				combo.setSelectedIndex(i);
				return;
			}
		}
	}
	
	class ComboBoxRenderer extends JLabel implements ListCellRenderer{

		private PlotSegmentFormat currentFormat;
		private Color currentColor;
		
		public ComboBoxRenderer(Color color) {
			setOpaque(true);
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
			currentColor = color;
		}
		
		public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Every cell takes the combo's own preferred size, 200 by 26.
			this.setPreferredSize(combo.getPreferredSize());
			currentFormat = (PlotSegmentFormat)value;
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}	
			// The tooltip is placed on the list and names the highlighted format; unselected cells
			// leave it unchanged.
			if (isSelected) list.setToolTipText(currentFormat.toString());
			// A new TrackStyle is made on every call, around a LocationSet with empty names and
			// the Other type, so the mini chart has a style carrying this entry's format and the
			// current color.
			TrackStyle t =  new TrackStyle (new LocationSet("", "", LocationType.Other, null, new SequenceSet(Species.OTHER, "", "")), null, currentFormat, false, false, currentColor, null);
			if (axisBound) t.setAxisBound(true);
			// With a gradient set, the style gets a DataSet over its own location set as gradient
			// data, plus the gradient's min, mid and max values and its three colors.
			if (optionalColorGradient != null) {
				t.setOptionalGradientModeDataSet(new DataSet(null, t.getLocationSet(),null, "", ""));
				t.setMinMidMax(optionalColorGradient.getMinMidMax());
				t.setColorsForColorGradient(optionalColorGradient.getMinColor(), optionalColorGradient.getMidColor(), optionalColorGradient.getMaxColor());
			}
			// Stacked previews use a stack value of 2.
			if (stackTrack) t.setStackTrack(2);
			Dimension d = combo.getPreferredSize();
			ChartPanel cp = GuiUtilityMethods.getMiniChart(t, d.width, d.height);
			// Index -1 is the closed combo's display area. It gets a single black line, as does
			// any list entry that is neither selected nor focused. For example, the highlighted
			// entry at index 3 gets the black line with a raised bevel inside it.
			if (index== -1 || (isSelected == false && cellHasFocus== false)) cp.setBorder(new LineBorder (Color.BLACK));
			else cp.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder (BevelBorder.RAISED)));	//double border
			// The list paints the returned ChartPanel for the cell, not this label.
			return cp;
		}

		public void setColor(Color color) {
			currentColor = color;
		}
	}

	public void setStackTrack(boolean enabled) {
		this.stackTrack=enabled;
		combo.repaint();
	}

	public void setOptionalColorGradient(ColorGradient optionalColorGradient) {
		this.optionalColorGradient = optionalColorGradient;
		combo.repaint();
	}

	public void setAxisBound(boolean axisBound) {
		this.axisBound = axisBound;
		combo.repaint();
	}
}
