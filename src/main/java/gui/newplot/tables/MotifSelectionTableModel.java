/*
 * Holds one row per motif from the motif index, in name order. Each row has its own working motif
 * copy, track style, score cutoff and logo label, stored in parallel arrays indexed by motif
 * index. Rows can be hidden by the hide-unselected switch or by a project filter. hiddenRows lists
 * the hidden motif indices and rowRemap maps each visible row to its motif index; updateHiddenRows
 * rebuilds both together. Clicks on the checkbox, track and logo cells act through isCellEditable.
 * Selection changes feed an optional OrderTracker, and getTrackSettingsForSelected exports the
 * selected tracks.
 */
package gui.newplot.tables;

import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.PlotSegmentFormat;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.UpdateListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.newplot.choosers.MotifTrackStyleChooser;
import gui.newplot.tables.ordering.OrderTracker;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.math.util.MathUtils;

import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;

import settings.GlobalSettings;

import utilities.gui.ColorPool;

public class MotifSelectionTableModel extends AbstractTableModel {

    /**
     * Motif indices that are hidden, in ascending order because updateHiddenRows adds them in a
     * single forward pass.
     */
    private final List<Integer> hiddenRows = new ArrayList<Integer>();
    /**
     * Maps view rows 0 to getRowCount()-1 to motif indices; for any other row, adjustRow unboxes
     * null and throws NullPointerException.
     */
    private final Map<Integer, Integer> rowRemap = new HashMap<Integer, Integer>();
    /**
     * trackStyles, motifs, motifLabels and cutoffs are parallel arrays indexed by motif index, not
     * by view row.
     */
    private final TrackStyle[] trackStyles;
    /**
     * Null until setOrderTracker is called, and notifyListeners does nothing while it is null, so
     * the notifications sent during construction have no effect.
     */
    private OrderTracker trackOrderTracker;
    /**
     * When non-null, motifs of other non-global projects are hidden; projects are compared by
     * reference.
     */
    private ProjectAnno showProject = null;
    private boolean hideUnselected = false;
    /**
     * The column order must agree with getValueAt, getColumnClass, isCellEditable and the table's
     * width switch.
     */
    private String[] columnNames = {"", "Track", "Score Cutoff", "Project", "Name", "Max Score", "Bit Score", "Motif"};
    private final ScorableSeq[] motifs;
    private final AbstractMotifLogoLabel[] motifLabels;
    /**
     * The cutoffs shown and edited in column 2; they are written into the motifs only when
     * getTrackSettingsForSelected exports them.
     */
    private final double[] cutoffs;

    /**
     * A motif named in the saved motif tracks takes its cutoff unrounded from the saved motif. Any
     * other motif uses its annotation's preferred cutoff, falling back to its suggested cutoff,
     * rounded to two places (3.14159 becomes 3.14). Saved track styles are rebuilt with their
     * colours claimed from the pool.
     */
    public MotifSelectionTableModel(ColorPool colorPool, int rowHeight, PlotDisplaySettings initSettings) {

        ScorableSeq[] dbMotifs = MotifIndex.getInstance().getMotifsOrderedByName().toArray(new ScorableSeq[0]);
        int numRows = dbMotifs.length;
        if (initSettings != null) {
            hideUnselected = initSettings.isHideUnselectedInMenu();
        }

        motifLabels = new AbstractMotifLogoLabel[numRows];
        cutoffs = new double[numRows];
        // Keyed by motif name; when two saved tracks share a name, the later one wins.
        Map<String, TrackSettings> motifName2ts = new HashMap<String, TrackSettings>();
        if (initSettings != null) {
            List<TrackSettings> tracks = initSettings.getMotifTrackSettings();
            for (TrackSettings ts : tracks) {
                motifName2ts.put(ts.getOptionalMotif().getName(), ts);
            }
        }

        motifs = new ScorableSeq[dbMotifs.length];
        for (int i = 0; i < numRows; i++) {
            if (motifName2ts.containsKey(dbMotifs[i].getName())) {
                cutoffs[i] = motifName2ts.get(dbMotifs[i].getName()).getOptionalMotif().getSuggestedCutoff();
                motifs[i] = motifName2ts.get(dbMotifs[i].getName()).getOptionalMotif().getCopy();
                motifs[i] = dbMotifs[i].getCopy();
                motifs[i].setSuggestedCutoff(motifName2ts.get(dbMotifs[i].getName()).getOptionalMotif().getSuggestedCutoff());
            } else {
                MotifAnnotation annotation = dbMotifs[i].getOptionalAnnotation();
                Double preferredCutoff = annotation != null ? annotation.getOptionalPreferredCutoff() : null;
                double cutoff = preferredCutoff != null ? preferredCutoff : dbMotifs[i].getSuggestedCutoff();
                cutoffs[i] = MathUtils.round(cutoff, 2);
                motifs[i] = dbMotifs[i].getCopy();
            }
            motifLabels[i] = MotifUtilities.getLogoLabel(motifs[i], AbstractMotifLogoLabel.getTableHeight(rowHeight),
                    AbstractMotifLogoLabel.getTablePosWidth(motifs[i]), false, false);
            // Any update to a logo label refreshes the whole table.
            motifLabels[i].addListener(new UpdateListener() {

                @Override
                public void updated(Object o) {
                    fireTableDataChanged();
                }
            });
        }

        trackStyles = new TrackStyle[numRows];
        for (int i = 0; i < numRows; i++) {
            if (initSettings != null
                    && initSettings.getTrackStyleForMotifName(motifs[i].getName()) != null) {
                TrackStyle ts = initSettings.getTrackStyleForMotifName(motifs[i].getName());
                // The new style copies axis binding, selection, order, title, height and colour
                // from the saved style.
                trackStyles[i] = new TrackStyle(null, null, PlotSegmentFormat.TrackMotif, ts.isAxisBound(), ts.isSelected(), colorPool);
                trackStyles[i].setOrder(ts.getOrder());
                trackStyles[i].setPreferredTrackTitle(ts.getPreferredTrackTitle());
                if (trackStyles[i].isSelected()) {
                    trackStyles[i].setName(getStyleName(i));
                }
                if (ts.getPreferredTrackHeight() != null) {
                    trackStyles[i].setPreferredTrackHeight(ts.getPreferredTrackHeight());
                }
                trackStyles[i].setColor(ts.getColor());
                // Claiming the saved colour means the pool does not hand it to another track.
                colorPool.claimColor(ts.getColor());
            } else {
                trackStyles[i] = new TrackStyle(null, null, PlotSegmentFormat.TrackMotif, false, false, colorPool);
            }
            Double height = trackStyles[i].getPreferredTrackHeight();
            if (height == null) {
                trackStyles[i].setPreferredTrackHeight(height);
            }
        }
        // With hiddenRows still empty this builds an identity mapping. The real filtering and the
        // second remap happen in updateHiddenRows once the listeners are attached.
        updateRowRemap();
        addUpdateListeners();
        updateHiddenRows();//triggers fireTableDataChanged

    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return motifs.length - hiddenRows.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * When no rows are visible, every column reports String. Otherwise columns 0, 3 and 4 take the
     * class of the first visible row's value, which chooses the table's renderers for them.
     */
    @Override
    public Class getColumnClass(final int c) {
        if (getRowCount() == 0) {
            return String.class;
        }

        switch (c) {
            case 1:
                return TrackStyle.class;
            case 2:
                return Double.class;
            case 5:
                return Double.class;
            case 6:
                return Double.class;
            case 7:
                return AbstractMotifLogoLabel.class;
            default:
                return getValueAt(0, c).getClass();
        }

    }

    @Override
    public Object getValueAt(int row, int col) {
        // The incoming row is a view row and is mapped to a motif index before any array is read.
        row = adjustRow(row);
        switch (col) {
            case 0:
                return trackStyles[row].isSelected();
            case 1:
                return trackStyles[row];
            case 2:
                return cutoffs[row];
            case 3:
                MotifAnnotation ma = motifs[row].getOptionalAnnotation();
                // Global or unannotated motifs show the global project.
                if (ma != null && ma.isGlobal() == false) {
                    return ma.getProjectAnno();
                } else {
                    return ProjectAnno.getGlobal(null);
                }
            case 4:
                return motifs[row].getName();
            case 5:
                return MathUtils.round(motifs[row].getMaxPossibleScore(), 2);
            case 6:
                return MathUtils.round(motifs[row].getBitScore(), 2);
            case 7:
                // Each logo is loaded the first time its cell value is requested, so only rows
                // that are rendered or sorted pay that cost.
                if (!motifLabels[row].isLoaded()) {
                    motifLabels[row].loadMotif();
                }
                return motifLabels[row];
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        int adjRow = adjustRow(row);
        switch (col) {
            case 2:
                cutoffs[adjRow] = MathUtils.round((Double) value, 2);
            default://some things don't need to change
        }

        fireTableCellUpdated(row, col);

    }

    /**
     * Acts as a click handler. Column 7 reverses the logo, column 0 toggles the track, and column
     * 1 selects the track and opens the style chooser modally. Only column 2 reports editable, so
     * only cutoffs reach the spinner editor.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        int adjRow = adjustRow(row);
        if (col == 7) {
            motifLabels[adjRow].reverseMotif();
            fireTableRowsUpdated(row, row);
            return false;
        }

        if (col == 0) {
            trackStyles[adjRow].setSelected(!trackStyles[adjRow].isSelected());
            // With hideUnselected on, a deselected row disappears, so the hidden rows are fully
            // rebuilt instead of refreshing one row.
            if (hideUnselected && !trackStyles[adjRow].isSelected()) {
                updateHiddenRows();
            } else {
                fireTableRowsUpdated(row, row);
            }
        } else if (col == 1) {
            // Opening the chooser always leaves the track selected.
            if (!trackStyles[adjRow].isSelected()) {
                trackStyles[adjRow].setSelected(true);
                fireTableRowsUpdated(row, row);
            }
            MotifTrackStyleChooser chooser = new MotifTrackStyleChooser(trackStyles[adjRow]);
            GUIController.getInstance().launchInModalFrame(chooser, new Dimension(450, 550), "Choose Motif Track Properties");
            fireTableRowsUpdated(row, row);
        }
        return col == 2;
    }

    /**
     * Walks the visible rows in order, skipping hidden indices. For example, with 5 motifs and
     * hiddenRows [1, 2], rows 0, 1 and 2 map to 0, 3 and 4. hiddenRows must already be current,
     * because getRowCount uses its size.
     */
    private void updateRowRemap() {
        rowRemap.clear();
        int offset = 0;
        for (int i = 0; i < getRowCount(); i++) {
            while (hiddenRows.contains(i + offset)) {
                offset++;
            }
            rowRemap.put(i, i + offset);
        }
        fireTableDataChanged();
    }

    /**
     * The unselected check comes first and skips the project check. A motif is hidden by the
     * project filter when it has a non-global annotation from another project; if such a motif is
     * selected, a warning goes to the bottom display. After the remap, every motif is offered to
     * the order tracker again.
     */
    private void updateHiddenRows() {
        hiddenRows.clear();
        for (int i = 0; i < motifs.length; i++) {
            boolean selected = trackStyles[i].isSelected();
            if (hideUnselected && !selected) {
                hiddenRows.add(i);
                continue;
            }
            MotifAnnotation ma = motifs[i].getOptionalAnnotation();
            if (showProject != null && ma != null
                    && ma.isGlobal() == false
                    && ma.getProjectAnno() != showProject) {
                hiddenRows.add(i);
                if (selected) {
                    BottomDisplay.getInstance().setText("Warning: Project filter is hiding selected material.", 5000);
                }
            }
        }
        updateRowRemap();//triggers fireTableDataChanged
        for (int row = 0; row < motifs.length; row++) {
            notifyListeners(row);
        }
    }

    public void hideUnselected(boolean hideUnselected) {
        this.hideUnselected = hideUnselected;
        updateHiddenRows();
    }

    /**
     * Passing null removes the project filter.
     */
    public void showProjectOrNullForAll(ProjectAnno proj) {
        showProject = proj;
        updateHiddenRows();
    }

    /**
     * A null sequence set passes null background frequencies. The whole table then refreshes
     * because Max Score and Bit Score are read from the motifs.
     */
    public void setCurrentSequenceSet(SequenceSet seqSet) {
        double bgFreq[];
        if (seqSet == null) {
            bgFreq = null;
        } else {
            bgFreq = GlobalSettings.getInstance().getPreferredBGFrequencies(seqSet);
        }
        MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(bgFreq, motifs, false);
        fireTableDataChanged();
    }

    /**
     * Includes every selected motif, hidden or not. The edited cutoff is written into the working
     * motif before getCopy is taken.
     */
    public List<TrackSettings> getTrackSettingsForSelected() {
        List<TrackSettings> list = new ArrayList<TrackSettings>();
        for (int i = 0; i < trackStyles.length; i++) {
            TrackStyle ts = trackStyles[i];
            if (ts.isSelected()) {
                motifs[i].setSuggestedCutoff(cutoffs[i]);
                list.add(new TrackSettings(motifs[i].getCopy(), ts));
            }
        }
        return list;
    }

    /**
     * Returns the working motif objects themselves, in motif-index order rather than sorted order.
     */
    public List<ScorableSeq> getCurrentlyVisibleMotifs() {
        List<ScorableSeq> visible = new ArrayList<ScorableSeq>();
        for (int i = 0; i < motifs.length; i++) {
            if (!hiddenRows.contains(i)) {
                visible.add(motifs[i]);
            }
        }
        return visible;
    }

    private int adjustRow(int row) {
        return rowRemap.get(row);
    }

    /**
     * The argument is a motif index, not a view row.
     */
    public String getStyleName(int row) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><font color=\"#C35617\">");
        sb.append("&nbsp&nbsp<b>MOTIF: </b>");
        sb.append(motifs[row].getName());
        return sb.toString();
    }

    private void addUpdateListeners() {
        for (int i = 0; i < trackStyles.length; i++) {
            final int row = i;
            // Each style update re-syncs the order tracker and refreshes the row only while it is
            // visible. The view row is computed on each update because hiding shifts positions.
            trackStyles[i].addUpdateListener(new UpdateListener() {

                @Override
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
     * Visible row for a motif index, or -1 when that motif is hidden.
     */
    private int viewRow(int index) {
        if (hiddenRows.contains(index)) {
            return -1;
        }
        // Subtracts one for each hidden index below it; index 4 with hidden [1, 2] gives view row
        // 2, the inverse of rowRemap.
        int view = index;
        for (Integer hidden : hiddenRows) {
            if (hidden < index) {
                view--;
            }
        }
        return view;
    }

    /**
     * Existing selections are not pushed here; they reach the tracker on the next updateHiddenRows
     * or style update.
     */
    public void setOrderTracker(OrderTracker trackOrderTracker) {
        this.trackOrderTracker = trackOrderTracker;
    }

    /**
     * Removes a deselected style from the tracker and adds a newly selected one, naming it first
     * if its name is empty. Axis-bound styles are never added or removed here.
     */
    private void notifyListeners(int row) {
        if (trackOrderTracker == null) {
            return;
        }
        boolean trackStyleSelected = trackStyles[row].isSelected();
        if (trackStyles[row].isAxisBound()) {
            return;
        }
        if (trackOrderTracker.contains(trackStyles[row])) {
            if (!trackStyleSelected) {
                trackOrderTracker.remove(trackStyles[row]);
            }
        } else {
            if (trackStyleSelected) {
                if (trackStyles[row].getName().isEmpty()) {
                    trackStyles[row].setName(getStyleName(row));
                }
                trackOrderTracker.addToFirstCompatibleOrder(trackStyles[row]);
            }
        }
    }

}
