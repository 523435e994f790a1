package gui.manager.tables;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.interfaces.AnnotationDeletionListener;
import annotations.interfaces.AnnotationDeletionSubject;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.manager.summaries.ProjectSummaryWindow;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.DeleteProjectFromDB;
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
 * The table displaying all Projects.
 * 
 */
public class ProjectTable extends JTable implements AnnotationDeletionSubject<ProjectAnno> {
    /**
     * The buttons are owned outside this table; it only toggles their enabled state and adds
     * listeners to them.
     */
    private final JButton delButton, summaryButton;
    private Set<AnnotationDeletionListener<ProjectAnno>> listeners;
    private ProjectTableModel customModel;
    /**
     * Matched by identity in prepareRenderer to draw the last project picked in the search box in
     * bold; null means nothing is highlighted.
     */
    private ProjectAnno lastSearched;

    /**
     * Constructor for a table that will display the specified Projects. Also needs handles to the buttons that
     * will be associated with this table's functionality.
     * 
     * @param projects the array of projects to display in this table
     * @param delButton the button working in conjunction with this table to delete rows
     * @param summaryButton the button working in conjunction with this table to get the project summary window
     */
    public ProjectTable(ProjectAnno[] projects, JButton delButton, JButton summaryButton) {
        this.listeners = new HashSet<AnnotationDeletionListener<ProjectAnno>>();
        this.lastSearched = null;
        this.delButton = delButton;
        this.summaryButton = summaryButton;
        getTableHeader().setReorderingAllowed(false);
        getSelectionModel().
                setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.setColumnSelectionAllowed(false);
        customModel = new ProjectTableModel(projects);
        // Rows in the table view are sorter rows; every lookup below maps them through
        // getUnsortedRowNumber before asking customModel for a project.
        TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
        setModel(sorterModel);

        // Binding Enter in this input map replaces JTable's default Enter action (moving to the
        // next row) while the table has focus.
        InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = getActionMap();
        KeyStroke enterSummary = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap.put(enterSummary, "enter");

        actionMap.put("enter", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                showSummaryWindow();
            }
        });

        // When the model is empty every column reports String, so only String gets this renderer.
        // The class renderers set next must come after this loop, or the loop would replace them
        // with ToolTipRenderer.
        for (int i = 0; i < getColumnCount(); i++) {
            setDefaultRenderer(this.getColumnClass(i), new ToolTipRenderer());
        }
        setDefaultRenderer(Date.class, new gui.table.rendererseditors.DateRenderer());
        setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());
        setDefaultRenderer(Long.class, new IntegerFormattedRenderer());
        updateColumns();
        initListeners();
        setSearchListener();
    }

    /**
     * Brings up the summary window for the selected project if exactly one row is selected.
     * Invokes showSummaryWindow(int row);
     */
    private void showSummaryWindow() {
        int[] rows = getSelectedRows();
        // only a single selected row gets a summary window
        if (rows.length == 1) {
            showSummaryWindow(rows[0]);
        }
    }

    /**
     * Brings up a summary window for whatever row is passed.
     * 
     * @param row
     *            the row who's summary window should be opened. If row is -1
     *            then the method returns immediately
     */
    private void showSummaryWindow(int row) {
        // if double clicking need to check for -1
        if (row == -1) {
            return;
        }

        // A disabled table ignores Enter, the summary button and double clicks alike.
        if (!isEnabled()) {
            return;
        }

        // The view row is mapped through the sorter to a model row first, so the edit targets the
        // project actually shown under the sort order.
        ProjectAnno project = customModel.getProject(((TableSorter) this.getModel()).getUnsortedRowNumber(row));
        // Closing the parent dialog is blocked while the summary window is open and allowed again
        // afterwards.
        GuiUtilityMethods.disableCloseOfParentalJDialog(getRootPane());
        ProjectSummaryWindow menu = new ProjectSummaryWindow(project);
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Edit Project Annotation");
        GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());
        // The steps after this check read the window's result, so they assume the launch call
        // returns only once the window is closed.
        if (!menu.isSubmitted()) {
            return;
        }
        // Both updates always run, so both a name error and a description error can be shown for a
        // single submit.
        boolean updatedName = updateName(project, menu.getName());
        boolean updatedDesc = updateDescription(project, menu.getDesc());
        if (updatedName || updatedDesc) {
            try {
                DatabaseUpdater.getInstance().projectAnno_UPDATE_NAME_DESC(project);
            } catch (SQLException ex) {
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(ex.getMessage());
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(this.getRootPane(), "Database Error");
                dialog.setVisible(true);
            }
            // The row is refreshed even when the database write fails, because the project object
            // already holds the new values.
            customModel.projectUpdated(project);
        }
    }

    /**
     * Sets the search action for this table which searches the project names.
     */
    private void setSearchListener() {
        // Bound at window level, so Ctrl+F works while focus is on another component in the same
        // window.
        InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = this.getActionMap();
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);
        inputMap.put(key, "searchMe");
        actionMap.put("searchMe", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // do not allow use of shortcut key in certain conditions
                if (!ProjectTable.this.isEnabled()) {
                    return;
                }
                // this is a list of all the projects in the model
                ProjectAnno[] visible = customModel.getProjects();
                // if the list is empty do nothing
                if (visible.length == 0) {
                    return;
                }
                // sort the list by name
                Arrays.sort(visible, new Comparator<ProjectAnno>() {

                    @Override
                    public int compare(ProjectAnno o1, ProjectAnno o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                // display the search box to let user make selection
                SearchBox<ProjectAnno> searchBox = new SearchBox<ProjectAnno>(visible);
                GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Project Search");
                ProjectAnno selected = searchBox.getSelectedItem();
                if (selected != null) {
                    ProjectTable.this.selectRowForHighlight(selected);
                }
            }
        });
    }

    /**
     * Scrolls to the row of the table holding the searched-for project. The last searched project is
     * remembered and its row is shown in bold when this table is rendered.
     * 
     * @param selected
     *            the project to show the row for
     */
    private void selectRowForHighlight(ProjectAnno selected) {
        // Set before the lookup: a project not among the visible rows is still remembered, but
        // nothing scrolls.
        lastSearched = selected;
        int numRows = getModel().getRowCount();
        for (int i = 0; i < numRows; i++) {
            // Projects are matched by identity, not equality.
            boolean found = customModel.getProject(((TableSorter) this.getModel()).getUnsortedRowNumber(i)) == selected;
            if (found) {
                // Scrolling to the last row first and then back up to the match leaves the match
                // near the top of the viewport rather than at its bottom edge.
                Rectangle rect = getCellRect(numRows - 1, 0, true);
                scrollRectToVisible(rect);
                rect = getCellRect(i, 0, true);
                scrollRectToVisible(rect);
                // Forces a repaint so prepareRenderer applies bold to the new row and drops it
                // from the old one.
                customModel.fireTableDataChanged();
                break;
            }
        }
    }

    /**
     * Returns a list of the ProjectAnnos corresponding to the selected
     * rows of this Table.
     * @return the list of selected ProjectAnnos
     */
    private List<ProjectAnno> getSelected() {
        List<ProjectAnno> selected = new ArrayList<ProjectAnno>();
        int[] rows = getSelectedRows();
        if (rows.length == 0) {
            return selected;
        }
        for (int i = 0; i < rows.length; i++) {
            selected.add(customModel.getProject(((TableSorter) this.getModel()).getUnsortedRowNumber(rows[i])));
        }
        return selected;
    }

    /**
     * Sets key and mouse listeners for this table.
     */
    private void initListeners() {
        KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);
        // Replaces JTable's default Ctrl+C copy. Only a single selected row copies a name; several
        // rows put an empty string on the clipboard.
        this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKey, "GetName");
        this.getActionMap().put("GetName", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                List<ProjectAnno> selected = getSelected();
                if (selected.isEmpty()) {
                    BottomDisplay.getInstance().setText("No rows selected...", 2000);
                } else if (selected.size() > 1) {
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

        getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                int[] rows = getSelectedRows();
                // Delete needs at least one selected row; the summary needs exactly one.
                delButton.setEnabled(rows.length > 0);
                summaryButton.setEnabled(rows.length == 1);
            }
        });
        // add a command listener to the summary button
        summaryButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showSummaryWindow();
            }
        });
        // delete all projects selected in the table
        delButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                // do not allow use of shortcut key in certain conditions
                if (!isEnabled()) {
                    return;
                }
                // if any plot frames open to not allow the delete
                if (GUIController.getInstance().tabsOpen()) {
                    JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(),
                            "All plot tabs must be closed before deleting");
                    return;
                }
                // if no rows selected do nothing
                int[] rows = getSelectedRows();
                if (rows.length == 0 || (rows.length > 0 && rows[0] == -1)) {
                    return;
                }
                List<ProjectAnno> projectsToDelete = new ArrayList<ProjectAnno>();
                for (int i = 0; i < rows.length; i++) {
                    // Projects are collected from model rows now, before the confirmation dialog,
                    // so the deletion targets them whatever the sort order.
                    projectsToDelete.add(customModel.getProject(((TableSorter) ProjectTable.this.getModel()).getUnsortedRowNumber(rows[i])));
                }
                attemptToDelete(projectsToDelete);
            }
        });
        // double click on rows to get summary window
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    showSummaryWindow(rowAtPoint(e.getPoint()));
                }
            }
        });
    }

    /**
     * Updates the description from the passed parameter.
     * 
     * @param project the project we are updating the description for
     * @param description the new description
     * @return true if the description was changed
     */
    private boolean updateDescription(ProjectAnno project, String description) {
        if (project.getDescription().equals(description)) {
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
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "Invalid Description");
            dialog.setVisible(true);
            return false;
        } else {
            project.setDescription(description);
            return true;
        }
    }

    /**
     * Updates the name from the passed parameter.
     * 
     * @param project the project whose name we are updating
     * @param name the new name for the project
     * @return true if the name was changed
     */
    private boolean updateName(ProjectAnno project, String name) {
        if (project.getName().equals(name)) {
            return false;
        }
        boolean error = false;
        String errMessage = "";
        // Checks run in order (blank, name lookup in the index, then length), and only the first
        // failure is reported.
        if (name.isEmpty()) {
            error = true;
            errMessage = "Name field cannot be blank.";
        } else if (AnnoIndex.getInstance().projectAnno_GET_BY_NAME(name) != null) {
            error = true;
            errMessage = "Name already exists in database.";
        } else if (name.length() > StaticSettings.MAX_NAME_SIZE) {
            error = true;
            errMessage = "Name cannot exceed " + StaticSettings.MAX_NAME_SIZE + " charaters.\nSubmitted name contained "
                    + name.length() + ".";
        }
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "Invalid Name");
            dialog.setVisible(true);
            return false;
        } else {
            project.setName(name);
            return true;
        }
    }

    /**
     * Conducts task of deleting at least one Project from the table.
     * 
     * @param projectAnnosToDelete list of ProjectAnnotations selected
     *            in the table to delete
     */
    private void attemptToDelete(List<ProjectAnno> projectAnnosToDelete) {
        int numLocationSets = 0;
        // Counts data sets tied to a location set of the selected projects that are global or
        // belong to a project outside the selection. They are added to the data set total and also
        // reported in the warning.
        int numDataSetsNotThisProjectWithLocSetThisProject = 0;// data sets that don't match this
        // project but have a loc set that pertains to this project
        int numDataSets = 0;
        int numTiledSets = 0;
        int numMotifs = 0;
        //go through and get number of LocationSets to be deleted
        //and for each of these LocationSets get the count for the
        //number of DataSets which does not belong to the current
        //project.
        for (ProjectAnno proj : projectAnnosToDelete) {
            numDataSets += AnnoIndex.getInstance().dataSet_GET_FOR_PROJECTANNO(proj, false).size();
            numMotifs += MotifIndex.getInstance().motifs_GET_BY_PROJECT(proj).size();
            numTiledSets += AnnoIndex.getInstance().tiledSet_GET_FOR_PROJECTANNO(proj).size();
            Set<LocationSet> locSets = AnnoIndex.getInstance().locationSet_GET_FOR_PROJECTANNO(proj, false);
            numLocationSets += locSets.size();
            for (LocationSet ls : locSets) {
                for (DataSet ds : AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(ls, true)) {
                    if (ds.isGlobal() || !projectAnnosToDelete.contains(ds.getProjectAnno())) {
                        numDataSetsNotThisProjectWithLocSetThisProject++;
                    }
                }
            }
        }
        // a warning to display if datasets exist that aren't for this project but have a locset that's
        // for this project
        String warning = "";
        if (numDataSetsNotThisProjectWithLocSetThisProject > 0) {
            warning += "WARNING! Deletion will result in the deletion of " + numDataSetsNotThisProjectWithLocSetThisProject
                    + " Data Set(s)" + " that do not belong to the\n selected Project(s) but do belong " + " to a Location Set that belongs to the selected Project(s).\n\n";
        }
        String message;
        if (projectAnnosToDelete.size() > 1) {
            message = "Delete " + projectAnnosToDelete.size() + " Projects ";
        } else {
            message = "Delete Project '" + projectAnnosToDelete.get(0).getName() + "' ";
        }
        //Location Sets
        if (numLocationSets > 0) {
            message += "and the " + numLocationSets + " associated Location Set(s)";
        }
        //Data Sets
        if ((numDataSets > 0 || numDataSetsNotThisProjectWithLocSetThisProject > 0)) {
            if (numLocationSets > 0) {
                message += ", ";
            }
            message += "and the " + (numDataSets + numDataSetsNotThisProjectWithLocSetThisProject) + " associated Data Set(s)";
        }
        //Tile Sets
        if (numTiledSets > 0) {
            if (numDataSets > 0 || numLocationSets > 0) {
                message += ", ";
            }
            message += "and the " + numTiledSets + " associated Tiled Set(s)";
        }
        //Motifs
        if (numMotifs > 0) {
            if (numDataSets > 0 || numLocationSets > 0 || numTiledSets > 0) {
                message += ", ";
            }
            message += "and the " + numMotifs + " associated Motif(s)";
        }
        message += "?";

        message = GuiUtilityMethods.wrapTextWithNewLine(message, 100, "\n");
        // ask if they want to delete
        String[] options = {"Delete", "Cancel"};
        // Cancel is the default button. Only index 0 ("Delete") proceeds; closing the dialog
        // returns -1.
        int n = JOptionPane.showOptionDialog(getRootPane(), warning + message, "DELETE PROJECT", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        // if yes delete the annotation, refresh table, and notify listeners
        if (n == 0) {
            DatabaseTask task = new DeleteProjectFromDB(this, projectAnnosToDelete);
            task.runTaskWithModalProgressDisplay();
            // Which projects were really removed is checked against the index afterwards, so a
            // deletion that fails partway only removes the projects that are gone.
            removeAndRebuildIfDeleted(projectAnnosToDelete);
        }
    }

    /**
     * Checks the db for any annos we've updated locally.  If they are not in the db they have been deleted
     * and we must notify listeners and remove/rebuild the table.
     * 
     * @param deleted
     *            the projects that we have deleted
     */
    private void removeAndRebuildIfDeleted(Collection<ProjectAnno> deleted) {
        if (deleted.isEmpty()) {
            return;
        }
        // Copied so the caller's list is not changed by the removals below, and so contains checks
        // are hash lookups.
        deleted = new HashSet<ProjectAnno>(deleted);
        Collection<ProjectAnno> existing = AnnoIndex.getInstance().projectAnnos_GET_ALL();
        //remove any annos that are in deleted list but still in db
        Iterator<ProjectAnno> iter = deleted.iterator();
        while (iter.hasNext()) {
            if (existing.contains(iter.next())) {
                iter.remove();
            }
        }
        // if deleted is now empty then none of the annos in the list were actually deleted
        if (deleted.isEmpty()) {
            return;
        }

        // otherwise we have deleted something so trigger listeners to update based on annotation deletion
        for (ProjectAnno proj : deleted) {
            notifyAnnotationDeletionListeners(proj);
        }
        // now rebuild models
        ProjectAnno[] currentProjects = customModel.getProjects();
        // Sized on the assumption that every deleted project is present exactly once in the
        // current array.
        ProjectAnno[] newList = new ProjectAnno[currentProjects.length - deleted.size()];
        int addIndex = 0;
        for (ProjectAnno proj : currentProjects) {
            if (!deleted.contains(proj)) {
                newList[addIndex] = proj;
                addIndex++;
            }
        }
        // The new model starts with no hidden rows, so any sequence set filter has to be applied
        // again.
        customModel = new ProjectTableModel(newList);
        TableSorter sorterModel = new TableSorter(customModel, this.getTableHeader());
        setModel(sorterModel);
        // setModel rebuilds the columns, which resets their widths, so they are set again here.
        // Class renderers belong to the table and stay in place.
        updateColumns();
    }

    /**
     * Updates the column sizes for this table. 
     */
    private void updateColumns() {
        TableColumn column = null;
        // Widths go by column index and follow the column order defined in ProjectTableModel.
        for (int i = 0; i < this.getModel().getColumnCount(); i++) {
            column = this.getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(200); // sequence set
                    break;
                case 1:
                    column.setPreferredWidth(200); // name
                    break;
                case 2:
                    column.setPreferredWidth(150); // desc
                    break;
                case 3:
                    column.setPreferredWidth(60);// num loc sets
                    break;
                case 4:
                    column.setPreferredWidth(60);// num data sets
                    break;
                case 5:
                    column.setPreferredWidth(60);// num tiled sets
                    break;
                case 6:
                    column.setPreferredWidth(60);// num motifs
                    break;
                case 7:
                    column.setPreferredWidth(65);// date
                    break;
                default:
                    column.setPreferredWidth(300);
                    break;
            }
        }
    }

    /**
     * Returns this table's model.
     * @return the model
     */
    public ProjectTableModel getCoreModel() {
        return customModel;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        // the row of the last searched project is shown in bold
        boolean wasSearched = lastSearched != null
                    && customModel.getProject(((TableSorter) this.getModel()).getUnsortedRowNumber(row)) == lastSearched;
        if (wasSearched) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }
        return c;
    }

    @Override
    public void addAnnotationDeletionListener(AnnotationDeletionListener<ProjectAnno> listener) {
        listeners.add(listener);
    }

    @Override
    public void removeAnnotationDeletionListener(AnnotationDeletionListener<ProjectAnno> listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyAnnotationDeletionListeners(ProjectAnno deletedAnnotation) {
        // Listeners are called in HashSet order, which is unspecified.
        for (AnnotationDeletionListener<ProjectAnno> adl : listeners) {
            adl.annotationDeleted(deletedAnnotation);
        }
    }
}
