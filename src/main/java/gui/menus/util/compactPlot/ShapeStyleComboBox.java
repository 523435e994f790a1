/*
 * Wraps a combo box that lists every ShapeType and draws each entry as a sample-shapes image
 * instead of text. The image uses the current three colors. As a TriColorListener, the wrapper
 * replaces those colors in newColors and repaints, and the renderer reads the colors field each
 * time it paints. Because of this, color changes show up in the list without rebuilding the combo.
 */
package gui.menus.util.compactPlot;

import annotations.enums.ShapeType;

import gui.interfaces.TriColorListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jvnet.substance.api.renderers.SubstanceDefaultListCellRenderer;

public class ShapeStyleComboBox extends JPanel implements TriColorListener
{
	private final ShapeType[] shapeTypes = ShapeType.values();
	/**
	 * Holds the min, mid and max colors. newColors replaces it, and ComboShapeRenderer reads it on
	 * every paint.
	 */
	private Color[] colors;
	private final ComboShapeRenderer renderer;
	private final JComboBox combo = new JComboBox(shapeTypes);

	public ShapeStyleComboBox(Color[] minMidMaxColors)
	{
		super(new BorderLayout());
		combo.setPreferredSize(new Dimension(200, 26));
		renderer = new ComboShapeRenderer();
		combo.setRenderer(renderer);
		combo.setMaximumRowCount(10);
		colors = minMidMaxColors;
		add(combo, BorderLayout.CENTER);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		combo.setEnabled(enabled);
	}
	
	public JComboBox getCombo()
	{
		return combo;
	}
	
	public ShapeType getCurrentShape()
	{
		return (ShapeType) combo.getSelectedItem();
	}
	
	/**
	 * Searches linearly for the shape. If no entry matches, for example when shape is null, the
	 * current selection stays unchanged.
	 */
	public void setCurrentShape(ShapeType shape)
	{
		for (int i = 0; i < shapeTypes.length; i++)
		{
			if (shapeTypes[i] == shape)
			{
				combo.setSelectedIndex(i);
				return;
			}
		}
	}
	
	class ComboShapeRenderer extends SubstanceDefaultListCellRenderer
	{
		public ComboShapeRenderer()
		{
			setOpaque(true);
			setHorizontalAlignment(CENTER);
			setVerticalAlignment(CENTER);
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Passes an empty string instead of value, so the superclass sets no text and only the
			// icon set below is shown.
			Component c = super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
			if (!(c instanceof JLabel))
				return new JLabel("???");
			
			JLabel iconLabel = (JLabel) c;
			setPreferredSize(combo.getPreferredSize());
			// Builds fresh draw settings for this entry's shape with fixed sample sizes and the
			// current colors, so each paint creates a new icon.
			PromoterDrawSettings pds = new PromoterDrawSettings((ShapeType) value, 5f, 3d, new double[]{0d,1d,2d}, colors);
			iconLabel.setIcon(PromoterImageMaker.getSampleShapesIcon(pds, new Insets(5, 10, 5, 10), 30, 12f, null, true));		
			return iconLabel;
		}
	}

	@Override
	public void newColors(Color[] colors)
	{
		this.colors = colors;
		combo.repaint();
	}
}
