/*
 * Shows location sets in a sortable Swing table and handles their editing, copying, searching and
 * deletion through keys, double-clicks and two buttons supplied by the caller. Each edit is
 * checked, written into the in-memory LocationSet or DataSet, saved through DatabaseUpdater, and
 * then pushed back into customModel; a database error shows a dialog and the remaining steps still
 * run. Every row lookup here maps the view row through TableSorter.getUnsortedRowNumber before
 * reading customModel, because sorting makes view order differ from model order. Deletion asks for
 * confirmation, runs a database task, and then checks AnnoIndex to find which sets are really
 * gone. Only those sets go to the deletion listeners and are dropped from a rebuilt model.
 */
package gui.manager.tables;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.AnnotationDeletionListener;
import annotations.interfaces.AnnotationDeletionSubject;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.manager.summaries.GlobalProjectWindow;
import gui.manager.summaries.LocationSetSummaryWindow;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.DeleteLocationSetFromDB;
import gui.table.rendererseditors.DateRenderer;
import gui.table.rendererseditors.IntegerFormattedRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;

import io.database.DatabaseFetcher;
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
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class LocationSetTable extends JTable implements AnnotationDeletionSubject<LocationSet> {

	/**
	 * A HashSet, so registering the same listener twice keeps one entry. Each listener is called
	 * once for each location set actually deleted.
	 */
	private Set<AnnotationDeletionListener<LocationSet>> listeners = new HashSet<AnnotationDeletionListener<LocationSet>>();

	/**
	 * The unsorted model under the TableSorter. removeAndRebuildIfDeleted replaces it with a new
	 * instance, so any reference taken earlier then points at the old rows.
	 */
	private LocationSetTableModel customModel;

	private final JButton delButton;
	private final JButton summaryButton;

	/**
	 * The item last chosen in the Ctrl+F search, shown in bold by prepareRenderer. Null means no
	 * search has picked anything, and nothing here resets it.
	 */
	private LocationSet lastSearchedLocationSet = null;

	/**
	 * Both buttons must be non-null: the constructor sets a tooltip on summaryButton and
	 * initListeners attaches handlers to both.
	 */
	public LocationSetTable(LocationSet[] locationSets, JButton delButton, JButton summaryButton) {

		this.delButton = delButton;
		this.summaryButton = summaryButton;

		customModel = new LocationSetTableModel(locationSets);

		// Wrapping the model in TableSorter lets header clicks sort rows, which is why view rows
		// are mapped back to model rows everywhere below.
		TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
		setModel(sorterModel);
		getTableHeader().setReorderingAllowed(false);
		getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setColumnSelectionAllowed(false);

		// trigger for the ENTER keystroke
		InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = getActionMap();
		// Bound in the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so ENTER works while the table or
		// one of its children has focus. It opens the editor for one selected row, or the project
		// window for several.
		KeyStroke enterSummary = KeyStroke.getKeyStroke((char) KeyEvent.VK_ENTER, 0);
		inputMap.put(enterSummary, "enter");
		actionMap.put("enter", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				showSummaryWindow();
			}
		});

		// Registered by column class. The Date, Integer and Long registrations that follow replace
		// this tooltip renderer for those classes, because default renderers are keyed by class.
		for (int i = 0; i < getColumnCount(); i++) {
			this.setDefaultRenderer(getColumnClass(i), new ToolTipRenderer(true));
		}

		summaryButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Click to view/modify selected item.  If multiple items are selected and all belong to the same <b>Sequence Set</b>, clicking this button provides the option to change the <b>Project</b> of the selected <b>Location Set</b>s.",
				100, "<br>"));

		this.setDefaultRenderer(Date.class, new DateRenderer());
		this.setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());
		this.setDefaultRenderer(Long.class, new IntegerFormattedRenderer());

		// Must run after setModel, since it sizes columns taken from the current column model.
		updateColumns();

		initListeners();
		setSearchListener();

	}

	private void setSearchListener() {
		// WHEN_IN_FOCUSED_WINDOW makes Ctrl+F work anywhere in the window, not only when the table
		// has focus.
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getActionMap();

		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
		inputMap.put(key, "searchMe");
		actionMap.put("searchMe", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A disabled table ignores the search, like the other actions here.
				if (!LocationSetTable.this.isEnabled()) return;
				LocationSet[] visible = customModel.getLocationSets();
				if (visible.length == 0)
					return;
				// String.compareTo orders names by character code and is case-sensitive, so "Zeta"
				// sorts before "alpha".
				Arrays.sort(visible, new Comparator<LocationSet>() {
					@Override
					public int compare(LocationSet o1, LocationSet o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});
				SearchBox<LocationSet> searchBox = new SearchBox<LocationSet>(visible);
				// The modal launch blocks until the search box closes; only then is its selection
				// read.
				GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Location Set Search");
				LocationSet selected = searchBox.getSelectedItem();
				if (selected != null) selectRowForHighlight(selected);
			}
		});
	}

	/**
	 * Takes the project choices from the first item's sequence set. Callers reach this with
	 * several rows only while summaryButton is enabled, and the selection listener enables it for
	 * several rows only when they all share one SequenceSet.
	 */
	private void showGlobalProjectWindow(List<LocationSet> selected) {
		if (selected.isEmpty())
			return;

		// Stops at the first set that has any data set. The flag only tells the window whether
		// data sets are involved.
		boolean anyHaveDataSets = false;
		for (LocationSet ls : selected) {
			if (!AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(ls, true).isEmpty()) {
				anyHaveDataSets = true;
				break;
			}
		}

		// Stops the parent dialog from being closed while the modal window is open, and turns
		// closing back on right after.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this.getRootPane());
		SequenceSet ss = selected.get(0).getSequenceSet();
		GlobalProjectWindow menu = new GlobalProjectWindow(ss, AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET_ORDERED(ss), selected.get(0).getProjectAnno(), anyHaveDataSets);
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 150), "");
		GuiUtilityMethods.enableCloseOfParentalJDialog(this.getRootPane());
		if (!menu.isSubmitted())
			return;

		ProjectAnno proj = menu.getProjectAnno();

		List<DataSet> dataSetsWithChangedProjects = new ArrayList<DataSet>();
		// Data set projects change in memory here but are saved only at the end, after the
		// location sets.
		if (menu.isPropagateProjectsSelected()) {
			dataSetsWithChangedProjects = updateDataSetProjects(selected, menu.getProjectAnno());
		}

		List<LocationSet> changed = new ArrayList<LocationSet>();
		for (LocationSet ls : selected) {
			// Compared by identity, so only sets whose project object really changes are written
			// to the database.
			if (ls.getProjectAnno() != proj) {
				ls.setProject(proj);
				changed.add(ls);
			}
		}
		for (LocationSet ls : changed) {
			try {
				DatabaseUpdater.getInstance().locationSet_UPDATE_NAME_DESC_PROJ_LOCTYPE(ls);
			} catch (SQLException ex) {
				JOptionPane optionPane = new JOptionPane();
				optionPane.setMessage(ex.getMessage());
				optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
				JDialog dialog = optionPane.createDialog(this.getRootPane(), "Database Error");
				dialog.setVisible(true);
			}
			customModel.locationSetUpdated(ls);
		}

		if (!dataSetsWithChangedProjects.isEmpty()) {
			for (DataSet ds : dataSetsWithChangedProjects) {
				try {
					DatabaseUpdater.getInstance().dataSet_UPDATE(ds);
				} catch (SQLException ex) {
					JOptionPane optionPane = new JOptionPane();
					optionPane.setMessage(ex.getMessage());
					optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
					JDialog dialog = optionPane.createDialog(this.getRootPane(), "Database Error");
					dialog.setVisible(true);
				}
			}
		}
	}

	/**
	 * One selected row opens the full editor. Several rows open the project window, but only while
	 * summaryButton is enabled. No selection does nothing.
	 */
	private void showSummaryWindow() {
		int[] rows = getSelectedRows();
		if (rows.length == 1)
			showSummaryWindow(rows[0]);
		else if (rows.length > 1 && summaryButton.isEnabled())
			showGlobalProjectWindow(getSelected());
	}

	private void showSummaryWindow(int row) {
		// rowAtPoint gives -1 when a double-click lands below the last row.
		if (row == -1)
			return;
		if (!isEnabled()) return;

		LocationSet locationSet = customModel.getLocationSet(((TableSorter) getModel()).getUnsortedRowNumber(row));

		GuiUtilityMethods.disableCloseOfParentalJDialog(this.getRootPane());
		LocationSetSummaryWindow menu = new LocationSetSummaryWindow(locationSet);
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Edit Location Set Annotation");
		GuiUtilityMethods.enableCloseOfParentalJDialog(this.getRootPane());
		if (!menu.isSubmitted())
			return;

		// The single set is wrapped in a list so updateDataSetProjects can be shared with the
		// multi-row path.
		List<LocationSet> temp = new ArrayList<LocationSet>();
		temp.add(locationSet);
		List<DataSet> dataSetsWithChangedProjects = new ArrayList<DataSet>();
		if (menu.isApplyProjectChangesToDataSets()) {
			dataSetsWithChangedProjects = updateDataSetProjects(temp, menu.getProjectAnno());
		}

		// Each update runs in its own statement, so all four are tried. A rejected name, for
		// example, does not stop a valid description from being applied.
		boolean updatedName = updateName(locationSet, menu.getName());
		boolean updatedDesc = updateDescription(locationSet, menu.getDesc());
		boolean updatedProj = updateProject(locationSet, menu.getProjectAnno());
		boolean updatedLocType = updateLocationType(locationSet, menu.getLocationType());

		// One database call saves all four fields whenever any of them changed.
		if (updatedName || updatedDesc || updatedProj || updatedLocType) {

			try {
				DatabaseUpdater.getInstance().locationSet_UPDATE_NAME_DESC_PROJ_LOCTYPE(locationSet);
			} catch (SQLException ex) {
				JOptionPane optionPane = new JOptionPane();
				optionPane.setMessage(ex.getMessage());
				optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
				JDialog dialog = optionPane.createDialog(this.getRootPane(), "Database Error");
				Logger.getLogger("log").log(Level.SEVERE, "Error updating Location Set", ex);
				dialog.setVisible(true);
			}
			customModel.locationSetUpdated(locationSet);
		}

		// Reads the type after updateLocationType, so a set that was just switched to
		// AlignmentBlock also has its genome names checked here.
		if (locationSet.getLocationType() == LocationType.AlignmentBlock) {
			String[] newNames = menu.getGenomeNames();
			boolean needUpdate = updateGenomeNames(locationSet, newNames);
			if (needUpdate) {
				try {
					DatabaseUpdater.getInstance().align_anno_UPDATE(locationSet, newNames);
				} catch (SQLException e1) {
					JOptionPane optionPane = new JOptionPane();
					optionPane.setMessage(e1.getMessage());
					optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
					Logger.getLogger("log").log(Level.SEVERE, "Error updating Alignment", e1);
					JDialog dialog = optionPane.createDialog(this.getRootPane(), "Database Error");
					dialog.setVisible(true);
				}
			}
		}

		// Data sets are saved last, after the location set itself.
		if (!dataSetsWithChangedProjects.isEmpty()) {
			for (DataSet ds : dataSetsWithChangedProjects) {
				try {
					DatabaseUpdater.getInstance().dataSet_UPDATE(ds);
				} catch (SQLException ex) {
					JOptionPane optionPane = new JOptionPane();
					optionPane.setMessage(ex.getMessage());
					optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
					JDialog dialog = optionPane.createDialog(this.getRootPane(), "Database Error");
					dialog.setVisible(true);
				}
			}
		}

	}

	/**
	 * Finds the chosen set by identity among the view rows. If it is not shown, nothing scrolls,
	 * but the bold marker is still recorded.
	 */
	private void selectRowForHighlight(LocationSet selected) {
		this.lastSearchedLocationSet = selected;
		int numRows = this.getModel().getRowCount();
		Rectangle rect;

		for (int i = 0; i < numRows; i++) {
			boolean found = (customModel.getLocationSet(((TableSorter) this.getModel()).getUnsortedRowNumber(i)) == selected);

			if (found) {
				// Scrolling to the last row first and then back up to the match moves the viewport
				// upward, so the match ends up at the top edge of the view.
				rect = this.getCellRect(numRows - 1, 0, true);
				this.scrollRectToVisible(rect);
				rect = this.getCellRect(i, 0, true);
				this.scrollRectToVisible(rect);
				// Firing a data change makes the rows repaint, so prepareRenderer applies the bold
				// font at once.
				customModel.fireTableDataChanged();
				return;
			}
		}
	}

	/**
	 * Returns the model objects in view selection order, or an empty list when nothing is
	 * selected.
	 */
	private List<LocationSet> getSelected() {
		List<LocationSet> selected = new ArrayList<LocationSet>();
		int[] rows = this.getSelectedRows();
		if (rows.length == 0)
			return selected;
		for (int i = 0; i < rows.length; i++) {
			selected.add(customModel.getLocationSet(((TableSorter) getModel()).getUnsortedRowNumber(rows[i])));
		}
		return selected;
	}

	private void initListeners() {
		// Ctrl+C copies the name of a single selected row. With several rows selected it puts an
		// empty string on the clipboard. With no rows selected the clipboard is left unchanged.
		KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);
		this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKey, "GetName");
		this.getActionMap().put("GetName", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<LocationSet> selected = getSelected();
				if (selected.isEmpty()) {
					BottomDisplay.getInstance().setText("No rows selected...", 2000);
					return;
				}
				if (selected.size() > 1) {
					StringSelection data = new StringSelection("");
					BottomDisplay.getInstance().setText("More than one row selected...", 2000);
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
					return;
				}
				StringSelection data = new StringSelection(selected.get(0).getName());

				SoundController.getInstance().playClick1();
				BottomDisplay.getInstance().setText("Clipboard: " + selected.get(0).getName(), 2000);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
			}

		});

		// Delete is enabled for any selection. Summary is enabled for exactly one row, or for
		// several rows that share the same SequenceSet by identity. Example: A and B both in ss1
		// enables it; A in ss1 with C in ss2 returns early and leaves it disabled.
		this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				List<LocationSet> selected = getSelected();
				delButton.setEnabled(!selected.isEmpty());
				summaryButton.setEnabled(selected.size() == 1);
				if (selected.size() > 1) {
					SequenceSet ss = selected.get(0).getSequenceSet();
					for (int i = 1; i < selected.size(); i++) {
						if (selected.get(i).getSequenceSet() != ss)
							return;
					}
					summaryButton.setEnabled(true);
				}
			}

		});

		summaryButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<LocationSet> selected = getSelected();
				if (selected.size() == 1) {
					showSummaryWindow();
				} else if (selected.size() > 1) {
					showGlobalProjectWindow(selected);
				}
			}
		});

		delButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				if (!isEnabled()) return;

				// Deletion is refused while any plot tab is open.
				if (GUIController.getInstance().tabsOpen()) {
					JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(), "All plot tabs must be closed before deleting");
					return;
				}

				List<LocationSet> locationSetsToDelete = getSelected();
				if (locationSetsToDelete.isEmpty())
					return;

				attemptToDelete(locationSetsToDelete);

			}

		});

		this.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Opens the editor for the clicked row; a click outside every row passes -1, which
				// is ignored.
				if (e.getClickCount() == 2)
					showSummaryWindow(rowAtPoint(e.getPoint()));
			}

		});

	}

	/**
	 * Changes the project, in memory only, of each data set under the given location sets that
	 * differs from project, and returns those data sets so the caller can save them. A data set
	 * reached twice is added once, because its project already matches the second time.
	 */
	private List<DataSet> updateDataSetProjects(List<LocationSet> locationSets, ProjectAnno project) {
		List<DataSet> dataSets = new ArrayList<DataSet>();
		for (LocationSet ls : locationSets) {
			for (DataSet ds : AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(ls, true)) {
				if (ds.getProjectAnno() != project) {
					ds.setProject(project);
					dataSets.add(ds);
				}
			}
		}
		return dataSets;
	}

	/**
	 * An unchanged description returns false without any checks. One that is too long shows a
	 * dialog and leaves the object unchanged.
	 */
	private boolean updateDescription(LocationSet locationSet, String description) {
		if (locationSet.getDescription().equals(description))
			return false;
		boolean error = false;
		String errMessage = "";
		if (description.length() > StaticSettings.MAX_DESC_SIZE) {
			error = true;
			errMessage = "Description cannot exceed " + StaticSettings.MAX_DESC_SIZE + " charaters.\nSubmitted description contained " + description.length() + ".";
		}
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "Invalid Description");
			dialog.setVisible(true);
			return false;
		}
		locationSet.setDescription(description);
		return true;
	}

	/**
	 * Checks run in this order: blank, taken by any location set, too long. The first failure
	 * picks the message. An unchanged name returns early, so a set never clashes with its own
	 * name.
	 */
	private boolean updateName(LocationSet locationSet, String name) {
		if (locationSet.getName().equals(name))
			return false;
		boolean error = false;
		String errMessage = "";
		if (name.isEmpty()) {
			error = true;
			errMessage = "Name field cannot be blank.";
		} else if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(name) != null) {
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
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "Invalid Name");
			dialog.setVisible(true);
			return false;
		}
		locationSet.setName(name);
		return true;
	}

	/**
	 * A null project on a global set counts as no change. Otherwise the new project is applied
	 * only if it differs by identity.
	 */
	private boolean updateProject(LocationSet locSet, ProjectAnno project) {

		if (project == null && locSet.isGlobal()) {
			return false;
		}
		if (project == locSet.getProjectAnno()) {
			return false;
		}
		locSet.setProject(project);
		return true;
	}

	private boolean updateLocationType(LocationSet locSet, LocationType lt) {
		if (locSet.getLocationType() == lt)
			return false;
		locSet.setLocationType(lt);
		return true;
	}

	/**
	 * Returns true only when the submitted names differ from the stored ones and pass the checks;
	 * the caller does the write. A failed read returns false, so nothing is saved.
	 */
	private boolean updateGenomeNames(LocationSet locationSet, String[] newNames) {
		String[] oldNames;
		try {
			oldNames = DatabaseFetcher.getInstance().align_anno_GET(locationSet);
		} catch (SQLException e) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(e.getMessage());
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			Logger.getLogger("log").log(Level.SEVERE, "Error reading Alignment", e);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "Database Error");
			dialog.setVisible(true);
			return false;
		}

		boolean allSame = true;
		boolean containsEmpty = false;
		boolean containsDuplicate = false;
		Set<String> dups = new HashSet<String>();
		// Loops over the stored count and pairs names by index, so newNames must have at least
		// that many entries. Example: old {a,b} and new {a,a} are not all the same and contain a
		// duplicate, so they are rejected.
		for (int i = 0; i < oldNames.length; i++) {
			if (newNames[i].isEmpty())
				containsEmpty = true;
			if (!oldNames[i].equals(newNames[i]))
				allSame = false;
			if (dups.contains(newNames[i]))
				containsDuplicate = true;
			dups.add(newNames[i]);
		}
		if (allSame)
			return false;

		boolean error = false;
		String errMessage = "";
		// A blank name takes priority over a duplicate. For example, {a,""} reports blank names
		// even if other names repeat.
		if (containsEmpty) {
			error = true;
			errMessage = "One or more names were blank.";
		} else if (containsDuplicate) {
			error = true;
			errMessage = "Two" + " or more names were identical.";
		}
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "Invalid Name");
			dialog.setVisible(true);
			return false;
		}
		return true;
	}

	/**
	 * Adds up the data sets across all selected sets for the prompt. Example: two sets with 3 and
	 * 1 data sets give "Delete 2 Location Sets and the 4 associated Data Set(s)?".
	 */
	private void attemptToDelete(List<LocationSet> locationSetsToDelete) {

		if (locationSetsToDelete.isEmpty()) return;

		int numDataSets = 0;

		for (LocationSet ls : locationSetsToDelete) {
			numDataSets = numDataSets + AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(ls, true).size();
		}

		String prefix;
		if (locationSetsToDelete.size() > 1)
			prefix = "Delete " + locationSetsToDelete.size() + " Location Sets";
		else
			prefix = "Delete Location Set '" + locationSetsToDelete.get(0).getName() + "'";

		String message;

		if (numDataSets > 0) {
			message = prefix + " and the " + numDataSets + " associated Data Set(s)?";
		} else {
			message = prefix + "?";
		}
		String[] options = { "Delete", "Cancel" };

		// "Cancel" is the default choice. "Delete" is option 0, which equals YES_OPTION.
		int n = JOptionPane.showOptionDialog(this.getRootPane(), GuiUtilityMethods.wrapTextWithNewLine(message, 100, "\n"),
				"Deletion Request Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options[1]);

		if (n == JOptionPane.YES_OPTION) {
			DatabaseTask task = new DeleteLocationSetFromDB(this, locationSetsToDelete);
			// The modal progress display blocks until the task ends, so the check that follows
			// sees the index after deletion.
			task.runTaskWithModalProgressDisplay();
			removeAndRebuildIfDeleted(locationSetsToDelete);
		}

	}

	/**
	 * Copies the input into a HashSet, so the caller's list is not changed and lookups are fast.
	 * Only sets missing from AnnoIndex count as deleted. Example: three requested, one still
	 * present, means two are notified and the table shrinks by two.
	 */
	private void removeAndRebuildIfDeleted(Collection<LocationSet> deleted) {

		if (deleted.isEmpty())
			return;

		deleted = new HashSet<LocationSet>(deleted);
		Collection<LocationSet> existing = AnnoIndex.getInstance().locationSet_GET_ALL();

		Iterator<LocationSet> iter = deleted.iterator();
		while (iter.hasNext()) {
			if (existing.contains(iter.next())) {
				iter.remove();
			}
		}

		// this means nothing has actually been deleted so return
		if (deleted.isEmpty())
			return;

		// notify listeners
		for (LocationSet ls : deleted) {
			this.notifyAnnotationDeletionListeners(ls);
		}

		LocationSet[] currentLocationSets = customModel.getLocationSets();
		// The new array size assumes every deleted set is currently in the model.
		LocationSet[] newList = new LocationSet[currentLocationSets.length - deleted.size()];
		int addIndex = 0;
		for (LocationSet ls : currentLocationSets) {
			if (!deleted.contains(ls)) {
				newList[addIndex] = ls;
				addIndex++;
			}
		}

		// A fresh model and sorter replace the old ones. updateColumns runs again because setting
		// a new model rebuilds the columns at their default widths.
		customModel = new LocationSetTableModel(newList);

		TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
		setModel(sorterModel);

		updateColumns();

	}

	/**
	 * Gives the first eight columns fixed preferred widths, and 300 to any column after them.
	 */
	private void updateColumns() {
		TableColumn column = null;
		for (int i = 0; i < this.getModel().getColumnCount(); i++) {
			column = this.getColumnModel().getColumn(i);
			switch (i) {
			case 0:
				column.setPreferredWidth(150);
				break;
			case 1:
				column.setPreferredWidth(200);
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
				column.setPreferredWidth(50);
				break;
			case 6:
				column.setPreferredWidth(50);
				break;
			case 7:
				column.setPreferredWidth(65);
				break;
			default:
				column.setPreferredWidth(300);// remainder
				break;
			}
		}
	}

	/**
	 * Returns the unsorted model that is current at call time, not the TableSorter the JTable
	 * shows.
	 */
	public LocationSetTableModel getCoreModel() {
		return customModel;
	}

	/*
	 * JTable override so that it shows in bold the Location Set that was last searched for with Ctrl+F
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		// The row given here is a view index, so it is mapped to the model before the identity
		// check. The bold font is derived from the font the renderer already chose.
		Component c = super.prepareRenderer(renderer, row, column);
		boolean wasSearched = lastSearchedLocationSet != null && (customModel.getLocationSet(((TableSorter) this.getModel()).getUnsortedRowNumber(row)) == lastSearchedLocationSet);

		if (wasSearched) c.setFont(c.getFont().deriveFont(Font.BOLD));
		return c;
	}

	@Override
	public void notifyAnnotationDeletionListeners(LocationSet deletedAnnotation) {
		// Called once for each location set confirmed deleted in removeAndRebuildIfDeleted.
		for (AnnotationDeletionListener<LocationSet> listener : listeners) {
			listener.annotationDeleted(deletedAnnotation);
		}
	}

	@Override
	public void addAnnotationDeletionListener(AnnotationDeletionListener<LocationSet> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeAnnotationDeletionListener(AnnotationDeletionListener<LocationSet> listener) {
		listeners.remove(listener);
	}

}
