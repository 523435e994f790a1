package plot;

import annotations.Sequence;
import annotations.enums.PlotSegmentFormat;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;
import gui.interfaces.ClosingListener;
import gui.main.BottomDisplay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeriesCollection;

import plot.jfreechartOverride.MyNumberAxis;
import plot.jfreechartOverride.MyXIntervalSeriesCollection;
import plot.jfreechartOverride.MyXYBarRenderer;
import plot.jfreechartOverride.MyXYLineAndShapeRenderer;
import plot.settings.LineSettings;
import plot.settings.PlotAestheticSettings;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.YAxisSettings;
import plot.state.LegendState;
import plot.state.LineState;
import plot.state.PlotState;
import plot.state.StrandState;
import plot.state.TrackState;
import plot.track.painters.BackgroundTrackPainter;
import plot.track.painters.BasicSequencePainter;
import plot.track.painters.ChromosomeEdgePainter;
import plot.track.painters.HighlightPainter;
import plot.track.worker.AbstractTrack;
import plot.track.worker.PlotItemCount;
import plot.track.worker.linebar.BarTrack;
import plot.track.worker.linebar.GcLineTrack;
import plot.track.worker.linebar.LineTrack;
import plot.track.worker.linebar.PrimaryDataTrack;
import plot.track.worker.linebar.TiledBarTrack;
import plot.track.worker.linebar.TiledLineTrack;
import plot.track.worker.linebar.TiledPrimaryDataTrack;
import plot.track.worker.shape.AlignTrack;
import plot.track.worker.shape.GeneShapeTrack;
import plot.track.worker.shape.MotifTracks;
import plot.track.worker.shape.ShapeTrack;
import plot.track.worker.shape.TiledBasicTrack;
import plot.utilities.PlotDomainChangeListener;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.SoundController;
import utilities.gui.ThreadTracker;
import utilities.sequence.SequenceUtilities;

/**	
 * Builds and manages the chart, its tracks and painters for a plot window.
 */
public class PlotManager implements ClosingListener{


	private Color gridLinePaint = new Color(215, 215, 215); //Light grey

	private PlotWindow plotWindow;
	private final PlotDisplaySettings settings;
	
	private MyChartPanel chartPanel;
	private JFreeChart chart;
	private PlotInnerLegend currentLegend;
	private BackgroundTrackPainter currentBGTracks;
	
	private HighlightPainter currentHighlightPainter;
	private BasicSequencePainter currentSequencePainter;

	/**
	 * Grows with in-place moves and is replaced on every rebuild.
	 */
	private NonContinuousLocation currentLoadedLocations; //locations the plot has currently loaded all data for
	private Location currentPlotLocation; //location currently shown in the plot
	
	private PlotAxisManager currentPlotAxisManager = null;
	private PlotMouseHandler currentPlotMouseHandler = null;
	
	private final Map<Sequence, List<Location>> seq2highlight;
	private final PlotContainer plotContainer;
	
	private Set<CancelListener> listeners = new HashSet<CancelListener>();

	private boolean ignoreDataSetFilters = false;
	
	
	// Item counts of the current chart, used to decide whether the plot can be updated in place
	// or must be rebuilt.
	private PlotItemCount[] itemCounts = null; 
	
	//Current display state of the plot
	private boolean showTrackTitles; 
	private boolean positionTitlesAboveTracks;
	private boolean showTrackBackground;
	private boolean showLegend;
	private boolean showLargeLegend;
	private boolean showGrid;
	private boolean showSpline;
	private boolean showSequence;		
	private boolean showBothStrands;
	
	
	/**
	 * Creates a new plot manager for the sequence set of the given settings.
	 * The chart itself is built once a location is set.
	 * @param plotWindow the window the plot belongs to. can be null.
	 * @param plotContainer
	 * @param settings
	 */
	public PlotManager(PlotWindow plotWindow, PlotContainer plotContainer, PlotDisplaySettings settings){
		this.plotWindow = plotWindow;
		this.settings = settings;
		
		currentLoadedLocations = new NonContinuousLocation();
		this.plotContainer = plotContainer;
		PlotState plotState = settings.getPlotState();
		
		showTrackTitles = plotState.getTrackState().isShowTrackTitles(); 
		positionTitlesAboveTracks = GlobalSettings.getInstance().isPositionTrackTitlesAbove();
		showTrackBackground = plotState.getTrackState().isShowTrackBackground();
		showLegend = plotState.getLegendState().isVisible();
		showLargeLegend = plotState.getLegendState().isEnlarged();
		showGrid = plotState.isShowGrid();
		showSpline = plotState.isShowSpline();
		showSequence = plotState.getStrandState().isVisible();		
		showBothStrands = plotState.getStrandState().isBothStrands();
		seq2highlight = new HashMap<Sequence, List<Location>>();
		// Keys are fixed here to the sequences of the sequence set, each with an empty list.
		for (Sequence seq: AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(settings.getSequenceSet())){
			seq2highlight.put(seq, new ArrayList<Location>());
		}
	}
	
	
	
	/**
	 * Rebuilds the chart for the current location and returns the chart panel.
	 * @return the current chartPanel if no location is set yet,
	 * otherwise a new Chart Panel. 
	 * @throws SQLException
	 */
	public ChartPanel createNewChartUsingCurrentLocation() throws SQLException{
		
		// Before the first location chartPanel has never been created, so this returns null.
		if (currentPlotLocation == null){
			//Location not yet defined
			return chartPanel;
		}
		
		if (currentPlotLocation != null){
			//Make sure existing tracks are halted
			ThreadTracker.getInstance().chartClosing(chart);
		}
		
		// The loaded set is reset to only the current location, because the rebuilt tracks load
		// nothing else.
		currentLoadedLocations = new NonContinuousLocation();
		currentLoadedLocations.addLocation_IS_BOTTLENECK(currentPlotLocation);

		initializeChart();
		
		chartPanel.requestFocus();
		return chartPanel;
	}
	
	public Location getCurrentPlotLocation(){
		return currentPlotLocation;
	}
	
	/**
	 * Shows the given location without highlighting and without forcing a rebuild.
	 * @param plotLocation a location
	 * @return the chart panel
	 * @throws SQLException
	 */
	public ChartPanel setLocation(Location plotLocation) throws SQLException{
		return setLocation(plotLocation, null, null, false);
	}
	
	
	/**
	 * Shows the given location. If the plot already shows the same sequence and the number
	 * of items is within the limit, only the visible range is changed; otherwise the chart
	 * is rebuilt.
	 * 
	 * Highlights the given region, if any (set to null if no highlighting needed).
	 * The sequence highlight location is not used.
	 * 
	 * Forces a full rebuild if forceRebuild == true. 
	 * 
	 * @param plotLocation
	 * @param optionalHighlightLocation
	 * @param optionalSequenceHighlight
	 * @param forceRebuild if true, forces the chart to be rebuilt
	 * @return the chart panel
	 * @throws SQLException
	 */
	public ChartPanel setLocation(Location plotLocation, Location optionalHighlightLocation, Location optionalSequenceHighlight, boolean forceRebuild) throws SQLException{
		
		
		// Keeps the requested width but moves the window back so it ends at the last base. For
		// example, a sequence of 1000 and a location of length 150 ending at 1100 becomes 851 to
		// 1000. The start is clamped to 1 when the location is longer than the sequence.
		if (plotLocation.getSequence().getLength() < plotLocation.getMax()) {
			//Shift the location so that it ends at the end of the sequence
			plotLocation = new Location(Math.max(1, plotLocation.getSequence().getLength() - plotLocation.getLength() + 1), plotLocation.getSequence().getLength(), true, plotLocation.getSequence());
		}
		
		settings.setCurrentLocation(plotLocation);

		
		// Counts the items of the chart built last, not of the new location. It is 0 before any
		// chart exists.
		long itemCount = getPlotItemCount();
		
		//if already have a plot with same sequence, can change locations without re-drawing
		if (
				currentPlotLocation != null && 
				itemCount <= StaticSettings.MAX_NUMBER_OF_ITEMS_IN_PLOT &&		
				currentPlotLocation.getSequence() == plotLocation.getSequence() 
				&& !forceRebuild 
				){
			
			// On an in-place move the loaded locations accumulate. They are reset to a single
			// location only when the chart is rebuilt.
			currentLoadedLocations.addLocation_IS_BOTTLENECK(plotLocation);

			updateChart(plotLocation);
			currentPlotLocation = plotLocation;
			
		} else {
			//Need to create a new chart all together

			if (currentPlotLocation != null){
				//Make sure existing tracks are halted
				ThreadTracker.getInstance().chartClosing(chart);
			}
			currentLoadedLocations = new NonContinuousLocation();
			// Must be assigned before initializeChart, which reads it for the axes, tracks and
			// painters.
			currentPlotLocation = plotLocation;
			currentLoadedLocations.addLocation_IS_BOTTLENECK(plotLocation);
			initializeChart();			
			
		}
		
		// Done after any rebuild, because initializeChart replaces the mouse handler.
		if (optionalHighlightLocation != null && this.currentPlotMouseHandler != null){
			currentPlotMouseHandler.highlightRegion(optionalHighlightLocation);
		}
		
		chartPanel.requestFocus();
		return chartPanel;
	}
	
	/**
	 * Sum over all tracks of the chart built last. It is 0 when no chart has been built.
	 */
	private long getPlotItemCount() {
		long count = 0;
		if (this.itemCounts != null){
			for (PlotItemCount pic: this.itemCounts){
				count += pic.getNumItems();
			}
		}
		return count;
	}
	
	/**
	 * Is there a region highlighted right now?
	 * @return true if a region highlight is active
	 */
	public boolean isRegionHighlighted(){
		return this.currentHighlightPainter.isRegionHighlightActive();
	}


	
	public void setZoomHighlight(int x1, int x2){
		if (currentHighlightPainter == null) return;
		
		// Ends are ordered, so callers may pass them in either direction.
		currentHighlightPainter.setZoomHighlight(
				Math.min(x1, x2),
				Math.max(x1, x2));
		
		chartPanel.getChart().fireChartChanged();
	}
	public void clearZoomHighlight(){
		if (currentHighlightPainter == null) return;
		if (currentHighlightPainter.isZoomActive()){
			currentHighlightPainter.clearZoomHighlight();
		
			chartPanel.getChart().fireChartChanged();
		}
	}


	public void recenterOnHighlight(boolean zoomToWidth){
		if (currentHighlightPainter != null){
			int[] xCoords = currentHighlightPainter.getCurrentXX();
			if (xCoords == null){
				BottomDisplay.getInstance().setText("Cannot re-center: no area is currently highlighted.", 3000);
				return;
			}
			// Integer division rounds down. For example, 10 and 15 give 12.
			int midpoint = (xCoords[0]+xCoords[1])/2;
			
			Location newLoc;
			if (!zoomToWidth){
				newLoc = Location.getSizeCenteredAroundMidpointOnPlusStrand(
						new Location(midpoint, midpoint, true, currentPlotLocation.getSequence())
						, //new location
						currentPlotLocation.getLength(), 
						true);
						
			} else {
				int minW = DefaultSettings.DEFAULT_MIN_SPAN_LENGTH;
				// Inclusive width, so 10 to 15 gives 6. It is widened to the minimum span if
				// smaller.
				int w = xCoords[1]-xCoords[0] + 1;

				newLoc = Location.getSizeCenteredAroundMidpointOnPlusStrand(
						new Location(xCoords[0], xCoords[1], true, currentPlotLocation.getSequence())
						, //new location
						Math.max(minW, w), 
						true);
			}
			

			SoundController.getInstance().playFootstep();
			
			//Re-does a plot if it needs it
			if (!newLoc.sameAs(currentPlotLocation)){
				try {
					setLocation(newLoc);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else{
				// An unchanged location with a midpoint more than one base away means the window
				// is pinned at a sequence edge. The tolerance of 1 absorbs rounding of the
				// midpoint.
				if (Math.abs(currentPlotLocation.getMidpointRoundDown()-midpoint) > 1){ 
					SoundController.getInstance().playBloop();
					BottomDisplay.getInstance().setText("Cannot center (at edge of Sequence).", 3000);
				} else{
					BottomDisplay.getInstance().setText("Already centered on highlighted region.", 3000);
				}
			}
		}
	}



	
	public void rescaleBasedOnYvaluesRequested() {
		if (currentPlotAxisManager != null){
			this.currentPlotAxisManager.scaleYAxesToFitCurrentValues(null);
		}
		
	}


	public void restoreYvaluesToDefaultRequested() {
		if (currentPlotAxisManager != null){
			this.currentPlotAxisManager.revertAxesToDefault(null);
		}
		
	}

	
	public void toggleShowTrackBG() {
		// The flag flips even without a chart, so the next chart built picks it up.
		showTrackBackground = !showTrackBackground;
		
		if (currentBGTracks != null){
			currentBGTracks.setShowBackgroundFill(showTrackBackground);
			chartPanel.getChart().fireChartChanged();
		}
	}
	
	public void toggleShowSpline() {
		showSpline = !showSpline;
		setSeriesSpline(showSpline);
	}
	public void toggleLineState() {
		((MyXYPlot)chart.getXYPlot()).getPlotIndex().advanceLineStateForAll();
		SoundController.getInstance().playClick3();
		
		chart.fireChartChanged();
	}

	
	
	/**
	 * Toggles whether the sequence is shown and repaints the chart.
	 */
	public void toggleSequenceVisibilty() {
		// Flipped before the null check, so a chart built later starts with the new setting.
		showSequence = !showSequence;
		if (currentSequencePainter == null) return;
		
		currentSequencePainter.setVisible(this.showSequence);
		chartPanel.getChart().fireChartChanged();
	}
	/**
	 * Toggles whether both strands of the sequence are shown and repaints the chart.
	 */
	public void toggleBothSequenceStrandsVisible() {
		showBothStrands = !showBothStrands;
		
		if (currentSequencePainter == null) return;
		
		currentSequencePainter.setShowBothStrands(this.showBothStrands);

		chartPanel.getChart().fireChartChanged();
	}
	
	
	public void setSeriesSpline(boolean visible){
		if (chart != null) {
			
			((MyXYPlot)chart.getXYPlot()).setSplineForAllLineSettings(visible);
			chartPanel.getChart().fireChartChanged();
		}
	}

	
	public void setLineMarkers(LineState lineState) {
		if (chart != null) {
			((MyXYPlot)chart.getXYPlot()).getPlotIndex().setLineStateForAll(lineState);
			chart.fireChartChanged();
		}			
		
	}

	/**
	 * Once the chart has finished loading, highlights the location temporarily
	 * and keeps repainting the chart until the duration has elapsed.
	 * @param loc
	 * @param duration
	 */
	private void temporarilyHighlightLocation(final Location loc, final int duration){
		
		final BasicSequencePainter sequencePainter = currentSequencePainter;
		final ChartPanel panel = chartPanel;
		
		if (currentSequencePainter == null) return;
		if (currentSequencePainter != null){
			
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					//Wait for chart panel to load
					while (ThreadTracker.getInstance().isLoading(chart)){
						try {
							Thread.sleep(25);
						} catch (InterruptedException e1) {
							return;
						}
					}
					
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							if (panel != PlotManager.this.chartPanel || sequencePainter != PlotManager.this.currentSequencePainter) return;
							
							sequencePainter.highlightLocationTemporarily(loc, duration);
						}
					});
					long elapsed = 0; 
					while (elapsed <= duration){
					
						try {
							SwingUtilities.invokeLater(new Runnable() {
								
								@Override
								public void run() {

									if (panel != PlotManager.this.chartPanel || sequencePainter != PlotManager.this.currentSequencePainter) return;

									panel.getChart().fireChartChanged();
								}
							});
							Thread.sleep(25);
							elapsed += 25;
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
				}
			});
			t.start();
			
		}
	}
	
	/**
	 * Replaces any previous highlighted region with the given location, if it lies
	 * in the current plot location; otherwise clears the highlight.
	 * @param loc
	 */
	public void doRegionHighlight(Location loc){
		if (currentPlotMouseHandler != null) {

			if (loc != null && (
					!Location.containsAnyOverlapIgnoreStrandAndSequence(loc, currentPlotLocation) 
					|| loc.getSequence() != this.currentPlotLocation.getSequence())){
				//Cannot (knowingly) highlight this region
				loc = null;
			}
			
			currentPlotMouseHandler.highlightRegion(loc);
		}
	}

	/**
	 * See {@link BasicSequencePainter} for more details. Stores the location for
	 * highlighting and highlights it in the plot if the plot shows its sequence.
	 * @param loc
	 */
	public void highlightLocation(Location loc){
		if (currentSequencePainter != null){
			// Stored even when another sequence is shown, so initializeChart can reapply it once
			// the plot shows this sequence. Nothing is stored before the first chart, since the
			// painter is null until then.
			seq2highlight.get(loc.getSequence()).add(loc);
			if (currentPlotLocation != null && loc.getSequence()== currentPlotLocation.getSequence()) {
				currentSequencePainter.highlightLocation(loc);
				
				chartPanel.getChart().fireChartChanged();
			}
		}
	}
	public void highlightLocations(List<Location> locs){
		boolean fireChartChanged = false;
		if (currentSequencePainter != null){
			for (Location loc: locs){
				seq2highlight.get(loc.getSequence()).add(loc);
				if (currentPlotLocation != null && loc.getSequence() == currentPlotLocation.getSequence()) {
					currentSequencePainter.highlightLocation(loc);
					fireChartChanged = true;
				}
			}
			if (fireChartChanged) chartPanel.getChart().fireChartChanged();
		}
	}
	/**
	 * Lists are emptied, but the key for every sequence stays.
	 */
	public void clearHighlightedLocations(){
		for (Sequence seq : seq2highlight.keySet()){
			seq2highlight.get(seq).clear();
		}
		if (currentSequencePainter != null) {

			currentSequencePainter.clearHighlights();
			chartPanel.getChart().fireChartChanged();
		}
		
	}



	/** 
	 * Forces a full reload and replot if currentPlotLocation != null
	 */
	public void toggleTrackTitles() {
		
		// Title placement changes the track layout held by the axis manager, so the chart is
		// rebuilt instead of repainted.
		showTrackTitles = !showTrackTitles;
		forcePlotReload();
	}

	/** 
	 * Forces a full reload and replot if currentPlotLocation != null
	 */
	public void forcePlotReload(){
		if (currentPlotLocation != null){
			plotContainer.showNewLocation(
					currentPlotLocation, 
					null, //do not highlight
					null,//do not highlight 
					true); //force a re-draw
		}
	}


	public void toggleLegendSize(){
		this.showLargeLegend = !this.showLargeLegend;
		currentLegend.toggleLegendSize(showLargeLegend);
		chartPanel.getChart().fireChartChanged();
	}

	public void toggleLegend(){
		this.showLegend = !this.showLegend;
		currentLegend.toggleLegendVisible(showLegend);
		chartPanel.getChart().fireChartChanged();
	}
	public void toggleGridLines(){
		showGrid = !showGrid;
		if (chart != null){
			chart.getXYPlot().setRangeGridlinesVisible(showGrid);
			chart.getXYPlot().setDomainGridlinesVisible(showGrid);
		}
	}
	

	/**
	 * Copies the current location's sequence to the clipboard.
	 */
	public void copyCurrentSequenceToClipboard() {
		if (currentPlotLocation == null) return;

		SequenceUtilities.addSequenceToClipBoard(currentPlotLocation, "> "+currentPlotLocation.toString(), false, true, null);
		
	}


	public boolean isLegendFullSize() {
		if (currentLegend != null){
			return this.currentLegend.isLegendFullSize();
		}
		else return false;
	}


	public PlotState getCurrentPlotState(){
		LegendState legendState = LegendState.getState(showLegend, showLargeLegend);
		StrandState strandState = StrandState.getState(this.showSequence, this.showBothStrands);
		boolean currentKeepYminAboveTracks = GlobalSettings.getInstance().isKeepYminAboveTracks();
		TrackState trackState = new TrackState(currentKeepYminAboveTracks, showTrackTitles, positionTitlesAboveTracks, showTrackBackground);
		List<LineSettings> hiddenLineSettings = new ArrayList<LineSettings>();

		if (currentPlotMouseHandler != null){
			for (LineSettings ls: this.settings.getLineSettings()){
				if (!currentPlotMouseHandler.isCurrentlyVisible(ls))
					hiddenLineSettings.add(ls);
			}
		}
		// Data set IDs are stored so initializeChart can match hidden lines back on the first
		// build.
		int[] hiddenLineSettingIDs = new int[hiddenLineSettings.size()];
		for (int i = 0 ; i < hiddenLineSettingIDs.length; i++){
			hiddenLineSettingIDs[i] = hiddenLineSettings.get(i).getDataSet().getUNIQUE_ID();
		}
		// The saved line state is always Lines, whatever markers are currently shown.
		return new PlotState(legendState, showGrid, showSpline, hiddenLineSettingIDs, LineState.Lines, trackState, strandState);
	}
	
	
	/**
	 * Reassigns colors and font sizes of the plot borders and axes to the
	 * current global settings.
	 */
	public void updatePlotToReflectGlobalSettings(){
		
		if (chart == null) return;
		
		PlotAestheticSettings s = GlobalSettings.getInstance().getPlotAestheticSettings();
		
		chart.setBackgroundPaint(s.getPlotBorderBGColor());
		
		XYPlot plot = chart.getXYPlot();
		if (plot == null) return;
		
		plot.setBackgroundPaint(Color.WHITE);
		Color fg = s.getPlotBorderFontColor();
		plot.getDomainAxis().setLabelPaint(fg);
		plot.getDomainAxis().setAxisLinePaint(fg);
		plot.getDomainAxis().setTickLabelPaint(fg);
		
		plot.getRangeAxis().setLabelPaint(fg);
		plot.getRangeAxis().setAxisLinePaint(fg);
		plot.getRangeAxis().setTickLabelPaint(fg);
		
		plot.getDomainAxis().setTickLabelFont(
				plot.getDomainAxis().getTickLabelFont().deriveFont(s.getPlotBorderFontSize()));
		plot.getRangeAxis().setTickLabelFont(
				plot.getRangeAxis().getTickLabelFont().deriveFont(s.getPlotBorderFontSize()));
		plot.getDomainAxis().setLabelFont(
				plot.getDomainAxis().getLabelFont().deriveFont(Font.BOLD,s.getPlotBorderSeqNameFontSize()));

		YAxisSettings yasPrimary = settings.getYAxisSettings();
		if (yasPrimary != null){
			yasPrimary.updateToGlobalPrimaryAxisDefaults();
		}
		for (YAxisSettings yas : settings.getYAxisSettingsForTracks()){
			yas.updateToGlobalTrackAxisDefaults();
		}
	}


	
	/**
	 * Updates the strokes of all plotted series.
	 */
	public void updateSeriesStrokes() {
		if (chart == null) return;
		
		XYPlot plot = chart.getXYPlot();
		if (plot == null) return;
		
		
		if (plot instanceof MyXYPlot){
			((MyXYPlot) plot).getPlotIndex().updateStrokes();
		}

	}

	

	private void updateChart(Location newPlotLocation) {
		// The range is widened by half a base on each side so every integer position is centred in
		// a slot one unit wide. For example, 100 to 200 shows 99.5 to 200.5.
		chart.getXYPlot().getDomainAxis().setRange(newPlotLocation.getMin()-0.5, newPlotLocation.getMax()+0.5);
	}

	private void initializeChart() throws SQLException{
		
		String yAxisLabel = settings.getSuggestedYAxisName();
		
		//Bottom display: Makes sure, if it is displaying something, that it is reset to new location
		BottomDisplay.getInstance().setText("");
				
		final NumberAxis xAxis = new NumberAxis(this.currentPlotLocation.getSequence().getName());
		xAxis.setAutoRangeIncludesZero(false);
		final NumberAxis yAxis = new NumberAxis(yAxisLabel);
		
		final XYLineAndShapeRenderer renderer = new MyXYLineAndShapeRenderer(true, false);
		
		
		
		renderer.setDrawSeriesLineAsPath(true);
		final MyXYPlot plot = new MyXYPlot(xAxis, yAxis, renderer);
		

		plot.setOrientation(PlotOrientation.VERTICAL);
		// The built-in legend is off and PlotInnerLegend draws the legend instead.
		chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		
		plot.setDomainGridlineStroke(new BasicStroke(0.5f));
		plot.setRangeGridlineStroke(new BasicStroke(0.5f));
				
		//Make the gridlines less obtrusive...
		plot.setDomainGridlinePaint(gridLinePaint);
		plot.setRangeGridlinePaint(gridLinePaint);
		plot.setRangeGridlinesVisible(showGrid);
		plot.setDomainGridlinesVisible(showGrid);
		
		plot.getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).setAutoRange(false);
		// Autorange is off so the domain stays at the location, with the same half-base padding as
		// updateChart.
		plot.getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).setLowerBound(currentPlotLocation.getMin()-.5);
		plot.getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).setUpperBound(currentPlotLocation.getMax()+.5);
		plot.getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		plot.setDataset(StaticSettings.PRIMARY_AXIS_LINE_INDEX, new XYSeriesCollection());
		
		plot.setDataset(StaticSettings.PRIMARY_AXIS_BAR_INDEX, new MyXIntervalSeriesCollection());
		plot.setRenderer(StaticSettings.PRIMARY_AXIS_BAR_INDEX, new MyXYBarRenderer());
		final MyNumberAxis primaryRangeAxis = new MyNumberAxis(
				settings.getYAxisSettings(), 
				0, 
				settings.getPreferredYbot(), 
				settings.getPreferredYtop(), 
				false);
		
		primaryRangeAxis.setMinorTickMarksVisible(true);
		plot.setRangeAxis(0, primaryRangeAxis);
		
		
		//One hidden, fixed axis used as both domain and range axis for the legend lines
		ValueAxis stableLegendRange = new NumberAxis();
		stableLegendRange.setAutoRange(false);
		stableLegendRange.setVisible(false);
		stableLegendRange.setLowerBound(0.0);
		stableLegendRange.setUpperBound(1000.0);
		plot.setDomainAxis(StaticSettings.STABLE_LEGEND_LINES_INDEX, stableLegendRange);
		plot.setRangeAxis(StaticSettings.STABLE_LEGEND_LINES_INDEX, stableLegendRange);
		
		plot.setDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX, new XYSeriesCollection());
		plot.setRenderer(StaticSettings.STABLE_LEGEND_LINES_INDEX, new XYLineAndShapeRenderer(true, false));

		// Without these mappings the legend dataset would be drawn against axis 0 and would move
		// with the data.
		plot.mapDatasetToDomainAxis(StaticSettings.STABLE_LEGEND_LINES_INDEX, StaticSettings.STABLE_LEGEND_LINES_INDEX);
		plot.mapDatasetToRangeAxis(StaticSettings.STABLE_LEGEND_LINES_INDEX, StaticSettings.STABLE_LEGEND_LINES_INDEX);
		

		//This should be a static range used for every track
		ValueAxis stableTrackRange = new NumberAxis();
		stableTrackRange.setVisible(false);
		stableTrackRange.setAutoRange(false);
		stableTrackRange.setLowerBound(0.0); 
		stableTrackRange.setUpperBound(100.0); //Track region goes from 0 to 100
		plot.setRangeAxis(StaticSettings.STABLE_TRACK_AXIS_INDEX, stableTrackRange);
		
		//Same as above but with range -50 to 50, for settings that go positive and negative
		ValueAxis stableZeroRange = new NumberAxis();
		stableZeroRange.setVisible(false);
		stableZeroRange.setAutoRange(false);
		stableZeroRange.setLowerBound(-50.0); 
		stableZeroRange.setUpperBound(50.0); 
		plot.setRangeAxis(StaticSettings.STABLE_ZERO_AXIS_INDEX, stableZeroRange);
		

		boolean currentKeepYminAboveTracks = GlobalSettings.getInstance().isKeepYminAboveTracks();
		// Titles take space above the tracks only when they are shown and also placed above.
		currentPlotAxisManager = new PlotAxisManager(chart, settings, showTrackTitles && positionTitlesAboveTracks, currentKeepYminAboveTracks);
		currentPlotAxisManager.addAxisVisibleRangeListener(primaryRangeAxis, true);
		
		chartPanel = new MyChartPanel(chart, this, true, true, true, false, true) ;

		
		//Changes are limited by screen size
		chartPanel.setMinimumDrawHeight(100);
		chartPanel.setMinimumDrawWidth(100);
		chartPanel.setMaximumDrawHeight(4000);
		chartPanel.setMaximumDrawWidth(4000);
		
		// Zero line across the whole sequence, from base 1 to its length, at y = 0.
		if (settings.containsAnyPrimaryYAxisMaterial(true)) 			
			plot.addAnnotation(new XYLineAnnotation(1, 0, currentPlotLocation.getSequence().getLength(), 0, new BasicStroke(3), Color.black));
		
		
		// The primary range axis is hidden when nothing is plotted against it.
		if (!settings.containsAnyPrimaryYAxisMaterial(false)) {
			plot.getRangeAxis().setVisible(false);
		} 
		
		
		//Add end draw annotations
		plot.addAnnotation(new ChromosomeEdgePainter(currentPlotLocation.getSequence().getAsLocation()));
		
		currentLegend = new PlotInnerLegend(chart, settings, currentPlotAxisManager, showLegend) ;
		if (showLargeLegend) this.currentLegend.toggleLegendSize(true);
		
		List<PlotItemCount> chartItemCounts = new ArrayList<PlotItemCount>(); 
		List<AbstractTrack> abstractTracks = new ArrayList<AbstractTrack>();
		
		
		// Added before the sequence painter, the tracks and the highlight painter, so it is drawn
		// beneath those annotations.
		currentBGTracks = new BackgroundTrackPainter(chart, currentPlotAxisManager, settings, showTrackTitles, positionTitlesAboveTracks);
		plot.addAnnotation(currentBGTracks);
		currentBGTracks.setShowBackgroundFill(this.showTrackBackground);
		
		
		List<TrackSettings> geneTrackSettings = settings.getGeneTrackSettingsWithDirectionalAxis();
		for (TrackSettings ts: geneTrackSettings){
			GeneShapeTrack geneTrack = new GeneShapeTrack(
					currentPlotLocation, 
					ts, 
					settings, 
					currentPlotAxisManager, 
					ignoreDataSetFilters, 
					chartPanel, 
					chart);
			abstractTracks.add(geneTrack);
			
		}
		
		
		//Add sequence Painter
		final BasicSequencePainter seqPainter;
		// With primary y-axis material the sequence sits between -5 and 5 on the fixed -50 to 50
		// axis, around the zero line. Otherwise it goes above the top track on the 0 to 100 track
		// axis.
		if (settings.containsAnyPrimaryYAxisMaterial(true)) 			
			seqPainter = new BasicSequencePainter(5, -5, StaticSettings.STABLE_ZERO_AXIS_INDEX, currentPlotLocation.getSequence());
		else {
			//Height = up to 10 units of the 0-100 track axis, above the top track
			double val = currentPlotAxisManager.getTopOfTopTrack();
			double gap = 2;
			// The 2 subtracted here equals the gap. With the top track ending at 70 the height is
			// min(100-70-2, 10) = 10, so the sequence spans 72 to 82. Ending at 95 it is 3,
			// spanning 97 to 100.
			double height = Math.min(100-val-2, 10); 
			double yMin, yMax;
			
			// A negative height means the tracks reach above 98. For example, a top of 99 gives
			// -1, and the sequence is then drawn from 95 to 100 over the tracks.
			if (height < 0) {
				//no room above the tracks: draw at the top of the axis
				yMin = 100-5;
				yMax = 100;
			} else {
				yMin = val+gap;
				yMax = yMin+height;
			}
			
			seqPainter = new BasicSequencePainter(yMax, yMin, StaticSettings.STABLE_TRACK_AXIS_INDEX, currentPlotLocation.getSequence());
		}	
		

		this.currentSequencePainter = seqPainter;
		this.currentSequencePainter.setShowBothStrands(showBothStrands);
		this.currentSequencePainter.setVisible(showSequence);
		
		//Set up the sequence to highlight sequence regions...
		List<Location> hilite = this.seq2highlight.get(currentPlotLocation.getSequence());
		if (!hilite.isEmpty()){
			this.currentSequencePainter.highlightLocations(hilite);
		}
		plot.addAnnotation(seqPainter);
		
		
		//Add tracks for all tracks except the gene tracks
		List<TrackSettings> allTracks = settings.getTrackSettingsSorted(true);
		
		for (TrackSettings ts: allTracks){
			
			// Gene tracks were already created in the loop above and would otherwise be added
			// twice.
			if (geneTrackSettings.contains(ts)) continue;
			
			PlotSegmentFormat f = ts.getTrackStyle().getSegmentFormat();
			// A segment format that matches none of these branches produces no track.
			if (f.isStandardShape()){
			
				final AbstractTrack track;
				if (ts.isTiled()){
					track = new TiledBasicTrack(currentPlotLocation, ts, settings, currentPlotAxisManager, chart, chartPanel);
				} else {
					track = new ShapeTrack(currentPlotLocation, ts, settings, currentPlotAxisManager, ignoreDataSetFilters, chart, chartPanel);
				}
				
				abstractTracks.add(track);
			} else if (f == PlotSegmentFormat.TrackGC){
				final AbstractTrack track = new GcLineTrack(currentPlotLocation, ts, settings, currentPlotAxisManager, chart);
				abstractTracks.add(track);
			} else if (f == PlotSegmentFormat.TrackLine){
				
				final AbstractTrack track;
				
				if (ts.isTiled()){
					track = new TiledLineTrack(currentPlotLocation, ts, settings, currentPlotAxisManager, chart);
				} else {
					track = new LineTrack(currentPlotLocation, ts, settings, currentPlotAxisManager, ignoreDataSetFilters, chart);
				}
				
				abstractTracks.add(track);
			} else if (f == PlotSegmentFormat.TrackBar){
				
				final AbstractTrack track;

				if (ts.isTiled()){
					track = new TiledBarTrack(currentPlotLocation, ts, settings, currentPlotAxisManager, chart);
				} else {
					track = new BarTrack(currentPlotLocation, ts, settings, currentPlotAxisManager, ignoreDataSetFilters, chart);
				}
				
				abstractTracks.add(track);
			} else if (f == PlotSegmentFormat.TrackAlign){
				final AbstractTrack track = new AlignTrack(currentPlotLocation, ts, settings, currentPlotAxisManager, chart, chartPanel);
				abstractTracks.add(track);
				
			}
		}
		
		MotifTracks motifTrack = null;
		if (settings.containsMotifsToPlot()){
			motifTrack = new MotifTracks(
					currentPlotLocation, 
					settings,  
					currentPlotAxisManager, 
					chartPanel, chart);
			abstractTracks.add(motifTrack);
		}
		

		PrimaryDataTrack primaryDataTrack = new PrimaryDataTrack(chart, settings, ignoreDataSetFilters, currentPlotLocation);
		chartItemCounts.add(primaryDataTrack);
		
		
		TiledPrimaryDataTrack tiledPrimaryDataTrack = null; 

		// Tiled line sets get their own data track, starting at the first line and bar index not
		// taken by the primary data track.
		if (!settings.getLineSettingsTiledSetsOnly().isEmpty()){
			int[] lineBarIndices = primaryDataTrack.getNextAvailableLineBarIndices();
			tiledPrimaryDataTrack = new TiledPrimaryDataTrack(chart, settings, lineBarIndices[0], currentPlotLocation);
			chartItemCounts.add(tiledPrimaryDataTrack);
		}
		
		
		// Replaces the 4000 limit set above with the screen size. A panel larger than the maximum
		// draw size has its chart drawn at that size and scaled up.
		Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
		chartPanel.setMaximumDrawHeight((int)screenDimension.getHeight());
		chartPanel.setMaximumDrawWidth((int)screenDimension.getWidth());

		//Determine the hidden lines, from the previous mouse handler if any,
		//otherwise from the stored plot state
		Set<LineSettings> hiddenLineSettings = new HashSet<LineSettings>();
		
		// Hidden lines are read from the previous mouse handler before it is replaced further
		// down, so a rebuild keeps the lines the user hid. The stored plot state is used only on
		// the first build, when no handler exists yet.
		if (this.currentPlotMouseHandler != null){
			for (LineSettings ls: this.settings.getLineSettings()){
				if (!currentPlotMouseHandler.isCurrentlyVisible(ls)){
					hiddenLineSettings.add(ls);
				}
			}
		}
		else {
			PlotState state = this.settings.getPlotState();
			int[] ids = state.getHiddenLineSettingsIDs();
			Set<Integer> hiddenIDs = new HashSet<Integer>();
			for (int i = 0; i < ids.length; i++) hiddenIDs.add(ids[i]);
			
			for (LineSettings ls: this.settings.getLineSettings()){
				if (hiddenIDs.contains(ls.getDataSet().getUNIQUE_ID()))
					hiddenLineSettings.add(ls);
			}
		}
		

		currentBGTracks.updateBackgroundTracks();
		currentHighlightPainter = new HighlightPainter();
		plot.addAnnotation(currentHighlightPainter);
		
		currentPlotMouseHandler = new PlotMouseHandler(currentHighlightPainter, chartPanel, chart, settings, currentLegend, this.currentPlotLocation.getSequence());
		chartPanel.addChartMouseListener(currentPlotMouseHandler);
		
		
		currentPlotAxisManager.addPlotDomainChangedListener(primaryDataTrack);
		if (tiledPrimaryDataTrack != null) currentPlotAxisManager.addPlotDomainChangedListener(tiledPrimaryDataTrack);
		
		chartPanel.setMouseZoomable(false);
		
		for (TrackSettings ts: settings.getTrackSettingsSorted(true)){
			if (ts.isEditMode()){
				chartPanel.addEditModeListener(plotWindow);
			}
		}
		
		// Each track follows domain changes and is also counted toward the rebuild limit checked
		// in setLocation.
		for (final AbstractTrack track: abstractTracks){
			currentPlotAxisManager.addPlotDomainChangedListener(track);
			chartItemCounts.add(track);
		}
		


		//Line datas
		for (int i = 0; i < plot.getDataset(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getSeriesCount(); i++){
			// Only strokes that themselves listen to domain changes are registered.
			Stroke s = plot.getRenderer(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getSeriesStroke(i);
			if (s instanceof PlotDomainChangeListener){
				currentPlotAxisManager.addPlotDomainChangedListener((PlotDomainChangeListener) s);
			}
		}
		for (int i = 0; i < plot.getDataset(StaticSettings.PRIMARY_AXIS_BAR_INDEX).getSeriesCount(); i++){
			Stroke s = plot.getRenderer(StaticSettings.PRIMARY_AXIS_BAR_INDEX).getSeriesStroke(i);
			if (s instanceof PlotDomainChangeListener){
				currentPlotAxisManager.addPlotDomainChangedListener((PlotDomainChangeListener) s);
			}
		}
		
		// Applied only after all series exist, since it changes the settings of every line.
		if (this.showSpline) setSeriesSpline(true);
		
		// Hidden through the legend after all series have been created, so every hidden line has a
		// series to hide.
		for (LineSettings ls: hiddenLineSettings){
			this.currentLegend.toggleSeriesHide(ls);
		}
		
		for (AbstractTrack track: abstractTracks){
			if (track instanceof ShapeTrack || track instanceof LineTrack){
				// Only shape and line tracks, including their subclasses, load flanking data in
				// advance.
				track.cacheFlanks(DefaultSettings.DATA_FLANK_CACHE_SPAN);
			}
		}
		
		
		chartPanel.enhancePopupMenu();
		// Stored last, so setLocation only ever sees counts from a fully built chart.
		this.itemCounts = chartItemCounts.toArray(new PlotItemCount[chartItemCounts.size()]);


		//Apply the current global aesthetic settings
		updatePlotToReflectGlobalSettings();
	}
	

	
	
	@Override
	public synchronized void isClosing() {
		if (chart != null){
			ThreadTracker.getInstance().chartClosing(chart);
			this.chartPanel.removeListeners();
			
			// Each listener is notified once, then dropped along with the chart.
			for (CancelListener listener: listeners){
				listener.cancelRequested();
			}
			listeners.clear();
			chart = null;
			chartPanel = null;
		}
	}
	public void addCancelListener(CancelListener listener){
		listeners.add(listener);
	}
	public void removeCancelListener(CancelListener listener){
		listeners.remove(listener);
	}
	
	public PlotDisplaySettings getSettings(){
		return this.settings;
	}
	public PlotContainer getPlotContainer() {
		return this.plotContainer;
	}



	public void updateChart() {
		if (chart != null) this.chart.fireChartChanged();
	}
	
		
	public synchronized boolean isLoading(){
		if (chart == null) return false;
		else return ThreadTracker.getInstance().isLoading(chart);
	}
	public synchronized boolean isLoadingOrChartIsNull(){
		if (chart == null) return true;
		else return ThreadTracker.getInstance().isLoading(chart);
	}
	/**
	 * Returns null while tracks are still loading or after the plot has closed.
	 */
	public synchronized BufferedImage getSnapshotUnlessLoading(int width, int height){
		if (chart == null || isLoading()) return null;
		else return this.chart.createBufferedImage(width, height);
	}
	public JFreeChart getChartUseCarefully() {
		return this.chart;
	}
	public int getPanelWidth() {
		// Fallback size used when no panel exists, before the first chart or after closing.
		if (this.chartPanel == null) return 800;
		return this.chartPanel.getWidth();
	}
	public int getPanelHeight() {
		if (this.chartPanel == null) return 600;
		return this.chartPanel.getHeight();
	}
	
	protected PlotAxisManager getCurrentPlotAxisManager(){
		return this.currentPlotAxisManager;
	}
	
	public PlotMouseHandler getCurrentPlotMouseHandler(){
		return this.currentPlotMouseHandler;
	}


	public boolean hasAnyVisibleGradientPaintBackgroundTracks() {
		return (currentBGTracks != null && currentBGTracks.hasAnyVisibleGradientPaintTracks());
	}
	
}
