/*
 * Draws a tiled location set as fixed-width tiles, each labelled with its value and optionally
 * gradient-coloured. SpanTracker picks a tile span from the visible length. loadData estimates the
 * item count and resets the painter and the loaded regions when the span changes or the
 * TiledBarTrack limits are exceeded. It then starts one numbered worker per newly needed region.
 * Each worker reads a block at that span, builds TrackPoly tiles and posts them to the Swing event
 * thread. Results are dropped if the worker's span ID is no longer current, if it was cancelled,
 * or if a reset has already removed its ID from activeWorkerIDs.
 */
package plot.track.worker.shape;

import annotations.TiledSet;
import annotations.enums.PlotSegmentFormat;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;
import io.flatfiles.tiled.SpanTracker;
import io.flatfiles.tiled.TiledBlock;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.math.util.MathUtils;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.painters.BasicTrackPainter;
import plot.track.polys.TrackPoly;
import plot.track.worker.AbstractTrack;
import plot.track.worker.linebar.TiledBarTrack;

import settings.StaticSettings;

import utilities.gui.ColorGradient;
import utilities.gui.GuiUtilityMethods;

public class TiledBasicTrack extends AbstractTrack{
	
    private final Color fillColor, borderColor;
    private final int axisIndex;
    /**
     * The band edges are shrunk by the inset in the constructor and then passed to the painter.
     */
    private double yBotCoordinateForPlotting, yTopCoordinateForPlotting;
    private final BasicTrackPainter trackPainter;
    private final TrackSettings trackSettings;
    private final Integer trackNumber, trackSettingsIndex;
    private final ChartPanel chartPanel;
    private final TiledSet tiledSet;
    private final SpanTracker spanTracker;
    
	/**
	 * IDs of workers whose results are still wanted. Clearing the set on a reset makes late
	 * results be ignored, and its size is checked against the worker limit.
	 */
	private final Set<Integer> activeWorkerIDs = new HashSet<Integer>();
    /**
     * Increases once for each worker started, so each worker gets its own ID.
     */
    private int currentWorkerID = 0;
    
    public TiledBasicTrack(
            Location plotLocation,
            TrackSettings trackSettings,
            PlotDisplaySettings settings,
            PlotAxisManager plotAxisManager, 
            JFreeChart chart,
            ChartPanel chartPanel){

    	super(plotLocation, plotAxisManager, chart);
    	
    	this.chartPanel = chartPanel;
        this.trackSettings = trackSettings;
        this.trackSettingsIndex = settings.getIdForSettings(trackSettings);
        
       
        
        final Color baseColor = trackSettings.getTrackStyle().getColor();
        borderColor = baseColor.darker();
        fillColor = GuiUtilityMethods.changeOpacity(baseColor, 170);
        
        axisIndex = trackSettings.getTrackStyle().isAxisBound() ? StaticSettings.STABLE_ZERO_AXIS_INDEX: 
        														  StaticSettings.STABLE_TRACK_AXIS_INDEX;
        
        if (trackSettings.getTrackStyle().isAxisBound()){
        	trackNumber = null;
        }else{
        	trackNumber = trackSettings.getTrackStyle().getOrder();
        }
        
        // Rejects settings that are not tiled before the tiled set is looked up.
        if (!trackSettings.isTiled()) throw new IllegalArgumentException("Must have Tiled track");
        
        tiledSet = AnnoIndex.getInstance().tiledAnno_GET_FOR_LOCATIONSET(trackSettings.getLocationSet());

        yBotCoordinateForPlotting = plotAxisManager.getSegmentTrackYbot(trackNumber); //each track has an overall region of space it is allowed to draw in
        yTopCoordinateForPlotting = plotAxisManager.getSegmentTrackYtop(trackNumber); //each track has an overall region of space it is allowed to draw in
        
        double span = yTopCoordinateForPlotting - yBotCoordinateForPlotting;
        
        //margin of up to 7% of total track height
        double inset = Math.min(.020 * span, .07);
       
 
        yBotCoordinateForPlotting = yBotCoordinateForPlotting + inset*span;
        yTopCoordinateForPlotting = yTopCoordinateForPlotting - inset*span;
        
        boolean axis = trackSettings.getTrackStyle().getSegmentFormat() == PlotSegmentFormat.DirectionalAxis;
        
        trackPainter = new BasicTrackPainter(borderColor, fillColor, 
        									 yTopCoordinateForPlotting, 
        									 yBotCoordinateForPlotting,
        									 trackSettings,
        									 trackSettingsIndex, axisIndex, trackSettings.getPolygonMaker(),
        									 axis);

		//register settings to this track
		final MyXYPlot plot = ((MyXYPlot) chart.getXYPlot());
		plot.registerSettings(trackSettings, trackSettingsIndex, trackPainter);
		plot.addAnnotation(trackPainter);
        
                                                                        
        if (trackSettings.hasDataSet()){
        	trackPainter.setToolTipText(trackSettings.getDataSet().getToolTip());
        }else{
        	trackPainter.setToolTipText(trackSettings.getLocationSet().getToolTip());
        }
        
        // Sets the starting span from the initial plot length; loadData adjusts it again and
        // compares the result with that starting span.
        spanTracker = new SpanTracker(tiledSet);
        spanTracker.adjustSpan(currentPlotLocation.getLength());
        
        loadData(currentPlotLocation);
        
	}
	
	@Override
	protected synchronized void loadData(Location loadLocation){
		
		int oldSpan = spanTracker.getCurrentSpan();
		// newSpanID holds the current span at [0] and the current span ID at [1].
		spanTracker.adjustSpan(loadLocation.getLength());
		int[] newSpanID = spanTracker.getCurrentSpanAndID();
		
		// ttl items
		if (oldSpan == newSpanID[0]){
			
			// With an unchanged span, the new tiles are estimated as the not-yet-loaded length
			// divided by the span: 10,000 new positions at a span of 100 add 100 items.
			List<Location> tempLocs = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation).getOrderedUnidirectionalLocations();
			int ttlCoverage = 0;
			for (final Location l: tempLocs){
				ttlCoverage += l.getLength();
			}
			
			numItems += ttlCoverage/newSpanID[0];
		}
		
		// On a span change or an exceeded limit, everything loaded is cleared so the whole region
		// is requested again at the current span.
		if ( (oldSpan != newSpanID[0]) || //span changed
			 (numItems > TiledBarTrack.maxNumberItems) || //too many items
			 (activeWorkerIDs.size() > TiledBarTrack.maxNumberWorkers)){ //too many simultaneous read requests to database queue up at once
			
			trackPainter.clear();
			loadedDataLocation.clear();
			activeWorkerIDs.clear();
			numItems = 0;
		}
		
		// The snapshot is taken before the new region is recorded, so workers skip only tiles that
		// were already loaded.
		final NonContinuousLocation previousLocations = (trackPreviousLocations) ? loadedDataLocation.getCopy() : null;
		
		//get rid of flanks that have already been loaded...
		final NonContinuousLocation newLocations = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation);
		
		
		// The region is marked as loaded before its workers finish, so repeated calls do not
		// request it again.
		loadedDataLocation.addLocation_IS_BOTTLENECK(loadLocation);
		
		
		//load flanks
	    for (Location newPlotRegion : newLocations.getOrderedUnidirectionalLocationsForSequence(currentPlotLocation.getSequence())){
	    	
	    	final int workerID = currentWorkerID++;
	    	
	    	
	    	// Each worker carries the span and span ID current at launch, so results that arrive
	    	// after a span change can be recognised.
	    	final PlotWorker worker = getPlotWorker(newPlotRegion, previousLocations, newSpanID[0], newSpanID[1], workerID);
			worker.addCancelListener(this);
			activeWorkerIDs.add(workerID);
	    	worker.execute();
	    }
	}
	

	/**
	 * loadData here calls the five-argument overload instead.
	 */
	@Override
	protected synchronized PlotWorker getPlotWorker(final Location newPlotRegion, final NonContinuousLocation previousLocations) {
		
		//not used
		return null;
	}
	
	
	
	protected synchronized PlotWorker getPlotWorker(final Location newPlotRegion,
													final NonContinuousLocation previousLocations,
													final int span,
													final int spanID,
													final int workerID) {
		
		final PlotWorker worker = new PlotWorker("Basic Track: " + newPlotRegion.toString(), chart) {
            @Override
            protected Boolean doInBackground() throws Exception {
		
	
				// Fetches the block of tiles at this span that overlaps the region; a null block
				// means there is no data there.
				TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(tiledSet, span, newPlotRegion);
			
				if (cancel){
					releaseWorkerID(workerID);
					return false;
				}
				
				if (block == null){ // outside data range
					releaseWorkerID(workerID);
					return true;
				}
				
				block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(newPlotRegion.getMin(), newPlotRegion.getMax());
				
				
				//skip results for a span that is no longer current
				if (spanID != spanTracker.getCurrentSpanID()){
					// The worker ID is released on every early exit, so stale workers do not count
					// toward the worker limit.
					releaseWorkerID(workerID);
					return true;
				}
				
				// Returns the number of values inside the region; both arrays are sized to it
				// before loadArrays fills them.
				final int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(newPlotRegion.getMin(), newPlotRegion.getMax());
				
				final int[] xVals = new int[numValues];
				final double[] dblData = new double[numValues];
				
				block.loadArrays(xVals, dblData);
				
				final List<TrackPoly> xyPolys = new ArrayList<TrackPoly>(dblData.length);
				
				final boolean selfGradientMode = trackSettings.isGradientMode();
				final ColorGradient cg = selfGradientMode ? trackSettings.getTrackStyle().getOptionalEditOrColorModeGradient() : null;
				final int seqLength = newPlotRegion.getSequence().getLength();
				
				for(int i = 0; i < dblData.length; i++){
					
					final int x = xVals[i];
					
					// Each tile runs from x to x+span-1, clipped to the sequence end: x=901, span
					// 100 and a sequence length of 950 give 901..950.
					final Location loc = new Location(x, Math.min(seqLength,x+span-1), true, newPlotRegion.getSequence());
					
					if (previousLocations.overlapsWithQueryLocation(loc)){
						//already have its data
						continue;
					}
					
					final Color shapeFillColor =  selfGradientMode ? cg.getColor(Double.valueOf(dblData[i])) :fillColor;
							
					// Values within 0.01 of a whole number are shown as integers, so 3.004 shows
					// as "3", while 3.256 is rounded to "3.26".
					final int intVal = (int) Math.round(dblData[i]);
					
					final String txt;
					if (Math.abs(dblData[i] - intVal) < .01 ){
						txt = "" + intVal;
					}else{
						txt = "" + MathUtils.round(dblData[i], 2);
					}
					
					final TrackPoly xyPoly = new TrackPoly(loc, txt, shapeFillColor, null);
					xyPolys.add(xyPoly);
				}
	            
				if (cancel){
					releaseWorkerID(workerID);
					return false;
				}
				
				// The span is checked again because it can change while the tiles are being built.
				if (spanID != spanTracker.getCurrentSpanID()){
					releaseWorkerID(workerID);
					return false;
				}
				 
				// With nothing to post, the ID is released here; otherwise the posted runnable
				// removes it.
				if (xyPolys.isEmpty()) releaseWorkerID(workerID);
				
				if (!xyPolys.isEmpty()){
					SwingUtilities.invokeLater(new Runnable() {
					    @Override
					    public void run() {
					    	
							// A false result means a reset already dropped this worker, so its
							// tiles are discarded.
							if (!activeWorkerIDs.remove(workerID)) return;
							
							if (spanID != spanTracker.getCurrentSpanID() || cancel) return;
					    	
							trackPainter.addTrackPolys(xyPolys);
							chartPanel.getChart().fireChartChanged();
						}
					});
				}
				
				return true;
			}
		};
		
		return worker;
	}


	/**
	 * The removal is posted to the Swing event thread, the same thread where the posted results
	 * remove IDs.
	 */
	private void releaseWorkerID(final int workerID){
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				activeWorkerIDs.remove(workerID);
			}
		});
	}


	/**
	 * Does nothing: flank caching is not done for tiled tracks.
	 */
	@Override
	public void cacheFlanks(final int size) {
	}


}
