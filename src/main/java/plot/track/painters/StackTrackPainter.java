/*
 * Paints a genomic feature track in which overlapping shapes are stacked into rows on a JFreeChart
 * XYPlot. With axisStyle, the constructor keeps the upper half of the track's y range for itself
 * and builds a second painter for the lower, minus-strand half, which draw paints first. Each draw
 * sorts stackPolys by start coordinate when flagged and finds the index range in view. A
 * StackBatcher then groups those shapes into batches of rows, and a RowCoordinateCalculator turns
 * row numbers into pixel bounds. Each shape becomes a one-pixel line, or a filled and outlined
 * PolygonMaker path with optional inner text and carets, and is then passed to addExtendedEntity.
 */
package plot.track.painters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import plot.settings.TrackSettings;
import plot.track.polys.PolygonMaker;
import plot.track.polys.TrackPoly;
import plot.track.utilities.RowCoordinateCalculator;
import plot.track.utilities.StackBatcher;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

import settings.GlobalSettings;

public class StackTrackPainter extends BasicTrackPainter {
  /**
   * Number of rows the track height is laid out for; a batch with more rows than this is treated
   * as an overflow batch. It is a divisor in the spacer and row-height arithmetic, so it must be
   * at least 1 for those to be finite.
   */
  private int maxStackSize;
  /**
   * Handed unchanged to every StackBatcher built in draw, and to the minus-strand painter.
   */
  private final boolean expandIntegerShapes;

  /**
   * @param yMaxVal <b>y-axis coordinate</b> for track (just like y-axis in plot region) (range row units)
   * @param yMinVal <b>y-axis coordinate</b> for track (just like y-axis in plot region) (range row units)
   */
  public StackTrackPainter(Paint outlinePaint, Paint fillPaint, double yMaxVal, double yMinVal, TrackSettings trackSettings, int trackSettingsIndex, final int stableRangeAxisIndex, final PolygonMaker polyMaker, boolean axisStyle, boolean expandIntegerShapes) {
    // Lays the track height out for a single row.
    this(outlinePaint, fillPaint, 1, yMaxVal, yMinVal, trackSettings, trackSettingsIndex, stableRangeAxisIndex, polyMaker, axisStyle, expandIntegerShapes);
  }

  /**
   * @param yMaxVal <b>y-axis coordinate</b> for track (just like y-axis in plot region) (range row units)
   * @param yMinVal <b>y-axis coordinate</b> for track (just like y-axis in plot region) (range row units)
   */
  public StackTrackPainter(Paint outlinePaint, Paint fillPaint, int maxStackSize, double yMaxVal, double yMinVal, TrackSettings trackSettings, int trackSettingsIndex, final int stableRangeAxisIndex, final PolygonMaker polyMaker, boolean axisStyle, boolean expandIntegerShapes) {
    super(outlinePaint, fillPaint, yMaxVal, yMinVal, trackSettings, trackSettingsIndex, stableRangeAxisIndex, polyMaker, false);
    // The y range is split at its midpoint, e.g. yMaxVal 10 and yMinVal 6 give yMid 8: this
    // painter keeps 8..10 and the new painter gets 6..8. The new painter gets axisStyle false, so
    // it does not split again.
    if (axisStyle) {
      double yMid = (yMaxVal + yMinVal) / (double) 2;
      this.axisStyle = true;
      super.yMinVal = axisStyle ? yMid : yMinVal;
      optionalMinusStrandTrack = new StackTrackPainter(outlinePaint, fillPaint, maxStackSize, yMid, yMinVal, trackSettings, trackSettingsIndex, stableRangeAxisIndex, polyMaker, false, expandIntegerShapes);
      // Marks the lower half as minus strand, which changes its half-pixel adjustment and the flag
      // given to its RowCoordinateCalculator.
      optionalMinusStrandTrack.setIsPlusStrand(false);
    }
    this.maxStackSize = maxStackSize;
    this.expandIntegerShapes = expandIntegerShapes;
  }

  /**
   * Paints the minus-strand half, then every visible shape of this half batch by batch and row by
   * row, choosing stroke, paint, text placement and caret direction per shape.
   */
  @Override
  public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
    // The return comes before the minus-strand call, so a hidden track hides both halves.
    if (!isVisible()) {
      return;
    }

    // Runs before rangeAxis is reassigned below; the minus-strand painter holds the same
    // stableRangeAxisIndex and does its own swap.
    if (optionalMinusStrandTrack != null) {
      optionalMinusStrandTrack.draw(g2, plot, dataArea, domainAxis, rangeAxis, rendererIndex, info);
    }

    // -1 keeps the axis passed in; any other index places the track against that fixed range axis
    // of the plot instead.
    if (stableRangeAxisIndex != -1) {
      rangeAxis = plot.getRangeAxis(stableRangeAxisIndex);
    }

    // Sorting uses TrackPoly.compareTo (start coordinate); clearing the flag lets later redraws
    // skip it.
    if (needSorting) {
      Collections.sort(stackPolys);
      needSorting = false;
    }
    // The view is narrowed to whole coordinates, e.g. bounds 100.3 and 250.8 give 101 and 250;
    // null means nothing to draw.
    int[] hitIndices = getLowerUpperIndices((int) Math.ceil(domainAxis.getLowerBound()), (int) Math.floor(domainAxis.getUpperBound()));
    if (hitIndices == null) {
      return;
    }
    // Counts every shape in range; used only to stop adding entities when 15000 or more are in
    // view.
    final int numItems = hitIndices[1] - hitIndices[0] + 1;
    final StackBatcher batcher = new StackBatcher(stackPolys, hitIndices, expandIntegerShapes);
    final XPixelFetcher xPixelFetch = new XPixelFetcher(dataArea, domainAxis);
    final YPixelFetcher yPixelFetch = new YPixelFetcher(dataArea, rangeAxis);
    double yBottomPixels = yPixelFetch.getPixelAsDouble(yMinVal);
    double yTopPixels = yPixelFetch.getPixelAsDouble(yMaxVal);
    // When the track is split, the minus half's top moves down half a pixel and the plus half's
    // bottom moves up half a pixel.
    if (!isPlusStrand) {
      yTopPixels += 0.5; //adding 0.5 fixes the problem that minus strand disappears as total scaled tracks of both minus and plus get piled on first one in a wrap
    } else if (optionalMinusStrandTrack != null) {
      yBottomPixels -= 0.5;
    }
    double fullTrackHeight = yBottomPixels - yTopPixels;
    // The spacer is 10% of an even row share, capped at 4 pixels: height 100 with 5 rows gives 2
    // and rows of (100 - 4*2)/5 = 18.4; height 300 with 3 rows is capped to 4, giving rows of
    // 97.33.
    final double defaultYSpacerPixels = Math.min(4, fullTrackHeight / maxStackSize * .1);
    final double defaultRowHeight = (fullTrackHeight - (maxStackSize - 1) * defaultYSpacerPixels) / maxStackSize;
    final RowCoordinateCalculator rowYCoordinates = new RowCoordinateCalculator(maxStackSize, defaultYSpacerPixels, 0.2, yTopPixels, yBottomPixels,
            fullTrackHeight, defaultRowHeight, isPlusStrand);
    // One entry per standard row, -1 meaning nothing drawn on that row yet.
    int[] lastPixelDrawnOnStandardRows = new int[maxStackSize];
    for (int i = 0; i < lastPixelDrawnOnStandardRows.length; i++) {
      lastPixelDrawnOnStandardRows[i] = -1;
    }

    // Read once per draw, not per shape.
    boolean showInnerText = !GlobalSettings.getInstance().isSuppressTrackShapeInnerText();
    while (batcher.hasNextBatch()) {
      List<List<TrackPoly>> stackRows = batcher.getNextBatch();
      final int numRows = stackRows.size();
      int rowNumber = 1;
      for (List<TrackPoly> polyRow : stackRows) {
        // Row positions depend on the current batch's row count, and the array holds bottom first,
        // then top.
        final double[] yRowVals = rowYCoordinates.getYtopYbotForRow(rowNumber, numRows);
        double yRowBot = yRowVals[0];
        double yRowTop = yRowVals[1];
        final double rowHeight = yRowBot - yRowTop;
        for (TrackPoly poly : polyRow) {
          //todo x-ing on polys is manual, do in helper
          double xLeft = xPixelFetch.getXpixelAtCoordinate(Math.max((int) Math.ceil(domainAxis.getLowerBound() - 25), poly.getLocation().getMin() - .5));
          //todo -.5 well it kinda works , getXpixelAtCoordinate(poly.getLocation().getMin() - 1) + 2 * xPixelsOffset... fix this when fixing " 1 px vs. .x px " off
          final double pixelWidth = poly.getLocation().getLength() * xPixelFetch.getPixelsPerBase();
          // Shapes one pixel wide or less become vertical lines. Overflow batches (numRows above
          // maxStackSize) never read or write the array, whose indices only cover standard rows.
          if (pixelWidth <= 1) {
            int pixel = (int) Math.round(xLeft);
            //on standard rows, skip 1px shapes whose pixel was already drawn on that row
            if (numRows <= maxStackSize && pixel == lastPixelDrawnOnStandardRows[rowNumber - 1]) {
              continue;
            } else {
              if (poly.getFillPaint() != null) {
                g2.setPaint(((Color) poly.getFillPaint()).darker());
              } else {
                g2.setPaint(caretFill);
              }
              if (numRows <= maxStackSize) {
                lastPixelDrawnOnStandardRows[rowNumber - 1] = pixel;
              }
              // Resets to width 1, since an earlier shape may have left a thinner stroke set.
              g2.setStroke(new BasicStroke(1));
              g2.drawLine(pixel, (int) yRowBot, pixel, (int) yRowTop );
              continue;
            }
          }
          if (poly.getFillPaint() != null) {
            g2.setPaint(poly.getFillPaint());
          } else {
            g2.setPaint(fillPaint);
          }
          // Stroke is the smallest of 1, a tenth of the row height and a hundredth of the width,
          // floored at 0.3. A row 18.4 high and 50 wide gives 0.5; a width of 20 gives 0.2, raised
          // to 0.3.
          final float strokeSize = (float) Math.min(Math.min(1, rowHeight / 10), pixelWidth / 100);
          final Stroke stroke = new BasicStroke(Math.max(.3f, strokeSize));
          g2.setStroke(stroke);
          // Mirrors the left edge: half a unit past the shape end, at most 25 units past the view.
          double xRight = xPixelFetch.getXpixelAtCoordinate(Math.min((int) Math.floor(domainAxis.getUpperBound() + 25), poly.getLocation().getMax() + .5));
          // The maker gets the whole data area width for sizing its tapers, and the shape's own
          // strand, not the track's.
          GeneralPath area = polyMaker.getPathForShape(xLeft, xRight, yRowTop, yRowBot, dataArea.getWidth(), poly.getLocation().isPlusStrand());
          g2.fill(area);
          if (poly.getBorderPaint() != null) {
            g2.setPaint(poly.getBorderPaint());
          } else {
            g2.setPaint(outlinePaint);
          }
          g2.draw(area);
          String tooltip = null;
          // Text needs a row over 3 pixels high and the global setting not suppressing it; a null
          // font skips it.
          if (poly.getText() != null && rowHeight > 3 && showInnerText) {
            double width = xPixelFetch.getNumPixelsForLocation(poly.getLocation());
            Font font = getInnerFont(width, domainAxis.getRange().getLength(), poly.getText(), rowHeight);
            if (font != null) {
              // The midpoint is clamped into the view, e.g. view 100..200. A midpoint of 80
              // becomes 100 with CENTER_LEFT, so text runs rightward from the left edge. A
              // midpoint of 230 becomes 200 with CENTER_RIGHT, so text ends at the right edge.
              double shapeXmid = poly.getLocation().getMidpointAsDouble();
              double textX = Math.max(domainAxis.getLowerBound(), Math.min(domainAxis.getUpperBound(), shapeXmid));
              boolean offEdge = textX != shapeXmid;
              float anchorX;
              if (!offEdge) {
                // In view, text centers between the already clamped pixel edges.
                anchorX = (float) ((xLeft + xRight) / 2);
              } else {
                anchorX = (float) xPixelFetch.getXpixelAtCoordinate(textX);
              }
              TextAnchor textAnchor;
              if (!offEdge) {
                textAnchor = TextAnchor.CENTER;
              } else if (textX < shapeXmid) { //off left side, anchor on right
                textAnchor = TextAnchor.CENTER_RIGHT;
              } else { //off right side, anchor on left
                textAnchor = TextAnchor.CENTER_LEFT;
              }
              //use (2) textAnchor CENTER instead of centering strings ourselves
              if (!offEdge) {
                g2.setColor(Color.BLACK);
              } else {
                g2.setColor(Color.DARK_GRAY);
              }
              g2.setFont(font);
              TextFormattingUtilities.drawString(poly.getText(), g2, anchorX, (float) ((yRowBot + yRowTop) / 2), textAnchor);
            }
          }
          //location and other tooltip info are done on the entities not the row text
          if (polyMaker.wantsCarets() && rowHeight > 5) {
            //todo this x location modifying could use its own ( nice ) polymorphisim
            final double[] caretXcoordinates = getXcaretCoordinates(xLeft, xRight, dataArea);
            if (caretXcoordinates.length > 0) {
              // Caret arms span a third of the half-row either side of the middle: an 18-pixel row
              // gives middle ±3.
              final double middleY = (yRowTop + yRowBot) / 2;
              final double caretOffset = ((yRowBot - middleY) / 3);
              final double caretTop = middleY + caretOffset;
              final double caretBot = middleY - caretOffset;
              if (poly.getFillPaint() != null && poly.getFillPaint() instanceof Color) {
                g2.setPaint(((Color) poly.getFillPaint()).darker());
              } else {
                g2.setPaint(caretFill);
              }
              //todo directionality
              for (int i = 0; i < caretXcoordinates.length; i++) {
                // With a positive xPixelsOffset, plus-strand carets form a right-pointing ">"
                // whose tip is at the caret x; minus-strand carets form "<" with the tip offset to
                // the left.
                if (poly.getLocation().isPlusStrand()) {
                  g2.drawLine((int) (caretXcoordinates[i] - xPixelsOffset), (int) caretTop, (int) caretXcoordinates[i], (int) middleY);
                  g2.drawLine((int) caretXcoordinates[i], (int) middleY, (int) (caretXcoordinates[i] - xPixelsOffset), (int) caretBot);
                } else {
                  g2.drawLine((int) caretXcoordinates[i], (int) caretTop, (int) (caretXcoordinates[i] - xPixelsOffset), (int) middleY);
                  g2.drawLine((int) (caretXcoordinates[i] - xPixelsOffset), (int) middleY, (int) caretXcoordinates[i], (int) caretBot);
                }
              }
            }
          }
          if (numItems < 15000) {
            // Without an override, the url joins the location id and track settings index, e.g.
            // "L=42,TS=3".
            String url = urlOverride != null ? urlOverride : "L=" + poly.getLocation().getUNIQUE_ID() + ",TS=" + trackSettingsIndex;
            addExtendedEntity(info, area, rendererIndex, tooltip, url, poly);   //todo color line or else eliminate lines from pdf render of poly
          }
        }
        // Counts every row of the batch, so the next row asks the calculator for the next
        // position.
        rowNumber++;
      }
    }
  }
}
