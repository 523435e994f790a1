/*
 * Paints a stacked gene-annotation track on a JFreeChart plot: each visible gene gets one
 * horizontal lane per isoform, with introns as lines, noncoding and coding exons as filled shapes
 * marked with direction carets and, at high zoom, one amino-acid glyph per codon, followed by the
 * gene name and any inner text. addTrackPolys adds polygons and marks them unsorted. draw sorts
 * lazily, finds the visible index range and walks StackBatcher batches row by row. In axis-style
 * mode a second painter holds the minus strand; addTrackPolys routes minus-strand polygons to it
 * and draw paints it first. Hover entities are added only when the rendering info carries an
 * entity collection.
 */
package plot.track.painters;

import annotations.enums.AminoAcid;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.SequenceDirection;
import annotations.enums.Species;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import plot.settings.TrackSettings;
import plot.track.polys.GenePoly;
import plot.track.polys.PolygonMaker;
import plot.track.polys.RectanglePoly;
import plot.track.polys.TrackPoly;
import plot.track.utilities.AminoShapeSet;
import plot.track.utilities.RowCoordinateCalculator;
import plot.track.utilities.StackBatcher;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.sequence.CodonFactory;
import utilities.sequence.CodonFetcher;
import utilities.sequence.CodonIterator;
import utilities.sequence.SequenceUtilities;

public class GeneTrackPainter extends BasicTrackPainter{
	/**
	 * Dash pattern of 4 pixels on and 2 off, used for noncoding exon borders in gradient mode.
	 */
	private static float[] dashedStroke = {4,2};
	/**
	 * Base font for gene names; the actual size is derived for each gene from row height and
	 * neighbour spacing.
	 */
	private static Font defaultTextFont = new Font("SansSerif", Font.BOLD | Font.ITALIC, 14);
	/**
	 * Base font for amino-acid glyphs; its size comes from pixels per base and row height, capped
	 * at 36.
	 */
	private static Font defaultProteinFont = new Font("SansSerif", Font.BOLD, 18);
	/**
	 * A gene name is hidden when its nearest neighbouring gene midpoint lies closer than this many
	 * pixels.
	 */
	private static final double minNumberOfPixelsFromGeneNameMidpoints = 4;
	private static final float minFontSize = 2;
	private static final Stroke caretStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);	
	/**
	 * Translucent light grey drawn behind inner text so it stays readable over intron lines and
	 * stacked isoform lanes.
	 */
	private static Paint textBackgroundShadow = new Color(230,230,230,90);
	private final CodonFetcher codonFetcher;
	
	private static Stroke lineStroke = new BasicStroke(1);
	/**
	 * True in gradient or edit mode; coding exons then use the fill colour as is instead of a
	 * darker shade.
	 */
	private final boolean noExonShading;
	private final boolean isGradientMode;
	private final int trackSettingsIndex;
	/**
	 * Nothing in this class reassigns this, so names go above the row band on the plus strand and
	 * below it on the minus strand, and that space is reserved in each row.
	 */
	private boolean geneNamesAbove = true;
	/**
	 * Every exon except the strand-terminal one is drawn as a plain rectangle, so only the last
	 * exon takes the shape from polyMaker.
	 */
	private final PolygonMaker internalExonPolyMaker = new RectanglePoly();


	/**
	 * Non-coding shading, codon translation for the species, and the optional minus-strand
	 * sub-painter are all fixed here.
	 */
	public GeneTrackPainter(Species species, Paint outlinePaint, Paint fillPaint, double yMaxVal, double yMinVal, TrackSettings trackSettings, int trackSettingsIndex, int stableRangeAxisIndex, PolygonMaker polyMaker, boolean isGradientMode, boolean isEditMode, boolean axisTrack) {
		super(outlinePaint, fillPaint, yMaxVal, yMinVal, trackSettings, trackSettingsIndex, stableRangeAxisIndex, polyMaker, axisTrack);
		this.noExonShading = isGradientMode || isEditMode;
		this.isGradientMode = isGradientMode;
		this.codonFetcher = CodonFactory.getCodonFetcher(species);
		this.trackSettingsIndex = trackSettingsIndex;
		
		// In axis-style mode the minus strand gets its own non-axis painter spanning yMinVal up to
		// the midpoint of the value range; addTrackPolys and draw both delegate to it.
		if (axisTrack) {
			optionalMinusStrandTrack = new GeneTrackPainter(species, outlinePaint, fillPaint, (yMaxVal + yMinVal)/2, yMinVal, trackSettings, trackSettingsIndex, stableRangeAxisIndex, polyMaker, isGradientMode, isEditMode, false);
			optionalMinusStrandTrack.setIsPlusStrand(false);
		}
	}

	@Override
	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
		// The minus-strand painter draws first, so anything this painter draws afterwards lands on
		// top.
		if (optionalMinusStrandTrack != null) {
			optionalMinusStrandTrack.draw(g2, plot, dataArea, domainAxis, rangeAxis, rendererIndex, info);
		}
		
		// A stable range axis, when set, replaces the renderer's axis so track rows keep their
		// pixel position whatever axis JFreeChart passes in.
		if (stableRangeAxisIndex != -1) {
			rangeAxis = plot.getRangeAxis(stableRangeAxisIndex);
		}
		
		// Sorting is deferred from addTrackPolys to here, so several additions cost only one sort
		// before the next paint.
		if (needSorting) {
			Collections.sort(stackPolys);
			needSorting = false;
		}

		// Only whole bases inside the view are queried (ceil of the lower bound, floor of the
		// upper); a null result means no polygon is visible and nothing is drawn.
		int[] hitIndices = getLowerUpperIndices((int)Math.ceil(domainAxis.getLowerBound()), (int)Math.floor(domainAxis.getUpperBound()));	

		if (hitIndices == null) {
			return;
		}

		XPixelFetcher xPixelFetch = new XPixelFetcher(dataArea, domainAxis);
		YPixelFetcher yPixelFetch = new YPixelFetcher(dataArea, rangeAxis);

		double yTrackBotPixels = yPixelFetch.getPixelAsDouble(yMinVal);
		double yTrackTopPixels = yPixelFetch.getPixelAsDouble(yMaxVal);
		double yTrackHeight = yTrackBotPixels - yTrackTopPixels;

		// Tooltip and click entities are only built when the caller asked for rendering info with
		// an entity collection.
		boolean hasEntities = (info != null && info.getOwner().getEntityCollection() != null); 

		// One row spans the whole track height; the per-batch row count passed below splits it
		// into stacked rows.
		RowCoordinateCalculator rowYCoordinates = new RowCoordinateCalculator(1, 0, 0, yTrackTopPixels, yTrackBotPixels, yTrackHeight, yTrackHeight, isPlusStrand);

		// Remembers the largest gene midpoint of earlier batches, so the first gene of a row can
		// still measure label spacing against genes already drawn.
		int lastPolyMidpointOfPreviousBatch = -1;
		int highestPolyMidpointOfCurrentBatch; 

		StackBatcher batcher = new StackBatcher(stackPolys, hitIndices, false);

		float prefFontSize = GlobalSettings.getInstance().getPreferredGeneNameFontSize();

		while ( batcher.hasNextBatch() ) {
			List<List<TrackPoly>> stackRows = batcher.getNextBatch();

			int numRows = stackRows.size();
			int rowNumber = 1;

			highestPolyMidpointOfCurrentBatch = -1;
			for (List<TrackPoly> polyRow: stackRows) {

				double[] yRowVals = rowYCoordinates.getYtopYbotForRow(rowNumber, numRows);
				double yRowBotPixels = yRowVals[0];
				double yRowTopPixels = yRowVals[1];
				double yRowHeight = yRowBotPixels - yRowTopPixels;



				// Caps label size by row height and the user preference: a 30-pixel row with
				// preference 14 gives min(20, 14, 140) = 14, while a 9-pixel row gives 6.
				float maxFontSize = (float) Math.min(yRowHeight / 1.5, Math.min(prefFontSize, yRowHeight / 3 * 14));

				// Make some space for the text to go above the row
				if (isPlusStrand) {
					if (geneNamesAbove) {
						yRowTopPixels += maxFontSize * 1.2;
					}
					yRowBotPixels = Math.round(yRowBotPixels);
				} else {
					if (geneNamesAbove) {
						yRowBotPixels -= maxFontSize * 1.2;
					}
					yRowTopPixels = Math.round(yRowTopPixels);
				}
				yRowHeight = yRowBotPixels - yRowTopPixels;

				int polyIdx = -1;
				for (TrackPoly poly: polyRow) {
					polyIdx++;
					// Every polygon in this track must be a GenePoly; the cast fails otherwise.
					GenePoly genePoly = (GenePoly) poly;
					GeneAnno gene = genePoly.getGene();

					highestPolyMidpointOfCurrentBatch = Math.max(highestPolyMidpointOfCurrentBatch, gene.getMidpointRoundDown());

					// Identifier attached to every entity of this gene, e.g. "G=42,TS=3"; exon
					// entities append isoform and exon indices.
					String url = "G=" + gene.getUNIQUE_ID() + ",TS=" + trackSettingsIndex;

					int numIsoforms = gene.getGeneIsoforms().length;

					// Lanes are separated by gaps of at least 1/20 of the row. For a 100-pixel row
					// with 2 isoforms the gap is 100/20 = 5 and each lane is (100 - 3*5)/2 = 42.5
					// pixels high.
					double isoTrackGapHeight = yRowHeight / Math.max(20, numIsoforms + 4);
					double isoTrackHeight = Math.max(0.1, (yRowHeight - (isoTrackGapHeight * (numIsoforms + 1))) / (numIsoforms));

					BasicStroke intronStroke = new BasicStroke(Math.min(3, (float)isoTrackHeight/5), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);

					// Exon borders thin out as isoforms multiply: 1 isoform allows 1 pixel, 6
					// isoforms 0.5.
					float maxStrokeSize = Math.min(1f, 3f / numIsoforms);

					// The fill paint must be a Color; this cast and the ones below assume it.
					int baseOpacity = ((Color)poly.getFillPaint()).getAlpha();

					Color codingExonColor; 
					if (!noExonShading) {
						codingExonColor = GuiUtilityMethods.changeOpacity(((Color)poly.getFillPaint()).darker(), baseOpacity);
					} else {
						codingExonColor = GuiUtilityMethods.changeOpacity(((Color)poly.getFillPaint()), baseOpacity);
					}

					Color nonCodingExonColor;
					if (!isGradientMode) {
						 // Noncoding exons use 40% of the base opacity with a floor of 25: opacity
						 // 200 gives 80, opacity 50 gives 25.
						 nonCodingExonColor = GuiUtilityMethods.changeOpacity(((Color)poly.getFillPaint()), (int)Math.max(25, ((double)baseOpacity/2.5)));
					} else {
						nonCodingExonColor = codingExonColor;
					}

					Color codingCaretColor = GuiUtilityMethods.changeOpacity(codingExonColor, 200);
					Color nonCodingCaretColor = GuiUtilityMethods.changeOpacity(nonCodingExonColor, 100);
					int isoCount = 1;

					double yIsoTop = yRowTopPixels;

					for (GeneIsoform isoform: gene.getGeneIsoforms()) {

						// The last exon is the one at the strand's 3' end: the highest max on
						// plus, the lowest min on minus.
						Location lastExon = isoform.getLastExon(isPlusStrand);

						int biggest = isoform.getLargestExonSize();

						// Border width scales with the largest exon's on-screen width: a 100-base
						// exon at 0.05 pixels per base gives 0.5, clamped to 0.1..maxStrokeSize.
						float strokeSize = (float) Math.max(0.1, Math.min(maxStrokeSize, biggest * xPixelFetch.getPixelsPerBase() / 10));
						BasicStroke borderStroke =  new BasicStroke(strokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
						BasicStroke nonCodingGradientBorderStroke = new BasicStroke(borderStroke.getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10, dashedStroke, 0);

						// Each lane starts one gap below the previous lane's bottom, which is
						// carried in yIsoTop.
						yIsoTop += isoTrackGapHeight;
						double yIsoBot = yIsoTop + isoTrackHeight;

						double yIsoMid = yIsoTop + isoTrackHeight / 2;
						double yIsoHeight = yIsoBot - yIsoTop;
						// Carets span the middle third of the lane, from one third down to two
						// thirds down.
						double yCaretHigh = yIsoTop + yIsoHeight / 3;
						double yCaretLow = yIsoBot - yIsoHeight / 3;

						int numCodons = isoform.getNumberOfCodonsIfValid();
						// Letters need at least 3 pixels per base, a lane at least 3 pixels high,
						// and a valid coding sequence (codon count above zero).
						boolean drawAminoAcids = xPixelFetch.getPixelsPerBase() >= 3 && yIsoHeight >= 3 && numCodons > 0; 

						// An isoform one pixel wide or less collapses to a single vertical line at
						// its midpoint, clamped half a base inside the left edge of the view.
						if (xPixelFetch.getNumPixelsForLocation(isoform.getTxnLocation()) <= 1) {
							int pixel = (int) Math.round(xPixelFetch.getXpixelAtCoordinate(Math.max(domainAxis.getLowerBound() + 0.5, isoform.getTxnLocation().getMidpointRoundDown())));
							g2.setStroke(lineStroke);
							g2.setPaint(this.outlinePaint);
							g2.drawLine(pixel, (int) Math.round(yIsoBot), pixel, (int)Math.round(yIsoTop));
							isoCount++;
							yIsoTop = yIsoBot;
						} else {

							g2.setColor(((Color)this.fillPaint).darker());
							g2.setStroke(intronStroke);

							for (Location intron: isoform.getIntrons()) {

								// Introns wholly outside the view are skipped.
								if ( intron.getMin() > domainAxis.getUpperBound() || intron.getMax() < domainAxis.getLowerBound() ) {
									continue;
								}


								// Clipped to whole visible bases, then widened by half a base each
								// side because base n covers n-0.5..n+0.5. Intron 100..200 in view
								// 150..400 spans pixels for 149.5..200.5.
								int xLeft = (int) Math.max(Math.ceil(domainAxis.getLowerBound()), intron.getMin());
								int xRight = (int) Math.min(Math.floor(domainAxis.getUpperBound()), intron.getMax());

								int intronLowPixels = (int) Math.round(xPixelFetch.getXpixelAtCoordinate(xLeft - 0.5));
								int intronHighPixels = (int) Math.round(xPixelFetch.getXpixelAtCoordinate(xRight + 0.5));

								if (intronHighPixels - intronLowPixels > 0) {
									g2.drawLine(intronLowPixels, (int) Math.round(yIsoMid), intronHighPixels, (int) Math.round(yIsoMid));
								}
							}

							// Isoform name is added to the gene tooltip only when it is non-empty.
							String tooltip = gene.getToolTip();
							if (!isoform.getName().isEmpty()) {
								tooltip += "<hr><b>Isoform: </b>" + isoform.getName();
							}

							// Draw noncoding exons:
							int nonCodingExonIndex = -1;

							for (Location nonCodingExon: isoform.getExonsNonCoding()) {
								// The index is counted before the visibility skip, so N= still
								// matches the exon's position in the isoform's own list.
								nonCodingExonIndex++;
								if (nonCodingExon.getMin() > domainAxis.getUpperBound() || nonCodingExon.getMax() < domainAxis.getLowerBound()) {
									continue;
								}

								int xLeft = (int) Math.max(Math.ceil(domainAxis.getLowerBound()), nonCodingExon.getMin());
								int xRight = (int) Math.min(Math.floor(domainAxis.getUpperBound()), nonCodingExon.getMax());

								double noncodingExonLowPixels = xPixelFetch.getXpixelAtCoordinate(xLeft - 0.5);
								double noncodingExonHighPixels = xPixelFetch.getXpixelAtCoordinate(xRight + 0.5);

								boolean isLastExon = (!isPlusStrand && nonCodingExon.getMin() == lastExon.getMin()) || (isPlusStrand && nonCodingExon.getMax() == lastExon.getMax());

								PolygonMaker maker = isLastExon ? polyMaker : internalExonPolyMaker;

								// The path is built even for sliver exons so the hover entity
								// below still has an area.
								GeneralPath area = maker.getPathForShape(noncodingExonLowPixels, noncodingExonHighPixels, yIsoTop, yIsoBot, dataArea.getWidth(), poly.getLocation().isPlusStrand());

								// Exons one pixel wide or less become a vertical outline line
								// instead of a filled shape.
								if ( (noncodingExonHighPixels - noncodingExonLowPixels) <= 1 ){
									g2.setPaint(outlinePaint);
									g2.setStroke(lineStroke);
									int pixel = (int) Math.round((noncodingExonHighPixels + noncodingExonLowPixels)/2);
									g2.drawLine(pixel, (int) Math.round(yIsoBot), pixel, (int)Math.round(yIsoTop));
								} else  {

									g2.setColor(nonCodingExonColor);
									g2.fill(area);

									g2.setPaint(outlinePaint);
									// Gradient mode marks noncoding exon borders with the dashed
									// stroke, since fill shading there does not separate them from
									// coding exons.
									if (this.isGradientMode) {
										g2.setStroke(nonCodingGradientBorderStroke);
									} else {
										g2.setStroke(borderStroke);
									}

									g2.draw(area);

									g2.setStroke(caretStroke);
									g2.setColor(nonCodingCaretColor);

									double[] caretXcoordinates = getXcaretCoordinates(noncodingExonLowPixels, noncodingExonHighPixels, dataArea);

									for (int i = 0; i < caretXcoordinates.length; i++){
										// Plus strand draws ">" carets (apex at the caret x, arms
										// reaching left by xPixelsOffset); minus strand draws "<"
										// carets (apex offset to the left).
										if (gene.isPlusStrand()) {
											g2.drawLine((int)(caretXcoordinates[i] - xPixelsOffset), (int) yCaretHigh, (int)caretXcoordinates[i], (int) yIsoMid);
											g2.drawLine((int)caretXcoordinates[i], (int)yIsoMid, (int)(caretXcoordinates[i] - xPixelsOffset), (int) yCaretLow);
										} else {
											g2.drawLine((int)caretXcoordinates[i], (int) yCaretHigh, (int)(caretXcoordinates[i] - xPixelsOffset), (int) yIsoMid);
											g2.drawLine((int)(caretXcoordinates[i] - xPixelsOffset), (int)yIsoMid, (int)caretXcoordinates[i], (int) yCaretLow);
										}
									}
								}

								// Noncoding exon entities are keyed by isoform number and N=
								// index.
								if (hasEntities) {
									addExtendedEntity(info, area, rendererIndex, tooltip + "<br><b>Non-Coding Exon: </b>" + nonCodingExon.toString(), url + ",I=" + isoform.getIsoformNum() + ",N=" + nonCodingExonIndex, poly);
								}
							}


							// Draw coding exons:
							int codingExonIndex = -1;
							for (Location codingExon: isoform.getExonsCoding()) {
								codingExonIndex++;

								if (codingExon.getMin() > domainAxis.getUpperBound() || codingExon.getMax() < domainAxis.getLowerBound()) {
									continue;
								}

								int xLeft = (int) Math.max(Math.ceil(domainAxis.getLowerBound()), codingExon.getMin());
								int xRight = (int) Math.min(Math.floor(domainAxis.getUpperBound()), codingExon.getMax());

								double exonLowPixels = xPixelFetch.getXpixelAtCoordinate(xLeft - 0.5);
								double exonHighPixels = xPixelFetch.getXpixelAtCoordinate(xRight + 0.5);

								boolean isLastExon = (!isPlusStrand && codingExon.getMin() == lastExon.getMin()) || (isPlusStrand && codingExon.getMax() == lastExon.getMax());
								PolygonMaker maker = isLastExon ? polyMaker : internalExonPolyMaker;

								GeneralPath area = maker.getPathForShape(exonLowPixels, exonHighPixels, yIsoTop, yIsoBot, dataArea.getWidth(), poly.getLocation().isPlusStrand());

								if ( (exonHighPixels - exonLowPixels) <= 1 ){
									g2.setPaint(outlinePaint);
									g2.setStroke(lineStroke);
									int pixel = (int) Math.round((exonHighPixels + exonLowPixels)/2);
									g2.drawLine(pixel, (int) Math.round(yIsoBot), pixel, (int)Math.round(yIsoTop));
								} else {
									g2.setColor(codingExonColor);
									g2.fill(area);

									g2.setPaint(outlinePaint);
									g2.setStroke(borderStroke);

									g2.draw(area);


									// Carets are suppressed when amino-acid letters will be drawn
									// over the coding exons.
									if (! drawAminoAcids) {
										g2.setStroke(caretStroke);
										g2.setColor(codingCaretColor);

										double[] caretXcoordinates = getXcaretCoordinates(exonLowPixels, exonHighPixels, dataArea);

										for (int i = 0; i < caretXcoordinates.length; i++){
											if (gene.isPlusStrand()) {
												g2.drawLine((int)(caretXcoordinates[i] - xPixelsOffset), (int) yCaretHigh, (int)caretXcoordinates[i], (int) yIsoMid);
												g2.drawLine((int)caretXcoordinates[i], (int)yIsoMid, (int)(caretXcoordinates[i] - xPixelsOffset), (int) yCaretLow);
											} else {
												g2.drawLine((int)caretXcoordinates[i], (int) yCaretHigh, (int)(caretXcoordinates[i] - xPixelsOffset), (int) yIsoMid);
												g2.drawLine((int)(caretXcoordinates[i] - xPixelsOffset), (int)yIsoMid, (int)caretXcoordinates[i], (int) yCaretLow);
											}
										}
									}
								}

								if (hasEntities) {
									// Coding exon entities use C= with the coding-exon index, so
									// the two exon kinds cannot collide.
									addExtendedEntity(info, area, rendererIndex, tooltip + "<br><b>Coding Exon: </b>" + codingExon.toString(), url + ",I=" + isoform.getIsoformNum() + ",C=" + codingExonIndex, poly);
								}
							}
							if (drawAminoAcids) {
								// Letters are one base wide and at most half a row high, e.g. 8
								// pixels per base in a 40-pixel row gives size 8.
								final float widthBasedFontSize = (float) (xPixelFetch.getPixelsPerBase() * 1);
								final float heightBasedFontSize = (float) (yRowHeight * .5);
								final float fontSize = Math.min(widthBasedFontSize, heightBasedFontSize);
								final Font letterFont = defaultProteinFont.deriveFont(Math.min(36f, fontSize));

								AminoShapeSet shaper = new AminoShapeSet(letterFont, g2);

								// Cyclic gradients give normal, stop (red) and start (green)
								// letters a shaded look.
								final Paint aaPaint = new GradientPaint(4f, fontSize / 2, codingCaretColor, 0f, fontSize / 3, codingCaretColor.darker().darker(), true);
								final Paint aaStopPaint = new GradientPaint(4f, fontSize / 2, new Color(255, 0, 0), 0f, fontSize / 3, new Color(230, 50, 50), true);
								final Paint aaStartPaint = new GradientPaint(4f, fontSize / 2, new Color(0, 200, 0), 0f, fontSize / 3, new Color(25, 150, 25), true);

								CodonIterator codonIterator = new CodonIterator(isoform);

								// The visible window as a plus-strand Location on the isoform's
								// sequence, used to find and clip codons.
								Location visibleLoc = new Location((int)Math.ceil(domainAxis.getLowerBound()), (int)Math.floor(domainAxis.getUpperBound()), true, isoform.getTxnLocation().getSequence());

								int firstVisibleCodon = codonIterator.getFirstVisibleCodon(visibleLoc);

								// When no codon is in view the lane advance is done here, because
								// continue skips the shared advance after the codon loop.
								if (firstVisibleCodon == -1) {
									isoCount++;
									yIsoTop = yIsoBot;
									continue;
								}

								// Pixel centre of the first visible base; glyph positions are
								// offsets from it.
								final double xStart = dataArea.getMinX() +xPixelFetch.getPixelsPerBase() / 2;
								float strokewidth = (float) Math.max(.5, Math.min(1.5, xPixelFetch.getPixelsPerBase() / 20));
								BasicStroke codonEdgeStroke = new BasicStroke(strokewidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 2.5f, 1.5f }, 0f);

								// Codons are numbered 1..numCodons inclusive and read in
								// plus-strand order.
								for (int codon = firstVisibleCodon; codon <= numCodons; codon++) {
									List<Location> codonSpan = 	codonIterator.getCodonLocationsAsPlusStrand(codon);
									// The start codon is codon 1 on the plus strand and the last
									// codon on the minus strand.
									boolean isStartCodon = (isPlusStrand && codon == 1) || (! isPlusStrand && codon == numCodons);

									// Codons come in increasing position order, so the first one
									// starting right of the view ends the loop.
									if (codonSpan.get(0).getMin() > domainAxis.getUpperBound()) {
										break;
									}

									String codonSeq = "";

									// A codon split by an intron has several pieces; their
									// plus-strand bases are joined before translation.
									for (Location l: codonSpan) {
										codonSeq += l.attemptToFetchSequence(SequenceDirection.plusStrand);
									}

									// Minus-strand genes read the reverse complement of the joined
									// plus-strand bases.
									if (! gene.isPlusStrand()) {
										codonSeq = SequenceUtilities.reverseComplement(codonSeq);
									}

									AminoAcid aa = codonFetcher.getAminoAcid(codonSeq);

									// A dashed boundary line marks the left edge of each codon's
									// first piece.
									final int xPixel = (int)Math.round(xPixelFetch.getXpixelAtCoordinate(codonSpan.get(0).getMin() - .5));

									g2.setPaint(caretFill);
									g2.setStroke(codonEdgeStroke);
									g2.drawLine(xPixel, (int) yIsoTop, xPixel, (int) yIsoBot);

									Shape shape = shaper.getShape(aa);

									// A split codon gets its letter in every visible piece, each
									// centred on that piece's clipped span.
									for (Location loc: codonSpan) {
										if (loc.containsLocationIgnoreStrand(visibleLoc, LocationOverlapCriterion.AnyOverlap)) {
											final int start = Math.max(visibleLoc.getMin(), loc.getMin());
											final int end = Math.min(visibleLoc.getMax(), loc.getMax());

											final double mid = (end + start) / 2d;

											// Example: piece 1000..1002, view starting at 990, 10
											// pixels per base gives mid 1001, so the glyph is
											// centred at xStart + 110.
											double translateX = xStart + (mid - visibleLoc.getMin()) * xPixelFetch.getPixelsPerBase() - shape.getBounds2D().getWidth() / 2;
											double translateY = yIsoMid + shape.getBounds2D().getHeight() / 2;

											// The stop glyph is shifted by half its width and
											// height, and later outlined in dark red.
											if (aa == AminoAcid.Stop) {
												translateX += shape.getBounds2D().getWidth() / 2;
												translateY -= shape.getBounds2D().getHeight() / 2;
												g2.setPaint(aaStopPaint);
											} else if (isStartCodon) {
												g2.setPaint(aaStartPaint);
											} else {
												g2.setPaint(aaPaint);
											}

											// Translation is undone after drawing so later shapes
											// are not offset.
											g2.translate(translateX, translateY);
											g2.fill(shape);

											if (aa == AminoAcid.Stop) {
												g2.setStroke(new BasicStroke((float) Math.min(2, xPixelFetch.getPixelsPerBase() / 4)));
												g2.setPaint(Color.RED.darker());
												g2.draw(shape);
											} else if (isStartCodon && xPixelFetch.getPixelsPerBase() > 5) {
												g2.setStroke(new BasicStroke((float) Math.min(.5, xPixelFetch.getPixelsPerBase() / 20)));
												g2.setPaint(Color.GREEN.darker());
												g2.draw(shape);
											}
											g2.translate(-translateX, -translateY);
										}
									}
								}
							}

							// Moves the next isoform lane below this one.
							isoCount++;
							yIsoTop = yIsoBot;
						}
					}

					// Draw gene name:
					double geneMid = gene.getMidpointRoundDown();

					// Gene midpoint is clamped into the view; if clamping moved it, the gene is
					// off-edge and its label hugs the nearer edge.
					double geneX = Math.max(domainAxis.getLowerBound(), Math.min(domainAxis.getUpperBound(), geneMid));

					boolean offEdge = geneX != geneMid;

					float anchorX = (float) xPixelFetch.getXpixelAtCoordinate(geneX);

					TextAnchor textAnchor;
					float anchorY;

					// Plus-strand names sit above the exon band, minus-strand names below it,
					// anchored to face the band.
					if (geneNamesAbove) {
						if (!offEdge) {
							textAnchor = (gene.isPlusStrand()) ? TextAnchor.BOTTOM_CENTER : TextAnchor.TOP_CENTER;
						} else if (geneX < geneMid) {
							textAnchor = (gene.isPlusStrand()) ? TextAnchor.BOTTOM_RIGHT : TextAnchor.TOP_RIGHT;
						} else {
							textAnchor = (gene.isPlusStrand()) ? TextAnchor.BOTTOM_LEFT : TextAnchor.TOP_LEFT;
						}
						anchorY = (gene.isPlusStrand()) ? (float)yRowTopPixels : (float)yRowBotPixels;
					} else {
						if (!offEdge) {
							textAnchor = TextAnchor.CENTER;
						} else if (geneX < geneMid) {
							textAnchor = TextAnchor.CENTER_RIGHT;
						} else {
							textAnchor = TextAnchor.CENTER_LEFT;
						}
						anchorY = (float)((yRowBotPixels + yRowTopPixels) /2);
					}

					String text = gene.getName();


					// Off-edge names are grey and bracketed to show the gene centre lies outside
					// the view.
					if (!offEdge) {
						g2.setColor(Color.BLACK);
					} else {
						g2.setColor(Color.DARK_GRAY);
						text = "(" + text + ")";
					}

					// Finds the closest midpoint among the previous gene in the row (or the last
					// batch) and the next gene in the row (or the next batch).
					Integer closestInBpToMidpoint = null;
					if (polyIdx > 0) {
						int mid = ((GenePoly)polyRow.get(polyIdx - 1)).getGene().getMidpointRoundDown();
						closestInBpToMidpoint = Math.abs(gene.getMidpointRoundDown() - mid);
					} else if (lastPolyMidpointOfPreviousBatch != -1) {
						closestInBpToMidpoint = Math.abs(gene.getMidpointRoundDown() - lastPolyMidpointOfPreviousBatch);
					}

					if (polyIdx < polyRow.size() -1) {
						int mid = Math.abs(gene.getMidpointRoundDown() - ((GenePoly)polyRow.get(polyIdx + 1)).getGene().getMidpointRoundDown());
						if (closestInBpToMidpoint == null || mid < closestInBpToMidpoint) {
							closestInBpToMidpoint = mid;
						}
					} else {
						Integer mid = batcher.getMidpointOfNextTrackPolyIfAvailable();
						if (mid != null) {
							mid = Math.abs(mid - gene.getMidpointRoundDown());
							if (closestInBpToMidpoint == null || mid < closestInBpToMidpoint) {
								closestInBpToMidpoint = mid;
							}
						}
					}

					double closestInPixels;

					// A gene with no neighbour gets half the data width as its spacing.
					if (closestInBpToMidpoint != null) {
						closestInPixels = closestInBpToMidpoint * xPixelFetch.getPixelsPerBase();
					} else {
						closestInPixels = dataArea.getWidth() / 2;
					}

					boolean showText = ! (closestInPixels < minNumberOfPixelsFromGeneNameMidpoints);

					if (showText) {
						// The size fits the name into 1.8 times the spacing: 20 pixels for "ABC1"
						// gives 9, 100 pixels gives 45, capped by maxFontSize.
						float fontSize = (float) Math.max(minFontSize, Math.min(maxFontSize, (closestInPixels * 1.8 / text.length())));

						if (offEdge) {
							fontSize *= .8;
						}
						g2.setFont(defaultTextFont.deriveFont(fontSize));

						TextFormattingUtilities.drawString(text, g2, anchorX, anchorY, textAnchor);

						// The drawn name's bounds become a hover entity that carries only the gene
						// tooltip and url.
						Shape hotspot = TextFormattingUtilities.calculateStringBounds(text, g2, anchorX, anchorY, textAnchor);

						if (hasEntities) {
							addExtendedEntity(info, hotspot, rendererIndex, gene.getToolTip(), url, poly);
						}
					}


					if (genePoly.getText() !=null && !genePoly.getText().isEmpty()) {
						final double yMidPixels = (yRowBotPixels + yRowTopPixels) /2;

						final double width = xPixelFetch.getNumPixelsForLocation(poly.getLocation());
						// A null font means the inner text does not fit and is skipped.
						final Font f = getInnerFont(width, domainAxis.getRange().getLength(), poly.getText(), yRowHeight);
						if (f != null) {

							// The shadow is drawn only when intron lines or several lanes would
							// pass behind the text.
							if (gene.getNumIsoforms() > 1 || gene.getPrimaryIsoform() != null && gene.getPrimaryIsoform().getIntrons().length > 0) {
								Shape bounds = TextFormattingUtilities.calculateStringBounds("__" + genePoly.getText(), g2, anchorX, (float) yMidPixels, TextAnchor.CENTER);

								g2.setPaint(textBackgroundShadow);
								g2.fill(bounds);
							}

							if (!offEdge) {
								g2.setColor(Color.BLACK);
							} else {
								g2.setColor(Color.DARK_GRAY);
							}

							g2.setFont(f);


							g2.setColor(Color.BLACK);

							TextFormattingUtilities.drawString(genePoly.getText(), g2, anchorX,(float) yMidPixels, TextAnchor.CENTER);
						}
					}
				}

				rowNumber++;
			}

			// Carries the largest midpoint forward so the next batch can measure label spacing
			// against it.
			lastPolyMidpointOfPreviousBatch = Math.max(lastPolyMidpointOfPreviousBatch, highestPolyMidpointOfCurrentBatch);
		}

	}
	
	@Override
	public synchronized void addTrackPolys(List<TrackPoly> polys) {
		needSorting = true;
		
		// Outside axis-style mode every polygon stays here; in axis-style mode minus-strand
		// polygons go to the minus-strand painter, so this painter keeps only the plus strand.
		if (!axisStyle) {
			stackPolys.addAll(polys);
		} else {
			List<TrackPoly> plusPolys = new ArrayList<TrackPoly>();
			List<TrackPoly> minusPolys = new ArrayList<TrackPoly>();
			
			for (TrackPoly sp: polys) {
				if (sp.getLocation().isPlusStrand()) {
					plusPolys.add(sp);
				} else {
					minusPolys.add(sp);
				}
			}
			
			stackPolys.addAll(plusPolys);
			optionalMinusStrandTrack.addTrackPolys(minusPolys);
			
		}
	}
}
