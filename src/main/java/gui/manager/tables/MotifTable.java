package gui.manager.tables;

import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.manager.summaries.GlobalMotifWindow;
import gui.manager.summaries.MotifSummaryWindow;
import gui.menus.components.commonelements.BGFreqPanel;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.DeleteMotifFromDB;
import gui.table.rendererseditors.DateRenderer;
import gui.table.rendererseditors.MotifLogoLabelRenderer;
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

/**
 * Draw table of all loaded {@link ScorableSeq}s, allow users to edit/delete
 * them, and provide options to search by the names of the displayed motifs.
 */
public class MotifTable extends JTable {

	private static final Comparator<AbstractMotifLogoLabel> LOGO_COMPARATOR =
			new Comparator<AbstractMotifLogoLabel>() {

				@Override
				public int compare(AbstractMotifLogoLabel arg0, AbstractMotifLogoLabel arg1) {
					ScorableSeq motif1 = arg0.getMotif();
					ScorableSeq motif2 = arg1.getMotif();
					// Logos sort by motif length ascending; on equal lengths, names sort in
					// reverse order because the arguments are swapped.
					if (motif1.getLength() != motif2.getLength()) {
						return (Integer.valueOf(motif1
								.getLength())
								.compareTo(Integer
										.valueOf(motif2.getLength())));
					} else {
						return motif2.getName().compareTo(
								motif1.getName());
					}
				}
			};

	private MotifTableModel customModel;
	private final JButton delButton;
	private final JButton summaryButton;
	/**
	 * This height is static, so every MotifTable built afterwards uses the same value, and each
	 * table model is given it too.
	 */
	public static int rowHeight = 40;

	// Motif most recently searched for by name. Null if no search has occurred.
	private ScorableSeq lastSearched = null;

	/**
	 * Main constructor for table.
	 * 
	 * @param motifs
	 *            Array of ScorableSeqs to be drawn in table
	 * @param delButton
	 *            Button to be enabled/disabled depending on if current selection
	 *            has at least one item
	 * @param summaryButton
	 *            Button to be enabled/disabled depending on if current selection
	 *            has at least one item
	 */
	public MotifTable(ScorableSeq[] motifs, JButton delButton, JButton summaryButton) {

		this.delButton = delButton;
		this.summaryButton = summaryButton;

		// Assign data model and table properties
		customModel = new MotifTableModel(motifs, rowHeight);
		TableSorter sorterModel = new TableSorter(customModel,
				getTableHeader());
		setModel(sorterModel);
		// Column reordering stays off so view column indices equal model indices, which
		// updateColumns and the click handler on column 6 rely on.
		getTableHeader().setReorderingAllowed(false);
		getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setColumnSelectionAllowed(false);

		// Assign source summary enter action
		InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = getActionMap();
		KeyStroke enterSummary = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		inputMap.put(enterSummary, "enter");
		actionMap.put("enter", new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				showSummaryWindow();
			}
		});

		// Set default renderer and sorters
		for (int i = 0; i < 6; i++) {
			// Renderers are registered per column class, so the Date and logo renderers set after
			// this loop replace the tooltip renderer for those classes; keep them after the loop.
			setDefaultRenderer(getColumnClass(i), new ToolTipRenderer(true));
		}

		setDefaultRenderer(Date.class, new gui.table.rendererseditors.DateRenderer());
		sorterModel.setColumnComparator(AbstractMotifLogoLabel.class, LOGO_COMPARATOR);

		summaryButton
				.setToolTipText(GuiUtilityMethods
						.wrapTextWithNewLine(
								"<html>Click to view/modify selected item.  If multiple items are selected clicking this button provides the option to change the <b>Project</b> and/or <b>Species</b> of the selected <b>Motif</b>s.",
								100, "<br>"));

        setDefaultRenderer(AbstractMotifLogoLabel.class, new MotifLogoLabelRenderer());
		// Set desired row height
		setRowHeight(rowHeight);

		// Update column sizes
		updateColumns();
		initListeners();

		// Add search listener
		setSearchListener();

	}

	/**
	 * Get all currently selected {@link ScorableSeq}s.
	 * 
	 * @return List of selected motifs
	 */
	private List<ScorableSeq> getSelected() {
		List<ScorableSeq> selected = new ArrayList<ScorableSeq>();
		int[] rows = getSelectedRows();
		if (rows.length == 0){
			return selected;
		}
		for (int i = 0; i<rows.length; i++){
			// View rows are mapped back through the sorter, because after sorting the row index on
			// screen differs from the index in the model.
			selected.add(customModel.getMotif(((TableSorter) getModel())
					.getUnsortedRowNumber(rows[i])));
		}
		return selected;
	}

	private void showGlobalProjectWindow(List<ScorableSeq> selected) {
		
		if (selected.isEmpty()){
			return;
		}
		
		// Disable close of parental JOptionPane
		GuiUtilityMethods.disableCloseOfParentalJDialog(getRootPane());

		// Launch global motif menu
		GlobalMotifWindow menu = new GlobalMotifWindow(new SequenceSet(
				Species.OTHER, "--GLOBAL--", ""), AnnoIndex.getInstance()
				.projectAnno_GET_ALL(),selected.get(0).getOptionalAnnotation().getProjectAnno(), selected.get(0)
						.getOptionalAnnotation().getSourceSpecies());
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 300), "");

		// Re-enable close of parental JOptionPane
		GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());

		if (!menu.isSubmitted()) {
			return;
		}

		// Get list of motifs that have changed
		List<ScorableSeq> changed = new ArrayList<ScorableSeq>();

		if (menu.isProjectSelected()) {
			ProjectAnno proj = menu.getProjectAnno();
			for (ScorableSeq motif : selected) {
				// Projects are compared by identity, so a motif is only marked changed when it
				// holds a different ProjectAnno instance.
				if (motif.getOptionalAnnotation().getProjectAnno() != proj) {
					motif
							.getOptionalAnnotation()
							.setProject(proj);
					changed.add(motif);
				}
			}
		}
		if (menu.isSpeciesSelected()) {
			Species sp = menu.getSpecies();
			for (ScorableSeq motif : selected) {
				if (motif.getOptionalAnnotation().getSourceSpecies() != sp) {
					motif
							.getOptionalAnnotation()
							.setSourceSpecies(sp);
					// A motif whose project and species both changed is listed once, so it gets a
					// single database update.
					if (!changed.contains(motif)){
						changed.add(motif);
					}
				}
			}
		}

		// Submit all changes to database
		for (ScorableSeq motif : changed) {

			// Try to submit changes to database
			try {
				DatabaseUpdater.getInstance().motif_UPDATE(motif);
			} catch (SQLException ex) {

				// Show error if encountered
				JOptionPane optionPane = new JOptionPane();
				optionPane.setMessage(ex.getMessage());
				optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
				JDialog dialog = optionPane
						.createDialog(getRootPane(), "Database Error");
				dialog.setVisible(true);
			}

			// Notify table model of change
			customModel.motifAnnoUpdate(motif, false);
		}
	}
	
	/**
	 * Display summary menu for the selected item, or the global menu if
	 * several items are selected.
	 */
	private void showSummaryWindow() {
		int[] rows = getSelectedRows();
		// Enter opens the single-motif summary for one row and the global project/species window
		// for several rows; with nothing selected it does nothing.
		if (rows.length == 1){
			showSummaryWindow(rows[0]);
		} else if(rows.length > 1){
			showGlobalProjectWindow(getSelected());
		}
	}

	/**
	 * Display summary menu for a particular item in the table
	 * 
	 * @param selectedRow
	 *            Item whose summary will be displayed
	 */
	private void showSummaryWindow(int selectedRow) {

		// If no row is highlighted, break
		if (selectedRow == -1) {
			return;
		}
		// A disabled table ignores summary requests.
		if (!this.isEnabled()){
			return;
		}

		// Get motif corresponding to selected row
		ScorableSeq motif = customModel.getMotif(((TableSorter) getModel())
				.getUnsortedRowNumber(selectedRow));

		// Disable close of parental JOptionPane
		GuiUtilityMethods.disableCloseOfParentalJDialog(getRootPane());

		// Launch summary menu
		MotifSummaryWindow menu = new MotifSummaryWindow(motif);
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600),
				"Edit/View Motif Annotation");

		// Re-enable close of parental JOptionPane
		GuiUtilityMethods.enableCloseOfParentalJDialog(getRootPane());

		// If menu was submitted, update motif
		if (!menu.isSubmitted()) {
			return;
		}

		// Update all optional annotation fields and see if any have changed
		boolean updatedName = updateName(motif, menu.getName());
		boolean updatedDesc = updateDescription(motif,
				menu.getDesc());
		boolean updatedProject = updateProject(motif, menu
				.getProjectAnno());
		boolean updatedSpecies = updateSpecies(motif, menu
				.getSourceSpecies());
		boolean updatedPrefCutoff = updatePrefCutoff(motif, menu
				.getOptionalPreferredCutoff());
		boolean updatedBG = updateBGoverride(motif,
				menu.getOptionalBackgroundFrequencyOverride());
		boolean primaryUpdate = updatedName || updatedDesc || updatedProject
				|| updatedSpecies || updatedPrefCutoff || updatedBG;

		// Handle motif reversal
		boolean reverseMotif = menu.isReverseMotif();
		// The reversed copy is taken only after all the edits above have been applied to the
		// original motif.
		ScorableSeq newMotif = reverseMotif ? motif.getReverseCopy() : motif;

		// If something has changed
		if (primaryUpdate || reverseMotif) {

			// Try to submit changes to database
			try {
				if (primaryUpdate) {
					// Annotation edits are written for the original motif, and frequencies for the
					// reversed copy; a failure in the first skips the second.
					DatabaseUpdater.getInstance().motif_UPDATE(motif);
				}
				if (reverseMotif) {
					// Update frequencies & notify
					DatabaseUpdater.getInstance().motif_FREQS_UPDATE(newMotif);
					MotifIndex.getInstance()
							.motif_HAS_UPDATED_FREQUENCIES(newMotif);
				}
			} catch (SQLException ex) {

				// Show error if encountered
				JOptionPane optionPane = new JOptionPane();
				optionPane.setMessage(ex.getMessage());
				optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
				JDialog dialog = optionPane
						.createDialog(getRootPane(), "Database Error");
				dialog.setVisible(true);
			}
			// Notify table model of change
			customModel.motifAnnoUpdate(newMotif, reverseMotif);
		}
	}

	/**
	 * Provides input for finding a motif by name, selecting that motif in the
	 * current table, and ensuring that the JTable is scrolled to the currently
	 * selected motif.
	 */
	private void setSearchListener() {
		// Ctrl+F is bound for the whole focused window, so search works without the table having
		// focus, unlike Enter and Ctrl+C.
		InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getActionMap();
		KeyStroke key = KeyStroke.getKeyStroke("control F");
		inputMap.put(key, "searchMe");
		actionMap.put("searchMe", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				// Make sure sequence windows are enables
				if (!MotifTable.this.isEnabled()){
					return;
				}
				
				// Make sure there are motifs to search for
				ScorableSeq[] visible = customModel.getMotifs();
				// With no motifs there is nothing to search, so no search window opens.
				if (visible.length == 0) {
					return;
				}

				// Sort motifs by name
				MotifUtilities.sortByName(visible);

				// Launch motif search frame
				SearchBox<ScorableSeq> searchBox = new SearchBox<ScorableSeq>(
						visible);
				GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400),
						"Motif Search");

				// If a selection was made
				ScorableSeq selected = searchBox.getSelectedItem();
				if (selected != null){
					selectRowForHighlight(selected);
				}
			}
		});
	}

	/**
	 * Method for toggling the selection of a particular row that is linked to
	 * the provided motif. This selection is linked to the "highlighted" row,
	 * which renders differently than unhighlighted rows.
	 * 
	 * @param selected
	 *            Motif to select in the table
	 */
	private void selectRowForHighlight(ScorableSeq selected) {

		// Set highlighted motif
		lastSearched = selected;

		// Get row count
		int numRows = getModel().getRowCount();

		// Loop through all rows in the table
		for (int i = 0; i < numRows; i++) {

			// Perform check to make sure that highlighted row link exists
			boolean found = customModel
					.getMotif(((TableSorter) getModel())
							.getUnsortedRowNumber(i)) == selected;

			// If a valid "highlighted" link is found
			if (found) {
				// Make sure table is fully scrolled down
				Rectangle rect = getCellRect(numRows - 1, 0, true);
				scrollRectToVisible(rect);

				// Get rect occupied by this table cell
				rect = getCellRect(i, 0, true);
				scrollRectToVisible(rect);

				// Repaint
				customModel.fireTableDataChanged();

				// Break from processing
				return;
			}
		}
	}

	/**
	 * Initialize mouse listeners for this table.
	 */
	private void initListeners() {
		// Add key listener for copying motif name to clipboard
		KeyStroke copyKey = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(copyKey, "GetName");
		getActionMap().put("GetName", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Get all selected items in table
				List<ScorableSeq> selected = getSelected();

				// If no rows selected
				if (selected.isEmpty()) {
					BottomDisplay.getInstance().setText(
							"No rows selected...", 2000);
				} else if (selected.size() > 1) {
					// With several rows selected, the clipboard is set to an empty string rather
					// than left holding old text.
					StringSelection data = new StringSelection("");

					BottomDisplay.getInstance().setText(
							"More than one row selected...", 2000);
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
							data, data);
				} else { // Exactly one row selected
					// Put motif name in clipboard
					StringSelection data = new StringSelection(selected.get(0)
							.getName());
					SoundController.getInstance().playClick1();
					BottomDisplay.getInstance().setText(
							"Clipboard: " + selected.get(0).getName(), 2000);
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
							data, data);
				}
			}
		});

		getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent e) {
						// Get total number of rows selected
						 int[] rows = getSelectedRows();
						 delButton.setEnabled(rows.length > 0);
						 summaryButton.setEnabled(rows.length == 1);
						List<ScorableSeq> selected = getSelected();

						// Enable buttons if any rows are selected
						delButton
								.setEnabled(!selected.isEmpty());
						summaryButton.setEnabled(selected
								.size() >= 1);
					}
				});

		// Add source summary button's functionality to show source summary menu
		summaryButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<ScorableSeq> selected = getSelected();
				if (selected.size() == 1){
					showSummaryWindow();
				} else if(selected.size() > 1){
					showGlobalProjectWindow(selected);
				}
			}
		});

		// Add listener for removing selected motifs
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {

				if (!isEnabled()){
					return;
				}

				// Check for open tabs and don't allow deletion if any exist
				if (GUIController.getInstance().tabsOpen()) {
					JOptionPane
							.showMessageDialog(GUIController.getInstance().getFrame(),
									"All plot tabs must be closed before deleting");
					return;
				}

				// Make sure at least one item was selected
				int[] rows = getSelectedRows();
				// Returns when nothing is selected, so no deletion is attempted.
				if (rows.length == 0 || rows[0] == -1) {
					return;
				}

				// Get selected motifs
				List<ScorableSeq> motifsToDelete = new ArrayList<ScorableSeq>();
				for (int i = 0; i < rows.length; i++) {
					motifsToDelete.add(customModel.getMotif(((TableSorter) getModel())
							.getUnsortedRowNumber(rows[i])));
				}

				// Attempt to delete motifs
				attemptToDelete(motifsToDelete);
			}
		});

		// Add summary option for doubke-clicking
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// If double-clicked
				if (e.getClickCount() == 2) {
					// Launch summary menu
					showSummaryWindow(rowAtPoint(e.getPoint()));
				} else if (e.getClickCount() == 1) {
					int row = rowAtPoint(e.getPoint());
					int col = columnAtPoint(e.getPoint());
					// Only a single click in column 6 reverses a motif; clicks with Ctrl or Shift
					// are treated as selection changes.
					if (col != 6) {
						return;
					}
					// If user is not selecting multiple motifs
					if (!e.isControlDown() && !e.isShiftDown()) {
						// Reverse motif and update table
						customModel.reverseMotif(((TableSorter) getModel())
								.getUnsortedRowNumber(row));
					}
				}
			}
		});
	}

	/**
	 * Facilitate deletion of the specified {@link ScorableSeq}s. Updates
	 * database, associated panels and
	 * {@link #customModel}.
	 * 
	 * @param motifsToDelete
	 *            {@link ScorableSeq}s to delete
	 */
	private void attemptToDelete(List<ScorableSeq> motifsToDelete) {
		// Query user as to whether to delte item
		String[] options = { "Delete", "Cancel" };
		// "Delete" is option index 0, which is returned as YES_OPTION; Cancel is the default
		// button.
		String message = "Delete " + motifsToDelete.size() + " motif(s)?";
		int n = JOptionPane.showOptionDialog(getRootPane(), GuiUtilityMethods
				.wrapTextWithNewLine(message, 100, "\n"),
				"DELETE MOTIF(s)", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

		// Proceed only if delete selected
		if (n == JOptionPane.YES_OPTION) {

			// Create removal task
			DatabaseTask task = new DeleteMotifFromDB(this, motifsToDelete);

			// Run removal task
			task.runTaskWithModalProgressDisplay();

			// Rebuild with deleted motifs removed
			removeAndRebuildIfDeleted(motifsToDelete);

		}
	}

	/**
	 * Update the {@link ProjectAnno} associated with the specified
	 * {@link ScorableSeq}. This does not alter the database entry until
	 * {@link DatabaseUpdater#motif_UPDATE(ScorableSeq)}is invoked.
	 * 
	 * @param motif
	 *            Motif to update
	 * @param project
	 *            Updated project value
	 * @return Boolean indicating whether or not the value was changed
	 */
	private boolean updateProject(ScorableSeq motif, ProjectAnno project) {
		MotifAnnotation anno = motif.getOptionalAnnotation();
		if (anno.getProjectAnno() == project) {
			return false;
		}
		// Projects are compared by identity, and the change stays in memory until motif_UPDATE
		// runs.
		motif.getOptionalAnnotation().setProject(project);
		return true;
	}

	/**
	 * Update the {@link Species} associated with the specified
	 * {@link ScorableSeq}. This does not alter the database entry until
	 * {@link DatabaseUpdater#motif_UPDATE(ScorableSeq)} is invoked.
	 * 
	 * @param motif
	 *            Motif to update
	 * @param species
	 *            Updated species value
	 * @return Boolean indicating whether or not the value was changed
	 */
	private boolean updateSpecies(ScorableSeq motif, Species species) {
		if (motif.getOptionalAnnotation().getSourceSpecies() == species) {
			return false;
		}

		motif.getOptionalAnnotation().setSourceSpecies(species);

		return true;
	}

	/**
	 * Update the description value associated with the specified
	 * {@link ScorableSeq}. This does not alter the database entry until
	 * {@link DatabaseUpdater#motif_UPDATE(ScorableSeq)} is invoked.
	 * 
	 * @param motif
	 *            Motif to update
	 * @param description
	 *            New description
	 * @return Boolean indicating whether or not the value was changed.
	 */
	private boolean updateDescription(ScorableSeq motif, String description) {
		// Make sure description has changed
		if (motif.getOptionalAnnotation().getDescription()
				.equals(description)) {
			return false;
		}

		// Make sure mametext size is at most the maximum allowed
		boolean error = false;
		String errMessage = "";
		// Longer descriptions are rejected with a message, and the motif keeps its old
		// description.
		if (description.length() > StaticSettings.MAX_DESC_SIZE) {
			error = true;
			errMessage = "Description cannot exceed "
					+ StaticSettings.MAX_DESC_SIZE
					+ " charaters.\nSubmitted description contained "
					+ description.length() + ".";
		}

		// Alert user and break if invalid
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(),
					"Invalid Description");
			dialog.setVisible(true);
			return false;
		}

		// Update motif description
		motif.getOptionalAnnotation().setDescription(description);

		// Return indicator
		return true;
	}

	/**
	 * Update the marker name associated with the specified
	 * {@link ScorableSeq}. Ensures name is valid for all other purposes.
	 * 
	 * @param motif
	 *            Motif to update
	 * @param name
	 *            Proposed name
	 * @return Boolean indicating whether or not the value was changed
	 */
	private boolean updateName(ScorableSeq motif, String name) {

		if (motif.getName().equals(name)) {
			return false;
		}

		boolean error = false;
		String errMessage = "";

		// Make sure name field is not blank
		if (name.isEmpty()) {
			error = true;
			errMessage = "Name field cannot be blank.";
		}

		// Make sure name is not already in database
		else if (MotifIndex.getInstance().getMotif(name) != null) {
			error = true;
			errMessage = "Name already exists in database.";
		}

		// Make sure mametext size is at most the maximum allowed
		else if (name.length() > StaticSettings.MAX_NAME_SIZE) {
			error = true;
			errMessage = "Name cannot exceed "
					+ StaticSettings.MAX_NAME_SIZE
					+ " charaters.\nSubmitted name contained " + name.length()
					+ ".";
		}

		// Alert user and break if invalid
		if (error) {
			JOptionPane.showMessageDialog(getRootPane(),
					errMessage, "Invalid Name",
					JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		motif.setName(name);
		return true;
	}

	/**
	 * Update the preferred cutoff associated with the specified
	 * {@link ScorableSeq}. This does not alter the database entry until
	 * {@link DatabaseUpdater#motif_UPDATE(ScorableSeq)} is invoked.
	 * 
	 * @param motif
	 *            Motif to update
	 * @param prefCutoff
	 *            Updated preferred cutoff value
	 * @return Boolean indicating whether or not the value was changed
	 */
	private boolean updatePrefCutoff(ScorableSeq motif, Double prefCutoff) {

		Double before = motif.getOptionalAnnotation()
				.getOptionalPreferredCutoff();

		// Exactly one of the two values being null counts as a change, which covers both setting
		// and clearing the cutoff.
		if (before == null && prefCutoff == null) {
			return false;
		} else if (before == null ^ prefCutoff == null) {
			motif.getOptionalAnnotation().setOptionalPreferredCutoff(
					prefCutoff);
			return true;
		} else if (Math.abs(before.doubleValue() - prefCutoff.doubleValue()) > 1e-5) {
			motif.getOptionalAnnotation().setOptionalPreferredCutoff(
					prefCutoff);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Update the preferred background frequency override associated with the
	 * specified {@link ScorableSeq}. This does not alter the database entry
	 * until {@link DatabaseUpdater#motif_UPDATE(ScorableSeq)} is invoked.
	 * 
	 * @param m
	 *            Motif to update
	 * @param bg
	 *            Updated background values
	 * @return Boolean indicating whether or not the value was changed
	 */
	private boolean updateBGoverride(ScorableSeq m, double[] bg) {

		// Only SequenceMotif instances carry a background override, so other motif types always
		// report no change.
		if (! (m instanceof SequenceMotif)){
			return false;
		}
			
		SequenceMotif motif = (SequenceMotif) m;
		double[] before = motif.getOptionalAnnotation().getOptionalPreferredBackgroundFrequencies();

		if (before == null && bg == null) {
			return false;
		} else if (before == null ^ bg == null) {
			// Clearing the override skips validation and leaves the current background frequencies
			// as they are.
			if (bg != null) {
				String err = BGFreqPanel
						.validateBGfrequenciesReturnErrorMessageIfNotOK(bg);
				if (err != null) {
					// Alert user and break if invalid
					JOptionPane.showMessageDialog(getRootPane(),
							err, "Invalid Frequencies", JOptionPane.INFORMATION_MESSAGE);
					return false;
				}
			}
			motif.getOptionalAnnotation().setOptionalPreferredBackgroundFrequencies(
					bg);
			if (bg != null) {
				// The current background frequencies and LOD are updated only when a new override
				// is given.
				motif.setCurrentBackgroundFrequenciesAndUpdateLODignoreOverride(bg);
			}
			return true;
		} else {
			// Validation runs only once some entry differs by more than 1e-5; on the first such
			// entry the whole array is replaced.
			for (int i = 0; i < bg.length; i++) {
				if (Math.abs(before[i] - bg[i]) > 1e-5) {
					String err = BGFreqPanel
							.validateBGfrequenciesReturnErrorMessageIfNotOK(bg);
					if (err != null) {
						// Alert user and break if invalid
						JOptionPane.showMessageDialog(getRootPane(),
								err, "Invalid Frequencies",
								JOptionPane.INFORMATION_MESSAGE);
						return false;
					}
					motif.getOptionalAnnotation()
							.setOptionalPreferredBackgroundFrequencies(bg);
					motif.setCurrentBackgroundFrequenciesAndUpdateLODignoreOverride(bg);
					return true;
				}
			}
			return false;
		}
	}

	public void projectDeleted(ProjectAnno projectAnno) {

		// Get motifs in this project
		Set<ScorableSeq> deletedMotifs = new HashSet<ScorableSeq>();
		for (ScorableSeq motif : customModel.getMotifs()) {
			// Membership is by identity with the deleted ProjectAnno instance.
			if (motif.getOptionalAnnotation().getProjectAnno() == projectAnno) {
				deletedMotifs.add(motif);
			}
		}

		// Remove and rebuild panel
		removeAndRebuildIfDeleted(deletedMotifs);
	}

	/**
	 * Remove all selected {@link ScorableSeq}s and rebuild table model.
	 * 
	 * @param deleted
	 *            {@link ScorableSeq}s to be deleted
	 */
	private void removeAndRebuildIfDeleted(Collection<ScorableSeq> deleted) {

		// Make sure at least one motif is being deleted
		if (deleted.isEmpty()) {
			return;
		}

		// Copy deleted motifs locally
		deleted = new HashSet<ScorableSeq>(deleted);

		// Get all motifs from motif index and drop those still existing
		Collection<ScorableSeq> existing = MotifIndex
				.getInstance().getAllMotifs();
		Iterator<ScorableSeq> iter = deleted
				.iterator();
		while (iter.hasNext()) {
			// Motifs still present in the index were not deleted and are dropped from the set of
			// deleted motifs.
			if (existing.contains(iter.next())) {
				iter.remove();
			}
		}

		// If none of the motifs were actually removed from the index
		if (deleted.isEmpty()) {
			return;
		}

		// Get all motifs currently in table
		ScorableSeq[] currentMotifs = customModel.getMotifs();

		// Create new array for remaining motifs
		ScorableSeq[] newList = new ScorableSeq[currentMotifs.length
				- deleted.size()];

		// Add motifs that were not deleted to new array
		int addIndex = 0;
		for (ScorableSeq motif : currentMotifs) {
			if (!deleted.contains(motif)) {
				newList[addIndex] = motif;
				addIndex++;
			}
		}

		// Rebuild panel
		customModel = new MotifTableModel(newList, rowHeight);
		TableSorter sorterModel = new TableSorter(customModel,
				getTableHeader());
		sorterModel.setColumnComparator(AbstractMotifLogoLabel.class, LOGO_COMPARATOR);
		setModel(sorterModel);

		updateColumns();

	}

	/**
	 * Update all column bounds
	 */
	private void updateColumns() {

		// Set column widths
		TableColumn column = null;
		// Any column past index 7 gets a width of 300.
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			column = getColumnModel().getColumn(i);
			switch (i) {
			case (0):
				column.setPreferredWidth(100);
				break;
			case (1):
				column.setPreferredWidth(75);
				break;
			case (2):
				column.setPreferredWidth(75);
				break;
			case (3):
				column.setPreferredWidth(50);
				break;
			case (4):
				column.setPreferredWidth(20);
				break;
			case (5):
				column.setPreferredWidth(20);
				break;
			case (6):
				column.setPreferredWidth(380);
				break;
			case (7):
				column.setPreferredWidth(65);
				break;
			default:
				column.setPreferredWidth(300);
				break;
			}
		}
	}

	/**
	 * Method fires when table cells rendered. Highlighted row is redered bold.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row,
			int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		// Any cell whose row maps to the last searched motif, compared by identity, is drawn in
		// bold; the mark stays until another search is made.
		boolean wasSearched = lastSearched != null
				&& customModel
						.getMotif(((TableSorter) getModel())
								.getUnsortedRowNumber(row)) == lastSearched;
		// Make font bold for highlighted row
		if (wasSearched) {
			c.setFont(c.getFont().deriveFont(Font.BOLD));
		}
		return c;
	}

	/**
	 * @return {@link #customModel}
	 */
	public MotifTableModel getCoreModel() {
		return customModel;
	}
}
