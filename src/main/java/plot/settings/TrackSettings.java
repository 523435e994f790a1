package plot.settings;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.interfaces.ToolTipped;
import annotations.motifs.ScorableSeq;

import data.filters.DataFilter;

import plot.track.polys.PolygonMaker;
import plot.track.worker.BackgroundTrack;

import settings.GlobalSettings;

import utilities.gui.ColorGradient;
import utilities.gui.GuiUtilityMethods;

/**
 * A class that represents the track settings for a single track in a PlotTable instance
 */
public class TrackSettings implements CommonSettings, Comparable<TrackSettings>, ToolTipped {

	private final DataFilter filter;
	private final DataSet optionalDataSet;
	private final ScorableSeq optionalSequenceMotif;
	private final TrackStyle trackStyle;
	private final LocationSet locationSet;
	/**
	 * Null until a background worker is attached through setBackgroundTrack.
	 */
	private BackgroundTrack backgroundTrack=null; 

	/**
	 * Constructor for created a GC track, which is not linked to an actual {@link ScorableSeq} object
	 */
	public TrackSettings(TrackStyle gcTrackStyle){
		// A GC track has no location set, data set or motif, so the style's format must be TrackGC
		// for the legend and tooltip to take the branches that never call getLocationSet().
		this(null, null, gcTrackStyle, null);
	}
	/**
	 * Constructor for creating a track instance that is linked to a supplied
	 * motif
	 */
	public TrackSettings(ScorableSeq motif, TrackStyle trackStyle){
		// Location set and data set stay null here. hasMotif() reads the style, not this field, so
		// a motif-style track built this way needs a non-null motif for its legend, tooltip and
		// sorting.
		this.optionalSequenceMotif=motif;
		this.locationSet = null;
		this.optionalDataSet=null;
		this.trackStyle=trackStyle;
		this.filter=null;
	}
	/**
	 * Constructor that creates a new track using a specific {@link LocationSet}, {@link DataSet}, and {@link TrackStyle}.
	 * LocationSet can be a gene, promoter, generic, or tiled location set
	 */
	public TrackSettings(LocationSet locationSet, DataSet optionalDataSet, TrackStyle trackStyle, DataFilter filter){
		this.optionalSequenceMotif=null;
		this.locationSet = locationSet;
		this.optionalDataSet=optionalDataSet;
		this.trackStyle=trackStyle;
		this.filter=filter;
	}
	@Override
	public boolean hasLocationSet() {
		return locationSet!=null;
	}
	@Override
	public LocationSet getLocationSet() {
		return locationSet;
	}
	@Override
	public boolean hasDataSet() {
		return optionalDataSet!=null;
	}
	@Override
	public DataSet getDataSet() {
		return optionalDataSet;
	}
	@Override
	public boolean isTiled(){
		// Tiled is decided by the data set's own location set, not by this track's locationSet
		// field. A track with no data set is never tiled.
		return optionalDataSet!=null && optionalDataSet.getLocationSet().getLocationType()==LocationType.Tiled;
	}
	@Override
	public boolean isBarStyle(){
		return trackStyle.getSegmentFormat()==PlotSegmentFormat.TrackBar;
	}
	public boolean isLineStyle(){
		return trackStyle.getSegmentFormat()==PlotSegmentFormat.TrackLine;
	}
	public boolean isGCStyle(){
		return trackStyle.getSegmentFormat()==PlotSegmentFormat.TrackGC;
	}
	@Override
	public boolean isFiltered(){
		return filter!=null;
	}
	@Override
	public DataFilter getFilter(){
		return filter;
	}
	@Override
	public Integer getOrder(){
		return trackStyle.getOrder();
	}
	@Override
	public Integer getOrderNeg1ForLineSettings(){
		return getOrder();
	}
	public PolygonMaker getPolygonMaker(){
		return trackStyle.getPolygonMaker();
	}
	public TrackStyle getTrackStyle(){
		return trackStyle;
	}
	public boolean hasMotif(){
		return trackStyle.isMotifStyle();
	}
	public ScorableSeq getOptionalMotif(){
		return optionalSequenceMotif;
	}
	/**
	 * Returns true if the track settings are for a Gene-based LocationSet that is axis bound
	 */
	public boolean isAxisBoundGeneTrack(){
		return locationSet!=null && locationSet.getLocationType()==LocationType.Gene&& trackStyle.isAxisBound();
	}
	/**
	 * Returns true if the track settings are for a Gene-based LocationSet that is NOT axis bound
	 */
	public boolean isNonAxisBoundGeneTrack(){
		return locationSet!=null && locationSet.getLocationType()==LocationType.Gene && !trackStyle.isAxisBound();
	}
	/**
	 * Returns true if the tracksettings include a gradient color dataset or an edit mode dataset
	 */
	public boolean isEditOrGradientMode(){
		return getTrackStyle().isEditOrGradientMode();		
	}
	/**
	 * Returns true if the tracksettings include a gradient color dataset
	 */
	public boolean isGradientMode(){
		return getTrackStyle().isGradientMode();
	}
	/**
	 * Returns true if the tracksettings include an edit mode dataset
	 */
	public boolean isEditMode(){
		return getTrackStyle().isEditMode();
	}
	/**
	 * Returns the recommended height of this track
	 */
	public double getRecommendedTrackHeight(){
		// Extra-tall formats get twice the global track height, or three times for a
		// non-axis-bound gene track. With a global height of 20 that is 40 or 60. A null format
		// keeps the base height.
		double height=GlobalSettings.getInstance().getTrackHeight();
		PlotSegmentFormat psf = trackStyle.getSegmentFormat();
		if (psf != null && psf.isExtraTall()){
			if (isNonAxisBoundGeneTrack()){
				return height*3;
			}
			else{
				return height*2;
			}
		}
		return height;
	}
	/**
	 * Returns the name of the track, preferably for use in a plot legend
	 * @param includeProject - project will be prepended to the name, if true [MyProjName] MyDataSet
	 * @param includeLocationSetIfDataSet - location set will be prepended to the name if true MyLocationSet: MyDataSet
	 */
	public String getNameForLegend(boolean includeProject, boolean includeLocationSetIfDataSet){
		//Overarching/general track
		PlotSegmentFormat seg = trackStyle.getSegmentFormat();
		// The branch is chosen by the style's segment format before any nullable field is read, so
		// motif and GC tracks never reach the location set lookup below.
		if (seg ==PlotSegmentFormat.TrackMotif){
			return "MOTIF: "+getOptionalMotif().getName();
		}
		else if (seg==PlotSegmentFormat.TrackGC){
			return "GC Content (%)";
		}
		else{
			String projectName="";
				if (includeProject && optionalDataSet!=null){
					ProjectAnno projectAnno = optionalDataSet.getProjectAnno();
					if (projectAnno!=null){				
						projectName = "["+optionalDataSet.getProjectAnno().getName()+"] ";
					}
					else{
						// A data set without a project is labelled as global.
						projectName="[GLOBAL] ";
					}
				}

			//Location-set only track
			if (!hasDataSet()){
				return getLocationSet().getName();
			}
			//Data set track
			else {
				String locationSetName=includeLocationSetIfDataSet?getLocationSet().getName():"";
				// The separator follows the location set name when present. With both flags set this
				// gives "[Proj] Genes: Reads", and with neither just "Reads".
				if (!locationSetName.isEmpty()){
					locationSetName+=": ";
				}
				return projectName+ locationSetName + getDataSet().getName(); 
			}
		}
	}
	public BackgroundTrack getBackgroundTrack() {
		return backgroundTrack;
	}
	public void setBackgroundTrack(BackgroundTrack backgroundTrack) {
		this.backgroundTrack = backgroundTrack;
	}
	@Override
	public String getToolTip(){
		StringBuffer sb = new StringBuffer();

		//Motif Style
		if (trackStyle.isMotifStyle()){
			return optionalSequenceMotif.getToolTip();
		}
		//GC content style
		else if (trackStyle.isGCTrack()){
			sb.append(GuiUtilityMethods.getHtmlHeader("GC Content (%)"));
			sb.append("<b><i>Track Top</b></i>: 100%");
			sb.append("<br><b><i>Track Bottom</b></i>: 0%");		
			return sb.toString();
		}
		//Alignment Track
		else if (trackStyle.isAlignmentTrack()){
			sb.append(GuiUtilityMethods.getHtmlHeader("Alignment Track"));
			sb.append("<b>Displayed Location Set: </b> ");
			sb.append(getLocationSet().getName());
			return sb.toString();
		}
		//Edit Mode Style
		else if (trackStyle.isEditMode()){ 
			sb.append(GuiUtilityMethods.getHtmlHeader("[EDIT MODE]"));
			sb.append("<b>BLUE: </b> True");
			sb.append("<br><b>YELLOW: </b> False");
			sb.append("<br><b>BLACK: </b> Undecided<hr>");
			if (!hasDataSet()){
				sb.append("<b>Displayed Location Set: </b> ");
				sb.append(getLocationSet().getName());
			}
			else{
				sb.append("<b>Displayed Data Set: </b>");
				sb.append(getDataSet().getName());
			}
			sb.append("<br><b><i>EDIT MODE</i> Data Set: </b>");
			sb.append(getTrackStyle().getOptionalEditModeDataSet().getName());
			return sb.toString();
		}
		//Gradient Color Style
		else if (trackStyle.isEditOrGradientMode()){ 
			sb.append(GuiUtilityMethods.getHtmlHeader("[GRADIENT MODE]"));
			ColorGradient cg = trackStyle.getOptionalEditOrColorModeGradient();
			sb.append("<b>COLOR#1 (min): </b> "+cg.getMinMin2MidMax()[0]);
			sb.append("<br><b>COLOR#2 (mid): </b>"+cg.getMinMin2MidMax()[1]);
			sb.append("<br><b>COLOR#3 (max): </b>"+cg.getMinMin2MidMax()[3]+"<hr>");
			if (!hasDataSet()){
				sb.append("<b>Displayed Location Set: </b> ");
				sb.append(getLocationSet().getName());
			}
			else{
				sb.append("<b>Displayed Data Set: </b>");
				sb.append(getDataSet().getName());
			}
			sb.append("<br><b>Gradient Data Set: </b>"+trackStyle.getOptionalGradientModeDataSet().getName());
			return sb.toString();
		}
		//LocationSet only track
		if (locationSet!=null && !hasDataSet()){
			sb.append(GuiUtilityMethods.getHtmlHeader(getLocationSet().getName()));
			sb.append("<b>Location Set Type: </b>");
			sb.append(locationSet.getLocationType().toString());
			if (!locationSet.getDescription().isEmpty()){
				sb.append("<br><b>Location Set Description: </b>");
				sb.append(GuiUtilityMethods.wrapTextWithNewLine(locationSet.getDescription(), 100, "<br>"));
			}
			sb.append("<br><b>Shape Style: </b>");
			sb.append(getTrackStyle().getSegmentFormat().toString());
			return sb.toString();
		}
		
		//Data set or tiled data set track
		else if (hasDataSet()) {
			DataSet ds = getDataSet();
			
			PlotSegmentFormat format = getTrackStyle().getSegmentFormat();
			// Bar and line tracks show their y range from the data type and leave out the shape
			// style at the end. Other formats do the reverse.
			boolean dataFormat = format ==PlotSegmentFormat.TrackBar || format==PlotSegmentFormat.TrackLine;
			if (dataFormat){
				if (format ==PlotSegmentFormat.TrackBar){
					sb.append(GuiUtilityMethods.getHtmlHeader("[BAR STYLE] "+ds.getName()));
				}
				else if (format==PlotSegmentFormat.TrackLine){
					sb.append(GuiUtilityMethods.getHtmlHeader("[LINE STYLE] "+ds.getName()));
				}
				sb.append("<b>Track Top: </b>"+ds.getDataType().getPreferredYmax());
				sb.append("<br><b>Track Bottom: </b>"+ds.getDataType().getPreferredYmin());				
				sb.append("<hr>");				
			}
			else{
				sb.append(GuiUtilityMethods.getHtmlHeader(getDataSet().getName()));				
			}
			if (isTiled()){
				sb.append("<b>Tiled Set: </b>"+ds.getName());
				sb.append("<br><b>Data Type: </b>"+ds.getDataType().getName());
				if (ds.getDescription()!=null && !ds.getDescription().isEmpty()){
					sb.append("<br><b>Tiled Set Description: </b>");
					sb.append(GuiUtilityMethods.wrapTextWithNewLine(ds.getDescription(), 100, "<br>"));
				}
			}
			else{
				sb.append("<b>Location Set: </b>"+ds.getLocationSet().getName());
				sb.append("<br><b>Data Type: </b>"+ds.getDataType().getName());
				if (ds.getDescription()!=null && !ds.getDescription().isEmpty()){
					sb.append("<br><b>Data Set Description: </b>");
					sb.append(GuiUtilityMethods.wrapTextWithNewLine(ds.getDescription(), 100, "<br>"));
				}
			}
			if (!dataFormat){
				sb.append("<br><b>Shape Style: </b>");
				sb.append(getTrackStyle().getSegmentFormat().toString());
			}
			return sb.toString();
		}
		
		
		return "No tooltip avaialable";
	}
	/**
	 * The {@link TrackSettings} with default {@link Comparable} and no additional fields will be sorted as follows:
	 * 1. Axis bound
	 * 2. Order (smaller values = higher on plot)
	 * 3. Null order
	 * 4. If the order is equal, Motif Tracks are lower and motifs are sorted by name
	 */
	@Override
	public int compareTo(TrackSettings that){
		// Axis-bound tracks come first, then ascending order, then null orders last. Two null
		// orders compare equal without looking at motifs. With equal orders, non-motif tracks
		// precede motif tracks and motifs sort by name.
		Integer thisOrder = getTrackStyle().getOrder();
		Integer thatOrder = that.getTrackStyle().getOrder();
		
		if (trackStyle.isAxisBound() && !that.trackStyle.isAxisBound()){
			return -1;
		}
		if (!trackStyle.isAxisBound() && that.trackStyle.isAxisBound()){
			return 1;
		}
		if (thisOrder==null && thatOrder!=null){
			return 1;
		}
		if (thisOrder!=null && thatOrder==null){
			return -1;
		}
		if (thisOrder==null && thatOrder==null){
			return 0;
		}
		if (thisOrder.equals(thatOrder)){
			if (hasMotif() && !that.hasMotif()){
				return 1;
			}
			if (!hasMotif() && that.hasMotif()){
				return -1;
			}
			if (hasMotif() && that.hasMotif()){
				return getOptionalMotif().getName().compareTo(that.getOptionalMotif().getName());
			}
			else{
				return 0;
			}
		}
		return thisOrder.compareTo(thatOrder);
	}
}
