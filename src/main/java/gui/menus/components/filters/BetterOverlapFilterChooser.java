/*
 * Lets a user build up to five overlap conditions against a primary location set, and runs the
 * resulting overlap filter while showing its progress. A primary set arrives through newSelection.
 * When that set's sequence set changes, the location-type and location-set combos are refilled
 * from the annotation index, and any running filter is dropped. Each add or remove builds a fresh
 * OverlapFilter from the config list, a primary set and the optional data pre-filter.
 * setAndStartFilter then cancels the old filter, rebinds the table and starts the new one. Count
 * label and ribbon update on completion only if that filter is still current.
 */
package gui.menus.components.filters;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.OverlapCondition;
import annotations.indices.AnnoIndex;

import data.filters.DataFilter;
import data.filters.OverlapFilter;
import data.filters.OverlapFilterConfig;

import gui.interfaces.ActivityListener;
import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.util.motifFinder.ProgressRibbon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.StaticSettings;

public class BetterOverlapFilterChooser extends JPanel implements SelectionListener<LocationSet>
{
	// reference to data filter, to provide this as pre-filter to overlap filter
	private DataFilter currentDataFilter = null;
	
	// overlap filter refs
	private OverlapFilter currentFilter = null;
	/**
	 * Primary set from the latest newSelection; while null, the add button and condition combo
	 * stay disabled.
	 */
	private LocationSet currentPrimaryLocationSet = null;
	/**
	 * Sequence set of the primary set; the combos are rebuilt only when this reference changes.
	 */
	private SequenceSet currentSequenceSet = null;
	
	private final GenericComboBox<LocationType> ltCombo;
	/**
	 * Offers the location sets of whichever type ltCombo selects, using the type-to-sets map built
	 * in populateCombos.
	 */
	private final GenericConditionalComboBox<LocationSet, LocationType> ls2ltCombo;
	private final GenericComboBox<OverlapCondition> ocCombo;
	private final BetterOverlapFilterTable filterTable;
	/**
	 * Shows passing versus possible counts of the current filter once it completes.
	 */
	private final JLabel currentCount;

	// ribbon based on existence of new filters
	private final ProgressRibbon ribbon = new ProgressRibbon();
	private JButton addButton;
	
	public BetterOverlapFilterChooser()
	{
		// Default permits every overlap condition.
		this(true);
	}
	
	public BetterOverlapFilterChooser(boolean allowOverlapTruncation) 
	{
		// progress ribbon
		ribbon.showPercentText(false);
		ribbon.setBackground(Color.DARK_GRAY);
		ribbon.setLabelForeground(Color.WHITE);
		
		// init combos.  These get filled later
		ltCombo = new GenericComboBox<LocationType>(new ArrayList<LocationType>());
		ls2ltCombo = new GenericConditionalComboBox<>(new ArrayList<LocationSet>(), new HashMap<LocationType, Set<LocationSet>>());
		
		// in some cases, the OC combo is just KeepIfAnyOverlap and ExcludeIfAnyOverlap, with no combines or truncation
		if (allowOverlapTruncation)
		{
			ocCombo = new GenericComboBox<>(Arrays.asList(OverlapCondition.values()), false);
		}
		else
		{
			List<OverlapCondition> overlaps = new ArrayList<>();
			overlaps.add(OverlapCondition.KeepIfAnyOverlap);
			overlaps.add(OverlapCondition.ExcludeIfAnyOverlap);
			ocCombo = new GenericComboBox<>(overlaps, false);
		}
		
		// init filter table and add button
		filterTable = new BetterOverlapFilterTable(this);
		addButton = new JButton(StaticSettings.ICON_ADD_SMALL);
		addButton.setToolTipText("Add new filter");
		
		// overall passing number
		currentCount = new JLabel();
		
		// Listeners are attached before initSettings makes its default selections, so those
		// selections reach them.
		initListeners();
		initSettings();
		initLayout();
	}

	/**
	 * Rebuilds both combos from the location sets of currentSequenceSet, grouped by location type,
	 * or empties them when there is no sequence set.
	 */
	private void populateCombos()
	{
		// clear location type and set combo contents.  Fill with new stuff when an appropriate location exists
		if (currentSequenceSet == null)
		{	
			ltCombo.reinitializeBox(new ArrayList<LocationType>());
			ls2ltCombo.reinitializeBox(new ArrayList<LocationSet>(), new HashMap<LocationType, Set<LocationSet>>());
		}

		// get locsets for lt, add to lt combo, then fill in first lt's cascades
		else
		{
			AnnoIndex ai = AnnoIndex.getInstance();
			// Copied into a list so it can be sorted; the sorted list is the full list given to
			// ls2ltCombo.
			List<LocationSet> locationSets = new ArrayList<LocationSet>(ai.locationSet_GET_BY_SEQUENCESET(currentSequenceSet));
			Collections.sort(locationSets);
			Map<LocationType, Set<LocationSet>> lt2ls = new HashMap<LocationType, Set<LocationSet>>();
			
			for (LocationSet ls : locationSets)
			{
				// Groups sets by type, e.g. three sets of one type and one of another give a map
				// with two keys holding three and one sets.
				if (!lt2ls.containsKey(ls.getLocationType())) { lt2ls.put(ls.getLocationType(), new HashSet<LocationSet>()); }
				lt2ls.get(ls.getLocationType()).add(ls);
			}
			
			List<LocationType> ltList = new ArrayList<>(lt2ls.keySet());
			Collections.sort(ltList);
			ls2ltCombo.reinitializeBox(locationSets, lt2ls);
			ltCombo.reinitializeBox(ltList);
			// Selecting the first type drives ls2ltCombo, through the listener from initListeners,
			// to show that type's sets.
			ltCombo.setFirstObjectAsSelected();
			updateAddButtonEnableStatus();
		}
	}
	
	public void initListeners()
	{
		// A new type selection in ltCombo narrows the set combo to that type's sets.
		ltCombo.addListener(ls2ltCombo);
		ls2ltCombo.addListener(new SelectionListener<LocationSet>()
		{
			@Override
			public void newSelection(LocationSet ls)
			{
				// Re-evaluates the enable rule whenever the chosen secondary set changes,
				// including to null.
				updateAddButtonEnableStatus();
			}
		});
		addButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// The chosen set and condition form one config that is compared against the
				// primary set.
				LocationSet ls = ls2ltCombo.getCurrentSelectedObject();
				OverlapCondition oc = ocCombo.getCurrentSelectedObject();
				addFilter(new OverlapFilterConfig(ls, oc));
			}
		});
	}
	
	public void initSettings()
	{
		ltCombo.setFirstObjectAsSelected();
		// Starts the condition combo on the plainest condition, which exists in both restricted
		// and full lists.
		ocCombo.setObjectAsSelected(OverlapCondition.KeepIfAnyOverlap);
	}
	
	/**
	 * Selection form on top with three labelled combos and the add button, count label above the
	 * filter table in the middle, progress ribbon at the bottom.
	 */
	public void initLayout()
	{
		JScrollPane tableScroll = new JScrollPane(filterTable);
		
		JPanel selectionSubpanel = new JPanel();
		selectionSubpanel.setLayout(new BoxLayout(selectionSubpanel, BoxLayout.Y_AXIS));
		selectionSubpanel.setBackground(new Color(255, 250, 190));
		selectionSubpanel.setAlignmentX(LEFT_ALIGNMENT);
		selectionSubpanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		
		JPanel ltPanel = new JPanel();
		ltPanel.setOpaque(false);
		ltPanel.add(getLabel("Location Type"));
		ltPanel.setAlignmentX(LEFT_ALIGNMENT);
		ltCombo.getJComboBox().setPreferredSize(new Dimension(350, 22));
		ltCombo.getJComboBox().setMaximumSize(new Dimension(350, 22));
		ltPanel.add(ltCombo.getJComboBox());
		selectionSubpanel.add(ltPanel);
		
		JPanel ls2ltPanel = new JPanel();
		ls2ltPanel.setOpaque(false);
		ls2ltPanel.add(getLabel("Location Set"));
		ls2ltPanel.setAlignmentX(LEFT_ALIGNMENT);
		ls2ltCombo.getJComboBox().setPreferredSize(new Dimension(350, 22));
		ls2ltCombo.getJComboBox().setMaximumSize(new Dimension(350, 22));
		ls2ltPanel.add(ls2ltCombo.getJComboBox());
		selectionSubpanel.add(ls2ltPanel);

		JPanel ocPanel = new JPanel();
		ocPanel.setOpaque(false);
		ocPanel.setAlignmentX(LEFT_ALIGNMENT);
		ocPanel.add(getLabel("Overlap"));
		ocCombo.getJComboBox().setPreferredSize(new Dimension(350, 22));
		ocCombo.getJComboBox().setMaximumSize(new Dimension(350, 22));
		ocPanel.add(ocCombo.getJComboBox());
		selectionSubpanel.add(ocPanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		buttonPanel.setBackground(new Color(0, 25, 0));
		buttonPanel.add(addButton);
		
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new BorderLayout());
		selectionPanel.setBackground(new Color(255, 250, 190));
		selectionPanel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new LineBorder(Color.BLACK)));
		selectionPanel.add(selectionSubpanel, BorderLayout.CENTER);
		selectionPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		currentCount.putClientProperty("substancelaf.colorizationFactor", 1.0);
		currentCount.setBackground(Color.DARK_GRAY);
		currentCount.setForeground(Color.WHITE);
		currentCount.setOpaque(true);
		currentCount.setAlignmentX(CENTER_ALIGNMENT);
		currentCount.setHorizontalTextPosition(JLabel.CENTER);
		currentCount.setHorizontalAlignment(JLabel.CENTER);
		
		selectionPanel.setMinimumSize(new Dimension(1000, 40));
		selectionPanel.setMaximumSize(new Dimension(1000, 40));
		currentCount.setMaximumSize(new Dimension(1000, 40));
		
		setLayout(new BorderLayout());
		add(selectionPanel, BorderLayout.NORTH);
		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());
		center.add(currentCount, BorderLayout.NORTH);
		center.add(tableScroll, BorderLayout.CENTER);
		add(center, BorderLayout.CENTER);
		add(ribbon, BorderLayout.SOUTH);
	}

	
	// ======================================================================
	// MAIN OPERATIONAL METHODS
	// ======================================================================

	public void cancelFilters()
	{
		// Passing null cancels the running filter, empties the table and resets ribbon and count
		// label.
		setAndStartFilter(null);
	}
	
	/**
	 * Rebuilds an existing filter with the same primary set and configs so the new pre-filter
	 * takes effect; with no filter it is only stored for the next add.
	 */
	public void setDataFilter(DataFilter dataFilter)
	{
		currentDataFilter = dataFilter;
		
		if (currentFilter != null)
		{
			setAndStartFilter(new OverlapFilter(currentFilter.getLocationSet(), currentFilter.getConfigs(), currentDataFilter));
		}
	}
	
	public void addFilter(OverlapFilterConfig config)
	{
		// adding filter requires initial selection from interface
		assert(currentPrimaryLocationSet != null);
		
		List<OverlapFilterConfig> configs = new ArrayList<OverlapFilterConfig>();
		// New list, so appending below does not touch the running filter's list before a
		// replacement is built.
		if (currentFilter != null) { configs.addAll(currentFilter.getConfigs()); }
		
		for (OverlapFilterConfig c : configs)
		{
			// Duplicates are judged by sameAs; a duplicate shows a message and leaves the running
			// filter as it is.
			if (c.sameAs(config))
			{
				JOptionPane.showMessageDialog(this, "Filter already in place", "", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}

		configs.add(config);

		// limit the number of overlap filters to 5
		if (configs.size() > 5)
		{
			JOptionPane.showMessageDialog(this, "No more than 5 filters are allowed", "", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Uses the current primary set and pre-filter, so adding also picks up any change to them.
		setAndStartFilter(new OverlapFilter(currentPrimaryLocationSet, configs, currentDataFilter));
	}
	
	public void removeFilter(OverlapFilterConfig config)
	{
		// Only configs shown in the table can be removed, so an unknown config is treated as a
		// programming error.
		if (currentFilter == null || !currentFilter.getConfigs().contains(config)) { throw new IllegalArgumentException("Config removal request should never occur when filter does not contain config"); }
		
		// The list returned by getConfigs is edited directly before the replacement filter is
		// built.
		List<OverlapFilterConfig> configs = currentFilter.getConfigs();
		configs.remove(config);
		
		// Removing the last config clears the filter instead of running one with no conditions.
		if (configs.isEmpty())
		{
			setAndStartFilter(null);
		}
		else
		{
			// Keeps the old filter's own primary set and pre-filter, unlike addFilter, which uses
			// the current fields.
			setAndStartFilter(new OverlapFilter(currentFilter.getLocationSet(), configs, currentFilter.getOptionalDataPreFilter()));
		}
	}
	
	/**
	 * The one place the current filter is swapped: set ribbon text, cancel the previous filter,
	 * reset the label, rebind the table, then listen for completion and start the new one.
	 */
	private void setAndStartFilter(OverlapFilter filter)
	{
		if (filter == null)
		{
			ribbon.setText(" No current overlap filters.  Use the '+' button to add a filter.");
		}
		else
		{
			String text = filter.toString();
			
			// give warning in ribbon text if really big filter
			long num = filter.ttlNumLocationsInConfigLocationSets();
			// For example, config sets totalling 250,000 locations exceed 100,000 and add the
			// warning with the formatted count.
			if (num > 100000)
			{
				text += "  ***WARNING: Overlap filtering of " + NumberFormat.getInstance().format(num) + " Locations will take quite a while***";
			}
			
			ribbon.setText(" " + text);
		}
		
		// The previous filter is cancelled before the field is replaced; the identity check in the
		// listener also ignores any late completion from it.
		if (currentFilter != null) { currentFilter.cancel(); }
		// Label shows the no-filter text until the new filter completes.
		setPassingLabelText(null);
		currentFilter = filter;
		filterTable.setOverlapFilter(currentFilter);
		
		// Indeterminate progress while running; progress is switched off entirely when there is no
		// filter.
		ribbon.setIndeterminate(true);
		ribbon.setProgress(-1);
		ribbon.setProgressEnabled(currentFilter != null);

		if (currentFilter == null) { return; }
		
		// listen for filter completion then set and start
		currentFilter.addCompletionListener(new ActivityListener<OverlapFilter>()
		{
			@Override
			public void newActivity(OverlapFilter filter)
			{
				// Identity check drops completions from filters that were replaced while still
				// running.
				if (currentFilter == filter)
				{
					setPassingLabelText(filter);
					ribbon.setIndeterminate(false);
					ribbon.setProgress(100);
				}
			}
		});

		// actual run call to filter
		currentFilter.startFilter();
	}

	/**
	 * Direct override; the next updateAddButtonEnableStatus reapplies the normal enable rule.
	 */
	public void setButtonEnable(boolean enabled)
	{
		addButton.setEnabled(enabled);
	}
	
	
	// ======================================================================
	// GENERAL PURPOSE METHODS
	// ======================================================================
	
	private JLabel getLabel(String text)
	{
		JLabel lbl = new JLabel(text + ": ");
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		lbl.setOpaque(false);
		lbl.setHorizontalAlignment(JLabel.RIGHT);
		lbl.setMaximumSize(new Dimension(100, 22));
		lbl.setPreferredSize(new Dimension(100, 22));
		return lbl;
	}
	
	/**
	 * Returns null when there is no filter or it was cancelled; otherwise sets the lock flag as
	 * given and returns the same instance.
	 */
	public OverlapFilter getFilter(boolean lockAgainstCancelRequests)
	{
		if (currentFilter == null || currentFilter.isCancelled()) { return null; }
		currentFilter.setLock(lockAgainstCancelRequests);
		return currentFilter;
	}
		
	private void setPassingLabelText(OverlapFilter filter)
	{
		// A cancelled filter leaves the label unchanged.
		if (filter == null){ currentCount.setText("-- No Filters --"); }
		else if (!filter.isCancelled())
		{
			// A null count shows as ???, e.g. 1,234 of ??? when the total is not available.
			Integer pass = filter.getNumPassing(false);
			Integer ttl = filter.getNumPossibleIfDone();
			String passString = pass == null ? "???" : NumberFormat.getInstance().format(pass);
			String ttlString = ttl == null ? "???" : NumberFormat.getInstance().format(ttl);
			currentCount.setText(getCountText(passString, ttlString));
		}
	}
	
	private String getCountText(String passString, String ttlString)
	{ 
		// HTML text lets the prefix be bold inside a plain JLabel.
		return "<html><b>COMBINED:</b> " + passString + " of " + ttlString; 
	}

	// ======================================================================
	// UPDATE
	// ======================================================================
	public void updateAddButtonEnableStatus()
	{
		// Add button and condition combo both need a primary set and a chosen secondary set.
		addButton.setEnabled(currentPrimaryLocationSet != null && ls2ltCombo.getCurrentSelectedObject() != null);
		ocCombo.getJComboBox().setEnabled(currentPrimaryLocationSet != null && ls2ltCombo.getCurrentSelectedObject() != null);
	}
	
	@Override
	public void newSelection(LocationSet ls)
	{
		// Reselecting the same primary set (by reference) keeps the current filter running.
		if (ls == currentPrimaryLocationSet) { return; }
		
		// A null selection yields a null sequence set, which empties the combos.
		SequenceSet newSS =  ls == null ? null : ls.getSequenceSet();
		
		// Switching between sets of the same sequence set keeps the combos and the user's choices
		// in them.
		if (currentSequenceSet != newSS)
		{
			currentSequenceSet = newSS;
			populateCombos();
		}
		
		currentPrimaryLocationSet = ls;
		updateAddButtonEnableStatus();
		
		// Any change of primary set drops the existing filter, since its configs were built
		// against the old one.
		setAndStartFilter(null);
	}
}
