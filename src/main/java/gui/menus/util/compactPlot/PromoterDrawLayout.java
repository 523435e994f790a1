/*
 * Holds the pixel sizes, colours, strokes and fonts that the drawing code in this package reads
 * directly through package-private fields. clone() gives a copy with its own Insets objects,
 * because Insets are mutable, while colours, strokes and fonts are shared with the copy.
 */
package gui.menus.util.compactPlot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Stroke;

/**Very simple class to hold layout info for drawing PromoterDraw images.  Sizes are in pixels.*/
public class PromoterDrawLayout implements Cloneable{

	int heightForShapesAndName = 20;
	int heightForData = 70;
	int heightForHashMarks = 3;
	int heightForNumbers = 20;
	/**
	 * Only the top and bottom values are used.
	 */
	Insets insetsSectionOnlyTBused = new Insets(3, 0, 3, 0); //only top and bottom are used for sections
	int numPixelsForName = 40;
	int numPixelsBetweenNameAndLine = 5;
	int numPixelsForLine = 650;
	int numPixelsForConnectorArc = 15;
	Insets insetsTLBR = new Insets(8, 25,8,8);
	Insets insetsLegendTB = new Insets(20,25,8,8);

	Color lineColor = Color.black;
	Color hashColor = Color.black;
	Color gradColor1 = new Color(230,230,230);
	/**
	 * Alpha 0 makes this end of the gradient fully transparent.
	 */
	Color gradColor2 = new Color(255,255,255, 0);
	Color gradBorderColor1 = Color.DARK_GRAY;
	Color gradBorderColor2 = new Color(255,255,255, 0);
	Color geneTextColor = Color.black;
	Color posTextColor = Color.black;
	Color posLineColor = new Color(215,215,215);
	Color legendTextColor = Color.black;
	Color legendValueTextColor = Color.LIGHT_GRAY;

	Stroke lineStroke = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	Stroke hashStroke = new BasicStroke(1);
	/**
	 * The dash array has an odd length, so the pattern runs 3 on, 1 off, 2 on, then 3 off, 1 on, 2
	 * off before it repeats.
	 */
	Stroke posStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0f, new float[]{3, 1, 2}, 0f);
	Stroke shapeStroke = new BasicStroke(1);

	float minNameFontSize = 6;
	float maxNameFontSize = 14;
	Font defaultNameFont = new Font("SansSerif",  Font.BOLD, (int)maxNameFontSize);

	float minNumFontSize = 6;
	float maxNumFontSize = 14;
	Font defaultNumFont = new Font("SansSerif",  Font.BOLD, (int)maxNumFontSize);
	
	float minLegendFontSize = 6;
	float maxLegendFontSize = 14;
	Font defaultLegendFont = new Font("SansSerif",  Font.BOLD, (int)maxLegendFontSize);

	int hashMarkMajorInterval = 100;
	int hashMarkMinorInterval = 50;
	int strandOffset = 4;	//measured in pixels
	int preferredArcSize = 15;

	boolean hasData = true;
	boolean showDataAxis = true;
	
	/**
	 * Insets are not included. With data the height is the larger of 70 and 20, which is 70;
	 * without data it is 20.
	 */
	public int getSectionHeightMinusInsets(){
		if (hasData) return Math.max(heightForData, heightForShapesAndName);
		else return heightForShapesAndName;
	}
	/**
	 * Because the class implements Cloneable, super.clone() does not throw here; the catch block
	 * returns this object itself.
	 */
	public PromoterDrawLayout clone(){
		try {
			PromoterDrawLayout clone = (PromoterDrawLayout) super.clone();
			clone.insetsSectionOnlyTBused = (Insets)insetsSectionOnlyTBused.clone();
			clone.insetsTLBR = (Insets)insetsTLBR.clone();
			clone.insetsLegendTB = (Insets)insetsLegendTB.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return this;
	}


}
