/*
 * Renders promoter scan results as stacked horizontal rows, each with a baseline aligned so every
 * promoter's end sits at the right, motif match shapes offset above or below it by strand,
 * optional bar and line tracks from data sets and tiled sets, and a gradient name box, with a
 * shared distance scale underneath and an optional legend below. The public drawImage and drawPDF
 * both route into one private drawImage, which draws the distance labels, then each row through
 * drawSection, then arcs joining rows whose locations overlap. Every horizontal position goes
 * through the getXPixel family, which maps distance from a promoter's end onto the line width
 * using the longest promoter. Vertical data positions go through getYPixelDouble, which clamps to
 * each track's data range. A CancelRequester, when set, is polled between steps, so drawing can
 * stop partway and leave a partial image.
 */
package gui.menus.util.compactPlot;

import annotations.DataSet;
import annotations.TiledSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.PlotLineFormat;
import annotations.enums.ShapeType;
import annotations.location.Location;
import annotations.motifs.MotifMatchLocation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;
import io.flatfiles.tiled.TiledBlock;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.apache.commons.math.util.MathUtils;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import plot.utilities.PlotFormatPainter;

import utilities.MathStatics;
import utilities.gui.GuiUtilityMethods;

/**
 * Draws a series of promoters with locations of matches.  Can also overlay bar and/or line data.
 */
public class PromoterImageMaker {

	 /**
	  * One row per result, drawn top to bottom in list order; the list is kept as given, not
	  * copied, and its size fixes the image height.
	  */
	 private final List<PromoterScanResult> scanResults;
	 /**
	  * Shape and color settings per motif; each entry also adds one legend row, and a match whose
	  * motif has no entry is not drawn.
	  */
	 private final Map<ScorableSeq, PromoterDrawSettings> motif2draw;
	 /**
	  * Longest location length among the results, computed once in the constructor; it is the
	  * denominator of every x mapping, so a row of this length fills the whole line width and
	  * shorter rows occupy only its right part.
	  */
	 private final int maxPromoterLength;
	 private final PromoterDrawLayout layout;
	 /**
	  * Data sets to overlay, with their bar or line settings; each key adds one legend entry.
	  */
	 private final Map<DataSet, PromoterDataSettings> ds2settings;
	 /**
	  * Tiled sets to overlay, with their bar or line settings; each key adds one legend entry.
	  */
	 private final Map<TiledSet, PromoterDataSettings> ts2settings;
	 /**
	  * Base width passed to each settings object's getStroke, for both line tracks and line
	  * samples in the legend.
	  */
	 private final float strokeWidth=2f;
	 
	 /**
	  * Optional; while null, cancelRequested always returns false.
	  */
	 private CancelRequester cancelRequester=null;
	
	/**
	 * Stores the list and maps by reference and derives maxPromoterLength immediately, so the
	 * results must be complete before construction; later changes to the list would change the row
	 * count but not the horizontal scale.
	 */
	public PromoterImageMaker(List<PromoterScanResult> scanResults, Map<ScorableSeq,PromoterDrawSettings> motif2draw, Map<DataSet,PromoterDataSettings> ds2settings, Map<TiledSet,PromoterDataSettings> ts2settings, PromoterDrawLayout layout) {
		this.scanResults=scanResults;
		this.motif2draw=motif2draw;
		this.ds2settings=ds2settings;
		this.ts2settings=ts2settings;
		this.layout=layout;
		this.maxPromoterLength=getMaxPromoterLength();
	}
	
	public void setCancelRequester(CancelRequester cr) {
		this.cancelRequester=cr;
	}
	
	/**
	 * Writes one PDF page sized to the rows plus the legend, drawing through iText's Graphics2D
	 * onto a template that is then placed at the page origin. The legend uses the same Graphics2D,
	 * shifted down by the row area height and shifted back afterward. Raster rendering hints are
	 * not applied on this path; instead the name box is clipped (see drawNameAndGradient).
	 */
	public void drawPDF(ProgressReporter optionalProgressReport, File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		int w = getImageWidth();
		int hImage = getImageHeight();
		int hLegend = getLegendHeight();
		int h = hImage+hLegend;

        Rectangle rect = new Rectangle(w, h);
        Document document = new Document(rect);
		
        PdfWriter writer;
		try {
			// A DocumentException is rethrown as an IOException carrying only its message.
			writer = PdfWriter.getInstance(document, out);
		} catch (DocumentException e) {
			throw new IOException("PDF error: "+e.getMessage());
		}
		writer.setDefaultColorspace(PdfName.COLORSPACE,PdfName.DEFAULTRGB);
		document.open();
		DefaultFontMapper mapper = new DefaultFontMapper();

		// Registers the system font directories with iText so the DefaultFontMapper can resolve
		// the AWT fonts used while drawing.
		FontFactory.registerDirectories();

		PdfContentByte cb = writer.getDirectContent();
        PdfTemplate tp = cb.createTemplate(w, h);
        // The template and its Graphics2D both span the full page, so drawing coordinates are the
        // same as in the raster version.
        Graphics2D g2 = tp.createGraphics(w, h, mapper);
        tp.setWidth(w);
        tp.setHeight(h);
        
        
        drawImage(optionalProgressReport, g2, true);
        if (hLegend>0) {
        	g2.translate(0, hImage);
        	drawLegend(g2);
        	g2.translate(0, -hImage);
        }

        //Add the template at specified x/y
        cb.addTemplate(tp, 0f, 0f);
        // Disposing the Graphics2D completes the template's content, so it has to happen before
        // the document is closed.
        g2.dispose();
        document.close();
	}
	
	/**
	 * Draws the rows into an ARGB image; when any legend entries exist, the legend is drawn into
	 * its own image of the same width and the two are stacked into a new image, otherwise the row
	 * image is returned as is. Progress goes to the reporter only when it is not null.
	 */
	public BufferedImage drawImage(ProgressReporter optionalProgressReport) {
		BufferedImage image = new BufferedImage(getImageWidth(), getImageHeight(), BufferedImage.TYPE_4BYTE_ABGR );
		Graphics2D g2 = image.createGraphics();
		setGraphicsRenderingHints(g2);
		
		drawImage(optionalProgressReport, g2, false);
		
		g2.dispose();

		if (getLegendHeight()>0) {
			BufferedImage legendImage = new BufferedImage(getImageWidth(), getLegendHeight(), BufferedImage.TYPE_4BYTE_ABGR );
			Graphics2D g2legend = legendImage.createGraphics();
			setGraphicsRenderingHints(g2legend);
			drawLegend(g2legend);
			g2legend.dispose();
			
			// Joined height is row height plus legend height; both widths come from getImageWidth,
			// so the max keeps that width.
			BufferedImage joinedImage = new BufferedImage(Math.max(image.getWidth(), legendImage.getWidth()), image.getHeight()+legendImage.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2join = joinedImage.createGraphics();
			setGraphicsRenderingHints(g2join);
			
			g2join.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
			g2join.drawImage(legendImage, 0, image.getHeight(), image.getWidth(), legendImage.getHeight(), null);
			
			g2join.dispose();
			return joinedImage;
		}
		
        return image;
	}
	
	/**
	 * Shared by both outputs; isForPDF only changes clipping in the name box.
	 */
	private void drawImage(ProgressReporter optionalProgressReport, Graphics2D g2, boolean isForPDF) {
		boolean prog = optionalProgressReport!=null;
		
		// Progress is the percent of rows started: with 4 rows the reporter sees 0, 25, 50 and 75.
		// An empty list gives an infinite increment, but the loop then never runs.
		double increment = 100/(double)scanResults.size();
		
		// Distance labels and their vertical guide lines go first so that rows paint over the
		// guides.
		drawDistanceText(g2);

        int psrNum = 0;
        int height = getSectionHeight();
		for (PromoterScanResult psr: scanResults) {
			if (cancelRequested()) {
				return;
			}
			if (prog) {
				int progressVal = (int)(increment * psrNum);
				optionalProgressReport.setProgress("Drawing: "+psr.getName(), progressVal);
			}
			// Row i starts at the top inset plus i section heights; connectOverlappingLocations
			// recomputes the same offsets.
			drawSection(g2, psr, layout.insetsTLBR.top+psrNum * height, isForPDF);
			psrNum++;
		}
		
		if (cancelRequested()) {
			return;
		}
		// Connector arcs come last, once every row has been drawn.
		connectOverlappingLocations(g2);
	}
	
	/**
	 * Joins two rows whose locations lie on the same sequence object and overlap (strand ignored)
	 * with the right half of an ellipse between their baselines. The ellipse's left edge is one
	 * arc width left of xMid, so the visible half runs from xMid to the right inset, inside the
	 * column reserved for connectors.
	 */
	private void connectOverlappingLocations(Graphics2D g2) {
		g2.setColor(layout.lineColor);
		g2.setStroke(layout.lineStroke);

		int xMid = getImageWidth() - layout.insetsTLBR.right - layout.numPixelsForConnectorArc;
		int xLeft = xMid-layout.numPixelsForConnectorArc;
		int xWidth = layout.numPixelsForConnectorArc * 2;
		int psrNum = 0;
        int height = getSectionHeight();
		for (PromoterScanResult psr: scanResults) {
			if (cancelRequested()) {
				return;
			}

			int yOffset1 = layout.insetsTLBR.top+psrNum * height;
			int yLinePixel1 = getYLinePixel(yOffset1);
			
			Location loc = psr.getLocation();
			for (int psrNum2=psrNum+1; psrNum2<scanResults.size(); psrNum2++) {
				PromoterScanResult psr2 = scanResults.get(psrNum2);
				// Sequences are compared by reference, so two locations only qualify when they
				// share one sequence object.
				if (loc.getSequence()==psr2.getLocation().getSequence() && Location.containsAnyOverlapIgnoreStrandAndSequence(loc, psr2.getLocation())) {
					int yOffset2 = layout.insetsTLBR.top+psrNum2 * height;
					int yLinePixel2 = getYLinePixel(yOffset2);

					// Angles 270 through 180 degrees give the right half. Rows are laid out top to
					// bottom, so the later row's baseline is lower; with top inset 10, section
					// height 60, section top inset 0 and inner height 40, rows 0 and 2 have
					// baselines 30 and 150 and the arc is 121 pixels tall.
					g2.drawArc(xLeft, Math.min(yLinePixel1, yLinePixel2), xWidth, yLinePixel2-yLinePixel1+1, 270, 180);
					psrNum2++;
				}
			}
			psrNum++;
		}
	}
	
	private boolean cancelRequested() {
		return cancelRequester!=null && cancelRequester.isCancelRequested();
	}
	
	/**
	 * Returns 0 for an empty result list.
	 */
	private int getMaxPromoterLength() {
		int l =0;
		for (PromoterScanResult psr: scanResults) {
			l = Math.max(l, psr.getLocation().getLength());
		}
		return l;
	}
	
	/**
	 * Full height of one row: the row's own top and bottom insets plus the inner height in which
	 * data and shapes are centered.
	 */
	private int getSectionHeight() {
		return layout.insetsSectionOnlyTBused.top + layout.insetsSectionOnlyTBused.bottom + layout.getSectionHeightMinusInsets();
	}
	
	/**
	 * Sum of the horizontal bands: left inset, the line, the gap, the name width counted twice,
	 * the connector arc column and the right inset. The name box later fills from just right of
	 * the line up to the arc column.
	 */
	public int getImageWidth() {
		return layout.numPixelsForName + layout.numPixelsForLine + layout.numPixelsBetweenNameAndLine + layout.numPixelsForName + layout.numPixelsForConnectorArc + layout.insetsTLBR.left + layout.insetsTLBR.right;
	}
	/**
	 * Row area only: outer insets, the distance label band and one section per result; the legend
	 * height is added separately.
	 */
	public int getImageHeight() {
        return layout.insetsTLBR.top+layout.insetsTLBR.bottom + layout.heightForNumbers + scanResults.size() * getSectionHeight();
	}
	/**
	 * Zero when there are no motifs, data sets or tiled sets; otherwise one fixed-height row per
	 * entry plus the legend's own insets.
	 */
	public int getLegendHeight() {
		if (!hasLegend()) {
			return 0;
		}
		return getLegendHeightPerResult() * getNumberLegendEntries() + layout.insetsLegendTB.top + layout.insetsLegendTB.bottom;
	}
	private boolean hasLegend() {
		return getNumberLegendEntries()>0;
	}
	private int getNumberLegendEntries() {
		return motif2draw.size() + ds2settings.size() + ts2settings.size();
	}
	
	/**
	 * Each legend row is at least 25 pixels, or 2.4 shape widths if larger; a shape half size of 8
	 * gives width 16 and a row of round(38.4) = 38.
	 */
	private int getLegendHeightPerResult() {
		return Math.max(25, (int)Math.round(2.4 * getMaxShapeWidth()));
	}
	/**
	 * Widest shape across all motifs (twice the half size); 0 when there are no motifs.
	 */
	private float getMaxShapeWidth() {
		float maxShapeSize = 0f;
		for (PromoterDrawSettings pds: motif2draw.values()) {
			maxShapeSize = Math.max(maxShapeSize, pds.getShapeHalfSize() * 2f);
		}
		return maxShapeSize;
	}
	

	

	/**
	 * Draws one row at yOffset in a fixed layer order: tiled-set bars, data-set bars, tiled-set
	 * lines, data-set lines, then the baseline with hash marks, the motif shapes and finally the
	 * name box. Sets are sorted so the layering is the same in every row and matches the legend
	 * order. A failure while fetching or drawing any data track is logged and the remaining tracks
	 * are skipped, but the baseline, shapes and name are still drawn.
	 */
	private void drawSection(Graphics2D g2, PromoterScanResult result, int yOffset, boolean isForPDF) {
		try {
			List<DataSet> sortedDS = new ArrayList<DataSet>(ds2settings.keySet());
			Collections.sort(sortedDS);
			List<TiledSet> sortedTS = new ArrayList<TiledSet>(ts2settings.keySet());
			Collections.sort(sortedTS);
			
			for (TiledSet ts: sortedTS) {
				if (ts2settings.get(ts).isBarStyle()) {
					// Single-base tiles go through the per-pixel path batcher, which merges many
					// one-base values into a few filled polygons; wider tiles are drawn as one
					// rectangle each.
					if (ts.getPrimarySpan()==1) {
						drawTiledSetAsBarUsingPath(g2, ts, ts2settings.get(ts), result.getLocation(), yOffset);
					} else {
						drawTiledSetAsBar(g2, ts, ts2settings.get(ts), result.getLocation(), yOffset);
					}
					if (cancelRequested()) {
						return;
					}
				}
			}
			for (DataSet ds: sortedDS) {
				if (ds2settings.get(ds).isBarStyle()) {
					drawDataSetAsBar(g2, ds, ds2settings.get(ds), result.getLocation(), yOffset);
					if (cancelRequested()) {
						return;
					}
				}
			}
			for (TiledSet ts: sortedTS) {
				if (ts2settings.get(ts).isLineStyle()) {
					drawTiledSetAsLine(g2, ts, ts2settings.get(ts), result.getLocation(), yOffset);
					if (cancelRequested()) {
						return;
					}
				}
			}
			for (DataSet ds: sortedDS) {
				if (ds2settings.get(ds).isLineStyle()) {
					drawDataSetAsLine(g2, ds, ds2settings.get(ds), result.getLocation(), yOffset);
					if (cancelRequested()) {
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger("log").log(Level.SEVERE, "PromoterImageMaker line/bar error", e);
		}
		
        int length = result.getLocation().getLength();
        drawLineAndHash(g2, length, yOffset);
        if (cancelRequested()) {
			return;
		}
        drawShapes(g2, result, yOffset);
        if (cancelRequested()) {
			return;
		}
        drawNameAndGradient(g2, length, yOffset, result.getName(), isForPDF);
	}
	

	/**
	 * Fills a rounded gradient box to the right of the line, places repeated caret marks inside
	 * it, and writes the name left-aligned and vertically centered in the largest font that fits
	 * within the configured bounds. When the data tracks are taller than the shape band, the box
	 * moves down by half the difference so it stays centered on the row.
	 */
	private void drawNameAndGradient(Graphics2D g2, int length, int yOffset, String name, boolean isForPDF) {
        //Adjust height and width of drawn name/gradient
        ///////////////////////////
		int yTop = yOffset+layout.insetsSectionOnlyTBused.top;
		if (layout.hasData && layout.heightForData>layout.heightForShapesAndName) {
			// Example: data height 60 and shape-and-name height 20 put the box 20 pixels below the
			// row's top inset.
			yTop += Math.round((layout.heightForData - layout.heightForShapesAndName)/2.0);
		}
        int yBot = yTop+layout.heightForShapesAndName-1;
		float yMid = (yTop + yBot)/2f;
		
		int height = yBot - yTop + 1;


		int caretYInset = 3;
        // Carets get 3 pixels of margin top and bottom. For a 20-pixel box: caret height 14,
        // thickness max(2, 14/3) = 4, width round(10.5) = 11. Boxes 10 pixels tall or less get no
        // carets.
        int caretHeight = height - caretYInset - caretYInset;
        int caretThickness = Math.max(2, caretHeight/3);
        int caretWidth = (int)Math.round(caretHeight* 0.75);
		Shape caretShape = null;
        if (caretHeight>4) {
        	// Six-point chevron pointing right: outer tip at (caretWidth, middle), inner notch at
        	// (caretWidth minus thickness, middle), with the arms ending between x 0 and the
        	// thickness along the top and bottom edges.
        	int[] xCaret = new int[] {0,caretThickness,caretWidth,caretThickness,0,caretWidth-caretThickness};
        	int[] yCaret = new int[] {caretHeight,caretHeight,caretHeight/2,0,0,caretHeight/2};
        	caretShape = new Polygon(xCaret, yCaret, 6);
        }



		int xGradientLeft = layout.insetsTLBR.left+layout.numPixelsForLine+1;
		int xGradientRight = getImageWidth()-layout.insetsTLBR.right-layout.numPixelsForConnectorArc-1;
		int xGradientWidth  = xGradientRight - xGradientLeft + 1;
		// The gradient reaches its second color 85 percent of the way across and stays solid from
		// there.
		int xGradientColorStop = xGradientLeft + (int)(0.85 * (double)xGradientWidth) - 1;
		if (isForPDF) {
			// For PDF only, drawing is clipped to the box's horizontal span, narrowed by 5 pixels
			// on the right but never below 5 wide, with 2 pixels of vertical slack; the clip is
			// cleared after the border so the carets and text are not affected.
			g2.setClip(new java.awt.Rectangle(xGradientLeft, yTop-2, Math.max(5, xGradientWidth-5), height+4));
		}
		// Corner arc is capped at half the box height so the corners never exceed a semicircle.
		int arc = Math.min(layout.preferredArcSize, height/2);
		GradientPaint gradient = new GradientPaint(xGradientLeft, yTop, layout.gradColor1, xGradientColorStop, yTop, layout.gradColor2);
		g2.setPaint(gradient);
		g2.fillRoundRect(xGradientLeft, yTop, xGradientWidth, height, arc, arc );
		
		GradientPaint gradientBorder = new GradientPaint(xGradientLeft, yTop, layout.gradBorderColor1, xGradientColorStop, yTop, layout.gradBorderColor2);
		g2.setPaint(gradientBorder);
		g2.drawRoundRect(xGradientLeft, yTop, xGradientWidth, height, arc, arc );
		if (isForPDF) {
			g2.setClip(null);
		}
		
		if (caretShape!=null) {
			int caretX = xGradientLeft + 5;
			// Carets repeat every two caret widths starting 5 pixels in and stop once the next one
			// would come within 5 pixels of the right end; they use the first gradient color at
			// full opacity.
			int caretMax = xGradientRight - 5 - caretWidth;
			g2.setPaint(GuiUtilityMethods.changeOpacity(layout.gradColor1, 255));
			while (caretX<caretMax) {
				g2.translate(caretX, yTop+caretYInset);
				g2.fill(caretShape);
				g2.translate(-caretX, -(yTop+caretYInset));
				caretX += caretWidth*2;
			}
		}

        
        int xTextLeft = xGradientLeft + layout.numPixelsBetweenNameAndLine;
        int xTextRight = xGradientRight;
        
        int xTextWidth = xTextRight-xTextLeft+1;
		// Fits the name into the text width and the box height minus 2, between the layout's
		// minimum and maximum name font sizes.
		Font f = TextFormattingUtilities.resizeFont(name, g2, layout.defaultNameFont, xTextWidth, height-2, layout.maxNameFontSize, layout.minNameFontSize, 0.1f);
		g2.setFont(f);
        g2.setPaint(layout.geneTextColor);
        TextFormattingUtilities.drawString(name, g2, xTextLeft, yMid, TextAnchor.CENTER_LEFT);
	}
	
	/**
	 * Fetches the tiled block overlapping the promoter, trims it to the promoter's coordinates and
	 * loads positions and values; BarTiledBatcher then reduces these to one extreme y per pixel
	 * column. Each run of consecutive filled columns becomes one closed polygon standing on the
	 * baseline; positive values are filled first, then negative ones, in the same color. A null
	 * block draws nothing.
	 */
	private void drawTiledSetAsBarUsingPath(Graphics2D g2,  TiledSet ts, PromoterDataSettings pds, Location promoter, int yOffset) throws Exception {
		int yLinePixel = getYLinePixel(yOffset);

		TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(ts, ts.getPrimarySpan(), promoter);
		if (block==null) {
			return;
		}
		// The returned count sizes the arrays that loadArrays fills.
		int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(promoter.getMin(), promoter.getMax());
		int[] xVals = new int[numValues];
		double[] dblData = new double[numValues];
		block.loadArrays(xVals, dblData);

		BarTiledBatcher batcher = new BarTiledBatcher(promoter, xVals, dblData, pds.getDataRange(), yLinePixel, ts.getPrimarySpan());
		
		int minXPixel = batcher.getMinXPixel();
		GeneralPath currentPath = null;  //use this so it is guaranteed closed after fill
		
		Double[] yPixels = batcher.getMaxYPixels();
		for (int i=0; i<yPixels.length; i++) {
			if (yPixels[i]!=null) {
				// A run opens on the baseline at its first column, so the polygon's bottom edge
				// lies on the line.
				if (currentPath==null) {
					currentPath = new GeneralPath();
					currentPath.moveTo(minXPixel+i, yLinePixel);
				}
				currentPath.lineTo(minXPixel+i, yPixels[i]);
			}
			// A run ends at the first empty column or the last column, where it drops back to the
			// baseline and is filled; currentPath is reset so the next run, or the negative pass,
			// starts a new polygon.
			if ((yPixels[i]==null || i==yPixels.length-1) && currentPath!=null) {
				//close the path
				currentPath.lineTo(minXPixel+i, yLinePixel);
				currentPath.closePath();
				g2.setColor(pds.getColor());
				g2.fill(currentPath);
				currentPath = null;
			}
		}
		
		yPixels = batcher.getMinYPixels();
		for (int i=0; i<yPixels.length; i++) {
			if (yPixels[i]!=null) {
				if (currentPath==null) {
					currentPath = new GeneralPath();
					currentPath.moveTo(minXPixel+i, yLinePixel);
				}
				currentPath.lineTo(minXPixel+i, yPixels[i]);
			}
			if ((yPixels[i]==null || i==yPixels.length-1) && currentPath!=null) {
				//close the path
				currentPath.lineTo(minXPixel+i, yLinePixel);
				currentPath.closePath();
				g2.setColor(pds.getColor());
				g2.fill(currentPath);
				currentPath = null;
			}
		}
	}
	

	
	/**
	 * Draws each non-NaN tile as a rectangle from the baseline to its value, clipped to the
	 * promoter's span.
	 */
	private void drawTiledSetAsBar(Graphics2D g2, TiledSet ts, PromoterDataSettings pds, Location promoter, int yOffset) throws Exception {
		int yLinePixel = getYLinePixel(yOffset);

		TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(ts, ts.getPrimarySpan(), promoter);
		if (block==null) {
			return;
		}
		int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(promoter.getMin(), promoter.getMax());
		int[] xVals = new int[numValues];
		double[] dblData = new double[numValues];
		block.loadArrays(xVals, dblData);

		for (int j=0; j<dblData.length; j++) {
			if (!Double.isNaN(dblData[j])) {
				// Example: span 10, tile at 95, promoter min 100: the tile covers 95 to 104 and is
				// clipped to 100 to 104. Widening by half a base on each side below makes
				// neighboring tiles meet with no gap.
				int xMin = Math.max(promoter.getMin(),xVals[j]);
				int xMax = Math.min(promoter.getMax(),xVals[j]+ts.getPrimarySpan()-1);
				
				double x1 = getXPixelDouble(promoter, xMin-0.5);
				double x2 = getXPixelDouble(promoter, xMax+0.5);
				double y = getYPixelDouble(dblData[j], yLinePixel, pds.getDataRange());
				// min and abs keep width and height positive whether the value is above or below
				// the line and whichever direction the strand runs; each side gains one pixel.
				Rectangle2D r = new Rectangle2D.Double(Math.min(x1, x2), Math.min(y, yLinePixel), Math.abs(x2-x1)+1, Math.abs(yLinePixel-y)+1);
				g2.setColor(pds.getColor());
				g2.fill(r);
				
				if (x2-x1>4) {
					//only draw outline if column is wide enough
					g2.setColor(pds.getColor().darker());
					g2.draw(r);
				}
			}
		}
	}
	/**
	 * Midpoint rounded down by integer division: a tile at 100 with span 10 gives (100 + 109) / 2
	 * = 104.
	 */
	private int getTiledSetMid(TiledSet ts, int coordinate) {
		return (coordinate+coordinate+ts.getPrimarySpan()-1)/2;
	}
	/**
	 * Draws a polyline through the midpoints of tiles inside the promoter, taking the median pixel
	 * y where several tiles land in one pixel column. When a data point exists just outside either
	 * end, the value at the promoter edge is linearly interpolated so the line reaches that edge.
	 * Nothing is drawn when no non-NaN tile has its midpoint inside the promoter.
	 */
	private void drawTiledSetAsLine(Graphics2D g2, TiledSet ts, PromoterDataSettings pds, Location promoter, int yOffset) throws Exception {
		double scoreRange = pds.getDataRange();
		int yLinePixel = getYLinePixel(yOffset);

		TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(ts, ts.getPrimarySpan(), promoter);
		if (block==null) {
			return;
		}
		int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(promoter.getMin(), promoter.getMax());
		int[] xVals = new int[numValues];
		double[] dblData = new double[numValues];
		block.loadArrays(xVals, dblData);

		
		Integer leftFlankIndex = null;
		Integer rightFlankIndex = null;
		Integer leftInternalIndex = null;
		Integer rightInternalIndex = null;
		
		// Scanning in block order: leftFlankIndex ends as the last outside point with data before
		// the first inside one, the internal indices span the first to last inside point, and
		// rightFlankIndex is the first outside point with data after the inside points begin.
		for (int i=0; i<xVals.length; i++) {
			int midpoint = getTiledSetMid(ts, xVals[i]);
			boolean internal = promoter.containsCoordinate(midpoint);
			boolean hasData = !Double.isNaN(dblData[i]);
			if (hasData) {
				if (internal) {
					if (leftInternalIndex==null) {
						leftInternalIndex = i;
					}
					rightInternalIndex = i;
				} else {
					if (leftInternalIndex==null) { 
						leftFlankIndex = i; 
					} else {
						if (rightFlankIndex==null) {
							rightFlankIndex = i;
						}
					}
				}
			}
		}
				
		if (leftInternalIndex==null) {
			return;
		}

		Double leftEdgeInterpolatedValue = null;
		Double rightEdgeInterpolatedValue = null;
		
		if (leftFlankIndex!=null) {
			double leftVal = dblData[leftFlankIndex];
			double internalVal = dblData[leftInternalIndex];
			int midFlank = getTiledSetMid(ts, xVals[leftFlankIndex]);
			int midInternal = getTiledSetMid(ts, xVals[leftInternalIndex]); 
			int edge = promoter.getMin();
			
			double diff = internalVal - leftVal;
			// Interpolation toward the edge: flank midpoint 90 with value 2, internal midpoint 110
			// with value 6 and edge 100 give multiplier 0.5 and an edge value of 4.
			double multiplier = (edge - midFlank)/(double)(midInternal - midFlank);
			leftEdgeInterpolatedValue = leftVal + (diff * multiplier);
		}
		if (rightFlankIndex!=null) {
			double rightVal = dblData[rightFlankIndex];
			double internalVal = dblData[rightInternalIndex];
			int midFlank = getTiledSetMid(ts, xVals[rightFlankIndex]);
			int midInternal = getTiledSetMid(ts, xVals[rightInternalIndex]);
			int edge = promoter.getMax();

			double diff = internalVal - rightVal;
			// Mirror of the left case: flank midpoint 210 with value 0, internal midpoint 190 with
			// value 8 and edge 200 give multiplier 0.5 and an edge value of 4.
			double multiplier = (midFlank - edge)/(double)(midFlank - midInternal);
			rightEdgeInterpolatedValue = rightVal + (diff * multiplier);
		}
		
		//xpixel --> multiple double values due to tiling.  Will use median
		Map<Integer,List<Double>> x2vals = new HashMap<Integer, List<Double>>();
		// Buckets pixel y values by rounded pixel column so overlapping tiles collapse to one
		// point.
		for (int j = leftInternalIndex; j<=rightInternalIndex; j++) {
			if (Double.isNaN(dblData[j])) {
				continue;
			}
			
			int x = (int)Math.round(getXPixelDouble(promoter, getTiledSetMid(ts, xVals[j])));
			double y = getYPixelDouble(dblData[j], yLinePixel, scoreRange);
			
			if (!x2vals.containsKey(x)) {
				x2vals.put(x, new ArrayList<Double>(10));
			}
			x2vals.get(x).add(y);
		}

		if (rightEdgeInterpolatedValue!=null) {
			int x = (int)Math.round(getXPixelDouble(promoter, promoter.getMax()));
			double y = getYPixelDouble(rightEdgeInterpolatedValue, yLinePixel, scoreRange);
			// An edge value is used only when its pixel column holds no real data point.
			if (!x2vals.containsKey(x)) {
				x2vals.put(x, new ArrayList<Double>(1));
				x2vals.get(x).add(y);
			}
		}
		if (leftEdgeInterpolatedValue!=null) {
			int x = (int)Math.round(getXPixelDouble(promoter, promoter.getMin()));
			double y = getYPixelDouble(leftEdgeInterpolatedValue, yLinePixel, scoreRange);			
			if (!x2vals.containsKey(x)) {
				x2vals.put(x, new ArrayList<Double>(1));
				x2vals.get(x).add(y);
			}
		}
		
		// HashMap keys have no order, so the columns are sorted to build the path left to right.
		List<Integer> xPixels = new ArrayList<Integer>(x2vals.keySet());
		Collections.sort(xPixels);
		Path2D path = new Path2D.Double();
		int pointNum=0;
		
		for (int x: xPixels) {
			pointNum++;
			double y = MathStatics.getMedian(x2vals.get(x));
			if (pointNum==1) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}

		g2.setStroke(pds.getStroke(strokeWidth));
		g2.setColor(pds.getColor());
		g2.draw(path);
	}
	/**
	 * Uses the same polygon approach as drawTiledSetAsBarUsingPath, but takes values from the data
	 * set's locations that overlap the promoter and reduces them per pixel with BarBatcher.
	 * Decimal NaN values become null, and null values are skipped by the batcher.
	 */
	private void drawDataSetAsBarUsingPath(Graphics2D g2,  DataSet ds, PromoterDataSettings pds, Location promoter, int yOffset) throws Exception {
		int yLinePixel = getYLinePixel(yOffset);

		DatabaseFetcher df = DatabaseFetcher.getInstance();
		List<Location> locs = df.locations_GET_USING_OVERLAP_CRITERION(ds.getLocationSet(), promoter, LocationOverlapCriterion.AnyOverlap);
		if (locs.isEmpty()) {
			return;
		}
		Number[] nums = new Number[locs.size()];
		if (ds.isDecimal()) {
			double[] vals = df.data_GET_DECIMAL(ds, locs);
			for (int i=0; i<vals.length; i++) {
				if (Double.isNaN(vals[i])) {
					nums[i]=null;
				} else {
					nums[i]=vals[i];
				}
			}
		} else {
			Integer[] vals = df.data_GET_INTEGER(ds, locs);
			for (int i=0; i<vals.length; i++) {
				nums[i]=vals[i];
			}				
		}
		
		BarBatcher batcher = new BarBatcher(promoter, locs, nums, pds.getDataRange(), yLinePixel);
		int minXPixel = batcher.getMinXPixel();
		GeneralPath currentPath = null;  //use this so it is guaranteed closed after fill
		Double[] yPixels = batcher.getMaxYPixels();
		for (int i=0; i<yPixels.length; i++) {
			if (yPixels[i]!=null) {
				if (currentPath==null) {
					currentPath = new GeneralPath();
					currentPath.moveTo(minXPixel+i, yLinePixel);
				}
				currentPath.lineTo(minXPixel+i, yPixels[i]);
			}
			if ((yPixels[i]==null || i==yPixels.length-1) && currentPath!=null) {
				//close the path
				currentPath.lineTo(minXPixel+i, yLinePixel);
				currentPath.closePath();
				g2.setColor(pds.getColor());
				g2.fill(currentPath);
				currentPath = null;
			}
		}
		
		yPixels = batcher.getMinYPixels();
		for (int i=0; i<yPixels.length; i++) {
			if (yPixels[i]!=null) {
				if (currentPath==null) {
					currentPath = new GeneralPath();
					currentPath.moveTo(minXPixel+i, yLinePixel);
				}
				currentPath.lineTo(minXPixel+i, yPixels[i]);
			}
			if ((yPixels[i]==null || i==yPixels.length-1) && currentPath!=null) {
				//close the path
				currentPath.lineTo(minXPixel+i, yLinePixel);
				currentPath.closePath();
				g2.setColor(pds.getColor());
				g2.fill(currentPath);
				currentPath = null;
			}
		}
	}
	

	/**
	 * Draws one outlined rectangle per location overlapping the promoter, from the baseline to
	 * that location's value. Unlike tiled bars, the outline is drawn at every width.
	 */
	private void drawDataSetAsBar(Graphics2D g2, DataSet ds, PromoterDataSettings pds, Location promoter, int yOffset) throws Exception {
		int yLinePixel = getYLinePixel(yOffset);

		DatabaseFetcher df = DatabaseFetcher.getInstance();
		List<Location> locs = df.locations_GET_USING_OVERLAP_CRITERION(ds.getLocationSet(), promoter, LocationOverlapCriterion.AnyOverlap);
		if (locs.isEmpty()) {
			return;
		}
		Number[] nums = new Number[locs.size()];
		if (ds.isDecimal()) {
			double[] vals = df.data_GET_DECIMAL(ds, locs);
			for (int i=0; i<vals.length; i++) {
				if (Double.isNaN(vals[i])) {
					nums[i]=null;
				} else {
					nums[i]=vals[i];
				}
			}
		} else {
			Integer[] vals = df.data_GET_INTEGER(ds, locs);
			for (int i=0; i<vals.length; i++) {
				nums[i]=vals[i];
			}				
		}
		
		
		
		for (int j=0; j<nums.length; j++) {
			if (nums[j]!=null) {
				// Only the part overlapping the promoter is drawn, so bars never extend past the
				// row's line.
				Location overlap = Location.getOverlapIgnoreStrandNullIfNone(locs.get(j), promoter);
				double x1 = getXPixelDouble(promoter, overlap.getMin()-0.5);
				double x2 = getXPixelDouble(promoter, overlap.getMax()+0.5);
				double y = getYPixelDouble(nums[j].doubleValue(), yLinePixel, pds.getDataRange());
				Rectangle2D r = new Rectangle2D.Double(Math.min(x1, x2), Math.min(y, yLinePixel), Math.abs(x2-x1)+1, Math.abs(yLinePixel-y)+1);
				g2.setColor(pds.getColor());
				g2.fill(r);
				
				g2.setColor(pds.getColor().darker());
				g2.draw(r);
			}
		}
	}
	/**
	 * Draws a polyline through the midpoints of data-set locations inside the promoter, with an
	 * optional 4-pixel dot at each, and extends it to the promoter edges by interpolating against
	 * the nearest points outside. Locations are fetched from a region with flanks widened by 500,
	 * so those outside neighbors are available.
	 */
	private void drawDataSetAsLine(Graphics2D g2, DataSet ds, PromoterDataSettings pds, Location promoter, int yOffset) throws Exception {
		double scoreRange = pds.getDataRange();
		double shapeWidth = 4;
		int yLinePixel = getYLinePixel(yOffset);

		Location extendedSearchRegion = Location.expandFlanks(promoter, 500);
		DatabaseFetcher df = DatabaseFetcher.getInstance();
		List<Location> locs = df.locations_GET_USING_OVERLAP_CRITERION(ds.getLocationSet(), extendedSearchRegion, LocationOverlapCriterion.ContainsMidpoint);
		// Sorting by midpoint lets the flank and internal scan below treat index order as position
		// order.
		Location.sortByMidpoint(locs, true);
		// Skips the value fetch entirely when no location midpoint lies inside the promoter.
		boolean ok = false;
		for (Location loc: locs) {
			if (promoter.containsCoordinate(loc.getMidpointRoundDown())) {
				ok = true;
				break;
			}
		}
		if (!ok) {
			//no data points to plot
			return;
		}
		
		Number[] nums = new Number[locs.size()];
		if (ds.isDecimal()) {
			double[] vals = df.data_GET_DECIMAL(ds, locs);
			for (int i=0; i<vals.length; i++) {
				if (Double.isNaN(vals[i])) {
					nums[i]=null;
				} else {
					nums[i]=vals[i];
				}
			}
		} else {
			Integer[] vals = df.data_GET_INTEGER(ds, locs);
			for (int i=0; i<vals.length; i++) {
				nums[i]=vals[i];
			}				
		}
		
		
		Integer leftFlankIndex = null;
		Integer rightFlankIndex = null;
		Integer leftInternalIndex = null;
		Integer rightInternalIndex = null;
		
		for (int i=0; i<locs.size(); i++) {
			Location loc = locs.get(i);
			boolean internal = promoter.containsCoordinate(loc.getMidpointRoundDown());
			boolean hasData = nums[i]!=null;
			if (hasData) {
				if (internal) {
					if (leftInternalIndex==null) {
						leftInternalIndex = i;
					}
					rightInternalIndex = i;
				} else {
					if (leftInternalIndex==null) { 
						leftFlankIndex = i; 
					} else {
						if (rightFlankIndex==null) {
							rightFlankIndex = i;
						}
					}
				}
			}
		}
				
		if (leftInternalIndex==null) {
			return;
		}

		Double leftEdgeInterpolatedValue = null;
		Double rightEdgeInterpolatedValue = null;
		
		// Same edge interpolation as drawTiledSetAsLine, using location midpoints (rounded down)
		// in place of tile midpoints.
		if (leftFlankIndex!=null) {
			Number leftVal = nums[leftFlankIndex];
			Number internalVal = nums[leftInternalIndex];
			int midFlank = locs.get(leftFlankIndex).getMidpointRoundDown();
			int midInternal = locs.get(leftInternalIndex).getMidpointRoundDown(); 
			int edge = promoter.getMin();
			
			double diff = internalVal.doubleValue() - leftVal.doubleValue();
			double multiplier = (edge - midFlank)/(double)(midInternal - midFlank);
			leftEdgeInterpolatedValue = leftVal.doubleValue() + (diff * multiplier);
		}
		if (rightFlankIndex!=null) {
			Number rightVal = nums[rightFlankIndex];
			Number internalVal = nums[rightInternalIndex];
			int midFlank = locs.get(rightFlankIndex).getMidpointRoundDown();
			int midInternal = locs.get(rightInternalIndex).getMidpointRoundDown();
			int edge = promoter.getMax();

			double diff = internalVal.doubleValue() - rightVal.doubleValue();
			double multiplier = (midFlank - edge)/(double)(midFlank - midInternal);
			rightEdgeInterpolatedValue = rightVal.doubleValue() + (diff * multiplier);
		}
		
		
		
		
		Path2D path = new Path2D.Double();
		// The path starts at the interpolated left edge when there is one, otherwise at the first
		// inside point, which the loop's first lineTo then repeats as a zero-length segment.
		if (leftEdgeInterpolatedValue!=null) {
			path.moveTo(getXPixelDouble(promoter, promoter.getMin()), getYPixelDouble(leftEdgeInterpolatedValue, yLinePixel, scoreRange));
		} else {
			path.moveTo(getXPixelDouble(promoter, locs.get(leftInternalIndex).getMidpointRoundDown()), getYPixelDouble(nums[leftInternalIndex].doubleValue(), yLinePixel, scoreRange));
		}
		
		
		for (int j = leftInternalIndex; j<=rightInternalIndex; j++) {
			if (nums[j]==null) {
				continue;
			}
			
			path.lineTo(getXPixelDouble(promoter, locs.get(j).getMidpointRoundDown()), getYPixelDouble(nums[j].doubleValue(), yLinePixel, scoreRange));
			
			if (pds.isDrawShape()) {
				double x = getXPixelDouble(promoter, locs.get(j).getMidpointRoundDown());
				double y = getYPixelDouble(nums[j].doubleValue(), yLinePixel, scoreRange);
				// The dot is 4 pixels across, centered on the data point.
				Shape s = new Ellipse2D.Double(x-shapeWidth/2, y-shapeWidth/2, 4,4);
	
				g2.setColor(pds.getColor());
				g2.fill(s);
			}
		}
		
		if (rightEdgeInterpolatedValue!=null) {
			path.lineTo(getXPixelDouble(promoter, promoter.getMax()), getYPixelDouble(rightEdgeInterpolatedValue, yLinePixel, scoreRange));
		}
		g2.setStroke(pds.getStroke(strokeWidth));
		g2.setColor(pds.getColor());
		g2.draw(path);
	}
	
	/**
	 * Draws the row's baseline from the x of its length to the x of distance 0, hash marks hanging
	 * below it measured from the right end, and, when data are shown with an axis, a vertical
	 * scale bar at the line's left end.
	 */
	private void drawLineAndHash(Graphics2D g2, int length, int yOffset) {
		int yLine = getYLinePixel(yOffset);

		int xLeft = getXPixel(length);
		int xRight = getXPixel(0);
		
		g2.setColor(layout.lineColor);
		g2.setStroke(layout.lineStroke);
		g2.drawLine(xLeft, yLine, xRight, yLine);
		g2.setColor(layout.hashColor);
		g2.setStroke(layout.hashStroke);

		int distanceFromEnd = 0;
		while (distanceFromEnd<=length) {

			// Major marks at every multiple of the major interval from the right end, including 0,
			// as far as the length allows.
			int x = getXPixel(distanceFromEnd);
			g2.drawLine(x, yLine+1, x, yLine+layout.heightForHashMarks);
			distanceFromEnd+=layout.hashMarkMajorInterval;
		}
		
		if (layout.hashMarkMinorInterval>0) {
			//draw in shorter height at distance in-between
			distanceFromEnd=layout.hashMarkMinorInterval;
			int hashMarkHeight = Math.max(0, layout.heightForHashMarks/2-1);
			while (distanceFromEnd<=length) {
				// Minor marks skip positions that already have a major mark. Major 100, minor 25,
				// length 250: majors at 0, 100, 200; minors at 25, 50, 75, 125, 150, 175, 225,
				// 250.
				if (distanceFromEnd % layout.hashMarkMajorInterval!=0) {
					int x = getXPixel(distanceFromEnd);
					g2.drawLine(x, yLine+1, x, yLine+hashMarkHeight);	
				}
				distanceFromEnd+=layout.hashMarkMinorInterval;
			}
		}
		
		if (layout.hasData && layout.showDataAxis) {
			// The bar spans the full inner height, so its end ticks sit where getYPixelDouble
			// places plus and minus the data range.
			double yTop = yLine-layout.getSectionHeightMinusInsets()/2.0;
			double yBot = yLine+layout.getSectionHeightMinusInsets()/2.0;
			
			g2.setStroke(new BasicStroke(1f));
	        g2.setColor(layout.lineColor);
	        int x = getXPixel(length);
	        g2.drawLine(x, (int)Math.round(yTop), x, (int)Math.round(yBot));
	        g2.drawLine(x, (int)Math.round(yTop), x-3, (int)Math.round(yTop));
	        g2.drawLine(x, (int)Math.round(yBot), x-3, (int)Math.round(yBot));
		}
	}
	
	/**
	 * Draws one shape per motif match, centered on the x of the match midpoint's distance from the
	 * promoter end, shifted above the line for matches on the promoter's strand and below it for
	 * the other strand. Matches are drawn in score order, so later ones paint over earlier ones
	 * where they overlap. Each shape is filled with its settings' color for the match value and
	 * outlined two steps darker.
	 */
	private void drawShapes(Graphics2D g2, PromoterScanResult psr, int yOffset) {
		double yMidPixel = getYLinePixelDouble(yOffset);
		
		List<MotifMatchLocation> matches = psr.getMatches();
        MotifMatchLocation.sortByScore(matches, true);
      
        g2.setStroke(layout.shapeStroke);
        for (MotifMatchLocation mml: matches) {
			if (cancelRequested()) {
				return;
			}
			PromoterDrawSettings settings = motif2draw.get(mml.getMotif());
			// A match whose motif has no draw settings is skipped.
			if (settings==null) {
				System.out.println("Programmer error");
				continue;
			}
			int shapeStrandOffset = (mml.isPlusStrand() == psr.getLocation().isPlusStrand()) ? -layout.strandOffset : layout.strandOffset;
			double xMidPixel = getXPixelDouble(psr.getMidpointDistanceFromEnd(mml));

        	Shape shape = settings.getShape();
        	
			int xOffsetToCenterShape = (int)Math.round(xMidPixel);
			int yOffsetToCenterShape = (int)Math.round(yMidPixel+shapeStrandOffset);
			// Translating to the match center and back afterward keeps later drawing in row
			// coordinates.
			g2.translate(xOffsetToCenterShape, yOffsetToCenterShape);
			Color shapeColor = settings.getColor(mml.getValue());
			g2.setColor(shapeColor);
			g2.fill(shape);
			g2.setColor(shapeColor.darker().darker());
			g2.draw(shape);
			g2.translate(-xOffsetToCenterShape, -yOffsetToCenterShape);
		}
	} 
		
	/**
	 * Lays out one row per motif, with five sample shapes across its color scale, each labeled
	 * with the value at that point, and the motif name to the right. Then follows one row per data
	 * track, with a bar or line sample labeled with plus and minus its data range and the track
	 * name. Data rows follow the same tiled-then-data, bar-then-line order as drawSection. Each
	 * group of text shares one font, the smallest that fits every string in the group.
	 */
	private void drawLegend(Graphics2D g2) {
		int numShapes = 5;
		
		float maxShapeWidth = getMaxShapeWidth();
		int halfSize = Math.round(maxShapeWidth/2f);
		int w = getImageWidth();
		
		int heightPerEntry = getLegendHeightPerResult();
		int xShapeStart = layout.insetsTLBR.left+1;
		// Text starts at least 75 pixels in, or past five shapes spaced four half sizes apart;
		// half size 8 gives 8 + 160 = 168 pixels.
		int xTextStart = Math.max(xShapeStart+75, xShapeStart+halfSize+4*numShapes*halfSize);
		
		int yTop = layout.insetsLegendTB.top+1;
		
		List<ScorableSeq> motifs = new ArrayList<ScorableSeq>(motif2draw.keySet());
		MotifUtilities.sortByName(motifs);
		
		Font f = layout.defaultLegendFont;
		for (ScorableSeq motif: motifs) {
			PromoterDrawSettings pds = motif2draw.get(motif);
			
			int ySpace = Math.max(1, heightPerEntry-Math.round(maxShapeWidth)-2);
			int hSpace = 3*halfSize;
			for (int i=0; i<numShapes; i++) {
				// Sample i reads the scale at i/4, that is 0, 0.25, 0.5, 0.75 and 1, rounded to
				// two decimals.
				String txt = ""+MathUtils.round(pds.getValueFromScale((double)i/(double)(numShapes-1)),2);
				Font newFont = TextFormattingUtilities.resizeFont(txt, g2, f, hSpace, ySpace, layout.maxLegendFontSize, layout.minLegendFontSize, 0.1f);
				// The font only ever shrinks, so the final font fits every label across all
				// motifs.
				if (newFont.getSize2D()<f.getSize2D()) {
					f = newFont;
				}
			}
		}
		
		int rowNum=0;
		for (ScorableSeq motif: motifs) {
			rowNum++;
			PromoterDrawSettings pds = motif2draw.get(motif);
			
			int yShapeMid = yTop+halfSize;
			
			//draw sample shapes
			Shape shape = pds.getShape();
			int currentXShapeMid = xShapeStart + halfSize;
			double maxTextHeight = 0.0;
			for (int i=0; i<numShapes; i++) {
				g2.translate(currentXShapeMid, yShapeMid);
				Color shapeColor = pds.getColorFromScale((double)i/(double)(numShapes-1));
				g2.setColor(shapeColor);
				g2.setStroke(layout.shapeStroke);
				g2.fill(shape);
				g2.setColor(shapeColor.darker().darker());
				g2.draw(shape);
				g2.translate(-currentXShapeMid, -yShapeMid);

				g2.setColor(layout.legendTextColor);
				g2.setFont(f);
				String txt = ""+MathUtils.round(pds.getValueFromScale((double)i/(double)(numShapes-1)),2);
				TextFormattingUtilities.drawString(txt, g2, currentXShapeMid, yShapeMid+halfSize+1, TextAnchor.TOP_CENTER);
				Shape s = TextFormattingUtilities.calculateStringBounds(txt, g2, currentXShapeMid, yShapeMid+halfSize+1, TextAnchor.TOP_CENTER);
				maxTextHeight = Math.max(maxTextHeight, s.getBounds2D().getHeight());
				
				currentXShapeMid += (halfSize*4);
			}
			// The name gets the height of the shapes plus the tallest label and is centered in
			// that space.
			int vSpace = (halfSize*2)+(int)Math.ceil(maxTextHeight)+1;
			Font newFont = TextFormattingUtilities.resizeFont(motif.getName(), g2, layout.defaultLegendFont, w-layout.insetsTLBR.right-layout.numPixelsForConnectorArc-xTextStart, vSpace, layout.maxLegendFontSize, layout.minLegendFontSize, 0.1f);
			g2.setFont(newFont);
			g2.setColor(layout.legendTextColor);
	        TextFormattingUtilities.drawString(motif.getName(), g2, xTextStart, yTop+vSpace/2, TextAnchor.CENTER_LEFT);			

			yTop += heightPerEntry;
		}
		// Data samples span from the shape column to the text column, and their start then moves a
		// half size further left. With no motif shapes the half size is 0 and the sample is
		// trimmed by 8 pixels.
		int sampleWidth = Math.max(1, xTextStart-xShapeStart-halfSize+1);
		xShapeStart-=halfSize;
		if (halfSize==0) {
			sampleWidth = Math.max(1, sampleWidth-8);
		}
		int nameWidth = w-layout.insetsTLBR.right-layout.numPixelsForConnectorArc-xTextStart;
		int nameHeight = Math.max(6, heightPerEntry-4);

		
		List<DataSet> sortedDS = new ArrayList<DataSet>(ds2settings.keySet());
		Collections.sort(sortedDS);
		List<TiledSet> sortedTS = new ArrayList<TiledSet>(ts2settings.keySet());
		Collections.sort(sortedTS);
		
		
		List<String> valNames = new ArrayList<String>();
		for (DataSet ds: sortedDS) {
			// Value fonts are sized on the negative label, which is one character longer.
			valNames.add("-"+ds2settings.get(ds).getDataRange());
		}
		for (TiledSet ts: sortedTS) {
			valNames.add("-"+ts2settings.get(ts).getDataRange());
		}
		Font valFont = layout.defaultLegendFont;		
		for (String name: valNames) {
			Font newFont = TextFormattingUtilities.resizeFont(name, g2, layout.defaultLegendFont, sampleWidth, heightPerEntry/2, layout.maxLegendFontSize, layout.minLegendFontSize, 0.1f);
			if (newFont.getSize2D()<valFont.getSize2D()) {
				valFont = newFont;
			}
		} 
				
		List<String> names = new ArrayList<String>();
		for (DataSet ds: sortedDS) {
			names.add(ds.getName());
		}
		for (TiledSet ts: sortedTS) {
			names.add(ts.getName());
		}
		Font legFont = layout.defaultLegendFont;		
		for (String name: names) {
			Font newFont = TextFormattingUtilities.resizeFont(name, g2, layout.defaultLegendFont, nameWidth, nameHeight, layout.maxLegendFontSize, layout.minLegendFontSize, 0.1f);
			if (newFont.getSize2D()<legFont.getSize2D()) {
				legFont = newFont;
			}
		} 
		
		for (TiledSet ts: sortedTS) {
			if (ts2settings.get(ts).isBarStyle()) {
				// Samples are painted at the origin of a translated graphics, and the translation
				// is undone afterward.
				g2.translate(xShapeStart, yTop);
				PlotFormatPainter.paintBarFormat(ts2settings.get(ts).getColor(), g2, sampleWidth, heightPerEntry, false);
				g2.translate(-xShapeStart, -yTop);

				g2.setColor(layout.legendTextColor);
				g2.setFont(legFont);
		        TextFormattingUtilities.drawString(ts.getName(), g2, xTextStart, yTop+heightPerEntry/2, TextAnchor.CENTER_LEFT);			

				g2.setColor(layout.legendValueTextColor);
				g2.setFont(valFont);
		        // The top label shows the data range and the bottom label its negative, marking
		        // the limits of the sample.
		        TextFormattingUtilities.drawString(""+ts2settings.get(ts).getDataRange(), g2, xShapeStart, yTop+1, TextAnchor.TOP_LEFT);			
		        TextFormattingUtilities.drawString("-"+ts2settings.get(ts).getDataRange(), g2, xShapeStart, yTop+heightPerEntry-1, TextAnchor.BOTTOM_LEFT);			

				yTop += heightPerEntry;
			}
		}
		for (DataSet ds: sortedDS) {
			if (ds2settings.get(ds).isBarStyle()) {
				g2.translate(xShapeStart, yTop);
				PlotFormatPainter.paintBarFormat(ds2settings.get(ds).getColor(), g2, sampleWidth, heightPerEntry, false);
				g2.translate(-xShapeStart, -yTop);
				
				g2.setColor(layout.legendTextColor);
				g2.setFont(legFont);
		        TextFormattingUtilities.drawString(ds.getName(), g2, xTextStart, yTop+heightPerEntry/2, TextAnchor.CENTER_LEFT);			

				g2.setColor(layout.legendValueTextColor);
				g2.setFont(valFont);
		        TextFormattingUtilities.drawString(""+ds2settings.get(ds).getDataRange(), g2, xShapeStart, yTop+1, TextAnchor.TOP_LEFT);			
		        TextFormattingUtilities.drawString("-"+ds2settings.get(ds).getDataRange(), g2, xShapeStart, yTop+heightPerEntry-1, TextAnchor.BOTTOM_LEFT);			

				yTop += heightPerEntry;
			}
		}
		for (TiledSet ts: sortedTS) {
			if (ts2settings.get(ts).isLineStyle()) {
				g2.translate(xShapeStart, yTop);
				PlotFormatPainter.paintPlotLineFormat(PlotLineFormat.Midpoint, ts2settings.get(ts).getStroke(strokeWidth), ts2settings.get(ts).getColor(), g2, sampleWidth, heightPerEntry);
				g2.translate(-xShapeStart, -yTop);
			
				g2.setColor(layout.legendTextColor);
				g2.setFont(legFont);
		        TextFormattingUtilities.drawString(ts.getName(), g2, xTextStart, yTop+heightPerEntry/2, TextAnchor.CENTER_LEFT);			

				g2.setColor(layout.legendValueTextColor);
				g2.setFont(valFont);
		        TextFormattingUtilities.drawString(""+ts2settings.get(ts).getDataRange(), g2, xShapeStart, yTop+1, TextAnchor.TOP_LEFT);			
		        TextFormattingUtilities.drawString("-"+ts2settings.get(ts).getDataRange(), g2, xShapeStart, yTop+heightPerEntry-1, TextAnchor.BOTTOM_LEFT);			

				yTop += heightPerEntry;
			}
		}
		for (DataSet ds: sortedDS) {
			if (ds2settings.get(ds).isLineStyle()) {
				g2.translate(xShapeStart, yTop);
				PlotFormatPainter.paintPlotLineFormat(PlotLineFormat.Midpoint, ds2settings.get(ds).getStroke(strokeWidth), ds2settings.get(ds).getColor(), g2, sampleWidth, heightPerEntry);
				g2.translate(-xShapeStart, -yTop);
				
				g2.setColor(layout.legendTextColor);
				g2.setFont(legFont);
		        TextFormattingUtilities.drawString(ds.getName(), g2, xTextStart, yTop+heightPerEntry/2, TextAnchor.CENTER_LEFT);			
				
				g2.setColor(layout.legendValueTextColor);
				g2.setFont(valFont);
		        TextFormattingUtilities.drawString(""+ds2settings.get(ds).getDataRange(), g2, xShapeStart, yTop+1, TextAnchor.TOP_LEFT);			
		        TextFormattingUtilities.drawString("-"+ds2settings.get(ds).getDataRange(), g2, xShapeStart, yTop+heightPerEntry-1, TextAnchor.BOTTOM_LEFT);			

				yTop += heightPerEntry;
			}
		}		
	}
	
	/**
	 * Writes the distance from the promoter end at every major interval up to the longest
	 * promoter, in a band at the bottom of the row area, and draws a guide line at each label from
	 * the top inset down to that band.
	 */
	private void drawDistanceText(Graphics2D g2) {
		int yBot = getImageHeight()-1-layout.insetsTLBR.bottom;
		int yTop = yBot-layout.heightForNumbers+1;
		int yHeight = yBot-yTop+1;
		int yDashTop = layout.insetsTLBR.top;
		int yDashBot = yTop-1;

		Font font = layout.defaultNumFont;
		// Width limit for labels: 1000 bases at interval 100 gives 11 labels; a 500-pixel line
		// gives 45 pixels each (at least 10), so each label may use 47 but never more than 50.
		int numLabels = maxPromoterLength/layout.hashMarkMajorInterval+1;
		int maxWidth = Math.round(Math.max(10, layout.numPixelsForLine/numLabels));
		for (int i=0; i<=maxPromoterLength; i+=layout.hashMarkMajorInterval) {
			String text = i+"";
			Font f = TextFormattingUtilities.resizeFont(text, g2, layout.defaultNumFont, Math.min(maxWidth+2, 50), yHeight, layout.maxNumFontSize, layout.minNumFontSize, 0.1f);
			if (f.getSize2D()<font.getSize2D()) {
				font = f;
			}
		}
		g2.setFont(font);
		g2.setStroke(layout.posStroke);
		for (int i=0; i<=maxPromoterLength; i+=layout.hashMarkMajorInterval) {
			String text = i+"";
			int xMid = getXPixel(i);
			
	        g2.setColor(layout.posLineColor);
	        g2.drawLine(xMid, yDashTop, xMid, yDashBot);
	        
	        g2.setColor(layout.posTextColor);
	        if (i==0 || i+layout.hashMarkMajorInterval>=maxPromoterLength) {
	        } else {
	        }
			TextFormattingUtilities.drawString(text, g2, xMid, yBot, TextAnchor.BOTTOM_CENTER);
		}
		
	}
	
	/**
	 * Turns on antialiasing and quality hints; used for raster images and icons, not on the PDF
	 * path.
	 */
	private static void setGraphicsRenderingHints(Graphics2D g2) {
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );        
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}

	
	/**
	 * Converts a sequence coordinate to x by its absolute distance from the promoter's end, so
	 * rows on either strand put their end at the right. A coordinate lying more than 0.51 outside
	 * the start is printed and mapped to negative infinity; this tolerance still admits the
	 * half-base widening used for bar edges.
	 */
	private double getXPixelDouble(Location promoter, double coordinate) {
		if ((promoter.isPlusStrand() && coordinate+0.51<promoter.getStart()) || (!promoter.isPlusStrand() && coordinate-0.51>promoter.getStart())) {
			//disallow possibility for negative distance off end
			System.out.println(promoter.toDetailedString()+"\t"+coordinate);
			System.out.println("Programmer error");
			return Double.NEGATIVE_INFINITY;
		}
		return getXPixelDouble(Math.abs(promoter.getEnd()-coordinate));
	}
	/**
	 * Distance 0 maps to the line's right end and maxPromoterLength to its left end. Left inset
	 * 10, maximum length 1000 and a 500-pixel line: distance 250 gives 10 + 0.75 × 500 = 385.
	 */
	private double getXPixelDouble(double distanceFromPromoterEnd) {
		return layout.insetsTLBR.left + (maxPromoterLength-distanceFromPromoterEnd)/(double)maxPromoterLength * layout.numPixelsForLine;
	}
	
	private double getXPixelDouble(int distanceFromPromoterEnd) {
		return layout.insetsTLBR.left + (double)(maxPromoterLength-distanceFromPromoterEnd)/(double)maxPromoterLength * layout.numPixelsForLine;
	}
	/**
	 * Rounded form for integer distances, used by the hash marks, the axis and the distance
	 * labels.
	 */
	private int getXPixel(int distanceFromPromoterEnd) {
		double xDouble = layout.insetsTLBR.left + (double)(maxPromoterLength-distanceFromPromoterEnd)/(double)maxPromoterLength * layout.numPixelsForLine;
		return (int)Math.round(xDouble);
	}
	
	/**
	 * Baseline of a row: the offset already includes the image's top inset; the row's top inset
	 * and half the inner height are added, halved with integer division (41 gives 20).
	 */
	private int getYLinePixel(int yOffsetWithTopInsetFactoredIn) {
		return yOffsetWithTopInsetFactoredIn+layout.insetsSectionOnlyTBused.top+layout.getSectionHeightMinusInsets()/2;
	}
	
	/**
	 * Unrounded form (41 gives 20.5), used to center motif shapes.
	 */
	private double getYLinePixelDouble(int yOffsetWithTopInsetFactoredIn) {
		return yOffsetWithTopInsetFactoredIn+layout.insetsSectionOnlyTBused.top+layout.getSectionHeightMinusInsets()/2.0;
	}
	
	/**
	 * Clamps to plus or minus scoreRange, then maps that range onto half the inner height in each
	 * direction, with positive values upward. Range 10, inner height 40, baseline 100: value 5
	 * gives 90, 25 clamps to 10 and gives 80, and -10 gives 120.
	 */
	private double getYPixelDouble(double value, int yLinePixel, double scoreRange) {
		value = Math.max(-scoreRange, Math.min(scoreRange, value));
		return yLinePixel - (value/scoreRange) * ((double)layout.getSectionHeightMinusInsets()/2.0);
	}

	/** 
	 * Returns an image with 3 different colors for the same shape.
	 **/
	public static ImageIcon getSampleShapesIcon(PromoterDrawSettings pds, Insets insets, int spacer, float shapeSize, Color backgroundFillOrNullForTransparent, boolean isSelected) {			
		// Draws three copies of the motif's shape side by side, filled with its minimum, middle
		// and maximum colors and outlined two steps darker; each copy is 2 × shapeSize wide, with
		// the spacer between copies.
		Shape s = ShapeType.getShape(pds.getShapeType(), shapeSize);

		float shapeW = 2f*shapeSize;

		// Width is three shape widths, two spacers and the side insets; shapeSize 5, spacer 4 and
		// side insets of 2 give 30 + 8 + 4 = 42.
		int w = Math.round(shapeW*3+spacer*2+insets.left+insets.right);
		int h = Math.round(shapeW+insets.top+insets.bottom);
		
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR );
		Graphics2D g2 = (Graphics2D)image.getGraphics();
		setGraphicsRenderingHints(g2);

		if (backgroundFillOrNullForTransparent!=null) {
			g2.setColor(backgroundFillOrNullForTransparent);
			g2.fillRect(0, 0, w, h);
		}
		g2.setStroke(new BasicStroke(1f));
		
		Color[] minMidMax = pds.getMinMidMaxColors();
		// Moves the origin to the first shape's center (inset plus shapeSize); each later step
		// adds one shape width plus the spacer.
		g2.translate(insets.left+shapeSize, insets.top+shapeSize);
		g2.setPaint(minMidMax[0]);
		g2.fill(s);
		
		g2.setPaint(minMidMax[0].darker().darker());
		g2.draw(s);

		g2.translate(spacer+shapeSize*2f, 0);
		g2.setPaint(minMidMax[1]);
		g2.fill(s);

		g2.setPaint(minMidMax[1].darker().darker());
		g2.draw(s);
		
		g2.translate(spacer+shapeSize*2f, 0);
		g2.setPaint(minMidMax[2]);
		g2.fill(s);

		g2.setPaint(minMidMax[2].darker().darker());
		g2.draw(s);
		
		if (!isSelected) {
			// Undoes the accumulated translation (inset + 5 × shapeSize + 2 spacers across, inset
			// + shapeSize down), then covers the whole icon with translucent black to darken it
			// when not selected.
			g2.translate(-(5*shapeSize+insets.left+spacer+spacer), -shapeSize-insets.top);
			g2.setPaint(new Color(0,0,0,190));
			g2.fillRect(0, 0, w, h);
		}
		
		return new ImageIcon(image);
	}
	
	
	/**
	 * Reduces data-set bars to per-pixel-column extremes across the promoter's pixel span, so
	 * overlapping locations fill as one outline. Positive and negative values are handled in
	 * separate passes, and zero or null values appear in neither.
	 */
	private class BarBatcher {
		private Location promoter;
		private List<Location> locs;
		private Number[] nums;
		private double dataRange;
		private int yLinePixel;
		private final int numPixels;
		private final int minXpixel;
		
		public BarBatcher(Location promoter, List<Location> locs, Number[] nums, double dataRange, int yLinePixel) {
			this.nums=nums;
			this.dataRange=dataRange;
			this.locs=locs;
			this.promoter=promoter;
			this.yLinePixel=yLinePixel;
			// The span runs from half a base outside the minimum to half a base outside the
			// maximum; depending on strand either end can be the smaller pixel, so the count and
			// start use whichever order applies.
			int x1 = (int)Math.round(getXPixelDouble(promoter, promoter.getMin()-0.5));
			int x2 = (int)Math.round(getXPixelDouble(promoter, promoter.getMax()+0.5));
			if (x2>x1) {
				numPixels = x2-x1+1;
			} else {
				numPixels = x1-x2+1;
			}
			minXpixel = Math.min(x1, x2);			
		}
		public int getMinXPixel() {
			return minXpixel;
		}
		/**
		 * For positive values each column keeps the smallest pixel y, the tallest bar; values 3
		 * and 7 in one column keep the y for 7.
		 */
		public Double[] getMaxYPixels() {
			Double[] yPixels = new Double[numPixels];
			for (int i=0; i<yPixels.length; i++) {
				yPixels[i]=null;
			}
			for (int i=0; i<nums.length; i++) {
				if (nums[i]==null || nums[i].doubleValue()<=0) {
					continue;
				}
				Location overlap = Location.getOverlapIgnoreStrandNullIfNone(locs.get(i), promoter);
				// Column indices are relative to minXpixel.
				int x1 = (int)Math.round(getXPixelDouble(promoter, overlap.getMin()-0.5))-minXpixel;
				int x2 = (int)Math.round(getXPixelDouble(promoter, overlap.getMax()+0.5))-minXpixel;
				double y = getYPixelDouble(nums[i].doubleValue(), yLinePixel, dataRange);
				for (int j=Math.min(x1, x2); j<=Math.max(x1, x2); j++) {
					if (yPixels[j]==null || yPixels[j]>y) { 
						yPixels[j]=y;
					}
				}
			}
			return yPixels;
		}
		/**
		 * Negative mirror: each column keeps the largest pixel y, the deepest bar below the line.
		 */
		public Double[] getMinYPixels() {
			Double[] yPixels = new Double[numPixels];
			for (int i=0; i<yPixels.length; i++) {
				yPixels[i]=null;
			}
			for (int i=0; i<nums.length; i++) {
				if (nums[i]==null || nums[i].doubleValue()>=0) {
					continue;
				}
				Location overlap = Location.getOverlapIgnoreStrandNullIfNone(locs.get(i), promoter);
				int x1 = (int)Math.round(getXPixelDouble(promoter, overlap.getMin()-0.5))-minXpixel;
				int x2 = (int)Math.round(getXPixelDouble(promoter, overlap.getMax()+0.5))-minXpixel;
				double y = getYPixelDouble(nums[i].doubleValue(), yLinePixel, dataRange);
				for (int j=Math.min(x1, x2); j<=Math.max(x1, x2); j++) {
					if (yPixels[j]==null || yPixels[j]<y) { 
						yPixels[j]=y;
					}
				}
			}
			return yPixels;
		}
	}
	/**
	 * Same per-column reduction as BarBatcher, for tiled values where each value covers
	 * primarySpan bases from its coordinate, clipped to the promoter; NaN, zero and values of the
	 * other sign are skipped in each pass.
	 */
	private class BarTiledBatcher {
		private Location promoter;
		private int[] coordinates;
		private double[] nums;
		private double dataRange;
		private int yLinePixel;
		private int primarySpan;
		private final int numPixels;
		private final int minXpixel;
		
		public BarTiledBatcher(Location promoter, int[] coordinates, double[] nums, double dataRange, int yLinePixel, int primarySpan) {
			this.promoter = promoter;
			this.coordinates = coordinates;
			this.nums=nums;
			this.dataRange=dataRange;
			this.yLinePixel=yLinePixel;
			this.primarySpan=primarySpan;
			
			int x1 = (int)Math.round(getXPixelDouble(promoter, promoter.getMin()-0.5));
			int x2 = (int)Math.round(getXPixelDouble(promoter, promoter.getMax()+0.5));
			if (x2>x1) {
				numPixels = x2-x1+1;
			} else {
				numPixels = x1-x2+1;
			}
			minXpixel = Math.min(x1, x2);
		}
		public int getMinXPixel() {
			return minXpixel;
		}
		
		public Double[] getMaxYPixels() {
			Double[] yPixels = new Double[numPixels];
			for (int i=0; i<yPixels.length; i++) {
				yPixels[i] = null;
			}
			for (int i=0; i<nums.length; i++) {
				if (Double.isNaN(nums[i]) || nums[i]<=0) {
					continue;
				}
				
				// Clips the tile to the promoter before mapping it to pixel columns.
				int xMin = Math.max(promoter.getMin(),coordinates[i]);
				int xMax = Math.min(promoter.getMax(),coordinates[i]+primarySpan-1);
				
				int x1 = (int)Math.round(getXPixelDouble(promoter, xMin-0.5))-minXpixel;
				int x2 = (int)Math.round(getXPixelDouble(promoter, xMax+0.5))-minXpixel;
				double y = getYPixelDouble(nums[i], yLinePixel, dataRange);
				for (int j=Math.min(x1, x2); j<=Math.max(x1, x2); j++) {
					if (yPixels[j]==null || yPixels[j]>y) { 
						yPixels[j]=y;
					}
				}
			}
			return yPixels;
		}
		
		public Double[] getMinYPixels() {
			Double[] yPixels = new Double[numPixels];
			for (int i=0; i<yPixels.length; i++) {
				yPixels[i] = null;
			}
			for (int i=0; i<nums.length; i++) {
				if (Double.isNaN(nums[i]) || nums[i]>=0) {
					continue;
				}
				
				int xMin = Math.max(promoter.getMin(),coordinates[i]);
				int xMax = Math.min(promoter.getMax(),coordinates[i]+primarySpan-1);
				
				int x1 = (int)Math.round(getXPixelDouble(promoter, xMin-0.5))-minXpixel;
				int x2 = (int)Math.round(getXPixelDouble(promoter, xMax+0.5))-minXpixel;
				double y = getYPixelDouble(nums[i], yLinePixel, dataRange);
				for (int j=Math.min(x1, x2); j<=Math.max(x1, x2); j++) {
					if (yPixels[j]==null || yPixels[j]<y) { 
						yPixels[j]=y;
					}
				}
			}
			return yPixels;
		}
	}
}
