/*
 * Draws shaded horizontal bands behind a JFreeChart XY plot, one per track set, with an optional
 * middle line, min/max axis labels and a title. updateBackgroundTracks turns the display settings
 * into a list of BackgroundTrack objects holding y bounds, paints, stroke, axis data and text, and
 * links each TrackSettings back to its band. draw walks that list on every repaint, converts the
 * stored y values to pixels and paints each visible band. It also registers an entity per band for
 * tooltips and URLs. updateBackgroundTracks runs once in the constructor and has to run again
 * whenever the track settings or segment layout change.
 */
package plot.track.painters;

import annotations.enums.PlotSegmentFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

import belbefen.ColorUtil;
import belbefen.TextFormattingUtilities;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.PlotIndex;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.YAxisSettings;
import plot.track.entitites.BackgroundTrackAnnotationEntity;
import plot.track.utilities.YPixelFetcher;
import plot.track.worker.BackgroundTrack;
import plot.utilities.TrackManager;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class BackgroundTrackPainter extends AbstractXYAnnotation {
	/**
	 * Only the style and family are kept; draw derives a new size from the available pixel height
	 * on each use.
	 */
	public static Font defaultTitleFont = new Font(Font.SANS_SERIF, Font.BOLD | Font.ITALIC, 9);
	/**
	 * Upper limit for every font size computed in draw, for both axis labels and titles.
	 */
	private static float maxFontSize = 18f;
	private static Stroke ZERO_AXIS_STROKE = new BasicStroke(1f);
	private static Color ZERO_AXIS_LINE_COLOR = new Color(60, 60, 60);
	/**
	 * Percentage of the data-area height set aside for a title above each band. It is read once in
	 * the constructor, so later spacer changes need a new painter.
	 */
	private final double spaceForTitleOutOfHundred;

	/**
	 * Rebuilt by updateBackgroundTracks with one entry per track set, and drawn in that sorted
	 * order.
	 */
	private final List<BackgroundTrack> tracks = new ArrayList<BackgroundTrack>();
	private boolean titlesVisible;
	private boolean titlesAboveTrack;
	private boolean showBackgroundFill = false;
	private final PlotAxisManager plotAxisManager;
	private final JFreeChart chart;
	private final PlotDisplaySettings settings;

	private int bgTrackGradDisabledOpacity = 10; // Track opacity with no color gradient
	/**
	 * Used directly as the alpha of a new Color below, so these values are on the 0 to 255 scale.
	 */
	private int bgTrackOpacity = 25; // Track opacity without gradient
	private int bgTrackHighlightOpacity = 35; // Highlighted track opacity
	private int bgTrackGradOpacity = 10; // Track gradient opacity
	private int bgTrackGradHighlightOpacity = 30; // Highlighted track gradient opacity

	public BackgroundTrackPainter(JFreeChart chart, PlotAxisManager plotAxisManager, PlotDisplaySettings settings,
			boolean titlesVisible, boolean titlesAboveTrack) {
		// Every field must be set before updateBackgroundTracks runs, because it reads settings,
		// plotAxisManager and chart.
		this.titlesVisible = titlesVisible;
		this.titlesAboveTrack = titlesAboveTrack;
		this.spaceForTitleOutOfHundred = plotAxisManager.getSegmentTrackSpacer();
		this.plotAxisManager = plotAxisManager;
		this.settings = settings;
		this.chart = chart;
		updateBackgroundTracks();
	}

    /**
     * Do we have any visible gradient paint tracks?
     * @return true if we have any gradient tracks
     */
    public boolean hasAnyVisibleGradientPaintTracks() {
        // Checks only the gradient fill paints, whatever the global suppression setting; with fill
        // turned off the answer is false even when a highlighted band would be painted.
        if (!isShowBackgroundFill()) return false;
        for (BackgroundTrack bt : tracks) {
            if (bt.getFillPaint() instanceof GradientPaint) return true;
        }
        return false;
    }

    /**
     * Update background tracks
     */
	public void updateBackgroundTracks() {
		// Clearing first lets repeated calls replace the list instead of adding to it.
		tracks.clear();

		// Each TrackSet is one band, either a group of tracks or a single track, and its order
		// selects the y band from the axis manager.
		TrackManager manager = new TrackManager(settings.getTrackSettingsSorted(false), true);
		for (TrackManager.TrackSet trackSet : manager.getSortedTrackSet(false)) {
			Integer order = trackSet.getOrder();
			double yLow = plotAxisManager.getSegmentTrackYbot(order);
			double yHigh = plotAxisManager.getSegmentTrackYtop(order);

			// Color and stroke
			Paint fillColor, nonGradientFillColor;
            Paint highlightFillColor, nonGradientHighlightFillColor;
			Color borderColor;
			BasicStroke stroke;

			// A set of several tracks fades from the first track's colour to the last one's.
			if (!trackSet.isSingle()) {  // Gradient track set
				stroke = new BasicStroke(1f);
				borderColor = new Color(50, 50, 50, 75);

                // This local list shadows the field of the same name for the rest of the branch.
                List<TrackSettings> tracks = trackSet.getTracks();
                Color c1 = GuiUtilityMethods.changeOpacity(tracks.get(0).getTrackStyle().getColor(), bgTrackGradOpacity);
                Color c2 = GuiUtilityMethods.changeOpacity(tracks.get(tracks.size()-1).getTrackStyle().getColor(), bgTrackGradOpacity);
                // Cyclic gradient from (0,0) to (20,50) in device space, so the stripe pattern
                // repeats across the band whatever its size.
                fillColor = new GradientPaint(0f, 0f, c1, 20f, 50f, c2, true);
                // The highlight swaps the end colours, so its stripes run the other way.
                highlightFillColor = new GradientPaint(0f, 0f, GuiUtilityMethods.changeOpacity(c2, bgTrackGradHighlightOpacity),
                        20f, 50f, GuiUtilityMethods.changeOpacity(c1, bgTrackGradHighlightOpacity), true);

                // The flat fallbacks used when gradient paints are suppressed are the 50/50 blend
                // of the two end colours.
                nonGradientFillColor = GuiUtilityMethods.changeOpacity(
                        ColorUtil.blend(c1, c2, 0.5), bgTrackGradDisabledOpacity);
                nonGradientHighlightFillColor = GuiUtilityMethods.changeOpacity(
                        ColorUtil.blend(c1, c2, 0.5), bgTrackHighlightOpacity);

			} else {  // Regular or edit track
				 TrackSettings trackSettings = trackSet.getTrackSettingsIfSingle();

				// Edit-mode tracks get a 1-pixel dark grey border; other tracks get a zero-width
				// stroke in their own colour.
				stroke = trackSettings.isEditMode() ? new BasicStroke(1.0f) : new BasicStroke(0.0f);
				borderColor = trackSettings.isEditMode() ? Color.DARK_GRAY : trackSettings.getTrackStyle().getColor();

                if (trackSettings.isEditOrGradientMode()) { // Editable tracks or gradients
                    Color c1, c2;

                    if (trackSettings.isGradientMode()) { // Gradient mode
                        c1 = GuiUtilityMethods.changeOpacity(trackSettings.getTrackStyle().getOptionalEditOrColorModeGradient().getMinColor(), bgTrackGradOpacity);
                        c2 = GuiUtilityMethods.changeOpacity(trackSettings.getTrackStyle().getOptionalEditOrColorModeGradient().getMaxColor(), bgTrackGradOpacity);
                    } else {
                        // An edit track that is not in gradient mode fades from red to green.
                        c1 = new Color(255, 0, 0, bgTrackGradOpacity);
                        c2 = new Color(0, 255, 0, bgTrackGradOpacity);
                    }

                    fillColor = new GradientPaint(0f, 0f, c1, 20f, 50f, c2, true);
                    highlightFillColor = new GradientPaint(0f, 0f,
                            GuiUtilityMethods.changeOpacity(c2, bgTrackGradOpacity),
                            20f, 50f, GuiUtilityMethods.changeOpacity(c1, bgTrackGradOpacity), true);

                    if (trackSettings.isGradientMode()) {
                        nonGradientFillColor = GuiUtilityMethods.changeOpacity(
                                ColorUtil.blend(c1, c2, 0.5), bgTrackGradDisabledOpacity);
                        nonGradientHighlightFillColor = GuiUtilityMethods.changeOpacity(
                                ColorUtil.blend(c1, c2, 0.5), bgTrackHighlightOpacity);
                    } else {
                        // The flat fallback for edit tracks is orange instead of a blend.
                        nonGradientFillColor = GuiUtilityMethods.changeOpacity(Color.orange, bgTrackGradDisabledOpacity);
                        nonGradientHighlightFillColor =
                                GuiUtilityMethods.changeOpacity(Color.orange, bgTrackHighlightOpacity);
                    }
                } else {
                    // Regular paint area
                    fillColor = new Color(borderColor.getRed(), borderColor.getGreen(),
                            borderColor.getBlue(), bgTrackOpacity);

                    // Each channel is darkened by 10 and clamped at 0; for example (5, 120, 200)
                    // becomes (0, 110, 190) with alpha 35.
                    highlightFillColor = new Color(
                            Math.max(0, borderColor.getRed() - 10),
                            Math.max(0, borderColor.getGreen() - 10),
                            Math.max(0, borderColor.getBlue() - 10),
                            bgTrackHighlightOpacity);

                    nonGradientFillColor = fillColor;
                    nonGradientHighlightFillColor = highlightFillColor;
                }
				// The fills above were taken before this, so only the border of a single track is
				// darkened.
				borderColor = borderColor.darker();
			}

			// Y Axis
			double yMiddle = Double.NaN;
			// Uses the axis of the first track in the set that has one registered in the plot
			// index; it stays null if none has.
			PlotIndex plotIndex = ((MyXYPlot) chart.getXYPlot()).getPlotIndex();
			ValueAxis axis = null;
			for (TrackSettings ts : trackSet.getTracks()) {
				axis = plotIndex.getSettings2axis().get(ts);
				if (axis != null) break;
			}

			// Any value not matched below, including null, falls into the final branch, which
			// leaves no middle line and no axis settings.
			PlotSegmentFormat segment = trackSet.getPlotSegmentFormatIfSameForAll();
			double[] defaultAxisMinMax = null;
			NumberFormat format = null;
			// Axis settings come from the first track only, and the directional and fallback
			// branches clear them again.
			YAxisSettings yas = trackSet.getTracks().get(0).getTrackStyle().getOptionalAxisSettings(false);

			// The middle line sits at 0 on the track's own axis when there is one; otherwise it
			// sits at the set's mid y from the axis manager.
			if (segment == PlotSegmentFormat.DirectionalAxis) {
				if (axis == null) yMiddle = plotAxisManager.getSegmentTrackYmid(order);
				else yMiddle = 0;

				yas = null;
			} else if (segment == PlotSegmentFormat.TrackGC) {
				// GC content uses a fixed 0 to 100 range with its middle line at 50. The quoted
				// percent sign is printed as a literal, so 37 shows as "37%" and is not multiplied
				// by 100.
				defaultAxisMinMax = new double[] { 0, 100 };
				yMiddle = 50;
				format = new DecimalFormat("0'%'");
			}
			else if ((segment == PlotSegmentFormat.TrackLine) || (segment == PlotSegmentFormat.TrackBar)) {
				// Starting both ends at 0 keeps zero in the range. For example, preferred ranges
				// [-2, 5] and [1, 10] give [-2, 10].
				double yMin = 0, yMax = 0;
				List<TrackSettings> tsSet = trackSet.getTracks();
				for (TrackSettings ts : tsSet) {
					yMin = Math.min(yMin, ts.getDataSet().getDataType().getPreferredYmin());
					yMax = Math.max(yMax, ts.getDataSet().getDataType().getPreferredYmax());
				}

				yMiddle = 0;
				defaultAxisMinMax = new double[]{yMin, yMax};
				// "0.0#" prints one or two decimals: 10 gives "10.0" and 1.234 gives "1.23".
				format = new DecimalFormat("0.0#");
			} else {
				yas = null;
			}

			// The top y comes before the bottom y here.
			BackgroundTrack bgTrack = new BackgroundTrack(trackSet.getOrder(),yHigh, yLow, yMiddle,
                    axis, defaultAxisMinMax, yas, format,
                    fillColor, highlightFillColor, nonGradientFillColor, nonGradientHighlightFillColor,
                    borderColor, stroke, trackSet.getTrackTitle(), trackSet.getToolTip(), trackSet.getURL(false, settings));
			tracks.add(bgTrack);
			// Each track's settings now point to this shared band object.
			for (TrackSettings ts : trackSet.getTracks()) ts.setBackgroundTrack(bgTrack);
		}
	}

	@Override
	public synchronized void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis,
								  ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
		// Band bounds are stored in the units of the stable track axis, so they are converted to
		// pixels with that axis.
		YPixelFetcher yPixelFetch = new YPixelFetcher(dataArea, plot.getRangeAxis(StaticSettings.STABLE_TRACK_AXIS_INDEX));
        boolean suppressGradientPaint = GlobalSettings.getInstance().isSuppressGradientPaints();
		for (BackgroundTrack track : tracks) {
			if (!track.isVisible()) continue;

			double yPixTop = yPixelFetch.getPixelAsDouble(track.getYTop());
			double yPixBot = yPixelFetch.getPixelAsDouble(track.getYBot());

			// A rectangle across the full data-area width between the two pixel rows; it also
			// serves as the hit area of the entity added below.
			GeneralPath area = new GeneralPath();
			area.moveTo(dataArea.getMinX(), yPixBot);
			area.lineTo(dataArea.getMinX(), yPixTop);
			area.lineTo(dataArea.getMaxX(), yPixTop);
			area.lineTo(dataArea.getMaxX(), yPixBot);
			area.closePath();

            // Fill and draw paint
            if (showBackgroundFill || track.isHighlighted()) {
                Paint fill;
                // Highlighted bands are painted even when the background fill is off. Suppressing
                // gradients swaps in the flat blended colours.
                if (track.isHighlighted()) {
                   fill = suppressGradientPaint ? track.getNonGradientHighlightFillPaint() : track.getHighlightFillPaint();
                } else {
                    fill = suppressGradientPaint ? track.getNonGradientFillPaint() : track.getFillPaint();
                }
                g2.setPaint(fill);
                g2.fill(area);
                g2.setPaint(track.getBorderPaint());
                g2.setStroke(track.getStroke());
                g2.draw(area);
            }

            // NaN means no middle line, which is the case for every format except directional, GC,
            // line and bar.
            if (!Double.isNaN(track.getYMidOptional())) {
                ValueAxis axis = track.getYMidAxisOptional();

                g2.setStroke(ZERO_AXIS_STROKE);
                g2.setPaint(ZERO_AXIS_LINE_COLOR);

                int xLeft = (int) Math.floor(dataArea.getMinX());
                int xRight = (int) Math.floor(dataArea.getMaxX());

                int yPixel;
                // With an axis the middle value is read in that axis's units; otherwise it is read
                // on the stable track axis.
                if (axis != null) {
                    YPixelFetcher f = new YPixelFetcher(dataArea, axis);
                    yPixel = Math.round(f.getPixel(track.getYMidOptional()));
                } else {
                    yPixel = Math.round(yPixelFetch.getPixel(track.getYMidOptional()));
                }

                g2.drawLine(xLeft, yPixel, xRight, yPixel);
            }

			//  Draw Y axis
			RectangleEdge edge = track.getYAxisEdge();
			// Labels are drawn only when the band carries min/max values.
			boolean showAxisLabels = track.showYAxisLabels() && (track.getYAxisMinMaxOptional() != null);

			if (showAxisLabels) {
				g2.setStroke(new BasicStroke(2));
				g2.setPaint(track.getTitlePaint());
				int xPixelRight = (int) Math.round(dataArea.getMaxX());
				int xPixelLeft = (int) Math.round(dataArea.getMinX());
				int yPixelTop = (int) Math.round(yPixTop);
				int yPixelBot = (int) Math.round(yPixBot);

                // Draw axis label bar
				double yPixelSpaceForText = (spaceForTitleOutOfHundred / 100d) * dataArea.getHeight();
				// Example: a spacer of 4 on a 300-pixel area gives 12 pixels; times 0.8 that is
				// 9.6, which the clamp to the range 9 to 18 keeps.
				float fontSize = (float)Math.min(maxFontSize, Math.max(yPixelSpaceForText * 0.8, 9));
				Font f = defaultTitleFont.deriveFont(fontSize);
				g2.setFont(f);
				int textOffset = 7;

				if (edge == RectangleEdge.RIGHT) {
					// Below size 10 the labels anchor to the band's top and bottom edges so they
					// stay inside it; larger labels centre on the ends.
					TextAnchor anchorTop = (fontSize < 10) ? TextAnchor.TOP_RIGHT : TextAnchor.CENTER_RIGHT;
					TextAnchor anchorBot = (fontSize < 10) ? TextAnchor.BOTTOM_RIGHT : TextAnchor.CENTER_RIGHT;

					// A vertical bar 1 pixel inside the right edge, with 3-pixel ticks at the top
					// and bottom.
					g2.drawLine(xPixelRight-1, yPixelTop, xPixelRight-1, yPixelBot);
					g2.drawLine(xPixelRight-3, yPixelTop, xPixelRight, yPixelTop);
					g2.drawLine(xPixelRight-3, yPixelBot, xPixelRight, yPixelBot);
					// Index 1 is the maximum and goes at the top; index 0 is the minimum and goes
					// at the bottom.
					TextFormattingUtilities.drawString(track.getYAxisMinMaxOptional()[1],
							g2, (float) xPixelRight - textOffset, (float) yPixTop, anchorTop);
					TextFormattingUtilities.drawString(track.getYAxisMinMaxOptional()[0],
							g2, (float) xPixelRight - textOffset, (float) yPixBot, anchorBot);
				} else {
					TextAnchor anchorTop = (fontSize < 10) ? TextAnchor.TOP_LEFT : TextAnchor.CENTER_LEFT;
					TextAnchor anchorBot = (fontSize < 10) ? TextAnchor.BOTTOM_LEFT : TextAnchor.CENTER_LEFT;

					g2.drawLine(xPixelLeft+1, yPixelTop, xPixelLeft+1, yPixelBot);
					g2.drawLine(xPixelLeft+3, yPixelTop, xPixelLeft, yPixelTop);
					g2.drawLine(xPixelLeft+3, yPixelBot, xPixelLeft, yPixelBot);
					TextFormattingUtilities.drawString(track.getYAxisMinMaxOptional()[1],
							g2, (float) xPixelLeft+textOffset, (float) yPixTop, anchorTop);
					TextFormattingUtilities.drawString(track.getYAxisMinMaxOptional()[0],
							g2, (float) xPixelLeft+textOffset, (float) yPixBot, anchorBot);
				}
			}

			if (titlesVisible) {
				double xForText = dataArea.getMinX() + 5;
				// Moves a title above the band 28 pixels right so it clears left-edge axis labels.
				if (titlesAboveTrack && (edge == RectangleEdge.LEFT) && showAxisLabels) xForText += 28;
				g2.setPaint(track.getTitlePaint());

				if (titlesAboveTrack) {
					double yPixelSpaceForText = (spaceForTitleOutOfHundred / 100d) * dataArea.getHeight();
					// Same sizing as the axis labels, but with a lower minimum of 5.
					float fontSize = (float)Math.min(maxFontSize, Math.max(yPixelSpaceForText * 0.8, 5));
					Font f = defaultTitleFont.deriveFont(fontSize);
					g2.setFont(f);
					TextFormattingUtilities.drawString(track.getTitle(), g2, (float) xForText, (float) yPixTop, TextAnchor.BOTTOM_LEFT);
				} else {
					// A title inside the band is sized from the band's own height; for example, 20
					// pixels gives size 16.
					double yPixelSpaceForText = (yPixBot - yPixTop);
					float fontSize = (float)Math.min(maxFontSize, Math.max(yPixelSpaceForText * 0.8, 5));
					Font f = defaultTitleFont.deriveFont(fontSize);
					g2.setFont(f);
					TextFormattingUtilities.drawString(track.getTitle(), g2, (float) xForText, (float) yPixTop, TextAnchor.TOP_LEFT);
				}
			}

			// The entity carries the band's tooltip and URL and is added only when rendering info
			// with an entity collection is supplied.
			if ((info != null) && (info.getOwner().getEntityCollection() != null)) {
				info.getOwner().getEntityCollection().add(
						new BackgroundTrackAnnotationEntity(track, area, StaticSettings.STABLE_TRACK_AXIS_INDEX,
								track.getTooltip(), track.getUrl()));
			}
		}
	}

	/**
	 * Takes effect on the next draw.
	 */
	public void setTitlesVisible(boolean titlesVisible) {
		this.titlesVisible = titlesVisible;
	}

    public boolean isShowBackgroundFill() {
        return showBackgroundFill;
    }

    /**
     * Read by draw and by hasAnyVisibleGradientPaintTracks; the change shows on the next repaint.
     */
    public void setShowBackgroundFill(boolean showBackgroundFill) {
        this.showBackgroundFill = showBackgroundFill;
    }
}
