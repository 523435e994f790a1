/*
 * A Swing table lists location sets with their track style settings, backed by a
 * LocationSetSettingsTableModel that is wrapped in a TableSorter. Selection and focus are turned
 * off, so the only feedback is row colouring in prepareRenderer. That colouring uses the row under
 * the mouse, which RollOverListener tracks, each row's selected state and the set last picked
 * through Ctrl+F. The search action opens a name-sorted search box, then scrolls to the chosen row
 * and bolds it.
 */
package gui.newplot.tables;

import annotations.LocationSet;
import annotations.ProjectAnno;

import data.filters.DataFilter;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;
import gui.table.rendererseditors.TrackStyleRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jvnet.lafwidget.animation.FadeConfigurationManager;
import org.jvnet.lafwidget.animation.FadeKind;

import plot.settings.PlotDisplaySettings;
import plot.settings.TrackStyle;

import utilities.gui.ColorPool;

/**
 * Tracks rollover events.  Also handles rendering of tooltips.
 *
 */
public class LocationSetSettingsTable extends JTable{
	/**
	 * The unsorted core model; getModel() returns the TableSorter wrapping it, so row numbers used
	 * elsewhere in this class are the sorter's rows.
	 */
	private final LocationSetSettingsTableModel locationSetSettingsTableModel;

//this focus and selection of this table is disabled....rollover is present, though.
	private static Color emptyFieldColor = new Color(20, 0, 0); //red for the rollover
	private static Color disabledRowColor = new Color(95, 95, 95); //gray

	/**
	 * Holds -1 when the pointer is over no row, which also matches what rowAtPoint returns off the
	 * rows.
	 */
	private int rollOverRowIndex = -1;

	/**
	 * Compared by identity in prepareRenderer to bold that row; it keeps its value until the next
	 * search, even if no row matched.
	 */
	private LocationSet lastSearchedLocationSet = null;

	public LocationSetSettingsTable(LocationSet[] locationSets, DataFilter[] filters, ColorPool colorPool, PlotDisplaySettings settings) {
		locationSetSettingsTableModel = new LocationSetSettingsTableModel(locationSets, filters, colorPool, settings);
		TableSorter sorterModel = new TableSorter(locationSetSettingsTableModel, this.getTableHeader());
		this.setModel(sorterModel);

		this.getTableHeader().setReorderingAllowed(false);

		this.setRowSelectionAllowed(false);
		this.setColumnSelectionAllowed(false);
		this.setCellSelectionEnabled(false);
		this.setFocusable(false);

		//we use the mouseadapter to listen for rollovers
		RollOverListener rollOverListener = new RollOverListener();
		this.addMouseMotionListener(rollOverListener);
		this.addMouseListener(rollOverListener);

		//setup the track style renderer
		this.setDefaultRenderer(TrackStyle.class, new TrackStyleRenderer(false));

		//use tooltiprenderer for the location sets and projects
		this.setDefaultRenderer(LocationSet.class, new ToolTipRenderer());
		this.setDefaultRenderer(ProjectAnno.class, new ToolTipRenderer(true));

		//the filter column
		this.getColumnModel().getColumn(5).setCellRenderer(new FilterButtonColumn(locationSetSettingsTableModel, 5));
		// The model's isCellEditable returns true only for column 5, so this is the only editor
		// the table ever starts.
		this.getColumnModel().getColumn(5).setCellEditor(new FilterButtonColumn(locationSetSettingsTableModel, 5));

		TableColumn column = null;
		// Widths are set by model column index; column 0 is capped at 20 so the checkbox column
		// cannot be widened.
		for (int i = 0; i < this.getModel().getColumnCount(); i++) {
			column = this.getColumnModel().getColumn(i);
			switch (i){
			case 0: //track selection check boxes
				column.setPreferredWidth(20);
				column.setMaxWidth(20);
				break;
			case 1: //axis track styles
				column.setPreferredWidth(200);
				break;
			case 2: // project names
				column.setPreferredWidth(200);
				break;
			case 3: //location set names
				column.setPreferredWidth(200);
				break;
			case 4: //location type
				column.setPreferredWidth(100);
				break;
			case 5: //filters button
				column.setPreferredWidth(50);
				break;
			default:  //any other columns
				column.setPreferredWidth(300);
				break;
			}
		}

		// Turning off these look-and-feel fades keeps the rollover and disabled colours from
		// prepareRenderer from being animated over.
		FadeConfigurationManager.getInstance().disallowFades(FadeKind.ROLLOVER, this);
		FadeConfigurationManager.getInstance().disallowFades(FadeKind.SELECTION, this);
		setSearchListener();
	}

	/**
	 * Binds Ctrl+F to a search box for jumping to one of the visible location sets
	 */
	public void setSearchListener(){
		// A focused-window map is needed because the table is not focusable, so a WHEN_FOCUSED
		// binding would never fire.
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getActionMap();
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);
		inputMap.put(key, "searchMe");
		actionMap.put("searchMe", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				//nothing to search
				List<LocationSet> visible = locationSetSettingsTableModel.getCurrentlyVisibleLocationSets();
				if (visible.isEmpty()) return;
				// The model builds a new list on each call, so sorting it by name leaves the
				// table's row order unchanged.
				Collections.sort(visible, new Comparator<LocationSet>(){
					public int compare(LocationSet o1, LocationSet o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});

				SearchBox<LocationSet> searchBox = new SearchBox<LocationSet>(visible.toArray(new LocationSet[visible.size()]));
				GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Location Set Search");

				// The choice is read only after the search frame call returns; a null result
				// leaves the table untouched.
				LocationSet selected = searchBox.getSelectedItem();
				if (selected != null) selectRowForHighlight(selected);
				return;
			}
		});
	}

	private void selectRowForHighlight(LocationSet selected){
		this.lastSearchedLocationSet = selected;
		int numRows = this.getModel().getRowCount();
		boolean found = false;
		for (int i=0; i< numRows; i++) {
			// Column 3 holds the LocationSet itself, so identity comparison finds the exact row in
			// the current sorted, filtered view.
			found = this.getModel().getValueAt(i, 3) == selected;
			if (found){
				//first, scroll so the last row is visible
				Rectangle rect = this.getCellRect(numRows-1, 3, true);
				this.scrollRectToVisible(rect);
				//then scroll to the selected row
				rect = this.getCellRect(i, 3, true);
				this.scrollRectToVisible(rect);
				// Repaints every row so the bold font moves to the newly searched set.
				locationSetSettingsTableModel.fireTableDataChanged();
				return;
			}
		}
	}

	public LocationSetSettingsTableModel getCoreModel(){
		return locationSetSettingsTableModel;
	}
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column){
		// Rollover colours take precedence over the gray of a deselected row. An empty cell under
		// the pointer gets the dark red instead, and bold is applied in either case.
		Boolean rollOver = row == rollOverRowIndex;
		Boolean rowDisabled = ((TrackStyle)this.getModel().getValueAt(row, 1)).isSelected() == false;
		Boolean nullObject = this.getModel().getValueAt(row, column) == null;
		boolean wasSearched = (lastSearchedLocationSet != null && this.getModel().getValueAt(row, 3) == lastSearchedLocationSet);
		Component c = super.prepareRenderer(renderer, row, column);
		if (rollOver){
			c.setForeground(getSelectionForeground());
			c.setBackground(getSelectionBackground());
			if (nullObject) c.setBackground(emptyFieldColor);
		} else if (rowDisabled){
			c.setBackground(disabledRowColor);
			c.setForeground(Color.WHITE);
		}
		if (wasSearched) c.setFont( c.getFont().deriveFont(Font.BOLD));
		return c;
	}
	private class RollOverListener extends MouseInputAdapter{
		public void mouseExited(MouseEvent e) {
			rollOverRowIndex = -1;
			repaint();
		}
		/**
		 * A repaint happens only when the pointer crosses into a different row, not on every mouse
		 * move.
		 */
		public void mouseMoved(MouseEvent e) {
			int row = rowAtPoint(e.getPoint());
			if(row != rollOverRowIndex){
				rollOverRowIndex = row;
				repaint();
			}
		}
	}
}
