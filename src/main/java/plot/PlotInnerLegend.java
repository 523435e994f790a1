package plot;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.Species;
import annotations.location.Location;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.TextAnchor;

import belbefen.ColorUtil;

import plot.settings.LineSettings;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.painters.BasicTrackPainter;
import plot.track.painters.LegendTextPainter;
import plot.track.painters.StackTrackPainter;
import plot.track.polys.DemoDirectionalPoly;
import plot.track.polys.DemoHexagonPoly;
import plot.track.polys.PolygonMaker;
import plot.track.polys.RectanglePoly;
import plot.track.polys.TrackPoly;
import plot.track.utilities.LegendText;
import plot.track.utilities.StableYAxisXYLineAnnotation;
import plot.utilities.PlotFormatPainter;
import plot.utilities.TrackManager;
import plot.utilities.TrackManager.PaintSet;
import plot.utilities.TrackManager.TrackSet;

import settings.StaticSettings;

public class PlotInnerLegend {
	private boolean isVisible = true;
	private static double MIN_ROW_SIZE = 9; // height needed for height to be considered small
	// For "full size" does not apply if the height available is so small that MIN_ROW_SIZE fits
	private static double MAX_ROW_SIZE = 26; // height to use where track height is normal to large (if space if available)
	private static double Y_OFFSET = 985; // where to place rows relative to the max yaxis scale value of 1000
	private static double SAMPLE_START = 5; // location for leftish end of a sample line or track row before rotation
	private static double SAMPLE_STOP = 55; // location for rightish end of a sample line or track before rotation
	private final double rowHeight;
	
	private final PlotDisplaySettings settings;
	private final XYSeriesCollection sampleLinesDataset;
	private final List<LineSettings> lineSettings;
	private final List<TrackSettings> trackSettings;
	
	// Legend size state and the markers for hidden series
	private boolean legendEnlarged = false;
	private final Map<LineSettings, XYTextAnnotation> ls2hiddenMarker;
	private final XYItemRenderer renderer;
	private final LegendTextPainter textPainter;
	
	private final boolean includeSeparators;
	
	private final JFreeChart chart;
	
	public PlotInnerLegend(JFreeChart chart, PlotDisplaySettings settings, PlotAxisManager plotAxisManager, boolean showLegend) {	
		this.chart = chart;
		this.settings = settings;
		this.sampleLinesDataset = (XYSeriesCollection)chart.getXYPlot().getDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX);
		this.lineSettings = settings.getLineSettings();
		this.trackSettings = settings.getTrackSettingsSorted(true);
		
		// Currently strategy calls for having a heading for lines and a heading for tracks, but they are only needed if both tracks and lines exist
		this.includeSeparators = lineSettings.isEmpty() == false && settings.getNumberOfTracksNotCountingOverlaps() > 0;
		
		this.rowHeight = getRowHeight(getNumberRows(settings), plotAxisManager);
		
		renderer = chart.getXYPlot().getRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX);
		ls2hiddenMarker = new HashMap<LineSettings, XYTextAnnotation>();
		
		// The init methods below add painters and text to textPainter, so it must be created and
		// attached first.
		textPainter = new LegendTextPainter(Y_OFFSET, rowHeight, SAMPLE_START, SAMPLE_STOP);
		renderer.addAnnotation(textPainter, Layer.FOREGROUND);
		
		initSampleLines(rowHeight); // the sample lines
		initSampleTracks(rowHeight);
		initLegendText();
		// isVisible starts true, so only hiding needs a call. It runs after every series exists so
		// that all of them are switched off.
		if (!showLegend) {
			toggleLegendVisible(showLegend);
		}
	}
 	
	/**
	 * Row 1 sits at Y_OFFSET and rows go downward. With rowHeight 20, row 3 is at 985 - 2*20 =
	 * 945.
	 */
	public double getYCoordinate(int rowNumber, double rowHeight) {
		// Rows are numbered 1 and up. Value increases by rowHeight with each row
		return Y_OFFSET - ((rowNumber-1)*rowHeight);
	}
	
	public double getYCoordinate(int rowNumber, PlotDisplaySettings settings, double rowHeight) {
		return Y_OFFSET - ((rowNumber-1)*rowHeight);
	}
	
	private double getRowHeight(int numRows, PlotAxisManager plotAxisManager) {
		double topVal = plotAxisManager.getTopOfTopTrack();
		
		double maxSpacePerRow;
		if (Double.isNaN(topVal)) {
			maxSpacePerRow = MAX_ROW_SIZE;
		} else {
			topVal *= 10;
			
			double axisSpace = settings.getMaxAxisBoundTrackHeight()*18;
			axisSpace += 12.5; // 2.5 suboptimal space plus 10 for safety margin

			// Free space below the top track is split evenly over the rows, then clamped to 9..26.
			// Example: topVal 50 becomes 500, a max axis-bound height of 2 gives 36+12.5 = 48.5,
			// and 10 rows get (985-500-48.5)/10 = 43.65, which is clamped to 26.
			maxSpacePerRow = Math.min(MAX_ROW_SIZE, Math.max(MIN_ROW_SIZE, (Y_OFFSET-topVal-axisSpace)/numRows));
		}
		
		// This cap can undercut MIN_ROW_SIZE: 30 rows give 200/30 ≈ 6.7. With zero rows and a NaN
		// top the cap is infinite, so MAX_ROW_SIZE is returned.
		return Math.min(maxSpacePerRow, 200.0/numRows); // upper limit prevents mega height
	}
	
	/**
	 * Samples fill the middle two thirds of a row. At rowHeight 26 the top is 8.67 above the
	 * centre.
	 */
	public double getYTop(int rowNumber, double rowHeight) {
		return getYCoordinate(rowNumber, rowHeight) + rowHeight/3;
	}
	
	public double getYBot(int rowNumber, double rowHeight) {
		return getYCoordinate(rowNumber, rowHeight) - rowHeight/3;
	}

	/**
	 * One row per line and per counted track. Two heading rows are added only when both lines and
	 * tracks exist. Example: 3 lines and 2 tracks give 7 rows.
	 */
	private static int getNumberRows(PlotDisplaySettings settings) {
		List<LineSettings> ls = settings.getLineSettings();
		int tSize = settings.getNumberOfTracksNotCountingOverlaps();
		int rowNum = ls.size() + tSize;
		if (ls.isEmpty() == false && tSize > 0) {
			rowNum += 2;
		}
		return rowNum;
	}
	
	/**
	 * Series indices here count from 0, so the legend dataset must be empty on entry; the
	 * constructor and toggleLegendSize both ensure that. Paint and stroke are set by index before
	 * the matching series is added.
	 */
	private void initSampleLines(double rowHeight) {
		int rowNumber = 1;
		int seriesNumber = 0;
		
		if (includeSeparators) {
			// If separators are included, the series index will still be consistent with the main rendered data, as long as it is connected to an extra empty 
			// row in the row numbering, that incidentally lines up with the separator.
			rowNumber++;
		}
		
		for (LineSettings ls : lineSettings) {
			if (ls.isBarStyle()) {
				double yMid = getYCoordinate(rowNumber, rowHeight);
				double yTop = getYTop(rowNumber, rowHeight);
				// bars reach at most three quarters of the way to the row top
				double ySpan = (yTop-yMid)*0.75;
				float MARKER_THICKNESS = 2;
								
				double twentieth = (SAMPLE_STOP-SAMPLE_START)/20;
				
				// A bar-style line uses 21 series: 20 bars and one baseline.
				// PlotFormatPainter.yVals needs at least 20 entries. Over 5..55 the bars stand
				// every 2.5 units, from x=5 to x=52.5.
				for (int i = 0; i < 20; i++) {
					
					renderer.setSeriesPaint(seriesNumber, ls.getLineStyle().getColor());
					renderer.setSeriesStroke(seriesNumber, new BasicStroke(MARKER_THICKNESS, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
					
					XYSeries series = new XYSeries(ls);
					sampleLinesDataset.addSeries(series);
					
					double xVal = SAMPLE_START+(twentieth*i);
					
					double yAdjust = PlotFormatPainter.yVals[i];
					// Each bar runs from the row centre to yVals[i] times ySpan. At rowHeight 26,
					// ySpan is 8.67*0.75 = 6.5.
					double yVal = (yAdjust*ySpan) + yMid;
					series.add(xVal, yMid);
					series.add(xVal, yVal);
				
					seriesNumber++;
				}
				
				// Add a divider at y=y-axis value
				renderer.setSeriesPaint(seriesNumber, Color.BLACK);
				renderer.setSeriesStroke(seriesNumber, new BasicStroke(1));
				
				XYSeries axis = new XYSeries(ls);
				sampleLinesDataset.addSeries(axis);
				
				axis.add(SAMPLE_START, getYCoordinate(rowNumber, rowHeight));
				axis.add(SAMPLE_STOP, getYCoordinate(rowNumber, rowHeight));
				seriesNumber++;
			
			} else {
				// the old line-style approach
				renderer.setSeriesPaint(seriesNumber, ls.getLineStyle().getColor());
				// The cast requires the line style's stroke to be a BasicStroke; any other Stroke
				// throws ClassCastException.
				BasicStroke stroke = (BasicStroke)ls.getLineStyle().getStroke();
				
				// use a copy of the line's stroke
				renderer.setSeriesStroke(seriesNumber, new BasicStroke(stroke.getLineWidth(), stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase()));
				
				XYSeries series = new XYSeries(ls);
				sampleLinesDataset.addSeries(series);
			
				series.add(SAMPLE_START, getYCoordinate(rowNumber, rowHeight));
				series.add(SAMPLE_STOP, getYCoordinate(rowNumber, rowHeight));
				seriesNumber++;
			}
			rowNumber++;
		}
	}
	
	/** Adds sample tracks and their annotations to the legend */
	private void initSampleTracks(double rowHeight) {
		// 1-based row numbering
		int currentRowNumber = lineSettings.size() + 1; // next in after line sample series

		if (includeSeparators) {
			// the axis separator adds a value (an unused row to keep series indexing in sync), but the track separator doesn't need an explicit row value - just the starting offset
			currentRowNumber += 2;
		}
		
		TrackManager manager = new TrackManager(trackSettings, true);
		// Each TrackSet gets one legend row, in the same sorted order initLegendText uses, so each
		// sample lines up with its title.
		List<TrackSet> trackSets = manager.getSortedTrackSet(true);
		
		for (TrackSet trackSet : trackSets) {
			String url = trackSet.getURL(true, settings);
			
			double yMid = getYCoordinate(currentRowNumber, rowHeight);
			
			PlotSegmentFormat segment = trackSet.getPlotSegmentFormatIfSameForAll();
			boolean axisBound = trackSet.isAxisBound();
			boolean allStackOrNonStack = trackSet.isAllStackOrNonStack();
			PaintSet paintSet = trackSet.getPaintSet();
			
			// Placeholder sequence for the sample locations
			Sequence fakeSeq = new Sequence("", new SequenceSet(Species.OTHER, "", ""), 1000);
			List<TrackPoly> polys = new ArrayList<TrackPoly>();
			
			// Can consolidate tracks when mixture of stack/non-stack but all same shape
			if (allStackOrNonStack && segment != null && (segment.isStandardShape() || trackSet.isAlignTrack())) {
				PolygonMaker pm;
				switch (segment) {
					case DirectionalRectangle:
					case DirectionalAxis:
						pm = new DemoDirectionalPoly();
						break;
					case Rectangle:
					case TrackAlign:
						pm = new RectanglePoly();
						break;
					case Hexagon:
						pm = new DemoHexagonPoly();
						break;
					default:
						// should actually throw error here
						pm = new RectanglePoly();
						break;
				}
	
				if (segment == PlotSegmentFormat.DirectionalAxis) {
					// Three overlapping spans are used; for DirectionalAxis the same three are
					// repeated with the flag false.
					if (trackSet.isAllStack()) {
						TrackPoly tp1 = new TrackPoly(new Location(9, 27, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						TrackPoly tp2 = new TrackPoly(new Location(33, 51, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						TrackPoly tp3 = new TrackPoly(new Location(15, 45, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						
						TrackPoly tp4 = new TrackPoly(new Location(9, 27, false, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						TrackPoly tp5 = new TrackPoly(new Location(33, 51, false, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						TrackPoly tp6 = new TrackPoly(new Location(15, 45, false, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						
						polys.add(tp1);
						polys.add(tp2);
						polys.add(tp3);
						
						polys.add(tp4);
						polys.add(tp5);
						polys.add(tp6);
					} else {
						TrackPoly tp1 = new TrackPoly(new Location(9, 35, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						TrackPoly tp2 = new TrackPoly(new Location(25, 51, false, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						polys.add(tp1);
						polys.add(tp2);
					}
				} else {
					if (trackSet.isAllStack()) {
						TrackPoly tp1 = new TrackPoly(new Location(9, 27, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						TrackPoly tp2 = new TrackPoly(new Location(33, 51, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						TrackPoly tp3 = new TrackPoly(new Location(15, 45, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
						polys.add(tp1);
						polys.add(tp2);
						polys.add(tp3);
					} else {
						if (trackSet.isAlignTrack()) {
							// align track spans the full sample width and is labeled
							TrackPoly tp1 = new TrackPoly(new Location(5, 55, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeFillColor());
							tp1.setText("ALIGNMENT");
							polys.add(tp1);
						} else {
							TrackPoly tp1 = new TrackPoly(new Location(5, 55, true, fakeSeq), "", paintSet.getShapeFillColor(), paintSet.getShapeBorderColor());
							polys.add(tp1);
						}
					}
				}
				
				// If the set is neither all non-stacked nor all stacked, no painter is added here.
				if (trackSet.isAllNonStack()) {
					BasicTrackPainter p = new BasicTrackPainter(paintSet.getShapeBorderColor(), paintSet.getShapeFillColor(), getYTop(currentRowNumber, rowHeight), getYBot(currentRowNumber, rowHeight), 
							null, 1, StaticSettings.STABLE_LEGEND_LINES_INDEX, pm, segment == PlotSegmentFormat.DirectionalAxis);
					p.addTrackPolys(polys);
					p.setUrlOverride(url);
					textPainter.addAnnotation(p);
				} 
				
				if (trackSet.isAllStack()) {
					StackTrackPainter p = new StackTrackPainter(paintSet.getShapeBorderColor(), paintSet.getShapeFillColor(), 2, getYTop(currentRowNumber, rowHeight), getYBot(currentRowNumber, rowHeight),
							null, 1, StaticSettings.STABLE_LEGEND_LINES_INDEX, pm, segment == PlotSegmentFormat.DirectionalAxis, false);
					p.addTrackPolys(polys);
					p.setUrlOverride(url);
					textPainter.addAnnotation(p);			
				}
			} else {
				// if not all same shape, just add a straight up box
				PolygonMaker pm = new RectanglePoly();
				polys.add(new TrackPoly(new Location(5, 55, true, fakeSeq), "", paintSet.getTrackFillColor(), paintSet.getTrackFillColor()));

				BasicTrackPainter p = new BasicTrackPainter(paintSet.getTrackFillColor(), paintSet.getTrackFillColor(), getYTop(currentRowNumber, rowHeight), getYBot(currentRowNumber, rowHeight), 
						null, 1, StaticSettings.STABLE_LEGEND_LINES_INDEX, pm, segment == PlotSegmentFormat.DirectionalAxis);
				p.addTrackPolys(polys);
				p.setUrlOverride(url);
				textPainter.addAnnotation(p);
			}
			
			if (segment == PlotSegmentFormat.DirectionalAxis) {
				StableYAxisXYLineAnnotation anno = new StableYAxisXYLineAnnotation(StaticSettings.STABLE_LEGEND_LINES_INDEX, 
						SAMPLE_START, yMid, SAMPLE_STOP, yMid, new BasicStroke(1.5f), Color.black);
				anno.setURL(null);
				textPainter.addAnnotation(anno);
			}
			
			if (axisBound) {
				StableYAxisXYLineAnnotation hLine = new StableYAxisXYLineAnnotation(StaticSettings.STABLE_LEGEND_LINES_INDEX, 
						SAMPLE_START, yMid, SAMPLE_STOP, yMid, new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{8,2}, 0), Color.DARK_GRAY);
				hLine.setURL(null);
				textPainter.addAnnotation(hLine);
			}
			
			if (trackSet.isAllMotif() || !trackSet.isSingle() || trackSet.containsEditMode() || trackSet.isGCTrack()) {
				String text;
				if (trackSet.isAllMotif()) {
					if (trackSet.isSingle()) {
						text = "MOTIF";
					} else {
						text = "MOTIFS";
					}
				} else if (trackSet.containsEditMode()) {
					text = "EDIT";
				} else if (trackSet.isGCTrack()) {
					text = "GC%";
				} else {
					if (trackSet.isAllBarStyle() || trackSet.isAllLineStyle()) {
						// do not have room to specify "SHARED" for these
						text = null;
					} else {
						text = "Shared";
					}
				}
				if (text != null) {
					// The label is centred at x=30, the middle of the sample range.
					double coord = (SAMPLE_START + ((SAMPLE_STOP - SAMPLE_START)/2));
					XYTextAnnotation anno = new XYTextAnnotation(text, coord, getYCoordinate(currentRowNumber, rowHeight));
					anno.setPaint(Color.BLACK);
					anno.setTextAnchor(TextAnchor.CENTER);
					float fontSize = 8;
					anno.setFont(anno.getFont().deriveFont(Font.BOLD | Font.ITALIC, fontSize));
					anno.setURL(trackSet.getURL(true, settings));
					textPainter.addAnnotation(anno);	
				}
			}
			
			if (trackSet.isAllBarStyle()) {
				List<TrackSettings> tsSet = trackSet.getTracks();
				// The first track keys all bar series, so the set must hold at least one track.
				TrackSettings ts = tsSet.get(0);
				List<Color> colors = new ArrayList<Color>(tsSet.size());

				for (TrackSettings t : tsSet) {
					colors.add( t.getTrackStyle().getColor() );
				}
				
				double yTop = getYTop(currentRowNumber, rowHeight);
				
				// bars reach at most three quarters of the way to the row top
				double ySpan = (yTop-getYCoordinate(currentRowNumber, rowHeight))*0.75;
				float MARKER_THICKNESS = 2;
								
				double twentieth = (SAMPLE_STOP-SAMPLE_START)/20;
				
				int seriesIndex = -1;
				int colorIndex = -1;
				
				// Bar colours cycle over the tracks: with 3 tracks the bars go 0,1,2,0,1,2,...
				// across the 20 positions.
				for (int i = 0; i < 20; i++) {
					colorIndex++;
					colorIndex %= colors.size();
	
					XYSeries series = new XYSeries(ts);
					sampleLinesDataset.addSeries(series);
					
					// The new series is found by reference because the dataset already holds the
					// line samples and earlier track rows, so its index is not known in advance.
					for (int index = 0; index < sampleLinesDataset.getSeriesCount(); index++) {
						if (sampleLinesDataset.getSeries(index) == series) {
							seriesIndex = index;
							break;
						}
					}
					renderer.setSeriesPaint(seriesIndex, colors.get(colorIndex));
					renderer.setSeriesStroke(seriesIndex, new BasicStroke(MARKER_THICKNESS, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
									
					double xVal = SAMPLE_START+(twentieth*i);
					
					double yAdjust = PlotFormatPainter.yVals[i];
					double yVal = (yAdjust*ySpan) + yMid;
	
					series.add(xVal, yMid);
					series.add(xVal, yVal);
				}
	
				// Add a divider at y=y-axis value
				seriesIndex++;
				renderer.setSeriesPaint(seriesIndex, Color.BLACK);
				renderer.setSeriesStroke(seriesIndex, new BasicStroke(1));
				
				XYSeries axis = new XYSeries(ts);
				sampleLinesDataset.addSeries(axis);
				
				axis.add(SAMPLE_START, getYCoordinate(currentRowNumber, rowHeight));
				axis.add(SAMPLE_STOP, getYCoordinate(currentRowNumber, rowHeight));
			} 
			
			if (trackSet.isAllLineStyle()) {
				List<TrackSettings> tsSet = trackSet.getTracks();
				List<Color> colors = new ArrayList<Color>(tsSet.size());

				for (TrackSettings t : tsSet) {
					colors.add( t.getTrackStyle().getColor() );
				}
				
				double yTop = getYTop(currentRowNumber, rowHeight);
				
				// lines reach at most three quarters of the way to the row top
				double ySpan = (yTop-getYCoordinate(currentRowNumber, rowHeight))*0.75;
				
				int numVals = PlotFormatPainter.yValsForLine.length;
				
				// need a margin to display up/down
				double inset = (SAMPLE_STOP-SAMPLE_START)/15;
				double twentieth = ((SAMPLE_STOP-SAMPLE_START-inset)/numVals);
				
				int colorIndex = -1;
				int offset = 0;
				for (TrackSettings ts : tsSet) {
					// each track starts one point further into the sample values
					colorIndex++;
	
					XYSeries series = new XYSeries(ts);
					sampleLinesDataset.addSeries(series);
					
					int seriesIndex = -1;
					
					for (int index = 0; index < sampleLinesDataset.getSeriesCount(); index++) {
						if (sampleLinesDataset.getSeries(index) == series) {
							seriesIndex = index;
							break;
						}
					}
					renderer.setSeriesPaint(seriesIndex, colors.get(colorIndex));
					renderer.setSeriesStroke(seriesIndex, new BasicStroke(1));
					
					// connect successive points
					for (int index = 0; index < numVals-1; index++) {
						
						// x/y pairs for points to connect
						
						int i = index+offset;
						// wrap around so that every track will have multiple points (which will hopefully allow good color distinction)
						while (i >= numVals-1) {
							i -= (numVals-1);
						}
						
						double xVal1 = inset+SAMPLE_START+(twentieth*index);
						double xVal2 = inset+SAMPLE_START+(twentieth*(index+1));
						
						double yVal1 = (PlotFormatPainter.yValsForLine[i]*ySpan) + yMid;
						double yVal2 = (PlotFormatPainter.yValsForLine[i+1]*ySpan) + yMid;
						
						// Both ends of every segment are added, so inner points appear twice in
						// the series.
						series.add(xVal1, yVal1);
						series.add(xVal2, yVal2);
					}
					offset++;
				}
			}
			
			currentRowNumber++;
		}
	}
	
	private void initLegendText() {
		boolean allSameProject = settings.isAllSameProject();
		
		// 1-based row numbering
		int currentRowNumber = 1; // next in after plus 1 for possible project/lines separator line

		if (includeSeparators) {
			// the axis separator adds a value (an unused row to keep series indexing in sync), but the track separator doesn't need an explicit row value - just the starting offset
			currentRowNumber += 1;
		}
		
		for (LineSettings ls : lineSettings) {
			String projText = null;
			String mainText = ls.getDataSet().getName();
			Color color = ls.getLineStyle().getColor();
			String tooltip = ls.getToolTip();
			String url = "LS="+settings.getIdForSettings(ls)+",LEG";
			
			if (allSameProject == false && ls.hasProject()) {
				if (ls.getDataSet().getProjectAnno() != null) { // only draws text if there's a project
					projText = ls.getDataSet().getProjectAnno().getName();
				}
			}

			LegendText lt = new LegendText(projText, mainText, color, currentRowNumber, LegendText.LegendType.PrimaryAxis, tooltip, url);
			textPainter.addText(lt);
			currentRowNumber++;
		}

		if (includeSeparators) {
			// the axis separator adds a value (an unused row to keep series indexing in sync), but the track separator doesn't need an explicit row value - just the starting offset
			currentRowNumber += 1;
		}
		
		TrackManager manager = new TrackManager(trackSettings, true);
		List<TrackSet> trackSets = manager.getSortedTrackSet(true);
		for (TrackSet trackSet : trackSets) {
			TrackSettings trackSettings = trackSet.getTrackSettingsIfSingle();
			Color color = trackSettings != null ? trackSettings.getTrackStyle().getColor() : Color.BLACK;
			String tooltip = trackSet.getToolTip();
			String url = trackSet.getURL(true, settings);
			
			// darken near-yellow legend text so it stays readable
			if (ColorUtil.colorDistance(color, Color.YELLOW) < 0.10) {
				color = ColorUtil.darker(color, 0.20);
			}
			LegendText lt = new LegendText(null, trackSet.getTrackTitle(), color, currentRowNumber, LegendText.LegendType.PrimaryAxis, tooltip, url);
			textPainter.addText(lt);
			currentRowNumber++;
		}
	}
	
	public boolean isVisible() {
		return this.isVisible;
	}
	
	/**
	 * This does nothing if the legend is already at the requested size. Otherwise it rebuilds
	 * sample series and painters at either the computed row height or MAX_ROW_SIZE.
	 */
	public void toggleLegendSize(boolean makeLarge) {
		if (makeLarge == legendEnlarged) {
			return;
		} else {
			legendEnlarged = !legendEnlarged;
		}
		
		// remove all annotations (x's for hidden series) and prepare to redo
		for (XYTextAnnotation anno : ls2hiddenMarker.values()) {
			chart.getXYPlot().getRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX).removeAnnotation(anno);
		}
		
		// First save the hidden series list - then remove them -- then redo after everything else
		List<LineSettings> hiddenSettings = new ArrayList<LineSettings>(ls2hiddenMarker.keySet()); // snapshot - it will be emptied
		ls2hiddenMarker.clear(); // markers are re-added below
		
		XYDataset d = chart.getXYPlot().getDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX);
		((XYSeriesCollection)d).removeAllSeries(); // sample series are rebuilt at the new size
		
		textPainter.clearAnnotations();
		
		// initLegendText is not called again; the text painter gets the new height through
		// setRowHeightOverride instead.
		if (legendEnlarged == false) {
			initSampleLines(rowHeight); // the sample lines
			initSampleTracks(rowHeight);
			textPainter.setRowHeightOverride(false, 0);
		} else {
			double expandedHeight = MAX_ROW_SIZE;
			
			initSampleLines(expandedHeight); // the sample lines
			initSampleTracks(expandedHeight);
			textPainter.setRowHeightOverride(true, expandedHeight);
		}

		// Re-hiding recreates each marker. addSeriesHiddenX reads legendEnlarged, so the flag must
		// already be flipped above.
		for (LineSettings ls : hiddenSettings) {
			// hide again to restore the marker at the new row height
			setSeriesHide(ls, false);
		}
	}
	
	/**
	 * This reflects the computed row height, not the enlarged state. The exact compare holds
	 * because Math.min returns MAX_ROW_SIZE itself when clamped.
	 */
	public boolean isLegendFullSize() {
		return this.rowHeight == MAX_ROW_SIZE;
	}
	
	/**
	 * The X at 30 sits in the middle of the sample range. The marker is always recorded, but it is
	 * attached only while the legend is visible; toggleLegendVisible attaches recorded markers
	 * later.
	 */
	private void addSeriesHiddenX(LineSettings ls, int rowNumber) {
		double currentRowHeight = legendEnlarged ? MAX_ROW_SIZE : rowHeight;
		XYTextAnnotation marker = new XYTextAnnotation("X", 30, getYCoordinate(rowNumber, settings, currentRowHeight));
		marker.setFont(marker.getFont().deriveFont(Font.BOLD, 16));
		marker.setPaint(Color.RED);
		
		ls2hiddenMarker.put(ls, marker);
		
		if (this.isVisible) {
			chart.getXYPlot().getRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX).addAnnotation(marker);
		}
	}
	
	/**
	 * visible=true shows the line's series in the main plot and drops its X; false hides it and
	 * adds the X. The plot series is found through PlotIndex, not through the legend dataset.
	 */
	private void setSeriesHide(LineSettings lineSettings, boolean visible) {
		// Find out which bar style lines are before it
		int datasetSeriesIndex = 0;
		boolean barStyle = lineSettings.isBarStyle();

		if (barStyle == false || lineSettings.isTiled() == false) {
			for (LineSettings ls : settings.getLineSettings()) {
				if (ls.isTiled()) {
					continue;
				}
				if (ls == lineSettings) {
					break;
				}
				if (ls.isBarStyle() == barStyle) {
					datasetSeriesIndex++;
				}
			}
			if (lineSettings.isTiled()) {
				// Need to factor in all of the non-tiled - these all come first
				for (LineSettings ls : settings.getLineSettings()) {
					if (ls.isTiled() == false) {
						continue;
					}
					if (ls == lineSettings) {
						break;
					}
					if (ls.isBarStyle() == barStyle) {
						datasetSeriesIndex++;
					}
				}
			}
		
		} else {
			datasetSeriesIndex = 0;
		}
		
		
		
		// The row is the line's position in getLineSettings, made 1-based and shifted one for the
		// heading row, matching initSampleLines.
		int rowNumber = 0;
		for (LineSettings ls : settings.getLineSettings()) {
			if (ls == lineSettings) {
				break;
			}
			rowNumber++;
		}
		
		
		
		// attempt to remove the marker if it exists
		chart.getXYPlot().getRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX).removeAnnotation(ls2hiddenMarker.get(lineSettings));
		ls2hiddenMarker.remove(lineSettings); // this lineSetting might not currently be hidden
		
		rowNumber++; // rows will be 1-based (for now)
		if (includeSeparators) {
			rowNumber++;
		}
		
		if (visible == false) {
			addSeriesHiddenX(lineSettings, rowNumber);
		} 

		PlotIndex pi = ((MyXYPlot)chart.getXYPlot()).getPlotIndex();
		int seriesIndex = pi.getSettings2seriesIndex().get(lineSettings);
		XYItemRenderer renderer = pi.getSettings2renderer().get(lineSettings);

		renderer.setSeriesVisible(seriesIndex, visible, true);
	}
	
	/**
	 * This flips based on the main renderer's current visibility, not on whether an X marker
	 * exists.
	 */
	public void toggleSeriesHide(LineSettings lineSettings) {
		PlotIndex pi = ((MyXYPlot)chart.getXYPlot()).getPlotIndex();
		XYItemRenderer renderer = pi.getSettings2renderer().get(lineSettings);
		int seriesIndex = pi.getSettings2seriesIndex().get(lineSettings);
		boolean currentlyVisible = renderer.isSeriesVisible(seriesIndex);
		
		setSeriesHide(lineSettings, !currentlyVisible);
	}
	
	/** Turns the inner legend on or off. */
	public void toggleLegendVisible(boolean visible) {
		if (isVisible == visible) {
			return; // no double-toggling off/on
		}
		this.textPainter.setVisible(visible);
		
		if (isVisible) {
			isVisible = false;
			
			// Hiding turns off every legend series by index and detaches the X markers, but keeps
			// them in ls2hiddenMarker so showing again can restore them.
			XYDataset d = chart.getXYPlot().getDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX);
			for (int i = 0; i < d.getSeriesCount(); i++) {
				chart.getXYPlot().getRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX).setSeriesVisible(i, false, true);
			}
			
			for (XYTextAnnotation marker : ls2hiddenMarker.values()) {
				chart.getXYPlot().getRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX).removeAnnotation(marker);
			}
			
		} else {
			isVisible = true;
			
			XYDataset d = chart.getXYPlot().getDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX);
			for (int i = 0; i < d.getSeriesCount(); i++) {
				chart.getXYPlot().getRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX).setSeriesVisible(i, true, true);
			}
			
			for (XYTextAnnotation marker : ls2hiddenMarker.values()) {
				chart.getXYPlot().getRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX).addAnnotation(marker);
			}
		}
	}
}
