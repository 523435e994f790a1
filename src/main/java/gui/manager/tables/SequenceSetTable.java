/*
 * Shows sequence sets in a sortable, multi-select table and handles the actions a user takes on
 * them: editing the name and description, deleting, searching, and copying a name. The table wraps
 * a SequenceSetTableModel in a TableSorter. Every action turns a view row into an array entry in
 * two steps: TableSorter.getUnsortedRowNumber gives the model row, and
 * SequenceSetTableModel.getSequenceSet maps that row to the stored set. Edits are checked here,
 * written through DatabaseUpdater and then refreshed in the model. Deletions run as a
 * DatabaseTask, after which the model and the sorter are rebuilt without the sets that the
 * AnnoIndex no longer holds.
 */
package gui.manager.tables;

import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.manager.summaries.SequenceSetSummaryWindow;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.DeleteSequenceSetFromDB;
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

public class SequenceSetTable extends JTable{
    
    /**
     * Not final because removeAndRebuildIfDeleted replaces it with a smaller model after a
     * deletion.
     */
    private SequenceSetTableModel customModel;
    /**
     * Enabled by the selection listener whenever at least one row is selected.
     */
    private final JButton delButton;
    /**
     * Enabled only while exactly one row is selected, since a summary edits a single set.
     */
    private final JButton summaryButton;
    /**
     * The set chosen in the last search; prepareRenderer draws its row in bold until another
     * search picks a different set.
     */
    private SequenceSet lastSearched = null;

    public SequenceSetTable(SequenceSet[] seqSets, JButton delButton, JButton summaryButton) {
        this.delButton = delButton;
        this.summaryButton = summaryButton;
        this.customModel = new SequenceSetTableModel(seqSets);
        TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
        setModel(sorterModel);
        getTableHeader().setReorderingAllowed(false);
        getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setColumnSelectionAllowed(false);

//<editor-fold defaultstate="collapsed" desc="Key Bindings">
        InputMap inputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = this.getActionMap();
        KeyStroke enterSummary = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap.put(enterSummary, "enter");
        actionMap.put("enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showSummaryWindow();
            }
        });
//</editor-fold>
        
        for (int i = 0; i < getColumnCount(); i++) {
            // Gives every column class found in the first row a tooltip renderer; the three lines
            // below then override it for Date, Integer and Long cells. If the model has no rows,
            // getColumnClass reports String for every column.
            setDefaultRenderer(getColumnClass(i), new ToolTipRenderer());
        }
        setDefaultRenderer(Date.class, new DateRenderer());
        setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());
        setDefaultRenderer(Long.class, new IntegerFormattedRenderer());
        // Column widths and listeners are set up last, once the sorter model and its columns
        // exist.
        updateColumns();
        initListeners();
        setSearchListener();
    }

    /**
     * Opens a summary only for a single selection, matching the rule that enables summaryButton.
     */
    private void showSummaryWindow() {
        int[] rows = getSelectedRows();
        if (rows.length == 1) {
            showSummaryWindow(rows[0]);
        }
    }

    /**
     * Returns early for -1, which rowAtPoint gives for a double-click below the last row, and
     * while the table is disabled. The code reads the window's result straight after
     * launchInModalFrame, so it depends on that call returning only once the window closes.
     * Closing of the parent dialog is blocked for that time.
     */
    private void showSummaryWindow(int row) {
        if (row == -1) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        // Converts the view row to a model row, because the sorter may show the rows in a
        // different order.
        SequenceSet seqSet = customModel.getSequenceSet(((TableSorter) this.getModel()).getUnsortedRowNumber(row));
        GuiUtilityMethods.disableCloseOfParentalJDialog(getRootPane());
        SequenceSetSummaryWindow menu = new SequenceSetSummaryWindow(seqSet);
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Edit Sequence Set Annotation");
        GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());

        // A window closed without submitting leaves the set untouched.
        if (!menu.isSubmitted()) {
            return;
        }
        // Both checks run as separate statements, so a rejected name does not stop a valid
        // description from being applied, and the reverse.
        boolean updatedName = updateName(seqSet, menu.getName());
        boolean updatedDesc = updateDescription(seqSet, menu.getDesc());
        if (updatedName || updatedDesc) {
            try {
                DatabaseUpdater.getInstance().sequenceSet_UPDATE(seqSet);
            } catch (SQLException ex) {
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(ex.getMessage());
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(this.getRootPane(), "Database Error");
                dialog.setVisible(true);
            }
            // Repaints the edited row once the database write has been attempted, whether or not
            // it raised an SQLException.
            customModel.sequenceSetUpdate(seqSet);
        }
    }
    
    private void setSearchListener(){
        // WHEN_IN_FOCUSED_WINDOW lets Ctrl+F work while any component in the window has focus, not
        // just the table.
        InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = this.getActionMap();
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);
        inputMap.put(key, "searchMe");
        actionMap.put("searchMe", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!SequenceSetTable.this.isEnabled()) {
                    return;
                }
                // getSequenceSets returns a copy, so the alphabetical sort below orders only the
                // search list and leaves the model's rows as they are. The list holds every set in
                // the model.
                SequenceSet[] visible = SequenceSetTable.this.customModel.getSequenceSets();
                if (visible.length == 0) {
                    return;
                }
                Arrays.sort(visible, new Comparator<SequenceSet>() {
                    @Override
                    public int compare(SequenceSet o1, SequenceSet o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                SearchBox<SequenceSet> searchBox = new SearchBox<>(visible);
                GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Sequence Set Search");
                SequenceSet selected = searchBox.getSelectedItem();
                // A search box closed without a choice returns null, and the current highlight
                // stays.
                if (selected != null) {
                    selectRowForHighlight(selected);
                }
            }
        });
    }
    
    /**
     * Searches the view rows for the chosen set by identity. It scrolls to the last row and then
     * back to the match; because scrollRectToVisible scrolls only as far as it must, the matched
     * row ends up at the top of the viewport. For example, with 200 rows and a match at row 10,
     * the view first jumps to row 199 and then scrolls up until row 10 is the first row shown.
     */
    private void selectRowForHighlight(SequenceSet selected){
        lastSearched = selected;
        int numRows = getModel().getRowCount();
        for (int i = 0; i < numRows; i++) {
            boolean found = (customModel.getSequenceSet(((TableSorter) this.getModel()).getUnsortedRowNumber(i)) == selected);
            if (found) {
                Rectangle rect = getCellRect(numRows - 1, 0, true);
                scrollRectToVisible(rect);
                rect = getCellRect(i, 0, true);
                scrollRectToVisible(rect);
                // Forces a repaint so that prepareRenderer can bold the new lastSearched row and
                // drop the bold from the old one.
                customModel.fireTableDataChanged();
                return;
            }
        }
    }
    
    /**
     * Returns the selected sets in selection order, each translated through the sorter; the list
     * is empty when nothing is selected.
     */
    private List<SequenceSet> getSelected() {
        List<SequenceSet> selected = new ArrayList<>();
        int[] rows = getSelectedRows();
        if (rows.length == 0) {
            return selected;
        }
        for (int i = 0; i < rows.length; i++) {
            selected.add(customModel.getSequenceSet(((TableSorter) this.getModel()).getUnsortedRowNumber(rows[i])));
        }
        return selected;
    }

    private void initListeners() {
        KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);
        // Replaces JTable's own Ctrl+C copy binding with copying just the set's name.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKey, "GetName");
        getActionMap().put("GetName", new AbstractAction() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                List<SequenceSet> selected = getSelected();
                if (selected.isEmpty()) {
                    BottomDisplay.getInstance().setText("No rows selected...", 2000);
                } else if (selected.size() > 1) {
                    // With several rows selected the clipboard is set to an empty string, so no
                    // earlier content is left to paste by mistake.
                    StringSelection data = new StringSelection("");
                    BottomDisplay.getInstance().setText("More than one row selected...", 2000);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
                } else {
                    StringSelection data = new StringSelection(selected.get(0).getName());
                    SoundController.getInstance().playClick1();
                    BottomDisplay.getInstance().setText("Clipboard: " + selected.get(0).getName(), 2000);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
                }
            }
        });
        this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int[] rows = SequenceSetTable.this.getSelectedRows();
                SequenceSetTable.this.delButton.setEnabled(rows.length > 0);
                SequenceSetTable.this.summaryButton.setEnabled(rows.length == 1);
            }
        });
        summaryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showSummaryWindow();
            }
        });
        delButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                if (!SequenceSetTable.this.isEnabled()) {
                    return;
                }
                
                // Deleting is refused while any plot tab is open.
                if(GUIController.getInstance().tabsOpen()) {
                    JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(),
                            "All plot tabs must be closed before deleting");
                    return;
                }

                int[] rows = getSelectedRows();
                // Guards against an empty selection before the sets to delete are gathered in view
                // order.
                if (rows.length == 0 || rows[0] == -1) {
                    return;
                }
                List<SequenceSet> seqSetsToDelete = new ArrayList<>();
                for (int i = 0; i < rows.length; i++) {
                    seqSetsToDelete.add(customModel.getSequenceSet(((TableSorter) SequenceSetTable.this.getModel()).getUnsortedRowNumber(rows[i])));
                }
                attemptToDelete(seqSetsToDelete);
            }
        });
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2){
                    showSummaryWindow(rowAtPoint(e.getPoint()));
                }
            }
        });
    }
    
    /**
     * Adds up the projects, location sets and tiled sets that depend on the selected sets. If any
     * one of them has dependents, the whole batch is refused and nothing is deleted. Otherwise it
     * asks for confirmation and then runs the deletion with a modal progress display.
     */
    private void attemptToDelete(List<SequenceSet> seqSets){
        int numProjects = 0;
        int numLocationSets = 0;
        int numTiledSets = 0;
        for(SequenceSet seqSet: seqSets){
            numProjects += AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET(seqSet).size();
            numLocationSets += AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET(seqSet).size();
            numTiledSets += AnnoIndex.getInstance().tiledSet_GET_ALL_FOR_SEQUENCESET(seqSet).size();
        }
        if(numLocationSets > 0 || numProjects > 0 || numTiledSets > 0){
            String msg = "<html><b>Sequence Set</b> can only be deleted when all associated "
                    + "<b>Project</b>s, <b>Location Set</b>s, "
                    + "and <b>Tiled Set</b>s have been removed.";
            JOptionPane.showMessageDialog(SequenceSetTable.this.getRootPane(),
                    msg,
                    "",
                    JOptionPane.PLAIN_MESSAGE);
        } else{
            String message;
            if(seqSets.size() > 1){
                message = "<html>Delete " + seqSets.size() + " <b>Sequence Set</b>s?";
            } else{
                // The size check above means this branch always has exactly one set, so get(0) is
                // in range.
                message = "<html>Delete <b>Sequence Set</b> '" + seqSets.get(0).getName()+ "'?";
            }
            String[] options = new String[]{"Delete", "Cancel"};
            int choice = JOptionPane.showOptionDialog(getRootPane(),
                    GuiUtilityMethods.wrapTextWithNewLine(message, 100, "\n"),
                    "DELETE SEQUENCE SET",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[1]);
            // Index 0 is "Delete". Cancel gives 1, and closing the dialog gives
            // JOptionPane.CLOSED_OPTION (-1); both skip the deletion.
            if (choice == 0) {
                DatabaseTask task = new DeleteSequenceSetFromDB(this, seqSets);
                task.runTaskWithModalProgressDisplay();
                // Only sets that the index no longer holds are removed from the table, so sets
                // whose deletion failed stay listed.
                removeAndRebuildIfDeleted(seqSets);
            }
        }
    }
    
    /**
     * Returns true only when the description changed and was stored on the set. An unchanged
     * description returns false without a message. A description longer than
     * StaticSettings.MAX_DESC_SIZE shows a dialog and leaves the set as it was.
     */
    private boolean updateDescription(SequenceSet seqSet, String description) {
        if (seqSet.getDescription().equals(description)) {
            return false;
        }
        boolean error = false;
        String errMessage = "";
        if (description.length() > StaticSettings.MAX_DESC_SIZE) {
            error = true;
            errMessage = "Description cannot exceed " + StaticSettings.MAX_DESC_SIZE + " charaters.\n"
                    + "Submitted description contained " + description.length() + ".";
        }
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "Invalid Description");
            dialog.setVisible(true);
            return false;
        }
        seqSet.setDescription(description);
        return true;
    }
    
    /**
     * Checks run in order: blank, then already used by another set in AnnoIndex, then longer than
     * StaticSettings.MAX_NAME_SIZE. Only the first failure is reported. An unchanged name returns
     * false before the duplicate check, so a set is not rejected for clashing with its own name.
     */
    private boolean updateName(SequenceSet seqSet, String name) {
        if (seqSet.getName().equals(name)) {
            return false;
        }
        boolean error = false;
        String errMessage = "";
        if (name.isEmpty()) {
            error = true;
            errMessage = "Name field cannot be blank.";
        } else if (AnnoIndex.getInstance().sequenceSet_GET_BY_NAME(name) != null) {
            error = true;
            errMessage = "Name already exists in database.";
        } else if (name.length() > StaticSettings.MAX_NAME_SIZE) {
            error = true;
            errMessage = "Name cannot exceed " + StaticSettings.MAX_NAME_SIZE + " charaters.\n"
                    + "Submitted name contained " + name.length() + ".";
        }
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "Invalid Name");
            dialog.setVisible(true);
            return false;
        }
        seqSet.setName(name);
        return true;
    }

    /**
     * Copies the input into a HashSet so that pruning does not change the caller's collection. It
     * keeps only the sets missing from AnnoIndex, then builds a smaller array in the same order.
     * For example, with 5 rows and 2 confirmed deletions, newList has length 3.
     */
    private void removeAndRebuildIfDeleted(Collection<SequenceSet> deleted) {
        if (deleted.isEmpty()) {
            return;
        }
        deleted = new HashSet<>(deleted);
        Collection<SequenceSet> existing = AnnoIndex.getInstance().sequenceSets_GET_ALL();
        Iterator<SequenceSet> iter = deleted.iterator();
        while (iter.hasNext()) {
            if (existing.contains(iter.next())) {
                iter.remove();
            }
        }
        if (deleted.isEmpty()) {
            return;
        }
        SequenceSet[] currentSeqSets = customModel.getSequenceSets();
        SequenceSet[] newList = new SequenceSet[currentSeqSets.length - deleted.size()];
        int addIndex = 0;
        for (SequenceSet ss : currentSeqSets) {
            if (deleted.contains(ss)) {
                continue;
            }
            newList[addIndex] = ss;
            addIndex++;
        }
        // setModel rebuilds the table's column model from the new sorter, so the widths have to be
        // set again with updateColumns. The default renderers are kept by the table and stay in
        // place.
        this.customModel = new SequenceSetTableModel(newList);
        TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
        this.setModel(sorterModel);
        updateColumns();
    }
    
    /**
     * Widths are set by column index and match the model's column order, Name through Date. Any
     * index beyond 9 gets 300.
     */
    private void updateColumns(){
        TableColumn column;
        for (int i = 0; i < this.getModel().getColumnCount(); i++) {
            column = this.getColumnModel().getColumn(i);
            switch(i) {
                case 0:
                    column.setPreferredWidth(150); break;
                case 1:
                    column.setPreferredWidth(100); break;
                case 2:
                    column.setPreferredWidth(100); break;
                case 3:
                    column.setPreferredWidth(50); break;
                case 4:
                    column.setPreferredWidth(75); break;
                case 5:
                    column.setPreferredWidth(50); break;
                case 6:
                    column.setPreferredWidth(50); break;
                case 7:
                    column.setPreferredWidth(50); break;
                case 8:
                    column.setPreferredWidth(50); break;
                case 9:
                    column.setPreferredWidth(65); break;
                default:
                    column.setPreferredWidth(300); break;
            }
        }
    }
    
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column){
        Component c = super.prepareRenderer(renderer, row, column);
        // Compares by identity against the last searched set, after turning the view row into a
        // model row.
        boolean wasSearched = lastSearched != null && (customModel.getSequenceSet(((TableSorter)this.getModel()).getUnsortedRowNumber(row))== lastSearched);
        if(wasSearched){
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }
        return c;
    }

    /**
     * Returns the current unsorted model. A deletion replaces it, so a later call can return a
     * different object.
     */
    public SequenceSetTableModel getCoreModel(){
        return this.customModel;
    }
}
