/*
 * A read-only table for one summary category whose model is rebuilt whenever new data arrives.
 * Each rebuild, from the constructor or from updateData, creates a new SummaryLocSetTableModel,
 * wraps it in a TableSorter tied to the header, and applies the selection settings, the string
 * comparator and the column widths again. getCoreModel returns the unwrapped model so callers can
 * write its rows without going through the sorter.
 */
package gui.menus.util.lsCompare;

import annotations.LocationSet;

import gui.table.rendererseditors.TableSorter;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class SummaryLocSetTable extends JTable {

    private SummaryLocSetTableModel currentModel;
    private final DataPack.PackCategory category;

    /**
     * Starts empty: with a null map the model shows N/A in every cell.
     */
    public SummaryLocSetTable(DataPack.PackCategory category) {
        this(null, null, category);
    }

    public SummaryLocSetTable(LocationSet locSet, Map<Object, DataPack> reg2dp, DataPack.PackCategory category) {
        this.category = category;
        currentModel = new SummaryLocSetTableModel(locSet, reg2dp, category);
        configureForModel(currentModel);
    }

    /**
     * Runs after each model change because setModel rebuilds the columns from the new model, so
     * the column widths must be set again.
     */
    private void configureForModel(SummaryLocSetTableModel model) {
        TableSorter sorterModel = new TableSorter(model, getTableHeader());
        setModel(sorterModel);
        getTableHeader().setReorderingAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);
        // The model reports its columns as String, so this comparator decides sort order for all
        // of them.
        sorterModel.setColumnComparator(String.class, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                // Numeric ordering for values that start with a number.
                String number = "^\\s*(\\d[\\d,]*\\.?\\d*)( \\(.*\\))?\\s*$";
                // Matches a number with optional commas and decimals, optionally followed by a
                // space and text in parentheses; for example, '1,234 (5.6%)' captures '1,234'.
                Pattern p = Pattern.compile(number);
                Matcher m1 = p.matcher(first);
                Matcher m2 = p.matcher(second);
                boolean f1 = m1.find();
                boolean f2 = m2.find();
                // Compare numerically only when both values are numbers.
                if (f1 && f2) {
                    // Commas are removed so '1,234' parses as 1234.0; for example, '12 (3%)' sorts
                    // after '9', whereas plain string order would put it first.
                    String s1 = m1.group(1).replace(",", "");
                    String s2 = m2.group(1).replace(",", "");
                    Double d1 = Double.parseDouble(s1);
                    Double d2 = Double.parseDouble(s2);
                    return (d1.compareTo(d2));
                } // If only one is a number, make it smaller
                else if (f1 != f2) {
                    if (f1 && !f2) {
                        return (-1);
                    } else {
                        return (1);
                    }
                } else {
                    // Neither value is numeric, such as 'N/A' or two region names, so plain
                    // lexicographic order is used.
                    return (first.compareTo(second));
                }
            }
        });
        TableColumn column = null;
        // Column 0 holds region names and gets the most width, columns 1 to 3 hold values, and the
        // default covers any further column.
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(200);
                    break;
                case 1:
                    column.setPreferredWidth(75);
                    break;
                case 2:
                    column.setPreferredWidth(75);
                    break;
                case 3:
                    column.setPreferredWidth(75);
                    break;
                default:
                    column.setPreferredWidth(50);
            }
        }
    }

    /**
     * Builds a new model and a new sorter each time instead of changing the existing model in
     * place.
     */
    public void updateData(LocationSet locationSet, Map<Object, DataPack> reg2dp) {
        currentModel = new SummaryLocSetTableModel(locationSet, reg2dp, category);
        configureForModel(currentModel);
    }

    public SummaryLocSetTableModel getCoreModel() {
        return currentModel;
    }

    public DataPack.PackCategory getCategory() {
        return category;
    }
}
