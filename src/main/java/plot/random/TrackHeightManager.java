/*
 * Lays out stacked tracks on a 0-to-100 vertical plot scale. recalculateTrackHeights reads each
 * track's preferred height and shrinks the heights to fit the room left after spacers, a reserved
 * strip and the axis-bound track; in fill mode it also stretches them to fill that room. It then
 * records each track's top, middle and bottom. The range getters answer from those positions by
 * track number, where 0 is the primary axis and null the zero-bound axis track, and listeners can
 * be pushed the new ranges after a recalculation.
 */
package plot.random;

import java.util.HashSet;
import java.util.Set;

import plot.settings.PlotDisplaySettings;
import plot.utilities.TrackManager;

import settings.GlobalSettings;
import settings.StaticSettings;

public class TrackHeightManager {
	private int numTracks;
	private double[] heights;
	private double[][] topMidBots;
	private double percentOfPlotRequiredForTracks;
	private double percentOfPlotRequiredForZeroBound;
	private double segmentTrackSpacer;
	private double axisTrackHeight;
	private double maxRoomForTracks=0;
	private Set<AxisVisibleRangeListener> listeners=new HashSet<AxisVisibleRangeListener>();
	private final PlotDisplaySettings settings;
	private boolean titlesAreVisibleAndAboveTracks;
	private boolean fillPlotMode;
	/**
	 * Percent of the plot kept free for the sequence and highlights: 15 normally, 0 in fill mode.
	 */
	private final double reservedForSequenceAndHighlights;
	
	
	
	public TrackHeightManager(PlotDisplaySettings plotDisplaySettings, boolean titlesAreVisibleAndAboveTracks, boolean fillPlotMode){
		this.titlesAreVisibleAndAboveTracks=titlesAreVisibleAndAboveTracks;
		this.settings=plotDisplaySettings;
		// Fill mode is derived from the settings here, and is on only when no primary Y axis
		// material is present and the global fill option is set.
		this.fillPlotMode=!plotDisplaySettings.containsAnyPrimaryYAxisMaterial(true) && GlobalSettings.getInstance().isFillTrackOnlyPlots();
		reservedForSequenceAndHighlights=this.fillPlotMode ? 0:15;
		recalculateTrackHeights(false);
	}
	
	public void recalculateTrackHeights(boolean notifyListeners){
		// The spacer must be set before the room is computed, and positions only after the heights
		// are scaled. Heights are stored by track order, so orders must run from 1 to the track
		// count or the array index fails.
		numTracks=settings.getNumberOfTracksNotCountingOverlaps();
		heights=new double[numTracks];
		topMidBots=new double[numTracks][3];
		segmentTrackSpacer=titlesAreVisibleAndAboveTracks ? GlobalSettings.getInstance().getTrackTitleSpacerHeightScale100() : GlobalSettings.getInstance().getTrackNoTitleSpacerHeightScale100();
		TrackManager manager=new TrackManager(settings.getTrackSettingsSorted(false), true);
		for (TrackManager.TrackSet trackSet: manager.getSortedTrackSet(true)){
			heights[trackSet.getOrder()-1]=trackSet.getPreferredHeight();
		}
		this.axisTrackHeight=settings.getMaxAxisBoundTrackHeight();
		maxRoomForTracks=calculateMaxRoomForTracks();
		calculateTopMidBots();
		if (notifyListeners) notifyListeners();
	}
	
	
	/**
	 * Scales the track heights down when they exceed the room available for tracks,
	 * and in fill plot mode also scales them up to fill that room.
	 * @return the room available for tracks, never negative
	 */
	private double calculateMaxRoomForTracks(){
		double roomForZeroBound=axisTrackHeight;
		double roomForSpaceBetweenTracks=getRoomForSpaceBetweenTracks();
		// Worked example: with 15 reserved, 10 for spacers and a 20-high axis track, the sum is
		// min(85, 70)=70. Tracks preferring 140 in total are scaled by 0.5, and in fill mode a
		// total of 35 is scaled by 2.
		double maxTrackSum=Math.min(
								100-reservedForSequenceAndHighlights, 
								100-roomForSpaceBetweenTracks-Math.max(reservedForSequenceAndHighlights, roomForZeroBound));
		maxTrackSum=Math.max(0, maxTrackSum);
		double roomForTracks=0;
		for (int i=0;i<numTracks;i++){
			roomForTracks+=heights[i];
		}
		if (roomForTracks>maxTrackSum || fillPlotMode && roomForTracks<maxTrackSum){
			double scalingFactor=maxTrackSum/roomForTracks;
			for (int i=0;i<numTracks;i++){
				heights[i]=heights[i]*scalingFactor;
			}
			roomForTracks=maxTrackSum;
		}
		percentOfPlotRequiredForTracks=(roomForTracks+roomForSpaceBetweenTracks)/100;
		percentOfPlotRequiredForZeroBound=roomForZeroBound/100;
		return maxTrackSum;
	}
	
	/**
	 * Room available for tracks when the given axis track height is reserved.
	 * @param axisTrackHeight height of the axis bound track
	 * @return the room available for tracks, at least 1
	 */
	public double getMaxRoomForTracks(double axisTrackHeight){
		double roomForSpaceBetweenTracks=getRoomForSpaceBetweenTracks();
		double roomForZeroBound=axisTrackHeight;
		double maxTrackSum=Math.min(
				100-reservedForSequenceAndHighlights, 
				100-roomForSpaceBetweenTracks-Math.max(reservedForSequenceAndHighlights, roomForZeroBound));
		// Unlike the stored value, this leaves state unchanged and floors at 1 rather than 0.
		return Math.max(1, maxTrackSum);
	}

	private double getRoomForSpaceBetweenTracks() {
		return (numTracks*segmentTrackSpacer)+StaticSettings.segmentBelowTracksSpacerHeight;
	}
	
	public double getMaxRoomForTracks(){
		return maxRoomForTracks;
	}
	
	
	public double getPercentOfPlotRequiredForZeroBound(){
		return percentOfPlotRequiredForZeroBound;
	}
	
	public double getPercentOfPlotRequiredForTracks(){
		return percentOfPlotRequiredForTracks;
	}
	
	public double getSmallestTrackHeight(){
		// With no tracks this returns positive infinity.
		double val=Double.POSITIVE_INFINITY;
		for (int i=0;i<heights.length;i++){
			if (val>heights[i]) val=heights[i];
		}
		return val;
	}
	
	private void calculateTopMidBots(){
		// Positions build from the bottom up: the last track sits on the fixed bottom gap, and a
		// spacer goes only between tracks. With heights {10, 20}, spacer 2 and bottom gap b, track
		// 1 spans b to b+20 and track 0 spans b+22 to b+32.
		double sumHeightsOfTrackAndAllBelow=StaticSettings.segmentBelowTracksSpacerHeight;
		for (int i=numTracks-1;i>=0;i--){
			if (i!=numTracks-1) sumHeightsOfTrackAndAllBelow+=segmentTrackSpacer;
			topMidBots[i][2]=sumHeightsOfTrackAndAllBelow;
			sumHeightsOfTrackAndAllBelow+=heights[i];
			topMidBots[i][0]=sumHeightsOfTrackAndAllBelow;
			topMidBots[i][1]=(topMidBots[i][2]+topMidBots[i][0])/2;
		}
	}

	public double getTopOfTopTrack() {
		if (topMidBots!=null && topMidBots.length>0){
			return topMidBots[0][0];
		} else {
			return Double.NaN;
		}
	}

	public double getSegmentTrackYtop(Integer segmentTrackNumber) {
		// null selects the zero-bound axis track, centred on 0; 0 selects the primary axis, which
		// reaches the plot top; other numbers are 1-based track indexes.
		if (segmentTrackNumber==null) return (axisTrackHeight/2);
		if (segmentTrackNumber==0) return 100;
		return topMidBots[segmentTrackNumber-1][0];
	}

	public double getSegmentTrackYbot(Integer segmentTrackNumber) {
		if (segmentTrackNumber==null) return 0-(axisTrackHeight/2);
		if (segmentTrackNumber==0) {
			double topOfTrack=getTopOfTopTrack();
			// The primary axis starts one spacer above the top track, capped at 100; with no
			// tracks it covers the whole plot.
			if (!Double.isNaN(topOfTrack)) return Math.min(100, topOfTrack+segmentTrackSpacer);
			return 0;
		}
		return topMidBots[segmentTrackNumber-1][2];
	}
	
	public double getSegmentTrackYmid(Integer segmentTrackNumber){
		if (segmentTrackNumber==null) return 0;
		if (segmentTrackNumber==0) return (getSegmentTrackYbot(segmentTrackNumber)+getSegmentTrackYtop(segmentTrackNumber))/2;
		return topMidBots[segmentTrackNumber-1][1];
	}

	public double getSegmentTrackSpacer() {
		return segmentTrackSpacer;
	}
	
	public void addListener(AxisVisibleRangeListener listener,boolean notifyOfCurrentStatus){
		listeners.add(listener);
		if (notifyOfCurrentStatus) notifyListener(listener);
	}
		
	private void notifyListeners(){
		for (AxisVisibleRangeListener listener:listeners){
			notifyListener(listener);
		}
	}
	
	private void notifyListener(AxisVisibleRangeListener listener){
		Integer number=listener.getTrackNumberOrZeroIfPrimaryAxis();
		// Listeners on the zero-bound axis track get no range; a message is printed instead.
		if (number==null){
			System.out.println("Zero-Bound not supported");
			return;
		}
		listener.setVisibleRangeScale100to0(this.getSegmentTrackYtop(number), this.getSegmentTrackYbot(number));
	}
}
