/*
 * Keeps one LineStyle and one TrackStyle per tiled set, restored from PlotDisplaySettings or set
 * to defaults, and exposes them as table rows. Filters for sequence set, project and
 * hide-unselected fill hiddenRows. updateRowRemap then maps each visible row to an array index,
 * and every row access goes through adjustRow. Clicking a checkbox or style column toggles or
 * edits the style through isCellEditable. Style update listeners and filter changes call
 * notifyListeners, which keeps the line and track OrderTrackers holding exactly the selected
 * styles on the shown sequence set. The getters at the end turn those selections into LineSettings
 * and TrackSettings.
 */
package gui.newplot.tables;

import annotations.DataType;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.PlotLineFormat;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.PlotStrokeFormats;
import annotations.enums.Species;

import gui.interfaces.UpdateListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.newplot.choosers.LineStyleChooser;
import gui.newplot.choosers.TrackStyleChooser;
import gui.newplot.tables.ordering.OrderTracker;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import plot.settings.LineSettings;
import plot.settings.LineStyle;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;
import plot.settings.YAxisSettings;
import plot.state.LineState;

import settings.GlobalSettings;

import utilities.gui.ColorGradient;
import utilities.gui.ColorPool;

public class TiledSetSettingsTableModel extends AbstractTableModel {

    // set later through setOrderTrackers; null until then
    private OrderTracker lineOrderTracker, trackOrderTracker;
    /**
     * Array indices of hidden tiled sets, rebuilt in ascending order by updateHiddenRows.
     * getRowCount subtracts their number from the array length.
     */
    private final List<Integer> hiddenRows;
    /**
     * Visible row index to array index; rebuilt by updateRowRemap after every change to
     * hiddenRows.
     */
    private final Map<Integer, Integer> rowRemap;
    private boolean hideUnselected = false;
    private SequenceSet showSeqSet;
    private ProjectAnno showProject = null;
    /**
     * The two blank headers are the checkbox columns 0 and 2.
     */
    private String columnNames[] = {"", "Primary Axis Element", "", "Track Axis Element", "Name", "Project"};
    private final TiledSet[] tiledSets;
    private final LineStyle[] lineStyles;
    private final TrackStyle[] trackStyles;

    protected TiledSetSettingsTableModel(TiledSet[] tiledSets, ColorPool pool, PlotDisplaySettings initSettings) {
        this.hiddenRows = new ArrayList<Integer>();
        this.rowRemap = new HashMap<Integer, Integer>();
        // Without saved settings the first tiled set's sequence set is shown. With no tiled sets
        // at all a placeholder SequenceSet is used.
        if (initSettings != null) {
            this.hideUnselected = initSettings.isHideUnselectedInMenu();
            this.showSeqSet = initSettings.getSequenceSet();
        } else {
            if (tiledSets.length > 0) {
                this.showSeqSet = tiledSets[0].getSequenceSet();
            } else {
                this.showSeqSet = new SequenceSet(Species.OTHER, "NA", "");
            }
        }
        int numRows = tiledSets.length;
        this.tiledSets = tiledSets;
        this.lineStyles = new LineStyle[numRows];
        this.trackStyles = new TrackStyle[numRows];
        // Applied to every line style and track style created fresh below; restored styles keep
        // their saved state.
        LineState defaultLineState = GlobalSettings.getInstance().isShowLineShapesByDefault() ? LineState.Both : LineState.Lines;
        for (int i = 0; i < numRows; i++) {
            // A saved line style is copied field by field into a new LineStyle bound to this pool,
            // including a copy of its axis settings. The saved object itself is not kept.
            if (initSettings != null && initSettings.getLineStyleForDataSet(tiledSets[i].getDataSet()) != null) {
                LineStyle ls = initSettings.getLineStyleForDataSet(tiledSets[i].getDataSet());
                lineStyles[i] = new LineStyle(ls.isSelected(), ls.getStroke(), ls.getPlotStyle(), pool, ls.getAxisSettings().getCopy());
                lineStyles[i].setOrder(ls.getOrder());
                lineStyles[i].setLineState(ls.getLineState());
                lineStyles[i].setColor(ls.getColor());
                // The restored colour is registered with the pool through claimColor, the same as
                // the restored track colour below.
                pool.claimColor(ls.getColor());
                if (ls.isSelected()) {
                    // Selected styles are given the HTML name now; unselected ones get it later,
                    // in notifyListeners, when first selected.
                    lineStyles[i].setName(getStyleName(i));
                }
            } else {
                lineStyles[i] = new LineStyle(false, PlotStrokeFormats.ContinuousLine.getValue(), PlotLineFormat.BarChart, pool, YAxisSettings.getPrimaryAxisDefault());
                lineStyles[i].setLineState(defaultLineState);
            }
            if (initSettings != null && initSettings.getTrackStyleForDataSet(tiledSets[i].getDataSet()) != null) {
                TrackStyle ts = initSettings.getTrackStyleForDataSet(tiledSets[i].getDataSet());
                // The new TrackStyle takes its location and data set from the current tiled set,
                // not from the saved style; only display options are copied over.
                trackStyles[i] = new TrackStyle(tiledSets[i].getLocationSet(), tiledSets[i].getDataSet(), ts.getSegmentFormat(), ts.isAxisBound(), ts.isSelected(), pool);
                trackStyles[i].setOrder(ts.getOrder());
                trackStyles[i].setPreferredTrackTitle(ts.getPreferredTrackTitle());

                if (ts.isTrackLineStyle()) {
                    trackStyles[i].setOptionalLineState(ts.getOptionalLineState());
                }
                if (ts.isGradientMode()) {
                    trackStyles[i].setOptionalGradientModeDataSet(ts.getOptionalGradientModeDataSet());
                    trackStyles[i].setMinMidMax(ts.getMinMidMax());
                    if (ts.isGradientMode()) {
                        ColorGradient cg = ts.getOptionalEditOrColorModeGradient();
                        trackStyles[i].setColorsForColorGradient(cg.getMinColor(), cg.getMidColor(), cg.getMaxColor());
                    }
                }
                if (ts.isEditMode()) {
                    trackStyles[i].setOptionalEditModeDataSet(ts.getOptionalEditModeDataSet());
                }
                if (ts.isSelected()) {
                    trackStyles[i].setName(getStyleName(i));
                }

                if (ts.getPreferredTrackHeight() != null) {
                    trackStyles[i].setPreferredTrackHeight(ts.getPreferredTrackHeight());
                }
                trackStyles[i].setStackTrack(ts.getStackHeight());
                trackStyles[i].setOptionalAxisSettings(ts.getOptionalAxisSettings(true));
                trackStyles[i].setStroke(ts.getStroke());
                trackStyles[i].setColor(ts.getColor());
                pool.claimColor(ts.getColor());
            } else {
                // Fresh track styles start unselected, not axis-bound, with the TrackBar segment
                // format and default track axis settings.
                trackStyles[i] = new TrackStyle(tiledSets[i].getLocationSet(), tiledSets[i].getDataSet(), PlotSegmentFormat.TrackBar, false, false, pool);
                trackStyles[i].setOptionalLineState(defaultLineState);
                trackStyles[i].setOptionalAxisSettings(YAxisSettings.getTrackDefault());
                // With the global self-gradient option on, min, mid and max come from the data
                // type's preferred Y range.
                if (GlobalSettings.getInstance().isDefaultToSelfGradientTracks()) {
                    DataType dt = tiledSets[i].getDataType();
                    trackStyles[i].setMinMidMax(new Double[]{dt.getPreferredYmin(), dt.getPreferredYmidpoint(), dt.getPreferredYmax()});
                }
            }
            Double height = trackStyles[i].getPreferredTrackHeight();
            // Every track ends up with a concrete height: the saved one if present, otherwise the
            // global track height.
            double h = height == null ? GlobalSettings.getInstance().getTrackHeight() : height;
            trackStyles[i].setPreferredTrackHeight(h);
        }
        // Listeners are attached before any row is hidden. hiddenRows is still empty here, so
        // every tiled set starts visible until a filter method calls updateHiddenRows.
        addUpdateListeners();
        updateRowRemap();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return tiledSets.length - hiddenRows.size();
    }

    @Override
    public Class getColumnClass(int c) {
        // With no visible rows the class comes from String. Otherwise row 0 decides each column's
        // class: Boolean, LineStyle, Boolean, TrackStyle, TiledSet and ProjectAnno.
        if (getRowCount() == 0) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        int adjRow = adjustRow(row);
        if (col == 0) {
            lineStyles[adjRow].setSelected(!lineStyles[adjRow].isSelected());
            // Deselecting under hide-unselected can remove the row, so the whole table is rebuilt.
            // Otherwise only this row repaints. A row still selected on its track side stays
            // visible, because updateHiddenRows checks both styles.
            if (hideUnselected && !lineStyles[adjRow].isSelected()) {
                updateHiddenRows();
            } else {
                fireTableRowsUpdated(row, row);
            }
        } else if (col == 2) {
            trackStyles[adjRow].setSelected(!trackStyles[adjRow].isSelected());
            if (hideUnselected && !trackStyles[adjRow].isSelected()) {
                updateHiddenRows();
            } else {
                fireTableRowsUpdated(row, row);
            }
        } else if (col == 1) {
            // Opening a style column also selects that style, so edits in the chooser apply to a
            // style that will be plotted.
            if (!lineStyles[adjRow].isSelected()) {
                lineStyles[adjRow].setSelected(true);
                fireTableRowsUpdated(row, row);
            }
            LineStyleChooser chooser = new LineStyleChooser(lineStyles[adjRow]);
            GUIController.getInstance().launchInModalFrame(chooser, new Dimension(450, 470), "Choose Line Properties");
            fireTableRowsUpdated(row, row);
        } else if (col == 3) {
            if (!trackStyles[adjRow].isSelected()) {
                trackStyles[adjRow].setSelected(true);
                fireTableRowsUpdated(row, row);
            }
            TrackStyleChooser chooser = new TrackStyleChooser(trackStyles[adjRow]);
            GUIController.getInstance().launchInModalFrame(chooser, new Dimension(450, 600), "Choose Track Properties");
            fireTableRowsUpdated(row, row);
        }
        return false;
    }

    public Object getValueAt(int row, int col) {
        // The incoming row is a visible index. From here on row is an array index into the three
        // parallel arrays.
        row = adjustRow(row);
        switch (col) {
            case 0:
                return lineStyles[row].isSelected();
            case 1:
                return lineStyles[row];
            case 2:
                return trackStyles[row].isSelected();
            case 3:
                return trackStyles[row];
            case 4:
                return tiledSets[row];
            case 5:
                ProjectAnno proj = tiledSets[row].getProjectAnno();
                if (proj == null) {
                    // Tiled sets with no project show the global project of the currently shown
                    // sequence set.
                    return ProjectAnno.getGlobal(showSeqSet);
                } else {
                    return proj;
                }
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // The value is ignored; all changes happen in isCellEditable and the choosers.
        fireTableCellUpdated(row, col);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    private void updateRowRemap() {
        // Example with five tiled sets and hiddenRows [1, 3]: three visible rows. Row 0 maps to 0,
        // row 1 skips 1 and maps to 2, row 2 skips 3 and maps to 4. offset only grows, so each
        // lookup continues past the hidden indices already skipped.
        rowRemap.clear();
        int offset = 0;
        for (int i = 0; i < getRowCount(); i++) {
            for (; hiddenRows.contains(i + offset); offset++);
            rowRemap.put(i, i + offset);
        }
        fireTableDataChanged();
    }

    private int adjustRow(int row) {
        // row must lie in 0 to getRowCount() - 1; any other value finds no entry, and unboxing the
        // null throws a NullPointerException.
        return (rowRemap.get(row));
    }

    public void showSequenceSet(SequenceSet seqSet) {
        // Sequence sets are matched by identity, so the argument must be the same instance the
        // tiled sets hold.
        showSeqSet = seqSet;
        updateHiddenRows();
    }

    public void showProjectOrNullForAll(ProjectAnno proj) {
        showProject = proj;
        updateHiddenRows();
    }

    private void updateHiddenRows() {
        hiddenRows.clear();
        // Checks run in order: a different sequence set hides first, then hide-unselected, then
        // the project filter. The project filter only applies to non-global sets, and projects are
        // also compared by identity.
        for (int i = 0; i < tiledSets.length; i++) {
            boolean selected = trackStyles[i].isSelected() || lineStyles[i].isSelected();
            if (tiledSets[i].getSequenceSet() != showSeqSet) {
                hiddenRows.add(i);
            } else if (hideUnselected && !selected) {
                hiddenRows.add(i);
            } else if (showProject != null && !tiledSets[i].isGlobal()) {
                if (tiledSets[i].getProjectAnno() != showProject) {
                    hiddenRows.add(i);
                    if (selected) {
                        // Shown only when a set that has a selected line or track is hidden by the
                        // project filter.
                        BottomDisplay.getInstance().setText("Warning: Project filter is hiding selected material.", 3000);
                    }
                }
            }
        }
        updateRowRemap();
        // Every array index is resynced with the order trackers. Those checks look only at
        // selection and sequence set, so rows hidden by project or hide-unselected stay in the
        // trackers.
        for (int row = 0; row < tiledSets.length; row++) {
            notifyListeners(row);
        }
    }

    private boolean isDifferentSeqSet(int row) {
        return tiledSets[row].getSequenceSet() != showSeqSet;
    }

    public void hideUnselected(boolean hideUnselected) {
        this.hideUnselected = hideUnselected;
        updateHiddenRows();
    }

    /**
     * Visible tiled sets in array order, not sorted view order, in a new list the caller may
     * modify.
     */
    public List<TiledSet> getCurrentlyVisibleTiledSets() {
        List<TiledSet> visible = new ArrayList<TiledSet>();
        for (int i = 0; i < tiledSets.length; i++) {
            if (!hiddenRows.contains(i)) {
                visible.add(tiledSets[i]);
            }
        }
        return visible;
    }

    /**
     * Like the line version below, this keeps selected styles on the shown sequence set even when
     * the project or hide-unselected filter hides their row.
     */
    public List<TrackSettings> getTrackSettingsForSeqSetAndSelected() {
        List<TrackSettings> list = new ArrayList<TrackSettings>();
        for (int i = 0; i < trackStyles.length; i++) {
            TrackStyle ts = trackStyles[i];
            if (ts.isSelected() && !isDifferentSeqSet(i)) {
                list.add(new TrackSettings(tiledSets[i].getLocationSet(), tiledSets[i].getDataSet(), ts, null));
            }
        }
        return list;
    }

    public List<LineSettings> getLineSettingsForSeqSetAndSelected() {
        List<LineSettings> list = new ArrayList<LineSettings>();
        for (int i = 0; i < lineStyles.length; i++) {
            LineStyle ls = lineStyles[i];
            if (ls.isSelected() && !isDifferentSeqSet(i)) {
                list.add(new LineSettings(tiledSets[i].getDataSet(), ls, null));
            }
        }
        return list;
    }

    private void addUpdateListeners() {
        for (int i = 0; i < trackStyles.length; i++) {
            final int row = i;
            // A change to either style of a row resyncs the trackers, then repaints that row if it
            // is visible. The captured row is an array index, so it is converted with viewRow.
            trackStyles[i].addUpdateListener(new UpdateListener() {
                public void updated(Object o) {
                    notifyListeners(row);
                    int view = viewRow(row);
                    if (view >= 0) {
                        fireTableRowsUpdated(view, view);
                    }
                }
            });
            lineStyles[i].addUpdateListener(new UpdateListener() {
                public void updated(Object o) {
                    notifyListeners(row);
                    int view = viewRow(row);
                    if (view >= 0) {
                        fireTableRowsUpdated(view, view);
                    }
                }
            });
        }
    }

    /**
     * Visible row for an array index, or -1 when that tiled set is hidden.
     */
    private int viewRow(int index) {
        if (hiddenRows.contains(index)) {
            return -1;
        }
        // Example with hiddenRows [1, 3]: index 4 has two hidden indices below it and becomes
        // visible row 2; index 3 gives -1.
        int view = index;
        for (Integer hidden : hiddenRows) {
            if (hidden < index) {
                view--;
            }
        }
        return view;
    }

    /**
     * Until this is called, notifyListeners returns at once, so selections made earlier reach the
     * trackers only on the next update for that row.
     */
    public void setOrderTrackers(OrderTracker lineOrderTracker, OrderTracker trackOrderTracker) {
        this.lineOrderTracker = lineOrderTracker;
        this.trackOrderTracker = trackOrderTracker;
    }

    /**
     * An HTML label with the project line omitted for global tiled sets; notifyListeners also uses
     * it as the fallback name.
     */
    public String getStyleName(int row) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><font color=\"#660099\">");

        if (!tiledSets[row].isGlobal()) {
            sb.append("&nbsp&nbsp<b>PROJECT: </b>");
            sb.append(tiledSets[row].getProjectAnno().getName());
            sb.append("<br>");
        }
        sb.append("&nbsp&nbsp<b>TILED SET: </b>");
        sb.append(tiledSets[row].getName());
        return sb.toString();
    }

    private void notifyListeners(final int row) {
        // syncs both order trackers with the line and track selection of this row
        if (lineOrderTracker == null) {
            return;
        }
        // A style counts only if it is selected and its tiled set belongs to the shown sequence
        // set.
        boolean inactive = isDifferentSeqSet(row);
        boolean lineStyleSelectedAndVisible = lineStyles[row].isSelected() && !inactive;
        boolean trackStyleSelectedAndVisible = trackStyles[row].isSelected() && !inactive;
        if (lineOrderTracker.contains(lineStyles[row])) {
            if (!lineStyleSelectedAndVisible) {
                lineOrderTracker.remove(lineStyles[row]);
            }
        } else if (lineStyleSelectedAndVisible) {
            // A style that was unselected at construction has no name yet, so it gets the HTML
            // label before it first enters the tracker.
            if (lineStyles[row].getName().isEmpty()) {
                lineStyles[row].setName(getStyleName(row));
            }
            lineOrderTracker.insertAtEnd(lineStyles[row]);
        }
        if (trackOrderTracker.contains(trackStyles[row])) {
            // Axis-bound tracks are kept out of the track order even when selected. A selected
            // track that becomes axis-bound is removed, and one that stops being axis-bound is
            // added at the end.
            if (!trackStyleSelectedAndVisible || trackStyles[row].isAxisBound()) {
                trackOrderTracker.remove(trackStyles[row]);
            }
        } else if (trackStyleSelectedAndVisible && !trackStyles[row].isAxisBound()) {
            if (trackStyles[row].getName().isEmpty()) {
                trackStyles[row].setName(getStyleName(row));
            }
            trackOrderTracker.insertAtEnd(trackStyles[row]);
        }
    }
}
