/*
 * Shows one row per tiled set in a sortable Swing table whose six columns hold the line checkbox,
 * line style, track checkbox, track style, tiled set and project, all read from a
 * TiledSetSettingsTableModel behind a TableSorter. prepareRenderer greys out halves of a row whose
 * style is unselected, and paints the row under the mouse, which a RollOverListener tracks, in
 * selection colours. Ctrl+F opens a modal search over the tiled sets the model currently shows.
 * The chosen set is scrolled into view and drawn in bold until another search replaces it.
 */
package gui.newplot.tables;

import annotations.DataSet;
import annotations.ProjectAnno;
import annotations.TiledSet;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.table.rendererseditors.LineStyleRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;
import gui.table.rendererseditors.TrackStyleRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jvnet.lafwidget.animation.FadeConfigurationManager;
import org.jvnet.lafwidget.animation.FadeKind;

import plot.settings.LineStyle;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackStyle;

import utilities.gui.ColorPool;

public class TiledSetSettingsTable extends JTable {

    private final TiledSetSettingsTableModel tiledSetSettingsTableModel;
    /**
     * Used only for a rolled-over cell whose model value is null, so an empty field stays visible
     * against the selection colour.
     */
    private static Color emptyFieldColor = new Color(30, 0, 0);
    private static Color disabledRowColor = new Color(95, 95, 95);
    /**
     * -1 means the mouse is over no row; mouseExited resets it to -1 and mouseMoved sets it from
     * rowAtPoint.
     */
    private int rollOverRowIndex = -1;
    /**
     * Compared by identity with the value in column 4, so only that exact TiledSet instance is
     * drawn in bold.
     */
    private TiledSet lastSearchedTiledSet = null;


    public TiledSetSettingsTable(TiledSet[] tiledSets, ColorPool pool, PlotDisplaySettings initSettings) {
        tiledSetSettingsTableModel = new TiledSetSettingsTableModel(tiledSets, pool, initSettings);
        // From here getModel() returns the sorter, so row indices passed to getValueAt or
        // getCellRect are in sorted view order. The unsorted core model is kept in
        // tiledSetSettingsTableModel and handed out by getCoreModel.
        TableSorter sorterModel = new TableSorter(tiledSetSettingsTableModel, this.getTableHeader());
        setModel(sorterModel);
        getTableHeader().setReorderingAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(false);
        // Because the table never takes focus, the search key below has to be bound in the
        // WHEN_IN_FOCUSED_WINDOW input map.
        this.setFocusable(false);
        sorterModel.setColumnComparator(DataSet.class, new Comparator<DataSet>() {
            public int compare(DataSet arg0, DataSet arg1) {
                // Equal names fall back to DataSet's own compareTo for a stable order; otherwise
                // names are compared case-insensitively by lower-casing both.
                if (arg0.getName().equals(arg1.getName())) {
                    return arg0.compareTo(arg1);
                } else {
                    return arg0.getName().toLowerCase().compareTo(arg1.getName().toLowerCase());
                }
            }
        });
        RollOverListener lst = new RollOverListener();
        addMouseMotionListener(lst);
        addMouseListener(lst);
        // JTable picks these by the class that the core model's getColumnClass reports for row 0,
        // so they depend on columns 1, 3, 4 and 5 returning these types.
        setDefaultRenderer(LineStyle.class, new LineStyleRenderer());
        setDefaultRenderer(TrackStyle.class, new TrackStyleRenderer(false));
        setDefaultRenderer(TiledSet.class, new ToolTipRenderer());
        setDefaultRenderer(ProjectAnno.class, new ToolTipRenderer(true));

        TableColumn column = null;
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            // Columns 0 and 2 hold the Boolean checkboxes and are capped at 20 pixels; the style
            // and name columns start at 125.
            switch (i) {
                case 0:
                case 2:
                    column.setPreferredWidth(20);
                    column.setMaxWidth(20);
                    break;
                case 1:
                    column.setPreferredWidth(125);
                    break;
                case 3:
                    column.setPreferredWidth(125);
                    break;
                case 4:
                    column.setPreferredWidth(125);
                    break;
                case 5:
                    column.setPreferredWidth(125);
                    break;
                default:
                    column.setPreferredWidth(200);
                    break;
            }
        }
        // Turns off the look-and-feel's rollover and selection fade animations on this table.
        FadeConfigurationManager.getInstance().disallowFades(FadeKind.ROLLOVER, this);
        FadeConfigurationManager.getInstance().disallowFades(FadeKind.SELECTION, this);
        setSearchListener();
    }

    public void setSearchListener() {
        InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = this.getActionMap();
        // Ctrl+F fires "searchMe" whenever the table's window has focus.
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);
        inputMap.put(key, "searchMe");
        actionMap.put("searchMe", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Returns a fresh list built from the model's hidden-row state, so sorting it
                // below does not touch the model.
                List<TiledSet> visible = tiledSetSettingsTableModel.getCurrentlyVisibleTiledSets();
                if (visible.isEmpty()) {
                    return;
                }
                // Case-sensitive String.compareTo, so upper-case names come before lower-case ones
                // in the search list.
                Collections.sort(visible, new Comparator<TiledSet>() {
                    @Override
                    public int compare(TiledSet o1, TiledSet o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                SearchBox<TiledSet> searchBox = new SearchBox<TiledSet>(visible.toArray(new TiledSet[visible.size()]));
                GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Tiled Set Search");
                // Read after the modal frame returns; null means nothing was picked, and the
                // previous highlight is then left as it was.
                TiledSet selected = searchBox.getSelectedItem();
                if (selected != null) {
                    selectRowForHighlight(selected);
                }
            }
        });
    }

    private void selectRowForHighlight(TiledSet selected) {
        lastSearchedTiledSet = selected;
        int numRows = getModel().getRowCount();
        Rectangle rect;
        for (int i = 0; i < numRows; i++) {
            // Goes through the sorter, so i is a view row. The loop stops at the first row whose
            // column 4 holds the same instance.
            boolean found = getModel().getValueAt(i, 4) == selected;
            if (found) {
                // Scrolling to the last row first and then back up to row i makes
                // scrollRectToVisible stop with the found row at the top of the viewport rather
                // than at its bottom edge.
                rect = getCellRect(numRows - 1, 5, true);
                scrollRectToVisible(rect);
                rect = getCellRect(i, 5, true);
                scrollRectToVisible(rect);
                // Repaints every row so the new bold highlight appears and the old one disappears.
                tiledSetSettingsTableModel.fireTableDataChanged();
                return;
            }
        }
    }

    public TiledSetSettingsTableModel getCoreModel() {
        return tiledSetSettingsTableModel;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // Whole-row state comes from the two style columns. Example: line style selected and track
        // style not, so rowDisabled is false.
        boolean rollOver = row == rollOverRowIndex;
        boolean lineSelected = ((LineStyle) getModel().getValueAt(row, 1)).isSelected();
        boolean trackSelected = ((TrackStyle) getModel().getValueAt(row, 3)).isSelected();
        boolean rowDisabled = !lineSelected && !trackSelected;
        boolean cellSelected = !rowDisabled;
        // In that example columns 0 and 1 follow the line style and stay normal, columns 2 and 3
        // follow the track style and turn grey, and columns 4 and 5 keep the row state and stay
        // normal.
        if (column == 1 || column == 0) {
            cellSelected = lineSelected;
        } else if (column == 3 || column == 2) {
            cellSelected = trackSelected;
        }
        // Only consulted for a rolled-over row, where a null cell gets emptyFieldColor.
        Boolean nullObject = getModel().getValueAt(row, column) == null;
        boolean wasSearched = lastSearchedTiledSet != null && getModel().getValueAt(row, 4) == lastSearchedTiledSet;
        // The default renderer runs first so that the colour and font changes below override
        // whatever it set.
        Component c = super.prepareRenderer(renderer, row, column);
        // Roll-over takes precedence, so a disabled row under the mouse shows selection colours
        // instead of grey.
        if (rollOver) {
            c.setForeground(getSelectionForeground());
            c.setBackground(getSelectionBackground());
            if (nullObject) {
                c.setBackground(emptyFieldColor);
            }
        } else if (rowDisabled || !cellSelected) {
            c.setBackground(disabledRowColor);
            c.setForeground(Color.WHITE);
        }
        // Bold is applied regardless of roll-over or disabled state.
        if (wasSearched) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }
        return c;
    }

    private class RollOverListener extends MouseInputAdapter {

        @Override
        public void mouseExited(MouseEvent e) {
            rollOverRowIndex = -1;
            repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // rowAtPoint gives -1 below the last row, which clears the highlight; repainting only
            // on a change avoids a repaint for every mouse move.
            int row = rowAtPoint(e.getPoint());
            if (row != rollOverRowIndex) {
                rollOverRowIndex = row;
                repaint();
            }
        }
    }
}
