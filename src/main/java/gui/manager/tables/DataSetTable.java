/*
 * Shows data set annotations in a sortable, read-only table and routes the user's edit, search,
 * copy and delete actions back into the annotation index and the database. The table owns a
 * DataSetTableModel wrapped in a TableSorter, so a view row is always turned into a DataSet in two
 * steps: getUnsortedRowNumber, then the model's own row remap. Edits go through validation helpers
 * that change the DataSet in place. DatabaseUpdater then persists it, and the model fires a row
 * update. Deletions, whether from the delete button or from the location set, project and data
 * type callbacks, end in removeAndRebuildIfDeleted, which notifies deletion listeners and replaces
 * the model.
 */
package gui.manager.tables;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.interfaces.AnnotationDeletionListener;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.manager.summaries.DataSetSummaryWindow;
import gui.manager.summaries.GlobalProjectWindow;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.DeleteDataSetFromDB;
import gui.table.rendererseditors.DateRenderer;
import gui.table.rendererseditors.IntegerFormattedRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;

import io.database.DatabaseUpdater;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class DataSetTable extends JTable {

    //UI Elements
    private final JButton delButton;
    /**
     * Both this button and delButton are supplied by the caller. The table only adds listeners to
     * them and toggles whether they are enabled from the current selection.
     */
    private final JButton summaryButton;

    //Backing Model
    private DataSetTableModel customModel;

    /**
     * A HashSet, so adding the same listener twice registers it once and listeners are called in
     * no fixed order.
     */
    private Set<AnnotationDeletionListener<DataSet>> listeners = new HashSet();
    /**
     * Set by the Ctrl+F search and read by prepareRenderer to bold that row. Nothing in this class
     * resets it, so the bold stays until another search picks a different data set.
     */
    private DataSet lastSearchedDataSet = null;

    /**
     * The array is handed to the model, which keeps the same array instance rather than a copy.
     */
    public DataSetTable(DataSet[] dataSets, final JButton delButton, final JButton summaryButton) {
        this.delButton = delButton;
        this.summaryButton = summaryButton;

        getTableHeader().setReorderingAllowed(false);
        // Multi-row selection is what lets the delete button remove several data sets at once and
        // lets the summary action open the shared project dialog.
        getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        setColumnSelectionAllowed(false);
        customModel = new DataSetTableModel(dataSets);
        // The sorter sits between the table and the data model, so view row numbers differ from
        // model row numbers once a header is clicked.
        TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
        setModel(sorterModel);


        //Adds enter-view functionality
        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getActionMap();
        // Enter opens the single-row editor, or the shared project dialog when several rows that
        // share one sequence set are selected.
        KeyStroke enterSummary = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap.put(enterSummary, "enter");
        actionMap.put("enter", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showSummaryWindow();
            }
        });


        //Button tooltips
        summaryButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Click to view/modify selected item.  If multiple items are selected and all belong to the same <b>Sequence Set</b>, clicking this button provides the option to change the <b>Project</b> of the selected <b>Data Set</b>s.", 100, "<br>"));

        //Set Comparators for row sorting.
        //All strings and numbers can use default comparator.
        sorterModel.setColumnComparator(DataSet.class, new Comparator<DataSet>() {

            @Override
            public int compare(DataSet arg0, DataSet arg1) {
                // Rows whose names differ are ordered by lowercase name, for example "abc" before
                // "ABD" because "abc" < "abd". Only identical names fall back to
                // DataSet.compareTo.
                if (arg0.getName().equals(arg1.getName())) {
                    return arg0.compareTo(arg1);
                } else {
                    return arg0.getName().toLowerCase().compareTo(arg1.getName().toLowerCase());
                }
            }
        });


        //Set the renderers for the table
        for (int i = 0; i < getColumnCount(); i++) {
            // Column classes come from the first row's values, or are all String when the model is
            // empty. That means this tooltip renderer can cover several columns at once.
            setDefaultRenderer(getColumnClass(i), new ToolTipRenderer(true));
        }
        // These are set after the loop so they replace the tooltip renderer for Date, Integer and
        // Long columns.
        setDefaultRenderer(Date.class, new DateRenderer());
        setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());
        setDefaultRenderer(Long.class, new IntegerFormattedRenderer());

        // Widths must be applied after setModel, because setting a model rebuilds the table's
        // columns.
        updateColumns();

        initListeners();
        setSearchListener();


    }

    /**
     * No selection does nothing. One row opens the full editor, and several rows that share one
     * sequence set open the shared project dialog.
     */
    private void showSummaryWindow() {
        int[] rows = getSelectedRows();

        if (rows.length == 1) {
            showSummaryWindow(rows[0]);
        } else if (rows.length > 1) {
            List<DataSet> selected = getSelected();
            for (DataSet ds : selected) {
                // Sequence sets are compared by identity. A single mismatch ends the action
                // without any message.
                if (ds.getSequenceSet() != selected.get(0).getSequenceSet()) {
                    return;
                }
            }
            showGlobalProjectWindow(selected);
        }

    }

    /**
     * Lets the user move every selected data set to one project at once. Only the data sets whose
     * project actually changes are written to the database.
     */
    private void showGlobalProjectWindow(List<DataSet> selected) {
        if (selected.isEmpty()) {
            return;
        }

        //Bring up new Window
        GuiUtilityMethods.disableCloseOfParentalJDialog(getRootPane());
        SequenceSet ss = selected.get(0).getSequenceSet();
        // The dialog offers the projects of the first data set's sequence set and preselects that
        // data set's current project.
        GlobalProjectWindow menu = new GlobalProjectWindow(ss, AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET_ORDERED(ss), selected.get(0).getProjectAnno(), false);
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 150), "");
        GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());
        if (!menu.isSubmitted()) {
            return;
        }

        //Get values, if modified, update database/local repo
        ProjectAnno proj = menu.getProjectAnno();
        List<DataSet> changed = new ArrayList();

        for (DataSet ds : selected) {
            // Projects are compared by identity. Data sets already in the chosen project are left
            // untouched and not written.
            if (ds.getProjectAnno() != proj) {
                ds.setProject(proj);
                changed.add(ds);
            }
        }

        for (DataSet dataSet : changed) {
            try {
                DatabaseUpdater.getInstance().dataSet_UPDATE(dataSet);
            } catch (SQLException ex) {
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(ex.getMessage());
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(getRootPane(), "Database Error");
                dialog.setVisible(true);
            }

            customModel.dataSetUpdated(dataSet);
        }


    }

    /**
     * Receives a view row; -1 comes from a double-click on empty table space and is ignored.
     */
    private void showSummaryWindow(int row) {
        if (row == -1) {
            return;
        }


        //Map the sorted view row back to the model's data set.
        DataSet dataSet = customModel.getDataSet(((TableSorter) this.getModel()).getUnsortedRowNumber(row));

        //Bring up new Window
        GuiUtilityMethods.disableCloseOfParentalJDialog(getRootPane());
        // The data set object itself is not changed by the window; the returned values are applied
        // by the update helpers below.
        DataSetSummaryWindow menu = new DataSetSummaryWindow(dataSet);
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Edit Data Set Annotation");
        GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());
        if (!menu.isSubmitted()) {
            return;
        }

        //Get values, if modified, update database/local repo
        boolean updatedName = updateName(dataSet, menu.getName());
        boolean updatedDesc = updateDescription(dataSet, menu.getDesc());
        boolean updatedDataType = updateDataType(dataSet, menu.getDataType());
        boolean updatedProject = updateProject(dataSet, menu.getProjectAnno());

        // The database is written only when at least one field changed. A write failure leaves the
        // in-memory changes in place.
        if (updatedDataType || updatedProject || updatedName || updatedDesc) {
            try {
                DatabaseUpdater.getInstance().dataSet_UPDATE(dataSet);
            } catch (SQLException ex) {
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(ex.getMessage());
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(getRootPane(), "Database Error");
                dialog.setVisible(true);
            }
            customModel.dataSetUpdated(dataSet);
        }





    }

    private void setSearchListener() {
        // Registered for the whole focused window, so Ctrl+F works even when another component in
        // the window has focus.
        InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
        inputMap.put(key, "searchMe");
        actionMap.put("searchMe", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!DataSetTable.this.isEnabled()) {
                    return;
                }
                // getDataSets returns a copy of every data set in the model, including rows hidden
                // by showSequenceSet. Sorting it below does not reorder the table.
                DataSet[] visible = DataSetTable.this.customModel.getDataSets();

                if (visible.length == 0) {
                    return;
                }

                // Plain case-sensitive name order, unlike the table's column comparator.
                Arrays.sort(visible, new Comparator<DataSet>() {

                    @Override
                    public int compare(DataSet o1, DataSet o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });

                SearchBox<DataSet> searchBox = new SearchBox(visible);
                GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Data Set Search");
                DataSet selected = searchBox.getSelectedItem();

                // With no selection the previous highlight and scroll position are left as they
                // are.
                if (selected != null) {
                    selectRowForHighlight(selected);
                }
            }
        });

    }

    /**
     * Records the match for bolding, then scrolls it into view. A data set that is not among the
     * visible rows is still recorded but causes no scroll.
     */
    private void selectRowForHighlight(DataSet selected) {
        lastSearchedDataSet = selected;
        int numRows = getModel().getRowCount();
        for (int i = 0; i < numRows; i++) {
            boolean found = (customModel.getDataSet(((TableSorter) getModel()).getUnsortedRowNumber(i)) == selected);
            if (found) {
                // Scrolling to the last row first and then back up to the match leaves the match
                // at the top edge of the viewport rather than wherever the minimal scroll would
                // put it.
                Rectangle rect = getCellRect(numRows - 1, 0, true);
                scrollRectToVisible(rect);
                rect = getCellRect(i, 0, true);
                scrollRectToVisible(rect);
                // Signals a data change so the rows are rendered again and prepareRenderer can
                // apply the bold to the match.
                customModel.fireTableDataChanged();
                return;
            }
        }
    }

    /**
     * Returns the selected data sets in view order, each mapped through the sorter and then the
     * model's row remap.
     */
    private List<DataSet> getSelected() {
        List<DataSet> selected = new ArrayList();
        int[] rows = getSelectedRows();

        if (rows.length == 0) {
            return selected;
        }

        for (int i = 0; i < rows.length; i++) {
            selected.add(customModel.getDataSet(((TableSorter) this.getModel()).getUnsortedRowNumber(rows[i])));
        }

        return selected;
    }

    private void initListeners() {

        KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);
        // Ctrl+C copies the name of exactly one selected data set. Other selection sizes only show
        // a status message.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKey, "GetName");
        getActionMap().put("GetName", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                List<DataSet> selected = getSelected();

                if (selected.isEmpty()) {
                    BottomDisplay.getInstance().setText("No rows selected...", 2000);
                } else if (selected.size() > 1) {
                    // With several rows selected, the clipboard is overwritten with an empty
                    // string rather than left unchanged.
                    StringSelection data = new StringSelection("");
                    BottomDisplay.getInstance().setText("More than one row selected...", 2000);
                    Toolkit.getDefaultToolkit().
                            getSystemClipboard().setContents(data, data);
                } else {
                    StringSelection data = new StringSelection(selected.get(0).getName());
                    SoundController.getInstance().playClick1();
                    BottomDisplay.getInstance().setText("Clipboard: " + selected.get(0).getName(), 2000);
                    Toolkit.getDefaultToolkit().
                            getSystemClipboard().setContents(data, data);
                }
            }
        });

        getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                List<DataSet> dataSets = getSelected();
                // Delete needs at least one row. Summary needs exactly one row, or several rows
                // that share a single sequence set.
                delButton.setEnabled(!dataSets.isEmpty());
                summaryButton.setEnabled(dataSets.size() == 1);
                if (dataSets.size() > 1) {
                    SequenceSet ss = dataSets.get(0).getSequenceSet();
                    for (int i = 1; i < dataSets.size(); i++) {
                        // Leaving early keeps the summary button disabled from the line above when
                        // the sequence sets differ.
                        if (dataSets.get(i).getSequenceSet() != ss) {
                            return;
                        }
                    }
                    summaryButton.setEnabled(true);
                }
            }
        });

        summaryButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                List<DataSet> selected = getSelected();
                if (selected.size() == 1) {
                    // With one row selected, the no-argument overload opens the single data set
                    // editor.
                    showSummaryWindow();
                } else if (selected.size() > 1) {
                    showGlobalProjectWindow(selected);
                }
            }
        });



        delButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                // Deletion refuses to run while the table is disabled or while any plot tab is
                // open.
                if (!DataSetTable.this.isEnabled()) {
                    return;
                }
                if (GUIController.getInstance().tabsOpen()) {
                    SoundController.getInstance().playError();
                    JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(),
                            "All plot tabs must be closed before deleting");
                    return;
                }


                List<DataSet> dataSetsToDelete = getSelected();
                if (dataSetsToDelete.isEmpty()) {
                    return;
                }

                attemptToDelete(dataSetsToDelete);

            }
        });

        // A double-click edits the row under the pointer, not the selected rows.
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (!DataSetTable.this.isEnabled()) {
                    return;
                }
                if (e.getClickCount() == 2) {
                    showSummaryWindow(rowAtPoint(e.getPoint()));
                }
            }
        });

    }

    /**
     * Asks for confirmation with Cancel as the default choice. The selected data sets are then
     * deleted in a modal database task before the table is rebuilt.
     */
    private void attemptToDelete(List<DataSet> dataSetsToDelete) {

        if (dataSetsToDelete.isEmpty()) {
            return;
        }

        String message;
        if (dataSetsToDelete.size() > 1) {
            message = "Delete " + dataSetsToDelete.size() + " Data Sets?";
        } else {
            message = "Delete Data Set: '" + dataSetsToDelete.get(0).getName() + "'?";
        }
        String[] options = {"Delete", "Cancel"};
        int n = javax.swing.JOptionPane.showOptionDialog(getRootPane(), message, "DELETE DATA SET", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        // showOptionDialog returns the index of the chosen option, so choosing "Delete" (index 0)
        // matches YES_OPTION, which is also 0.
        if (n == JOptionPane.YES_OPTION) {
            DatabaseTask task = new DeleteDataSetFromDB(this, dataSetsToDelete);
            task.runTaskWithModalProgressDisplay();
            // Only the data sets that the index no longer lists are removed from the table, so a
            // deletion that failed leaves its rows in place.
            removeAndRebuildIfDeleted(dataSetsToDelete);
        }
    }

    /**
     * Callback for a deleted location set. It gathers the data sets using that location set by
     * identity, hidden rows included, and drops those the index no longer holds.
     */
    public void locationSetDeleted(LocationSet locationSet) {
        Set<DataSet> deletedDataSets = new HashSet();
        for (DataSet ds : customModel.getDataSets()) {
            if (ds.getLocationSet() == locationSet) {
                deletedDataSets.add(ds);
            }
        }

        removeAndRebuildIfDeleted(deletedDataSets);

    }

    /**
     * Same pattern as locationSetDeleted, matching on the data set's project.
     */
    public void projectDeleted(ProjectAnno projectAnno) {
        Set<DataSet> deletedDataSets = new HashSet();
        for (DataSet ds : customModel.getDataSets()) {
            if (ds.getProjectAnno() == projectAnno) {
                deletedDataSets.add(ds);
            }
        }

        removeAndRebuildIfDeleted(deletedDataSets);
    }

    /**
     * Same pattern as locationSetDeleted, matching on the data set's data type.
     */
    public void dataTypeDeleted(DataType dataType) {
        Set<DataSet> deletedDataSets = new HashSet();
        for (DataSet ds : customModel.getDataSets()) {
            if (ds.getDataType() == dataType) {
                deletedDataSets.add(ds);
            }
        }

        removeAndRebuildIfDeleted(deletedDataSets);

    }

    /**
     * Shared ending for every deletion path. It keeps only the data sets that are really gone,
     * notifies listeners about each one, and rebuilds the model without them.
     */
    private void removeAndRebuildIfDeleted(Collection<DataSet> deleted) {

        if (deleted.isEmpty()) {
            return;
        }

        // Copying into a fresh set leaves the caller's collection untouched, lets iter.remove work
        // on any input type, and makes contains checks cheap.
        deleted = new HashSet(deleted);

        Iterator<DataSet> iter = deleted.iterator();
        // A data set still present in the index was not deleted. It stays in the table and no
        // listener is notified about it.
        List<DataSet> existing = AnnoIndex.getInstance().dataSet_GET_ALL_ORDERED();
        while (iter.hasNext()) {
            if (existing.contains(iter.next())) {
                iter.remove();
            }
        }

        if (deleted.isEmpty()) {
            return;
        }

        for (DataSet ds : deleted) {
            this.notifyAnnotationDeletionListeners(ds);
        }

        DataSet[] currentDataSets = customModel.getDataSets();

        // The new array's size assumes every remaining deleted data set is present in the current
        // model. For example, 10 rows with 2 deleted give an array of 8.
        DataSet[] newList = new DataSet[currentDataSets.length - deleted.size()];
        int addIndex = 0;
        for (DataSet ds : currentDataSets) {
            if (!deleted.contains(ds)) {
                newList[addIndex] = ds;
                addIndex++;
            }
        }

        // The new model and sorter start with no hidden rows and no sort order, so any
        // showSequenceSet filter and column sort are lost.
        customModel = new DataSetTableModel(newList);
        TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
        setModel(sorterModel);

        updateColumns();
    }

    /**
     * Identity comparison; any different data type, including null, is accepted without
     * validation.
     */
    private boolean updateDataType(DataSet dataSet, DataType dataType) {
        if (dataType == dataSet.getDataType()) {
            return false;
        }

        dataSet.setDataType(dataType);

        return true;

    }

    /**
     * Returns true only when the project was actually changed. Rejections show an "Invalid
     * Project" dialog.
     */
    private boolean updateProject(DataSet dataSet, ProjectAnno project) {

        // A null project on a data set that is already global counts as no change.
        if (project == null && dataSet.isGlobal()) {
            return false;
        }

        if (project == dataSet.getProjectAnno()) {
            return false;
        }

        // Rejects the move when the target project already has a data set with this name. By this
        // point dataSet's name may already have been changed by updateName.
        boolean error = false;
        String errMessage = "";


        //Check name against database
        if (AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dataSet.getName(), project, false) != null) {
            error = true;
            errMessage = "Could not reassign Project.  Data Set with same name already assigned.";
        }

        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "Invalid Project");
            dialog.setVisible(true);
            return false;
        }

        dataSet.setProject(project);

        return true;
    }

    /**
     * An unchanged description returns false without checking its length. The description is only
     * set once it fits within MAX_DESC_SIZE characters.
     */
    private boolean updateDescription(DataSet dataSet, String description) {
        if (dataSet.getDescription().equals(description)) {
            return false;
        }

        boolean error = false;
        String errMessage = "";


        //Check description length
        if (description.length() > StaticSettings.MAX_DESC_SIZE) {
            error = true;
            errMessage = "Description cannot exceed " + StaticSettings.MAX_DESC_SIZE + " charaters.\nSubmitted description contained " + description.length() + ".";
        }

        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "Invalid Description");
            dialog.setVisible(true);
            return false;
        }

        dataSet.setDescription(description);

        return true;

    }

    /**
     * The checks run in order: blank, taken anywhere in the database, then too long. Only the
     * first failure is reported.
     */
    private boolean updateName(DataSet dataSet, String name) {
        if (dataSet.getName().equals(name)) {
            return false;
        }

        boolean error = false;
        String errMessage = "";

        if (name.isEmpty()) {
            error = true;
            errMessage = "Name field cannot be blank.";
        } //Check name against database
        else if (AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(name)) {
            error = true;
            errMessage = "Name already exists in database.";
        } else if (name.length() > StaticSettings.MAX_NAME_SIZE) {
            error = true;
            errMessage = "Name cannot exceed " + StaticSettings.MAX_NAME_SIZE + " charaters.\nSubmitted name contained " + name.length() + ".";
        }

        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "Invalid Name");
            dialog.setVisible(true);
            return false;
        }

        dataSet.setName(name);

        return true;
    }

    /**
     * Preferred widths are keyed by column position. With the nine model columns the default width
     * of 300 is never reached.
     */
    private void updateColumns() {
        TableColumn column = null;
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(125);
                    break;     // seqset
                case 1:
                    column.setPreferredWidth(150);
                    break;     // name
                case 2:
                    column.setPreferredWidth(75);
                    break;     // desc
                case 3:
                    column.setPreferredWidth(75);
                    break;     // dataType
                case 4:
                    column.setPreferredWidth(75);
                    break;     // Project
                case 5:
                    column.setPreferredWidth(75);
                    break;     // locset
                case 6:
                    column.setPreferredWidth(50);
                    break;     // loctype
                case 7:
                    column.setPreferredWidth(50);
                    break;     // count
                case 8:
                    column.setPreferredWidth(65);
                    break;     // Date
                default:
                    column.setPreferredWidth(300);
            }
        }
    }

    /**
     * Returns the unsorted model, whose row numbers differ from the table's view rows.
     */
    public DataSetTableModel getCoreModel() {
        return customModel;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // The row here is a view row, so it is mapped through the sorter and the model remap
        // before it is compared with the searched data set.
        Component c = super.prepareRenderer(renderer, row, column);

        //  Bold the row of the last searched data set

        boolean wasSearched = lastSearchedDataSet != null && (customModel.getDataSet(((TableSorter) this.getModel()).getUnsortedRowNumber(row)) == lastSearchedDataSet);

        if (wasSearched) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }
        return c;
    }


    /**
     * Called once for each data set removed by removeAndRebuildIfDeleted.
     */
    public void notifyAnnotationDeletionListeners(DataSet deletedAnnotation) {
        for (AnnotationDeletionListener<DataSet> listener : listeners) {
            listener.annotationDeleted(deletedAnnotation);
        }
    }

    public void addAnnotationDeletionListener(AnnotationDeletionListener<DataSet> listener) {
        listeners.add(listener);
    }

    public void removeAnnotationDeletionListener(AnnotationDeletionListener<DataSet> listener) {
        listeners.remove(listener);
    }
}
