/*
 * Draws a JFreeChart annotation that paints motif hits as stacked, outlined boxes with score
 * labels inside a horizontal band between yMin and yMax of a range axis. Callers feed hits through
 * addMotifHits, which caps the total at 100,000; draw then sorts them lazily, asks
 * getLowerUpperIndices for the hits within the domain axis bounds, and lets the inner StackBatcher
 * split that index range into clusters of overlapping hits, each laid out as rows. When a cluster
 * needs more rows than fit the band, draw shrinks the font step by step and re-stacks it with
 * narrower padding. Each drawn hit can register a hotspot entity whose HTML tooltip comes from
 * getToolTip.
 */
package plot.track.painters;

import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.motifs.MotifHit;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.menus.components.motif.MotifLabelEnhanced;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.util.MathUtils;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.TextAnchor;

import belbefen.TextFormattingUtilities;

import plot.track.entitites.LocatableXYAnnotationEntity;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

import utilities.gui.GuiUtilityMethods;

/**
 * XYAnnotation that describes polygons to stack, and has a transparency
 */
public class MotifStackTrackPainter extends AbstractXYAnnotation {
	/** Uses JFreeChart's plot range index! */
	private int stableRangeAxisIndex = -1;

	/**
	 * Supplies the border and label color per motif; its keys also fill id2motif, so only hits
	 * whose motifID belongs to one of these motifs can be resolved in draw.
	 */
	private final Map<ScorableSeq, Color> motif2color;

	/**
	 * Maps each motif's unique annotation ID to the motif so a hit's motifID can be turned back
	 * into its motif and color.
	 */
	private final Map<Integer, ScorableSeq> id2motif = new HashMap<Integer, ScorableSeq>();

	/**
	 * Hits are appended unsorted; getLowerUpperIndices and StackBatcher both assume the order
	 * Collections.sort gives, so draw sorts before either is used.
	 */
	private List<MotifHit> hits = new ArrayList<MotifHit>();
	/**
	 * Set by addMotifHits so draw knows the list may be out of order before searching it.
	 */
	private boolean needsSorting = false;

	/**
	 * Translucent fill for hit boxes when no motif image is drawn, and for the box behind a label
	 * when one is.
	 */
	private static Color transparentWhite = new Color(255, 255, 255, 170);
	private static Color transparentGrey = new Color(200, 200, 200, 130);

	private static Stroke stroke = new BasicStroke(1.0f);
	/**
	 * Scales font size into a minimum on-screen width: at 12 pt and 2 pixels per base, 1.65 * 12 /
	 * 2 = 9.9 bases, so shorter hits are padded to that width when testing overlap.
	 */
	private static double displacementMultiplier = 1.65;

	/**
	 * Starting label size; draw lowers it one point at a time, but not below minimumFontSize, when
	 * rows do not fit.
	 */
	private static int defaultFontSize = 12;
	private static int minimumFontSize = 5;

	private static Font defaultPlusFont = new Font("SansSerif", Font.BOLD,
			defaultFontSize);
	private static Font defaultMinusFont = new Font("SansSerif", Font.BOLD | Font.ITALIC,
			defaultFontSize);

	/**
	 * Band limits in range-axis data units; draw converts them to pixels, with yMax giving the top
	 * edge.
	 */
	private final double yMin;
	private final double yMax;

	/**
	 * Once set, draw paints only a warning message instead of hits; volatile so the flag is
	 * visible across threads.
	 */
	private volatile boolean tooManyHits = false;

	/**
	 * A stableRangeAxisIndex of -1 keeps the range axis handed to draw; any other value makes draw
	 * look up that plot range axis instead.
	 */
	public MotifStackTrackPainter(double yMin, double yMax,
			Map<ScorableSeq, Color> motif2color, int stableRangeAxisIndex) {
		if (stableRangeAxisIndex != -1)
			this.stableRangeAxisIndex = stableRangeAxisIndex;

		this.motif2color = motif2color;

		this.yMin = yMin;
		this.yMax = yMax;
		// Each motif in the color map is indexed by its unique ID, so motifs sharing an ID leave
		// only the last one reachable.
		for (ScorableSeq m : motif2color.keySet())
			id2motif.put(m.getOptionalAnnotation().getUNIQUE_ID(), m);
	}

	/**
	 * if null, there are no spots intersecting
	 */
	private synchronized int[] getLowerUpperIndices(int minX, int maxX) {
		// Returns {low, high} indices into the sorted hits overlapping [minX, maxX], or null when
		// none do.
		if (hits.isEmpty())
			return null;

		int numHits = hits.size();

		// If even the first hit starts after the view, nothing can overlap it.
		if (hits.get(0).loc.getMin() > maxX)
			return null;

		int roughStart = 0;
		// With a single motif and over 100 hits, samples every hundredth hit to jump to the last
		// sample ending before minX; e.g. samples 0, 100, 200 ending before minX and 300 not, the
		// exact scan starts at 200.
		if (motif2color.keySet().size() == 1 && numHits > 100) {
			for (int i = 0; i < numHits; i = i + 100) {
				if (hits.get(i).loc.getMax() < minX)
					roughStart = i;
				else if (hits.get(i).loc.getMin() > maxX)
					break;
			}
		}

		int lowIndex = -1;
		int highIndex = -1;
		// lowIndex is the first hit ending at or after minX; highIndex is the last hit before the
		// first one that starts beyond maxX.
		for (int i = roughStart; i < numHits; i++) {
			if (lowIndex == -1 && hits.get(i).loc.getMax() >= minX)
				lowIndex = i;

			if (hits.get(i).loc.getMin() > maxX)
				break;
			highIndex = i;
		}

		// Both stay -1 if every scanned hit ends before minX or the first scanned hit starts
		// beyond maxX.
		if (highIndex == -1 || lowIndex == -1)
			return null;

		return new int[] { lowIndex, highIndex };
	}

	public synchronized void addMotifHits(Collection<MotifHit> hits) {
		// If the total would exceed 100,000, the incoming hits are dropped and the stored ones
		// cleared via tooManyHits.
		if (this.hits.size() + hits.size() > 100000)
			tooManyHits();
		else {
			this.hits.addAll(hits);
			needsSorting = true;
		}
	}

	/**
	 * Clears stored hits and switches draw into message-only mode.
	 */
	public synchronized void tooManyHits() {
		tooManyHits = true;
		hits.clear();
	}

	/**
	 * 
	 * @param g2
	 *            the graphics device.
	 * @param plot1
	 *            the plot.
	 * @param dataArea
	 *            the data area.
	 * @param domainAxis
	 *            the domain axis.
	 * @param rangeAxis
	 *            the range axis.
	 * @param rendererIndex
	 *            the renderer index.
	 * @param info
	 *            if supplied, this info should be populated with entity
	 *            information.
	 */
	@Override
	public synchronized void draw(Graphics2D g2, XYPlot plot1,
			Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis,
			int rendererIndex, PlotRenderingInfo info) {

		// The message is centered in the band, using the same stable axis substitution as the
		// normal path.
		if (tooManyHits) {
			g2.setFont(defaultPlusFont);
			g2.setColor(Color.DARK_GRAY);
			if (stableRangeAxisIndex != -1)
				rangeAxis = plot1.getRangeAxis(stableRangeAxisIndex);

			YPixelFetcher yPixelFetch = new YPixelFetcher(dataArea, rangeAxis);
			double yPixTop = yPixelFetch.getPixelAsDouble(yMax);
			double yPixBot = yPixelFetch.getPixelAsDouble(yMin);

			double yPixMid = (yPixBot + yPixTop) / 2.0;
			double xMidPixels = dataArea.getCenterX();
			String text = "<Motif score cutoff(s) too permissive>";
			TextAnchor anchor = TextAnchor.CENTER;
			TextFormattingUtilities.drawString(text, g2, (float) xMidPixels,
					(float) yPixMid, anchor);

			return;
		}

		// Sorting here, under the instance lock, keeps the later index search and batching
		// consistent with the additions made so far.
		if (needsSorting)
			Collections.sort(hits);

		// Domain bounds are rounded inward to whole coordinates before searching for visible hits.
		int[] hitIndices = getLowerUpperIndices((int) Math.ceil(domainAxis
				.getLowerBound()), (int) Math.floor(domainAxis.getUpperBound()));

		if (hitIndices == null)
			return;

		// Hotspots are collected only when a rendering info with an entity collection is supplied.
		boolean hasEntities = info != null
				&& info.getOwner().getEntityCollection() != null;

		if (stableRangeAxisIndex != -1)
			rangeAxis = plot1.getRangeAxis(stableRangeAxisIndex);

		XPixelFetcher pixelFetch = new XPixelFetcher(dataArea, domainAxis);
		YPixelFetcher yPixelFetch = new YPixelFetcher(dataArea, rangeAxis);
		double pixelsPerBase = pixelFetch.getPixelsPerBase();

		// determine the y position of the track in pixels
		double yPixTop = yPixelFetch.getPixelAsDouble(yMax);
		double yPixBot = yPixelFetch.getPixelAsDouble(yMin);
		double yPixMid = (yPixBot + yPixTop) / 2.0;
		// Pixel y grows downward, so the bottom pixel minus the top pixel gives the positive band
		// height.
		double yHeight = yPixBot - yPixTop;

		// At 1,500 or more visible hits, only a centered count label with a tooltip hotspot is
		// drawn.
		int numVisibleHits = hitIndices[1] - hitIndices[0] + 1;

		// TODO: indicate how many polys just out of view are present

		if (numVisibleHits >= 1500) {
			g2.setFont(defaultPlusFont);
			g2.setColor(Color.DARK_GRAY);
			double xMidPixels = dataArea.getCenterX();
			String text = NumberFormat.getInstance().format(numVisibleHits);
			TextAnchor anchor = TextAnchor.CENTER;
			TextFormattingUtilities.drawString("<" + text + " hits>", g2,
					(float) xMidPixels, (float) yPixMid, anchor);
			Shape hotspot = TextFormattingUtilities.calculateStringBounds(
					"<" + text + " hits>", g2, (float) xMidPixels,
					(float) yPixMid, anchor);

			if (hasEntities)
				addEntity(info, hotspot, rendererIndex,
						"Too many hits to show (max cutoff is 1,500)", "");
			return;
		}

		// determine number of stacking layers that can be used
		// TODO: put lower stick if too cramped, then numbers?
		double minWidthInBases = displacementMultiplier
				* (defaultFontSize / pixelsPerBase);

		// REFACTOR: if stacking letters remove preferredMinTextHeight and force
		// back to 12pt. Also refactor to a stacking letters method.

		double preferredMinTextHeight = defaultFontSize * 0.8;
		// Row capacity is the band height over 80% of the font size, at least 1; a 48-pixel band
		// at 12 pt gives 48 / 9.6 = 5 rows.
		int preferredMaxNumberRows = (int) Math.max(1.0, yHeight
				/ preferredMinTextHeight);

		// Each batch is a run of consecutive visible hits whose padded extents overlap, stacked
		// independently of neighbouring batches.
		StackBatcher batcher = new StackBatcher(hits, hitIndices);
		while (batcher.hasNextBatch()) {
			List<List<MotifHit>> rows = batcher.getNextBatch(minWidthInBases);

			double currentMinWidthInBases = minWidthInBases;
			int currentFontSize = defaultFontSize;
			int currentPreferredMaxNumberRows = preferredMaxNumberRows;

			/*
			 * reduce font size if new row estimate exceeds max allowed number
			 * of rows
			 */
			List<MotifHit> allHits = new ArrayList<MotifHit>();
			// A flattened, re-sorted copy of the batch is only needed when it will be re-stacked
			// at smaller font sizes below.
			if (rows.size() > preferredMaxNumberRows) {
				for (List<MotifHit> list : rows)
					allHits.addAll(list);
				Collections.sort(allHits);
			}

			// Each pass lowers the font a point, recomputes row capacity and padding, and
			// re-stacks the copied batch to count rows, stopping when rows fit or the font reaches
			// 5 pt.
			for (int numRows = rows.size(); numRows > currentPreferredMaxNumberRows
					&& currentFontSize > minimumFontSize; numRows = new StackBatcher(
					allHits,
					new int[] { 0, allHits.size() - 1 }).getNextBatch(
							currentMinWidthInBases).size()) {

				currentFontSize--;
				currentPreferredMaxNumberRows = (int) Math.max(1.0, yHeight
						/ (currentFontSize * 0.8));
				currentMinWidthInBases = displacementMultiplier
						* (currentFontSize / pixelsPerBase);

			}
			// With a smaller font the padding shrinks, so the batch is recomputed from its
			// starting index; it may now hold fewer hits, and the remainder fall into later
			// batches.
			if (currentFontSize < defaultFontSize) {
				// refill previous batcher
				// must be ordered the same way
				batcher.rollBackLastBatch();
				rows = batcher.getNextBatch(currentMinWidthInBases);
			}

			int rowNumber = 1;

			int pixelSpacer = 1;

			// Rows split the band minus a 1-pixel spacer above, below and between rows; a 48-pixel
			// band with 3 rows gives (48 - 4) / 3 ≈ 14.67 pixels per row.
			double rowHeight = (yHeight - (rows.size() + 1) * pixelSpacer)
					/ rows.size();

			for (List<MotifHit> row : rows) {
				// Row 1 sits at the bottom of the band and later rows stack upward, each offset by
				// one spacer plus the heights of the rows below it.
				double yRowBot = yPixBot - pixelSpacer * rowNumber - rowHeight
						* (rowNumber - 1);
				double yRowTop = yRowBot - rowHeight;
				double yRowMid = (yRowBot + yRowTop) / 2.0;

				// Motif images are drawn only when bases are wider than 3 pixels and rows taller
				// than 6; otherwise a translucent fill is used.
				boolean drawMotif = pixelFetch.getPixelsPerBase() > 3.0
						&& rowHeight > 6.0;

				for (MotifHit hit : row) {
					ScorableSeq motif = id2motif.get(hit.motifID);
					Color motifColor = motif2color.get(motif);

					// The half-base offsets make the box cover whole bases, so a hit from 10 to 12
					// spans 9.5 to 12.5, three bases wide.
					double xLpix = pixelFetch.getXpixelAtCoordinate(hit.getLocation()
							.getMin() - 0.5);
					double xRpix = pixelFetch.getXpixelAtCoordinate(hit.getLocation()
							.getMax() + 0.5);

					double width = xRpix - xLpix;
					double xMidPix = (xLpix + xRpix) / 2.0;

					GeneralPath area = new GeneralPath();
					area.moveTo((float) xLpix, (float) yRowBot);
					area.lineTo((float) xLpix, (float) yRowTop);
					area.lineTo((float) xRpix, (float) yRowTop);
					area.lineTo((float) xRpix, (float) yRowBot);
					area.closePath();

					if (drawMotif) {
						BufferedImage image = MotifLabelEnhanced.buildImage(motif,
								(int) Math.round(width), (int) Math
										.round(yRowBot - yRowTop), true, false,
								false, !hit.loc.isPlusStrand());
						g2.drawImage(image, null, (int) Math
								.round(xLpix), (int) Math.round(yRowTop));
					} else {
						g2.setColor(transparentWhite);
						g2.fill(area);
					}

					// Boxes wider than the padded minimum get a thicker, more opaque border, with
					// stroke width rowHeight / 5 clamped to 0.5–1.5 (a 5-pixel row gives 1.0);
					// narrower ones get a 1-pixel, fainter border.
					if (width > currentMinWidthInBases * pixelsPerBase) {
						float v = Math.max(0.5f, Math.min(
								(float) (rowHeight / 5.0), 1.5f));
						g2.setStroke(new BasicStroke(v));
						Paint borderPaint = GuiUtilityMethods.changeOpacity(
								motifColor, 200);
						g2.setPaint(borderPaint);

					} else {
						g2.setStroke(stroke);
						Paint borderPaint = GuiUtilityMethods.changeOpacity(
								motifColor, 100);
						g2.setPaint(borderPaint);
					}

					g2.draw(area);
					// The label is italic for minus-strand hits and drawn at the batch's possibly
					// reduced font size.
					Font f = hit.getLocation().isPlusStrand() ? defaultPlusFont
							: defaultMinusFont;

					g2.setFont(f.deriveFont((float) currentFontSize));

					// Over a motif image the label gets a translucent grey box behind it, padded
					// by 2 when rows are taller than 20 pixels.
					if (drawMotif) {
						// draw a box behind the text
						int expand = rowHeight > 20.0 ? 2 : 0;
						Shape s = TextFormattingUtilities.calculateStringBounds(
								hit.val, g2, (float) xMidPix, (float) yRowMid,
								expand, TextAnchor.CENTER);

						g2.setPaint(transparentGrey);
						g2.fill(s);
						g2.setPaint(transparentGrey.darker());
						g2.setStroke(new BasicStroke(0.5f));
						g2.draw(s);

					}
					g2.setPaint(motifColor);
					TextFormattingUtilities.drawString(hit.val, g2,
							(float) xMidPix, (float) yRowMid,
							TextAnchor.CENTER);

					Shape textShape = TextFormattingUtilities
							.calculateStringBounds(hit.val, g2,
									(float) xMidPix, (float) yRowMid,
									TextAnchor.CENTER);

					// The hotspot starts at the box's left edge and is as wide as the wider of
					// label and box, so labels overhanging short hits stay clickable.
					double topWidth = Math.max(textShape.getBounds2D()
							.getWidth(), xRpix - xLpix);
					Shape hotspot = new Rectangle2D.Double(xMidPix - width / 2.0,
							yRowMid - rowHeight / 2.0, topWidth, rowHeight);

					// The entity's URL field carries the motif's unique ID.
					String url = "M=" + motif.getOptionalAnnotation().getUNIQUE_ID();
					// TODO: get tooltip to work after view is scaled etc
					if (hasEntities)
						info.getOwner().getEntityCollection().add(
								new LocatableXYAnnotationEntity(hit.loc, hotspot,
										rendererIndex, getToolTip(hit, motif), url));
				}
				rowNumber++;
			}
		}
	}

	/**
	 * Builds HTML with the motif name, then either a SequenceMotif's image tooltip or the motif's
	 * rough sequence, followed by location, strand, score and the maximum possible score rounded
	 * to two decimals.
	 */
	private static String getToolTip(MotifHit hit, ScorableSeq motif) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><b><i><font size=4>");
		sb.append(motif.getName());
		sb.append("</b></i></font><hr>");

		if (motif instanceof SequenceMotif) {
			sb.append(MotifUtilities
					.getHtmlStringForImageTooltip((SequenceMotif) motif));
		} else {
			sb.append("<br><b>Crude Consensus: </b>");
			sb.append(motif.getRoughSequence());
		}

		sb.append("<b>Location: </b>");
		sb.append(hit.loc.toString());

		sb.append("<br><b>Strand: </b>");
		if (!hit.loc.isPlusStrand())
			sb.append("minus");
		else
			sb.append("plus");

		sb.append("<br><b>Score: </b>");
		sb.append(hit.val);
		sb.append("<br><b>Max Possible Score: </b>");
		sb.append(MathUtils.round(motif.getMaxPossibleScore(), 2));

		return sb.toString();
	}

	/**
	 * Walks an inclusive index range of a sorted hit list, handing out one cluster at a time as
	 * rows of hits that do not overlap once padded.
	 */
	private class StackBatcher {
		private List<MotifHit> polys;
		private int[] minMaxIndices;

		private int currentIndex;

		/**
		 * Holds where the last getNextBatch started; only one step back is possible, and a second
		 * rollBackLastBatch returns false.
		 */
		private Integer previousCurrentIndex = null;

		public StackBatcher(List<MotifHit> polys, int[] minMaxIndices) {
			this.polys = polys;
			this.minMaxIndices = minMaxIndices;
			this.currentIndex = minMaxIndices[0];
		}

		/**
		 * uses state to return back to previous batch
		 */
		public boolean rollBackLastBatch() {
			// Rewinds currentIndex so the same batch can be rebuilt with a different minimum
			// width.
			if (previousCurrentIndex != null) {
				currentIndex = previousCurrentIndex;
				previousCurrentIndex = null;
				return true;
			}
			return false;
		}

		public boolean hasNextBatch() {
			return currentIndex <= minMaxIndices[1];
		}

		/**
		 * currentIndex must be within the range; callers check hasNextBatch first.
		 */
		public List<List<MotifHit>> getNextBatch(double minWidthInBases) {
			// Recorded before advancing so rollBackLastBatch can restart this batch.
			previousCurrentIndex = currentIndex;
			/*
			 * determine a batch (all substituent overlapping features)
			 */
			List<MotifHit> batch = new ArrayList<MotifHit>();
			batch.add(polys.get(currentIndex));

			// The batch's covered extent grows as hits are added, so a hit joins if its padded
			// location touches any earlier member, not just the previous one.
			NonContinuousLocation ncl = new NonContinuousLocation(
					getMinimumSpaceLocation(polys.get(currentIndex)
							.getLocation(), minWidthInBases), true);

			boolean keepGoing = true;
			// Stops at the first non-overlapping hit or the range end, leaving currentIndex one
			// past the batch's last hit.
			while (keepGoing) {
				if (currentIndex < minMaxIndices[1]) {

					Location loc = getMinimumSpaceLocation(polys.get(
							currentIndex + 1).getLocation(), minWidthInBases);
					if (ncl.overlapsIgnoreStrand(loc)) {
						batch.add(polys.get(++currentIndex));
						ncl.addLocation_IS_BOTTLENECK(loc);
					} else {
						currentIndex++;
						keepGoing = false;
					}
				} else {
					currentIndex++;
					keepGoing = false;
				}
			}

			/* organize into rows of non overlapping polygons */
			List<List<MotifHit>> stackRows = new ArrayList<List<MotifHit>>();
			// Each sweep builds one row greedily in batch order, taking every hit that clears the
			// last one placed in that row; the first remaining hit always fits, so every sweep
			// removes at least one hit.
			while (!batch.isEmpty()) {
				List<MotifHit> row = new ArrayList<MotifHit>();
				Iterator<MotifHit> iter = batch.iterator();
				MotifHit lastPoly = null;
				while (iter.hasNext()) {
					MotifHit sp = iter.next();
					if (lastPoly == null
							|| !overlaps(lastPoly, sp, minWidthInBases)) {
						row.add(sp);
						lastPoly = sp;

						iter.remove();
					}
				}
				stackRows.add(row);
			}

			return stackRows;
		}

		/**
		 * Runs all remaining batches, merging row i of each batch into row i of the result.
		 */
		public List<List<MotifHit>> getAllBatches(double minWidthInBases) {
			previousCurrentIndex = currentIndex;
			List<List<MotifHit>> all = new ArrayList<List<MotifHit>>();
			while (hasNextBatch()) {
				List<List<MotifHit>> batch = getNextBatch(minWidthInBases);
				/*
				 * probably could be more efficient
				 */
				int index = 0;
				for (List<MotifHit> row : batch) {
					if (all.size() < index + 1) {
						all.add(row);
					} else {
						all.get(index).addAll(row);
					}

					index++;
				}

			}

			return all;
		}

	}

	/**
	 * if they are close enough spatially for stacking
	 */
	private static boolean overlaps(MotifHit spBefore, MotifHit spAfter,
			double minWidthInBases) {
		// Each hit shorter than minWidthInBases is widened by half the shortfall on each side; the
		// two touch if the earlier padded end reaches the later padded start.
		double extension1 = spBefore.getLocation().getLength() >= minWidthInBases ? 0
				: (minWidthInBases - spBefore.getLocation().getLength()) / 2.0;
		double extension2 = spAfter.getLocation().getLength() >= minWidthInBases ? 0
				: (minWidthInBases - spAfter.getLocation().getLength()) / 2.0;

		return spBefore.getLocation().getMax() + extension1 >= spAfter
				.getLocation().getMin()
				- extension2;
	}

	/**
	 * returns a loc with the minimum effective length
	 */
	public Location getMinimumSpaceLocation(Location loc, double minWidthInBases) {
		// Returns the location widened on both flanks so its length is close to minWidthInBases.
		double extension = loc.getLength() >= minWidthInBases ? 0
				: (minWidthInBases - loc.getLength()) / 2.0;

		// An extension under half a base would round to zero, so the location is returned
		// unchanged; e.g. 2.95 bases rounds to 3 per flank.
		if (extension < .5)
			return loc;

		return Location.expandFlanks(loc, (int) Math.round(extension));
	}
}
