/*
 * Draws one shape per location of a location set as a track on a chart plot, with optional text
 * from a data set or from location annotations and optional colours from an edit or gradient data
 * set. The constructor works out the track's vertical band, picks a stack or basic painter,
 * registers that painter with the plot and then calls loadData for the current plot location. For
 * each region to load, getPlotWorker builds a PlotWorker that runs in the background. The worker
 * fetches the overlapping locations, builds TrackPoly shapes for those not in previousLocations
 * and drops the ones that fail the filter. It hands the rest to the painter on the Swing event
 * thread, and it checks the shared cancel flag between stages.
 */
package plot.track.worker.shape;

import annotations.DataSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.ValueType;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import data.filters.DataFilter;

import io.database.DatabaseFetcher;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.painters.BasicTrackPainter;
import plot.track.painters.StackTrackPainter;
import plot.track.polys.TrackPoly;
import plot.track.worker.AbstractTrack;

import settings.StaticSettings;

import utilities.gui.ColorGradient;
import utilities.gui.GuiUtilityMethods;

/**
 * A track whose shapes are fetched per region by background workers and added to a single painter
 * registered on the plot.
 */
public class ShapeTrack extends AbstractTrack{
	
    /**
     * The border is the track colour darkened, and the fill is the same colour with its opacity
     * changed to 170.
     */
    private final Color fillColor, borderColor;
    private final int axisIndex;
    private final BasicTrackPainter trackPainter;
    /**
     * Fixed at construction: filtering is on when the settings are filtered, unless
     * ignoreDataSetFilters is set and the track has a data set, in which case no filtering is
     * done.
     */
    private final boolean isFiltered;
    private final TrackSettings trackSettings;
    private final Integer trackNumber, trackSettingsIndex;
    /**
     * Shapes get annotation text only when there is no motif, the location set has annotated
     * locations and there is no data set.
     */
    private final boolean doAnnotations;
    private final ChartPanel chartPanel;
    
    public ShapeTrack(
            Location plotLocation,
            TrackSettings trackSettings,
            PlotDisplaySettings settings,
            PlotAxisManager plotAxisManager, 
            boolean ignoreDataSetFilters,
            JFreeChart chart,
            ChartPanel chartPanel){

    	super(plotLocation, plotAxisManager, chart);
    
    	this.chartPanel = chartPanel;
      
        this.trackSettings = trackSettings;
        // This index identifies these settings both to the painter and to the plot's
        // registerSettings call, so both must use the same value.
        trackSettingsIndex = settings.getIdForSettings(trackSettings);
        
        //if the filter data set is the same as the plotted data set and we are ignoring such filters don't filter any data points there
        isFiltered = trackSettings.isFiltered() && (!ignoreDataSetFilters || (!trackSettings.hasDataSet()));
        
        Color baseColor = trackSettings.getTrackStyle().getColor();
        borderColor = baseColor.darker();
        fillColor = GuiUtilityMethods.changeOpacity(baseColor, 170);
        
        // Axis-bound tracks draw on the zero axis, and the rest draw on the shared track axis.
        axisIndex = trackSettings.getTrackStyle().isAxisBound() ? StaticSettings.STABLE_ZERO_AXIS_INDEX: 
        														  StaticSettings.STABLE_TRACK_AXIS_INDEX;
        
        doAnnotations = !trackSettings.hasMotif() && 
        				trackSettings.getLocationSet().isContainsAnnotatedLocations() && 
        				trackSettings.getDataSet() == null;
        
        // An axis-bound track has no order, so a null track number is passed to the axis manager's
        // band lookups.
        if (trackSettings.getTrackStyle().isAxisBound()){
        	trackNumber = null;
        }else{
        	trackNumber = trackSettings.getTrackStyle().getOrder();
        }
        
        double yBotCoordinateForPlotting = plotAxisManager.getSegmentTrackYbot(trackNumber); //each track has an overall region of space it is allowed to draw in
        double yTopCoordinateForPlotting = plotAxisManager.getSegmentTrackYtop(trackNumber); //each track has an overall region of space it is allowed to draw in
        
        // The inset is capped at 0.07 and then multiplied by the span: for a span of 1.0 it is
        // min(0.02, 0.07) = 0.02, so each edge moves in by 0.02; for a span of 5.0 it is 0.07, so
        // each edge moves in by 0.35.
        double span = yTopCoordinateForPlotting - yBotCoordinateForPlotting;
        
        //margin of up to 7% of total track height
        double inset = Math.min(.020 * span, .07);
       
 
        yBotCoordinateForPlotting = yBotCoordinateForPlotting + inset*span;
        yTopCoordinateForPlotting = yTopCoordinateForPlotting - inset*span;
        
        
        // A DirectionalAxis segment format tells the painter to draw shapes in its directional
        // axis style.
        boolean axis = trackSettings.getTrackStyle().getSegmentFormat() == PlotSegmentFormat.DirectionalAxis;
        
        if (trackSettings.getTrackStyle().isStackTrack()){
        	
        	// ChIP-seq styling applies only when the plotted data set's locations are ChipSeqRead
        	// and its values are Integer.
        	boolean chipSeqStyle = trackSettings.getDataSet() != null &&
        						   trackSettings.getDataSet().getLocationSet().getLocationType() == LocationType.ChipSeqRead &&
        						   trackSettings.getDataSet().getDataType().getValueType() == ValueType.Integer;
        	
        	trackPainter = new StackTrackPainter(borderColor, fillColor, 
        										 trackSettings.getTrackStyle().getStackHeight(), 
        										 yTopCoordinateForPlotting,
        										 yBotCoordinateForPlotting,
        										 trackSettings,
        										 trackSettingsIndex, axisIndex, trackSettings.getPolygonMaker(),
        										 axis, chipSeqStyle);
        }else{
        	
            trackPainter = new BasicTrackPainter(borderColor, fillColor, 
            									 yTopCoordinateForPlotting, 
            									 yBotCoordinateForPlotting,
            									 trackSettings,
            									 trackSettingsIndex, axisIndex, trackSettings.getPolygonMaker(),
            									 axis);
        }
        
        
        
        

		//register settings to this track
		MyXYPlot plot = ((MyXYPlot) chart.getXYPlot());
		// The painter is registered and added before loadData runs, because the workers hand their
		// shapes to this painter.
		plot.registerSettings(trackSettings, trackSettingsIndex, trackPainter);
		plot.addAnnotation(trackPainter);
        
                                                                        
        if (trackSettings.hasDataSet()){
        	// The tooltip describes the data set when there is one, and otherwise the location
        	// set.
        	trackPainter.setToolTipText(trackSettings.getDataSet().getToolTip());
        }else{
        	trackPainter.setToolTipText(trackSettings.getLocationSet().getToolTip());
        }
        
        // Runs last, after the painter exists, and starts loading for the initial plot location.
        loadData(currentPlotLocation);
        
	}


	@Override
	protected synchronized PlotWorker getPlotWorker(final Location newPlotRegion, final NonContinuousLocation previousLocations) {
		
		final PlotWorker worker = new PlotWorker("Basic Track: " + newPlotRegion.toString(), chart) {
            @Override
            protected Boolean doInBackground() throws Exception {
		
				List<Location> locations = null;
				
				try {
					
					// Returns every location that overlaps the region at all, so shapes that stick
					// out past either end are included; an SQLException is logged and the worker
					// returns false without drawing anything.
					locations = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(trackSettings.getLocationSet(),
																					   newPlotRegion,
																					   LocationOverlapCriterion.AnyOverlap);
					
					
				} catch (SQLException e) {
					
					e.printStackTrace();
					Logger.getLogger("log").log(Level.SEVERE, "Basic Track", e);
					
					return false;
				}
			
				if (cancel){
					return false;
				}
				
				Map<Location, Color> loc2color = new HashMap<Location, Color>();
				
				// pre cache color information for edit mode and for gradients based on another data set
				boolean colorOverrideMode = trackSettings.isEditOrGradientMode();
				
				// Self-gradient means the gradient comes from the plotted data set itself; its
				// colours are then set from the plotted values later, rather than cached here.
				boolean selfGradientMode = trackSettings.isGradientMode() && 
										   trackSettings.getDataSet() == trackSettings.getTrackStyle().getOptionalGradientModeDataSet();
				
				// Colours are cached by location from the edit data set or the gradient data set,
				// whose value array is taken as index-aligned with locations.
				if (colorOverrideMode && !selfGradientMode){
					
					DataSet ds;
					
					if (trackSettings.isEditMode()){
						ds = trackSettings.getTrackStyle().getOptionalEditModeDataSet();
					}else{
						ds = trackSettings.getTrackStyle().getOptionalGradientModeDataSet();
					}
					
					ColorGradient cg = trackSettings.getTrackStyle().getOptionalEditOrColorModeGradient();
					
					// Any non-Decimal value type is read as Integer values.
					if (ds.getDataType().getValueType() == ValueType.Decimal){
						
						double[] vals = DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, locations);
						
						for(int i = 0; i < vals.length; i++){
							loc2color.put(locations.get(i), cg.getColor(Double.valueOf(vals[i])));
						}
						
					}else{
						Integer[] vals = DatabaseFetcher.getInstance().data_GET_INTEGER(ds, locations);
						
						for(int i = 0; i < vals.length; i++){
							loc2color.put(locations.get(i), cg.getColor(vals[i]));
						}
					}
				}
				
				if (cancel){
					return false;
				}
				
				final List<TrackPoly> xyPolys = new ArrayList<TrackPoly>();
				
				for(Location location : locations){
				
					if (cancel){
						return false;
					}
					
					// Invariant: with a data set, xyPolys holds one poly per location outside
					// previousLocations, in list order. The data loops below skip the same
					// locations so that xyPolyIndex stays aligned with this list.
					if (previousLocations.overlapsWithQueryLocation(location)){
						//already have its data
						continue;
					}
							
					
					// With a colour override the cached colour is used; in self-gradient mode this
					// base fill is overwritten later by the data loops.
					final Color shapeFillColor = (colorOverrideMode && !selfGradientMode) ? loc2color.get(location) : fillColor; 
					
					// Text starts empty and is filled in later from annotations or data values.
					final TrackPoly xyPoly = new TrackPoly(location, "", shapeFillColor, null);
					xyPolys.add(xyPoly);
					
					// Without a data set a shape that fails the filter is dropped, as the data
					// loops below drop it when there is one; a kept shape gets annotation text.
					if (!trackSettings.hasDataSet()){
						if (!isFiltered 
								|| trackSettings.getFilter().passes(location.getUNIQUE_ID())){
							
							 // Only the first annotation string is used, and only when it is not
							 // empty.
							 String[] anno = doAnnotations ? 
									 				DatabaseFetcher.getInstance().locationAnno_GET(trackSettings.getLocationSet(), location) :
									 				null;
									 
							 if (anno != null && !anno[0].isEmpty()){
								 xyPoly.setText(anno[0]);
							 }
						}else{
							// The failing shape is always the one just added, so the last element
							// is removed.
							xyPolys.remove(xyPolys.size()-1);
						}
					}
					
				}
	            
				// Without a data set the shapes are final after this loop.
				if (!trackSettings.hasDataSet()){
					if (!xyPolys.isEmpty()){
						// numItems and the painter are changed only on the Swing event thread.
						SwingUtilities.invokeLater(new Runnable() {
						    @Override
						    public void run() {
						    	
						    	numItems += xyPolys.size();
								trackPainter.addTrackPolys(xyPolys);
								chartPanel.getChart().fireChartChanged();
								
							}
						});
					}
					return true;
				}
				
				
				// Any value type other than Decimal is treated as integer data.
				boolean integerData = trackSettings.getDataSet().getDataType().getValueType() != ValueType.Decimal; 
				
				if (isFiltered){
					final DataFilter filter = trackSettings.getFilter();
					// Waits up to 180 seconds for the filter to be ready, because passes is called
					// in the loops below.
					filter.startIfNeededAndBlockUntilDone(180, TimeUnit.SECONDS);
				}
				
				if (cancel){
					return false;
				}
				
				// The gradient is needed only when colouring from the plotted values.
				ColorGradient cg = selfGradientMode ? trackSettings.getTrackStyle().getOptionalEditOrColorModeGradient() : null;
				
				if (!integerData){
					double[] dblData = DatabaseFetcher.getInstance().data_GET_DECIMAL(trackSettings.getDataSet(), locations);
				
					// Example: locations A, B and C, with B in previousLocations and A failing the
					// filter, give xyPolys [A, C]. At i=0, index 0 is removed, leaving [C]. At
					// i=1, B is skipped. At i=2, C is at index 0 and the index moves to 1.
					int xyPolyIndex = 0;
					
					for(int i = 0; i < dblData.length; i++){
						if (previousLocations.overlapsWithQueryLocation(locations.get(i))){
							//already have its data
							continue;
						}
						
						// The index is not advanced after a removal, because the next shape slides
						// down into the same slot.
						if (isFiltered && !trackSettings.getFilter().passes(locations.get(i).getUNIQUE_ID()) ){
							xyPolys.remove(xyPolyIndex);
						}else{
							TrackPoly xyPoly = xyPolys.get(xyPolyIndex);
							
							// A NaN value leaves the shape's text empty.
							if (!Double.isNaN(dblData[i])){
								xyPoly.setText( Double.valueOf(dblData[i]).toString());
							}
							
							if (selfGradientMode){
								xyPoly.setFillPaint(cg.getColor(Double.valueOf(dblData[i])));
							}
							
							xyPolyIndex++;
						}
					}
				}else if (integerData){
					Integer[] intData = DatabaseFetcher.getInstance().data_GET_INTEGER(trackSettings.getDataSet(), locations);
					int xyPolyIndex = 0;
					
					for(int i = 0; i < intData.length; i++){
						if (previousLocations.overlapsWithQueryLocation(locations.get(i))){
							//already have its data
							continue;
						}
						
						if (isFiltered && !trackSettings.getFilter().passes(locations.get(i).getUNIQUE_ID()) ){
							xyPolys.remove(xyPolyIndex);
						}else{
							TrackPoly xyPoly = xyPolys.get(xyPolyIndex);
							
							// A null value leaves the text empty; in self-gradient mode the null
							// is still passed to the gradient.
							if (intData[i] != null){
								xyPoly.setText(intData[i].toString());
							}
							
							if (selfGradientMode){
								xyPoly.setFillPaint(cg.getColor(intData[i]));
							}
							
							xyPolyIndex++;
						}
					}
				}
				
				// Shapes are posted to the painter only when some survived filtering.
				if (!xyPolys.isEmpty()){
					SwingUtilities.invokeLater(new Runnable() {
					    @Override
					    public void run() {
					    	
					    	numItems += xyPolys.size();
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

	
	
}
