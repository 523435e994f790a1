/*
 * Shows every indexed motif as a sortable row in which the user ticks tracks, edits score cutoffs
 * and finds a motif by name. The table wraps a MotifSelectionTableModel in a TableSorter, so each
 * getModel() lookup here goes through the sorter's row order. Mouse motion records the hovered
 * row. prepareRenderer then colours that row, greys out rows whose track is unselected and bolds
 * the motif found by the last search. Ctrl-F opens a modal search over the currently visible
 * motifs and scrolls to the row that is chosen.
 */
package gui.newplot.tables;

import annotations.ProjectAnno;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.main.GUIController;
import gui.manager.tables.MotifTable;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.table.rendererseditors.MotifLogoLabelRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.TextSizedByValueRenderer;
import gui.table.rendererseditors.ToolTipRenderer;
import gui.table.rendererseditors.TrackStyleRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jvnet.lafwidget.animation.FadeConfigurationManager;
import org.jvnet.lafwidget.animation.FadeKind;

import plot.settings.PlotDisplaySettings;
import plot.settings.TrackStyle;

import utilities.gui.ColorPool;

public class MotifSelectionTable extends JTable {

    /**
     * Kept beside the sorter so model-specific calls such as getCurrentlyVisibleMotifs and
     * getCoreModel reach the real model directly.
     */
    private final MotifSelectionTableModel model;
    private static Color emptyFieldColor = new Color(20, 0, 0);
    private static Color disabledRowColor = new Color(95, 95, 95);
    /**
     * View row under the mouse pointer, or -1 when the pointer has left the table; prepareRenderer
     * reads it.
     */
    private int rollOverRowIndex = -1;
    /**
     * Set only by a search that finds a row; nothing here resets it to null, so that row stays
     * bold until a later search replaces it.
     */
    private ScorableSeq lastSearchedMotif = null;

    public MotifSelectionTable(final ColorPool colorPool, final PlotDisplaySettings initSettings) {
        super();

        // Uses the same row height as MotifTable so the logo labels the model builds fit the rows
        // set below.
        model = new MotifSelectionTableModel(colorPool, MotifTable.rowHeight, initSettings);
        // The sorter becomes the table's model, so every getModel() call below reads rows in
        // sorted view order.
        TableSorter sorterModel = new TableSorter(model, getTableHeader());
        setModel(sorterModel);
        getTableHeader().setReorderingAllowed(false);

        // Selection and focus are switched off; the hover colouring in prepareRenderer provides
        // the only row highlight.
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);
        setFocusable(false);

        RollOverListener rollOverListener = new RollOverListener();
        addMouseMotionListener(rollOverListener);
        addMouseListener(rollOverListener);

        setDefaultRenderer(TrackStyle.class, new TrackStyleRenderer(false));
        setDefaultRenderer(AbstractMotifLogoLabel.class, new MotifLogoLabelRenderer());
        setDefaultRenderer(Double.class, new TextSizedByValueRenderer());
        // Only the cutoff column accepts edits, because the model reports column 2 alone as
        // editable. Its spinner runs from -5.0 to 20.0 in steps of 0.1. Max Score and Bit Score
        // are also Double but are never edited.
        setDefaultEditor(Double.class, new SpinnerEditor(-5.0, 20.0, 0.10d));
        setDefaultRenderer(ProjectAnno.class, new ToolTipRenderer(true));
        // The logo column sorts shorter motifs first and breaks length ties by name in reverse
        // order; two length-8 motifs named A and B therefore order as B, then A.
        sorterModel.setColumnComparator(AbstractMotifLogoLabel.class, new Comparator<AbstractMotifLogoLabel>() {

            @Override
            public int compare(AbstractMotifLogoLabel label1, AbstractMotifLogoLabel label2) {
                ScorableSeq motif1 = label1.getMotif();
                ScorableSeq motif2 = label2.getMotif();
                if (motif1.getLength() != motif2.getLength()) {
                    return Integer.valueOf(motif1.getLength()).compareTo(motif2.getLength());
                } else {
                    return motif2.getName().compareTo(motif1.getName());
                }

            }
        });

        // Widths follow the model's eight columns: a narrow checkbox, the track, cutoff and
        // project columns, a wider name column and a 500-pixel logo column. The default case
        // applies to any column beyond these.
        TableColumn column = null;
        for (int i = 0; i < getModel().getColumnCount(); i++) {

            column = getColumnModel().getColumn(i);

            switch (i) {
                case 0:
                    column.setPreferredWidth(15);
                    break;
                case 1:
                    column.setPreferredWidth(50);
                    break;
                case 2:
                    column.setPreferredWidth(50);
                    break;
                case 3:
                    column.setPreferredWidth(75);
                    break;
                case 4:
                    column.setPreferredWidth(150);
                    break;
                case 5:
                    column.setPreferredWidth(50);
                    break;
                case 6:
                    column.setPreferredWidth(50);
                    break;
                case 7:
                    column.setPreferredWidth(500);
                    break;
                default:
                    column.setPreferredWidth(300);
            }
        }
        setRowHeight(MotifTable.rowHeight);
        // Turning off the look-and-feel's rollover and selection fades makes the custom hover
        // colouring change at once.
        FadeConfigurationManager.getInstance().disallowFades(FadeKind.ROLLOVER, this);
        FadeConfigurationManager.getInstance().disallowFades(FadeKind.SELECTION, this);

        setSearchListener();
    }

    //launch search dialog in response to ctrl-F
    public void setSearchListener() {

        // WHEN_IN_FOCUSED_WINDOW lets Ctrl-F fire even though the table itself is not focusable.
        InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
        inputMap.put(key, "searchMe");

        actionMap.put("searchMe",
                new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Rows hidden by the model's filters are excluded; with no visible rows,
                        // no dialog opens.
                        List<ScorableSeq> visible = model.getCurrentlyVisibleMotifs();
                        if (visible.isEmpty()) {
                            return;
                        }
                        MotifUtilities.sortByName(visible);
                        SearchBox<ScorableSeq> searchBox = new SearchBox<ScorableSeq>(visible.toArray(new ScorableSeq[visible.size()]));
                        GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Motif Search");
                        // The choice is read after launchInModalFrame returns; a null result
                        // leaves the table unchanged.
                        ScorableSeq selected = searchBox.getSelectedItem();
                        if (selected != null) {
                            selectRowForHighlight(selected);
                        }
                    }
                });
    }

    /**
     * Finds the first view row whose name-column string equals motif.toString(). It first scrolls
     * to the last row and then to the match, which tends to place the match near the top of the
     * viewport instead of at its bottom edge. The data-changed event repaints the table so the
     * bold font appears. If no row matches, the motif is still recorded, but nothing scrolls or
     * repaints.
     */
    private void selectRowForHighlight(ScorableSeq motif) {
        lastSearchedMotif = motif;
        int numRows = getModel().getRowCount();
        for (int i = 0; i < numRows; i++) {
            boolean found = getModel().getValueAt(i, 4).toString().equals(motif.toString());
            if (found) {
                Rectangle rect = getCellRect(numRows - 1, 4, true);
                scrollRectToVisible(rect);
                rect = getCellRect(i, 4, true);
                scrollRectToVisible(rect);
                model.fireTableDataChanged();
                return;
            }
        }
    }

    public MotifSelectionTableModel getCoreModel() {
        return model;
    }

    /**
     * Column 1 holds the row's TrackStyle, which decides the greying; the name in column 4 is
     * compared with the searched motif's name to decide bolding. The hover colours take precedence
     * over the disabled colours. On a hovered row, empty (null) cells get the dark empty-field
     * background.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        boolean rollOver = row == rollOverRowIndex;
        Boolean rowDisabled = !((TrackStyle) getModel().getValueAt(row, 1)).isSelected();
        Boolean nullObject = getModel().getValueAt(row, column) == null;
        boolean wasSearched = lastSearchedMotif != null ? getModel().getValueAt(row, 4).equals(lastSearchedMotif.getName()) : false;
        // The lookups above run first; the colours and font below then override what the renderer
        // set for this cell.
        Component c = super.prepareRenderer(renderer, row, column);

        if (rollOver) {
            c.setForeground(getSelectionForeground());
            c.setBackground(getSelectionBackground());
            if (nullObject) {
                c.setBackground(emptyFieldColor);
            }
        } else if (rowDisabled) {
            c.setBackground(disabledRowColor);
            c.setForeground(Color.WHITE);
        }

        if (wasSearched) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }

        return c;
    }

    /**
     * Stores the hovered view row and repaints the whole table, but only when the row changes.
     * rowAtPoint returns -1 below the last row, which clears the hover.
     */
    private class RollOverListener extends MouseInputAdapter {

        @Override
        public void mouseExited(MouseEvent e) {
            rollOverRowIndex = -1;
            repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            final int row = rowAtPoint(e.getPoint());
            if (row != rollOverRowIndex) {
                rollOverRowIndex = row;
                repaint();
            }
        }
    }

    /**
     * A single spinner is shared by all Double cells; its value is replaced with the cell's value
     * whenever editing starts.
     */
    public class SpinnerEditor extends AbstractCellEditor implements TableCellEditor {

        final JToolTippedSpinner spinner;

        // Initializes the spinner.
        public SpinnerEditor(double min, double max, double step) {

            // The initial value is min, and it is overwritten by the first cell edited.
            SpinnerNumberModel model = new SpinnerNumberModel(min, min, max, step);
            spinner = new JToolTippedSpinner(model);
            spinner.activateUpdateCheck();
            spinner.setFont(spinner.getFont().deriveFont(16f).deriveFont(Font.BOLD));
        }

        // Prepares the spinner component and returns it.
        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column) {
            spinner.setValue(value);
            return spinner;
        }

        // Enables the editor on any mouse click.
        @Override
        public boolean isCellEditable(EventObject evt) {
            if (evt instanceof MouseEvent) {
                // One click starts editing, where a text-field editor needs two clicks by default;
                // editing started by keyboard or by code is always allowed.
                return ((MouseEvent) evt).getClickCount() >= 1;
            }

            return true;
        }

        // Returns the spinners current value.
        @Override
        public Object getCellEditorValue() {
            return spinner.getValue();
        }
    }
}
