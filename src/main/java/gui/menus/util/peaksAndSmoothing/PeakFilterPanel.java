/*
 * Swing panel that gathers every peak-finding parameter and turns the current choices into a
 * PeakFilterSettings through getPeakFilterSettings. Spinners sit in four titled groups: first
 * pass, second pass, optional overlap filters and significance sampling. Two checkboxes and two
 * location-set combos drive updateOverlapEnabledStates, which keeps the overlap widgets enabled
 * only when they can be used. As a SelectionListener for sequence sets, newSelection passes each
 * chosen set to both conditional combos. The constructor must create the combos and checkboxes
 * before wiring listeners, setting defaults and laying out, because each of those steps uses them.
 */
package gui.menus.util.peaksAndSmoothing;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;

public class PeakFilterPanel extends JPanel implements SelectionListener<SequenceSet>{
	/**
	 * Each model is (initial, minimum, maximum, step). Models built from int literals hold Integer
	 * values and those built from double literals hold Double values, and getPeakFilterSettings
	 * casts to exactly those types, so writing 500.0 here would make that cast fail at run time.
	 */
	private final JToolTippedSpinner spinnerPeakWidth =   	 		 new JToolTippedSpinner(new SpinnerNumberModel (500, 5, 10000, 1));
	private final JToolTippedSpinner spinnerMinDistanceBetweenPeaks =new JToolTippedSpinner(new SpinnerNumberModel (500, 5, 10000, 1));
	/**
	 * Double model: default 0.58, adjustable in steps of 0.01 between 0.01 and 1000.
	 */
	private final JToolTippedSpinner spinnerMinValueForPeak = 	     new JToolTippedSpinner(new SpinnerNumberModel (.58, .01, 1000, .01));
	/**
	 * Integer percentage from 1 to 100, so the panel can never ask for zero contributing data
	 * sets.
	 */
	private final JToolTippedSpinner spinnerPercentDataSetsWithValidSmoothedValue = new JToolTippedSpinner(new SpinnerNumberModel (55, 1, 100, 1));
	private final JToolTippedSpinner spinnerPlateauEntryTolerance = new JToolTippedSpinner(new SpinnerNumberModel (.01, .001, 1, .001));
	private final JToolTippedSpinner spinnerFilterWindowSpan = 	     new JToolTippedSpinner(new SpinnerNumberModel (10000, 5, 100000, 1));
	private final JToolTippedSpinner spinnerMinPeakHeight = 		 new JToolTippedSpinner(new SpinnerNumberModel (.1, .01, 100, .01));
	private final JCheckBox useOverlapFilterCheckbox, useTRNAFilterCheckbox;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> filterLs2ssCombo, tRNAfilterLs2ssCombo;
	private final GenericComboBox<String> overlapCombo;
	//objects for significance sampling
	private final JToolTippedSpinner spinnerNumSamples = new JToolTippedSpinner(new SpinnerNumberModel (10000, 0, 1000000, 1));
	/**
	 * Integer cutoff on how many random samples may equal or beat a peak; for example 10 passing
	 * out of 10000 samples acts as a p-value cutoff of 0.001.
	 */
	private final JToolTippedSpinner spinnerMaxNumSamplesPassing = new JToolTippedSpinner(new SpinnerNumberModel (10, 0, 1000000, 1));
	//constructors
	public PeakFilterPanel(){
		// Both conditional combos are built from the same ordered location-set list and the same
		// location-set-to-sequence-set map, so they offer the same choices. They are created
		// before initListeners because the listeners attach to them.
		filterLs2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(AnnoIndex.getInstance().locationSet_GET_ALL_ORDERED(), AnnoIndex.getInstance().locationSets_GET_SEQUENCESET_MAP(), false);
		tRNAfilterLs2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(AnnoIndex.getInstance().locationSet_GET_ALL_ORDERED(), AnnoIndex.getInstance().locationSets_GET_SEQUENCESET_MAP(), false);
		overlapCombo = new GenericComboBox<String>(LocationOverlapCriterion.getNames());			
		useOverlapFilterCheckbox = new JCheckBox();
		useTRNAFilterCheckbox = new JCheckBox();
		// Order matters: listeners first, then initSettings, which sets the first enabled states
		// and the default criterion, then initLayout, which places the already configured widgets.
		initListeners();
		initSettings();
		initLayout();
	}
	//methods
	private void initListeners(){
		// All four listeners do the same thing: any checkbox toggle or combo selection recomputes
		// every enabled state, so no widget's state is left out of date.
		useOverlapFilterCheckbox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent arg0) {
				updateOverlapEnabledStates();
			}});
		useTRNAFilterCheckbox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent arg0) {
				updateOverlapEnabledStates();
			}});
		tRNAfilterLs2ssCombo.addListener(new SelectionListener<LocationSet>(){
			public void newSelection(LocationSet object) {
				updateOverlapEnabledStates();
			}});
		filterLs2ssCombo.addListener(new SelectionListener<LocationSet>(){
			public void newSelection(LocationSet object) {
				updateOverlapEnabledStates();
			}});
	}
	private void initSettings(){
		// No listener has fired yet at construction, so this call sets the starting states. With
		// both checkboxes unselected the combos start disabled, and if the overlap combo is empty
		// the checkboxes are disabled too.
		updateOverlapEnabledStates();	
		// Default overlap rule is the midpoint criterion, picked by name because the combo holds
		// criterion names, not enum values.
		overlapCombo.setObjectAsSelected(LocationOverlapCriterion.ContainsMidpoint.getName());
	}
	private void initLayout(){
		// Groups are stacked vertically; the glue added last pushes them to the top.
		setLayout (new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(GuiUtilityMethods.getSimpleTitledBorder("Peak-Finding Settings"));
		
		//UI
					

		JPanel pPeak = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerPeakWidth," Peak location width (bp)");
		JPanel pMinVal = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerMinValueForPeak," Minimum value for peak inclusion (post-smoothing)");
		JPanel pPercent = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerPercentDataSetsWithValidSmoothedValue," Minimum % Data Sets with valid smoothed value");
		JPanel pPlat = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerPlateauEntryTolerance," Plateau Entry Tolerance (advanced setting)");
		JPanel pWindow = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerFilterWindowSpan," Second-pass filter scan distance (bp)");
		JPanel pHeight = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerMinPeakHeight," Minimum peak height change (secondary peaks only)");
		JPanel pMinDist = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerMinDistanceBetweenPeaks," Minimum distance between peak midpoints (bp)");
		
		// The overlap row comes from the helper that adds a search option, while the tRNA row
		// below is assembled by hand and shows only the plain combo box.
		JPanel pCheckboxCombo= GuiUtilityMethods.getCheckboxComboPanelWithSearch(useOverlapFilterCheckbox, filterLs2ssCombo, "Select Location Set that must overlap peak", true);
		JPanel pCheckboxCombo2 = new JPanel();
		pCheckboxCombo2.setLayout( new BoxLayout(pCheckboxCombo2, BoxLayout.LINE_AXIS));
		pCheckboxCombo2.add(useTRNAFilterCheckbox);
		pCheckboxCombo2.add(tRNAfilterLs2ssCombo.getJComboBox());
		pCheckboxCombo2.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select Location Set for 'Location fully contained by peak' filter", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
		// Caps the hand-built row at the menu width and 20 pixels high so the vertical BoxLayout
		// does not stretch it.
		pCheckboxCombo2.setMaximumSize(new Dimension (DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		JPanel pOverlapType = GuiUtilityMethods.getComboPanel(overlapCombo.getJComboBox());
		pOverlapType.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select peak overlap condition", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
		
		//sampling panel
		JPanel pNumSamp =  GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerNumSamples," Number of random samples to compare against each peak (zero disables)");
		JPanel pMaxNum= GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerMaxNumSamplesPassing," Maximum number of random samples passing for inclusion of peak");

		
		// Each pass gets its own titled sub-panel. Within a group, 3-pixel struts separate rows
		// and vertical glue at the end keeps rows packed at the top.
		JPanel p1 = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("1st pass settings");
		JPanel p2 = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("2nd pass settings");
		JPanel p3 = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("3rd pass settings (optional overlap condition)");
		JPanel p4 = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("Significance sampling settings");
		p1.add(pPeak);
		p1.add(Box.createVerticalStrut(3)); 
		p1.add(pMinVal);
		p1.add(Box.createVerticalStrut(3)); 
		p1.add(pPercent);
		p1.add(Box.createVerticalStrut(3)); 
		p1.add(pPlat);
		p1.add(Box.createVerticalGlue());
		p2.add(pWindow);
		p2.add(Box.createVerticalStrut(3)); 
		p2.add(pHeight);
		p2.add(Box.createVerticalStrut(3)); 
		p2.add(pMinDist);
		p2.add(Box.createVerticalGlue());
		p3.add(pCheckboxCombo);
		p3.add(pOverlapType);
		p3.add(pCheckboxCombo2);
		p3.add(Box.createVerticalGlue());
		p4.add(pNumSamp);
		p4.add(Box.createVerticalStrut(3)); 
		p4.add(pMaxNum);
		p4.add(Box.createVerticalGlue());

		add(p1);
		add(p2);
		add(p3);
		add(p4);
		add(Box.createVerticalGlue());
		// Tooltips go on the row panels, not the spinners. Each text starts with <html> so Swing
		// renders the bold tags, and is wrapped at 100 characters with <br> breaks.
		pPeak.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each peak <b>Location</b> will be of the entered length, centered around the peak midpoint.  (If a peak <b>Location</b> extends off the end of a <b>Sequence</b> it will be truncated.) ", 100,"<br>"));
		pMinDist.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>After potential peaks are identified, an iterative approach is used to cull overlapping peaks (keeping and averaging the midpoint of those with the highest value).  This setting defines the maximum distance between peak midpoints that constitutes an overlap.  Put another way, the setting defines the minimum possible distance between the midpoints of the final peak <b>Location</b>s", 100,"<br>"));
		pMinVal.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Only smoothed values equal to or greater than the entered value are considered as peak candidates.", 100,"<br>"));
		pPlat.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>[ADVANCED SETTING: Leave at default if unsure of function].  If a peak is centered within a plateau, this value defines the amount of 'wiggle room' before the plateau is deemed to have ended.", 100,"<br>"));
		pPercent.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This setting is only meaningful if smoothing using multiple <b>Data Set</b>s.  In such cases, it is possible that only a subset of the <b>Data Set</b>s have a valid smoothed value contributing to the peak score (which is the median of all valid smoothed values at the center of the peak).  This can occur because of missing data in some <b>Data Set</b>s that extends beyond the maximum interpolation range.  Although significance sampling helps to account for this unreliability, this filter can be used to immediately remove from consideration any candidate peaks with less than the entered % of <b>Data Set</b>s contributing values.", 100,"<br>"));
		pWindow.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>After the candidate peaks are identified in the first pass, an additional filtering pass is conducted.    "+
				"The value entered here indicates the search window (as defined by distance from the midpoint) used for filtering.  If no peak of greater value lies "+
				"within this distance the peak is considered a 'primary' peak, otherwise the filtering pass also applies the peak height filter (see next tooltip) out to this distance.", 100,"<br>"));
		pHeight.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>(Read tooltip above first.)  For 'secondary' peaks, this value indicates the amount the peak value must decline on both sides of the peak midpoint "+
				"before either (1) the search distance exceeds the filter scan distance, (2) the boundary of a peak with a higher value is reached, or (3) a value exceeding the peak value by the entered value is reached.  " +
				"In other words, this value dictates how subtle secondary peaks can be.", 100,"<br>"));
		pNumSamp.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>For each peak emerging from the 1st and 2nd pass of peak extraction, significance sampling can be applied to determine whether the smoothed value associated with" +
				" the peak is likely to occur by chance from data randomly sampled from the source <b>Data Set</b>(s).  This setting determines the number of samples to test, effectively setting the lower bounds on the possible p-value associated with the peak." +
				"  Higher numbers of samples are, of course, slower to compute.  Set the sampling number to zero to disable significance sampling completely.", 100,"<br>"));
		pMaxNum.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If the number of random samples with smoothed scores at the peak coordinate that equal or exceed the actual smoothed peak value is greater than the value entered here, the peak is not included in the final <b>Location Set</b>." +
				"  This is, in essence, a p-value cutoff (max 100 passing of 100,000 is p-value 0.001).", 100,"<br>"));
		pCheckboxCombo.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If you only wish to consider peaks that overlap a <b>Location Set</b> (e.g. intergenic regions), you can enable this filtering pass using the checkbox and select the <b>Location Set</b>.", 100,"<br>"));
		pCheckboxCombo2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This filter was specifically designed to eliminate peaks arising from non-specific enrichment above tRNAs (a problem occuring in some ChIP experiments).  The overlap filters supplied above often fail to eliminate "+
				"peaks that fully encompass a tRNA region because the peak midpoint might still occur in the intergenic region neighboring the small tRNA.  This filter allows you to select a <b>Location Set</b> (presumably of genes and tRNAs) and "+
				"filter away any candidate peak that fully contains a <b>Location</b> in that <b>Location Set</b>.", 100,"<br>"));
		pOverlapType.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This box provides three possible criteria for determining overlap between the <b>Location Set</b> selected above and a" +
				" peak <b>Location</b>.  Note that no consideration is given to <b>Location</b> orientation.", 100,"<br>"));
	}
	/**
	 * Reads every widget at call time, so the result reflects the panel's state at the moment it
	 * is called. Optional filters are reported as null when they are off.
	 */
	public PeakFilterSettings getPeakFilterSettings(){
		final LocationSet overlapLs;
		final LocationOverlapCriterion overlapCriterion;
		final LocationSet trnaLs;
		
		// A filter set is taken only when its checkbox is both selected and enabled. If the
		// overlap combo is empty, the checkbox is disabled even if it stays ticked, so the result
		// is null and no outdated selection leaks through.
		overlapLs =  useOverlapFilterCheckbox.isSelected() && useOverlapFilterCheckbox.isEnabled() ? 
				filterLs2ssCombo.getCurrentSelectedObject():
					null;
		// The criterion is null whenever no overlap set is chosen, including when the combo
		// returns null. Either null makes doOverlapFiltering false.
		overlapCriterion = overlapLs == null ?
					null:
						LocationOverlapCriterion.getFromName(overlapCombo.getCurrentSelectedObject());
		trnaLs = useTRNAFilterCheckbox.isSelected() && useTRNAFilterCheckbox.isEnabled() ? 
						tRNAfilterLs2ssCombo.getCurrentSelectedObject():
							null;
		// Argument order must match the PeakFilterSettings constructor, which differs from the
		// panel's field order: the percentage comes ninth, after the two sampling counts. Each
		// cast relies on the spinner model types described above.
		return new PeakFilterSettings ((Integer)spinnerPeakWidth.getValue(), (Integer)spinnerMinDistanceBetweenPeaks.getValue(), (Double)spinnerMinValueForPeak.getValue(),
				(Double)spinnerPlateauEntryTolerance.getValue(), (Integer)spinnerFilterWindowSpan.getValue(),
				(Double)spinnerMinPeakHeight.getValue(), (Integer)spinnerNumSamples.getValue(), (Integer)spinnerMaxNumSamplesPassing.getValue(),(Integer)spinnerPercentDataSetsWithValidSmoothedValue.getValue(),
				overlapLs, overlapCriterion, trnaLs);
	}
	/**
	 * The empty check looks only at the overlap combo. When it is empty, every overlap-related
	 * widget, including the tRNA ones, is disabled.
	 */
	private void updateOverlapEnabledStates(){
		if (filterLs2ssCombo.isCurrentlyEmpty()){
			filterLs2ssCombo.getJComboBox().setEnabled(false);
			tRNAfilterLs2ssCombo.getJComboBox().setEnabled(false);
			overlapCombo.getJComboBox().setEnabled(false);
			// The guards call setEnabled only when the state actually changes.
			if (useOverlapFilterCheckbox.isEnabled())useOverlapFilterCheckbox.setEnabled(false);
			if (useTRNAFilterCheckbox.isEnabled())useTRNAFilterCheckbox.setEnabled(false);
		}else{
			// Otherwise each combo mirrors its checkbox. The overlap-criterion combo follows the
			// overlap checkbox, because a criterion only matters when an overlap set is in use.
			filterLs2ssCombo.getJComboBox().setEnabled(useOverlapFilterCheckbox.isSelected());
			tRNAfilterLs2ssCombo.getJComboBox().setEnabled(useTRNAFilterCheckbox.isSelected());
			overlapCombo.getJComboBox().setEnabled(useOverlapFilterCheckbox.isSelected());
			if (!useOverlapFilterCheckbox.isEnabled())useOverlapFilterCheckbox.setEnabled(true);
			if (!useTRNAFilterCheckbox.isEnabled())useTRNAFilterCheckbox.setEnabled(true);
		}
	}
	/**
	 * Both combos receive the same sequence set so they stay in step. Enabled states are not
	 * recomputed directly here; that happens only when a combo's listeners call
	 * updateOverlapEnabledStates.
	 */
	public void newSelection(SequenceSet ss) {
		filterLs2ssCombo.newSelection(ss);
		tRNAfilterLs2ssCombo.newSelection(ss);
	}
}
