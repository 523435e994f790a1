package gui.newplot.tables;

import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;

import data.filters.DataFilter;

import gui.interfaces.UpdateListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.filters.BetterDataFilterChooser;
import gui.newplot.choosers.AlignmentTrackStyleChooser;
import gui.newplot.choosers.TrackStyleChooser;
import gui.newplot.tables.ordering.OrderTracker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.math.util.MathUtils;

import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.ColorGradient;
import utilities.gui.ColorPool;
import utilities.gui.GuiUtilityMethods;

/**
 * The model for the table that shows the possible data sets and their settings for plotting.
 *
 */
public class LocationSetSettingsTableModel extends AbstractTableModel implements FilterLauncher{

/**Names of the columns of this table model*/
	private String[] columnNames = { "", "Track Axis Element", "Project", "Location Set", "Location Type","Filters"};
	/**
	 * Indices into locationSets that are not shown. rowRemap maps each visible row to its index
	 * there and must be rebuilt whenever hiddenRows changes.
	 */
	private final List<Integer> hiddenRows;
	private final Map<Integer, Integer> rowRemap;

	//data associated with each row
	private final LocationSet[] locationSets;
	private final TrackStyle[] trackStyles;
	private final DataFilter[] filters;

	//track to manage the update of other windows that can be opened.
	private OrderTracker trackOrderTracker;

	//variables for filtering the visible table elements...
	//for initial display these must be set correctly!
	private boolean hideUnselected = false;
	private SequenceSet showSeqSet;
	private ProjectAnno showProject = null; //null means show all

	//variable for keeping track of row of last clicked in the filter column;
	private int lastClickedFilterRow=-1;

	/**
	 * Creates the model.
	 * @param locationSets all the location sets.
	 * @param filters the filters associate with the location sets. Use null if none.
	 * @param colorPool the color pool to draw colors from here.
	 * @param initSettings the initial settings to show from previous plot settings, or null.
	 */
	public LocationSetSettingsTableModel (LocationSet[] locationSets, DataFilter[] filters, ColorPool colorPool, PlotDisplaySettings initSettings){
		hiddenRows = new ArrayList<Integer>();
		rowRemap = new HashMap<Integer, Integer>();

		//use initSettings to use last filters.
		if (initSettings != null){
			hideUnselected = initSettings.isHideUnselectedInMenu();
			showSeqSet = initSettings.getSequenceSet();
		} else {
			// With no location sets a placeholder sequence set is used. It matches no row, since
			// sequence sets are compared by identity.
			if (locationSets.length > 0) showSeqSet = locationSets[0].getSequenceSet();
			else showSeqSet = new SequenceSet(Species.OTHER, "NA", "");
		}

		int numRows = locationSets.length;
		this.locationSets = locationSets;
		this.trackStyles = new TrackStyle[numRows];
		this.filters = filters;

		for (int i =0; i< numRows; i++){
			//if supposed to use last settings
			if (initSettings != null && initSettings.getTrackStyleForLocationSet(locationSets[i]) != null){
				TrackStyle ts = initSettings.getTrackStyleForLocationSet(locationSets[i]);

				//use the current color pool...needed for unique colors/gradients
				trackStyles[i] = new TrackStyle (locationSets[i], null, ts.getSegmentFormat(), ts.isAxisBound(), ts.isSelected(), colorPool );
				trackStyles[i].setOrder(ts.getOrder());
				trackStyles[i].setPreferredTrackTitle(ts.getPreferredTrackTitle());
				if (ts.isGradientMode()) {
					trackStyles[i].setOptionalGradientModeDataSet(ts.getOptionalGradientModeDataSet());
					trackStyles[i].setMinMidMax( ts.getMinMidMax());
					if (ts.isGradientMode()){
						ColorGradient cg = ts.getOptionalEditOrColorModeGradient();
						trackStyles[i].setColorsForColorGradient(cg.getMinColor(), cg.getMidColor(), cg.getMaxColor());
					}
				}
				//EditMode DataSet
				if (ts.isEditMode()) trackStyles[i].setOptionalEditModeDataSet(ts.getOptionalEditModeDataSet());
				if (ts.getPreferredTrackHeight() != null) trackStyles[i].setPreferredTrackHeight( ts.getPreferredTrackHeight());
				if (ts.isSelected())  trackStyles[i].setName(getStyleName(i));
				if (ts.getAlignmentDisplay() != null) trackStyles[i].setAlignmentDisplay(ts.getAlignmentDisplay().getCopy());
				trackStyles[i].setStackTrack(ts.getStackHeight());
				
				trackStyles[i].setColor(ts.getColor());
				
				//claim the color in this pool
				colorPool.claimColor(ts.getColor());
			}
			//or create a new track style and potentially customize it
			else {
				//set genes to DirectionalAxis, alignments to TrackAlign, others are DirectionalRectangles
				PlotSegmentFormat format;
				boolean isGeneSet = locationSets[i].getLocationType() == LocationType.Gene;
				boolean isTrackAlign = locationSets[i].getLocationType() == LocationType.AlignmentBlock;
				if (isGeneSet) format = PlotSegmentFormat.DirectionalAxis;
				else if (isTrackAlign) format = PlotSegmentFormat.TrackAlign;
				else format = PlotSegmentFormat.DirectionalRectangle;
				// New styles start unselected and not axis bound.
				trackStyles[i] = new TrackStyle (locationSets[i], null, format, false, false, colorPool);

				//pre-select the preferred gene set
				if (
						//not a using prev config
						(initSettings == null || initSettings.getSequenceSet() != locationSets[i].getSequenceSet()) &&
						//is a gene track
						isGeneSet &&
						//is a preferred gene
						locationSets[i] == GlobalSettings.getInstance().getPreferredGeneSet(locationSets[i].getSequenceSet()) &&
						GlobalSettings.getInstance().isLeaveGeneSetSelectedWhenClearingNewPlotSettings()
					)
				{
					// Only the preferred gene set is preselected, and only when its sequence set
					// is not being restored from the previous settings.
					trackStyles[i].setSelected(true);
					trackStyles[i].setColor(new Color(255,255,0,100));
				}
			}
			Double height = trackStyles[i].getPreferredTrackHeight();
			PlotSegmentFormat psf = trackStyles[i].getSegmentFormat();

			// Worked example: with a default height of 20, a gene axis gets 32 (20 × 1.6,
			// rounded), an alignment gets 100 and an extra-tall format gets 40. Any other style
			// keeps its null height.
			if (height == null){
				Double defaultHeight = GlobalSettings.getInstance().getTrackHeight();
				if (locationSets[i].getLocationType() == LocationType.Gene && psf == PlotSegmentFormat.DirectionalAxis) trackStyles[i].setPreferredTrackHeight(MathUtils.round(defaultHeight * 1.6, 0));
				else if (locationSets[i].getLocationType() == LocationType.AlignmentBlock)  trackStyles[i].setPreferredTrackHeight(defaultHeight * 5);
				else if (psf.isExtraTall()) trackStyles[i].setPreferredTrackHeight(defaultHeight * 2);
				else trackStyles[i].setPreferredTrackHeight(height);
			}
		}
		// hiddenRows is still empty here, so every row maps to itself until one of the show/hide
		// methods runs.
		updateRowRemap();

		//keep the order tracker and the table in sync with track style changes
		addUpdateListeners();
	}

	/**Returns the number of columns.*/
	public int getColumnCount() {
		return columnNames.length;
	}
	/**Returns the number of rows.*/
	public int getRowCount() {
		return locationSets.length - this.hiddenRows.size();
	}
	public String getColumnName(int col) {
		return columnNames[col];
	}
	/**Returns the class for the specified cell*/
	public Class getColumnClass(int c) {
		if (this.getRowCount() ==0) return String.class;
		// Renderers are picked by this class, so row 0 decides for the whole column. An empty
		// table reports String.
		return getValueAt(0, c).getClass();
	}
	/**
	 * Returns a specific Object for each cell in the JTable.
	 */
	public Object getValueAt(int row, int col) {
		//convert row to a real index
		row = adjustRow(row);

		// From here on, row is an index into the arrays.
		switch (col){
		case 0: //check box
			return trackStyles[row].isSelected();
		case 1: //track style
			return trackStyles[row];
		case 2: //project
			// Global location sets show the global project of the currently shown sequence set.
			if (locationSets[row].isGlobal()) return ProjectAnno.getGlobal(showSeqSet);
			return locationSets[row].getProjectAnno();
		case 3: //location set
			return locationSets[row];
		case 4: //location type
			return locationSets[row].getLocationType();
		case 5: //filters
			// The filter column has three states: a filter is set, there is no data set to filter,
			// or no filter has been set yet.
			if (filters[row] != null) return FilterButtonColumn.HAS_FILTERS;
			if (AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(locationSets[row], true).isEmpty()) return FilterButtonColumn.CANNOT_HAVE_FILTERS;
			return FilterButtonColumn.HAS_NO_FILTERS;
		default:
			return null;
		}
	}
	/**Sets the value of a cell, required for I/O to be put here.*/
	public void setValueAt(Object value, int row, int col) {
		// No value is stored. All editing happens in isCellEditable and the choosers it opens.
		fireTableCellUpdated(row, col);
	}

	/**Called when someone clicks on a particular cell, it checks if that cell is permited to be editable
	 * and it launches required GUIs*/
	public boolean isCellEditable(int row, int col) {
		//convert row to a real index
		int adjRow = adjustRow(row);

		// JTable asks this when a cell is clicked, so the click itself toggles the check box or
		// opens a chooser. Returning false keeps JTable from starting an editor. Events are fired
		// with the visible row.
		if (col == 0) {
			trackStyles[adjRow].setSelected( !trackStyles[adjRow].isSelected());
			// Deselecting can hide the row, so the remap is rebuilt. Selecting never hides one.
			if (hideUnselected && trackStyles[adjRow].isSelected() == false) this.updateHiddenRows();
			else this.fireTableRowsUpdated(row, row);
		}
		else if (col == 1){
			// Opening the style chooser also selects the track.
			if (trackStyles[adjRow].isSelected() == false) {
				trackStyles[adjRow].setSelected(true);
				this.fireTableRowsUpdated(row, row);
			}
			if (this.trackStyles[adjRow].getSegmentFormat() == PlotSegmentFormat.TrackAlign){
				AlignmentTrackStyleChooser chooser = new AlignmentTrackStyleChooser(trackStyles[adjRow]);
				GUIController.getInstance().launchInModalFrame(chooser, new Dimension(450, 600), "Choose Alignment Properties");
			}
			else{
				TrackStyleChooser chooser = new TrackStyleChooser(trackStyles[adjRow]);
				GUIController.getInstance().launchInModalFrame(chooser, new Dimension(450, 600), "Choose Track Properties");
			}
			this.fireTableRowsUpdated(row, row);
		}
		else if (col == 5){
			// Kept as a real index for launchFilter. Returning true lets the filter column's
			// editor run.
			lastClickedFilterRow= adjRow;
			return true;
		}
		return false;
	}

	//methods for hiding certain rows
	private void updateRowRemap(){
		//fillout remap so that row index holds a value converted from row to an index
		this.rowRemap.clear();
		int offSet = 0;
		// Worked example: 5 sets with rows 1 and 2 hidden give 3 visible rows, mapped 0→0, 1→3,
		// 2→4. getRowCount already reflects hiddenRows, so hiddenRows must be filled first.
		for (int i=0; i< this.getRowCount(); i++){
			//make room for gaps, could be multiples that are continuous
			while (hiddenRows.contains(i+offSet)) offSet++;
			this.rowRemap.put(i, i+ offSet);
		}
		fireTableDataChanged();
	}
	/**By default the row received is the visible row, however we have hidden rows!
	 * Thus this method returns the adjusted row*/
	private int adjustRow(int row){
		// A row at or past getRowCount has no entry, and unboxing the missing value throws
		// NullPointerException.
		return this.rowRemap.get(row);
	}

	/**Called by the FilterButtonColumn*/
	public void launchFilter() {
		// Does nothing unless a filter cell was clicked since the last launch. The row is reset to
		// -1 afterwards.
		if (lastClickedFilterRow < 0) return;

		//create filter chooser
		BetterDataFilterChooser chooser = new BetterDataFilterChooser();
		//load the existing filter or start a new selection for the location set

		DataFilter currentFilter = filters[lastClickedFilterRow];
		if (currentFilter != null) chooser.setFilter(currentFilter);
		else chooser.newSelection(locationSets[lastClickedFilterRow]);

		//create panel with close button
		final JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.add(chooser, BorderLayout.CENTER);

		JButton close = new JButton("");
		close.setIcon(StaticSettings.ICON_YES);
		close.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(outerPanel);
			}});
		outerPanel.add(close, BorderLayout.SOUTH);
		// The chooser's filter is read right after this call, so the frame has to be modal.
		GUIController.getInstance().launchInModalFrame(outerPanel, new Dimension(750, 600), "Adjust Filters");

		//store the chosen filter
		filters[lastClickedFilterRow] = chooser.getFilter(true);

		lastClickedFilterRow= -1;
		this.fireTableDataChanged();
	}

	/**Sets the sequence set to show, all others will be hidden*/
	public void showSequenceSet(SequenceSet seqSet) {
		showSeqSet = seqSet;
		updateHiddenRows();
	}

	/**Sets the project to show, all others will be hidden*/
	public void showProjectOrNullForAll(ProjectAnno proj) {
		showProject = proj;
		updateHiddenRows();
	}

	/**Updates the list of rows to hide, updates the remap, and fires a DataChanged to update the table*/
	private void updateHiddenRows(){
		hiddenRows.clear();
		for (int i=0; i< this.locationSets.length; i++){
			boolean selected = trackStyles[i].isSelected();
			// The checks run in this order, so the warning appears only for selected rows hidden
			// by the project filter, not for those in another sequence set.
			if (isDifferentSeqSet(i)) hiddenRows.add(i);
			else if (hideUnselected && selected == false) hiddenRows.add(i);
			else if (showProject != null && locationSets[i].isGlobal() == false && locationSets[i].getProjectAnno() != showProject){
				hiddenRows.add(i);
				if (selected) BottomDisplay.getInstance().setText("Warning: Project filter is hiding selected material.");
			}
		}
		updateRowRemap();
		//manage OrderTracker
		for (int row=0; row< locationSets.length; row++) notifyListeners(row);
	}
	private boolean isDifferentSeqSet(int row){
		// Sequence sets are compared by identity.
		return locationSets[row].getSequenceSet() != showSeqSet;
	}

	/**Updates the table to only include the selected track styles*/
	public void hideUnselected(boolean hideUnselected) {
		this.hideUnselected =hideUnselected;
		updateHiddenRows();
	}
	
	/**Returns a List of selected track styles only within the currently used seq set, for previews*/
	public List <TrackSettings> getTrackSettingsForSeqSetAndSelected(){
		List<TrackSettings> list = new ArrayList<TrackSettings>();
		for (int i=0; i< trackStyles.length; i++){
			TrackStyle ts = trackStyles[i];
			// Selected rows hidden only by the project filter are still included.
			if (ts.isSelected() && isDifferentSeqSet(i) == false) list.add(new TrackSettings(locationSets[i], null, ts, this.filters[i]));
		}
		return list;
	}
	
	/**Returns the list of location sets whose rows haven't been hidden*/
	public List<LocationSet> getCurrentlyVisibleLocationSets(){
		List<LocationSet> visible = new ArrayList<LocationSet>();
		for (int i=0; i< locationSets.length; i++){
			if (hiddenRows.contains(i) == false) visible.add(locationSets[i]);
		}
		return visible;
	}
	
	/**Makes a html formatted name to be used in displaying this track*/
	public String getStyleName(int row){
		StringBuffer sb = new StringBuffer();		
		sb.append("<html><font color=\"#254117\">");
		// The project line is added only for non-global sets.
		if (locationSets[row].isGlobal() == false){
			sb.append("&nbsp&nbsp<b>PROJECT: </b>"); 
			sb.append(locationSets[row].getProjectAnno().getName());
			sb.append("<br>");
		}
		sb.append("&nbsp&nbsp<b>LOCATION SET: </b>");
		sb.append(locationSets[row].getName());
		return sb.toString();
	}
	
	/**Adds an update listener to each track style so that can attempt to notify any open trackviewers to add/remove selected tracks*/
	private void addUpdateListeners(){
		for (int i=0; i< this.trackStyles.length; i++) {
			// Copy of the loop index for the listener. It is the real array index, not a visible
			// row.
			final int row = i;
			trackStyles[i].addUpdateListener(new UpdateListener(){
				public void updated(Object triggerObject){
					LocationSetSettingsTableModel.this.notifyListeners(row);
					//also fire a row update so that the track style gets updated in table
					int view = LocationSetSettingsTableModel.this.viewRow(row);
					if (view >= 0) LocationSetSettingsTableModel.this.fireTableRowsUpdated(view, view);
				}});
		}
	}
	
	/**Returns the visible row for an array index, or -1 if that index is hidden*/
	private int viewRow(int index){
		if (hiddenRows.contains(index)) return -1;
		int view = index;
		for (Integer hidden : hiddenRows) if (hidden < index) view--;
		return view;
	}

	/**Sets the order tracker so that selected tracks can be added/removed as they are selected or deselected.*/
	public void setOrderTracker(OrderTracker trackOrderTracker){
		this.trackOrderTracker = trackOrderTracker;
	}
	
	/**If an order tracker is set, adds the row's track style to it when selected, in the shown sequence set and not axis bound, otherwise removes it*/
	private void notifyListeners(int row){
		// Nothing to do without a tracker. Axis-bound tracks are never kept in it.
		if (trackOrderTracker == null) return;
		boolean inactive= isDifferentSeqSet(row);
		boolean trackStyleSelectedAndVisible = trackStyles[row].isSelected() && inactive ==false;
		if ( trackOrderTracker.contains(trackStyles[row])){
			//remove if not selected or if bound to axis
			if (trackStyleSelectedAndVisible == false || trackStyles[row].isAxisBound()) trackOrderTracker.remove(trackStyles[row]);
		} else {
			//add if selected and not axis bound
			if (trackStyleSelectedAndVisible && trackStyles[row].isAxisBound() == false) {
				// A name is given on first insertion only if the style has none. Restored selected
				// styles already got one in the constructor.
				if (trackStyles[row].getName().isEmpty()) trackStyles[row].setName(getStyleName(row));
				trackOrderTracker.insertAtEnd(trackStyles[row]);
			}
		}
	}
}
