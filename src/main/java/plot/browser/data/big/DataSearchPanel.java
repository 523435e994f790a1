/*
 * Lets the user pick a project, then a location set or a non-boolean data set within it, a sort
 * direction and a page, and turns those choices into DataBrowserSearchSettings for a
 * SelectionListener. The constructor groups the sets by project, with a null project mapped to the
 * global placeholder, fills the conditional combos, and then applies initial settings and builds
 * the layout. Every control change leads to getCurrentState. That method first refreshes which
 * controls are enabled, then asks the database for the item count and derives a 1-based inclusive
 * page range from a jump request, the last computed state, or the first page. statesAreAdjusting
 * stops re-entrant calls while combos cascade. isTriggerUpdateOnSelection decides whether a
 * computed state is actually sent to the listener.
 */
package plot.browser.data.big;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import plot.PlotWindow;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class DataSearchPanel extends JPanel  {

	// For big data only.
	public static int PAGE_SIZE = 100;

	private final GenericComboBox<ProjectAnno> projCombo;
	/**
	 * Placeholder project for sets whose own project is null, so they can be grouped and selected
	 * like any other project; getCurrentState maps it back to null before building settings.
	 */
	private final ProjectAnno projForGlobalDataSet;
	/**
	 * Shows only the location sets mapped to the project chosen in projCombo, using the proj2ls
	 * map built in the constructor.
	 */
	private final GenericConditionalComboBox<LocationSet,ProjectAnno> ls2projCombo;
	private final GenericConditionalComboBox<DataSet,ProjectAnno> ds2projCombo;

	private final JRadioButton searchByLocSetbutton;
	private final JRadioButton searchByDataSetbutton;

	private final JButton jumpToValueButton;
	private final JToolTippedSpinner jumpToValueSpinner;
	private final JButton jumpToItemButton;
	private final JToolTippedSpinner jumpToItemSpinner;

	private final PagingPanel pagingPanel;

	/**
	 * Holds exactly the two icons dnIcon and upIcon; the sort direction is read by comparing the
	 * selected icon by reference with upIcon.
	 */
	private final GenericComboBox<Icon> displayOrderCombo;
	private final Icon upIcon;
	private final Icon dnIcon;

	/**
	 * Last settings computed by getCurrentState, whether or not they were broadcast; a later call
	 * with the same sets, direction and mode reuses its page range.
	 */
	private DataBrowserSearchSettings lastBroadcastState=null;
	
	private SelectionListener<DataBrowserSearchSettings> listener;

	/**
	 * False during construction and while external settings are applied; broadcastState does
	 * nothing while it is false, so combo changes made in code don't reach the listener.
	 */
	private boolean isTriggerUpdateOnSelection = false;
	/**
	 * Re-entrancy guard: while true, getCurrentState returns null, updateItemStates returns at
	 * once and the selection listeners skip their refresh.
	 */
	private boolean statesAreAdjusting=false;

	public DataSearchPanel(
			SequenceSet seqSet, 
			DataBrowserSearchSettings optionalSettings,
			SelectionListener<DataBrowserSearchSettings> listener) {

		this.listener=listener;
		// Settings that belong to a different sequence set are dropped, so the panel starts from
		// its defaults instead.
		if (optionalSettings!=null && optionalSettings.getSequenceSet()!=seqSet) optionalSettings=null;

		List<DataSet> dataSets = AnnoIndex.getInstance().dataSet_GET_ALL_FOR_SEQUENCESET_ORDERED(seqSet);
		Iterator<DataSet> iter = dataSets.iterator();
		while (iter.hasNext()) {
			DataSet ds=iter.next();
			// Data sets whose values are boolean are removed and are never offered for browsing.
			if (ds.getDataType().getValueType()==ValueType.Boolean) iter.remove();
		}
		List<LocationSet> locSets = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(seqSet);

		projForGlobalDataSet = ProjectAnno.getGlobal(seqSet);

		Map<ProjectAnno,Set<DataSet>> proj2ds = new HashMap<>();
		for (DataSet ds : dataSets) {
			ProjectAnno proj = ds.getProjectAnno();
			// A set without a project is filed under the global placeholder, so that placeholder
			// becomes a key like any real project.
			if (proj==null) proj = projForGlobalDataSet;
			if (!proj2ds.containsKey(proj)) proj2ds.put(proj, new HashSet<DataSet>());
			proj2ds.get(proj).add(ds);
		}

		Map<ProjectAnno,Set<LocationSet>> proj2ls = new HashMap<>();
		for (LocationSet ls : locSets) {
			ProjectAnno proj = ls.getProjectAnno();
			if (proj==null) proj = projForGlobalDataSet;
			if (!proj2ls.containsKey(proj)) proj2ls.put(proj, new HashSet<LocationSet>());
			proj2ls.get(proj).add(ls);
		}

		Set<ProjectAnno> allProjectsInEither = new HashSet<>(proj2ls.keySet());
		allProjectsInEither.addAll(proj2ds.keySet());
		// Gives every project found in either map an entry in both maps, possibly an empty set, so
		// both maps end up with the same keys as the project combo.
		for (ProjectAnno proj : allProjectsInEither) {
			if (!proj2ls.containsKey(proj)) proj2ls.put(proj, new HashSet<LocationSet>());
			if (!proj2ds.containsKey(proj)) proj2ds.put(proj, new HashSet<DataSet>());
		}

		// Data sets are sorted by name here, after grouping; location sets keep the order they
		// came in from the index.
		Collections.sort(dataSets,new Comparator<DataSet>() {
			@Override
			public int compare(DataSet ds1, DataSet ds2) {
				return ds1.getName().compareTo(ds2.getName());
			}				
		});


		// Projects use ProjectAnno's natural ordering.
		List<ProjectAnno> sortedProjects = new ArrayList<>(allProjectsInEither);
		Collections.sort(sortedProjects);

		List<Icon> orderIcons = new ArrayList<>();
		this.dnIcon = GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_DN,20,18);
		this.upIcon = GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_UP,20,18);
		// Descending is added first, ahead of ascending.
		orderIcons.add(dnIcon);
		orderIcons.add(upIcon);

		projCombo = new GenericComboBox<ProjectAnno>(sortedProjects, false);
		ds2projCombo = new GenericConditionalComboBox<DataSet,ProjectAnno>(dataSets, proj2ds, false);
		ls2projCombo = new GenericConditionalComboBox<LocationSet,ProjectAnno>(locSets, proj2ls, false);
		displayOrderCombo = new GenericComboBox<Icon>(orderIcons,false);

		searchByLocSetbutton = new JRadioButton();
		searchByLocSetbutton.setActionCommand("LS");
		searchByDataSetbutton = new JRadioButton();
		searchByDataSetbutton.setActionCommand("DS");
		ButtonGroup group = new ButtonGroup();
		group.add(searchByLocSetbutton);
		group.add(searchByDataSetbutton);

		// The value to jump to starts at 0, ranges over plus or minus 10,000,000 and steps by
		// 0.001.
		jumpToValueSpinner = new JToolTippedSpinner(new SpinnerNumberModel(0d, -10000000, 10000000, 0.001));
		jumpToValueButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_GO,18,18));

		// A 1..1 placeholder, disabled until updateItemStates sizes it to the browsed set's
		// count.
		jumpToItemSpinner = new JToolTippedSpinner(new SpinnerNumberModel(1, 1, 1, 1));
		jumpToItemButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_GO,18,18));
		jumpToItemSpinner.setEnabled(false);
		jumpToItemButton.setEnabled(false);

		// The paging panel gets this panel, so its buttons can call back into getCurrentState with
		// the page flags.
		pagingPanel = new PagingPanel(this);

		// Listeners are installed before initSettings, so the selections made there run
		// getCurrentState; broadcasting is still off, so nothing reaches the listener yet.
		initListeners();
		initSettings(optionalSettings);
		initLayout();

		isTriggerUpdateOnSelection=true;
		// Overwrites whatever the init-time calls stored, so the page range carried by the
		// supplied settings is the one reused by the next call.
		lastBroadcastState = optionalSettings;
		// Computes the state without broadcasting, which also syncs control enabling and the
		// paging buttons.
		getCurrentState(false);
	}
	

	/**
	 * Turns broadcasting on and sends the current state at once.
	 */
	protected void activatePanel() {
		this.isTriggerUpdateOnSelection=true;
		getCurrentState(true);
	}

	private void initListeners() {

		projCombo.addListener(new SelectionListener<ProjectAnno>() {
			@Override
			public void newSelection(ProjectAnno proj) {
				// The flag stays true while both dependent combos are refilled for the new
				// project, so their own callbacks don't build a state from a half-updated pair;
				// one state is computed after both are done.
				statesAreAdjusting = true;
				ls2projCombo.newSelection(proj);
				statesAreAdjusting = true;
				ds2projCombo.newSelection(proj);
				statesAreAdjusting = false;
				if (!statesAreAdjusting) getCurrentState(true);
			}
		});

		ls2projCombo.addListener(new SelectionListener<LocationSet>() {
			@Override
			public void newSelection(LocationSet object) {
				if (!statesAreAdjusting) getCurrentState(true);
			}
		});
		
		ds2projCombo.addListener(new SelectionListener<DataSet>() {
			@Override
			public void newSelection(DataSet object) {
				if (!statesAreAdjusting) getCurrentState(true);
			}
		});
		
		displayOrderCombo.addListener(new SelectionListener<Icon>() {
			@Override
			public void newSelection(Icon object) {
				if (!statesAreAdjusting) getCurrentState(true);
			}
		});		

		searchByLocSetbutton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!statesAreAdjusting) getCurrentState(true);
			}
		});
		
		searchByDataSetbutton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!statesAreAdjusting) getCurrentState(true);
			}
		});
		
		((JSpinner.DefaultEditor)jumpToValueSpinner.getEditor()).getTextField().addKeyListener(new KeyAdapter(){
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter in the value spinner's text field clicks GO, then focus moves back to the
				// panel.
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					jumpToValueButton.doClick();
					requestFocusInWindow();
				}
			}
		});
		
		jumpToValueButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Gets the current page range without broadcasting; it is null when the selection
				// is incomplete, mismatched or neither mode is usable.
				DataBrowserSearchSettings settings = getCurrentState(false);
				if (settings == null) {
					JOptionPane.showMessageDialog(DataSearchPanel.this, "Not available at this time.", "", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				
				Object obj = jumpToValueSpinner.getValue();
				if (obj==null || !(obj instanceof Number)) {
					JOptionPane.showMessageDialog(DataSearchPanel.this, "Invalid entry!", "", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				Number value = (Number)obj;
				// The requested value rides on the freshly computed settings; broadcastState still
				// applies the isTriggerUpdateOnSelection gate.
				settings.setSearchValueRequest(value);
				broadcastState(settings);				
			}
		});
		
		jumpToItemButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The spinner's value is passed as the item number; getCurrentState checks its
				// range and builds the page around it.
				if (!statesAreAdjusting) getCurrentState(true,(Integer)jumpToItemSpinner.getValue());
			}
		});
	}

	/**
	 * Applies outside settings only when this panel currently shows a valid data-set view and the
	 * settings differ from it; otherwise nothing changes.
	 */
	protected void updateSettingsIfDifferentAndNotLocationSetBased(DataBrowserSearchSettings settings) {

		DataBrowserSearchSettings current = getCurrentState(false);
		
		// current null happens if you don't actually choose a valid dataset.  Wait for the user to do so.
		if (current==null || !current.isViewDataSelected()) return;
		if (current.sameAs(settings)) return;

		// Broadcasting is off while initSettings moves the combos, then lastBroadcastState is set
		// so its page range is reused, then activatePanel broadcasts the result once.
		isTriggerUpdateOnSelection=false;
		initSettings(settings);
		lastBroadcastState = settings;
		activatePanel();
	}

	/** The combo boxes have been pre-populated via the constructor.  Now initialise all of the settings.
	 */
	private void initSettings(DataBrowserSearchSettings optionalInitialSettings) {

		if (optionalInitialSettings!=null) {

			ProjectAnno proj = optionalInitialSettings.getProjectOrNullForGlobal();
			if (proj==null) proj=projForGlobalDataSet;
			LocationSet ls = optionalInitialSettings.getLocationSet();
			DataSet ds = optionalInitialSettings.getOptionalDataSet();
			boolean ascending = optionalInitialSettings.isSortAscending();
			// The data-set view is restored only if a data set is actually given.
			boolean isViewData = (optionalInitialSettings.isViewDataSelected() && ds!=null);

			// this call will update all of the combos' state automatically, including ls2projCombo and ds2projCombo
			if (ls==null && ds==null) {
				projCombo.setFirstObjectAsSelected(); // necessary if nothing currently exists to force update, as setting 'false' will not trigger a new broadcast.
			} else {
				projCombo.setObjectAsSelected(proj);
			}

			if (ls!=null) ls2projCombo.setObjectAsSelected(ls);
			else ls2projCombo.setFirstObjectAsSelected();

			if (ds!=null) ds2projCombo.setObjectAsSelected(ds);
			else ds2projCombo.setFirstObjectAsSelected();

			// Falls back to location-set mode when the chosen project has no data sets to show.
			if (isViewData && !ds2projCombo.isCurrentlyEmpty()) searchByDataSetbutton.setSelected(true);
			else searchByLocSetbutton.setSelected(true);

			// upIcon means ascending and dnIcon means descending.
			if (ascending) displayOrderCombo.setObjectAsSelected(upIcon);
			else displayOrderCombo.setObjectAsSelected(dnIcon);
		}
		else {
			
			// These methods can be used even if there is nothing to show, because the locations spinner is not editable and will not send messages.
			projCombo.setFirstObjectAsSelected();
			ls2projCombo.setFirstObjectAsSelected();
			ds2projCombo.setFirstObjectAsSelected();
			displayOrderCombo.setObjectAsSelected(dnIcon);
			
			if (!ds2projCombo.isCurrentlyEmpty()) searchByDataSetbutton.setSelected(true);
			else searchByLocSetbutton.setSelected(true);
		}
		
		// Paging stays disabled until getCurrentState computes a real range.
		pagingPanel.updateEnabled(false, false);
	}
	
	
	protected PagingPanel getPagingPanel() {
		return pagingPanel;
	}
	
	
	/** Getting the state of the search control panel.
	 * IMPORTANT! There is a complex interaction of calls to this method when changes are issued, and it is easy to accidentally generate loops.
	 * Get the criteria and decide which location range is shown.
	 * Will broadcast if you ask for that.
	 * 
	 * For big-data only.
	 */
	protected DataBrowserSearchSettings getCurrentState(boolean broadcast) {
		// The overloads differ only in which paging flags or item jump they pass to the full
		// method.
		return getCurrentState(broadcast, false,false, false, false, null);
	}
	
	protected DataBrowserSearchSettings getCurrentState(boolean broadcast, Integer itemJump) {
		return getCurrentState(broadcast, false,false, false, false, itemJump);
	}

	protected DataBrowserSearchSettings getCurrentState(
			boolean broadcast, 
			boolean pageLeftIfAllowed, 
			boolean pageRightIfAllowed,
			boolean pageToEndIfAllowed,
			boolean pageToStartIfAllowed) {
		return getCurrentState(broadcast, pageLeftIfAllowed, pageRightIfAllowed, pageToEndIfAllowed, pageToStartIfAllowed, null);
	}

	/**
	 * Builds the settings for the current selection, or null when it can't. Only one of the paging
	 * flags normally takes effect: right and to-end need items past the page, and left and
	 * to-start need a page start above 1.
	 */
	private DataBrowserSearchSettings getCurrentState(
			boolean broadcast, 
			boolean pageLeftIfAllowed, 
			boolean pageRightIfAllowed,
			boolean pageToEndIfAllowed,
			boolean pageToStartIfAllowed,
			Integer optionalItemJump) {

		// Returns null while a cascade is in progress; this is what stops listener loops.
		if (statesAreAdjusting) return null;

		// Must run first, because the mode booleans below depend on the buttons' enabled state
		// that it sets.
		updateItemStates();
		
		boolean lsBased = searchByLocSetbutton.isEnabled() && searchByLocSetbutton.isSelected();
		boolean dsBased = searchByDataSetbutton.isEnabled() && searchByDataSetbutton.isSelected();

		LocationSet ls= ls2projCombo.getCurrentSelectedObject();
		DataSet ds= ds2projCombo.getCurrentSelectedObject();
		ProjectAnno proj= projCombo.getCurrentSelectedObject();
		// The placeholder becomes null here, so it matches the null project stored on global sets
		// in the checks below.
		if (proj==projForGlobalDataSet) proj=null;

		// This arises when the combo boxes are still being adjusted, or no location or data source exists
		if (dsBased && ds==null || lsBased && ls==null) return null;
		
		// A selected set from a different project means the combos are still out of step, so no
		// state is produced.
		if (ds!=null && ds.getProjectAnno()!=proj) return null;
		if (ls!=null && ls.getProjectAnno()!=proj) return null;
		
		// Neither mode is both enabled and selected, for example when both combos are empty.
		if (!lsBased && !dsBased) {
			pagingPanel.updateEnabled(false,false);
			return null;
		}

		int maxNumber;
		
		if (lsBased) {
			try {
				maxNumber = (int)DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls);
			} catch (SQLException e) {e.printStackTrace();return null;}
		} else {
			// Counts are cast to int. A SQLException while counting location-set items yields
			// null; the data-set count call is not wrapped.
			maxNumber = (int)DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(ds);
		}
		
		boolean ascending = displayOrderCombo.getCurrentSelectedObject()==upIcon;
		int start;
		int end;
		Integer current;

		if (optionalItemJump!=null) {
			if (optionalItemJump>maxNumber || optionalItemJump<1)  {
				String msg = "Enter a value between 1 and "+NumberFormat.getInstance().format(maxNumber);
				JOptionPane.showMessageDialog(this, msg, "Invalid Number", JOptionPane.INFORMATION_MESSAGE);
				return null;
			}
			// Aligns the jump to its page: with 100 per page, item 250 gives 250-(249%100)=201, so
			// the page is 201..300 and current is 250; item 100 gives 100-99=1.
			start = optionalItemJump-((optionalItemJump-1)%PAGE_SIZE);
			end = start+PAGE_SIZE-1;
			current = optionalItemJump;
		}
		// Check for previous page size and page start values.
		// Note that the page size may not be uniform if the max number changes
		else if (lastBroadcastState !=null && lastBroadcastState.sameAs(ls, ds, ascending, dsBased)) {			
			// Same sets, direction and mode as last time, so the previous page range is kept.
			start = lastBroadcastState.getPageStart();
			end = lastBroadcastState.getPageEnd();
			current = null;
			
			// The current item is only kept when no paging was requested.
			if (!pageLeftIfAllowed && !pageRightIfAllowed && !pageToStartIfAllowed && !pageToEndIfAllowed) current = lastBroadcastState.getOptionalCurrentPageItemNumber();
		}
		else {
			// initial call: 1 to PAGE_SIZE
			start=1;
			end=start+PAGE_SIZE-1;
			current = null;
		}
		// Shrinks the page to the item count: a stored 201..300 with 250 items becomes 201..250.
		end = Math.min(maxNumber, end); // handle case where size has to be crunched down

		// Keeps start within end when the count fell below it: a stored 201..300 with 150 items
		// gives 150..150, and with 0 items both become 0.
		start = Math.min(start, end);
		
		if (end<maxNumber) {
			if (pageRightIfAllowed) {
				start=end+1;
				end = Math.min(start+PAGE_SIZE-1, maxNumber);
			}
			// Last page start: with 250 items and 100 per page, 250-(249%100)=201, so the page is
			// 201..250.
			if (pageToEndIfAllowed) {
				start = maxNumber-(maxNumber-1)%PAGE_SIZE;
				end=maxNumber;
			}
		}
		// Paging left moves back one page size but never below 1: a start of 101 gives 1..100.
		if (start>1) {
			if (pageLeftIfAllowed) {
				start=Math.max(1, start-PAGE_SIZE);
				end=start+PAGE_SIZE-1;
			}
			if (pageToStartIfAllowed) {
				start=1;
				end=Math.min(maxNumber,start+PAGE_SIZE-1);
			}
		}

	
		// update paging possibility
		pagingPanel.updateEnabled(start>1, end<maxNumber);

		// Back is offered when start is above 1, and forward when end is below the item count.
		DataBrowserSearchSettings settings = 
				new DataBrowserSearchSettings(
						DataBrowserView.BigDataBrowser, 
						proj, 
						ls, 
						ds, 
						ascending, 
						dsBased, 
						start, 
						end,
						current);

		// Stored even when not broadcasting, so the next call pages from this range.
		lastBroadcastState = settings;

		if (broadcast) broadcastState(settings);
		return settings;
	}
	
	
	/**
	 * Marks the paging panel as loading before handing the settings to the listener.
	 */
	private void broadcastState(DataBrowserSearchSettings settings) {
		// this flag is to control broadcast, which would otherwise be messed up by the reordering of the combo boxes and automatic implicit message calls where the selection
		// remains the same.
		if (!isTriggerUpdateOnSelection) return;
		pagingPanel.setLoading();
		listener.newSelection(settings);		
	}


	/**
	 * Stacks vertically the project row, the location-set row, the data-set row, a row with sort
	 * and both jump controls, and the paging panel.
	 */
	private void initLayout() {

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));


		JPanel projPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		projPanel.add(getLabelPanel("Select Project", Color.BLACK));
		projPanel.add(projCombo.getJComboBox(), BorderLayout.CENTER);
		projPanel.setBorder(new CompoundBorder(new LineBorder(PlotWindow.containerColor, 2), new BevelBorder(BevelBorder.RAISED)));
		this.add(projPanel);
		projPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>The <b>Project</b> selected in this pull-down menu determines which <b>Location Set</b>s and <b>Data Set</b>s are displayed in the pull-down menus below.",
				100,"<br>"));
		
		JPanel lsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		lsPanel.add(getLabelPanel("Browse Location Set", new Color(75,0,0)));
		JPanel lsInner = new JPanel(new BorderLayout());
		lsInner.add(searchByLocSetbutton, BorderLayout.WEST);
		lsInner.add(GuiUtilityMethods.getComboPanel(ls2projCombo.getJComboBox()),BorderLayout.CENTER);
		lsPanel.add(lsInner);
		lsPanel.setBorder(new CompoundBorder(new LineBorder(PlotWindow.containerColor, 2), new BevelBorder(BevelBorder.RAISED)));
		this.add(lsPanel);
		lsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If the radio button to the left of the pull-down menu is selected, the table below will display the "
				+ "contents of the <b>Location Set</b> selected in this pull-down menu.",
				100,"<br>"));

		JPanel dsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		dsPanel.add(getLabelPanel("Browse Data Set"));
		JPanel dsInner = new JPanel(new BorderLayout());
		dsInner.add(searchByDataSetbutton, BorderLayout.WEST);
		dsInner.add(GuiUtilityMethods.getComboPanel(ds2projCombo.getJComboBox()),BorderLayout.CENTER);
		dsPanel.add(dsInner);
		dsPanel.setBorder(new CompoundBorder(new LineBorder(PlotWindow.containerColor, 2), new BevelBorder(BevelBorder.RAISED)));
		this.add(dsPanel);
		dsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If the radio button to the left of the pull-down menu is selected, the table below will display the "
				+ "contents of the <b>Data Set</b> selected in this pull-down menu.",
				100,"<br>"));

		
		JPanel jumpToValPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		jumpToValPanel.add(getLabelPanel("Jump to Value"));
		JPanel innerJVP = new JPanel(new BorderLayout());
		innerJVP.add(jumpToValueSpinner,BorderLayout.CENTER);
		innerJVP.add(jumpToValueButton,BorderLayout.EAST);
		jumpToValPanel.add(innerJVP);
		jumpToValPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		jumpToValPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If you are currently browsing a <b>Data Set</b>, you may enter a value and press the "
				+ "'GO' button to jump to the page containing that value.  If the value is not found, you are taken to "
				+ "the closest match.",
				100,"<br>"));


		JPanel jumpToItemPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		jumpToItemPanel.add(getLabelPanel("Jump to Item", Color.BLACK));
		JPanel innerJIP = new JPanel(new BorderLayout());
		innerJIP.add(jumpToItemSpinner,BorderLayout.CENTER);
		innerJIP.add(jumpToItemButton,BorderLayout.EAST);
		jumpToItemPanel.add(innerJIP);
		jumpToItemPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		jumpToItemPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Enter a number and press the "
				+ "'GO' button to jump to the page containing that item number.",
				100,"<br>"));
		
		// for a nicer layout
		JPanel jumpToGrid = new JPanel(new GridLayout(1,2));
		jumpToGrid.add(jumpToValPanel);
		jumpToGrid.add(jumpToItemPanel);
		
		// sortPanel
		JPanel sortPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		sortPanel.add(getLabelPanel("Sort",new Color(0,75,0)));
		JPanel innerSort = new JPanel(new BorderLayout());
		// Fixes the sort combo's preferred size, so the two arrow icons keep a small box at the
		// west edge.
		displayOrderCombo.getJComboBox().setPreferredSize(new Dimension(50,25));
		innerSort.add(displayOrderCombo.getJComboBox(), BorderLayout.CENTER);
		sortPanel.add(innerSort);
		sortPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		sortPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Choose the sort direction (down arrow = descending, up arrow = ascending).  For "
				+ "<b>Data Set</b>s the sort is relative to value, and for <b>Location Set</b>s the sort is relative to the <b>Location</b> position.",
				100,"<br>"));
		
		JPanel jumpAndSortPanel = new JPanel(new BorderLayout());
		jumpAndSortPanel.add(sortPanel,BorderLayout.WEST);
		jumpAndSortPanel.add(jumpToGrid,BorderLayout.CENTER);
		this.add(jumpAndSortPanel);

		
		JPanel pagePanel = new JPanel(new BorderLayout());
		pagePanel.add(pagingPanel,BorderLayout.CENTER);
		pagePanel.setBorder(new CompoundBorder(new LineBorder(PlotWindow.containerColor, 2), new BevelBorder(BevelBorder.RAISED)));
		this.add(pagePanel);		
	}

	/** Due to the complex way that combo boxes interact there are times when disabling or enabling 
	 * is required after a selection or other events.  This method is called whenever anything could
	 * change. 
	 */
	private void updateItemStates() {

		if (statesAreAdjusting) return;
		// Set while components are toggled below, so any listener triggered by these changes does
		// nothing; it is cleared at the end.
		statesAreAdjusting = true;
		
		projCombo.getJComboBox().setEnabled(!projCombo.isEmpty());
		
		searchByLocSetbutton.setEnabled(!ls2projCombo.isCurrentlyEmpty());
		searchByDataSetbutton.setEnabled(!ds2projCombo.isCurrentlyEmpty());
		
		// If the selected mode has nothing to show, selection switches to the other mode when that
		// one has entries; if both are empty the button stays selected but disabled, so
		// getCurrentState sees no mode.
		if (!searchByLocSetbutton.isEnabled() && searchByLocSetbutton.isSelected()) {
			if (searchByDataSetbutton.isEnabled()) searchByDataSetbutton.setSelected(true);
		}
		else if (!searchByDataSetbutton.isEnabled() && searchByDataSetbutton.isSelected()) {
			if (searchByLocSetbutton.isEnabled()) searchByLocSetbutton.setSelected(true);
		}
		
		// A set combo is usable only when it has entries and its radio button is selected.
		ls2projCombo.getJComboBox().setEnabled(!ls2projCombo.isCurrentlyEmpty() && searchByLocSetbutton.isSelected());
		ds2projCombo.getJComboBox().setEnabled(!ds2projCombo.isCurrentlyEmpty() && searchByDataSetbutton.isSelected());
	
		// Jumping to a value is allowed only in data-set mode.
		jumpToValueSpinner.setEnabled(ds2projCombo.getJComboBox().isEnabled());
		jumpToValueButton.setEnabled(ds2projCombo.getJComboBox().isEnabled());
		
		
		// This is the most complicated
		if (!ds2projCombo.getJComboBox().isEnabled() && !ls2projCombo.getJComboBox().isEnabled()) {
			// The item jump is switched off when neither combo is usable; only
			// setItemSpinnerEnabling switches it back on.
			jumpToItemSpinner.setEnabled(false);
			jumpToItemButton.setEnabled(false);
		}
		if (jumpToItemSpinner.isEnabled()) {
			boolean lsMode = searchByLocSetbutton.isEnabled() && searchByLocSetbutton.isSelected();
			LocationSet ls = ls2projCombo.getCurrentSelectedObject();
			DataSet ds = ds2projCombo.getCurrentSelectedObject();
			// This counteracts strange messages in the combo box that occur during handling. They are required to keep the locations enabled correctly.
			if (lsMode ? ls!=null : ds!=null) {
				// Counts are fetched only when the active mode has a selection.
				SpinnerNumberModel model = (SpinnerNumberModel)jumpToItemSpinner.getModel();
				// Starts from the current maximum, so a failed location-set count leaves the model
				// unchanged.
				int max = (Integer)model.getMaximum();
				if (lsMode) {
					try {
						max = (int)DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls);
					} catch (SQLException e) {e.printStackTrace();}
				} else {
					max = (int)DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(ds);
				}

				// The model is rebuilt only when the item count changes and is at least 1. The current value is kept
				// if it still fits, otherwise it resets to 1.
				if (max>0 && max!=(Integer)model.getMaximum()) {
					// Example: with value 250 and a new count of 120 the spinner resets to 1; with
					// value 80 it stays at 80.
					Object current=jumpToItemSpinner.getValue();
					int start = 1;
					if (current!=null) if ((Integer)current<=max) start=(Integer)current;
					// In Swing, setModel replaces a default spinner editor, so the Enter key
					// listener must be attached again to the new text field.
					jumpToItemSpinner.setModel(new SpinnerNumberModel(start,1,max,1));
					((JSpinner.DefaultEditor)jumpToItemSpinner.getEditor()).getTextField().addKeyListener(new KeyAdapter(){
						@Override
						public void keyReleased(KeyEvent e) {
							if(e.getKeyCode() == KeyEvent.VK_ENTER) {
								jumpToItemButton.doClick();
								requestFocusInWindow();
							}
						}
					});
				}
			}
		}
		// Sorting is possible whenever either set combo is usable.
		displayOrderCombo.getJComboBox().setEnabled(ls2projCombo.getJComboBox().isEnabled() || ds2projCombo.getJComboBox().isEnabled());
		
		statesAreAdjusting=false;
	}
	
	/**
	 * Does nothing if the state is unchanged; otherwise it refreshes the controls so the item
	 * spinner's maximum matches the current set.
	 */
	public void setItemSpinnerEnabling(boolean enable) {
		if (jumpToItemSpinner.isEnabled()==enable) return;
		jumpToItemSpinner.setEnabled(enable);
		jumpToItemButton.setEnabled(enable);
		updateItemStates();
	}

	
	private JPanel getLabelPanel(String text, Color color) {
		JPanel lblPanel1 = new JPanel(new BorderLayout());		
		lblPanel1.add(GuiUtilityMethods.getHeaderLabel(text, color),BorderLayout.CENTER);
		return lblPanel1;
	}
	private JPanel getLabelPanel(String text) {
		JPanel lblPanel1 = new JPanel(new BorderLayout());		
		lblPanel1.add(GuiUtilityMethods.getHeaderLabel(text),BorderLayout.CENTER);
		return lblPanel1;
	}
	/**
	 * Records settings computed elsewhere and sets the paging buttons from their range and item
	 * count, without broadcasting.
	 */
	protected void setLastBroadcastState(DataBrowserSearchSettings lastBroadcastState) {
		this.lastBroadcastState = lastBroadcastState;
		pagingPanel.updateEnabled(lastBroadcastState.getPageStart()>1, lastBroadcastState.getPageEnd()<lastBroadcastState.getMaxNumber());
	}
}
