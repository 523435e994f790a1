package plot.browser.data.big;

import annotations.DataSet;
import annotations.location.Location;

import gui.interfaces.EditModeListener;
import gui.interfaces.SelectionListener;
import gui.interfaces.SelectionQuantityListener;
import gui.table.rendererseditors.ResizableTextRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import utilities.gui.ColorStatics;
import utilities.gui.SoundController;

/**
 * Table for browsing locations: single-row selection, no column reordering, rows tinted by strand
 * and optionally by edit-mode value. Clicks notify both listener sets; mouse movement notifies
 * only the hover listeners.
 */
public class DataBrowserTable extends JTable implements EditModeListener {
    /**
     * Use a table model that may or may not have a priority/val column.
     */
    private DataBrowserTableModel currentModel = null;

    //list of selection listeners
    private List<SelectionQuantityListener<Location>> listeners;


    private Set<SelectionListener<Location>> hoverListeners;

    /**
     * Does the current model supply locations that are data-set based or not?
     */
    private boolean lastNonEmptyWasDataSetBased = true;

    public DataBrowserTable(DataBrowserTableModel model) {
        setNewModel(model);
        listeners = new ArrayList<>();
        hoverListeners = new HashSet<>();
        initListener();
    }

    /**
     * add a listener for when hovering over table rows
     *
     * @param listener
     */
    public void addLocationMouseOverListener(SelectionListener<Location> listener) {
        hoverListeners.add(listener);
    }

    /**
     * The outgoing model's kind is recorded before it is replaced, and only if it had rows, so an
     * empty model never changes which headers a later empty model gets.
     */
    public void setNewModel(DataBrowserTableModel newModel) {
        // Reset so the first mouse move over the new model notifies hover listeners, even if the
        // pointer is over the same row index as before.
        lastHoveredRow = -1;
        // This must run before the assignment below, which is the last point where the outgoing
        // model can still be read.
        if (currentModel != null) {
            //model is not null, so the last non-empty model should be set based on what was last given
            //however, if the model was empty, do NOT change this (keep the current state the same)
            if (currentModel.getRowCount() > 0) {
                lastNonEmptyWasDataSetBased = currentModel.isNumbered();
            }
        }
        if (newModel == null) {
            //this creates an empty model, using the headers of the last non-empty model
            newModel = new DataBrowserTableModel(lastNonEmptyWasDataSetBased);
        }
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getTableHeader().setReorderingAllowed(false);

        currentModel = newModel;


        setModel(currentModel);

        // Column classes come from the model's row-0 values, so these renderers cover the value
        // types the model returns.
        setDefaultRenderer(Location.class, new ResizableTextRenderer());
        setDefaultRenderer(String.class, new ResizableTextRenderer());
        setDefaultRenderer(Double.class, new ResizableTextRenderer());
        setDefaultRenderer(Integer.class, new ResizableTextRenderer());

        setFocusable(false);
        updateColumns();
    }

    //mouse over code
    private void initListener() {
        this.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                if (row >= 0) {
                    doSelection(row, true);
                }
            }
        });
        this.addMouseMotionListener(new MouseMotionListener() {

            @Override
            public void mouseDragged(MouseEvent e) {
                //do nothing
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                hoverRowUpdate(rowAtPoint(e.getPoint()));
            }
        });
    }

    private int lastHoveredRow = -1;

    /**
     * A row of -1, from a pointer below the last row, still notifies, and listeners then receive a
     * null location. Repeated moves within one row are ignored.
     */
    public void hoverRowUpdate(int row) {

        if (row == lastHoveredRow) {
            return;
        }

        lastHoveredRow = row;
        Location loc = currentModel.getLocationAtRow(row);
        for (SelectionListener<Location> l : hoverListeners) {
            l.newSelection(loc);
        }
    }

    /**
     * Passes false so a programmatic selection plays no click sound.
     */
    public void selectRow(int row, boolean activateToo) {
        setRowSelectionInterval(row, row);
        scrollIfNecessary(row);
        if (activateToo) {
            doSelection(row, false);
        }
    }

    public boolean hasPrevRow() {
        int row = this.getSelectedRow();
        if (row > 0) {
            return true;
        }
        return false;
    }

    /**
     * With no selection this reports true for any non-empty table, and selectNextRow then selects
     * row 0 (-1 + 1).
     */
    public boolean hasNextRow() {
        int row = this.getSelectedRow();
        if (row == -1) {
            //the -1 case means we have no current selected row, so basically, go to first row
            return !isEmpty();
        }
        if (row < this.getRowCount() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Both non-visible cases scroll the same cell rectangle; scrollRectToVisible moves the view
     * only as far as needed.
     */
    private void scrollIfNecessary(int row) {
        int val = isCellVisible(row, 0);
        // 0 vis
        // 1 above
        // 2 below
        if (val == 0) {
            return;
        } else if (val == 1) {
            scrollRectToVisible(this.getCellRect(row, 0, true));
        } else {
            scrollRectToVisible(this.getCellRect(row, 0, true));
        }
    }

    /**
     * Perform a selection, scrolling the row into view if necessary, and notify the listeners
     * <br><br>
     * <b>playClick</b> if true, a click sound will occur. This sound is disabled
     * when this method is invoked by the selectRow method.
     *
     * @param row
     */
    private void doSelection(int row, boolean playClick) {
        scrollIfNecessary(row);
        if (playClick) {
            SoundController.getInstance().playClick1();
        }
        setRowSelectionInterval(row, row);
        Location loc = currentModel.getLocationAtRow(row);
        for (SelectionQuantityListener<Location> l : listeners) {
            l.newSelection(loc, 1);
        }
        for (SelectionListener<Location> l : hoverListeners) {
            l.newSelection(loc);
        }

    }

    public void selectPrevRow() {
        if (!hasPrevRow()) {
            return;//already at top
        }
        int row = this.getSelectedRow() - 1;

        doSelection(row, true);


    }

    public void selectNextRow() {
        if (!hasNextRow()) {
            return;
        }
        int row = this.getSelectedRow() + 1;
        doSelection(row, true);
    }

    public boolean isEmpty() {
        return this.getRowCount() == 0;
    }

    /**
     * Numbered models have Val, Genes and Location columns (60, 125, 200). Others have Genes and
     * Location (125, 200). Any further column gets 50.
     */
    private void updateColumns() {
        //update the column widths for the table column model
        if (currentModel.isNumbered()) {
            for (int i = 0; i < getModel().getColumnCount(); i++) {
                TableColumn column = getColumnModel().getColumn(i);
                switch (i) {
                    case 0:
                        column.setPreferredWidth(60);
                        break;
                    case 1:
                        column.setPreferredWidth(125);
                        break;
                    case 2:
                        column.setPreferredWidth(200);
                        break;
                    default:
                        column.setPreferredWidth(50);
                }

            }
        } else {
            for (int i = 0; i < getModel().getColumnCount(); i++) {
                TableColumn column = getColumnModel().getColumn(i);
                switch (i) {
                    case 0:
                        column.setPreferredWidth(125);
                        break;
                    case 1:
                        column.setPreferredWidth(200);
                        break;
                    default:
                        column.setPreferredWidth(50);
                }

            }
        }
    }

    /**
     * <b>Returns 0</b> if the cell at rowIndex and vColIndex
     * is totally visible.  <br><b>Returns 1</b> if the cell is
     * not totally visible and lies above the view.  <br><b>Returns 2</b> if the cell is
     * not totally visible otherwise.
     *
     * @param rowIndex  of a cell in a JTable
     * @param vColIndex of a cell in a JTable
     */
    public int isCellVisible(int rowIndex, int vColIndex) {
        JViewport viewport = (JViewport) getParent();
        // This rectangle is relative to the table where the
        // northwest corner of cell (0,0) is always (0,0).
        Rectangle rect = getCellRect(rowIndex, vColIndex, true);
        // The location of the viewport relative to the table
        Point pt = viewport.getViewPosition();
        // Translate the cell location so that it is relative
        // to the view, assuming the northwest corner of the
        // view is (0,0)
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);
        // Check if the whole rectangle is visible.
        boolean visible = new Rectangle(viewport.getExtentSize()).contains(rect);
        if (visible) {
            return 0;//to show that it is visible
        }
        if (rect.y < 0) {
            return 1;
        }
        return 2;


    }

    public void addListener(SelectionQuantityListener<Location> listener) {
        listeners.add(listener);

    }

    public void removeListener(SelectionQuantityListener<Location> listener) {
        listeners.remove(listener);
    }


    /**
     * Restricts painting to the visible part of the table, so only what the viewport shows is
     * drawn.
     */
    public void paintComponent(Graphics g) {
        ((Graphics2D) g).setClip(this.getVisibleRect());
        super.paintComponent(g);
    }

    private Color minusColor = new Color(100, 0, 0);
    private Color plusColor = Color.BLUE;

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (currentModel.getRowCount() == 0) {
            return c;
        }
        if (c instanceof JLabel) {
            ((JLabel) c).setHorizontalAlignment(JLabel.LEFT);
        }
        boolean plus = currentModel.getLocationAtRow(row).isPlusStrand();
        if (!plus) {
            c.setForeground(minusColor);
        } else {
            c.setForeground(plusColor);
        }

        if (currentModel.isEditModeColored()) {
            Integer val = currentModel.getEditModeValue(row);
            if (val == null) {
                c.setBackground(ColorStatics.VERY_LIGHT_GRAY);
            } else if (val == 1) {
                c.setBackground(ColorStatics.VERY_LIGHT_BLUE);
            } else {
                c.setBackground(ColorStatics.LIGHT_YELLOW);
            }

        }

        return c;
    }

    @Override
    public void editModeToggled(DataSet dataSet, Location loc, Integer oldValue, Integer newValue) {
        currentModel.editModeToggled(loc.getUNIQUE_ID(), newValue);
    }


}
