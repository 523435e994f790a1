/*
 * Backs the data set selection table with one settings object and one selected flag per data set,
 * each kept parallel to the input array. Each visible row is mapped to a data set index through
 * rowRemap, which updateRowRemap builds from hiddenRows. Ticking column 0 selects a row and lends
 * it a pool color. Clicking column 1 opens a modal settings chooser from inside isCellEditable.
 * getCurrentlySelectedAndVisibleSettings gathers the settings of the selected data sets.
 */
package gui.menus.util.compactXYPlot.tables;

import annotations.DataSet;
import annotations.ProjectAnno;
import annotations.enums.DataMergeOperation;
import annotations.enums.PlotStrokeFormats;
import annotations.enums.StrandRelationship;

import gui.main.GUIController;
import gui.menus.util.compactXYPlot.choosers.CompactXySettingsDsChooser;
import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsDataSet;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import plot.utilities.ChartSeriesPaints;

import utilities.gui.ColorPool;

public class DataSetSelectionLineTableModel extends AbstractTableModel {

    /**
     * Data set indices left out of the table; getRowCount subtracts their count and updateRowRemap
     * skips them.
     */
    private final List<Integer> hiddenRows;
    private final Map<Integer, Integer> rowRemap;
    private final List<CompactXyRangeAxis> axes;
    private final ColorPool colorPool;
    private String[] columnNames = {"", "", "Name", "Description", "Project"};
    private final DataSet[] dataSets;
    /**
     * settings[i] carries the line style, axis, strand and merge choices for dataSets[i].
     */
    private final CompactXySettingsDataSet[] settings;
    private final boolean[] isSelected;

    public DataSetSelectionLineTableModel(DataSet[] dataSets, ColorPool colorPool, List<CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
        hiddenRows = new ArrayList<>();
        rowRemap = new HashMap<>();
        // With no pool supplied, the model makes its own pool of chart series colors, separate
        // from other tables' pools.
        this.colorPool = (colorPool == null) ? new ColorPool(ChartSeriesPaints.getColors()) : colorPool;
        this.axes = axes;

        this.dataSets = dataSets;
        this.isSelected = new boolean[dataSets.length];
        this.settings = new CompactXySettingsDataSet[dataSets.length];

        // Create Settings Data Sets
        for (int i = 0; i < dataSets.length; i++) {
            // Every data set starts as a continuous line on the default axis with no color; a
            // color is assigned only on selection or when its chooser opens.
            settings[i] = new CompactXySettingsDataSet(dataSets[i], new CompactXyLineConfig(PlotStrokeFormats.ContinuousLine.getValue(), null, defaultAxis), StrandRelationship.SameStrand, DataMergeOperation.Mean, DataMergeOperation.Mean, 0.0);

        }

        // Initially no data set selected
        for (int i = 0; i < dataSets.length; i++) {
            isSelected[i] = false;
        }

        updateRowRemap();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return dataSets.length - hiddenRows.size();
    }

    @Override
    public Class getColumnClass(int c) {
        if (dataSets.length == 0) {
            return String.class;
        } else {
            // Column classes come from the first visible row, giving Boolean for column 0 and
            // CompactXyLineConfig for column 1, which the table uses to choose renderers.
            return getValueAt(0, c).getClass();
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Asking whether column 1 is editable opens the modal chooser as a side effect and answers
        // false, so no cell editor starts. A row with no color borrows one first, so the chooser
        // has one to show.
        if (col == 1) {
            Color colorFromPool = null;
            boolean wasNullColor = settings[row].getLineConfig().getLineColor() == null;
            if (wasNullColor) {
                colorFromPool = colorPool.getColor();
                settings[row].getLineConfig().setLineColor(colorFromPool);
            }
            CompactXySettingsDsChooser menu = new CompactXySettingsDsChooser(this, settings[row], settings, axes);
            GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Configure Data Set settings");
            if (menu.wasSubmitted()) {
                menu.updateSettingsToMatchCurrentSelection(false);
                isSelected[row] = true;
            } else if (wasNullColor && !menu.wasColorAllSelected() && !isSelected[row]) {
                settings[row].getLineConfig().setLineColor(null);
                colorPool.returnColor(colorFromPool);
            }
            fireTableDataChanged();
            return false;
        } else {
            return col == 0;
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        // An unmapped row yields an empty string in every column.
        row = adjustRow(row);
        if (row == -1) {
            return "";
        }
        switch (col) {
            case 0:
                return isSelected[row];
            case 1:
                return settings[row].getLineConfig();
            case 2:
                return dataSets[row].getName();
            case 3:
                return dataSets[row].getDescription();
            case 4:
                ProjectAnno project = dataSets[row].getProjectAnno();
                if (project == null) {
                    return "-- GLOBAL --";
                } else {
                    return project.getName();
                }
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        row = adjustRow(row);
        if (col == 0) {
            boolean select = (Boolean) value;
            // A row that is not yet selected and has no color takes one from the pool. Deselecting
            // keeps the color, so selecting the row again reuses it.
            if (!isSelected[row] && settings[row].getLineConfig().getLineColor() == null) {
                settings[row].getLineConfig().setLineColor(colorPool.getColor());
            }
            isSelected[row] = select;
        }
        fireTableCellUpdated(row, col);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Example: with four data sets and hiddenRows {1}, there are three rows and the map becomes
     * 0→0, 1→2, 2→3. The full data-change event makes the view reread every row.
     */
    private void updateRowRemap() {
        rowRemap.clear();
        int offset = 0;
        for (int i = 0; i < getRowCount(); i++) {
            while (hiddenRows.contains(i + offset)) {
                offset += 1;
            }
            rowRemap.put(i, i + offset);
        }
        fireTableDataChanged();
    }

    private int adjustRow(int row) {
        Integer arow = rowRemap.get(row);
        if (arow == null) {
            return -1;
        }
        return arow;
    }

    public List<CompactXySettingsDataSet> getCurrentlySelectedAndVisibleSettings() {
        List<CompactXySettingsDataSet> list = new ArrayList<>();
        // This scans data set indices directly, not through rowRemap, so results come in input
        // order.
        for (int i = 0; i < isSelected.length; i++) {
            if (isSelected[i]) {
                list.add(settings[i]);
            }
        }
        return list;
    }

}
