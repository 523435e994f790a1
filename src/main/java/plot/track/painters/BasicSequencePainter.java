/*
 * Draws a sequence track as a JFreeChart XY annotation: when zoomed in far enough it paints each
 * visible base as a coloured letter, and it overlays strand-coloured highlight boxes or arrow
 * glyphs for stored locations. Highlights come in two lists, a permanent one and a temporary one
 * whose entries fade out and are dropped once their duration has passed. Callers add locations
 * through the synchronized highlight methods, which only mark a list as unsorted; the next draw
 * sorts it, prunes expired temporary entries, finds the visible slice with a linear scan and
 * paints it. Subclasses can override notifyDrawListeners, which draw calls only when the track
 * switches between drawing something and drawing nothing.
 */
package plot.track.painters;

import annotations.Sequence;
import annotations.enums.SequenceDirection;
import annotations.location.Location;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

import plot.track.entitites.LocatableXYAnnotationEntity;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.sequence.SequenceUtilities;

public class BasicSequencePainter extends AbstractXYAnnotation{

	/**
	 * The letter font is re-derived from this one on every draw at a size fitted to the zoom
	 * level; the arrow font is used at its fixed size for the narrow-highlight glyphs.
	 */
	protected static Font defaultTextFont = new Font ( "SansSerif", Font.BOLD, 18);
	protected static Font defaultArrowFont = new Font ( "SansSerif", Font.BOLD, 24);

	protected static Paint arrowFill = new GradientPaint(1f, 3f, new Color(15, 75, 0, 255), 3f, 4f, new Color(30, 100, 10, 255), true);
	/**
	 * These alphas are baked into the static paints when the class initialises, and they also
	 * serve as the maximum alpha for fading temporary highlights, so changing them later affects
	 * only the fades.
	 */
	protected static int fillOpacity = 100;
	protected static int borderOpacity = 155;

	protected static Paint plusFill = new GradientPaint(1f, 3f, new Color(0, 0, 255, fillOpacity), 6f, 8f, new Color(100, 100, 75, fillOpacity), true);
	protected static Paint plusBorder = new Color(0, 0, 75, borderOpacity);

	protected static Paint minusFill = new GradientPaint(1f, 3f, new Color(255, 0, 0, fillOpacity), 6f, 8f, new Color(150, 100, 0, fillOpacity), true);
	protected static Paint minusBorder = new Color(75, 0, 0, borderOpacity);

	/**
	 * Bases are drawn only when a base is strictly wider than this many pixels.
	 */
	protected static double minPixelsPerBase = 3;
	/**
	 * Data values on the range axis marking the track's top and bottom; draw converts them to
	 * pixels on each pass.
	 */
	protected double yMax, yMin;
	
	/**
	 * When not -1, draw swaps in the plot's range axis at this index instead of the renderer's
	 * axis, so the track's vertical placement does not follow the renderer.
	 */
	protected final int stableRangeAxisIndex;
	protected final Sequence seq;
	
	protected boolean visible = true;
	protected boolean showBothStrands = false;
	
	/**
	 * Both highlight lists must be in natural Location order before they are scanned; the two sort
	 * flags record that an add has happened since the last sort.
	 */
	private List<Location> highlightSequences = new ArrayList<Location>();
	private List<CountdownLocation> temporaryHighlights = new ArrayList<CountdownLocation>();
	private boolean sortRequired = false;
	private boolean sortTempRequired = false;
	/**
	 * Remembers whether the previous draw painted anything, so listeners are notified only when
	 * that changes.
	 */
	private boolean drewAnythingOnLastPass = false;
	
	
	public BasicSequencePainter ( double yMax, double yMin, int stableRangeAxisIndex, Sequence seq ) {
		this.seq = seq;
		this.yMax = yMax;
		this.yMin = yMin;
		this.stableRangeAxisIndex = stableRangeAxisIndex;
	}
	
	//TODO: Refactor for efficiency using binary searching instead
		// Have bit of overlap and put a prev / next not in view hint somewhere
	protected synchronized int[] getLowerUpperIndices ( int minX, int maxX ) {
		
		// Returns {first, last} indices of the sorted permanent list that can overlap minX..maxX,
		// or null when none can; it is meaningful only after draw has sorted the list.
		if ( highlightSequences.isEmpty() ) {
			return null;
		}
		
		int polyCount = highlightSequences.size();
		
		// Since the first entry starts furthest left, if it already begins past the view, so does
		// every entry.
		if ( highlightSequences.get(0).getMin() > maxX ) {
			return null;
		}
		
		int lowIndex = -1;
		int highIndex = -1;
				
		// lowIndex is the first entry ending at or after minX; highIndex is the last entry before
		// one starting past maxX. For [10-20], [30-40], [50-60] and view 25..45 this yields {1,
		// 1}. For [10-20], [50-60] and the same view it yields {1, 0}, and the draw loop then runs
		// zero times.
		for ( int i = 0 ; i < polyCount ; i++ ) {
			
			if ( lowIndex == -1 ) {
				if ( highlightSequences.get(i).getMax() >= minX ) {
					lowIndex = i;
				}
			}
			
			if ( highlightSequences.get(i).getMin() > maxX ) {
				break; //Guaranteed to be sorted based on start coord.
			}
			
			highIndex = i;
			
		}
		
		// lowIndex stays -1 when every entry ends before minX.
		if ( highIndex == -1 || lowIndex == -1 ) {
			return null;
		}
		
		return new int[]{lowIndex, highIndex};
	}
	
	//TODO: Refactor for efficiency using binary searching instead
		// Have bit of overlap and put a prev / next not in view hint somewhere
	protected synchronized int[] getLowerUpperTempIndices ( int minX, int maxX ) {
		
		// Same scan as getLowerUpperIndices, applied to the temporary list, which must also have
		// been sorted by draw first.
		if ( temporaryHighlights.isEmpty() ) {
			return null;
		}
		
		int polyCount = temporaryHighlights.size();
		
		if ( temporaryHighlights.get(0).getMin() > maxX ) {
			return null;
		}
		
		int lowIndex = -1;
		int highIndex = -1;
				
		for ( int i = 0 ; i < polyCount ; i++ ) {
			
			if ( lowIndex == -1 ) {
				if ( temporaryHighlights.get(i).getMax() >= minX ) {
					lowIndex = i;
				}
			}
			
			if ( temporaryHighlights.get(i).getMin() > maxX ) {
				break; //Guaranteed to be sorted based on start coord.
			}
			
			highIndex = i;
			
		}
		
		if ( highIndex == -1 || lowIndex == -1 ) {
			return null;
		}
		
		return new int[]{lowIndex, highIndex};
	}
	
	
	/**
	 * duration is in milliseconds, counted from this call; a duration of zero or less is expired
	 * by the next draw.
	 */
	public synchronized void highlightLocationTemporarily ( Location loc, int duration ) {
		temporaryHighlights.add( new CountdownLocation ( loc, duration ));
		sortTempRequired = true;
	}
	
	/**
	 * Sorting is deferred to draw so a burst of additions costs only one sort.
	 */
	public synchronized void highlightLocation( Location loc ) {
		highlightSequences.add(loc);
		sortRequired = true;
	}
	
	public synchronized void highlightLocations( List<Location> locs ) {
		highlightSequences.addAll(locs);
		sortRequired = true;
	}
	
	/**
	 * An empty list needs no sort, so the pending flag is dropped with the entries.
	 */
	public synchronized void clearHighlights() {
		highlightSequences.clear();
		sortRequired = false;
	}
	
	public synchronized void clearTemporaryHighlights() {
		temporaryHighlights.clear();
		sortTempRequired = false;
	}
	
	@Override
	public synchronized void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
			ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) 
	{
		
		// Visibility hides only the letters; highlights are still drawn while the track is
		// invisible, so the pass returns early only when there is nothing at all to draw.
		if (! isVisible() && highlightSequences.isEmpty() && temporaryHighlights.isEmpty()) {
			if ( drewAnythingOnLastPass ) {
				drewAnythingOnLastPass = false;
				notifyDrawListeners();
			}
			return;
		}
		
		boolean drawnAnything = false;
		
		if ( stableRangeAxisIndex != -1 ) {
			rangeAxis = plot.getRangeAxis(stableRangeAxisIndex);
		}
		
		// The index scans below break early on the sort order, so both lists must be sorted before
		// they run.
		if ( sortRequired ) {
			Collections.sort(highlightSequences);
			sortRequired = false;
		}
		
		if ( sortTempRequired ) {
			Collections.sort(temporaryHighlights);
			sortTempRequired = false;
		}
		
		// Expired entries are removed before drawing so they are never painted at zero opacity.
		if ( ! temporaryHighlights.isEmpty() ) {			
			Iterator<CountdownLocation> iter = temporaryHighlights.iterator();
			while ( iter.hasNext() ) {
				boolean expired = iter.next().isExpired();
				if ( expired ) {
					iter.remove();
				}
			}
		}
		
		// Only whole coordinates lying inside the axis range count as visible: a range of 10.3 to
		// 20.8 gives 11..20.
		Location visibleLoc = new Location((int)Math.ceil( domainAxis.getRange().getLowerBound()),
				(int)Math.floor( domainAxis.getRange().getUpperBound()), true, seq);
		
		XPixelFetcher xPixelFetch = new XPixelFetcher(dataArea, domainAxis);
		
		boolean drawBases = xPixelFetch.getPixelsPerBase() > minPixelsPerBase;
		
		// Nothing will be drawn in this case, so it ends the pass the same way the invisible case
		// does.
		if ( ! drawBases && highlightSequences.isEmpty() && temporaryHighlights.isEmpty() ) {
			if ( drewAnythingOnLastPass ) {
				drewAnythingOnLastPass = false;
				notifyDrawListeners();
			}
			return;
		}
		
		YPixelFetcher yPixelFetch = new YPixelFetcher(dataArea, rangeAxis);
		
		// yMin maps to the bottom pixel and yMax to the top; with y growing downward in Java2D,
		// trackHeight is positive for an ordinary upward axis.
		double yBotPixels = yPixelFetch.getPixelAsDouble(yMin);
		double yTopPixels = yPixelFetch.getPixelAsDouble(yMax);
		double yMidPixels = (yBotPixels + yTopPixels) / 2;
		double trackHeight = (yBotPixels - yTopPixels);
		
		int[] indices = getLowerUpperIndices(visibleLoc.getMin(), visibleLoc.getMax());
		
		if ( indices != null ) {
			drawnAnything = true;

			char downArrow = 0x2193;
			char upArrow = 0x2191;

			GlyphVector gvDown = defaultArrowFont.createGlyphVector(g2.getFontRenderContext(), Character.toString (downArrow));
			Shape downShape = gvDown.getGlyphOutline(0);
			
			GlyphVector gvUp = defaultArrowFont.createGlyphVector(g2.getFontRenderContext(), Character.toString (upArrow));
			Shape upShape = gvUp.getGlyphOutline(0);

			// Entities are added only when rendering info is present and the visible span covers
			// at most 10000 entries.
			boolean addEntityForHighlights = info != null && indices[1] - indices[0] < 10000;

			// Pixel centre of the first visible base: the left edge of the data area plus half a
			// base.
			double xStart = dataArea.getMinX() + xPixelFetch.getPixelsPerBase() / 2.0;

			for ( int i = indices[0] ; i <= indices[1] ; i++ ) {

				Location hiLoc = highlightSequences.get(i);
				boolean isPlus = hiLoc.isPlusStrand();

				// The list is ordered by start, not end, so a short entry can sit inside the index
				// range yet end before the view: with [0-100], [5-10] and view 50..60 the second
				// entry is skipped here.
				if ( hiLoc.getMax() < visibleLoc.getMin() ) {
					continue;
				}

				// Clipping to the view keeps the drawn box, the arrow midpoint and the hit entity
				// within the visible coordinates.
				hiLoc = new Location(Math.max(hiLoc.getMin(), visibleLoc.getMin()), 
						Math.min(hiLoc.getMax(), visibleLoc.getMax()), true, visibleLoc.getSequence());

				// Widening by half a base on each side makes a base fill its whole cell, so a
				// single base 100 spans 99.5 to 100.5, one pixels-per-base wide.
				double xPixelLeft = xPixelFetch.getXpixelAtCoordinate( hiLoc.getMin() - 0.5 );
				double xPixelRight = xPixelFetch.getXpixelAtCoordinate( hiLoc.getMax() + 0.5 );
				double numberOfPixelsSpanned = xPixelRight - xPixelLeft;

				if (numberOfPixelsSpanned < 2)  { // If less than 2 pixels wide, draw an arrow instead of a rectangle

					Shape shape;
					// Centres the glyph on the highlight's midpoint: the midpoint's offset from
					// the first visible base times pixels per base, minus half the glyph width and
					// the glyph's own left bearing.
					double translateX = xStart + (hiLoc.getMidpointAsDouble() - visibleLoc.getMin()) * 
							xPixelFetch.getPixelsPerBase() - downShape.getBounds2D().getWidth()/2 - downShape.getBounds2D().getMinX();

					// Plus-strand highlights use the glyph built from downArrow and the blue
					// border colour; minus-strand ones use upArrow and the red border colour.
					if ( isPlus ) {
						shape = downShape;
						g2.setPaint(plusBorder);
					} else {
						shape = upShape;
						g2.setPaint(minusBorder);
					}

					double yPixels;
					// On the stable zero axis the glyphs for each strand sit halfway between the
					// centre line and their own edge, plus above and minus below; otherwise both
					// sit on the centre line.
					if ( stableRangeAxisIndex == StaticSettings.STABLE_ZERO_AXIS_INDEX ) {
						if ( isPlus ) {
							yPixels = (yTopPixels + yMidPixels) / 2.0;
						} else {
							yPixels = (yBotPixels + yMidPixels) / 2.0;
						}
					} else {
						yPixels = yMidPixels;
					}

					// Glyph outlines are placed relative to their baseline and extend upward, so
					// moving the baseline down by half the glyph height centres the glyph on
					// yPixels.
					double translateY = yPixels + downShape.getBounds2D().getHeight()/2.0;

					g2.translate(translateX, translateY);

					g2.fill(shape);

					g2.translate(-translateX, -translateY); //Transform back

					if ( addEntityForHighlights ) {
						// The hit area is a rectangle the size of the glyph centred on the
						// midpoint's pixel, so tooltips and clicks match the small arrow rather
						// than the zero-width location.
						Shape s = new Rectangle2D.Double(xPixelFetch.getXpixelAtCoordinate(hiLoc.getMidpointAsDouble()) - downShape.getBounds2D().getWidth()/2.0,
								translateY - downShape.getBounds2D().getHeight(), downShape.getBounds2D().getWidth(), downShape.getBounds2D().getHeight());
						info.getOwner().getEntityCollection().add
						(new LocatableXYAnnotationEntity(hiLoc, s, rendererIndex, hiLoc.toDetailedString(), "TEMP"));
					}

				} else {         // Greater than 2 pixels wide, draw a rectangle
					double yUp = yTopPixels ;
					double yDown = yBotPixels;						

					GeneralPath area = new GeneralPath();

					// With both strands shown, plus-strand boxes fill the top half and
					// minus-strand boxes the bottom half, matching where the two letter rows are
					// drawn.
					if ( showBothStrands ) {
						double yMid = (yDown+yUp)/2.0;

						if ( isPlus ) {
							area.moveTo(xPixelLeft, yMid);
							area.lineTo(xPixelLeft, yUp);
							area.lineTo(xPixelRight, yUp);
							area.lineTo(xPixelRight, yMid);
						} else {
							area.moveTo(xPixelLeft, yDown);
							area.lineTo(xPixelLeft, yMid);
							area.lineTo(xPixelRight, yMid);
							area.lineTo(xPixelRight, yDown);
						}

					} else {
						area.moveTo ( xPixelLeft, yDown ); // bottom line
						area.lineTo ( xPixelLeft, yUp ); 
						area.lineTo ( xPixelRight, yUp );
						area.lineTo ( xPixelRight, yDown );
					}
					area.closePath();

					if ( isPlus ) {
						g2.setPaint(plusFill);
					} else {
						g2.setPaint(minusFill);
					}

					g2.fill(area);

					if ( isPlus ) {
						g2.setPaint( plusBorder );
					} else {
						g2.setPaint( minusBorder );
					}

					// Outline width scales with the box: 5 pixels wide gives 0.5, and 10 or more
					// gives the cap of 1.0.
					g2.setStroke(new BasicStroke((float)Math.min(1.0, numberOfPixelsSpanned / 10.0)));

					g2.draw(area);

					if ( addEntityForHighlights ) {
						info.getOwner().getEntityCollection().add
						(new LocatableXYAnnotationEntity(hiLoc, area, rendererIndex, hiLoc.toDetailedString(), "TEMP"));
					}

				}
			}
		}

		int[] indicesTemp = getLowerUpperTempIndices(visibleLoc.getMin(), visibleLoc.getMax());
		
		if ( indicesTemp != null ) {
			drawnAnything = true;
			
			char downArrow = 0x2193;
			char upArrow = 0x2191;

			GlyphVector gvDown = defaultArrowFont.createGlyphVector(g2.getFontRenderContext(), Character.toString (downArrow));
			Shape downShape = gvDown.getGlyphOutline(0);
			
			GlyphVector gvUp = defaultArrowFont.createGlyphVector(g2.getFontRenderContext(), Character.toString (upArrow));
			Shape upShape = gvUp.getGlyphOutline(0);

			double xStart = dataArea.getMinX() + xPixelFetch.getPixelsPerBase() / 2.0;

			for ( int i = indicesTemp[0] ; i <= indicesTemp[1] ; i++ ) {
				
				// Kept as a CountdownLocation because hiLoc is replaced by a clipped plain
				// Location below, while the fade alpha must still come from the original entry.
				CountdownLocation cl = temporaryHighlights.get(i);

				Location hiLoc = temporaryHighlights.get(i);
				boolean isPlus = hiLoc.isPlusStrand();

				if ( hiLoc.getMax() < visibleLoc.getMin() ) {
					continue;
				}

				hiLoc = new Location(Math.max(hiLoc.getMin(), visibleLoc.getMin()), 
						Math.min(hiLoc.getMax(), visibleLoc.getMax()), true, visibleLoc.getSequence());

				// Edges sit at the coordinates themselves, without the half-base widening, so a
				// single-base temporary highlight spans zero pixels and always takes the arrow
				// branch.
				double xPixelLeft = xPixelFetch.getXpixelAtCoordinate( hiLoc.getMin() );
				double xPixelRight = xPixelFetch.getXpixelAtCoordinate( hiLoc.getMax() );
				double numberOfPixelsSpanned = xPixelRight - xPixelLeft;

				if (numberOfPixelsSpanned < 2)  { // If less than 2 pixels wide, draw an arrow instead of a rectangle

					Shape shape;

					double translateX = xStart + (hiLoc.getMidpointAsDouble() - visibleLoc.getMin()) 
							* xPixelFetch.getPixelsPerBase() - downShape.getBounds2D().getWidth()/2 - downShape.getBounds2D().getMinX();

					if ( isPlus ) {
						shape = downShape;
						// These casts require plusBorder and minusBorder to stay Colors and
						// plusFill and minusFill to stay GradientPaints; assigning other Paint
						// types would throw ClassCastException here.
						g2.setPaint( GuiUtilityMethods.changeOpacity( (Color) plusBorder, cl.getAdjustedOpacity(borderOpacity) ));
					} else {
						shape = upShape;
						g2.setPaint( GuiUtilityMethods.changeOpacity( (Color) minusBorder, cl.getAdjustedOpacity(borderOpacity) ));
					}

					double yPixels;
					if ( stableRangeAxisIndex == StaticSettings.STABLE_ZERO_AXIS_INDEX ) {
						if ( isPlus ) {
							yPixels = (yTopPixels + yMidPixels) / 2.0;
						} else {
							yPixels = (yBotPixels + yMidPixels) / 2.0;
						}
					} else {
						yPixels = yMidPixels;
					}

					double translateY = yPixels + downShape.getBounds2D().getHeight()/2.0;

					g2.translate(translateX, translateY);

					g2.fill(shape);

					g2.translate(-translateX, -translateY); //Transform back

				} else {         // Greater than 2 pixels wide, draw a rectangle
					double yUp = yTopPixels ;
					double yDown = yBotPixels;						

					GeneralPath area = new GeneralPath();

					// On the stable track axis the box becomes a downward-pointing shape: straight
					// sides down to a quarter of the height above the bottom, then two edges
					// meeting at the bottom centre. With top 100 and bottom 140, the sides end at
					// 130.
					if ( stableRangeAxisIndex == StaticSettings.STABLE_TRACK_AXIS_INDEX ) {
						double yMid = yDown - (yDown-yUp)*.25;

						area.moveTo(xPixelLeft, yMid);
						area.lineTo(xPixelLeft, yUp);
						area.lineTo(xPixelRight, yUp);
						area.lineTo(xPixelRight, yMid);
						area.lineTo((xPixelLeft+xPixelRight)/2.0, yDown);
					} else {
						area.moveTo ( xPixelLeft, yDown ); // bottom line
						area.lineTo ( xPixelLeft, yUp ); 
						area.lineTo ( xPixelRight, yUp );
						area.lineTo ( xPixelRight, yDown );
					}
					area.closePath();

					if ( isPlus ) {
						g2.setPaint( getGradientWithAdjustedOpacity( (GradientPaint) plusFill, cl.getAdjustedOpacity(fillOpacity)) );
					} else {
						g2.setPaint( getGradientWithAdjustedOpacity( (GradientPaint) minusFill, cl.getAdjustedOpacity(fillOpacity)));
					}

					g2.fill(area);

					if ( isPlus ) {
						g2.setPaint( GuiUtilityMethods.changeOpacity( (Color) plusBorder, cl.getAdjustedOpacity(borderOpacity)));
					} else {
						g2.setPaint( GuiUtilityMethods.changeOpacity( (Color) minusBorder, cl.getAdjustedOpacity(borderOpacity)));
					}

					// Same scaling as the permanent boxes but capped at 2.5 pixels, so wide
					// temporary highlights get a heavier outline.
					g2.setStroke(new BasicStroke((float)Math.min(2.5, numberOfPixelsSpanned / 10.0)));

					g2.draw(area);

				}

			}
		}
		
		if (drawBases && isVisible()) {
			drawnAnything = true;
			
			// Letters fit both a base's width and 70% of the track height, capped at 36: 12 pixels
			// per base and a 40-pixel track give min(12, 28) = 12.
			float widthBasedFontSize = (float) xPixelFetch.getPixelsPerBase();
			float heightBasedFontSize = (float) (trackHeight * 0.7);
			float fontSize = Math.min(widthBasedFontSize, heightBasedFontSize);
			Font letterFont = defaultTextFont.deriveFont( Math.min(36F, fontSize) );

			// Shapes for the five common letters are built once per pass and reused; any other
			// character gets a new shape built for that position.
			LetterShape[] acgtnShapes = new LetterShape[]{
					new LetterShape(g2, "A", letterFont), 
					new LetterShape(g2, "C", letterFont), 
					new LetterShape(g2, "G", letterFont), 
					new LetterShape(g2, "T", letterFont), 
					new LetterShape(g2, "N", letterFont) };

			String bases = visibleLoc.attemptToFetchSequence(SequenceDirection.plusStrand);

			double xStart =  dataArea.getMinX() + xPixelFetch.getPixelsPerBase() / 2.0;

			g2.setColor(Color.RED);
			// Letter outline width is pixels-per-base over 15, held between 0.15 and 1.5.
			g2.setStroke(new BasicStroke(
					(float)Math.max(0.15F, Math.min(1.5,(xPixelFetch.getPixelsPerBase() / 15F)))));
			g2.setFont(letterFont);

			String[] seqs;
			// With both strands shown, row 0 is the fetched plus-strand text and row 1 its
			// complement.
			if ( showBothStrands ) {
				seqs = new String[]{ bases, SequenceUtilities.complement(bases) };
			} else {
				seqs = new String[] { bases };
			}


			for ( int i = 0 ;i < seqs.length ; i++ ) {
				for ( int pos = 0 ; pos < bases.length() ; pos++ ) {

					int index = getLetterShapeIndex(seqs[i].charAt(pos)); 

					LetterShape shape;

					if ( index == -1 ) {
						shape = new LetterShape ( g2, seqs[i].substring(pos, pos+1), letterFont);
					} else {
						shape = acgtnShapes[index];			
					}

					// Subtracting half the glyph width centres each letter on its base's pixel
					// centre.
					double xPosition = xStart + pos * xPixelFetch.getPixelsPerBase() - shape.xOffset;

					double yPosition = yMidPixels + shape.yOffset;

					// In two-row mode each row moves a further half letter height plus a twentieth
					// of the track height away from the centre line, the plus row upward and the
					// complement row downward.
					if ( showBothStrands ) {
						if ( i == 1 ) {
							yPosition += shape.yOffset + trackHeight / 20.0;
						} else {
							yPosition -= shape.yOffset + trackHeight / 20.0;
						}
					}
					g2.translate(xPosition, yPosition);

					// The shadow is the glyph scaled up 10% in translucent black, nudged down and
					// right in proportion to the letter height, and every transform is undone
					// before the letter itself is filled.
					if ( xPixelFetch.getPixelsPerBase() > 10 ) { //Add in a shadow
						double shadowOffset = shape.yOffset / 10.0;
						g2.translate(shadowOffset, shadowOffset*2.0);
						g2.scale(1.1, 1.1);
						g2.setPaint( new Color ( 0, 0, 0, 50));
						g2.fill( shape.shape );
						g2.scale(1.0/1.1, 1.0/1.1);
						g2.translate(-shadowOffset, -shadowOffset*2.0);
					}

					g2.setPaint ( shape.paint );

					g2.fill( shape.shape );

					// Letter outlines are added only at 20 or more pixels per base, where they can
					// be seen.
					if ( xPixelFetch.getPixelsPerBase() > 19 ) {
						g2.setPaint ( shape.borderPaint );

						g2.draw( shape.shape );
					}

					g2.translate(-xPosition, -yPosition);
				}
			}

		}
		
		// Listeners hear only of changes between drawing something and drawing nothing, not of
		// every repaint.
		if ( drawnAnything != drewAnythingOnLastPass ) {
			notifyDrawListeners();
			drewAnythingOnLastPass = drawnAnything;
		}

	}
	
	public void setShowBothStrands ( boolean showBoth ) {
		showBothStrands = showBoth;
	}
	
	public boolean getShowBothStrands() {
		return showBothStrands;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void notifyDrawListeners() {
		// do nothing
		// override in subclass to do something more interesting
	}
	
	public synchronized void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Maps a data x to a pixel linearly: a 500-pixel width over range 100..200 gives 5 per unit,
	 * so x = 120 with offset 10 gives 20 * 5 + 10 = 110. The double overload below does the same
	 * arithmetic.
	 */
	public static double getPixelAtX(ValueAxis axis, double pixelWidth, int x, double xOffset) {
		double pixelsPerBase = pixelWidth / axis.getRange().getLength();
		return (x - axis.getRange().getLowerBound()) * pixelsPerBase + xOffset;
	}

	public static double getPixelAtX(ValueAxis axis, double pixelWidth, double x, double xOffset) {
		double pixelsPerBase = pixelWidth / axis.getRange().getLength();
		return (x - axis.getRange().getLowerBound()) * pixelsPerBase + xOffset;
	}

	/**
	 * Caches a letter's glyph outline, its half width and half height for centring, and the fill
	 * and border paints chosen for that letter.
	 */
	private class LetterShape {
		double xOffset, yOffset;
		Shape shape;
		Paint paint; //Paint and borderPaint should be derived from fontSize, will need to fine tune.
		Paint borderPaint;
		String letter;

		public LetterShape (Graphics2D g2, String letter, Font font) {
			GlyphVector gv = font.createGlyphVector(g2.getFontRenderContext(), letter);
			shape = gv.getGlyphOutline(0);
			this.letter = letter;
			xOffset = shape.getBounds2D().getWidth()/2.0;
			yOffset = shape.getBounds2D().getHeight()/2.0;
			setPaints( letter, font.getSize2D() );
		}

		/**
		 * The fill is a cyclic vertical gradient between y = fontSize/2 and fontSize/3, so the
		 * banding scales with the letter size.
		 */
		private void setPaints( String letter, float fontSize ) {

			float zB = fontSize / 2f;
			float zD = fontSize / 3f;

			// Matching ignores case, so lowercase letters, which miss the cached shapes, still get
			// their base's colours.
			if ( letter.equalsIgnoreCase("T") ) {
				paint = new GradientPaint(0f, zB, Color.RED.darker(), 0f, zD, Color.red, true);

				borderPaint = Color.red.darker().darker();
			} else if ( letter.equalsIgnoreCase("A") ) {

				paint = new GradientPaint(0f, zB, Color.GREEN.darker(), 0f, zD, Color.GREEN, true);

				borderPaint = Color.green.darker().darker();
			} else if ( letter.equalsIgnoreCase("C") ) {

				Color blue = new Color(75,75,255);
				paint = new GradientPaint(0f, zB, new Color(0,0,150), 0f, zD, blue, true);

				borderPaint = blue.darker().darker();
			} else if ( letter.equalsIgnoreCase("G") ) {

				paint = new GradientPaint(0f, zB, Color.ORANGE.darker(), 0f, zD, Color.ORANGE, true);

				borderPaint = Color.ORANGE.darker().darker();
			} else if ( letter.equalsIgnoreCase("N") ) {

				paint = new GradientPaint(0f, zB, Color.DARK_GRAY.darker(), 0f, zD, Color.DARK_GRAY, true);

				borderPaint = Color.BLACK;
			} else {
				paint = new GradientPaint(0f, zB, Color.BLACK, 0f, zD, Color.DARK_GRAY.darker(), true);
				borderPaint = Color.DARK_GRAY;
			}
		}
	}

	/**
	 * Case-sensitive lookup into the cached shapes in draw; any other character returns -1 and
	 * gets a newly built shape.
	 */
	private static int getLetterShapeIndex ( char c ) {
		switch( c ) {
		case 'A' :
			return 0;
		case 'C' :
			return 1;
		case 'G' :
			return 2;
		case 'T' :
			return 3;
		case 'N' :
			return 4;
		}
		return -1;
	}
	
	/**
	 * A Location copied from the given one, plus a start time taken at construction and a lifetime
	 * in milliseconds.
	 */
	private class CountdownLocation extends Location {
		
		int duration;
		long startTime;
		
		public CountdownLocation ( Location loc, int duration ) {
			super(loc.getMin(), loc.getMax(), loc.isPlusStrand(), loc.getSequence());
			this.duration = duration;
			startTime = System.currentTimeMillis();
		}
		
		public boolean isExpired() {
			return System.currentTimeMillis() - startTime >= duration;
		}
		
		/**
		 * Fades linearly from maxOpacity to 0 over the lifetime: with a duration of 2000 ms, 500
		 * ms elapsed and a maximum of 155, it returns round(155 * 0.75) = 116. The early return
		 * also keeps a zero duration from being divided by.
		 */
		public int getAdjustedOpacity (int maxOpacity) {
			long currentDuration = System.currentTimeMillis() - startTime;
			if ( currentDuration >= duration ) {
				return 0;
			}
			
			double percentLeft = (double)(duration - currentDuration) / duration;
			return (int) Math.round( maxOpacity * percentLeft );
		}
		
	}
	
	/**
	 * Builds a new gradient with the same points and cyclic flag but with both colours set to the
	 * given alpha, since the static fill paints are shared.
	 */
	private GradientPaint getGradientWithAdjustedOpacity ( GradientPaint paint, int opacity ) {
		return new GradientPaint( paint.getPoint1(), 
				GuiUtilityMethods.changeOpacity(paint.getColor1(), opacity),
				paint.getPoint2(), 
				GuiUtilityMethods.changeOpacity(paint.getColor2(), opacity),
				paint.isCyclic()
				);
	}
	
}
