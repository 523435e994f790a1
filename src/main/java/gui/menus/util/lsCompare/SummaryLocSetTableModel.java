/*
 * Supplies the rows of one summary category. Row 0 is the location set's whole sequence set, and
 * each later row is one of its sequences in the order AnnoIndex returns them. Cells are formatted
 * strings built from each region's DataPack, using the plus, minus or both strand according to the
 * column. The region column shows a share of total base pairs; for coverage categories, the plus
 * and minus columns also show a share of row 0's both-strand value. A null data map yields a model
 * with no rows. hiddenRows and rowRemap translate visible rows into region indices, and writeData
 * uses the same cell strings to produce tab-separated text.
 */
package gui.menus.util.lsCompare;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.math.util.MathUtils;

public class SummaryLocSetTableModel extends AbstractTableModel {

    /**
     * Region indices left out of the visible rows; getRowCount subtracts its size.
     */
    private final List<Integer> hiddenRows;
    /**
     * Maps each visible row to a region index; filled by updateRowRemap.
     */
    private final Map<Integer, Integer> rowRemap;
    private String[] columnNames = {"Region", "Value (Plus)", "Value (Minus)", "Value (Both)"};
    private final Object[] regions; // can be Sequence or SequenceSet
    private final DataPack[] dataPacks;
    private final DataPack.PackCategory category;
    private final boolean doPercent;
    private final boolean empty;
    /**
     * Total base pairs of all sequences in the set, used as the denominator for region
     * percentages; it is set to 1 when there is no data.
     */
    private long ssLength = 0;

    public SummaryLocSetTableModel(LocationSet locSet, Map<Object, DataPack> reg2dp, DataPack.PackCategory category) {
        // For coverage categories, each row's plus or minus value is also shown as a share of row
        // 0's both-strand value.
        this.doPercent = category == DataPack.PackCategory.CoverageInBP || category == DataPack.PackCategory.CoverageInLocations;
        this.empty = (reg2dp == null);
        this.hiddenRows = new ArrayList<Integer>();
        this.rowRemap = new HashMap<Integer, Integer>();
        this.category = category;
        if (!empty) {
            // locSet must be non-null whenever reg2dp is non-null, because its sequence set is
            // read here.
            List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(locSet.getSequenceSet());
            for (Sequence s : seqs) {
                ssLength += s.getLength();
            }
            // One extra slot holds the whole sequence set at index 0, so sequence i-1 goes into
            // slot i.
            regions = new Object[seqs.size() + 1];
            dataPacks = new DataPack[seqs.size() + 1];
            regions[0] = locSet.getSequenceSet();
            dataPacks[0] = reg2dp.get(locSet.getSequenceSet());
            for (int i = 1; i < regions.length; i++) {
                Sequence seq = seqs.get(i - 1);
                regions[i] = seq;
                dataPacks[i] = reg2dp.get(seq);
            }
        } else {
            regions = new Object[0];
            dataPacks = new DataPack[0];
            ssLength = 1;
        }
        // Runs after regions is sized because it loops over getRowCount, and it fires a
        // data-changed event at the end.
        updateRowRemap();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return regions.length - hiddenRows.size();
    }

    @Override
    public Class getColumnClass(int c) {
        // With no rows every column reports String; otherwise the class of row 0's cell is used,
        // and all four columns build Strings.
        if (regions.length == 0) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    @Override
    public Object getValueAt(int row, int col) {
        row = adjustRow(row);
        // Column 1 reads the plus strand; every other column gets MINUS here, but only column 2
        // uses it.
        int strand = col == 1 ? DataPack.PLUS : DataPack.MINUS;
        if (empty) {
            return "N/A";
        }
        switch (col) {
            case 0: {
                Object o = regions[row];
                if (o instanceof Sequence) {
                    Sequence seq = (Sequence) o;
                    long bp = seq.getLength();
                    // Example: a 250,000 bp sequence in a 1,000,000 bp set gives 25.0, which is
                    // rounded to one decimal and formatted with the default locale.
                    double percent = MathUtils.round(((bp / (double) ssLength) * 100.0), 1);
                    return seq.getName() + " (" + NumberFormat.getInstance().format(percent) + "% of ttl bp)";
                } else {
                    return ((SequenceSet) o).getName() + " (" + NumberFormat.getInstance().format(ssLength) + " bp)";
                }
            }
            case 1: // plus and minus share this branch; the strand was chosen above
            case 2: {
                Number val = dataPacks[row].getValue(category, strand);
                String valText;
                // Integers are formatted with grouping, and other values are rounded to one
                // decimal first; for example, 1234.56 becomes 1,234.6 in an English locale.
                if (val instanceof Integer) {
                    valText = "" + NumberFormat.getInstance().format(val.intValue());
                } else {
                    valText = NumberFormat.getInstance().format(MathUtils.round(val.doubleValue(), 1));
                }
                // Row 0 is the whole set, so it gets no percentage. For example, a plus value of
                // 300 against a set total of 1200 appends (25%); a total of zero or less adds
                // nothing.
                if (doPercent && row != 0) {
                    Number val2 = dataPacks[0].getValue(category, DataPack.BOTH);
                    if (val2.doubleValue() > 0) {
                        double percent = (val.doubleValue() / val2.doubleValue()) * 100.0;
                        return valText + " (" + NumberFormat.getInstance().format(MathUtils.round(percent, 1)) + "%)";
                    }
                }
                return valText;
            }
            case 3: {
                return NumberFormat.getInstance().format(dataPacks[row].getValue(category, DataPack.BOTH));
            }
        }
        // Reached only for a column index above 3.
        return -1;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
    }

    @Override
    public String getColumnName(int col) {
        return this.columnNames[col];
    }

    /**
     * Writes a heading with the category's tab name, a tab-separated header, one line per region,
     * and then a blank line.
     */
    public void writeData(BufferedWriter out) throws IOException {
        out.write("### LOCATION SET SUMMARY TABLE: " + category.getTabName());
        out.newLine();
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) {
                out.write("\t");
            }
            out.write(columnNames[i]);
        }
        out.newLine();
        for (int i = 0; i < regions.length; i++) {
            for (int j = 0; j < columnNames.length; j++) {
                if (j > 0) {
                    out.write("\t");
                }
                // Each cell is the same string the table displays, so the saved output keeps the
                // display formatting.
                out.write("" + getValueAt(adjustRow(i), j));
            } out.newLine();
        }
        out.newLine();
    }

    /**
     * Walks the visible rows in order and skips hidden indices; for example, with hiddenRows {1},
     * row 0 maps to 0, row 1 to 2 and row 2 to 3.
     */
    private void updateRowRemap() {
        rowRemap.clear();
        int offset = 0;
        for (int i = 0; i < this.getRowCount(); i++) {
            while (hiddenRows.contains(i + offset)) {
                offset++;
            }
            rowRemap.put(i, i + offset);
        }
        // Tells listeners, such as the wrapping sorter, that any row may have changed.
        fireTableDataChanged();
    }

    private int adjustRow(int row) {
        return rowRemap.get(row);
    }
}
