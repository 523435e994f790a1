/*
 * Paints a multiple-alignment track: each visible alignment block gets a backdrop shape, and
 * inside it one horizontal row per displayed genome. When the zoom gives at least one pixel per
 * base, each base is drawn as a coloured letter box, and insertions are marked with carets; bases
 * that match the reference (genome index 0) can be collapsed to a dot. Otherwise each row is
 * shaded by per-window scores. Each block, and each insertion that has a visible marker, is
 * registered as a chart entity carrying its AlignedLocation and a URL. Blocks arrive through
 * addTrackPolys, which marks the list unsorted, and draw sorts it before use.
 */
package plot.track.painters;

import annotations.LocationSet;
import annotations.align.AlignedLocation;
import annotations.align.AlignmentDisplayParameters;
import annotations.align.AlignmentIterator;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import plot.settings.CommonSettings;
import plot.settings.TrackSettings;
import plot.track.entitites.ExtendedAlignmentXYAnnotationEntity;
import plot.track.polys.PolygonMaker;
import plot.track.polys.TrackPoly;
import plot.track.utilities.XPixelFetcher;

import settings.StaticSettings;

/**
 * Variant of the BasicTrackPainter that paints multiple alignments
 */

public class AlignmentTrackPainter extends BasicTrackPainter {
	
	private static java.awt.Font defaultTextFont = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 14);
	private static java.awt.Font headerFont = new java.awt.Font("SansSerif", java.awt.Font.ITALIC, 10);
	/**
	 * Below this many pixels per base the track switches from letter boxes to windowed score
	 * shading.
	 */
	private static double minPixelsPerBase = 1.0;
	
	static int baseChannel = 125;
	/**
	 * Fill colours for each base letter, looked up by getFill.
	 */
	private static Color aColor = new Color(baseChannel, 255, baseChannel);
	private static Color cColor = new Color(baseChannel, baseChannel, 230);
	private static Color gColor = new Color(255, 200, 100);
	private static Color tColor = new Color(255,  baseChannel, baseChannel);
	private static Color hyphenColor = Color.DARK_GRAY;
	
	private static Color conservedColor = new Color(200, 200, 200);
	/**
	 * Translucent backdrop filled under the whole shape of each block before its rows are painted.
	 */
	private static Color bgColor = new Color(100, 100, 100, 200);
	
	/**
	 * Genome names indexed by alignment sequence index; index 0 is treated as the reference
	 * throughout.
	 */
	private final String[] genomes;
	
	/**
	 * Ten shades of the stroke colour, indexed by score 0 to 9 and built once in the constructor.
	 */
	private final Paint[] boxColors;
	/**
	 * Alignment sequence indices to show, in row order from the top; row i draws genome
	 * displayGenomeIndices[i].
	 */
	private final int[] displayGenomeIndices;
	
	private static char conservedChar = '.';
	
	private final CommonSettings commonSettings;
	
	/**
	 * When true, non-reference bases equal to the reference base are drawn as conservedChar.
	 */
	private boolean onlyDisplayPolymorphisms = true;
	
	public AlignmentTrackPainter(LocationSet locSet, Paint paint, Paint stroke, double yUpper, double yLower, TrackSettings trackSettings, int trackSettingsIndex, int stableRangeAxisIndex, PolygonMaker polyMaker, AlignmentDisplayParameters alignParam) throws SQLException {
		
		super(paint, stroke, yUpper, yLower, trackSettings, trackSettingsIndex, stableRangeAxisIndex, polyMaker, false);
		// Fetches the genome names for this location set from the database; a failing query throws
		// SQLException and no painter is made.
		this.genomes = DatabaseFetcher.getInstance().align_anno_GET(locSet);
		
		this.commonSettings = trackSettings;
		
		//alignParam can be null
		if (alignParam == null) {
			// Without parameters every genome is shown in stored order, and the diverged-only flag
			// keeps its default of true.
			int[] order = new int[genomes.length];
			for(int i = 0; i < order.length; i++) order[i] = i;
			displayGenomeIndices = order;
		}
		else {
			this.onlyDisplayPolymorphisms = alignParam.isShowOnlyDivergedBases();
			// The index array is used as given, so each entry must be a valid index into genomes
			// and into each block's sequences.
			displayGenomeIndices = alignParam.getIndicesForDisplayedGenomes();
		}
		
		boxColors = new Paint[10];
		// stroke must be a Color or the cast throws ClassCastException.
		for(int s = 0; s < 10; s++)
			boxColors[s] = getBoxColor((Color)stroke, s);
	}

	/**
	 * Order of painting: for each block, the backdrop and border, then windowed scores when zoomed
	 * out, then its entity, then letters and insert markers when zoomed in; genome labels are
	 * drawn last, over everything.
	 */
	@Override
	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
		// A stable axis index pins the vertical placement to that range axis instead of the one
		// passed in; -1 keeps the passed axis.
		if (this.stableRangeAxisIndex != -1) rangeAxis = plot.getRangeAxis(this.stableRangeAxisIndex);
		
		// Polys added since the last draw are sorted once here, so the index lookup below runs
		// over a sorted list.
		if (needSorting) {
			Collections.sort(stackPolys);
			needSorting = false;
		}
		
		// Inclusive pair of indices into stackPolys covering the visible integer coordinates; a
		// null result skips block painting and leaves only the labels.
		int[] hitIndices = getLowerUpperIndices((int)Math.ceil(domainAxis.getLowerBound()), (int)Math.floor(domainAxis.getUpperBound()));
		
		RectangleEdge rangeEdge = Plot.resolveRangeAxisLocation(plot.getRangeAxisLocation(), plot.getOrientation());
		double yBotPixels = rangeAxis.valueToJava2D(yMinVal, dataArea, rangeEdge);
		double yTopPixels = rangeAxis.valueToJava2D(yMaxVal, dataArea, rangeEdge);
		
		// Java2D y grows downwards, so bottom minus top gives a positive height in pixels.
		double trackHeight = yBotPixels - yTopPixels;
		
		int numGenomesToDisplay = displayGenomeIndices.length;
		
		double horizPixelsPerBase = dataArea.getWidth() / domainAxis.getRange().getLength();
		boolean showBases = horizPixelsPerBase >= this.minPixelsPerBase;
		
		//compute the size of the gaps between genome sequences. They can't be bigger than 12, but otherwise they scale
		double lowerGap = 2;
		double gTrackGapHeight = Math.min(12, (trackHeight - lowerGap)/(numGenomesToDisplay+1));

		// Example: a trackHeight of 100 with 3 genomes gives a gap of min(12, 98/4 = 24.5) = 12
		// and a row height of (100 - 2 - 36)/3 ≈ 20.7, and lowerGap is left at the bottom.
		double gTrackHeight = (trackHeight - lowerGap - gTrackGapHeight * numGenomesToDisplay) / numGenomesToDisplay;

		double[] yTops = new double[numGenomesToDisplay];
		double[] yBots = new double[numGenomesToDisplay];
		double[] yMids = new double[numGenomesToDisplay];
		double yGenomeTop = yTopPixels;
		// Stacks the rows from top to bottom, each preceded by one gap; yMids centres the letters
		// vertically.
		for(int i = 0; i < displayGenomeIndices.length; i++) {
			yGenomeTop += gTrackGapHeight;
			yTops[i] = yGenomeTop;
			yGenomeTop += gTrackHeight;
			yBots[i] = yGenomeTop;
			yMids[i] = (yTops[i] + yBots[i])/2.0;
		}
		
		XPixelFetcher pixelFetch = new XPixelFetcher(dataArea, domainAxis);
	
		//letter sequence size
		double pixelHeight = gTrackHeight;
		float widthBasedFontSize = (float)horizPixelsPerBase;
		float heightBasedFontSize = (float)(pixelHeight * 0.7);
		// Letters must fit both the base width and 70% of the row height; for example, 12 px per
		// base with 20 px rows gives min(12, 14) = 12.
		float fontSize = Math.min(widthBasedFontSize, heightBasedFontSize);
		Font letterFont = defaultTextFont.deriveFont(Math.min(28, fontSize));
		// The caret font for insert markers is 1.5 times the letter size; both sizes are capped at
		// 28.
		Font gapFont = defaultTextFont.deriveFont(Font.BOLD, (float)Math.min(28, Math.min(28, fontSize*1.5)));
		
		if (hitIndices != null) {
			for(int polyIndex = hitIndices[0]; polyIndex <= hitIndices[1]; polyIndex++) {
				TrackPoly poly = stackPolys.get(polyIndex);
				AlignedLocation al = ((AlignedLocation)poly.getLocation());
				
				String tooltip = getBlockTooltip(al);
				
				//skip polys that fall outside of the current visible range
				if (poly.getLocation().getMin() > domainAxis.getUpperBound() || poly.getLocation().getMax() < domainAxis.getLowerBound())
					continue;
				
				// Clips the block to the whole visible coordinates; subLoc then limits base
				// iteration to what is on screen.
				int xLeft  = (int)Math.max(Math.ceil(domainAxis.getLowerBound()),  poly.getLocation().getMin());
				int xRight = (int)Math.min(Math.floor(domainAxis.getUpperBound()), poly.getLocation().getMax());
				Location subLoc = new Location(xLeft, xRight, true, al.getSequence());
				// Coordinates mark base centres, so ±0.5 takes the outer edges of the first and
				// last visible bases.
				double xLeftPixels = pixelFetch.getXpixelAtCoordinate(xLeft - 0.5);
				double xRightPixels = pixelFetch.getXpixelAtCoordinate(xRight + 0.5);
				// Pixel width of one base divided by 1.98, a little over half, so boxes drawn at
				// centre ± this value slightly overlap their neighbours; 100 px over 10 bases
				// gives about 5.05.
				double halfBasePixel = (((xRightPixels - xLeftPixels) / (xRight - xLeft + 1))) / 1.98;
				GeneralPath area = polyMaker.getPathForShape(xLeftPixels, xRightPixels, yTopPixels, yBotPixels, dataArea.getWidth(), true);
				g2.setPaint(bgColor);
				g2.fill(area);
				// The border takes the block's own paint only when bases are shown; when zoomed
				// out it is dark grey.
				if (!showBases) g2.setPaint(Color.DARK_GRAY);
				else g2.setPaint(poly.getBorderPaint());
				g2.setStroke(new BasicStroke(1));
				g2.draw(area);
				
				if (!showBases) {
					//paint windowed scores
					int numWindows = al.getNumScoreWindows();
					g2.setStroke(new BasicStroke(0));
					
					
					// Number of scoring windows that share one horizontal pixel; above 1, windows
					// are sampled once per pixel, otherwise each visible window is filled as its
					// own box.
					double windowsPerPixel = (domainAxis.getRange().getLength() / StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE) / (dataArea.getWidth());
					
					//Too many windows to paint on a window-by-window basis
					if (windowsPerPixel > 1) {
						g2.setStroke(new BasicStroke(1));
						double blockLeftPixels = pixelFetch.getXpixelAtCoordinate(poly.getLocation().getMin() - 0.5);
						for(int pixel = (int)xLeftPixels; pixel <= (int)xRightPixels; pixel++) {
						
							// Picks the window under the pixel centre, measured from the block's
							// left edge, then clamps it into 0 to numWindows-1; with 4 windows per
							// pixel, the pixel 3 px right of the edge gives 4*4 - 2 = 14.
							int windowIndex = (int)(windowsPerPixel * (pixel - blockLeftPixels + 1) - (windowsPerPixel / 2.0));
							windowIndex = Math.min(Math.max(0, windowIndex), numWindows-1);
							
							for(int i = 0; i < displayGenomeIndices.length; i++) {
								// The reference row is not looked up and always takes shade 9, the
								// full stroke colour.
								int score = displayGenomeIndices[i] == 0? 9 : al.getScore(displayGenomeIndices[i], windowIndex);
								g2.setPaint(boxColors[score]);
								g2.drawLine(pixel, (int)yTops[i], pixel, (int)yBots[i]);
							}
						}
					}
					else {
						int xMin = poly.getLocation().getMin();
						// Windows start at 1, 1+W, 1+2W and so on, where W is the window size;
						// with W = 10, xLeft 25 rounds down to 21 and block min 3 rounds to 1, so
						// firstWindow = (21-1)/10 = 2.
						int xStart = xLeft - ((xLeft-1) % StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE);
						int xMinStart = xMin - ((xMin-1) % StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE);

						int firstWindow = (xStart - xMinStart)/StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE;
						
						for(int windowIndex = firstWindow; windowIndex < numWindows; windowIndex++) {	
							int xEnd = xStart + StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE - 1;

							double xPixL = pixelFetch.getXpixelAtCoordinate(Math.max(xLeft, xStart));
							double xPixR = pixelFetch.getXpixelAtCoordinate(Math.min(xRight, xEnd));
							// Pixel positions are base centres, so shifting inner edges out by
							// half a base makes neighbouring windows meet at base boundaries.
							if (windowIndex != firstWindow) xPixL -= halfBasePixel;
							if (windowIndex != numWindows)  xPixR += halfBasePixel;
							
							xPixL = Math.round(xPixL);
							xPixR = Math.round(xPixR);
							
							for(int i = 0; i < displayGenomeIndices.length; i++) {				
								GeneralPath windowArea = new GeneralPath();
								windowArea.moveTo((float)xPixL, (float)yBots[i]);	
								windowArea.lineTo((float)xPixL, (float)yTops[i]);	
								windowArea.lineTo((float)xPixR, (float)yTops[i]);	
								windowArea.lineTo((float)xPixR,  (float)yBots[i]);
								windowArea.closePath();
								
								int score = displayGenomeIndices[i] == 0? 9 : al.getScore(displayGenomeIndices[i], windowIndex);
								g2.setPaint(boxColors[score]);
								g2.fill(windowArea);
							}
							
							// Stops after the window that contains xRight, so only visible windows
							// are filled; numWindows bounds the loop otherwise.
							if (xEnd >= xRight) break;
							xStart += StaticSettings.ALIGNMENT_SCORING_WINDOW_SIZE;
						}
					}
				}
				
				//add the extended entity so it easily knows about alignment positions
				String url = "L=" + poly.getLocation().getUNIQUE_ID() + ",TS=" + trackSettingsIndex;
				// Registered at every zoom level, so the whole block shape is always a hotspot.
				addExtendedEntity(info, area, rendererIndex, tooltip, url, al);
				
				if (showBases) {
					// Only blocks that intersect the visible sub-location are fetched; insert
					// blocks are skipped here and handled in the second pass below.
					List<AlignmentIterator.SeqBlock> blocks = al.getBlocksForSubLocation(subLoc, true, true, true);
					//paint letters
					g2.setPaint(Color.BLACK);
					g2.setFont(letterFont);
					
					
					for(AlignmentIterator.SeqBlock block : blocks) {
						if (block.isInsert()) continue;
						// One string per alignment sequence for this block, all indexed by
						// charIndex; seqs[0] is the reference.
						String[] seqs = al.getSubsequences(block);
						int charIndex = 0;
						for(int x = block.getStart(); x <= block.getEnd(); x++) {
							double xPixel = pixelFetch.getXpixelAtCoordinate(x);
							double xLp = xPixel - halfBasePixel;
							double xRp = xPixel + halfBasePixel;
							for(int i = 0; i < displayGenomeIndices.length; i++) {
								boolean isReferenceSequence = displayGenomeIndices[i] == 0;
								GeneralPath letterboxArea = new GeneralPath();
							
								//TODO: should we paint the inserts as blocks here too?
								char letter = seqs[displayGenomeIndices[i]].charAt(charIndex);
								
								// Example: a reference 'A' and another genome's 'A' gives '.',
								// while 'G' stays 'G'; gaps and the reference row itself are never
								// collapsed.
								if (onlyDisplayPolymorphisms && !isReferenceSequence && letter != '-' && seqs[0].charAt(charIndex) == letter) letter = conservedChar; 
								
								letterboxArea.moveTo((float)xLp, (float)yBots[i]);	
								letterboxArea.lineTo((float)xLp, (float)yTops[i]);	
								letterboxArea.lineTo((float)xRp, (float)yTops[i]);	
								letterboxArea.lineTo((float)xRp,  (float)yBots[i]);
								letterboxArea.closePath();
								g2.setPaint(this.getFill(letter));
								g2.fill(letterboxArea);

								
								//Text
								if (fontSize > 3) {
									Color textColor = letter == '-'? Color.LIGHT_GRAY : Color.black;
									g2.setPaint(textColor);
									TextFormattingUtilities.drawString(Character.toString(letter), g2, (float)xPixel, (float)yMids[i], TextAnchor.CENTER);
								}
							} 
							charIndex++;
						}
					}
					
					//paint represented insertions above the alignment - don't bother if too small
					if (fontSize > 3) {
						// Insert carets use the same fontSize > 3 cutoff as the letters.
						g2.setColor(Color.black);
						g2.setFont(gapFont);
						
						for(AlignmentIterator.SeqBlock block : blocks) {
							if (!block.isInsert()) continue;
							
							String[] gaps = al.getSubsequences(block);
							// Carets sit halfway between the block start and the next base, on the
							// top edge of each genome's row.
							double xPosition = block.getStart() + 0.5;
							double xGapPixel = pixelFetch.getXpixelAtCoordinate(xPosition);
							int numVisibleGaps = 0;
							// The reference genome is skipped and never gets a marker.
							for(int i = 0; i < displayGenomeIndices.length; i++) {
								if (displayGenomeIndices[i] == 0) continue;
								// An insert counts for a genome only if its string contains a
								// character other than a hyphen; an all-hyphen entry gets no
								// caret.
								if (gaps[displayGenomeIndices[i]].matches(".*[^-].*")) {
									numVisibleGaps++;
									TextFormattingUtilities.drawString("^", g2, (float)xGapPixel, (float)yTops[i], TextAnchor.CENTER);
								}
							}
							
							if (numVisibleGaps > 0) {
								String gapTooltip = getInsertTooltip(block, gaps);
									
								// The hotspot is one base wide, centred on the caret, and spans
								// the full track height.
								Shape hotspot = new Rectangle((int)Math.round(xGapPixel - halfBasePixel), (int)Math.round(yTopPixels), 
														(int)Math.round(halfBasePixel*2), (int)Math.round(yBotPixels - yTopPixels));

								// IN= carries the insert's start coordinate, so a click can tell
								// which insertion was hit.
								String gapUrl = "L=" + poly.getLocation().getUNIQUE_ID() + ",IN=" + block.getStart() + ",TS=" + trackSettingsIndex;
								
								addExtendedEntity(info, hotspot, rendererIndex, gapTooltip, gapUrl, al);
							}
						}
					}
				}
			}
		}
		
		//draw labels
		if (hitIndices != null && !(stackPolys.get(hitIndices[0]).getLocation().getMin() > domainAxis.getLowerBound())) {
			// Labels are white when the first listed block starts at or left of the visible edge,
			// so that block lies under them; otherwise they are light grey.
			g2.setPaint(Color.WHITE);
		}
		else {
			g2.setPaint(Color.LIGHT_GRAY);
		}
			
		g2.setFont(headerFont);
		for(int i = 0; i < displayGenomeIndices.length; i++) {
			double y = yTops[i];
			// Each name sits 9 px in from the left edge, resting on the top of its row inside the
			// gap above it.
			TextFormattingUtilities.drawString(genomes[displayGenomeIndices[i]], g2, (float)dataArea.getMinX() + 9, (float)y, TextAnchor.BOTTOM_LEFT);
		}
		
		
		return;
	}

	@Override
	public synchronized void addTrackPolys(List<TrackPoly> polys) {
		// Marks the list unsorted; draw sorts it before the next use.
		this.needSorting = true;
		// With axisStyle on, only plus-strand polys stay here and minus-strand ones go to the
		// companion minus-strand track.
		if (!this.axisStyle) 
			this.stackPolys.addAll(polys);
		else {
			List<TrackPoly> plusPolys = new ArrayList<TrackPoly>();
			List<TrackPoly> minusPolys = new ArrayList<TrackPoly>();
			
			for(TrackPoly sp : polys) {
				if (sp.getLocation().isPlusStrand())
					plusPolys.add(sp);					
				else
					minusPolys.add(sp);
			}
			
			this.stackPolys.addAll(plusPolys);
			this.optionalMinusStrandTrack.addTrackPolys(minusPolys);
		}
	}
	
	public void setShowOnlyDivergedBases(boolean showDiverged) {
		// Also writes the choice into the track style so the stored settings match what is
		// painted; commonSettings is the TrackSettings given to the constructor, so the cast
		// holds.
		this.onlyDisplayPolymorphisms = showDiverged;
		((TrackSettings)this.commonSettings).getTrackStyle().getAlignmentDisplay().setShowOnlyDivergedBases(showDiverged);
	}
	
	public boolean isShowOnlyDivergedBases() {
		return this.onlyDisplayPolymorphisms;
	}
	
	private static Color getFill(char c) {
		switch(c) {
		case 'A': return aColor;
		case 'C': return cColor;
		case 'G': return gColor;
		case 'T': return tColor;
		case '.': return conservedColor;
		case '-': return hyphenColor;
		}
		// Only uppercase bases, '.' and '-' have colours; any other character, lowercase included,
		// fills white.
		return Color.WHITE;		
	}
	
	private Paint getBoxColor(Color c, int score) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		
		// Scales each channel linearly with score out of 9: score 9 gives the stroke colour and 0
		// gives black; a red channel of 180 at score 3 gives 60.
		return new Color(Math.min(255, (int)(0.0 + score * (r / 9.0))),  Math.min(255, (int)(0.0 + score * (g / 9.0))),  Math.min(255, (int)(0.0 + score * (b / 9.0))));
		
	}
	
	private String getInsertTooltip(AlignmentIterator.SeqBlock block, String[] inserts) {
		
		StringBuffer sb = new StringBuffer();
		// NumberFormat.getInstance groups digits by the default locale.
		sb.append("<html><font size=4><b><i>" + NumberFormat.getInstance().format(block.getInsertSize()) + "bp insert (after base# " + block.getStart() + ")</b></i></font>");
		
		
		// More than 10 sequences, or a first insert string longer than 150 characters, gets only
		// the header line.
		if (inserts.length > 10 || inserts[0].length() > 150) return sb.toString();
		
		sb.append("<font size=2><hr>");
		
		// Lists every displayed genome in row order, including the reference and genomes whose
		// insert is all hyphens.
		for(int i = 0; i < displayGenomeIndices.length; i++) {
			if (i > 0) sb.append("<hr>");
			
			sb.append("<i>" + genomes[displayGenomeIndices[i]] + "</i>" + "<br><tt>" + inserts[displayGenomeIndices[i]] + "</tt>");
		}
		return sb.toString();
	}
	
	public String getBlockTooltip(AlignedLocation loc) {
		DecimalFormat format = new DecimalFormat("###,###,###");
		StringBuffer tt = new StringBuffer();
		tt.append("<html><font size=3><b><i>Alignment Block: ");
		tt.append(loc.toString());
		tt.append(" (");
		tt.append(format.format(loc.getLength()));
		tt.append(" bp)");
		tt.append("</b></i></font><hr>");
		
		String[] headers = loc.getHeaders();
		// Headers are numbered from 1 in display row order, not by alignment index.
		for(int i = 0; i < displayGenomeIndices.length; i++) {
			if (i > 0) tt.append("<br>");
			tt.append("#" + (i+1) + ": " + headers[displayGenomeIndices[i]]);
		}
		
		
		tt.append("</html>");
		
		return tt.toString();
	}
	
	/**
	 * draw calls this on each repaint, once per visible block and once per insert that has a
	 * visible marker.
	 */
	private void addExtendedEntity(PlotRenderingInfo info, Shape hotspot, int rendererIndex, String toolTipText, String urlText, AlignedLocation loc)
    {
        if (info == null) return;    //No Plot Info
	
        EntityCollection entities = info.getOwner().getEntityCollection();
        if (entities == null) return;    //No Entity collection
        
        //add in ours
        ExtendedAlignmentXYAnnotationEntity entity = new ExtendedAlignmentXYAnnotationEntity(loc, hotspot, rendererIndex, toolTipText, urlText, this.commonSettings);
        // The entity carries this track's settings, so handlers can reach them through
        // ExtendedEntity.
        entities.add(entity);
     }
	
}
