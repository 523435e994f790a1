/*
 * Backs the plot-settings table: each row pairs one data set with a line style, a track style and
 * an optional filter, all held in parallel arrays indexed by model row. The constructor copies
 * styles from earlier PlotDisplaySettings when given and otherwise builds defaults from the
 * location type, then attaches style listeners. Rows from another sequence set, unselected rows
 * while hiding is on, and rows outside the chosen project are listed in hiddenRows, and rowRemap
 * turns the table's visible row indices into model indices. Clicks are handled inside
 * isCellEditable, and selection changes reach the line and track OrderTrackers once
 * setOrderTrackers has been called.
 */
package gui.newplot.tables;

import annotations.DataSet;
import annotations.DataType;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.PlotLineFormat;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.PlotStrokeFormats;
import annotations.enums.Species;

import data.filters.DataFilter;

import gui.interfaces.UpdateListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.filters.BetterDataFilterChooser;
import gui.newplot.choosers.LineStyleChooser;
import gui.newplot.choosers.TrackStyleChooser;
import gui.newplot.tables.ordering.OrderTracker;

import java.awt.BorderLayout;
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

import plot.settings.LineSettings;
import plot.settings.LineStyle;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;
import plot.settings.YAxisSettings;
import plot.state.LineState;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.ColorGradient;
import utilities.gui.ColorPool;
import utilities.gui.GuiUtilityMethods;

/**
 * Acts as the FilterLauncher for its own filter column, so the column's button calls back into
 * launchFilter, which uses the row recorded by isCellEditable.
 */
public class DataSetSettingsTableModel extends AbstractTableModel implements FilterLauncher {
	// TODO: what if a track style is selected but no line style is selected (or vice versa) and then the style is deleted. Then it get removed from the selected window while still being active.
    private OrderTracker lineOrderTracker; private OrderTracker trackOrderTracker;

    /**
     * Holds model indices in ascending order, because only updateHiddenRows fills it and it walks
     * the data sets from first to last; viewRow and updateRowRemap read it.
     */
    private final List<Integer> hiddenRows; // row = model
    /**
     * Maps each visible row index to its model row index; rebuilt by updateRowRemap whenever
     * hiddenRows changes and read through adjustRow.
     */
    private final Map<Integer, Integer> rowRemap;
    private boolean hideUnselected = false;
    private SequenceSet showSeqSet;
    private ProjectAnno showProject = null; // used to filter the project for which data is shown
    private int lastClickedFilterRow = -1; // used to keep track of which row was clicked most recently. Necessary because button migrates between rows.
    
    /**
     * Columns 0 and 2 hold the line and track selection flags and have blank headers; column 8
     * yields FilterButtonColumn status codes.
     */
    private String[] columnNames = {"", "Primary Axis Element", "", "Track Axis Element", "Project", 
            "Data Set", "Location Set", "Location Type", "Filters"};
    /**
     * All four arrays share one index, so model row i describes dataSets[i]; dataSetFilters is the
     * caller's array, may hold null for no filter, and launchFilter writes into it in place.
     */
    private final DataSet[] dataSets;
    private final LineStyle[] lineStyles;
    private final TrackStyle[] trackStyles;
    private final DataFilter[] dataSetFilters;

    protected DataSetSettingsTableModel(DataSet[] dataSets, DataFilter[] filters, ColorPool colorPool, PlotDisplaySettings initSettings) {
    	hiddenRows = new ArrayList<Integer>();
    	rowRemap = new HashMap<Integer, Integer>();

        // Restored settings decide the hiding flag and the shown sequence set; without them the
        // first data set's sequence set is shown, or a placeholder set when there are no data
        // sets.
        if (initSettings != null) {
        	this.hideUnselected = initSettings.isHideUnselectedInMenu();
        	this.showSeqSet = initSettings.getSequenceSet();
        }
        else if (dataSets.length > 0) this.showSeqSet = dataSets[0].getSequenceSet();
        else this.showSeqSet = new SequenceSet(Species.OTHER, "NA","");

        int numRows = dataSets.length;
        this.dataSets = dataSets;
        lineStyles = new LineStyle[numRows];
        trackStyles = new TrackStyle[numRows];
        this.dataSetFilters = filters;
        
        // Chosen once so every new default line and track starts in the same state: Both when
        // shapes are shown by default, otherwise Lines.
        LineState defaultLineState = GlobalSettings.getInstance().isShowLineShapesByDefault() ?
        		LineState.Both : LineState.Lines;

        for (int i = 0; i < numRows; i++) {

            // Copy path: a new LineStyle is built from the saved one's fields, with axis settings
            // taken through getCopy, and the saved color is passed to claimColor on the shared
            // pool.
            if (initSettings != null && initSettings.getLineStyleForDataSet(dataSets[i]) != null) {
            	LineStyle ls = initSettings.getLineStyleForDataSet(dataSets[i]);
            	lineStyles[i] = new LineStyle(ls.isSelected(), ls.getStroke(), ls.getPlotStyle(), colorPool, ls.getAxisSettings().getCopy()); 
            	lineStyles[i].setLineState(ls.getLineState());
            	lineStyles[i].setOrder(ls.getOrder());
            	lineStyles[i].setColor(ls.getColor());
            	colorPool.claimColor(ls.getColor());
                // Only selected styles are named here; an unselected one gets its name in
                // notifyListeners when it is first selected.
                if (ls.isSelected()) lineStyles[i].setName(getStyleName(i));
            }
            else {
            	PlotStrokeFormats lineFormat;
                // Default lines are dashed for locations of type Other and continuous for every
                // other type, always unselected, in midpoint format with primary-axis defaults.
                switch (dataSets[i].getLocationSet().getLocationType()) {
	                case Other:
	                    lineFormat = PlotStrokeFormats.Dash1;
	                    break;
	                default:
	                    lineFormat = PlotStrokeFormats.ContinuousLine;
	                    break;
                }
            	lineStyles[i] = new LineStyle(false, lineFormat.getValue(), PlotLineFormat.Midpoint, colorPool,
                		YAxisSettings.getPrimaryAxisDefault());
            	lineStyles[i].setLineState(defaultLineState);
            }

            // Copy path for tracks: segment format, axis binding, selection, title, order,
            // gradient and edit data sets, height, stacking, stroke, color and axis settings are
            // carried over from the saved style.
            if (initSettings != null && initSettings.getTrackStyleForDataSet(dataSets[i]) != null) {
            	TrackStyle ts = initSettings.getTrackStyleForDataSet(dataSets[i]);
            	
            	trackStyles[i] = new TrackStyle(dataSets[i].getLocationSet(), dataSets[i],
            			ts.getSegmentFormat(), ts.isAxisBound(), ts.isSelected(), colorPool); 
            	trackStyles[i].setPreferredTrackTitle(ts.getPreferredTrackTitle());
            	trackStyles[i].setOrder(ts.getOrder());
            	if (ts.isTrackLineStyle()) trackStyles[i].setOptionalLineState(ts.getOptionalLineState());
            	if (ts.isGradientMode()) {
            		trackStyles[i].setOptionalGradientModeDataSet(ts.getOptionalGradientModeDataSet());
            		trackStyles[i].setMinMidMax(ts.getMinMidMax());
            		if (ts.isGradientMode()) {
            			ColorGradient cg = ts.getOptionalEditOrColorModeGradient();
            			trackStyles[i].setColorsForColorGradient(cg.getMinColor(), cg.getMidColor(), cg.getMaxColor());
            		}
            	}
            	if (ts.isEditMode()) trackStyles[i].setOptionalEditModeDataSet(ts.getOptionalEditModeDataSet());
            	if (ts.isSelected()) trackStyles[i].setName(getStyleName(i));
            	if (ts.getPreferredTrackHeight() != null) trackStyles[i].setPreferredTrackHeight(ts.getPreferredTrackHeight());
            	trackStyles[i].setStackTrack(ts.getStackHeight());
            	trackStyles[i].setStroke(ts.getStroke());
            	trackStyles[i].setColor(ts.getColor());
            	trackStyles[i].setOptionalAxisSettings(ts.getOptionalAxisSettings(true));
            	colorPool.claimColor(ts.getColor());
            }
            else {
            	PlotSegmentFormat trackFormat;
                // Default track shape follows the location type: rectangles for binding regions, a
                // directional axis for genes, directional rectangles for anything else.
                switch (dataSets[i].getLocationSet().getLocationType()) {
	                case BindingRegion:
	                    trackFormat = PlotSegmentFormat.Rectangle;
	                    break;
	                case Gene:
	                    trackFormat = PlotSegmentFormat.DirectionalAxis;
	                    break;
	                default:
	                    trackFormat = PlotSegmentFormat.DirectionalRectangle;
	                    break;
                }
                trackStyles[i] = new TrackStyle(dataSets[i].getLocationSet(), dataSets[i], trackFormat, false, false, colorPool);
                trackStyles[i].setOptionalLineState(defaultLineState);
                trackStyles[i].setOptionalAxisSettings(YAxisSettings.getTrackDefault());
                
                // With this global option on, a new track colors itself from its own data set,
                // using the data type's preferred minimum, midpoint and maximum.
                if (GlobalSettings.getInstance().isDefaultToSelfGradientTracks()) {
                	trackStyles[i].setOptionalGradientModeDataSet(dataSets[i]);
                	DataType dt = dataSets[i].getDataType();
                	trackStyles[i].setMinMidMax(new Double[] {
                			dt.getPreferredYmin(), dt.getPreferredYmidpoint(), dt.getPreferredYmax()});
                }
            }
            
            Double height = trackStyles[i].getPreferredTrackHeight();
            PlotSegmentFormat psf = trackStyles[i].getSegmentFormat();
            // Only tracks without a height get one here: gene tracks drawn as a directional axis
            // get 1.6 times the global height rounded to a whole number, so 25 gives 40.0, and
            // extra-tall formats get double.
            if (height == null) { // might do something different here... set the height small for >stacked tracks
                Double defaultHeight = GlobalSettings.getInstance().getTrackHeight();
                
                if (dataSets[i].getLocationSet().getLocationType() == LocationType.Gene && 
                		psf == PlotSegmentFormat.DirectionalAxis) {
                	trackStyles[i].setPreferredTrackHeight(MathUtils.round(defaultHeight * 1.6, 0));
                }
                else {
                	if (psf.isExtraTall()) trackStyles[i].setPreferredTrackHeight(defaultHeight * 2.0);
                	else trackStyles[i].setPreferredTrackHeight(height);
                }
            }
        }
        // Listeners go on before any order tracker exists, so their notifyListeners calls return
        // early for now; hiddenRows is still empty here, so updateRowRemap builds an identity map
        // even when hideUnselected was restored as true.
        addUpdateListeners();
        updateRowRemap();
    }

    /* AbstractTableModel methods */

    public int getColumnCount() {return columnNames.length;}
    /**
     * Counts visible rows only; the arrays always keep every data set.
     */
    public int getRowCount() {return dataSets.length - hiddenRows.size();}
    
    /**
     * The type comes from the first visible row, so columns 0 and 2 report Boolean and column 8
     * Integer; with no visible rows every column reports String.
     */
    public Class getColumnClass(int c) {
    	if (getRowCount() == 0) return String.class;
    	return getValueAt(0, c).getClass();
    }

    /* Must be included otherwise a read-only cell editor is used. Note: row is Controller's, not Model's */
    public boolean isCellEditable(int row, int col) {
    	// Doubles as the click handler, since JTable asks it before any edit: columns 0 and 2
    	// toggle selection, 1 and 3 open a style chooser, and only column 8 returns true so the
    	// filter button editor starts; row arrives as a visible row and is translated first.
    	int adjRow = adjustRow(row);

        if (col == 0) {
            lineStyles[adjRow].setSelected(!lineStyles[adjRow].isSelected());
            // Unselecting while hiding is on rebuilds the hidden rows, because this row may now
            // vanish; otherwise only this row is repainted.
            if (hideUnselected && !lineStyles[adjRow].isSelected()) updateHiddenRows();
            else fireTableRowsUpdated(row, row);
        }
        else if (col == 2) {
            trackStyles[adjRow].setSelected(!trackStyles[adjRow].isSelected());
            if (hideUnselected && !trackStyles[adjRow].isSelected()) updateHiddenRows();
            else fireTableRowsUpdated(row, row);
        }
        else if (col == 1) {
            // Opening a chooser selects the style first so the row shows as checked; the row is
            // repainted again after launchInModalFrame returns, to show any edits.
            if (!lineStyles[adjRow].isSelected()) { lineStyles[adjRow].setSelected(true); fireTableRowsUpdated(row, row); }
            LineStyleChooser chooser = new LineStyleChooser(lineStyles[adjRow]);
            GUIController.getInstance().launchInModalFrame(chooser, new Dimension(450,470), 
            		"Choose Line Properties");
            fireTableRowsUpdated(row, row);
        }
        else if (col == 3) {
            if (!trackStyles[adjRow].isSelected()) { trackStyles[adjRow].setSelected(true); fireTableRowsUpdated(row, row); }
            TrackStyleChooser chooser = new TrackStyleChooser(trackStyles[adjRow]);
            GUIController.getInstance().launchInModalFrame(chooser, new Dimension(450,600), 
            		"Choose Track Properties");
            fireTableRowsUpdated(row, row);
        }
        else if (col == 8) {
        	// Remembers the model row for launchFilter, which the button calls without a row of
        	// its own.
        	lastClickedFilterRow = adjRow;
        	return true; // start editing
        }
        return false;
    }
    
    public void launchFilter() {
    	// Does nothing unless isCellEditable recorded a filter-column click; the row is reset to
    	// -1 at the end, so a second call without a new click is ignored.
    	if (lastClickedFilterRow < 0) return;
    	
    	BetterDataFilterChooser chooser = new BetterDataFilterChooser();
    	// An existing filter is opened for editing; without one the chooser starts a new selection
    	// over the data set's location set.
    	DataFilter currentFilter = dataSetFilters[lastClickedFilterRow];
    	if (currentFilter != null) chooser.setFilter(currentFilter);
    	else chooser.newSelection(dataSets[lastClickedFilterRow].getLocationSet());
    	
		JPanel outerPanel = new JPanel(new BorderLayout());
		outerPanel.add(chooser, BorderLayout.CENTER);
		JButton close = new JButton("");
		close.setIcon(StaticSettings.ICON_YES);
		// The confirm button only closes the frame; the filter is read from the chooser afterwards
		// no matter how the frame was closed.
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {GuiUtilityMethods.closeFrame(outerPanel);}
		});
		outerPanel.add(close, BorderLayout.SOUTH);
		
		GUIController.getInstance().launchInModalFrame(outerPanel, new Dimension(750, 600), "Adjust Filters");
		// The value stored here decides column 8: non-null shows HAS_FILTERS and null shows
		// HAS_NO_FILTERS.
		dataSetFilters[lastClickedFilterRow] = chooser.getFilter(true);
		lastClickedFilterRow = -1;
		fireTableDataChanged(); // update icon
    }

    /* Note: row is Controller's, not Model's */
    public Object getValueAt(int row, int col) {
    	// Visible row to model row before the parallel arrays are read.
    	row = adjustRow(row);
        switch (col) {
            case 0: return lineStyles[row].isSelected();
            case 1: return lineStyles[row];
            case 2: return trackStyles[row].isSelected();
            case 3: return trackStyles[row];
            // Global data sets have no project of their own, so they show the global project of
            // the sequence set now in view.
            case 4: if (dataSets[row].isGlobal()) return ProjectAnno.getGlobal(showSeqSet);
            		else return dataSets[row].getProjectAnno();
            case 5: return dataSets[row];
            case 6: return dataSets[row].getLocationSet();
            case 7: return dataSets[row].getLocationSet().getLocationType();
            case 8: if (dataSetFilters[row] != null) return FilterButtonColumn.HAS_FILTERS;
            else return FilterButtonColumn.HAS_NO_FILTERS;
            default: return null;
        }
    }

    /**
     * Cell values are never stored here: selection and styles change in isCellEditable and filters
     * in launchFilter, so this only repaints the cell.
     */
    public void setValueAt(Object value, int row, int col) {
        fireTableCellUpdated(row, col);
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /* DataSetSettingsTableModel specific */
      
    private void updateRowRemap() {
    	// Walks the visible rows and skips hidden model indices; with five data sets and rows 1
    	// and 2 hidden, visible 0 maps to 0, 1 to 3 and 2 to 4.
    	rowRemap.clear();
        int offset = 0;
        for (int i = 0; i < getRowCount(); i++) {
        	while (hiddenRows.contains(i + offset)) offset++;
            rowRemap.put(i, i + offset);
        }
        fireTableDataChanged(); 
    }

    // maps a visible row to its model row, skipping hidden rows
    private int adjustRow(int row) {
    	// row must be below getRowCount; any other value has no entry and unboxing the missing
    	// value throws.
    	return rowRemap.get(row);
    }
    
    public void showSequenceSet(SequenceSet seqSet) {
    	this.showSeqSet = seqSet;
    	updateHiddenRows();
    }
    
    public void showProjectOrNullForAll(ProjectAnno proj) {
    	this.showProject = proj;
    	updateHiddenRows();
    }
    
    public ProjectAnno getCurrentShownProject() {
    	return showProject;
    }
    
    /**
     * The rules are tried in order, so a row from another sequence set is hidden before the
     * selection or project checks; sequence sets are compared by reference, and global data sets
     * always pass the project filter.
     */
    private void updateHiddenRows() {
    	hiddenRows.clear();
        for (int i = 0; i < dataSets.length; i++) {
        	boolean selected = trackStyles[i].isSelected() || lineStyles[i].isSelected();
        	if (dataSets[i].getSequenceSet() != showSeqSet) hiddenRows.add(i);
        	else if (hideUnselected && !selected) hiddenRows.add(i);
        	else if (showProject != null && !dataSets[i].isGlobal() && dataSets[i].getProjectAnno() != showProject) {
        		hiddenRows.add(i);
        		// A selected row hidden by the project filter still reaches the plot, since
        		// notifyListeners and the settings getters only exclude other sequence sets, so
        		// the user is warned.
        		if (selected) BottomDisplay.getInstance().
        			setText("Warning: Project filter is hiding selected material.", 5000);
        	}
        }
        updateRowRemap();
        // Every row is re-notified so the order trackers drop styles of a sequence set no longer
        // shown and regain them when it returns.
        for (int row = 0; row < dataSets.length; row++) notifyListeners(row);
    }
    
    private boolean isDifferentSeqSet(int row) {
    	return (dataSets[row].getSequenceSet() != showSeqSet);
    }
    
    public void hideUnselected(boolean hideUnselected) {
    	this.hideUnselected = hideUnselected;
    	updateHiddenRows();
    }

    /**
     * Filters the full array instead of using rowRemap, so the list is in model order.
     */
    public List<DataSet> getCurrentlyVisibleDataSets() {
    	List<DataSet> visible = new ArrayList<DataSet>();
        for (int i = 0; i < dataSets.length; i++) {
        	if (!hiddenRows.contains(i)) visible.add(dataSets[i]);
        }
        return visible;
    }
    
    /**
     * Returns selected tracks of the shown sequence set, including rows hidden by the project
     * filter; each setting pairs the style with that row's filter, which may be null.
     */
    public List<TrackSettings> getTrackSettingsForSeqSetAndSelected() {
    	List<TrackSettings> list = new ArrayList<TrackSettings>();
        for (int i = 0; i < trackStyles.length; i++) {
        	TrackStyle ts = trackStyles[i];
        	if (ts.isSelected() && !isDifferentSeqSet(i)) 
        		list.add(new TrackSettings(dataSets[i].getLocationSet(), dataSets[i], ts, dataSetFilters[i]));
        }
        return list;
    }
    
    /**
     * Same selection rule as the track list, applied to line styles.
     */
    public List<LineSettings> getLineSettingsForSeqSetAndSelected() {
    	List<LineSettings> list = new ArrayList<LineSettings>();
        for (int i = 0; i < lineStyles.length; i++) {
        	LineStyle ls = lineStyles[i];
        	if (ls.isSelected() && !isDifferentSeqSet(i)) 
        		list.add(new LineSettings(dataSets[i], ls, dataSetFilters[i]));
        }
        return list;
    }
    
    /* Sets up listeners on all track and line styles to update the Track and Line Order Trackers */
    
    private void addUpdateListeners() {
    	// Each listener keeps its model row in a final local and turns it into a view row only
    	// when it fires, because hidden rows may have changed since.
    	for (int i = 0; i < trackStyles.length; i++) {
    		final int row = i;
    		
    		trackStyles[i].addUpdateListener(new UpdateListener() {
		    	public void updated(Object o) {
		    		notifyListeners(row);
		    		int view = viewRow(row);
		    		if (view >= 0) fireTableRowsUpdated(view, view);
		    	}
		    });
    		
    		lineStyles[i].addUpdateListener(new UpdateListener() {
    	    	public void updated(Object o) {
    	    		notifyListeners(row);
    	    		int view = viewRow(row);
    	    		if (view >= 0) fireTableRowsUpdated(view, view);
    	    	}
    	    });
    	}
    }

    // the visible row of a model row, or -1 if that row is hidden
    private int viewRow(int index) {
    	// Subtracts one for each hidden row before it; with rows 1 and 3 hidden, model row 4 is
    	// view row 2.
    	if (hiddenRows.contains(index)) return -1;
    	int view = index;
    	for (Integer hidden : hiddenRows) if (hidden < index) view--;
    	return view;
    }
    
    /**
     * notifyListeners checks only lineOrderTracker for null, so trackOrderTracker must be non-null
     * whenever lineOrderTracker is.
     */
    public void setOrderTrackers(OrderTracker lineOrderTracker, OrderTracker trackOrderTracker) {
    	this.lineOrderTracker = lineOrderTracker;
    	this.trackOrderTracker = trackOrderTracker;
    }
    
    /**
     * Builds the HTML label used as a style name: a PROJECT line for non-global data sets, then
     * the DATA SET line.
     */
    public String getStyleName(int row) {
    	StringBuffer sb = new StringBuffer();
    	sb.append("<html><font color=\"#0000A0\">");
		
    	if (!dataSets[row].isGlobal()) {
    		sb.append("&nbsp&nbsp<b>PROJECT: </b>");
    		sb.append(dataSets[row].getProjectAnno().getName());
    		sb.append("<br>");
    	}
    	
    	sb.append("&nbsp&nbsp<b>DATA SET: </b>");
    	sb.append(dataSets[row].getName());
		
		return sb.toString();
    }
    
    private void notifyListeners(int row) {
    	if (lineOrderTracker == null) return; // order trackers are not yet set
    	// A style stays in its tracker only while selected and while its data set matches the
    	// shown sequence set; a newly added style goes to the end and is named first if its name
    	// is empty.
    	boolean inactive = isDifferentSeqSet(row);
    	
    	boolean lineStyleSelectedAndVisible = lineStyles[row].isSelected() && !inactive;
    	boolean trackStyleSelectedAndVisible = trackStyles[row].isSelected() && !inactive;
    	
    	if (lineOrderTracker.contains(lineStyles[row])) {
    		if (!lineStyleSelectedAndVisible) lineOrderTracker.remove(lineStyles[row]);
    	}
    	else {
    		if (lineStyleSelectedAndVisible) {
    			if (lineStyles[row].getName().isEmpty()) lineStyles[row].setName(getStyleName(row));
    			lineOrderTracker.insertAtEnd(lineStyles[row]);
    		}
    	}
    	
    	if (trackOrderTracker.contains(trackStyles[row])) {
    		// Axis-bound tracks are kept out of the track order even when selected, and are
    		// removed if they become axis-bound.
    		if (!trackStyleSelectedAndVisible || trackStyles[row].isAxisBound()) trackOrderTracker.remove(trackStyles[row]);
    	}
    	else {
    		if (trackStyleSelectedAndVisible && !trackStyles[row].isAxisBound()) {
	    		if (trackStyles[row].getName().isEmpty()) trackStyles[row].setName(getStyleName(row));
	    		trackOrderTracker.insertAtEnd(trackStyles[row]);
    		}
    	}
    }
}
