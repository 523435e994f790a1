/*
 * Shows a list of tiled sets in a sortable, read-only Swing table and routes actions on the
 * selected rows to editing, project reassignment, search, name copying and deletion. Each view row
 * becomes a TiledSet in two steps: the TableSorter gives the unsorted row, and the
 * TiledSetTableModel returns the object at that row. Edits made in modal windows change the
 * TiledSet object itself, are written through DatabaseUpdater, and are then reported to the model
 * so the row repaints. After a deletion task runs, the model and sorter are rebuilt from the sets
 * that remain, and deletion listeners are told of each set removed.
 */
package gui.manager.tables;

import annotations.DataSet;
import annotations.DataType;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.interfaces.AnnotationDeletionListener;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.manager.summaries.GlobalProjectWindow;
import gui.manager.summaries.TiledSetSummaryWindow;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.DeleteTiledSetFromDB;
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

public class TiledSetTable extends JTable {
    /**
     * Replaced by a new instance whenever rows are removed, so any reference taken earlier through
     * getCoreModel stops matching what the table shows.
     */
    private TiledSetTableModel customModel;
    /**
     * Supplied by the caller; this table only switches them on and off from the selection and
     * attaches its own click handlers.
     */
    private final JButton delButton;
    private final JButton summaryButton;
    /**
     * Held in a HashSet, so registering the same listener twice notifies it once, and the
     * notification order is not fixed.
     */
    private Set<AnnotationDeletionListener<TiledSet>> listeners = new HashSet<>();
    /**
     * Set by the Ctrl+F search and read in prepareRenderer to draw that set's row in bold; it
     * stays set until another search picks an item.
     */
    private TiledSet lastSearchedTiledSet = null;
    
    public TiledSetTable(TiledSet[] tiledSets,
            JButton delButton, JButton summaryButton) {
        this.delButton = delButton;
        this.summaryButton = summaryButton;
        // Columns stay in model order, which updateColumns relies on when it sizes columns by
        // position.
        getTableHeader().setReorderingAllowed(false);
        getSelectionModel().setSelectionMode(
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setColumnSelectionAllowed(false);
        customModel = new TiledSetTableModel(tiledSets);

        // The sorter sits between the table and the model and listens to header clicks, so every
        // row index the table reports is a sorter row that must be mapped back with
        // getUnsortedRowNumber before customModel is asked.
        TableSorter sorterModel = new TableSorter(customModel,
                getTableHeader());
        setModel(sorterModel);

        InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getActionMap();
        KeyStroke enterSummary = KeyStroke.getKeyStroke(
                KeyEvent.VK_ENTER, 0);
        // Rebinding Enter in this map replaces the table's default move-to-next-row action with
        // opening the summary for the current selection.
        inputMap.put(enterSummary, "enter");
        actionMap.put("enter", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showSummaryWindow();
            }

        });
        summaryButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>Click to view/modify selected item.  If multiple items "
                + "are selected and all belong to the same <b>Sequence Set</b>, "
                + "clicking this button provides the option to change the <b>Project</b> "
                + "of the selected <b>Data "
                + "Set</b>s.", 
                100, "<br>"));

        // Orders by name ignoring case, e.g. "beta" before "Gamma", so names that differ only in
        // case compare as equal; only names that are exactly equal fall back to DataSet's own
        // compareTo.
        sorterModel.setColumnComparator(DataSet.class,
                new Comparator<DataSet>() {
                    @Override
                    public int compare(DataSet first, DataSet second) {
                        if (first.getName().equals(second.getName())) {
                            return first.compareTo(second);
                        }
                        return first.getName().toLowerCase().compareTo(
                                second.getName().toLowerCase());
                    }
                });

        // Each column's class first gets a tooltip renderer, and the Date, Integer and Long
        // registrations that follow replace it for those classes, so this loop must run first.
        // Column classes come from the first row's values, or String for an empty table.
        for (int i = 0; i < getColumnCount(); i++) {
            setDefaultRenderer(getColumnClass(i), new ToolTipRenderer(true));
        }
        setDefaultRenderer(Date.class, new DateRenderer());

        setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());
        setDefaultRenderer(Long.class, new IntegerFormattedRenderer());

        // Runs after setModel, because the column objects whose widths it sets belong to the model
        // just installed.
        updateColumns();
        initListeners();
        setSearchListener();
    }

    /**
     * Lets the user pick one project for several tiled sets at once. It does nothing unless every
     * selected set has the same SequenceSet object, because the projects offered are those of that
     * one sequence set. The first set's current project is preselected.
     */
    private void showGlobalProjectWindow(List<TiledSet> selected) {
        if (selected.isEmpty()) {
            return;
        }
        for (TiledSet ts : selected) {
            if (ts.getSequenceSet() != selected.get(0).getSequenceSet()) {
                return;
            }
        }
        // The parent dialog cannot be closed while the modal window is up; closing is enabled
        // again before the submitted check, so it is restored on cancel as well.
        GuiUtilityMethods.disableCloseOfParentalJDialog(
                getRootPane());
        SequenceSet ss = selected.get(0).getSequenceSet();
        GlobalProjectWindow menu = new GlobalProjectWindow(
                ss,
                AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET_ORDERED(ss),
                selected.get(0).getProjectAnno(),
                false);
        GUIController.getInstance().launchInModalFrame(menu,
                new Dimension(500, 150), "");
        GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());
        if (!menu.isSubmitted()) {
            return;
        }

        ProjectAnno proj = menu.getProjectAnno();
        List<TiledSet> changed = new ArrayList<>();

        // Only sets whose project object actually differs are changed and written, e.g. choosing P
        // for three sets of which one already has P writes two rows.
        for (TiledSet ts : selected) {
            if (ts.getProjectAnno() != proj) {
                ts.setProject(proj);
                changed.add(ts);
            }
        }
        for (TiledSet tiledSet : changed) {
            // A failed write only shows the error message. The new project is kept in memory and
            // the row is still refreshed.
            try {
                DatabaseUpdater.getInstance().tiledSet_UPDATE(tiledSet);
            }
            catch (SQLException ex) {
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(ex.getMessage());
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(getRootPane(),
                        "Database Error");
                dialog.setVisible(true);
            }
            customModel.tiledSetUpdated(tiledSet);
        }
    }
    
    /**
     * Maps each selected view row through the sorter to its model row and returns the matching
     * sets in the order of the selected rows; with nothing selected the list is empty.
     */
    private List<TiledSet> getSelected() {
        List<TiledSet> selected = new ArrayList<>();
        int[] rows = getSelectedRows();
        if (rows.length == 0) {
            return selected;
        }
        for (int i = 0; i < rows.length; i++) {
            selected.add(customModel.getTiledSet(((TableSorter) getModel()).
                    getUnsortedRowNumber(rows[i])));
        }
        return selected;
    }
    
    /**
     * Handles Enter: one selected row opens the editor, several rows open the shared project
     * chooser, and no selection does nothing.
     */
    private void showSummaryWindow() {
        int[] rows = getSelectedRows();
        if (rows.length == 1) {
            showSummaryWindow(rows[0]);
        }
        else if (rows.length > 1) {
            showGlobalProjectWindow(getSelected());
        }
    }

    /**
     * Opens the editor for one view row. The -1 case comes from a double-click below the last row,
     * where rowAtPoint returns -1.
     */
    private void showSummaryWindow(int row) {
        if (row == -1) {
            return;
        }

        TiledSet tiledSet = customModel.getTiledSet(((TableSorter) getModel()).
                getUnsortedRowNumber(row));

        GuiUtilityMethods.disableCloseOfParentalJDialog(
                getRootPane());

        TiledSetSummaryWindow menu = new TiledSetSummaryWindow(tiledSet);
        GUIController.getInstance().launchInModalFrame(menu,
                new Dimension(500, 600), "Edit Tiled Set Annotation");
        GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());
        if (!menu.isSubmitted()) {
            return;
        }

        // The four updates are separate statements, so a rejected name does not stop a valid
        // description, data type or project change from being applied and saved. Each rejecting
        // validator shows its own dialog and returns false.
        boolean updatedName = updateName(tiledSet, menu.getName());
        boolean updatedDesc = updateDescription(tiledSet, menu.getDesc());
        boolean updatedDataType = updateDataType(tiledSet,
                menu.getDataType());
        boolean updatedProject = updateProject(tiledSet,
                menu.getProjectAnno());

        // A single database write covers all accepted changes; nothing is written when all four
        // report no change.
        if (updatedDataType || updatedProject
                || updatedName || updatedDesc) {
            try {
                DatabaseUpdater.getInstance().tiledSet_UPDATE(tiledSet);
            }
            catch (SQLException ex) {
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(ex.getMessage());
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(getRootPane(),
                        "Database Error");
                dialog.setVisible(true);
            }
            customModel.tiledSetUpdated(tiledSet);
        }
    }

    private void setSearchListener() {
        // Registered in the focused-window map, so Ctrl+F works anywhere in the window, but only
        // while the table is enabled.
        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
        inputMap.put(key, "searchMe");
        actionMap.put("searchMe", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!TiledSetTable.this.isEnabled()) {
                    return;
                }
                // getTiledSets returns a copy, so sorting it here leaves the model's row order
                // untouched. It also holds sets hidden by showSequenceSet. The name order is
                // case-sensitive, so "Zeta" comes before "alpha".
                TiledSet[] visible = customModel.getTiledSets();
                if (visible.length == 0) {
                    return;
                }
                Arrays.sort(visible, new Comparator<TiledSet>() {
                    @Override
                    public int compare(TiledSet o1, TiledSet o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                SearchBox<TiledSet> searchBox = new SearchBox<>(visible);
                GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400),
                        "Tiled Set Search");
                // A null result means the search box closed without a choice, and the previous
                // highlight stays.
                TiledSet selected = searchBox.getSelectedItem();
                if (selected != null) {
                    selectRowForHighlight(selected);
                }
            }
        });
    }

    /**
     * Finds the chosen set among the sorter rows by identity. Scrolling to the last row and then
     * back up to the match leaves the match at the top of the viewport rather than just inside its
     * bottom edge.
     */
    private void selectRowForHighlight(TiledSet selected) {
        lastSearchedTiledSet = selected;
        int numRows = getModel().getRowCount();
        for (int i = 0; i < numRows; i++) {
            boolean found = customModel.getTiledSet(((TableSorter) getModel()).getUnsortedRowNumber(i)) == selected;
            if (found) {
                Rectangle rect = getCellRect(numRows - 1, 0, true);
                scrollRectToVisible(rect);
                rect = getCellRect(i, 0, true);
                scrollRectToVisible(rect);
                // A full data-changed event makes every row repaint, so prepareRenderer can bold
                // the match. If the set is not among the visible rows, nothing scrolls, but the
                // highlight field has still changed.
                customModel.fireTableDataChanged();
                return;
            }
        }
    }
    
    private void initListeners() {
        // Ctrl+C copies the selected set's name. Bound in the same map and key as the table's own
        // copy action, it runs instead of copying cell text.
        KeyStroke copyKey = KeyStroke.getKeyStroke(
                KeyEvent.VK_C, KeyEvent.CTRL_MASK);
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKey, "GetName");
        getActionMap().put("GetName", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<TiledSet> selected = getSelected();
                if (selected.isEmpty()) {
                    BottomDisplay.getInstance().setText("No rows selected...", 2000);
                }
                else if (selected.size() > 1) {
                    // With several rows selected, the clipboard is set to an empty string, so
                    // content copied earlier is not left there.
                    StringSelection data = new StringSelection("");
                    BottomDisplay.getInstance().setText(
                            "More than one row selected...", 2000);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                            data, data);
                }
                else {
                    StringSelection data = new StringSelection(
                            selected.get(0).getName());
                    SoundController.getInstance().playClick1();
                    BottomDisplay.getInstance().setText("Clipboard: "
                            + selected.get(0).getName(), 2000);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                            data, data);
                }
            }
        });

        // Delete is enabled for any selection. Summary is enabled for exactly one row, or for
        // several rows only when all share one SequenceSet object, which matches what
        // showGlobalProjectWindow accepts. For example, two rows from different sequence sets
        // reach the early return and leave summary disabled.
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                List<TiledSet> selected = getSelected();
                delButton.setEnabled(!selected.isEmpty());
                summaryButton.setEnabled(selected.size() == 1);
                if (selected.size() > 1) {
                    SequenceSet ss = selected.get(0).getSequenceSet();
                    for (int i = 1; i < selected.size(); i++) {
                        if (selected.get(i).getSequenceSet() != ss) {
                            return;
                        }
                    }
                    summaryButton.setEnabled(true);
                }
            }
        });

        // For one row this goes through showSummaryWindow(), which reads the selection again
        // rather than using this list.
        summaryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<TiledSet> selected = getSelected();
                if (selected.size() == 1) {
                    showSummaryWindow();
                }
                else if (selected.size() > 1) {
                    showGlobalProjectWindow(selected);
                }
            }
        });

        delButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!isEnabled()) {
                    return;
                }
                // Deleting is refused while any plot tab is open, with an error sound and a
                // message.
                if (GUIController.getInstance().tabsOpen()) {
                    SoundController.getInstance().playError();
                    JOptionPane.showMessageDialog(
                            GUIController.getInstance().getFrame(),
                            "All plot tabs must be closed before deleting");
                    return;
                }
                int[] rows = getSelectedRows();
                if (rows.length == 0 || rows[0] == -1) {
                    return;
                }
                // Sets are collected in selection order; any row number the sorter maps is looked
                // up in the current model.
                List<TiledSet> tiledSetsToDelete = new ArrayList<>();

                for (int i = 0; i < rows.length; i++) {
                    tiledSetsToDelete.add(customModel.getTiledSet(
                            ((TableSorter) getModel()).getUnsortedRowNumber(rows[i])));
                }
                attemptToDelete(tiledSetsToDelete);
            }
        });

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!isEnabled()) {
                    return;
                }
                // Only a double-click opens the editor; a single click just changes the selection.
                if(e.getClickCount() == 2) {
                    showSummaryWindow(rowAtPoint(e.getPoint()));
                }
            }
        });
    }

    /**
     * Asks for confirmation, runs the deletion with a modal progress display, and then removes
     * from the table only the sets that are really gone.
     */
    private void attemptToDelete(List<TiledSet> tiledSetsToDelete) {
        if (tiledSetsToDelete.isEmpty()) {
            return;
        }
        String message;
        if (tiledSetsToDelete.size() > 1) {
            message = "Delete " + tiledSetsToDelete.size() + " Tiled Sets?";
        }
        else {
            message = "Delete Tiled Set: '" + tiledSetsToDelete.get(0).getName() + "'?";
        }
        String[] options = {"Delete", "Cancel"};
        // showOptionDialog returns the index of the chosen button, so "Delete" at index 0 equals
        // YES_OPTION. Cancel is the default button, and closing the dialog returns CLOSED_OPTION;
        // both skip deletion.
        int n = JOptionPane.showOptionDialog(getRootPane(), message,
                "DELETE TILED SET",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options, options[1]);

        if (n == JOptionPane.YES_OPTION) {
            DatabaseTask task = new DeleteTiledSetFromDB(this,
                    tiledSetsToDelete);
            task.runTaskWithModalProgressDisplay();
            // The index is checked again here, so sets the task did not delete stay in the table.
            removeAndRebuildIfDeleted(tiledSetsToDelete);
        }
    }

    /**
     * Gathers the sets that referenced the removed project by identity. Of these, only sets the
     * index no longer lists are dropped from the table.
     */
    public void projectDeleted(ProjectAnno projectAnno) {
        Set<TiledSet> deletedTiledSets = new HashSet<>();

        for (TiledSet ws : customModel.getTiledSets()) {
            if (ws.getProjectAnno() == projectAnno) {
                deletedTiledSets.add(ws);
            }
        }
        removeAndRebuildIfDeleted(deletedTiledSets);
    }

    /**
     * Same as projectDeleted, but matches sets on their DataType object.
     */
    public void dataTypeDeleted(DataType dataType) {
        Set<TiledSet> deletedTiledSets = new HashSet<>();

        for (TiledSet ws : customModel.getTiledSets()) {
            if (ws.getDataType() == dataType) {
                deletedTiledSets.add(ws);
            }
        }
        removeAndRebuildIfDeleted(deletedTiledSets);
    }

    /**
     * Keeps only candidates that are missing from AnnoIndex's full tiled-set list, notifies
     * deletion listeners once for each, and then rebuilds the model without them.
     */
    private void removeAndRebuildIfDeleted(Collection<TiledSet> deleted) {
        if (deleted.isEmpty()) {
            return;
        }

        // Copying into a HashSet leaves the caller's collection untouched while iter.remove drops
        // the surviving sets. It also collapses duplicates and makes the later contains checks
        // fast.
        deleted = new HashSet<>(deleted);

        Collection<TiledSet> existing = AnnoIndex.getInstance()
                .tiledSet_GET_ALL_ORDERED();

        Iterator<TiledSet> iter = deleted.iterator();

        while (iter.hasNext()) {
            if (existing.contains(iter.next())) {
                iter.remove();
            }
        }

        // An empty set here means every candidate still exists, so the current model, filter and
        // sort stay as they are.
        if (deleted.isEmpty()) {
            return;
        }

        for (TiledSet ws : deleted) {
            notifyAnnotationDeletionListeners(ws);
        }

        TiledSet[] currentTiledSets = customModel.getTiledSets();
        // The length counts on each remaining candidate being one of the current rows, e.g. 10
        // rows with 3 deleted gives 7 slots, filled in the original order.
        TiledSet[] newList = new TiledSet[currentTiledSets.length - deleted.size()];
        int addIndex = 0;

        for (TiledSet ws : currentTiledSets) {
            if (!deleted.contains(ws)) {
                newList[addIndex] = ws;
                addIndex++;
            }
        }

        // The new model starts with no hidden rows, and the new sorter starts with no sort order
        // and without the DataSet comparator set in the constructor. updateColumns then applies
        // widths to the recreated columns.
        customModel = new TiledSetTableModel(newList);
        TableSorter sorterModel = new TableSorter(customModel,
                getTableHeader());
        setModel(sorterModel);
        updateColumns();
    }

    /**
     * Compares by identity, so any different DataType object counts as a change; returns true only
     * when the set was modified.
     */
    private boolean updateDataType(TiledSet tiledSet, DataType dataType) {
        if (dataType == tiledSet.getDataType()) {
            return false;
        }

        tiledSet.setDataType(dataType);
        return true;
    }

    /**
     * @return boolean indicates if project was updated
     */
    private boolean updateProject(TiledSet tiledSet, ProjectAnno project) {
        // A null choice for a set that is already global counts as no change. Any other project
        // object that differs, including null for a non-global set, is assigned.
        if (project == null && tiledSet.isGlobal()) {
            return false;
        }
        if (project == tiledSet.getProjectAnno()) {
            return false;
        }
        tiledSet.setProject(project);
        return true;
    }

    /**
     * An unchanged description returns false before any check. A description longer than
     * StaticSettings.MAX_DESC_SIZE is rejected with a dialog that states both lengths, and the set
     * is left unchanged.
     */
    private boolean updateDescription(TiledSet tiledSet, String description) {
        if (tiledSet.getDescription().equals(description)) {
            return false;
        }
        boolean error = false;
        String errMessage = "";

        if (description.length() > StaticSettings.MAX_DESC_SIZE) {
            error = true;
            errMessage = "Description cannot exceed " + StaticSettings.MAX_DESC_SIZE
                    + " charaters.\nSubmitted description contained " + description.length() + ".";
        }
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(),
                    "Invalid Description");
            dialog.setVisible(true);
            return false;
        }

        tiledSet.setDescription(description);
        return true;
    }

    /**
     * An unchanged name returns false before validation, so the uniqueness lookup never runs
     * against the set's own current name. The checks run in order: empty, longer than
     * MAX_NAME_SIZE, then already used by a data set or a location set; only the first failure is
     * reported.
     */
    private boolean updateName(TiledSet tiledSet, String name) {
        if (tiledSet.getName().equals(name)) {
            return false;
        }
        boolean error = false;
        String errMessage = "";
        if (name.isEmpty()) {
            error = true;
            errMessage = "Name field cannot be blank.";
        }
        else if (name.length() > StaticSettings.MAX_NAME_SIZE) {
            error = true;
            errMessage = "Name cannot exceed " + StaticSettings.MAX_NAME_SIZE
                    + " charaters.\nSubmitted name contained " + name.length() + ".";
        }
        else {
            boolean dataSetHasName = AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(name);
            boolean locSetHasName = AnnoIndex.getInstance().locationSet_GET_BY_NAME(name) != null;

            if (dataSetHasName || locSetHasName) {
                error = true;
                errMessage = "Name already exists in database.";
            }
        }
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(),
                    "Invalid Name");
            dialog.setVisible(true);
            return false;
        }
        tiledSet.setName(name);
        return true;
    }
    
    /**
     * Sets preferred widths in pixels by column position, e.g. 75 for the first column and 125 for
     * the second and third; positions without a listed case get 300.
     */
    private void updateColumns() {
        TableColumn column = null;
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            switch (i) {
                default:
                    column.setPreferredWidth(300);
                    break;
                case 0:
                    column.setPreferredWidth(75);
                    break;
                case 1:
                    column.setPreferredWidth(125);
                    break;
                case 2:
                    column.setPreferredWidth(125);
                    break;
                case 3:
                    column.setPreferredWidth(75);
                    break;
                case 4:
                    column.setPreferredWidth(75);
                    break;
                case 5:
                    column.setPreferredWidth(75);
                    break;
                case 6:
                    column.setPreferredWidth(50);
                    break;
                case 7:
                    column.setPreferredWidth(50);
                    break;
                case 8:
                    column.setPreferredWidth(65);
                    break;
            }
        }
    }
    
    /**
     * Gives access to the unsorted model, e.g. for showSequenceSet. Its row numbers are model
     * rows, not view rows.
     */
    public TiledSetTableModel getCoreModel() {
        return customModel;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        // Runs for every painted cell. The row passed in is a sorter row, so it is mapped back
        // before the identity comparison with the last searched set.
        Component c = super.prepareRenderer(renderer, row, column);
        boolean wasSearched = lastSearchedTiledSet != null
                && (customModel.getTiledSet(
                        ((TableSorter) getModel()).getUnsortedRowNumber(row))
                == lastSearchedTiledSet);
        if (wasSearched) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }
        return c;
    }

    /**
     * Called once per removed set from removeAndRebuildIfDeleted, passing that set to every
     * registered listener.
     */
    public void notifyAnnotationDeletionListeners(TiledSet deletedAnnotation) {
        for (AnnotationDeletionListener<TiledSet> listener : listeners) {
            listener.annotationDeleted(deletedAnnotation);
        }
    }

    public void addAnnotationDeletionListener(AnnotationDeletionListener<TiledSet> listener) {
        listeners.add(listener);
    }

    public void removeAnnotationDeletionListener(AnnotationDeletionListener<TiledSet> listener) {
        listeners.remove(listener);
    }
}
