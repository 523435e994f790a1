/*
 * Holds everything a plot window draws from: the sequence set, current location, line and track
 * settings, an optional gene track, optional browser settings, and y-axis hints derived from the
 * lines. The constructor stores its inputs, runs update() to derive the gene track, the id map,
 * the axis range, the sort order and the track count, and then registers for database deletion
 * events. When a dataset, location set or motif is removed, the matching handler prunes lines,
 * tracks and browser settings that refer to it, reruns update() and marks the settings modified.
 * Deleting the sequence set marks the settings invalid, notifies listeners and unhooks. A static
 * helper asks the user for a name and writes the settings to a file.
 */
package plot.settings;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.location.Location;
import annotations.motifs.ScorableSeq;

import data.filters.DataFilter;

import gui.interfaces.DatabaseDeletionListener;
import gui.interfaces.UpdateListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.EnterSettingsBox;

import io.database.DatabaseUpdater;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import plot.browser.data.big.DataBrowserSearchSettings;
import plot.state.PlotState;
import plot.utilities.TrackManager;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.SoundController;

/**
 * Contains the final display settings for the plotting window.
 */
public class PlotDisplaySettings implements DatabaseDeletionListener{

	//Fixed constants that are set on construction
	private final Map<Integer, CommonSettings> id2settings;
	/**
	 * Compared by identity in sequenceSetDeleted, so only deleting this exact instance invalidates
	 * the settings.
	 */
	private final SequenceSet sequenceSet;
	private final int defaultWidth;
	private final boolean hideUnselectedInMenu;
	/**
	 * May be null from construction; projectDeleted also sets it to null when the same project
	 * instance is deleted.
	 */
	private ProjectAnno optionalProjectFilter;
	/**
	 * Stored without copying, so the caller's list is the one that update() sorts and the deletion
	 * handlers shrink; it must be mutable.
	 */
	private final List<TrackSettings> trackSettings;
	private final List<LineSettings> lineSettings;
	/**
	 * Set by updateGeneSet; non-null only when exactly one track is an axis-bound gene track.
	 */
	private TrackSettings optionalGeneTrackSettings;
	/**
	 * Receives updated(this) from notifyListeners; unhook empties it.
	 */
	private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();
	/**
	 * Set to null when the dataset or location set it points at is deleted.
	 */
	private DataBrowserSearchSettings dataBrowserSettings = null;

	//Variable constants
	private Location currentLocation;
	private String name = "";
	private boolean logYaxis = false;
	
	//Derived on construction (need updated if lines or trackSettings list changed)
	private double preferredYtop;
	/**
	 * Together with preferredYtop, set by configureAxisSettings and recomputed on every update().
	 */
	private double preferredYbot;
	/**
	 * An empty string when there are no lines, a data type name when all lines share one type, and
	 * a generic label otherwise.
	 */
	private String suggestedYAxisName;
	/**
	 * Counts distinct order values among tracks that are not axis-bound, so tracks that overlap at
	 * one order count once.
	 */
	private int numTracks = 0;
	
	//reset or set after construction
	private boolean isValid = true;
	/**
	 * Set by the deletion handlers and never reset in this class; update() reads it to decide
	 * whether to notify.
	 */
	private boolean isModified = false;
	private PlotState plotState;
	
	//Saving information
	private String lastSettingsFile = null;

	/**
	 * The two settings lists may be empty but not null, because update() iterates both
	 * immediately.
	 */
	public PlotDisplaySettings(String name,
			SequenceSet sequenceSet,
			int defaultWidth,
			boolean hideUnselectedInMenu,
			ProjectAnno optionalProjectFilter,
			Location defaultStartLocation,
			List<TrackSettings> trackSettings,
			List<LineSettings> lineSettings,
			DataBrowserSearchSettings optionalDataBrowserSettings, 
			PlotState plotState) {
		this.name = name;
		this.currentLocation = defaultStartLocation;
		this.sequenceSet = sequenceSet;
		this.defaultWidth = defaultWidth;
		this.hideUnselectedInMenu = hideUnselectedInMenu;
		this.trackSettings = trackSettings;
		this.lineSettings = lineSettings;
		this.id2settings = new HashMap<Integer, CommonSettings>();
		this.dataBrowserSettings = optionalDataBrowserSettings;
		this.optionalProjectFilter = optionalProjectFilter;
		this.plotState = plotState;
		// Runs before registration so every derived field (gene track, ids, axis range, track
		// count) is ready before any getter or deletion callback can run.
		update();
		// Keeps this object reachable from the updater's listener list until unhook() is called.
		DatabaseUpdater.getInstance().addDeletionListener(this);
	}
	
	/**
	 * Recomputes every derived field after the lists change; the constructor and the deletion
	 * handlers that prune lines or tracks call it.
	 */
	private void update(){
		updateGeneSet();
		// Ids are assigned before sortAndCountLinesAndTracks reorders the lists, so each id
		// follows the list order as it was before this call's sort.
		updateIndex2Settings();
		configureAxisSettings();
		sortAndCountLinesAndTracks();
		// The deletion handlers set isModified only after calling update(), so this call notifies
		// only when an earlier change has already marked the settings modified.
		if (isModified) notifyListeners();
	}
	
	/**
	 * Call when the settings are discarded; after this, deletion events no longer reach this
	 * object and no listener is told of changes.
	 */
	public void unhook(){
		DatabaseUpdater.getInstance().removeDeletionListener(this);
		listeners.clear();
	}

	/**Stores all lines and tracks with an id so that they can be retrieved*/
	private void updateIndex2Settings(){
		// Cleared first so ids from tracks or lines removed by a deletion handler do not linger.
		id2settings.clear();
		// Ids start at 1, lines first and then tracks; with 2 lines and 3 tracks, the lines get 1
		// and 2 and the tracks get 3, 4 and 5.
		int index = 1;
		for (LineSettings ls: lineSettings) {
			id2settings.put(index, ls);
			index++;
		}
		for (TrackSettings ts: trackSettings) {
			id2settings.put(index, ts);
			index++;
		}
	}
	
	private void sortAndCountLinesAndTracks(){
		// Both lists use their natural Comparable order; this is the order that the getters which
		// pick "first" or "get(0)" see.
		Collections.sort(trackSettings);
		Collections.sort(lineSettings);
		
		// Collecting orders into a set removes duplicates; non-axis-bound tracks with orders 1, 1
		// and 2 give numTracks = 2.
		Set<Integer> counts = new HashSet<Integer>();
		for (TrackSettings ts: trackSettings){
			if (ts.getTrackStyle().isAxisBound() == false){
				counts.add(ts.getTrackStyle().getOrder());
			}
		}
		numTracks = counts.size();
	}

	/**Adjusts the y axis suggested settings based Line settings*/
	private void configureAxisSettings() {
		// Only lines feed the axis range; tracks do not affect the preferred y bounds.
		Set<DataType> dataTypes = new HashSet<DataType>();
		for (LineSettings set: lineSettings){
			dataTypes.add(set.getDataSet().getDataType());
		}
		
		//if no items, go default, otherwise if a single datatype is present go ahead, otherwise mess with it
		if (dataTypes.isEmpty()){
			// With no lines the range falls back to -1 to 1 and the axis has no name.
			preferredYbot = -1;
			preferredYtop = 1;
			suggestedYAxisName = "";
			return;
		}
		// The loop only reads the single element and returns on its first pass.
		if (dataTypes.size() == 1){
			for (DataType dt: dataTypes){
				suggestedYAxisName = dt.getName();
				preferredYbot = dt.getPreferredYmin();
				preferredYtop = dt.getPreferredYmax();
				return;
			}
		}
		// For mixed types the range covers all of them; types preferring 0 to 10 and -5 to 3 give
		// a bottom of -5 and a top of 10.
		Double minY = null;
		Double maxY = null;
		
		for (DataType dt: dataTypes){
			if (minY == null || minY > dt.getPreferredYmin()) minY = dt.getPreferredYmin();
			if (maxY == null || maxY < dt.getPreferredYmax()) maxY = dt.getPreferredYmax();
		}
		suggestedYAxisName = "Value [varied units]";
		preferredYtop = maxY; 
		preferredYbot = minY;
	}


	private void updateGeneSet() {
		// Collects tracks that are axis-bound gene tracks; a single one becomes the optional gene
		// track.
		List<TrackSettings> geneTracks = new ArrayList<TrackSettings>();
		for (TrackSettings ts: trackSettings){
			if (ts.isAxisBoundGeneTrack()) geneTracks.add(ts);
		}
		
		//options are no new genes, single new gene, or multiple new genes
		if (geneTracks.isEmpty()) optionalGeneTrackSettings = null;
		
		else if (geneTracks.size() == 1) optionalGeneTrackSettings = geneTracks.get(0);
		
		//This should never happen
		else if (geneTracks.size() > 1){
			System.out.println("Should never happen... is enforced by UserSettingsMenu");
			optionalGeneTrackSettings = null;
		}
		
		else optionalGeneTrackSettings = null;
	}
	
	/**
	 * Tracks and lines without a location set are skipped; the set removes duplicates shared
	 * across lines and tracks.
	 */
	public Set<LocationSet> getLocationSetsUsedByLinesAndTracks(){
		Set<LocationSet> lsSet = new HashSet<LocationSet>();
		for (TrackSettings ts: trackSettings){
			if (ts.getLocationSet() != null) lsSet.add(ts.getLocationSet());
		}
		for (LineSettings ls: lineSettings){
			if (ls.getLocationSet() != null) lsSet.add(ls.getLocationSet());
		}
		return lsSet;
	}
	
	public int getDefaultWidth() {
		return defaultWidth;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	public void setCurrentLocation(Location loc){
		currentLocation = loc;
	}

	public DataBrowserSearchSettings getDataBrowserSettings() {
		return dataBrowserSettings;
	}
	
	public void setDataBrowserSettings(DataBrowserSearchSettings set){
		dataBrowserSettings = set;
		
	}

	public TrackSettings getOptionalGeneTrack() {
		return optionalGeneTrackSettings;
	}
	
	/**Returns the gene location set tracks drawn with a directional axis segment format*/
	public List<TrackSettings> getGeneTrackSettingsWithDirectionalAxis(){
		List<TrackSettings> hits = new ArrayList<TrackSettings>();
		for (TrackSettings ts: trackSettings){
			if (ts.getLocationSet() == null) continue;
			if (ts.getLocationSet().getLocationType() != LocationType.Gene) continue;
			if (ts.getTrackStyle().getSegmentFormat() != PlotSegmentFormat.DirectionalAxis) continue;
			hits.add(ts);
		}
		return hits;
	}

	public SequenceSet getSequenceSet() {
		return sequenceSet;
	}

	/**
	 * Returns a copy, so callers can change the returned list without touching the stored, sorted
	 * one.
	 */
	public List<LineSettings> getLineSettings() {
		return new ArrayList<LineSettings>(lineSettings);
	}
	
	/**Returns the line settings excluding all of the tiled sets.*/
	public List<LineSettings> getLineSettingsExcludeTiledSets(){
		List<LineSettings> list = new ArrayList<LineSettings>();
		for (LineSettings ls: lineSettings){
			if (ls.isTiled() == false) list.add(ls);
		}
		return list;
	}
	
	public List<LineSettings> getLineSettingsTiledSetsOnly(){
		List<LineSettings> list = new ArrayList<LineSettings>();
		for (LineSettings ls: lineSettings){
			if (ls.isTiled()) list.add(ls);
		}
		return list;
	}

	/**Returns the tracks in their natural sort order*/
	public List<TrackSettings> getTrackSettingsSorted(boolean includeAxisBound){
		// Builds a new list, so sorting here never reorders the stored list; passing false drops
		// axis-bound tracks.
		List<TrackSettings> list = new ArrayList<TrackSettings>();
		for (TrackSettings ts: trackSettings){
			if (includeAxisBound == false && ts.getTrackStyle().isAxisBound()) continue;
			list.add(ts);
		}
		Collections.sort(list);
		return list;
	}

	public List<DataSet> getEditModeDataSets(){
		List<DataSet> datasets = new ArrayList<DataSet>();
		for (TrackSettings ts: trackSettings) {
			if (ts.isEditMode()) datasets.add(ts.getTrackStyle().getOptionalEditModeDataSet());
		}
		return datasets;
	}
	
	/** Returns the tracks drawn in a motif style */
	public List<TrackSettings> getMotifTrackSettings() {
		List<TrackSettings> tracks = new ArrayList<TrackSettings>();
		for (TrackSettings ts: trackSettings){
			if (ts.getTrackStyle().isMotifStyle()) tracks.add(ts);
		}
		return tracks;
	}

	public double getPreferredYbot() {
		return preferredYbot;
	}

	public double getPreferredYtop() {
		return preferredYtop;
	}

	/**Returns this or null if this doesn't exist*/
	public YAxisSettings getCurrentPrimaryYAxisSettingsOrNullIfNone() {
		// The primary axis belongs to the first line in sorted order; other lines are not
		// consulted.
		if (lineSettings.isEmpty()) return null;
		return lineSettings.get(0).getLineStyle().getAxisSettings();
	}

	public YAxisSettings getYAxisSettingsForTrackOrNullIfNone(int order){
		// Orders below 1 never match; otherwise the first track with that order and non-null axis
		// settings supplies the result.
		if (order < 1) return null;
		for (TrackSettings ts: trackSettings){
			// getOrder returns an Integer; tracks without an order are skipped before the
			// comparison, which would otherwise unbox null and throw.
			if (ts.getTrackStyle().getOrder() == null) continue;
			if (ts.getTrackStyle().getOrder() == order){
				if (ts.getTrackStyle().getOptionalAxisSettings(false) != null) return ts.getTrackStyle().getOptionalAxisSettings(false);
			}
		}
		return null;
	}
	
	public Set<YAxisSettings> getYAxisSettingsForTracks(){
		// Tracks sharing one axis settings object add it once, since the set removes duplicates.
		Set<YAxisSettings> yasSet = new HashSet<YAxisSettings>();
		for (TrackSettings ts: trackSettings){
			if (ts.getTrackStyle().getOrder() == null) continue;
			if (ts.getTrackStyle().getOptionalAxisSettings(false) != null) yasSet.add(ts.getTrackStyle().getOptionalAxisSettings(false));
		}
		return yasSet;
	}

	public String getSuggestedYAxisName() {
		return suggestedYAxisName;
	}

	public TrackSettings getGCTrackSettingsIfExists(){
		// Returns the first GC track in sorted order; containsGCTrack uses the same test but
		// answers only yes or no.
		for (TrackSettings ts: trackSettings){
			if (ts.getTrackStyle().getSegmentFormat() == null) continue;
			if (ts.getTrackStyle().getSegmentFormat() == PlotSegmentFormat.TrackGC) return ts;
		}
		return null;
	}

	public boolean containsGCTrack() {
		for (TrackSettings ts: trackSettings){
			if (ts.getTrackStyle().getSegmentFormat() == null) continue;
			if (ts.getTrackStyle().getSegmentFormat() == PlotSegmentFormat.TrackGC) return true;
		}
		return false;
	}

	public boolean containsAxisBoundTracks() {
		for (TrackSettings ts: trackSettings){
			// Only axis-bound gene tracks count here, not other axis-bound tracks.
			if (ts.isAxisBoundGeneTrack()) return true;
		}
		return false;
	}
	
	public List<TrackSettings> getAxisBoundTracks() {
		List<TrackSettings> abt = new ArrayList<TrackSettings>();
		for (TrackSettings ts: trackSettings){
			if (ts.isAxisBoundGeneTrack()) abt.add(ts);
		}
		return abt;
	}
	
	/**The largest axis bound track height, capped at StaticSettings.maxAxisTrackHeight*/
	public double getMaxAxisBoundTrackHeight(){
		// Starts at 0, so with no axis-bound tracks the result is 0; heights 40 and 70 give 70
		// unless the cap is lower.
		double height = 0;
		for (TrackSettings ts: trackSettings){
			if (ts.getTrackStyle().isAxisBound()) height = Math.max(ts.getTrackStyle().getPreferredTrackHeight(), height);
		}
		return Math.min(StaticSettings.maxAxisTrackHeight, height);
	}

	/**Returns the primary if exists otherwise creates a new one that is not set external for plot area apportioning*/
	public YAxisSettings getYAxisSettings() {
		if (lineSettings.isEmpty() == false){
			return lineSettings.get(0).getLineStyle().getAxisSettings();
		}
		else {
			// The fallback axis is made hidden externally so it takes no room when the plot area
			// is divided.
			YAxisSettings yas = YAxisSettings.getPrimaryAxisDefault();
			yas.setAxisExternalVisible(false);
			return yas;
		}
	}
	
	/**Does the display settings contain any data line or axis bound track to warrant the use of a primary y axis?*/
	public boolean containsAnyPrimaryYAxisMaterial(boolean countAxisBoundGeneTracks){
		// Any line needs the primary axis; otherwise an axis-bound track does, and a gene track
		// counts only when the flag is true.
		if (lineSettings.isEmpty() == false) return true;
		for (TrackSettings ts: trackSettings){
			if (ts.getTrackStyle().isAxisBound() == false) continue;
			if (ts.isAxisBoundGeneTrack() == false || countAxisBoundGeneTracks) return true;
		}
		return false;
	}

	/**Does the display settings contain any line, bar, tiled or GC tracks not axis bound?*/
	public boolean containsAnyTrackAxisLinesOrBars(){
		for (TrackSettings ts: trackSettings){
			// Axis-bound tracks are left out; only tracks drawn on their own axis count.
			if (ts.getTrackStyle().isAxisBound()) continue;
			if (ts.isBarStyle() || ts.isTiled() || ts.isLineStyle() || ts.isGCStyle()) return true;
		}
		return false;
	}
	
	public boolean containsMotifsToPlot(){
		for (TrackSettings ts: trackSettings){
			if (ts.getTrackStyle().getSegmentFormat() == null) continue;
			if (ts.getTrackStyle().getSegmentFormat() == PlotSegmentFormat.TrackMotif) return true;
		}
		return false;
	}

	public int getNumberOfTracksNotCountingOverlaps(){
		return numTracks;
	}

	/**Returns the line or track settings for a given id as assigned by updateIndex2Settings or null if this doesn't exist**/
	public CommonSettings getSettingsById(int id) {
		// Ids outside 1 to the current line plus track count give null.
		if (id2settings.containsKey(id)) return id2settings.get(id);
		return null;
	}

	/**Returns the id for a settings or null if this doesn't exist**/
	public Integer getIdForSettings(CommonSettings settings) {
		// Linear scan using identity, so an equal but distinct settings object is not found.
		for (Map.Entry<Integer, CommonSettings> e: id2settings.entrySet()){
			if (e.getValue() == settings) return e.getKey();
		}
		return null;
	}

	/**Looks at trackSettings and lineSettings*/
	public boolean isAllSameProject() {
		// Tracks without a dataset are ignored; lines always contribute, since each line's dataset
		// is read directly.
		Set<ProjectAnno> set = new HashSet<ProjectAnno>();
		for (TrackSettings ts: trackSettings){
			if (ts.hasDataSet()) set.add(ts.getDataSet().getProjectAnno());
		}
		// Stops early once tracks alone span two projects; the second check adds the lines'
		// projects.
		if (set.size() >1) return false;
		for (LineSettings ls: lineSettings){
			set.add(ls.getDataSet().getProjectAnno());
		}
		if (set.size() >1) return false;
		return true;
	}
	
	public List<ScorableSeq> getMotifs(){
		ArrayList<ScorableSeq> motifs = new ArrayList<ScorableSeq>();
		for (TrackSettings ts: trackSettings){
			if (ts.hasMotif()) motifs.add(ts.getOptionalMotif());
		}
		return motifs;
	}

	public TrackStyle getTrackStyleForMotifName(String motifName) {
		for (TrackSettings ts: trackSettings){
			if (ts.hasMotif() == false) continue;
			// The first motif track in sorted order whose motif name equals the argument wins.
			if (ts.getOptionalMotif().getName().equals(motifName)) return ts.getTrackStyle();
		}
		return null;
	}

	public TrackStyle getTrackStyleForLocationSet(LocationSet locationSet) {
		for (TrackSettings ts: trackSettings){
			// Only tracks without a dataset, which are keyed by location set, are matched, and by
			// identity.
			if (ts.hasDataSet()) continue;
			if (ts.getLocationSet() == locationSet) return ts.getTrackStyle();
		}
		return null;
	}
	
	public LineStyle getLineStyleForDataSet(DataSet dataSet){
		for (LineSettings ls: lineSettings) {
			// Compared by identity; the first line in sorted order using this dataset supplies the
			// style.
			if (ls.getDataSet() == dataSet) return ls.getLineStyle();
		}
		return null;
	}
	
	public TrackStyle getTrackStyleForDataSet(DataSet dataSet){
		for (TrackSettings ts: trackSettings){
			if (ts.hasDataSet() == false) continue;
			if (ts.getDataSet() == dataSet) return ts.getTrackStyle();
		}
		return null;
	}
	
	public ProjectAnno getOptionalProjectFilter() {
		return optionalProjectFilter;
	}
	
	public Map<DataSet, DataFilter> getDataSet2filter(){
		Map<DataSet, DataFilter> ds2filter = new HashMap<DataSet, DataFilter>();
		// Lines are added first, so a track filtering the same dataset replaces the line's filter
		// in the map.
		for (LineSettings ls: lineSettings){
			if (ls.isFiltered()) ds2filter.put(ls.getDataSet(), ls.getFilter());
		}
		for (TrackSettings ts: trackSettings){
			if (ts.isFiltered() && ts.hasDataSet()) ds2filter.put(ts.getDataSet(), ts.getFilter());
		}
		return ds2filter;
	}
	
	public Map<LocationSet, DataFilter> getLocationSet2filter(){
		Map<LocationSet, DataFilter> ls2filter = new HashMap<LocationSet, DataFilter>();
		for (TrackSettings ts: trackSettings){
			// Tracks without a dataset are keyed by their location set instead.
			if (ts.isFiltered() && ts.hasDataSet() == false) ls2filter.put(ts.getLocationSet(), ts.getFilter());
		}
		return ls2filter;
	}

	public boolean isHideUnselectedInMenu() {
		return hideUnselectedInMenu;
	}

	public boolean isLogYaxis() {
		return logYaxis;
	}

	public void setLogYaxis(boolean logYaxis) {
		this.logYaxis = logYaxis;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isStillValid() {
		return isValid;
	}
	
	public boolean isModified() {
		return isModified;
	}
	
	public void writeTrackInfoToSysout() {
		for (TrackSettings ts: trackSettings) {
			System.out.println("TRACK: " + ts.getNameForLegend(true, true));
			System.out.println("\tORDER: " + ts.getTrackStyle().getOrder());
			System.out.println("\tAXIS? " + ts.getTrackStyle().isAxisBound());
			if (ts.hasMotif()) {
				System.out.println("\tCUTOFF: " + ts.getOptionalMotif().getSuggestedCutoff());
			}
		}
	}


	public void addListener(UpdateListener listener){
		listeners.add(listener);
	}
	
	public void removeListener(UpdateListener listener){
		listeners.remove(listener);
	}
	
	@Override
	public void sequenceDeleted(Sequence sequence) {
	}

	@Override
	public void dataTypeDeleted(DataType dataType) {
	}

	@Override
	public void projectDeleted(ProjectAnno project) {
		// Only clears the filter and marks modified; no update() or listener call follows.
		if (optionalProjectFilter == project){
			optionalProjectFilter = null;
			isModified = true;
		}
	}

	@Override
	public void dataSetDeleted(DataSet dataSet) {
		// Tracks whether anything was removed, so update() runs only when needed.
		boolean modified = false;
		
		if (dataBrowserSettings != null){
			if (dataBrowserSettings.getOptionalDataSet() == dataSet){
				dataBrowserSettings = null; 
				modified = true;
			}
		}
		
		// Removal goes through the iterator so the list can shrink while it is being traversed.
		Iterator<TrackSettings> trackIt = trackSettings.iterator();
		while (trackIt.hasNext()){
			TrackSettings set = trackIt.next();
			// A track goes when it draws the deleted dataset or when its filter refers to it.
			if (set.getDataSet() != null && set.getDataSet() == dataSet) {
				trackIt.remove();
				modified = true;
			}
			else if (set.isFiltered() && set.getFilter().containsReferenceToDataSet(dataSet)) {
				trackIt.remove();
				modified = true;
			}
		}
		
		Iterator<LineSettings> lineIt = lineSettings.iterator();
		while (lineIt.hasNext()){
			LineSettings set = lineIt.next();
			// Lines are matched by identity on their dataset, and also removed when their filter
			// refers to it.
			if (set.getDataSet() == dataSet) {
				lineIt.remove();
				modified = true;
			}
			else if (set.isFiltered() && set.getFilter().containsReferenceToDataSet(dataSet)) {
				lineIt.remove();
				modified = true;
			}
		}
		// Rebuilds ids, axis range, gene track and count from the pruned lists before the change
		// is flagged.
		if (modified) {
			update();
			isModified = true;
		}
	}

	@Override
	public void locationSetDeleted(LocationSet locationSet) {
		boolean modified = false;
		
		if (dataBrowserSettings != null){
			// Browser settings pointing at the deleted location set are dropped as a whole.
			if (dataBrowserSettings.getLocationSet() == locationSet){
				dataBrowserSettings = null; 
				modified = true;
			}
		}
		Iterator<TrackSettings> trackIt = trackSettings.iterator();
		while (trackIt.hasNext()){
			TrackSettings set = trackIt.next();
			// Tracks and lines are removed both when they show the location set and when their
			// filter uses it.
			if (set.getLocationSet() == locationSet) {
				trackIt.remove();
				modified = true;
			}
			else if (set.isFiltered() && set.getFilter().getLocationSet() == locationSet) {
				trackIt.remove();
				modified = true;
			}
		}
		
		Iterator<LineSettings> lineIt = lineSettings.iterator();
		while (lineIt.hasNext()){
			LineSettings set = lineIt.next();
			if (set.getLocationSet() == locationSet) {
				lineIt.remove();
				modified = true;
			}
			else if (set.isFiltered() && set.getFilter().getLocationSet() == locationSet) {
				lineIt.remove();
				modified = true;
			}
		}
		if (modified) {
			update();
			isModified = true;
		}
	}

	@Override
	public void tiledDeleted(TiledSet tiledAnno) {
	}
	
	public void notifyListeners(){
		for (UpdateListener u: listeners) u.updated(this);
	}

	@Override
	public void sequenceSetDeleted(SequenceSet seqSet) {
		// Listeners are notified before unhook() clears them, otherwise they would never learn the
		// settings became invalid.
		if (sequenceSet == seqSet){
			isValid = false;
			notifyListeners();
			isModified = true;
			unhook();
		}
	}

	@Override
	public void motifDeleted(ScorableSeq motif) {
		boolean modified = false;
		// Motifs are matched by their annotation's unique id rather than by object identity.
		int UNIQUE_ID = motif.getOptionalAnnotation().getUNIQUE_ID();
		Iterator<TrackSettings> trackIt = trackSettings.iterator();
		while (trackIt.hasNext()){
			TrackSettings set = trackIt.next();
			// Non-motif tracks are skipped before their motif is read.
			if (set.getTrackStyle().isMotifStyle() == false) continue;
			if (set.getOptionalMotif().getOptionalAnnotation().getUNIQUE_ID() == UNIQUE_ID) {
				trackIt.remove();
				modified = true;
			}
		}
		if (modified) {
			update();
			isModified = true;
		}
	}

	public PlotState getPlotState() {
		return plotState;
	}

	public void setPlotState(PlotState plotState) {
		this.plotState = plotState;
	}

	/**
	 * Makes all lines share one y-axis settings object; call before drawing so the lines use a
	 * single axis.
	 */
	public void finalizeYAxisSettings() {
		//finalize the track YAxis settings 
		if (trackSettings.isEmpty() == false) {
			// Track axis settings are finalized separately by a TrackManager built over the track
			// list.
			TrackManager tm = new TrackManager(trackSettings, true);
			tm.finalizeYAxisSettings();
		}
		
		//are all of the line minMax values the same?
		if (lineSettings.size() < 2) return;
		YAxisSettings yas;
		boolean same = true;
		// Compares neighbours only; lines A, B, C are treated as alike when A matches B and B
		// matches C.
		for (int i=1; i< lineSettings.size(); i++) {
			if (lineSettings.get(i-1).getLineStyle().getAxisSettings().sameMinMax(lineSettings.get(i).getLineStyle().getAxisSettings()) == false) {
				same = false;
				break;
			}
		}
		//yes, all the same, just use the existing first axis
		if (same) yas = lineSettings.get(0).getLineStyle().getAxisSettings();
			
		//no, they aren't all the same! Make a new YAxisSetting and apply it to all
		else yas = YAxisSettings.getPrimaryAxisDefault();
		
		// After this loop every line refers to the same object, so changing one line's axis
		// changes all of them.
		for (LineSettings ls: lineSettings) {
			ls.getLineStyle().setYAxisSettings(yas);
		}
	}

	public String getLastSettingsFile() {
		return lastSettingsFile;
	}

	public void setLastSettingsFile(String lastSettingsFile) {
		this.lastSettingsFile = lastSettingsFile;
	}

	/**Returns the name of the settings file if save works, otherwise null*/
	public static String openSaveSettingsWindow(Component c, PlotDisplaySettings settings, String currentlySelected){
		//Anything to write?
		if (settings == null) return null;
		//What to write to?
		List<String> settingsList = GlobalSettings.getInstance().getSettingsNames();
		EnterSettingsBox entryBox = new EnterSettingsBox(settingsList.toArray(new String[settingsList.size()]), currentlySelected);
		Dimension d;
		//that is a large list of names, may be off screen!
		if (settingsList.isEmpty()) d= new Dimension(250, 80);
		else d= new Dimension(250, 300);
		// Modal, so the code below runs only after the box closes.
		GUIController.getInstance().launchInModalFrame(entryBox, d, "Enter Settings Name");
		if (entryBox.entrySubmitted() == false) {
			return null;
		}
		
		//check name
		String settingsFileName = entryBox.getEnteredText();
		// The file is resolved before the empty-name check, but it is used only when the name is
		// not empty.
		File newFile = PlotSettingsIO.getFileFromFileName(settingsFileName);
		if (settingsFileName.isEmpty()){ 
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage("No name entered");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog =  optionPane.createDialog(c, "");
			dialog.setVisible(true);
			return null;
		}
		if (newFile.exists()){
			Object[] options = {"Overwrite","Cancel"};
			int n = JOptionPane.showOptionDialog(c,
				"A settings file with this name already exists.  Overwrite?",
				"OVERWRITE SETTTINGS FILE",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,     //do not use a custom Icon
				options,  //the titles of buttons
				options[1]); //default button title
				// Only index 0, "Overwrite", writes; "Cancel" or closing the dialog aborts.
				if (n != 0) return null;
		}

				
		//Save it!
		try {
			// Other registrations follow the write, so a failed write leaves the global settings
			// and the last file name unchanged.
			PlotSettingsIO.getInstance().writeSettingsToFile(settings, newFile);
			GlobalSettings.getInstance().addNewSettingsFile(newFile, settings);
			SoundController.getInstance().playClick1();
			BottomDisplay.getInstance().setText("Saved settings file: "+settingsFileName, 3000);
			GlobalSettings.getInstance().setLastDisplaySettings(settings);
			GlobalSettings.getInstance().setLastSavedOrLoadedSettingsFile(newFile);
			settings.setLastSettingsFile(settingsFileName);
			return settingsFileName;
		} catch (Exception e){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage("Failed to write settings (most likely cause is invalid character in file name)\n");
			SoundController.getInstance().playError();
			optionPane.setMessageType(JOptionPane.ERROR_MESSAGE);
			JDialog dialog =  optionPane.createDialog(c, "Error");
			dialog.setVisible(true);
			Logger.getLogger("log").log(Level.SEVERE,"Settings save error", e);
			return null;
		}
	}


	
	
}
