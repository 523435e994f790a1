/*
 * Holds one row per location set, each with a selection flag, an assigned color and Ctrl and Query
 * radio buttons. Only rows whose sequence set is the one passed to showForSequenceSet are visible.
 * Visible row indices are mapped to array indices through rowRemap, rebuilt whenever hiddenRows
 * changes, so every row-based method goes through adjustRow first. Clicks are handled inside
 * isCellEditable, which toggles selection, opens a color chooser or picks a radio button, and
 * always returns false. Selecting a row takes a color from the pool and enables its buttons;
 * deselecting returns the color and disables them.
 */
package gui.menus.util.motifPlotter;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JColorChooser;
import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

import plot.utilities.ChartSeriesPaints;

import utilities.gui.ColorPool;

/**
 * Table model for selecting location sets, their colors and the control and
 * query location sets for the motif plotter.
 */
public class LocationSetMotifPlotterSelectorTableModel extends AbstractTableModel
{
    /**
     * Used to indicate which row is hidden.
     */
    private final List<Integer> hiddenRows = new ArrayList<Integer>();

    /**
     * Given a visible row as index, you can get the actual row under it.
     */
    private final Map<Integer, Integer> rowRemap = new HashMap<Integer, Integer>();

    /**
     * Records the sequence set whose location sets are currently shown.
     */
    private SequenceSet showSeqSet = null;

    /**
     * The column names
     */
    private final String[] columnNames = new String[]{
            "",
            "Color",
            "Ctrl",
            "Query",
            "Name",
            "Description",
            "# Locations"};

    /**
     * The location sets
     */
    private final LocationSet[] locationSets;

    /**
     * This holds the Ctrl radio buttons basically
     */
    private final JRadioButton[] ctrlRadioButtons;

    /**
     * This holds the Query radio buttons basically
     */
    private final JRadioButton[] queryRadioButtons;

    /**
     * List of colors. parallel to location sets
     */
    private final Color[] colors;

    /**
     * List of the selection
     */
    private final boolean[] isSelected;

    /**
     * Hands out a color when a row is selected and takes it back when the row is deselected or its
     * color is replaced in the chooser.
     */
    private final ColorPool colorPool = new ColorPool(ChartSeriesPaints.getColors());

    /**
     * Fully transparent. It is shown for rows without a color, so column 1 never returns null and
     * getColumnClass reports Color.
     */
    private final Color bgColor = new Color(0, 0, 0, 0);

    /**
     * Constructor
     */
    public LocationSetMotifPlotterSelectorTableModel(LocationSet[] locationSets)
    {
        // All arrays run parallel to locationSets and are indexed by the actual row, not the
        // visible one. Every row starts unselected, with disabled buttons and no color.
        queryRadioButtons = new JRadioButton[locationSets.length];
        isSelected = new boolean[locationSets.length];
        this.locationSets = locationSets;

        ctrlRadioButtons = new JRadioButton[locationSets.length];

        colors = new Color[locationSets.length];

        // Initialize the data structures
        for (int i = 0; i < locationSets.length; i++)
        {
            isSelected[i] = false;
            ctrlRadioButtons[i] = new JRadioButton();
            ctrlRadioButtons[i].setEnabled(false);
            queryRadioButtons[i] = new JRadioButton();
            queryRadioButtons[i].setEnabled(false);
        }

        // hiddenRows is still empty, so every row is visible until showForSequenceSet is called;
        // for example, 3 sets map visible rows 0, 1, 2 to 0, 1, 2.
        updateRowRemap();
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public int getRowCount()
    {
        // For example, 5 sets with 3 hidden give 2 rows.
        return locationSets.length - hiddenRows.size();
    }

    @Override
    public Class getColumnClass(int c)
    {
        // With no visible rows there is no row 0 to inspect, so every column reports String.
        if (getRowCount() == 0)
            return String.class;

        // The class comes from visible row 0, so column 1 reports Color, columns 2 and 3
        // JRadioButton, and column 6 whatever the count lookup returns. For column 6 that means a
        // database query runs here.
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        // The visible index is kept for firing updates, because the table addresses rows by
        // visible index while the arrays need the mapped one.
        int origRow = row;
        row = adjustRow(row);

        // A click on column 0 toggles selection through setValueAt, which also handles the color
        // and the buttons.
        if (col == 0)
        {
            setValueAt(!isSelected[row], origRow, col);
            return false;
        }
        else if (col == 1 && isSelected[row])
        {
            // Colors can be chosen only on selected rows. If the row has no color, a pool color is
            // borrowed as the dialog's start value and given back if the dialog is canceled.
            Color c = colors[row];
            boolean returnColor = false;
            if (c == null)
            {
                c = colorPool.getColor();
                returnColor = true;
            }

            Color chosenColor = JColorChooser.showDialog(null, "Choose color", c);

            if (chosenColor == null)
            {
                // User canceled
                if (returnColor)
                    colorPool.returnColor(c);
            }
            else
            {
                // Keep the color
                if (c != null && !ColorPool.similar(c, chosenColor))
                    colorPool.returnColor(c);

                // The old color goes back to the pool only when ColorPool.similar judges the new
                // one different; a similar choice leaves the old color out of the pool.
                colors[row] = chosenColor;
                this.fireTableCellUpdated(origRow, 1);
            }

            return false;
        }
        else if (col == 2 && ctrlRadioButtons[row].isEnabled())
        {
            // Clicking an enabled Ctrl button toggles it. All Ctrl buttons are cleared first, then
            // this one is selected only if it was not already, so clicking the selected button
            // leaves none selected and at most one is ever selected.
            boolean wasSelected = ctrlRadioButtons[row].isSelected();
            deselectAllCtrlButtons();

            if (!wasSelected)
                ctrlRadioButtons[row].setSelected(true);
            this.fireTableCellUpdated(origRow, col);

            return false;
        }
        else if (col == 3 && queryRadioButtons[row].isEnabled())
        {
            // Query buttons follow the same toggle rule independently of Ctrl, so one row can hold
            // both choices.
            boolean wasSelected = queryRadioButtons[row].isSelected();
            deselectAllQueryButtons();

            if (!wasSelected)
                queryRadioButtons[row].setSelected(true);

            this.fireTableCellUpdated(origRow, col);

            return false;
        }
        else
        {
            // Other columns, and clicks on disabled buttons, do nothing.
            return false;
        }
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        row = adjustRow(row);

        switch (col)
        {
            case 0:
                return isSelected[row];
            case 1:
            {
                Color c = colors[row];
                if (c == null)
                    return bgColor;
                return c;
            }
            case 2:
                return ctrlRadioButtons[row];
            case 3:
                return queryRadioButtons[row];
            case 4:
                return locationSets[row].getName();
            case 5:
                return locationSets[row].getDescription();
            case 6:
            {
                try
                {
                    // On SQLException the count falls back to the size of the sequence list
                    // AnnoIndex holds for the set's sequence set.
                    return DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSets[row]);
                }
                catch (SQLException e)
                {
                    // Fall back on in-memory index
                    SequenceSet seqSet = locationSets[row].getSequenceSet();
                    return AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(seqSet).size();
                }
            }

            // Default
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
        int origRow = row;
        row = adjustRow(row);

        if (col == 0)
        {
            // Only column 0 stores a value; any other column just fires an update. Deselecting a
            // row that held the Ctrl or Query choice clears that choice across the whole table.
            isSelected[row] = (Boolean) value;

            // If deselected and was previously selected, then deselect current radio button
            if (!isSelected[row] && ctrlRadioButtons[row].isSelected())
                deselectAllCtrlButtons();

            if (!isSelected[row] && queryRadioButtons[row].isSelected())
                deselectAllQueryButtons();

            if (!isSelected[row] && colors[row] != null)
            {
                colorPool.returnColor(colors[row]);
                colors[row] = null;
            }
            else if (isSelected[row] && colors[row] == null)
                colors[row] = colorPool.getColor();

            // Buttons are enabled only on selected rows, and the current-choice lookups ignore
            // disabled buttons.
            ctrlRadioButtons[row].setEnabled(isSelected[row]);
            if (queryRadioButtons != null)
                queryRadioButtons[row].setEnabled(isSelected[row]);
        }

        this.fireTableCellUpdated(origRow, col);
    }

    public LocationSet[] getLocationSets()
    {
        return locationSets;
    }

    public void selectLocationSet(LocationSet ls)
    {
        // Sets are matched by identity, and only the first match is selected; a set not in the
        // array is ignored. Existing radio choices are left as they are.
        for (int i = 0; i < locationSets.length; i++)
        {
            if (locationSets[i] == ls)
            {
                isSelected[i] = true;
                if (colors[i] == null)
                    colors[i] = colorPool.getColor();
                ctrlRadioButtons[i].setEnabled(true);
                queryRadioButtons[i].setEnabled(true);
                fireTableDataChanged();
                return;
            }
        }
    }

    private void deselectAllQueryButtons()
    {
        if (queryRadioButtons != null)
        {
            for (JRadioButton b : queryRadioButtons)
                b.setSelected(false);

            // A full data change is fired because every Query cell may have changed.
            fireTableDataChanged();
        }
    }

    private void deselectAllCtrlButtons()
    {
        for (JRadioButton b : ctrlRadioButtons)
            b.setSelected(false);

        fireTableDataChanged();
    }

    @Override
    public String getColumnName(int col)
    {
        return columnNames[col];
    }

    /**
     * Maps visible indices to actual ones by skipping hidden indices. For example, 5 sets with
     * hidden {0, 2} give 3 visible rows: 0 to 1, 1 to 3, 2 to 4.
     */
    private void updateRowRemap()
    {
        rowRemap.clear();
        int offset = 0;

        for (int i = 0; i < getRowCount(); i++)
        {
            while (hiddenRows.contains(i + offset))
                offset++;

            rowRemap.put(i, i + offset);
        }

        // The row count and the mapping may both have changed, so the whole table is refreshed.
        this.fireTableDataChanged();
    }

    /**
     * Adjusts for hidden rows.
     */
    private int adjustRow(int row)
    {
        // Unboxing throws NullPointerException for a row that is not in the map, that is, a
        // negative row or one not below getRowCount.
        return rowRemap.get(row);
    }

    public void showForSequenceSet(SequenceSet ss)
    {
        // Passing null hides every row.
        this.showSeqSet = ss;

        updateHiddenRows();
    }

    public void setCurrentlyVisibleSelectionState(boolean selected)
    {
        // Only rows of the shown sequence set change, and hidden rows keep their state. When
        // clearing, the Ctrl and Query choices are cleared across the whole table first, even if
        // they belong to hidden rows.
        if (showSeqSet == null)
            return;

        if (!selected)
        {
            deselectAllCtrlButtons();
            deselectAllQueryButtons();
        }

        for (int row = 0; row < isSelected.length; row++)
        {
            if (locationSets[row].getSequenceSet() == showSeqSet)
            {
                isSelected[row] = selected;
                ctrlRadioButtons[row].setEnabled(selected);
                if (queryRadioButtons != null)
                    queryRadioButtons[row].setEnabled(selected);

                // Return the color when deselected, take one when newly selected
                if (!isSelected[row] && colors[row] != null)
                {
                    colorPool.returnColor(colors[row]);
                    colors[row] = null;
                }
                else if (isSelected[row] && colors[row] == null)
                    colors[row] = colorPool.getColor();
            }
        }

        fireTableDataChanged();
    }

    public List<LocationSet> getCurrentlySelectedAndVisibleLocationSets()
    {
        // Sequence sets are compared by identity, and the list follows array order. The list is
        // empty when no sequence set is shown.
        List<LocationSet> list = new ArrayList<LocationSet>();

        if (showSeqSet == null)
            return list;

        for (int i = 0; i < isSelected.length; i++)
            if (isSelected[i] && locationSets[i].getSequenceSet() == showSeqSet)
                list.add(locationSets[i]);

        return list;
    }

    public List<Color> getCurrentlySelectedAndVisibleLocationSetColors()
    {
        // Uses the same filter and order as getCurrentlySelectedAndVisibleLocationSets, so index i
        // in both lists refers to the same location set.
        List<Color> list = new ArrayList<Color>();

        if (showSeqSet == null)
            return list;

        for (int i = 0; i < isSelected.length; i++)
            if (isSelected[i] && locationSets[i].getSequenceSet() == showSeqSet)
                list.add(colors[i]);

        return list;
    }

    public LocationSet getCurrentControlLocationSetIfAnySelected()
    {
        // Returns the first row whose Ctrl button is enabled and selected. Visibility is not
        // checked, so this can be a hidden row.
        for (int i = 0; i < ctrlRadioButtons.length; i++)
            if (ctrlRadioButtons[i].isEnabled() && ctrlRadioButtons[i].isSelected())
                return locationSets[i];

        return null;
    }

    public LocationSet getCurrentQueryLocationSetIfAnySelected()
    {
        if (queryRadioButtons == null)
            return null;

        for (int i = 0; i < queryRadioButtons.length; i++)
            if (queryRadioButtons[i].isEnabled() && queryRadioButtons[i].isSelected())
                return locationSets[i];

        return null;
    }

    private void updateHiddenRows()
    {
        // A row is hidden when no sequence set is shown or its sequence set is a different object,
        // compared by identity.
        hiddenRows.clear();

        for (int i = 0; i < locationSets.length; i++)
            if (showSeqSet == null || locationSets[i].getSequenceSet() != showSeqSet)
                hiddenRows.add(i);

        // The map must be rebuilt after the hidden list changes, or adjustRow would return stale
        // indices.
        updateRowRemap();
    }
}
