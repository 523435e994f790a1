/*
 * A Swing panel that pages through locations and shows them in a table below a search panel. The
 * locations come either from a location set or, when data viewing is selected, from a data set
 * sorted by value. Each request from the search panel arrives at newSelection. That method clears
 * the table, records the request as pending and loads rows from the database on a worker thread.
 * It then passes the rows back to the event thread, where actuateSettings installs them only if
 * that request is still the pending one. Edit-mode toggles that arrive during a load are queued
 * and merged into the loaded integer column; at other times they go straight to the table.
 * Alt+Left and Alt+Right move one row and cross into the neighbouring page at the edges.
 */
package plot.browser.data.big;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.location.Location;
import annotations.location.NumberedLocation;

import gui.interfaces.EditModeListener;
import gui.interfaces.SelectionListener;
import gui.interfaces.SelectionQuantityListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;

import io.database.DatabaseFetcher;
import io.database.ValueSearchResult;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import plot.browser.data.small.DataSeriesComboRefined;
import plot.settings.PlotDisplaySettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Listens to the search panel for new settings and to edit mode for value toggles; all state
 * changes happen on the event dispatch thread.
 */
public class BigDataBrowser extends JPanel implements SelectionListener<DataBrowserSearchSettings>, EditModeListener {

	private final DataSearchPanel searchPanel;
	
	/**
	 * Returned by getCurrentDataBrowserSettings until a first request has been actuated.
	 */
	private final DataBrowserSearchSettings initialSettings;
	
	private final DataBrowserTable table;
		
	/**
	 * Settings whose rows the table currently shows; null before the first load and after an empty
	 * result.
	 */
	private DataBrowserSearchSettings lastActuatedSettings = null;
	/**
	 * Request whose rows are being loaded; non-null exactly while a worker thread's result is
	 * awaited, and compared by identity to discard stale results.
	 */
	private DataBrowserSearchSettings currentPendingSettings = null;
	
	/**
	 * Data sets whose integer values are shown in an extra column when their location set is the
	 * active one.
	 */
	private final List<DataSet> editModeDataSets;
	/**
	 * Edit-mode toggles received while a load was pending, merged by actuateSettings and then
	 * cleared.
	 */
	private final List<EditModeUpdate> pendingEditModeUpdates;
	
	public BigDataBrowser(final SequenceSet seqSet, final DataBrowserSearchSettings initialSettings, final PlotDisplaySettings pds) {
		
		this.initialSettings = initialSettings;
		
		searchPanel = new DataSearchPanel(seqSet, initialSettings, this);
		// Starts with no model; the first model is installed by actuateSettings.
		table = new DataBrowserTable(null);
		
		this.editModeDataSets = pds.getEditModeDataSets();
		pendingEditModeUpdates = new ArrayList<>();
		
		initLayout();
		
		initKeyboardListeners();
		
		// Repaints the table whenever the main frame is moved.
		GUIController.getInstance().getFrame().addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent arg0) { }

			public void componentMoved(ComponentEvent arg0) {
				table.repaint();
			}

			public void componentResized(ComponentEvent arg0) { }
			public void componentShown(ComponentEvent arg0) { }
			
		});
		
	}
	public void addLocationMouseOverListener(final SelectionListener<Location> listener) {
		table.addLocationMouseOverListener(listener);
	}
	public void initializeBrowser() {
		searchPanel.activatePanel();
	}
	
	public void setSelectionListener(final SelectionQuantityListener<Location> locListener) {
		table.addListener(locListener);
	}
	
	/**
	 * Bindings use WHEN_IN_FOCUSED_WINDOW, so the hotkeys fire wherever focus is inside the
	 * window.
	 */
	private void initKeyboardListeners() {
		
		final InputMap inputMap = this.getInputMap(WHEN_IN_FOCUSED_WINDOW);
		  final ActionMap actionMap = this.getActionMap();
		  
		  final KeyStroke prev = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, ActionEvent.ALT_MASK);
		  inputMap.put(prev, "Previous Data");
		  actionMap.put("Previous Data", 
		        new AbstractAction() {
	
	        public void actionPerformed(ActionEvent e)
	        {
	        	// Reports that a load is in progress.
	        	if (currentPendingSettings != null) {
	        		
	        		SoundController.getInstance().playError();
	        		BottomDisplay.getInstance().setText("Cannot browse data while browser is loading.");
	        		
	        	}
	        	if (table.isEmpty()) {
	        		return;
	        	}
	        	
	        	
	        	final boolean hasBefore = table.hasPrevRow();
	        	if (hasBefore==false) {
	        		
	        		// At the first row, requests the previous page with item PAGE_SIZE selected;
	        		// actuateSettings maps that to row PAGE_SIZE-1, the last row of that page.
	        		final DataBrowserSearchSettings newSettings = lastActuatedSettings.pageBackwardOrNullIfCant(DataSearchPanel.PAGE_SIZE, DataSearchPanel.PAGE_SIZE);
	        		if (newSettings != null) {
	        			// Passing true asks the table to act on the selected row as well as select
	        			// it.
	        			newSelection(newSettings, true);
	        			// Keeps the search panel's record of the current state in step with the
	        			// page requested here.
	        			searchPanel.setLastBroadcastState(newSettings);
	        		} else {
	        			SoundController.getInstance().playError();
                		BottomDisplay.getInstance().setText("Already at top of list.", 3000);
	        		}
	        		
	        	} else {
	        		table.selectPrevRow();
	        	}
	        }
       });
		  
		  final KeyStroke next = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, ActionEvent.ALT_MASK);
		  inputMap.put(next, "Next Data");
		  actionMap.put("Next Data", 
		        new AbstractAction() {
	
	        public void actionPerformed(ActionEvent e)
	        {
	        	if (currentPendingSettings != null) {
	        		
	        		SoundController.getInstance().playError();
	        		BottomDisplay.getInstance().setText("Cannot browse data while browser is loading.", 3000);
	        		
	        	}
	        	if (table.isEmpty()) {
	        		return;
	        	}
	        	
	        	
	        	final boolean hasNext = table.hasNextRow();
	        	if (hasNext==false) {
	        		
	        		// At the last row, requests the next page with item 1 selected, which
	        		// actuateSettings maps to row 0.
	        		final DataBrowserSearchSettings newSettings = lastActuatedSettings.pageForwardOrNullIfCant(DataSearchPanel.PAGE_SIZE, 1);
	        		if (newSettings != null) {
	        			newSelection(newSettings, true);
	        			searchPanel.setLastBroadcastState(newSettings);
	        		} else {
	        			SoundController.getInstance().playError();
                		BottomDisplay.getInstance().setText("Already at bottom of list.", 3000);
	        		}
	        		
	        		
	        	} else {
	        		table.selectNextRow();
	        	}
	        }
       });
		  
	}
	
	private void initLayout() {
		
		setLayout(new BorderLayout());
		
		searchPanel.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
		add(searchPanel, BorderLayout.NORTH);
		
		final JScrollPane tableScroll = new JScrollPane(table);
		tableScroll.setBorder(new BevelBorder(BevelBorder.RAISED));
		// The header tooltip explains row clicks and the Alt+arrow hotkeys.
		table.getTableHeader().setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Click a row to jump to that <b>Location</b>. The <b>[<i>ALT+&larr/ALT+&rarr</i>]</b> hotkeys allow you to quickly jump to the previous/next item respectively. ", 100, "<br>"));
		
		add(tableScroll, BorderLayout.CENTER);
		
	}
	
	/**
	 * Order of precedence: pending request, then the initial settings if nothing was ever shown,
	 * then the shown settings. With a row selected, it returns a copy carrying that row as a
	 * 1-based page item, so selected row 4 gives item 5.
	 */
	public DataBrowserSearchSettings getCurrentDataBrowserSettings() {
		
		if (currentPendingSettings != null) {
			return currentPendingSettings;
		}
		
		if (lastActuatedSettings == null) {
			return initialSettings;
		}

		
		final Integer row = table.getSelectedRow();
		if (row.intValue() == -1) {
			return lastActuatedSettings;
		}
		
		return new DataBrowserSearchSettings(DataBrowserView.BigDataBrowser, lastActuatedSettings.getProjectOrNullForGlobal(), lastActuatedSettings.getLocationSet(), lastActuatedSettings.getOptionalDataSet(), lastActuatedSettings.isSortAscending(), lastActuatedSettings.isViewDataSelected(), lastActuatedSettings.getPageStart(), lastActuatedSettings.getPageEnd(), row.intValue()+1);
		
	}
	
	public void updateSettingsIfDifferentAndNotLocationSetBased(final DataBrowserSearchSettings settings) {
		searchPanel.updateSettingsIfDifferentAndNotLocationSetBased(settings);
	}
	
	/**
	 * Runs on the event thread with rows loaded for the given settings. Any result whose settings
	 * object is not the current pending one is dropped; a null request passes because newSelection
	 * sets the pending field to null first. The method merges queued edits, installs the model,
	 * updates the paging label and selection, then makes these settings the shown ones.
	 */
	private void actuateSettings(final DataBrowserSearchSettings settings, final List<? extends Location> locs, final List<String> genes, final boolean clickRowToo, final Integer[] optionalEditModeInts) {
		
		if (settings != currentPendingSettings) {
			return;
		}
		
		assert SwingUtilities.isEventDispatchThread();
		
		if (settings != null && optionalEditModeInts != null) {
			
			// Only updates for the data set whose values were loaded apply to this page.
			final LocationSet activeLs = settings.getActiveLocationSet();
			DataSet editModeDataSet = null;
			if (activeLs != null) {
				for(final DataSet ds : editModeDataSets) {
					if (ds.getLocationSet() == activeLs) {
						editModeDataSet = ds;
						break;
					}
				}
			}
			
			for(final EditModeUpdate emu : pendingEditModeUpdates) {
				
				if (emu.getDataSet() != editModeDataSet) {
					continue;
				}
				
				// Finds the update's location on this page by unique ID and overwrites its fetched
				// value; updates for locations not on the page change nothing.
				final int locID = emu.getLoc().getUNIQUE_ID();
				int index = 0;
				for(final Location loc : locs) {
					if (loc.getUNIQUE_ID() == locID) {
						optionalEditModeInts[index] = emu.getNewValue();
						break;
					}
					++index;
				}
				
			}

		}
		// Queued updates are discarded here whether or not an integer column was loaded.
		pendingEditModeUpdates.clear();
		
		
		table.setNewModel(new DataBrowserTableModel(locs, genes, optionalEditModeInts));
		
		
		
		if (settings != null) {
			
			// getMaxNumber runs a count query each time it is called.
			searchPanel.getPagingPanel().setText(NumberFormat.getInstance().format(settings.getPageStart())+" to "+NumberFormat.getInstance().format(settings.getPageEnd()), "MAX: "+NumberFormat.getInstance().format(settings.getMaxNumber()));
			
			if (settings.getOptionalCurrentPageItemNumber() != null) {
				int val = settings.getOptionalCurrentPageItemNumber().intValue();
				// Converts the 1-based item to a 0-based row: item 1 gives row 0, and item
				// PAGE_SIZE gives row PAGE_SIZE-1.
				val = (val-1) % DataSearchPanel.PAGE_SIZE; // subtract paging
				
				table.selectRow(val, clickRowToo);
				
			}
			
			// Value-search results carry rebuilt settings, so the search panel is told the
			// resulting page.
			if (settings.getSearchValueRequest() != null) {
				searchPanel.setLastBroadcastState(settings);
			}
			
		} else {
			
			searchPanel.getPagingPanel().setText("No Data", "Loaded");
			
		}
		
		// The item spinner is usable only when the page has rows.
		searchPanel.setItemSpinnerEnabling(!table.isEmpty());
		
		// The pending field is cleared last, after the table and label reflect the new settings.
		lastActuatedSettings = settings;
		currentPendingSettings = null;
		
	}
	
	/**
	 * Same as the two-argument form, without asking the table to act on the selected row.
	 */
	public void newSelection(DataBrowserSearchSettings settings) {
		newSelection(settings, false);
	}
	
	public void newSelection(DataBrowserSearchSettings settings, final boolean clickRowToo) {
		
		assert SwingUtilities.isEventDispatchThread();
		
		// With nothing shown, nothing pending and no request, there is nothing to clear.
		if (settings == null && currentPendingSettings == null && lastActuatedSettings == null) {
			return;
		}
		
		// Both checks are false for a null request, because sameAs(null) is false, so settings is
		// non-null inside the branch below.
		final boolean alreadyPending = currentPendingSettings != null && currentPendingSettings.sameAs(settings);
		final boolean alreadyActuatedAndNothingPending = currentPendingSettings == null && lastActuatedSettings != null && lastActuatedSettings.sameAs(settings);
		
		if (alreadyPending || alreadyActuatedAndNothingPending) {
			
			// just update the paging
			
			searchPanel.getPagingPanel().setText(NumberFormat.getInstance().format(settings.getPageStart())+" to "+NumberFormat.getInstance().format(settings.getPageEnd()), "MAX: "+NumberFormat.getInstance().format(settings.getMaxNumber()));
			
			return;
		}
		
		// Empties the table at once so old rows are not shown while the new ones load.
		table.setNewModel(null);
		
		// Set before the worker starts; the worker's result is accepted only if this field still
		// refers to the same object.
		currentPendingSettings = settings;
		
		if (settings == null) {
			
			// A null request is actuated synchronously with empty lists and no integer column.
			actuateSettings(null, new ArrayList<Location>(), new ArrayList<String>(), false, null);
			
		} else {
			
			SoundController.getInstance().playClick1();
						
			final LocationSet geneSet = settings.getGeneSet();
			
			// Database queries run on this worker thread; results reach the Swing state only
			// through invokeLater.
			final Thread t = new Thread(new Runnable() {

				public void run() {
					
					try {

						final List<String> genes = new ArrayList<>();
						
						ValueSearchResult vsr;
						final List<? extends Location> locs;
						// Three sources: a value search around the requested number, a page of the
						// data set sorted by value, or a page of the location set's items.
						if (settings.getSearchValueRequest() != null) {
							
							vsr = DatabaseFetcher.getInstance().data_GET_FROM_SORT_BY_VALUE(settings.getOptionalDataSet(), 100, settings.getSearchValueRequest(), settings.isSortAscending());
							locs = vsr.getLocs();
							
						} else {
							vsr = null;
							if (settings.isViewDataSelected()) {
								
								locs = DatabaseFetcher.getInstance().data_GET_TOP_X_to_X_FROM_DATA_SET(settings.getOptionalDataSet(), settings.getPageStart(), settings.getPageEnd(), settings.isSortAscending()).getLocs();
																
							} else {
								
								locs = DatabaseFetcher.getInstance().locations_GET_FROM_ITEM_RANGE(settings.getLocationSet(), settings.getPageStart(), settings.getPageEnd(), settings.isSortAscending());
								
							}
							
						}
						
						// Gene texts form a list parallel to locs, one entry per location in the
						// same order.
						for(final Location loc : locs) {
							genes.add(DataSeriesComboRefined.getGeneText(geneSet, loc));
						}
						
						final LocationSet ls = settings.getActiveLocationSet();
						DataSet editModeDataSet = null;
						if (ls != null) {
							for(final DataSet ds : editModeDataSets) {
								if (ds.getLocationSet() == ls) {
									editModeDataSet = ds;
									break;
								}
							}
						}
						
						// Values of the edit-mode data set for the loaded locations, or null when
						// no edit-mode data set matches the active location set.
						final Integer[] ints;
						if (editModeDataSet != null) {
							ints = DatabaseFetcher.getInstance().data_GET_INTEGER(editModeDataSet, locs);
						} else {
							ints = null;
						}
						
						
						// Picks the 1-based row nearest the searched value. With ascending values
						// 3, 5, 8: searching 5 selects 2; searching 6 stops at 8 and selects 2;
						// searching 2 stops at 3 and selects max(1, 0) = 1; searching 9 never
						// stops, so i ends at 4 and row 3 is selected. It stays null only when
						// locs is empty.
						final Integer selectForVSR;
						if (vsr != null) {
							
							Integer select = null;
							
							final Number searchVal = settings.getSearchValueRequest();
							
							int i = 1;
							for(final Location loc : locs) {
								
								// Value-search results must be NumberedLocation instances; any
								// other Location type throws ClassCastException on this thread.
								final Number locVal = ((NumberedLocation)loc).getValue();
								
								if (searchVal.doubleValue() == locVal.doubleValue()) {
									select = i;
									break;
								}
								if (settings.isSortAscending()) {
									if (locVal.doubleValue() > searchVal.doubleValue()) {
										select = Math.max(1, i-1);
										break;
									}
								} else {
									if (locVal.doubleValue() < searchVal.doubleValue()) {
										select = Math.max(1, i-1);
										break;
									}
								}
								
								++i;
							}
							if (select == null) {
								if (i > 1) {
									// Go to bottom of page
									select = i-1;
								}
							}
							selectForVSR = select;
							
							
						} else {
							selectForVSR = null;
						}
						
						
						
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								
								if (vsr == null) {
								
									actuateSettings(settings, locs, genes, clickRowToo, ints);
									
								} else {
									
									// Replaces the request with one using the page range the
									// search returned and the computed row, and copies the search
									// value so sameAs and the panel update see it.
									final DataBrowserSearchSettings newSettings = new DataBrowserSearchSettings(DataBrowserView.BigDataBrowser, settings.getProjectOrNullForGlobal(), settings.getLocationSet(), settings.getOptionalDataSet(), settings.isSortAscending(), settings.isViewDataSelected(), vsr.getStart(), vsr.getEnd(), selectForVSR);
									newSettings.setSearchValueRequest(settings.getSearchValueRequest());
									
									// Hands the pending role to the rebuilt object so the identity
									// check in actuateSettings passes; if another request replaced
									// this one meanwhile, the result is dropped.
									if (currentPendingSettings == settings) {
										currentPendingSettings = newSettings;
									}
									actuateSettings(newSettings, locs, genes, false, ints);
									
								}
								
								
								
							}
							
						});
						
					} catch (java.sql.SQLException sqle) {
						
						// On a database failure the trace is printed and an empty result replaces
						// the table.
						sqle.printStackTrace();
						
						SwingUtilities.invokeLater(new Runnable() {

							public void run() {
								// Passes the pending role to the empty result unless another
								// request replaced this one meanwhile.
								if (currentPendingSettings == settings) {
									currentPendingSettings = null;
									actuateSettings(null, new ArrayList<Location>(), new ArrayList<String>(), false, null);
								}
							}
							
						});
						
					}
					
				}
				
			});
			
			t.start();
			
		}
		
		
		
	}
	
	/**
	 * One queued edit-mode toggle, held until the pending load finishes.
	 */
	public class EditModeUpdate {
		
		private final DataSet dataSet;
		private final Location loc;
		private final Integer oldValue;
		private final Integer newValue;
		
		private EditModeUpdate(final DataSet dataSet, final Location loc, final Integer oldValue, final Integer newValue) {
			
			this.dataSet = dataSet;
			this.loc = loc;
			this.oldValue = oldValue;
			this.newValue = newValue;
			
		}
		public DataSet getDataSet() {
			return dataSet;
		}
		public Location getLoc() {
			return loc;
		}
		public Integer getOldValue() {
			return oldValue;
		}
		public Integer getNewValue() {
			return newValue;
		}
		
	}
	
	/**
	 * During a load the toggle is queued for actuateSettings. Otherwise it reaches the table only
	 * if its data set's location set is the shown active one, compared by identity. Toggles before
	 * the first load are ignored.
	 */
	public void editModeToggled(final DataSet dataSet, final Location loc, final Integer oldValue, final Integer newValue) {
		
		if (currentPendingSettings != null) {
			
			pendingEditModeUpdates.add(new EditModeUpdate(dataSet, loc, oldValue, newValue));
			
		} else if (lastActuatedSettings != null) {
			
			final LocationSet ls = lastActuatedSettings.getActiveLocationSet();
			if (ls != null) {
				if (dataSet.getLocationSet()==ls) {
					table.editModeToggled(dataSet, loc, oldValue, newValue);
				}
			}
			
		}
		
	}
	
}
