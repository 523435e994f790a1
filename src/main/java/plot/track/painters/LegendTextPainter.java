package plot.track.painters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import plot.track.utilities.LegendText;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

import settings.StaticSettings;

/** This class keeps track of the text that will be used for the legend, calculates the font size, and draws it.
 * 
 * It assumes rows whose midpoint on the Y axis is offset evenly by a constant amount.
 */
public class LegendTextPainter extends AbstractXYAnnotation {
	//set defaults for back ground shading
	private boolean drawBackground  = true;
	private static Paint boxHeavyShadeFill = new GradientPaint(4.0f, 2.0f, new Color(230, 230, 230, 230),
			60.0f, 45.0f, new Color(240, 240, 240, 230), true);
	
	private static Paint boxFill = new GradientPaint(4.0f, 2.0f, new Color(230, 230, 230, 90),
			30.0f, 15.0f, new Color(240, 240, 240, 90), true);
	private static Paint boxBorder = new Color(175, 175, 175, 155);

	//the font sizes are calculated per textbox, by stepping
	//through a list of font sizes and calculating the box width possibilities
	//for the text. The final font will be selected based on the row height
	//and nearest possible font size in the width list.
	private static float minProjFontSize = 5f;
	private static int projFontOffset = 6;
	private static final int textOffsetInUnits = 5; //in terms of the x axis, not pixels
	private static Font defaultFont = new Font("SansSerif",  Font.BOLD, 14);
	private static Font headerFont = new Font("SansSerif",  Font.BOLD | Font.ITALIC, 12);
	private final String trackHeader = "Track Axis";
	private final String lineHeader = "Primary Axis";
	//these 2 track two separate row numbers that turn into a separator box when drawn
	private int[] separatorRowIndices = null;
	
	private final double yOffset;
	private final double rowHeight;
	private final double sampleStart;
	private final double sampleStop;
	private Double rowHeightOverride = null;

	//a map from a LegendText object to the calculated float array of possible pixel widths for the text
	//of that LegendText object.
	private final Map<LegendText,float[]> text2width = new HashMap<LegendText,float[]>();
	List<LegendText> lines = new ArrayList<LegendText>();
	List<AbstractXYAnnotation> otherLegendElements = new ArrayList<AbstractXYAnnotation>();
	
	boolean needsResort = false;

	boolean isVisible = true;

	/** Builds a Class that will draw the legend text, sorted before drawing.
	 * @param yOffset
	 * @param rowHeight
	 * @param sampleStart
	 * @param sampleStop
	 */
	public LegendTextPainter(double yOffset, double rowHeight, double sampleStart, double sampleStop){
		this.yOffset = yOffset;
		this.rowHeight = rowHeight;
		this.sampleStart = sampleStart;
		this.sampleStop = sampleStop;
	}
	
	public void setRowHeightOverride(boolean override, double height){
		// Cached text widths are dropped, so each text is measured again on the next draw.
		text2width.clear();
		if (!override) {
			rowHeightOverride = null;
		}else{
			rowHeightOverride = height;
		}
	}
	
	public synchronized void addText(LegendText text){
		lines.add(text);
		needsResort = true;
	}
	
	
	
	public synchronized void addAnnotation(AbstractXYAnnotation anno){	otherLegendElements.add(anno); needsResort = true; }
	public synchronized void clearAnnotations(){otherLegendElements.clear();needsResort = true;}
	
	@Override
	public synchronized void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis,
			ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {

		// An empty list has to return here because the next steps read the last line.
		if (!isVisible || lines.isEmpty()){return;}

		//always use the stable legend lines axis
		rangeAxis = plot.getRangeAxis(StaticSettings.STABLE_LEGEND_LINES_INDEX);
		
		if (needsResort) { 
			Collections.sort(lines); 
			needsResort = false;
			
			//record at most 2 missing row numbers indicating where we might need to draw boxes
			int[] missing = {-1, -1};  int expected = 1;
			int index;
			for (LegendText lt: lines){
				if (lt.getRowNumber() != expected){
					index = (missing[0] == -1) ? 0 : 1;
					missing[index] = expected;
					expected++;
				}
				expected++;
			}
			// Separator boxes are drawn only when two gaps were found. One gap or none clears
			// them.
			if (missing[1] != -1) {separatorRowIndices = missing; }
			else {separatorRowIndices = null;}
		}
		// The gap scan and maxRowNumber both read the rows in sorted order, so LegendText ordering
		// must follow row number.
		int maxRowNumber = lines.get(lines.size()-1).getRowNumber();
		double currentHeight = (rowHeightOverride != null)? rowHeightOverride.doubleValue() : rowHeight;
		YPixelFetcher yFetch = new YPixelFetcher(dataArea, rangeAxis);
		XPixelFetcher xFetch = new XPixelFetcher(dataArea, domainAxis);
		//calculate the size of the fonts and the boxes
		double pixelsPerUnit = yFetch.getPixelsPerUnit();
		// A sixth of the row is inset top and bottom, so the text band is two thirds of a row. For
		// example, a height of 3 at 10 pixels per unit gives a 20 pixel band.
		double rowInset = currentHeight/6.0;
		double rowHeightInPixels = pixelsPerUnit * ( currentHeight - 2.0 * rowInset );
		
		// The text starts a fixed 5 axis units right of sampleStop, so the gap in pixels scales
		// with zoom.
		double textStartXinPixels = xFetch.getXpixelAtCoordinate(sampleStop+textOffsetInUnits);
		// Text gets at least 50 pixels of width, even when the text start is near or past x = 450.
		double maxTextWidthInPixels = Math.max(50, xFetch.getXpixelAtCoordinate(450) - textStartXinPixels);
		
		//pre-calculate the box outline
		double yTop = -(rowHeightInPixels/2) + yFetch.getPixelAsDouble(yOffset);
		double yBot = (rowHeightInPixels/2) + yFetch.getPixelAsDouble(yOffset - (maxRowNumber-1)*currentHeight);
		
		boolean hasEntities = (info != null && info.getOwner().getEntityCollection() != null);

		//figure out what font size we want to draw each text in
		float[] fontSizes = new float[lines.size()];
		double actualMaxTextWidthInPixels = 0;
		int textIndex = 0;
		float fontSize;
		float maxFontSizeForHeight = (float)(rowHeightInPixels*1.6);
		for (LegendText text: lines){			
			float[] widths;
			//calculate the font widths one based on each text block
			if (!text2width.containsKey(text)){
				widths = new float[10];
				for (int i = 0; i < 10; i++){
					Font f = defaultFont.deriveFont((float)(i+projFontOffset));
					FontMetrics fm = g2.getFontMetrics(f);
					Rectangle2D b = fm.getStringBounds(text.getJoinedText(), g2);
					widths[i] = (float)b.getWidth();
				}
			}else{
				widths = text2width.get(text);
			}

			//select a font size that is within the max width
			fontSize = minProjFontSize;
			// Slot i holds the text width at size i+6, covering sizes 6 to 15. The largest fitting
			// size wins and is pushed toward the next size in proportion to the spare width. If
			// widths[4]=80, widths[5]=90 and the max is 85, the size is 10 + 5/10 = 10.5. If even
			// size 6 does not fit, the font stays at 5.
			for (int i = widths.length-1; i >= 0; i--){
				if (widths[i] < maxTextWidthInPixels){
					fontSize = (i + projFontOffset);
					//interpolate between this size and the next larger one
					if (i < widths.length-1){
						double widthDiff = widths[i+1] - widths[i];
						double pixelDiff = maxTextWidthInPixels - widths[i];
						fontSize = (float)(fontSize + (pixelDiff/widthDiff));
					}
					break;
				}
			}
			//constrain the font to the row height
			fontSize = Math.min(fontSize, maxFontSizeForHeight);
			fontSizes[textIndex] = fontSize;
			
			Font f = defaultFont.deriveFont(fontSize);
			FontMetrics fm = g2.getFontMetrics(f);
			Rectangle2D b = fm.getStringBounds(text.getJoinedText(), g2);
			if (b.getWidth() > actualMaxTextWidthInPixels){actualMaxTextWidthInPixels = b.getWidth();}
			textIndex++;
		}
		
		if (drawBackground){
			GeneralPath area = new GeneralPath();
			int border = 4;
			double yBoxTop = yTop - border;
			double yBoxBot = yBot + border;
			double yBoxR = textStartXinPixels + actualMaxTextWidthInPixels + border;
		
			double yBoxL = xFetch.getXpixelAtCoordinate(sampleStart) -border;
					
			area.moveTo(yBoxL, yBoxBot);
			area.lineTo(yBoxL, yBoxTop);
			area.lineTo(yBoxR, yBoxTop);
			area.lineTo(yBoxR, yBoxBot);
			area.closePath();
			
			// A heavier, more opaque fill is used while a row height override is set.
			if (rowHeightOverride != null) {
				g2.setPaint(boxHeavyShadeFill);
			}else{
				g2.setPaint(boxFill);
			}
			g2.fill(area);
			g2.setPaint(boxBorder);
			g2.setStroke(new BasicStroke(1));
			g2.draw(area);
		}
		
		/**Draw a box for our 2 column headers if there are 2 types of tracks on the chart*/
		if (separatorRowIndices != null){
			double yMidInPixels1 = yFetch.getPixelAsDouble(yOffset - (separatorRowIndices[0] -1)*currentHeight);
			double yMidInPixels2 = yFetch.getPixelAsDouble(yOffset - (separatorRowIndices[1] -1)*currentHeight);
			double height = rowHeightInPixels/2;
			
			int border = 4;
			double yBoxTop1 = yMidInPixels1-height;
			double yBoxBot1 = yMidInPixels1+height;
			double yBoxTop2 = yMidInPixels2-height;
			double yBoxBot2 = yMidInPixels2+height;
			double yBoxR = textStartXinPixels + actualMaxTextWidthInPixels + border;
		
			double yBoxL = xFetch.getXpixelAtCoordinate(sampleStart) -border;
			double w,h;
			// The header text is fitted into the full box width and three quarters of one row band
			// plus the 8 pixel border.
			w=yBoxR-yBoxL; h = yBoxBot1-yBoxTop1+2*border;
					
			GeneralPath area1 = new GeneralPath();
			area1.moveTo(yBoxL, yBoxBot1);
			area1.lineTo(yBoxL, yBoxTop1);
			area1.lineTo(yBoxR, yBoxTop1);
			area1.lineTo(yBoxR, yBoxBot1);
			area1.closePath();
			
			GeneralPath area2 = new GeneralPath();
			area2.moveTo(yBoxL, yBoxBot2);
			area2.lineTo(yBoxL, yBoxTop2);
			area2.lineTo(yBoxR, yBoxTop2);
			area2.lineTo(yBoxR, yBoxBot2);
			area2.closePath();
			
			g2.setPaint(boxBorder);
			g2.fill(area1); g2.fill(area2);
			g2.setStroke(new BasicStroke(1)); 
			g2.draw(area1); g2.draw(area2);
			
			Font f1 = headerFont.deriveFont(maxFontSizeForHeight);
			f1 = TextFormattingUtilities.resizeFont(lineHeader, g2, f1, w, h*.75, f1.getSize2D(), 4, .2f); 
			g2.setFont(f1); 
			g2.setColor(Color.WHITE);
			
			// Both headers are centred horizontally in the box and vertically on their separator
			// row.
			float xMin1 = (float)(yBoxL+yBoxR)/2f;
			float yMin1 = (float)(yMidInPixels1);
			TextFormattingUtilities.drawString(lineHeader, g2, xMin1, yMin1, TextAnchor.CENTER);
			TextFormattingUtilities.drawString(trackHeader, g2, xMin1,  (float)(yMidInPixels2), TextAnchor.CENTER);
		}
		

		/**Draw each text and register its hotspot*/
		textIndex = 0;
		for (LegendText text: lines){
			double textYmidInPixels = yFetch.getPixelAsDouble(yOffset - (text.getRowNumber()-1)*currentHeight);
			// fontSizes is indexed in the same sorted order as the sizing loop, so both loops must
			// walk lines identically.
			Font font = defaultFont.deriveFont(fontSizes[textIndex]);
			g2.setFont(font);
			float x = (float)textStartXinPixels;
			float y = (float)textYmidInPixels;
			g2.setColor(text.getColor());
			TextFormattingUtilities.drawString(text.getJoinedText(), g2,x, y, TextAnchor.CENTER_LEFT);
			//calculate the bounds using this method from TextFormattingUtilities.
			Shape hotspot = TextFormattingUtilities.calculateStringBounds(text.getJoinedText(), g2, x, y, TextAnchor.CENTER_LEFT);
			textIndex++;
			// The hotspot is the drawn text's bounds, so tooltips follow the chosen font size.
			if (hasEntities) { super.addEntity(info, hotspot, rendererIndex, text.getTooltip(), text.getUrl()); }
		}
			
		for (AbstractXYAnnotation anno: otherLegendElements)
			anno.draw(g2, plot, dataArea, domainAxis, rangeAxis, rendererIndex, info);
	}

	public boolean isVisible() {
		return isVisible;
	}
	
	public void setVisible(boolean isVisible){
		this.isVisible = isVisible;
	}
}
