/*
 * Single-selection table over SequenceHitTableModel, wrapped in a TableSorter so the header can
 * sort the rows. Because the view may be sorted, each row index from a mouse event is mapped back
 * through getUnsortedRowNumber before the model is asked for the Location. Clicks go to the
 * SelectionQuantityListeners with the click count, mouse movement goes to the hover
 * SelectionListeners, and prepareRenderer colours each row by its strand column.
 */
package plot.browsers.sequence;

import annotations.location.Location;

import gui.interfaces.SelectionListener;
import gui.interfaces.SelectionQuantityListener;
import gui.table.rendererseditors.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import utilities.gui.SoundController;

public class SequenceHitTable extends JTable {

  private final SequenceHitTableModel model;
  private final TableSorter sorterModel;
  private Color minusColor = new Color(100, 0, 0);
  private Color plusColor = Color.BLUE;

  /**
   * Click listeners keep registration order; hover listeners are a set, so one listener added
   * twice is notified once.
   */
  private List<SelectionQuantityListener<Location>> listeners;
  private Set<SelectionListener<Location>> hoverListeners;
  /**
   * Starts at -1, the value rowAtPoint gives outside any row, so moving over empty space before
   * any row is hovered sends nothing.
   */
  private int lastHoveredRow = -1;

  public SequenceHitTable(SequenceHitTableModel model) {
    this.model = model;
    setColumnSelectionAllowed(false);
    setRowSelectionAllowed(true);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    sorterModel = new TableSorter(model, getTableHeader());

    this.getTableHeader().setReorderingAllowed(false);

    this.setModel(sorterModel);

    this.setDefaultRenderer(Integer.class, new SequenceHitRenderer());

    listeners = new ArrayList<SelectionQuantityListener<Location>>();
    hoverListeners = new HashSet<SelectionListener<Location>>();
    this.setFocusable(false);

    updateColumns();
    initListener();
  }

  public void addLocationMouseOverListener(
      SelectionListener<Location> listener) {
    hoverListeners.add(listener);
  }

  public void hoverRowUpdate(int row) {

    // Listeners fire only when the hovered row changes, not on every mouse move within a row.
    if (row == lastHoveredRow) {
      return;
    } else {
      lastHoveredRow = row;
    }

    // A negative row passes through unmapped; getLocationAtRow returns null for it, so leaving the
    // rows sends the listeners a null Location.
    Location loc = model.getLocationAtRow(
        row >= 0 ? sorterModel.getUnsortedRowNumber(row) : row);
    for (SelectionListener<Location> l : hoverListeners) {
      l.newSelection(loc);
    }
  }

  private void initListener() {
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        SoundController.getInstance().playClick1();

        // The click count is passed through as the quantity; SequenceSearchPanel treats 2 as a
        // double-click.
        int numClicks = e.getClickCount();
        final Point p = e.getPoint();
        int row = rowAtPoint(p);

        Location loc =
            model.getLocationAtRow(((TableSorter) getModel())
                .getUnsortedRowNumber(row));

        for (SelectionQuantityListener<Location> l : listeners) {
          l.newSelection(loc, numClicks);
        }
      }
    });

    addMouseMotionListener(new MouseMotionListener() {

      @Override
      public void mouseDragged(MouseEvent e) {
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        hoverRowUpdate(rowAtPoint(e.getPoint()));
      }
    });
  }

  private void updateColumns() {

    TableColumn column = null;
    for (int i = 0; i < getModel().getColumnCount(); i++) {
      column = getColumnModel().getColumn(i);
      switch (i) {
        case 0: // SEQUENCE
          column.setPreferredWidth(125);
          break;
        case 1: // START
          column.setPreferredWidth(90);
          break;
        case 2: // END
          column.setPreferredWidth(90);
          break;
        case 3:// STRAND
          column.setPreferredWidth(15);
          break;

        default:
          column.setPreferredWidth(50);
          break;
      }
    }
  }

  public void addListener(SelectionQuantityListener<Location> listener) {
    listeners.add(listener);
  }

  public void removeListener(SelectionQuantityListener<Location> listener) {
    listeners.remove(listener);
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row,
      int column) {
    Component c = super.prepareRenderer(renderer, row, column);
    // With no hits the sorter has no row to read, so the component is returned uncoloured.
    if (model.getRowCount() == 0) {
      return c;
    }

    // This runs after the cell renderer, so the strand colour here replaces any foreground the
    // renderer set. The row index is a view row, which is why the value is read through
    // sorterModel. Column 3 holds "+" for plus-strand hits, which are drawn blue, and "-" for
    // minus-strand hits, which are drawn dark red.
    boolean plus = sorterModel.getValueAt(row, 3).equals("+");


    if (!plus) {
      c.setForeground(minusColor);
    } else {
      c.setForeground(plusColor);
    }

    return c;
  }
}
