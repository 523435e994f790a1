package gui.manager.tables;

import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The TableModel for the ProjectTable.
 * 
 */
public class ProjectTableModel extends AbstractTableModel {
    /**
     * Indices into projects for entries that are filtered out. Entries are unique, because
     * showSequenceSet adds each index at most once.
     */
    private final List<Integer> hiddenRows;
    /**
     * Maps each visible row to its index in projects. Example: 5 projects with rows 1 and 3 hidden
     * gives 0→0, 1→2, 2→4.
     */
    private final Map<Integer, Integer> rowRemap;
    private String[] columnNames;
    private final ProjectAnno[] projects;

    /**
     * Constructor for a TableModel that will display the specified Projects.
     * 
     * @param projects the array of projects to display in this table model
     */
    public ProjectTableModel(ProjectAnno[] projects) {
        columnNames = new String[] {"Sequence Set", "Name", "Description", "# Location Sets", "# Data Sets",
                "# Tiled Sets", "# Motifs", "Date"};
        hiddenRows = new ArrayList<Integer>();
        rowRemap = new HashMap<Integer, Integer>();
        this.projects = projects;
        updateRowRemap();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return projects.length - hiddenRows.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class getColumnClass(int c) {
        if (getRowCount() == 0) {
            return String.class;
        } else {
            // Column classes come from the first visible row. With no rows every column reports
            // String, which also decides the default renderers the table picks.
            return getValueAt(0, c).getClass();
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Every row index passed in is a visible row and must be remapped before indexing
        // projects.
        row = adjustRow(row);
        switch (col) {
            case 0:
                return projects[row].getSequenceSet(); // sequence set
            case 1:
                return projects[row].getName(); // project name
            case 2:
                return projects[row].getDescription(); // description
            case 3:
                return AnnoIndex.getInstance().locationSet_GET_FOR_PROJECTANNO(projects[row], false).size(); // num location sets part of this project
            case 4:
                return AnnoIndex.getInstance().dataSet_GET_FOR_PROJECTANNO(projects[row], false).size(); // num data sets part of this project
            case 5:
                return AnnoIndex.getInstance().tiledSet_GET_FOR_PROJECTANNO(projects[row]).size(); // num tiled sets part of this project
            case 6:
                return MotifIndex.getInstance().motifs_GET_BY_PROJECT(projects[row]).size(); // num motifs part of this project
            case 7:
                return projects[row].getCreatedDate(); // date added to db table
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // The table is not editable...
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // No cells are editable
        return false;
    }

    /**
     * Updates the mapping between rows of the table and the model.
     */
    private void updateRowRemap() {
        rowRemap.clear();
        int offset = 0;
        // For each visible row, the offset skips past consecutive hidden indices, so the mapping
        // stays in ascending order.
        for (int i = 0; i < getRowCount(); i++) {
            while (hiddenRows.contains(i + offset)) {
                offset++;
            }
            rowRemap.put(i, i + offset);
        }
        // Notifies the table, since the row count and the row contents may both have changed.
        fireTableDataChanged();
    }

    /**
     * Remaps the row for display by the table.
     * 
     * @param row the row of the table requested for through the getValueAt(int, int) method
     * @return the row of the table actually being display at row
     */
    private int adjustRow(int row) {
        // A row outside 0 to getRowCount()-1 has no entry, and unboxing the null throws
        // NullPointerException.
        return rowRemap.get(row);
    }

    /**
     * Makes only the projects belonging to the specified sequence set visible.
     * 
     * @param seqSet the sequence set whose projects are shown
     */
    public void showSequenceSet(SequenceSet seqSet) {
        // Sequence sets are compared by identity. Projects that do not hold the same instance are
        // hidden.
        hiddenRows.clear();
        for (int i = 0; i < projects.length; i++) {
            if (projects[i].getSequenceSet() != seqSet) {
                hiddenRows.add(i);
            }
        }
        updateRowRemap();
    }

    /**
     * Gets the project at specified row.
     * 
     * @param row the visible row, before it is remapped past hidden rows
     * @return ProjectAnno at specified row
     */
    public ProjectAnno getProject(int row) {
        // Takes a visible model row, not a view row from the sorter.
        return projects[adjustRow(row)];
    }

    /**
     * Returns the complete array of projects in this model.
     * 
     * @return a copy of the array held by this model projects array
     */
    public ProjectAnno[] getProjects() {
        // Returns all projects, hidden ones included; callers can sort or change the copy without
        // affecting the model.
        ProjectAnno[] copy = new ProjectAnno[projects.length];
        System.arraycopy(projects, 0, copy, 0, projects.length);
        return copy;
    }

    /**
     * Convenience method which first gets the adjusted row for the updated project and then
     * calls this TableModel's fireTableRowsUpdated(int, int) method to refresh that row.
     * 
     * @param project the Project whose row should be updated
     */
    public void projectUpdated(ProjectAnno project) {
        int row = this.getAdjustedRow(project);
        // -1 means the project is not held by this model or is hidden, so no event is fired.
        if (row == -1) {
            return;
        }
        fireTableRowsUpdated(row, row);
    }

    /**
     * Gets the row for where the specified ProjectAnno resides, taking row remapping into
     * account.
     * 
     * @param project we want the row for
     * @return the adjusted row for ProjectAnno
     */
    private int getAdjustedRow(ProjectAnno project) {
        for (Map.Entry<Integer, Integer> entry : rowRemap.entrySet()) {
            if (projects[entry.getValue()] == project) {
                return entry.getKey();
            }
        }
        return -1;
    }
}
