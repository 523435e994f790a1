/*
 * Read-only table model that shows a list of hit Locations as Sequence, Start, End and strand
 * columns. Hits are appended by addLocation, and each append or clear fires a full data-changed
 * event.
 */
package plot.browsers.sequence;

import annotations.location.Location;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SequenceHitTableModel extends AbstractTableModel {

  SequenceSearchPanel panel;
  private List<Location> hits = new ArrayList<Location>();
  private String[] columnNames = new String[] {"Sequence", "Start", "End", ""};

  public SequenceHitTableModel(SequenceSearchPanel panel) {
    this.panel = panel;
  }

  public void clearEntries() {
    hits.clear();
    fireTableDataChanged();
  }

  public void addLocation(Location loc) {
    hits.add(loc);
    fireTableDataChanged();
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public int getRowCount() {
    return hits.size();
  }

  public String getColumnName(int col) {
    return columnNames[col];
  }

  /**
   * The class is taken from row 0's value, so the table picks renderers by the first hit's types;
   * with no rows every column reports String.
   */
  public Class getColumnClass(int c) {
    if (this.getRowCount() == 0) {
      return String.class;
    }

    return getValueAt(0, c).getClass();
  }

  public Object getValueAt(int row, int col) {

    switch (col) {
      case 0:
        return hits.get(row).getSequence().getName();
      case 1:
        return hits.get(row).getMin();
      case 2:
        return hits.get(row).getMax();
      case 3:
        return hits.get(row).isPlusStrand() ? "+" : "-";
    }

    return null;
  }

  public void setValueAt(Object value, int row, int col) {
    return;
  }

  /**
   * Out-of-range indices, including -1 from a hover outside the rows, return null instead of
   * throwing.
   */
  public Location getLocationAtRow(int row) {
    if (row >= 0 && row < hits.size()) {
      return hits.get(row);
    }
    return null;
  }

  public boolean isCellEditable(int row, int col) {
    return false;
  }

}
