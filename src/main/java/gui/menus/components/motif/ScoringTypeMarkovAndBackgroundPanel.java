/*
 * A Swing panel for choosing the background model used in motif scoring. It pairs a Markov order
 * spinner (0 to 5) with a location-set combo that is filtered by a sequence set. The combo is
 * built once from every indexed sequence set, and each group starts with a placeholder entry that
 * stands for the whole sequence set. getAnnotated maps that placeholder back to its sequence set.
 * A sequence set change, whether from the optional chooser, newSelection, setBackground or
 * selectIfAvailable, refilters the combo and then selects a preferred, placeholder or first entry.
 * getBackgroundFrequencies resolves frequencies from a global override, the database or a uniform
 * fallback.
 */
package gui.menus.components.motif;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import io.database.DatabaseFetcher;

import java.awt.Color;
import java.awt.Dimension;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class ScoringTypeMarkovAndBackgroundPanel extends JPanel implements SelectionListener<SequenceSet>{
	/**
	 * Holds one placeholder LocationSet per sequence set; membership here is how getAnnotated and
	 * getDummyLocationSet recognise a placeholder. Field initializers run before the constructor
	 * body, so the set already exists when initBackgroundFrequencyCombo fills it.
	 */
	private final Set<LocationSet> dummySeqSetsForBGFreqs = new HashSet<LocationSet>();
	private final GenericConditionalComboBox<LocationSet, SequenceSet> bgLs2ssCombo;
	private final JToolTippedSpinner markovSpinner;
    /**
     * Every placeholder carries this name; getDummyLocationSet matches on it together with the
     * sequence set.
     */
    private final String DUMMY_SEQSET = "-- FULL SEQUENCE SET --";

	public ScoringTypeMarkovAndBackgroundPanel(boolean isInternalPanel) {
		this(isInternalPanel, false);
	}
	
	/**
	 * The combo must exist before initSettings and initLayout, because both select entries in it.
	 * With includeSeqSetCombo the panel adds its own sequence-set chooser and registers itself as
	 * that chooser's listener.
	 */
	public ScoringTypeMarkovAndBackgroundPanel(boolean isInternalPanel, boolean includeSeqSetCombo) {
		// The default order is 3, with bounds 0 to 5 and step 1; setMarkovOrder checks the same
		// bounds.
		this.markovSpinner = new JToolTippedSpinner(new SpinnerNumberModel(3, 0, 5, 1));
		this.bgLs2ssCombo = initBackgroundFrequencyCombo();

		initListeners();
		initSettings();
		initLayout(isInternalPanel, includeSeqSetCombo);
	}
	
	private void initListeners() {
		
	}
	
	
	/**
	 * Filters the combo to the globally preferred sequence set and selects its preferred
	 * background entry.
	 */
	private void initSettings() {
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		updateSequenceSet(seqSet);
	}
	
	
	private void initLayout(boolean isInternalPanel, boolean includeSeqSetCombo) {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		
		JPanel bgLsPanel = GuiUtilityMethods.getPanelWithHeaderLabelGenericSearch(bgLs2ssCombo, "Location Set");
		JPanel bgSpinPanel = GuiUtilityMethods.getPanelWithHeaderLabel(markovSpinner, new Color(0,100,0), "Markov Order");
		bgLsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Choose the <b>Location Set</b> that will be used to " +
				"determine the background frequencies used during motif scoring.  (The default reflects " +
                "your configuration in the <i>Preferences</i> menu.)", 100, "<br>"));
		bgSpinPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This is used for p-value calculations only (all other scoring types use zero-order Markov).  " +
					"Choose the order of Markov model to be used as the background model for p-value determination.", 100, "<br>"));
		bgSpinPanel.setMaximumSize(new Dimension(150, 200));
		bgSpinPanel.setBorder(new EmptyBorder(0, 0, 0, 6));
		
		// Without the chooser, the spinner and the location combo share one row. The filter then
		// changes only through calls from outside such as newSelection, setBackground or
		// selectIfAvailable.
		if (!includeSeqSetCombo) {
			JPanel innerBGPanel;
			if (isInternalPanel) {
				innerBGPanel =  GuiUtilityMethods.getBasicLineAxisInternalBoxLayoutPanel(null);
			} else {
				innerBGPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
			}
			innerBGPanel.add(bgSpinPanel);
			innerBGPanel.add(bgLsPanel);
			innerBGPanel.setMaximumSize(new Dimension(2000, 20));
			add(innerBGPanel);
			if (isInternalPanel) {
				setBorder(GuiUtilityMethods.getSimpleTitledBorder("Background Model Settings", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));			
			} else { 
				setBorder(GuiUtilityMethods.getSimpleTitledBorder("Background Model Settings"));
			}
		} else {
			// The chooser starts on the preferred sequence set, or on its first entry when there
			// is no preference.
			GenericComboBox<SequenceSet> ssCombo = new GenericComboBox<SequenceSet>(AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED());    
			SequenceSet prefSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
	    	if (prefSeqSet != null) {
	    		ssCombo.setObjectAsSelected(prefSeqSet);
	    	} else {
	    		ssCombo.setFirstObjectAsSelected();
	    	}

	    	ssCombo.addListener(this);
	    	// Resyncs the background combo with whatever the chooser shows, which matters when the
	    	// chooser fell back to its first entry.
	    	updateSequenceSet(ssCombo.getCurrentSelectedObject());

			JPanel lowerBGPanel = new JPanel(); 
			lowerBGPanel.setLayout(new BoxLayout(lowerBGPanel, BoxLayout.LINE_AXIS));		
			lowerBGPanel.add(bgSpinPanel);
			lowerBGPanel.add(bgLsPanel);

			JPanel ssPanel = GuiUtilityMethods.getPanelWithHeaderLabel(ssCombo.getJComboBox(), "Sequence Set");
			JPanel upperBGPanel = new JPanel();
			upperBGPanel.setLayout(new BoxLayout(upperBGPanel, BoxLayout.LINE_AXIS));		
			upperBGPanel.add(ssPanel);

			JPanel outerPanel;
			if (isInternalPanel) {
				outerPanel = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("Background Model Settings");
			} else {
				outerPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Background Model Settings");
			}
			ssPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines which <b>Location Set</b>s are displayed in the pull-down menu below.", 100, "<br>"));	
			outerPanel.add(upperBGPanel);	
			outerPanel.add(lowerBGPanel);	
			add(outerPanel);
		}
		


		add(Box.createVerticalGlue());
	}
	
	
	
	/**
	 * Returns the chosen LocationSet. When nothing is selected or the placeholder is selected, it
	 * returns the combo's current SequenceSet condition instead, which may itself be null.
	 */
	public Annotated getAnnotated() {
		Annotated bgAnno = this.bgLs2ssCombo.getCurrentSelectedObject();
		if (bgAnno == null || dummySeqSetsForBGFreqs.contains(bgAnno)) {
			bgAnno = this.bgLs2ssCombo.getCurrentCondition();
		}
		
		return bgAnno;
	}
	
	
	
	/**
	 * A disabled spinner reports 0, so callers get a zero-order model unless p-value scoring has
	 * enabled the spinner.
	 */
	public int getMarkovOrderOrZeroIfDisabled() {
		return (this.markovSpinner.isEnabled() ? (Integer)markovSpinner.getValue() : 0);
	}

	
	



	/**
	 * For each sequence set in index order, builds a flat list that has the placeholder followed
	 * by that set's location sets, plus a map from the sequence set to the same entries; the combo
	 * shows only the entries mapped to its current condition. Example: set A with L1 and L2 and
	 * set B with none give the list [A-placeholder, L1, L2, B-placeholder]. Filtering on A shows
	 * three entries and filtering on B shows one.
	 */
	private GenericConditionalComboBox<LocationSet, SequenceSet> initBackgroundFrequencyCombo() {
		AnnoIndex index = AnnoIndex.getInstance();
		Map<SequenceSet, Set<LocationSet>> bgLocSets2SeqSets = new HashMap<SequenceSet, Set<LocationSet>>();
		List<SequenceSet> seqSets = index.sequenceSets_GET_ALL_ORDERED();
		List<LocationSet> allLocationSetsSorted = new ArrayList<LocationSet>();
		for (SequenceSet ss: seqSets) {
			List<LocationSet> locationSets = index.locationSet_GET_BY_SEQUENCESET_ORDERED(ss);
			LocationSet FULL_SEQUENCESET = new LocationSet(DUMMY_SEQSET, "", LocationType.Other, null, ss); 
			FULL_SEQUENCESET.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
			
			dummySeqSetsForBGFreqs.add(FULL_SEQUENCESET);
			allLocationSetsSorted.add(FULL_SEQUENCESET);
			allLocationSetsSorted.addAll(locationSets);
			
			Set<LocationSet> set = new HashSet<LocationSet>();
			set.add(FULL_SEQUENCESET);
			set.addAll(locationSets);
			bgLocSets2SeqSets.put(ss, set);
		}
		
		return new GenericConditionalComboBox<LocationSet, SequenceSet>(allLocationSetsSorted, bgLocSets2SeqSets);
	}
	

	/**
	 * A linear search that compares the sequence set by identity. It returns null for a sequence
	 * set that had no placeholder when the combo was built.
	 */
	private LocationSet getDummyLocationSet(SequenceSet ss) {
		for (LocationSet ls: dummySeqSetsForBGFreqs) {
			if (ls.getSequenceSet() == ss && ls.getName().equals(DUMMY_SEQSET)) {
				return ls;
			}
		}
		
		return null;
	}
	
	

	@Override
	public void newSelection(SequenceSet seqSet) {
		// Skips refiltering when the condition already matches, so the user's current location-set
		// choice is not replaced by the preferred one.
		if (bgLs2ssCombo.getCurrentCondition() == seqSet) {
			return;
		}
		updateSequenceSet(seqSet);
	}
	

	/**
	 * A LocationSet switches the filter to its own sequence set and is then selected. A
	 * SequenceSet selects its placeholder. The method returns false for any other type, for null,
	 * or when no placeholder matches.
	 */
	public boolean setBackground(Annotated annotated) {
		if (annotated instanceof LocationSet) {
			LocationSet ls = (LocationSet)annotated;
			newSelection(ls.getSequenceSet());
			bgLs2ssCombo.setObjectAsSelected(ls);
			return true;
		} else if (annotated instanceof SequenceSet) {
			SequenceSet ss = (SequenceSet)annotated;
			newSelection(ss);
			for (LocationSet ls: dummySeqSetsForBGFreqs) {
				if (ls.getSequenceSet() == ss) {
					bgLs2ssCombo.setObjectAsSelected(ls);
					return true;
				}
			}
		}
		
		return false;

	}
	
	
	

	/**
	 * The same bounds as the spinner model; for example, 6 or -1 throws IllegalArgumentException.
	 */
	public void setMarkovOrder(int order) {
		if (0 <= order && order <= 5) {
			this.markovSpinner.setValue(order);
		} else {
			throw new IllegalArgumentException("Illegal Markov Order: " +order);
		}
	}

	/**
	 * Unlike setBackground, this returns the combo's own result of the selection. For a
	 * SequenceSet without a placeholder it returns false before changing anything.
	 */
	public boolean selectIfAvailable(Annotated annotated) {		
		SequenceSet ss;
		LocationSet ls;
		
		if (annotated instanceof SequenceSet) {
			ss = (SequenceSet)annotated;
			ls = getDummyLocationSet(ss);
			if (ls == null) {
				return false;
			}
		} else if (annotated instanceof LocationSet) {
			ls = (LocationSet)annotated;
			ss = ls.getSequenceSet();
		} else {
			return false;
		}
		
		

		// Calls the combo directly rather than updateSequenceSet, so the preferred background
		// entry is not selected before the requested one.
		if (bgLs2ssCombo.getCurrentCondition() != ls.getSequenceSet()) {
			bgLs2ssCombo.newSelection(ss);
		}
		
		return bgLs2ssCombo.setObjectAsSelected(ls);
	}

	
	/**
	 * Refilters and then picks the globally preferred background LocationSet for seqSet, or else
	 * the placeholder, or else the combo's first entry. ScoringTypePanel also calls this method.
	 */
	protected void updateSequenceSet(SequenceSet seqSet) {
		this.bgLs2ssCombo.newSelection(seqSet);
		LocationSet ls = GlobalSettings.getInstance().getPreferredLocationSetForBGFrequencies(seqSet);
		if (ls == null) {
			ls = getDummyLocationSet(seqSet);
		}
		if (ls != null) {
			bgLs2ssCombo.setObjectAsSelected(ls);
		} else {
			bgLs2ssCombo.setFirstObjectAsSelected();
		}	
	}
	
	
	
	
	/**
	 * Precedence runs from a non-null global override array, to database frequencies for
	 * getAnnotated's result, to four equal values of 0.25. A SQLException is logged, and the same
	 * uniform array is returned.
	 */
	public double[] getBackgroundFrequencies() {
		try {
			Annotated anno = getAnnotated();
			if (GlobalSettings.getInstance().getOverrideBackgroundFrequenciesIfEnabled() != null ) {
				return GlobalSettings.getInstance().getOverrideBackgroundFrequenciesIfEnabled();
			} else if (anno != null) {
				return DatabaseFetcher.getInstance().annotated_GET_BG_FREQ(getAnnotated());
			} else {
				return new double[]{0.25,0.25,0.25,0.25};
			}
		} catch (SQLException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Background frequencies missing!", e);
			return new double[]{0.25,0.25,0.25,0.25};
		}
	}


	/**
	 * getMarkovOrderOrZeroIfDisabled reads this enabled state.
	 */
	public void setMarkovEnabled(boolean b) {
		this.markovSpinner.setEnabled(b);
	}

	
}
