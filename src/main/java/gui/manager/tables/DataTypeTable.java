/*
 * Shows data type annotations in a sortable, read-only table and lets the user edit, search, copy
 * and delete them. Each view row passes through the TableSorter to a model row and then to a
 * DataType in the DataTypeTableModel; every action that acts on a row uses this mapping. Edits
 * come back from a modal summary window, are checked field by field, then written through
 * DatabaseUpdater. Deletion runs a database task, rebuilds the model from the rows that the index
 * no longer holds, and tells the registered deletion listeners about each removed type. A data
 * type picked in the Ctrl+F search is drawn in bold until another search replaces it.
 */
package gui.manager.tables;

import annotations.DataType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.AnnotationDeletionListener;
import annotations.interfaces.AnnotationDeletionSubject;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.manager.summaries.DataTypeSummaryWindow;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.DeleteDataTypeFromDB;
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
import java.awt.event.InputEvent;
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

/**
 * Acts as the deletion subject for DataType: listeners hear about a type only after the database
 * task succeeded and the index no longer holds it.
 */
public class DataTypeTable extends JTable implements AnnotationDeletionSubject<DataType>{

    /**
     * A HashSet, so registering the same listener twice still gives one call per deletion.
     */
    private Set<AnnotationDeletionListener<DataType>> listeners = new HashSet<>();
    /**
     * Replaced on every successful deletion, so code that needs the current rows must read this
     * field again rather than keep an old reference.
     */
    private DataTypeTableModel customModel;
    private final JButton delButton;
    private final JButton summaryButton;
    /**
     * Compared by identity in prepareRenderer to bold that row; it stays set after later searches
     * or deletions until a new search changes it.
     */
    private DataType lastSearched = null;

    /**
     *
     * @param dataTypes - data types in table
     * @param delButton - button that enables deletion of selected items
     * @param summaryButton - button that opens summary for selected item
     */
    public DataTypeTable (final DataType[] dataTypes, JButton delButton, JButton summaryButton){

        this.delButton = delButton;
        this.summaryButton = summaryButton;

        // Set table properties
        getTableHeader().setReorderingAllowed(false);
        // Several rows may be selected for deletion, but summary and copy act only when exactly
        // one is selected.
        getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setColumnSelectionAllowed(false);

        // Generate custom model and sorter to display in table
        customModel = new DataTypeTableModel(dataTypes);
        // The sorter wraps the model, so view row numbers differ from model rows and must be
        // mapped with getUnsortedRowNumber before calling customModel.getDataType.
        TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
        setModel(sorterModel);

        // Set listener on ENTER that opens summary
        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getActionMap();

        // This entry in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map takes Enter away from the
        // table's default move-to-next-row action.
        KeyStroke enterSummary = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap.put(enterSummary, "enter");
        actionMap.put("enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showSummaryWindow();
            }
        });

        // Set column rendering
        for (int i=0; i<getColumnCount(); i++){
            // The model takes each column's class from the value in its first row, or String when
            // empty. This loop runs first so that the Date, Integer and Long renderers below
            // replace the tooltip renderer for those classes. For example, the "# Data Sets"
            // column yields Integer and so gets the formatted integer renderer.
            setDefaultRenderer(getColumnClass(i), new ToolTipRenderer());
        }
        setDefaultRenderer(Date.class, new DateRenderer());
        setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());
        setDefaultRenderer(Long.class, new IntegerFormattedRenderer());

        // Column widths are keyed by index 0 to 7, matching the model's column order.
        updateColumns();
        initListeners();
        setSearchListener();
    }

    /**
     * Opens the summary only if exactly one row is selected
     */
    private void showSummaryWindow(){

        int[] rows = getSelectedRows();
        if (rows.length == 1){
            showSummaryWindow(rows[0]);
        }
    }

    /**
     * Shared by Enter, the summary button and double-click; the caller passes a view row, not a
     * model row.
     */
    private void showSummaryWindow(int row){

        if (!isEnabled()){
            return;
        }

        // rowAtPoint returns -1 when a double-click lands below the last row.
        if (row == -1){
            return;
        }

        DataType dataType = customModel.getDataType(
                ((TableSorter) getModel()).getUnsortedRowNumber(row)
        );

        // Dont allow closure of parent menu
        GuiUtilityMethods.disableCloseOfParentalJDialog(getRootPane());

        // Display menu
        DataTypeSummaryWindow menu = new DataTypeSummaryWindow(dataType);
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Edit Data Type Annotation");

        // Allow closure of parent menu
        GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());

        // When the window was closed without submitting, nothing is checked or changed.
        if (!menu.isSubmitted()){
            return;
        }

        // Each check runs on its own line so all three are evaluated. An invalid field shows its
        // own dialog and is skipped, while the valid ones are still applied to the DataType
        // object.
        boolean updatedY = updateY(dataType, menu.getYmin(), menu.getYmax());
        boolean updatedName = updateName(dataType, menu.getName());
        boolean updatedDesc = updateDescription(dataType, menu.getDesc());

        // The database is written only when at least one field actually changed and passed its
        // checks.
        if (updatedY || updatedName || updatedDesc){
            try {
                DatabaseUpdater.getInstance().dataType_UPDATE(dataType);
            } catch (SQLException ex){
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(ex.getMessage());
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(getRootPane(), "Database Error");
                dialog.setVisible(true);
            }

            // The row is repainted from the in-memory DataType, which the update methods above
            // have already changed.
            customModel.dataTypeUpdated(dataType);
        }
    }

    private void setSearchListener() {

        // Bound in the focused-window map, so Ctrl+F works while any component in the window has
        // focus, not only the table.
        InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();

        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);

        inputMap.put(key, "searchMe");
        actionMap.put("searchMe", new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e) {

                if (! DataTypeTable.this.isEnabled()){
                    return;
                }

                // getDataTypes returns a copy, so the name sort below does not reorder the model's
                // rows.
                DataType[] visible = customModel.getDataTypes();
                if (visible.length == 0){
                    return;
                }

                // Orders the search list alphabetically by name, which is case-sensitive because
                // it uses String.compareTo.
                Arrays.sort(visible, new Comparator<DataType>() {
                    @Override
                    public int compare(DataType o1, DataType o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });

                SearchBox<DataType> searchBox = new SearchBox<>(visible);

                GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Data Type Search");

                // The choice is only highlighted and scrolled to; the table selection itself is
                // left unchanged.
                DataType selected = searchBox.getSelectedItem();
                if (selected != null){
                    selectRowForHighlight(selected);
                }
            }

        });

    }

    /**
     * Based on current selection in GUI, return selected data types
     * @return 0 or more selected data types
     */
    private List<DataType> getSelected(){

        List<DataType> selected = new ArrayList<>();

        int[] rows = this.getSelectedRows();
        if (rows.length == 0){
            return selected;
        }

        // Follows getSelectedRows, so the list is in view order, with each row mapped through the
        // sorter to its DataType.
        for (int i=0; i<rows.length; i++){

            selected.add(
                    customModel.getDataType(
                            ((TableSorter) getModel()).getUnsortedRowNumber(rows[i])
                    )
            );
        }

        return selected;
    }

    private void selectRowForHighlight(DataType selected) {

        // Set before the lookup, so the bold highlight moves to the new choice even when no row
        // matches it.
        lastSearched = selected;

        int numRows = getModel().getRowCount();
        for (int i=0; i<numRows; i++){
            // Compares by reference, so only the exact object held in the model counts as a match.
            boolean found = customModel.getDataType(
                    ((TableSorter) getModel()).getUnsortedRowNumber(i))
                    == selected;
            if (found){

                // Scrolling to the last row first and then back up to the match tends to place an
                // off-screen match at the top of the viewport, not at its bottom edge.
                Rectangle rect = getCellRect(numRows - 1, 0, true);
                scrollRectToVisible(rect);

                rect = getCellRect(i, 0, true);
                scrollRectToVisible(rect);

                // Repaints every row so prepareRenderer drops the bold from the old match and
                // applies it to the new one.
                customModel.fireTableDataChanged();
                return;
            }
        }
    }

    private void initListeners(){

        // Copies data type name
        KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);
        // Replaces the table's default Ctrl+C copy with copying the name of the one selected data
        // type.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKey,"GetName");
        getActionMap().put("GetName", new AbstractAction(){

            @Override
            public void actionPerformed(ActionEvent e){

                final List<DataType> selected = getSelected();

                if (selected.isEmpty()){
                    BottomDisplay.getInstance().setText(
                            "No rows selected...", 2000
                    );
                }
                else if (selected.size() > 1){
                    // With several rows selected the clipboard is set to an empty string, so no
                    // earlier name is left to paste by mistake.
                    StringSelection data = new StringSelection("");

                    BottomDisplay.getInstance().setText(
                            "More than one row selected...", 2000
                    );
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
                }
                else {

                    StringSelection data = new StringSelection(selected.get(0).getName());

                    SoundController.getInstance().playClick1();
                    BottomDisplay.getInstance().setText(
                            "Clipboard: " + selected.get(0).getName(), 2000
                    );
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
                }
            }
        });

        // Enables buttons based on current selection
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {

                // The delete button needs at least one selected row and the summary button exactly
                // one. For example, selecting three rows enables delete and disables summary.
                int[] rows = getSelectedRows();

                delButton.setEnabled(rows.length > 0);
                summaryButton.setEnabled(rows.length == 1);
            }
        });

        summaryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

               showSummaryWindow();
            }
        });

        // Sets delete button to delete selected rows
        delButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {

                // verify enabled
                if (! isEnabled()){
                    return;
                }

                // Deletion is not allowed while plot tabs are open
                if (GUIController.getInstance().tabsOpen()){
                    JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(),
                            "All plot tabs must be closed before deleting");
                }
                // Gather currently selected rows for deletion
                else {
                    // The rows are read and mapped to DataType objects before the confirmation
                    // dialog opens.
                    final int[] rows = getSelectedRows();

                    // An empty selection returns early, so attemptToDelete always receives at
                    // least one data type.
                    if (rows.length == 0 || rows[0] == -1){
                        return;
                    }

                    List<DataType> dataTypesToDelete = new ArrayList<>();
                    for (int i=0; i<rows.length; i++){

                        dataTypesToDelete.add(
                                customModel.getDataType(
                                        ((TableSorter) getModel()).getUnsortedRowNumber(rows[i])
                                )
                        );
                    }


                    // Verify you really want to delete
                    attemptToDelete(dataTypesToDelete);
                }
            }
        });

        this.addMouseListener(new MouseAdapter(){

            @Override
            public void mouseClicked(MouseEvent e) {

                if (e.getClickCount() == 2){
                    showSummaryWindow(rowAtPoint(e.getPoint()));
                }
            }
        });
    }

    private boolean updateY(DataType dataType, double yMin, double yMax) {

        // Exact double comparison: any difference in either bound counts as a change and must pass
        // the range check.
        if (dataType.getPreferredYmin() == yMin && dataType.getPreferredYmax() == yMax){
            // no update
            return false;
        }

        boolean error = false;
        String errMessage = "";

        // Equal bounds are rejected as well, so yMin 5 with yMax 5 fails and both values are kept.
        if (yMin >= yMax){
            error = true;
            errMessage = "Preferred Ymin cannot equal or exceed preferred Ymax";
        }

        if (error){
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "Invalid Description");
            dialog.setVisible(true);
            return false;
        }

        dataType.setPreferredYmin(yMin);
        dataType.setPreferredYmax(yMax);
        return true;
    }

    private boolean updateDescription(DataType dataType, String description) {

        // An unchanged description skips the length check.
        if (dataType.getDescription().equals(description)){
            // no update
            return false;
        }

        boolean error = false;
        String errMessage = "";

        // The limit is inclusive: a description exactly MAX_DESC_SIZE characters long is accepted.
        if (description.length() > StaticSettings.MAX_DESC_SIZE){
            error = true;
            errMessage = "Description cannot exceed " + StaticSettings.MAX_DESC_SIZE + " charaters.\n" +
                    "Submitted description contained " + description.length() + ".";
        }

        if (error){
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "Invalid Description");
            dialog.setVisible(true);
            return false;
        }

        dataType.setDescription(description);
        return true;
    }

    private boolean updateName(DataType dataType, String name) {

        // An unchanged name returns before the duplicate check, which would otherwise reject the
        // name because the type itself holds it.
        if (dataType.getName().equals(name)){
            // no update
            return false;
        }

        boolean error = false;
        String errMessage = "";

        // The else-if chain reports only the first failing rule, in this order: blank, duplicate,
        // too long, reserved.
        if (name.isEmpty()){
            error = true;
            errMessage = "Name field cannot be blank.";
        }
        else if (AnnoIndex.getInstance().dataType_GET_BY_NAME(name) != null){
            error = true;
            errMessage = "Name already exists in database.";
        }
        else if (name.length() > StaticSettings.MAX_NAME_SIZE){
            error = true;
            errMessage = "Name cannot exceed " + StaticSettings.MAX_NAME_SIZE + " charaters.\n" +
                    "Submitted name contained " + name.length() + ".";
        }
        else {

            // Reserved names are matched ignoring case, so any upper-case or lower-case spelling
            // of a reserved name is refused.
            for (String reservedName : StaticSettings.reservedDataTypeNames){

                if (name.equalsIgnoreCase(reservedName)){
                    error = true;
                    errMessage = "Name reserved";
                }
            }
        }

        // On failure the DataType keeps its old name and the caller gets false, so that field
        // alone causes no database write.
        if (error){
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "Invalid Name");
            dialog.setVisible(true);
            return false;
        }

        dataType.setName(name);
        return true;
    }

    /**
     * verifies actual delete request
     * if delete proceeds, will update GUI
     */
    private void attemptToDelete(List<DataType> dataTypesToDelete) {

        // Loop through all data types, gather facts to sufficiently alert user
        int numDataSets = 0;
        int numTiledSets = 0;

        // Counts add up across all selected types, so the prompt shows total data sets and tiled
        // sets rather than counts for each type.
        for (DataType dataType : dataTypesToDelete){

            numTiledSets += AnnoIndex.getInstance().tiledSet_GET_FOR_DATATYPE(dataType).size();
            numDataSets += AnnoIndex.getInstance().dataSet_GET_FOR_DATATYPE(dataType, true).size();
        }

        String message;

        // For a single type named Temp with 3 data sets and 1 tiled set, the message becomes:
        // Delete Data Type 'Temp' and the 3 associated Data Set(s), and the 1 associated Tiled
        // Set(s)?
        if (dataTypesToDelete.size() > 1){
            message = "Delete " + dataTypesToDelete.size() +" Data Types";
        }
        else {
            message = "Delete Data Type '" + dataTypesToDelete.get(0).getName() + "' ";
        }

        if (numDataSets > 0){
            message += "and the " + numDataSets + " associated Data Set(s)";
        }

        if (numTiledSets > 0){
            if (numDataSets > 0){
                message += ", ";
            }
            message += "and the " + numTiledSets + " associated Tiled Set(s)";
        }

        message += "?";

        String[] options = new String[]{"Delete", "Cancel"};

        // Cancel is the default button, and closing the dialog returns -1, so only an explicit
        // click on Delete gives 0.
        int n = JOptionPane.showOptionDialog(this.getRootPane(),
                GuiUtilityMethods.wrapTextWithNewLine(message, 100,"\n"),
                "DELETE DATA TYPE",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);

        if (n == 0){
            // Attempt to delete
            final DatabaseTask task = new DeleteDataTypeFromDB(this, dataTypesToDelete);
            task.runTaskWithModalProgressDisplay();

            // Remove data type from table if actually deleted
            if (task.wasSuccessful()){
                // The table changes only if the task reports success; removeAndRebuildIfDeleted
                // then checks the index again.
                removeAndRebuildIfDeleted(dataTypesToDelete);
            }
        }
    }

    /**
     * Based on current list of data types in AnnoIndex, removes the passed DataTypes from the table
     * if they no longer exist, then rebuilds the table
     * @param deleted data types whose deletion was attempted
     */
    private void removeAndRebuildIfDeleted(Collection<DataType> deleted) {

        // The HashSet copy below also drops duplicate entries, so each type is notified and
        // removed only once.
        if (deleted.isEmpty()){
            return;
        }

        // Work on a copy so the passed collection is left untouched
        deleted = new HashSet<>(deleted);

        // If the datatype still exists in index, remove it from those to delete
        Iterator<DataType> iter = deleted.iterator();
        // Any type the index still holds was not removed from the database and is kept in the
        // table.
        List<DataType> existing = AnnoIndex.getInstance().dataTypes_GET_ALL_ORDERED();

        while (iter.hasNext()){
            if (existing.contains(iter.next())){
                iter.remove();
            }
        }

        // If every type survived, the model is left as it is and no listener is notified.
        if (deleted.isEmpty()){
            return;
        }

        // Notify listeners of deleted annotations
        for (DataType dataType : deleted){
            // Listeners are notified before the table is rebuilt.
            notifyAnnotationDeletionListeners(dataType);
        }

        // obtain current list of visible data types, remove the deleted ones
        DataType[] currentDataTypes = customModel.getDataTypes();
        // The array size assumes each remaining deleted type appears once in the current model.
        // For example, 10 rows with 2 deleted gives an array of 8.
        DataType[] newList = new DataType[currentDataTypes.length - deleted.size()];
        int addIndex = 0;
        for (DataType dt : currentDataTypes){

            if (!deleted.contains(dt)){
                newList[addIndex] = dt;
                addIndex++;
            }
        }

        // Rebuild table
        customModel = new DataTypeTableModel(newList);
        // A new sorter is built over the new model; setModel then recreates the table columns, so
        // the widths must be set again.
        TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
        setModel(sorterModel);
        updateColumns();
    }

    private void updateColumns(){

        TableColumn column = null;
        // Loops over the sorter's column count, which for this model is 8, so the default width of
        // 300 is reached only if more columns are added.
        for (int i=0; i<getModel().getColumnCount(); i++){
            column = getColumnModel().getColumn(i);

            switch (i){

                case 0:
                    column.setPreferredWidth(200);
                    break;
                case 1:
                    column.setPreferredWidth(200);
                    break;
                case 2:
                    column.setPreferredWidth(75);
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
                    column.setPreferredWidth(75);
                    break;
                case 7:
                    column.setPreferredWidth(65);
                    break;
                default:
                    column.setPreferredWidth(300);
                    break;
            }
        }
    }

    /**
     * Returns the core table model
     */
    public DataTypeTableModel getCoreModel() {
        // This is the current model instance, which a successful deletion replaces, not
        // necessarily the one built in the constructor.
        return customModel;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

        Component c = super.prepareRenderer(renderer, row, column);
        // The view row is mapped through the sorter, so the bold follows the searched DataType
        // after the user re-sorts the table.
        boolean wasSearched = (
                (lastSearched != null) &&
                    (customModel.getDataType(
                            ((TableSorter) getModel()).getUnsortedRowNumber(row)
                    ) == lastSearched)
                );

        if (wasSearched){
            // Bolds every cell of the matching row; rows without a match keep the font set by
            // super.prepareRenderer.
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }

        return c;
    }

    @Override
    public void addAnnotationDeletionListener(AnnotationDeletionListener<DataType> listener) {
        listeners.add(listener);
    }

    @Override
    public void removeAnnotationDeletionListener(AnnotationDeletionListener<DataType> listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyAnnotationDeletionListeners(DataType deletedAnnotation) {
        // Listeners are called in HashSet order, which is not fixed, so no listener may rely on
        // running before another.
        for (AnnotationDeletionListener<DataType> adl : listeners){
            adl.annotationDeleted(deletedAnnotation);
        }
    }
}
