/*
 * Holds the mutable display state of one plot track: shape format, axis binding, selection, color,
 * order, gradient or edit mode data sets, stack rows, alignment display, line state, stroke and
 * y-axis settings. Color is taken lazily from an optional ColorPool and handed back to it when it
 * is replaced or the track is deselected. Changes to color, axis binding, format and selection
 * notify registered UpdateListeners at once on the calling thread. The other setters change state
 * without notifying anyone. compareTo puts selected styles first and then sorts by order, while
 * combinesWith decides which styles may share a row.
 */
package plot.settings;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.align.AlignmentDisplayParameters;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.PlotStrokeFormats;

import gui.interfaces.UpdateListener;
import gui.newplot.tables.ordering.Orderable;

import io.database.DatabaseFetcher;

import java.awt.Color;
import java.awt.Stroke;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import belbefen.ColorUtil;

import plot.state.LineState;
import plot.track.polys.DirectionalPoly;
import plot.track.polys.DirectionalPolyForGenes;
import plot.track.polys.HexagonPoly;
import plot.track.polys.PolygonMaker;
import plot.track.polys.RectanglePoly;

import utilities.gui.ColorGradient;
import utilities.gui.ColorPool;

/**
 * Holds the display style of a track used by {@link TrackSettings}
 */
public class TrackStyle implements Comparable<TrackStyle>, Orderable{

	/**
	 * A set, so registering the same listener twice stores it once; listeners are called in no
	 * fixed order.
	 */
	private final Set<UpdateListener> listeners;
	private PlotSegmentFormat segmentFormat;
	private boolean isSelected;
	private boolean axisBound;
	private Color color;
	private ColorPool colorPool;
	private Integer order=null;
	/**
	 * Slots 0, 1 and 2 hold the gradient's min, mid and max values; any may be null, and
	 * setMinMidMax swaps in the caller's array reference.
	 */
	private Double[] minMidMaxForColorGradient = new Double[]{null, null, null};
	/**
	 * Stays null until setColorsForColorGradient is called or getOptionalEditOrColorModeGradient
	 * fills it from the track color; once filled, later track color changes do not alter it.
	 */
	private Color[] minMidMaxColorsForColorGradient = null;
	private String htmlNameForOrderMenu = "";
	private Double preferredTrackHeight = null;
	/**
	 * A non-null value makes this a stack track only when the segment format is also a standard
	 * shape.
	 */
	private Integer optionalNumberOfStackRows = null;
	private AlignmentDisplayParameters optionalAlignmentDisplay=null; 
	private final DataSet optionalDataSet; 
	private final LocationSet locationSet;
	private DataSet optionalGradientModeDataSet = null;
	private DataSet optionalEditModeDataSet = null;
	private String preferredTrackTitle = null;
	private LineState optionalLineState = LineState.Lines;
	/**
	 * Null means getStroke falls back to the continuous line stroke.
	 */
	private Stroke optionalStrokeIfLineStyle=null;
	private YAxisSettings optionalAxisState=null;
	
	/**
	 * Uses the given color as is, without drawing from the pool; the listener set starts empty.
	 */
	public TrackStyle(LocationSet locationSet,  DataSet optionalDataSet, PlotSegmentFormat segmentFormat, 
			boolean isAxisBound, boolean isSelected, Color color, ColorPool optionalColorPool){
		this.locationSet = locationSet;
		this.optionalDataSet=optionalDataSet;
		this.listeners=new HashSet<UpdateListener>();
		this.segmentFormat=segmentFormat;
		this.axisBound=isAxisBound;
		this.isSelected=isSelected;
		this.color=color;
		this.colorPool = optionalColorPool;
	}
	/**
	 * The centerOnXAxis flag is stored as axisBound, and color starts null so it can come from the
	 * pool.
	 */
	public TrackStyle(LocationSet locationSet,  DataSet optionalDataSet, PlotSegmentFormat segmentFormat, boolean centerOnXAxis, boolean isSelected, ColorPool colorPool){
		this.locationSet = locationSet;		
		this.optionalDataSet=optionalDataSet;
		this.listeners=new HashSet<UpdateListener>();
		this.segmentFormat=segmentFormat;
		this.axisBound=centerOnXAxis;
		this.isSelected=isSelected;
		this.color=null;
		this.colorPool=colorPool;
		if (isSelected){
			// A selected track gets a pool color right away; setColor notifies listeners, but none
			// are registered yet.
			getColor();
		}
	}
	/**
	 * Get the color. If necessary will retrieve the color from the color pool
	 */
	public synchronized Color getColor() {
		// A cached color is returned without touching the pool.
		if (color!=null)return color;
		if (colorPool!=null){
			// Because color is null here, setColor returns nothing to the pool and just stores the
			// pooled color. With no pool and no color, the result is null.
			setColor(colorPool.getColor());
			return color;
		}
		return null;
	}

	/**
	 * Set the color, returning the previous color to the color pool
	 * @param newColor
	 */
	public synchronized void setColor(Color newColor) {
		// An equal color returns early, so the pool keeps its state and listeners are not
		// notified.
		if (color!=null && color.equals(newColor))return;
		
		// The old color goes back to the pool before it is replaced, so the pool can hand it out
		// again.
		if (colorPool!=null && color!=null)colorPool.returnColor(color);
		this.color = newColor;
		notifyUpdateListeners();
	
	}
	public boolean isAxisBound() {
		return axisBound;
	}
	public boolean isStackTrack(){
		return optionalNumberOfStackRows!=null && segmentFormat.isStandardShape();
	}
	public Integer getStackHeight(){
		return optionalNumberOfStackRows;
	}
	public void setAxisBound(boolean isAxisBound) {
		// Returning when the value is unchanged keeps listeners from being notified needlessly;
		// setSegmentFormat and setSelected do the same.
		if (axisBound==isAxisBound)return;
		this.axisBound = isAxisBound;
		notifyUpdateListeners();
	}
	public PlotSegmentFormat getSegmentFormat() {
		return segmentFormat;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSegmentFormat(PlotSegmentFormat segmentFormat) {
		if (this.segmentFormat==segmentFormat)return;
		this.segmentFormat = segmentFormat;
		notifyUpdateListeners();
	}
	public void setSelected(boolean selected) {
		if (isSelected==selected)return;
		// With a pool, deselecting gives up the color and clears it. Selecting does not fetch one;
		// the next getColor call draws a new color.
		if (!selected && colorPool!=null){
			colorPool.returnColor(color);
			this.color=null;
		}
		this.isSelected = selected;
		notifyUpdateListeners();
	}
	public void addUpdateListener(UpdateListener ul){
		listeners.add(ul);
	}
	public void removeUpdateListener(UpdateListener ul){
		listeners.remove(ul);
	}
	private void notifyUpdateListeners(){
		for (UpdateListener ul: listeners){
			ul.updated(this);
		}
	}
	/**
	 * Reads the field directly rather than calling getColor, so building a tooltip never draws a
	 * color from the pool; with no color the result is just the opening html tag.
	 */
	public String getToolTip(){
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		if (color!=null){
			sb.append("<b>Color: </b>");
			sb.append("R:"+color.getRed());
			sb.append(", G:"+color.getGreen());
			sb.append(", B:"+color.getBlue());			
		}
		return sb.toString();
	}
	
	public LocationSet getLocationSet() {
		return locationSet;
	}
	public Double[] getMinMidMax(){
		return minMidMaxForColorGradient;
	}
	/**
	 * Sets the min, mid and max values of the color gradient
	 * @param minMidMax
	 */
	public void setMinMidMax(Double[] minMidMax){
		this.minMidMaxForColorGradient=minMidMax;
	}
	public boolean isTrackBarStyle(){
		return segmentFormat==PlotSegmentFormat.TrackBar;
	}
	public boolean isTrackShapeStyle(){
		return segmentFormat.isStandardShape();
	}
	public boolean isTrackLineStyle(){
		return segmentFormat==PlotSegmentFormat.TrackLine;
	}
	public boolean isGCTrack(){
		return segmentFormat==PlotSegmentFormat.TrackGC;
	}
	public boolean isAlignmentTrack(){
		return segmentFormat==PlotSegmentFormat.TrackAlign;
	}
	public boolean isMotifStyle(){
		return segmentFormat==PlotSegmentFormat.TrackMotif;
	}
	public boolean isEditOrGradientMode(){
		return optionalGradientModeDataSet!=null || optionalEditModeDataSet!=null;
	}
	public boolean isGradientMode(){
		return optionalGradientModeDataSet!=null;
	}
	public boolean isEditMode(){
		return optionalEditModeDataSet!=null;
	}
	public void setColorsForColorGradient(Color minColor, Color midColor, Color maxColor){
		this.minMidMaxColorsForColorGradient = new Color[]{minColor, midColor, maxColor};
	}
	/**
	 * Returns a ColorGradient object if the track is in gradient or edit modes, else null. In gradient mode, 
	 * the track color is used to suggest the gradient colors if none have been set
	 */
	public ColorGradient getOptionalEditOrColorModeGradient(){
		// Edit mode wins when both an edit mode and a gradient mode data set are set.
		if (optionalEditModeDataSet!=null) return ColorGradient.getEditModeColorGradient();
		if (optionalGradientModeDataSet!=null){
			ColorGradient cg =ColorGradient.getGradientModeColorGradient(minMidMaxForColorGradient[0], minMidMaxForColorGradient[1], minMidMaxForColorGradient[2]);
			if (minMidMaxColorsForColorGradient == null){
				// getColor may draw a color from the pool here; the suggested colors are cached,
				// so later calls reuse them.
				minMidMaxColorsForColorGradient=getSuggestedMinMidMaxColors(getColor());	
			}
			cg.setColors(minMidMaxColorsForColorGradient[0], minMidMaxColorsForColorGradient[1], minMidMaxColorsForColorGradient[2]);			
			return cg;
		}
		return null;
	}
	
	/**
	 * For a red track color, min is white, mid is an even blend of white and red, and max is red
	 * itself.
	 */
	public static Color[] getSuggestedMinMidMaxColors(Color c){
		Color max = c;
		
		//Low is white, mid is blend of white and high
		Color min = Color.WHITE;
		Color mid=ColorUtil.blend(min, max, 0.5);

		return new Color[]{min, mid, max};
	}
	public DataSet getOptionalGradientModeDataSet() {
		return optionalGradientModeDataSet;
	}
	public void setOptionalGradientModeDataSet(
			DataSet optionalDataSetForGradientColoring) {
		this.optionalGradientModeDataSet = optionalDataSetForGradientColoring;
	}
	
	public DataSet getOptionalEditModeDataSet() {
		return optionalEditModeDataSet;
	}
	public void setOptionalEditModeDataSet(DataSet optionalEditModeDataSet) {		
		this.optionalEditModeDataSet = optionalEditModeDataSet;
	}
	
	
	@Override
	public int compareTo(TrackStyle that) {
		if (isSelected()!=that.isSelected()){
			// If this style is selected and that is not, Boolean.valueOf(false).compareTo(true)
			// gives -1, so selected styles sort first.
			return Boolean.valueOf(that.isSelected()).compareTo(isSelected());
		}
		// Within the same selection state, a style with a null order sorts before one that has an
		// order. TrackSettings.compareTo sorts the other way and puts null orders last.
		if (getOrder()!=null){
			if (that.getOrder()==null){
				return 1;
			}
			else return getOrder().compareTo(that.getOrder());
		}
		else{
			if (that.getOrder()!=null){
				return -1;
			}
			else{
				return 0;
			}
		}
	}
	@Override
	public boolean supportsOverlap() {
		return true;
	}
	
	@Override
	public Integer getOrder() {
		return order;
	}
	@Override
	public void setOrder(Integer order) {
		this.order=order;	
	}
	@Override
	public boolean combinesWith(Orderable orderable) {
		// Bar styles combine only with bar styles and line styles only with line styles. A bar or
		// line style compared with a non-TrackStyle reaches the check below and returns false.
		if (isTrackBarStyle()){
			if (orderable instanceof TrackStyle){
				TrackStyle ts = (TrackStyle)orderable;
				if (ts.isTrackBarStyle())return true;				
				return false;
			}
		}
		else if (isTrackLineStyle()){
			if (orderable instanceof TrackStyle){
				TrackStyle ts = (TrackStyle)orderable;
				if (ts.isTrackLineStyle())return true;				
				return false;
			}			
		}
		// GC and alignment tracks never combine. Any other format combines with a TrackStyle that
		// is not line, bar or GC, provided both are motif styles or neither is.
		if (isTrackBarStyle() || isGCTrack() ||isTrackLineStyle() ||isAlignmentTrack()){
			return false;
		}
		else if (orderable instanceof TrackStyle){
			TrackStyle ts = (TrackStyle)orderable;
			if (ts.isTrackLineStyle() || ts.isTrackBarStyle() || ts.isGCTrack())return false;			
			return ((TrackStyle)orderable).isMotifStyle()==isMotifStyle() ;
		}
		return false;
	}
	public String getName() {
		return htmlNameForOrderMenu;
	}
	public void setName(String name) {
		htmlNameForOrderMenu=name;		
	}
	public DataSet getOptionalDataSet() {
		return optionalDataSet;
	}
	public Double getPreferredTrackHeight() {
		return preferredTrackHeight;
	}
	public void setPreferredTrackHeight(Double preferredTrackHeight) {
		this.preferredTrackHeight = preferredTrackHeight;
	}
	public void setStackTrack(Integer optionalNumberOfStackRows){
		this.optionalNumberOfStackRows=optionalNumberOfStackRows; 
	}
	public PolygonMaker getPolygonMaker(){
		// The format must not be null, because switching on a null enum throws. Formats not listed
		// fall through to a DirectionalPoly, and each call builds a new PolygonMaker.
		switch(segmentFormat){
		case DirectionalRectangle: 
				return new DirectionalPoly();
		case Rectangle:
				return new RectanglePoly();
		case DirectionalAxis: 
				// DirectionalAxis uses the gene-specific polygon only when the location set is of
				// Gene type.
				if (locationSet!=null && locationSet.getLocationType()==LocationType.Gene){
					return new DirectionalPolyForGenes();
				}else{
					return new DirectionalPoly();
				}
		case Hexagon:
			return new HexagonPoly();
		}
		return new DirectionalPoly();
	}
	public synchronized AlignmentDisplayParameters getAlignmentDisplay() {
		// Loaded once, from the number of alignment names the database returns for the location
		// set. If the names are null or the query throws SQLException, the field stays null and
		// the next call tries again. The method is synchronized so two callers cannot both fetch.
		if (isAlignmentTrack() && optionalAlignmentDisplay==null){
			try {
				String[] names = DatabaseFetcher.getInstance().align_anno_GET(locationSet);
				if (names!=null){
					this.setAlignmentDisplay(new AlignmentDisplayParameters(names.length, true));
				}
			}catch (SQLException e){
				e.printStackTrace();
			}
		}
		return optionalAlignmentDisplay;
	}
	public synchronized void setAlignmentDisplay(AlignmentDisplayParameters alignmentDisplay) {
		this.optionalAlignmentDisplay = alignmentDisplay;
	}
	public LineState getOptionalLineState() {
		return optionalLineState;
	}
	public void setOptionalLineState(LineState optionalLineState) {
		// Null is mapped back to Lines, so getOptionalLineState never returns null.
		if (optionalLineState==null){
			this.optionalLineState=LineState.Lines;
		}
		else{
			this.optionalLineState=optionalLineState;
		}
	}
	public String getPreferredTrackTitle() {
		return preferredTrackTitle;
	}
	public void setPreferredTrackTitle(String preferredTrackTitle) {
		this.preferredTrackTitle = preferredTrackTitle;
	}
	
	public void setAxisState(YAxisSettings axisState) {
		this.optionalAxisState = axisState;
	}
	public YAxisSettings getOptionalAxisSettings(boolean supplyDefaultIfEmpty){
		// The default is returned only when asked for and is never stored, so the field stays
		// null.
		if (this.optionalAxisState==null && supplyDefaultIfEmpty){
			return YAxisSettings.getTrackDefault();
		}

		return optionalAxisState;
	}
	public void setOptionalAxisSettings(YAxisSettings yas){
		this.optionalAxisState=yas;
	}
	public Stroke getStroke() {
		if (optionalStrokeIfLineStyle!=null){
			return optionalStrokeIfLineStyle;
		}
		else{
			return PlotStrokeFormats.ContinuousLine.getValue();
		}
	}
	public void setStroke(Stroke stroke) {
		this.optionalStrokeIfLineStyle = stroke;
	}
	
	

}
