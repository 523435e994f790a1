/*
 * Shows a Swing panel where the user picks a project, a data set in that project and a sort order,
 * then steps through that data set's series and sends the chosen Location to registered selection
 * listeners. The constructor drops Boolean-valued data sets and groups the rest by project. It
 * then wires the project combo to filter the data-set combo. initSettings applies the first
 * selections later on the Swing event queue and registers the listeners that reload the data
 * combo. The GO button and the ALT+Left/Right keys both end in notifyListeners, and
 * getCurrentDataBrowserSettings reports state so a later browser can be restored.
 */
package plot.browser.data.small;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.Sort;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import gui.interfaces.DataBrowserListener;
import gui.interfaces.DataSetUpdatedListener;
import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import plot.browser.data.big.DataBrowserSearchSettings;
import plot.browser.data.big.DataBrowserView;
import plot.browser.data.big.DataSearchPanel;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Also receives data-set update events, which it passes straight to the data combo.
 */
public class DataBrowser extends JPanel implements DataSetUpdatedListener
{
	/**
	 * These two icons are both the items in the order combo and the markers for sort direction:
	 * the code compares them by reference (==), so these exact instances must be used wherever the
	 * order is set or read.
	 */
	private final Icon upIcon;
	private final Icon dnIcon;
	
	/**
	 * Last Location reported by the data combo or by a keyboard step; GO sends it only when it is
	 * non-null.
	 */
	Location currentSelection = null;
	/**
	 * A HashSet, so adding the same listener twice has no effect and the order of notification is
	 * not defined.
	 */
	private final Set<SelectionListener<Location>> listeners = new HashSet<SelectionListener<Location>>();
	private final GenericComboBox<ProjectAnno> projCombo;
	private final GenericConditionalComboBox<DataSet, ProjectAnno> dsConditionalCombo;
	private final GenericComboBox<Icon> displayOrderCombo;
	private final DataSeriesComboRefined dataCombo;
	private final JButton goButton;
	/**
	 * Project under which data sets with a null project are grouped, so they appear as one entry
	 * in the project combo.
	 */
	private final ProjectAnno projForGlobalDataSet;
	List<DataBrowserListener> dbListeners = new ArrayList<DataBrowserListener>();
	
	private final DataBrowserSearchSettings initialSettings;
	/**
	 * Becomes true once GO sends a location or, after setup, the order or data-set choice changes.
	 */
	private boolean hasBeenUsed = false;
	
	JPanel projPanel;
	JPanel dsPanel;
	JPanel sortPanel;
	JPanel dataPanel;
	
	/**
	 * Note: a DataSet will always be provided after initialization
	 */
	public DataBrowser(final DataBrowserSearchSettings optionalSettings, final SequenceSet seqSet)
	{
		// Boolean-valued data sets are removed and cannot be browsed; the Iterator's remove avoids
		// a ConcurrentModificationException during the loop.
		List<DataSet> dataSets = AnnoIndex.getInstance().dataSet_GET_ALL_FOR_SEQUENCESET_ORDERED(seqSet);
		Iterator<DataSet> iter = dataSets.iterator();
		while (iter.hasNext())
		{
			DataSet ds = iter.next();
			if (ds.getDataType().getValueType() == ValueType.Boolean)
			{
				iter.remove();
			}
		}
		
		projForGlobalDataSet = ProjectAnno.getGlobal(seqSet);
		
		// Group them by project
		Map<ProjectAnno, Set<DataSet>> proj2dataset = new HashMap<ProjectAnno, Set<DataSet>>();
		for (DataSet ds : dataSets)
		{
			ProjectAnno proj = ds.getProjectAnno();
			if (proj == null)
			{
				// dataSet is in the "global" project
				proj = projForGlobalDataSet;
			}
			
			if (!proj2dataset.containsKey(proj))
			{
				proj2dataset.put(proj, new HashSet<DataSet>());
			}
			
			proj2dataset.get(proj).add(ds);
		}
		
		// Sorted by name after grouping, so the conditional combo and the data combo both list
		// data sets alphabetically; a null name would throw here.
		Collections.sort(dataSets, new Comparator<DataSet>()
		{
			@Override
			public int compare(DataSet ds1, DataSet ds2)
			{
				return ds1.getName().compareTo(ds2.getName());
			}
		});
		
		List<ProjectAnno> sortedProjects = new ArrayList<ProjectAnno>(proj2dataset.keySet());
		// Relies on ProjectAnno's natural ordering.
		Collections.sort(sortedProjects);
		
		List<Icon> orderIcons = new ArrayList<Icon>();
		dnIcon = GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_DN, 20, 18);
		upIcon = GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_UP, 20, 18);
		orderIcons.add(dnIcon);
		orderIcons.add(upIcon);
		
		// initialize objects
		projCombo = new GenericComboBox<ProjectAnno>(sortedProjects);
		// Gets the full list plus the project-to-data-set map and listens to the project combo, so
		// choosing a project limits the data sets offered.
		dsConditionalCombo = new GenericConditionalComboBox<DataSet, ProjectAnno>(dataSets, proj2dataset);
		projCombo.addListener(dsConditionalCombo);
		displayOrderCombo = new GenericComboBox<Icon>(orderIcons);
		dataCombo = new DataSeriesComboRefined(dataSets, GlobalSettings.getInstance().getPreferredGeneSet(seqSet));
		dataCombo.getJComboBox().setToolTipText("[ALT+Left]=Move up, [ALT+Right]=Move down");
		
		goButton = new JButton(StaticSettings.ICON_GO);
		
		// GO stays enabled only while the data combo holds a location.
		dataCombo.addListener(new SelectionListener<Location>()
		{
			@Override
			public void newSelection(Location loc)
			{
				currentSelection = loc;
				goButton.setEnabled(loc != null);
			}
		});
		
		goButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				if (currentSelection != null)
				{
					hasBeenUsed = true;
					notifyListeners(currentSelection);
				}
			}
		});
		
		initialSettings = optionalSettings;
		
		// Layout must exist before initSettings queues its selections, and those selections run
		// only after this constructor returns.
		initLayout();
		initSettings(optionalSettings);
		initKeyboardListeners();
	}
	
	@Override
	public void setFocusTraversalKeysEnabled(boolean focusable)
	{
		// The argument is ignored: traversal keys are always disabled, and the GO button is also
		// made unfocusable.
		super.setFocusTraversalKeysEnabled(false);
		goButton.setFocusTraversalKeysEnabled(false);
		goButton.setFocusable(false);
	}
	
	private void initSettings(final DataBrowserSearchSettings optionalSettings)
	{
		// All work is deferred with invokeLater, so it runs on the event dispatch thread after
		// construction. With null settings, no data set and descending order are used.
		Runnable runme = new Runnable()
		{
			@Override
			public void run()
			{
				final DataSet ds = optionalSettings == null ? null : optionalSettings.getOptionalDataSet();
								
				boolean sortAscending = optionalSettings == null ? false : optionalSettings.isSortAscending();
				
				if (ds == null)
				{
					projCombo.setFirstObjectAsSelected();
					displayOrderCombo.setObjectAsSelected(dnIcon);
				}
				else
				{
					// Global data sets are looked up under projForGlobalDataSet rather than under
					// their own project.
					if (ds.isGlobal())
					{
						projCombo.setObjectAsSelected(projForGlobalDataSet);
					}
					else
					{
						projCombo.setObjectAsSelected(ds.getProjectAnno());
					}
					
					if (sortAscending)
					{
						displayOrderCombo.setObjectAsSelected(upIcon);
					}
					else
					{
						displayOrderCombo.setObjectAsSelected(dnIcon);
					}
				}

				final SelectionListener<Location> listener;
				final int batchNum;
				final int start;
				
				// A saved page is restored only if the settings say the data view was selected and
				// name a data set; otherwise loading starts at batch 1.
				if (optionalSettings != null && optionalSettings.isViewDataSelected() && optionalSettings.getOptionalDataSet() != null)
				{
					// The currently viewed data set is same data set we want to select
					
					start = optionalSettings.getPageStart();
					
					// Converts a 1-based item start into a 1-based batch number. With page size P,
					// start 1 or P gives batch 1 and start P+1 gives batch 2; start 0 also gives
					// 1, because -1/P truncates to 0.
					batchNum = (start-1) / DataSearchPanel.PAGE_SIZE +1;
					
					final Integer startItem = optionalSettings.getOptionalCurrentPageItemNumber();
					
					// Without a saved item number, no listener is passed and the data combo
					// selects the first item of the batch.
					if (startItem != null)
					{
						// Runs once the data combo has loaded and asks it to reselect the saved
						// item, passing the data set and batch for its check.
						listener = new SelectionListener<Location>()
						{
							@Override
							public void newSelection(Location object)
							{	
								dataCombo.selectItemIfStillSameBatch(startItem, ds, batchNum);
							}
						};
					}
					else
					{
						listener = null;
					}
				}
				else
				{
					batchNum = 1;
					start = 1;
					listener = null;
				}
				
				// Any later change of order reloads the current data set from batch 1 and selects
				// the first item, sorted to match the icon.
				displayOrderCombo.addListener(new SelectionListener<Icon>()
				{	
					@Override
					public void newSelection(Icon object)
					{
						hasBeenUsed = true;
						
						DataSet ds = dsConditionalCombo.getCurrentSelectedObject();
						
						if (object == upIcon)
						{
							dataCombo.selectDataSet(ds, DataSeriesComboRefined.SelectRequest.SelectFirstInList, Sort.ascending, 1, null);
						}
						else if (object == dnIcon)
						{
							dataCombo.selectDataSet(ds, DataSeriesComboRefined.SelectRequest.SelectFirstInList, Sort.descending, 1, null);
						}
					}
				});
				
				// Run immediately
				if (ds != null)
				{
					dsConditionalCombo.setObjectAsSelected(ds);
					Sort sort = displayOrderCombo.getCurrentSelectedObject() == upIcon ? Sort.ascending : Sort.descending;
					dataCombo.selectDataSet(ds, DataSeriesComboRefined.SelectRequest.SelectFirstInList, sort, batchNum, listener);
				}
				
				// Mirrors the order listener: a new data set is loaded from batch 1 in the
				// currently chosen direction.
				dsConditionalCombo.addListener(new SelectionListener<DataSet>()
				{
					@Override
					public void newSelection(DataSet ds)
					{
						hasBeenUsed = true;
						
						Icon icon = displayOrderCombo.getCurrentSelectedObject();
						
						if (icon == upIcon)
						{
							dataCombo.selectDataSet(ds, DataSeriesComboRefined.SelectRequest.SelectFirstInList, Sort.ascending, 1, null);
						}
						else if (icon == dnIcon)
						{
							dataCombo.selectDataSet(ds, DataSeriesComboRefined.SelectRequest.SelectFirstInList, Sort.descending, 1, null);
						}
					}
				});
				
				// Done after the listener above is registered, so this first selection goes
				// through it and loads the first data set.
				if (ds == null)
				{
					dsConditionalCombo.setFirstObjectAsSelected();
				}
			}
		};
		
		SwingUtilities.invokeLater(runme);
	}
	
	private void initLayout()
	{
		// Two equal columns: the left holds the project and data-set panels side by side, and the
		// right holds the order panel on the west with the data series panel in the centre.
		this.setLayout(new GridLayout(1,2));
		
		JPanel leftGrid = new JPanel(new GridLayout(1,2));
		JPanel rightPanel = new JPanel(new BorderLayout());
		
		JPanel projPanel = getComboPanel(projCombo.getJComboBox(), "Project");
		JPanel dsPanel = getComboPanel(dsConditionalCombo.getJComboBox(), "DataSet");
		
		JPanel sortPanel = getComboPanel(displayOrderCombo.getJComboBox(), "Order");
		// Narrow fixed width because the combo shows only the two icons.
		displayOrderCombo.getJComboBox().setPreferredSize(new Dimension(50, 25));
		
		JPanel butPanel = new JPanel();
		butPanel.setLayout(new BoxLayout(butPanel, BoxLayout.LINE_AXIS));
		butPanel.add(Box.createHorizontalStrut(4));
		butPanel.add(goButton);
		goButton.setBackground(Color.YELLOW);
		rightPanel.add(butPanel, BorderLayout.EAST);
		
		butPanel.setOpaque(false);
		
		JPanel dataPanel = new JPanel();
		dataPanel.setLayout(new BorderLayout());
		dataPanel.setBorder(GuiUtilityMethods.getTitledBorder("Data Series", Color.WHITE));
		dataPanel.add(dataCombo.getJComboBox(), BorderLayout.CENTER);
		// A Swing component has one parent, so this add moves butPanel out of rightPanel, leaving
		// GO at the east edge of the data series panel.
		dataPanel.add(butPanel, BorderLayout.EAST);
		
		leftGrid.add(projPanel);
		leftGrid.add(dsPanel);
		rightPanel.add(sortPanel, BorderLayout.WEST);
		rightPanel.add(dataPanel, BorderLayout.CENTER);
		
		this.add(leftGrid);
		this.add(rightPanel);
		
		dataPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
		dataPanel.setBackground(Color.black);
		
		projCombo.getJComboBox().setOpaque(true);
		dsConditionalCombo.getJComboBox().setOpaque(true);
		displayOrderCombo.getJComboBox().setOpaque(true);

		// Changing the UI delegate, for example on a look-and-feel switch, can reset opacity, so
		// each combo sets it again on a "UI" property change.
		projCombo.getJComboBox().addPropertyChangeListener(new PropertyChangeListener()
		{
	        @Override
	        public void propertyChange(PropertyChangeEvent evt)
	        {
	            if(evt.getPropertyName().equals("UI"))
	            {
	                projCombo.getJComboBox().setOpaque(true);
	            }
	        }
		});

		dsConditionalCombo.getJComboBox().addPropertyChangeListener(new PropertyChangeListener()
		{
	        @Override
	        public void propertyChange(PropertyChangeEvent evt)
	        {
	            if(evt.getPropertyName().equals("UI"))
	            {
	            	dsConditionalCombo.getJComboBox().setOpaque(true);
	            }
	        }
		});
		
		displayOrderCombo.getJComboBox().addPropertyChangeListener(new PropertyChangeListener()
		{
	        @Override
	        public void propertyChange(PropertyChangeEvent evt)
	        {
	            if(evt.getPropertyName().equals("UI"))
	            {
	            	displayOrderCombo.getJComboBox().setOpaque(true);
	            }
	        }
		});
				
		this.setBorder(new BevelBorder(BevelBorder.RAISED));
		this.putClientProperty("substancelaf.colorizationFactor", 1.0);
		leftGrid.setBackground(Color.BLACK);
		rightPanel.setBackground(Color.BLACK);
		this.setBackground(Color.BLACK);
		
		this.setToolTipText(new StringBuilder().
				append(GuiUtilityMethods.getHtmlHeader("[ALT+&larr / ALT+&rarr] DATA BROWSER")).
				append("Select a <b>Project</b>, <b>Data Set</b>, and sort order,").
				append("then<br>browse your data and press the <i>'GO'</i> button").
				append(" to<br>center the plot around the selected <b>Location</b>.").
				toString());
	}
	
	/**
	 * Wraps a combo in a black panel with a white titled border and a maximum height of 20.
	 */
	@SuppressWarnings("rawtypes")
	private JPanel getComboPanel(JComboBox combo, String text)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(GuiUtilityMethods.getTitledBorder(text, Color.WHITE));
		panel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		panel.add(combo, BorderLayout.CENTER);
		panel.putClientProperty("substancelaf.colorizationFactor", 1.0);
		panel.setBackground(Color.black);
		
		return panel;
	}
	
	private void initKeyboardListeners()
	{
		// WHEN_IN_FOCUSED_WINDOW makes ALT+Left and ALT+Right work wherever the focus is in the
		// window, not only inside this panel.
		InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = this.getActionMap();
		
		KeyStroke prev = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, ActionEvent.ALT_MASK);
		inputMap.put(prev, "Previous Data Set");
		actionMap.put("Previous Data Set", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Once the data combo reports the new item, a non-null location is stored and GO
				// is clicked, so one keystroke both moves the selection and notifies listeners.
				SelectionListener<Location> goListener = new SelectionListener<Location>()
				{
					@Override
					public void newSelection(Location object)
					{
						if (object != null)
						{
							currentSelection = object;
							goButton.doClick();
						}
					}
				};
				
				boolean hasBefore = dataCombo.selectBefore(goListener);
				
				// A false result means there is no earlier item: an error sound plays and the
				// bottom display shows a message with a duration argument of 3000.
				if (!hasBefore)
				{
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("Already at top of list.", 3000);
				}
			}
		});
		
		KeyStroke next = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, ActionEvent.ALT_MASK);
		inputMap.put(next, "Next Data Set");
		actionMap.put("Next Data Set", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SelectionListener<Location> goListener = new SelectionListener<Location>()
				{
					@Override
					public void newSelection(Location object)
					{
						if (object != null)
						{
							currentSelection = object;
							goButton.doClick();
						}
					}
				};
				
				// Same as the previous-item action, moving forward in the list instead.
				boolean hasNext = dataCombo.selectNext(goListener);
				
				if (!hasNext)
				{
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("Already at bottom of list.", 3000);
				}
			}
		});
	}
	
	public void addDBListener(DataBrowserListener listener)
	{
		dbListeners.add(listener);
	}
	
	public void removeDBListener(DataBrowserListener listener)
	{
		dbListeners.remove(listener);
	}
	
	public void removeDBListeners()
	{
		dbListeners.clear();
	}
	
	public void addSelectionListener(SelectionListener<Location> listener)
	{
		listeners.add(listener);
	}
	
	public void removeSelectionListener(SelectionListener<Location> listener)
	{
		listeners.remove(listener);
	}
	
	public void removeSelectionListners()
	{
		listeners.clear();
	}
	
	/**
	 * Public, so callers can push a location to every listener without going through GO.
	 */
	public void notifyListeners(Location selectedLocation)
	{
		for (SelectionListener<Location> listener : listeners)
		{
			listener.newSelection(selectedLocation);
		}
	}

	@Override
	public void dataSetUpdate(DataSet dataSet)
	{
		dataCombo.updatedDataSet(dataSet);
	}
	
	public boolean isHasBeenUsed()
	{
		return hasBeenUsed;
	}
	
	/**
	 * Prefers the data combo's current settings, falls back to the initial settings when the combo
	 * has none, and returns the combo's settings when there were no initial ones.
	 */
	public DataBrowserSearchSettings getCurrentDataBrowserSettings()
	{
		DataBrowserSearchSettings newSettings = dataCombo.getCurrentDataBrowserSettings();
		
		if (initialSettings == null)
		{
			return newSettings;
		}
		else if (newSettings == null)
		{
			return initialSettings;
		}
		
		LocationSet ls1 = initialSettings.getLocationSet();
		LocationSet ls2 = newSettings.getLocationSet();
		
		// Reference comparison: this branch runs when the first location set differs from the one
		// the data combo reports now.
		if (ls1 != null && ls1 != ls2)
		{
			// A completely different LocationSet is viewed currently; make sure
			// to correct if we have clicked on something from the top data
			// ribbon (centered views, etc)
			
			if (ls1.getProjectAnno() == newSettings.getOptionalDataSet().getProjectAnno())
			{
				return new DataBrowserSearchSettings(
						DataBrowserView.TopRibbon,
						newSettings.getProjectOrNullForGlobal(),
						ls1, // <-- the ONLY change from newSettings
						newSettings.getOptionalDataSet(),
						newSettings.isSortAscending(),
						newSettings.isViewDataSelected(),
						newSettings.getPageStart(),
						newSettings.getPageEnd(),
						newSettings.getOptionalCurrentPageItemNumber());
			}
		}
		
		return newSettings;
	}
}
