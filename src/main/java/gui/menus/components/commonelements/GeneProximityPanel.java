/*
 * Builds a Swing panel where the user picks a sequence set, a location set, a gene set, proximity
 * criteria, search limits and export or annotation options, then checks them and packs them into a
 * GeneProximityConfig. The constructor fills the combo boxes either from the whole AnnoIndex or
 * from a caller-given list of gene sets, registers listeners, applies defaults and then lays
 * everything out. Defaults are applied after the listeners are registered, so choices made on the
 * sequence-set combo happen with the dependent combos and the refinement panel already listening.
 * Both getErrorMessageIfConfigurationInvalid and getCurrentProximityConfigIfValid read the same
 * widgets and share one validation path. Checking the one-gene-per-side box forces and locks
 * several other controls.
 */
package gui.menus.components.commonelements;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.menus.components.filters.CombinedFilterChooser;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import settings.GlobalSettings;

import utilities.GeneProximityConfig;
import utilities.gui.GuiUtilityMethods;

/**
 * A component-panel for selecting options for gene proximity 
 * calculations and export.
 */
@SuppressWarnings("serial")
public class GeneProximityPanel extends JPanel {
	private final GenericComboBox<SequenceSet> ssCombo;
	/**
	 * Gene-type location sets keyed by sequence set; in restricted mode it holds only the caller's
	 * gene sets.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> gene2ssCombo; 
	/**
	 * Location sets of any type keyed by sequence set; optional filter choosers and outside
	 * listeners are attached to this combo.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo; 
	private final GenericComboBox<GeneProximityConfig.GeneCalculationPoint> gcpCombo;
	private final GenericComboBox<GeneProximityConfig.LocationCalculationPoint> lcpCombo;
	private final GenericComboBox<OutputFormat> outputCombo;
	/**
	 * The three spinner models are built from int values, so their getValue results are cast to
	 * Integer when read.
	 */
	private final JSpinner maxSearchDistanceSpin;
	private final JSpinner maxSearchDistanceBeyondClosestSpin;
	private final JSpinner maxNumberGenesSpin;
	private final JCheckBox maxOnePerStrandUnlessEquidistantCheckBox;
	private final JCheckBox partOfTheLocationMustBeUpstreamOfStartCodonCheckBox; 
	private final JCheckBox doMaximumOneGenePerSide;

	private final JCheckBox updateAnnoDescCheckbox;
	private final RefinementPanel refinementPanel;
	/**
	 * annotationOnlyOverride hides both the output-format combo and the annotation check box, and
	 * forces the annotation check box on.
	 */
	private final boolean annotationOnlyOverride, showExportOption, showAnnotationOption;
	
	/**
	 * optionalFiltersToHookUpToCombo may be null. When optionalGeneSetRestriction is not null,
	 * every entry must be of LocationType.Gene or an IllegalArgumentException is thrown before any
	 * combo is created.
	 */
	public GeneProximityPanel(boolean annotationOnlyOverride, boolean showExportOption, boolean showAnnotationOption, CombinedFilterChooser optionalFiltersToHookUpToCombo, Collection<LocationSet> optionalGeneSetRestriction) {
		AnnoIndex ai = AnnoIndex.getInstance();
		
		this.showExportOption = showExportOption;
		this.annotationOnlyOverride = annotationOnlyOverride;
		this.showAnnotationOption = showAnnotationOption;

   	    // Create the components
		refinementPanel = new RefinementPanel();
		updateAnnoDescCheckbox = new JCheckBox("<html>Add proximity annotations to <b>Location Set");
		doMaximumOneGenePerSide = new JCheckBox("Allow at most one gene on each side (see tooltip)");
		lcpCombo = new GenericComboBox<GeneProximityConfig.LocationCalculationPoint>(GeneProximityConfig.LocationCalculationPoint.getOrdered());
		gcpCombo = new GenericComboBox<GeneProximityConfig.GeneCalculationPoint>(GeneProximityConfig.GeneCalculationPoint.getOrdered());
		outputCombo = new GenericComboBox<OutputFormat>(OutputFormat.getOrdered(), false);

		// With no restriction, every combo lists everything in the index.
		if (optionalGeneSetRestriction == null) {
			// Build whole combo boxes using data from index
			ssCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
			ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP());
			gene2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(ai.locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene), ai.locationSets_GET_SEQUENCESET_MAP());
		}
		else {
			// We should only display a subset of the Location Sets
			// Makes sure it's all gene sets, and create sequence set list as well
			for (LocationSet ls: optionalGeneSetRestriction)
				if (ls.getLocationType() != LocationType.Gene)
					throw new IllegalArgumentException("Cannot restrict by non-gene Location Type!");
			// Sequence sets are taken from the restricted gene sets; e.g. genes A and C on X and B
			// on Y give {X, Y}, sorted into the sequence-set combo.
			Set<SequenceSet> seqSets = new HashSet<SequenceSet>();
			for (LocationSet ls: optionalGeneSetRestriction)
				seqSets.add(ls.getSequenceSet());
			List<SequenceSet> ssList = new ArrayList<SequenceSet>(seqSets);
			Collections.sort(ssList);
			ssCombo = new GenericComboBox<SequenceSet>(ssList);
			
			// Build LocationSet combo also restricted to the above sequence sets
			List<LocationSet> lsList = ai.locationSet_GET_ALL_ORDERED();
			// Keys for sequence sets outside seqSets are removed from the map, so the location-set
			// combo has no entries for those sequence sets.
			Map<SequenceSet, Set<LocationSet>> ss2ls = ai.locationSets_GET_SEQUENCESET_MAP();
			Iterator<SequenceSet> ssIter = ss2ls.keySet().iterator();
			while(ssIter.hasNext()) {
				SequenceSet ss = ssIter.next();
				if (!seqSets.contains(ss))
					ssIter.remove();
			}
			// Location sets on other sequence sets are dropped as well; non-gene location sets on
			// the allowed sequence sets stay.
			Iterator<LocationSet> lsIter = lsList.iterator();
			while (lsIter.hasNext()) {
				LocationSet ls = lsIter.next();
				if (!seqSets.contains(ls.getSequenceSet()))
					lsIter.remove();
			}
			ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(lsList, ss2ls);

			// Build gene combo box, but using only the passed in gene list 
			Map<SequenceSet, Set<LocationSet>> ss2gene = new HashMap<SequenceSet, Set<LocationSet>>();
			// Each sequence set in ssList gets an empty set first; because ssList was built from
			// these same gene sets, the get call below never returns null.
			for (SequenceSet ss: ssList)
				ss2gene.put(ss, new HashSet<LocationSet>());
			for (LocationSet ls: optionalGeneSetRestriction)
				ss2gene.get(ls.getSequenceSet()).add(ls);
			List<LocationSet> sortedGeneSets = new ArrayList<LocationSet>(optionalGeneSetRestriction);
			Collections.sort(sortedGeneSets);
			gene2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(sortedGeneSets, ss2gene);
		}

		// Default for number of genes is 3
		maxNumberGenesSpin = new JToolTippedSpinner(new SpinnerNumberModel(3, 1, 20, 1));
		int defaultSearchDistance = GlobalSettings.getInstance().getGeneSearchDistance();
		// The default comes from GlobalSettings; SpinnerNumberModel throws
		// IllegalArgumentException if it lies outside 1 to 1000000.
		maxSearchDistanceSpin = new JToolTippedSpinner(new SpinnerNumberModel(defaultSearchDistance, 1, 1000000, 1));
		// Capping at 5000 keeps the initial beyond-closest value at or below the initial maximum,
		// so defaults pass the check in validation; a default of 2000 gives 2000, and 50000 gives
		// 5000.
		maxSearchDistanceBeyondClosestSpin = new JToolTippedSpinner(new SpinnerNumberModel(Math.min(5000, defaultSearchDistance), 1, 1000000, 1));
		maxOnePerStrandUnlessEquidistantCheckBox = new JCheckBox(" Maximum one gene per strand (unless equidistant)");
		partOfTheLocationMustBeUpstreamOfStartCodonCheckBox = new JCheckBox(" Part of the Location must be upstream of the start of the gene");
		

		// Listeners are wired before initSettings so that default selections are made with the
		// dependent combos already registered on ssCombo.
		initListeners();

		// Hook up optional combo boxes.
		if (optionalFiltersToHookUpToCombo!=null) {
			// The filter chooser follows the location-set combo only; it is skipped when null.
			ls2ssCombo.addListener(optionalFiltersToHookUpToCombo);
		}

		initSettings();
		initLayout();
	}
	
	private void initListeners() {
		// The two conditional combos and the refinement panel are registered on ssCombo, so each
		// sequence-set change is passed to all three.
		ssCombo.addListener(ls2ssCombo);
		ssCombo.addListener(gene2ssCombo);
		ssCombo.addListener(refinementPanel);
		
		// Maximum one gene per side gets complicated
		doMaximumOneGenePerSide.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean off = !doMaximumOneGenePerSide.isSelected();
				if (!off) {
					// "on"
					outputCombo.setObjectAsSelected(OutputFormat.LocationsAsRows);
					gcpCombo.setObjectAsSelected(GeneProximityConfig.GeneCalculationPoint.FullGene);
					maxOnePerStrandUnlessEquidistantCheckBox.setSelected(false);
					partOfTheLocationMustBeUpstreamOfStartCodonCheckBox.setSelected(false);
				}
				outputCombo.getJComboBox().setEnabled(off);
				gcpCombo.getJComboBox().setEnabled(off);
				partOfTheLocationMustBeUpstreamOfStartCodonCheckBox.setEnabled(off);
				maxOnePerStrandUnlessEquidistantCheckBox.setEnabled(off);
			}
		});
	}
	
	/**
	 * Initiates layout of the components using panels 
	 */
	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
		ssPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Controls which <b>Location Set</b>s are " +
				"available in the two pulldown menus below.", 100, "<br>"));
		mainPanel.add(ssPanel);
		
		JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set");
		lsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each <b>Location</b> in the selected <b>" + 
				"Location Set</b> will be searched for proximal genes using the criteria chosen below.", 100, "<br>"));
		mainPanel.add(lsPanel);
		
		JPanel genePanel = GuiUtilityMethods.getComboPanel(gene2ssCombo, "Select Gene Set");
		mainPanel.add(genePanel);

		JPanel gcpPanel = GuiUtilityMethods.getComboPanel(gcpCombo, "Select Gene Proximity Criterion");
		gcpPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Proximity distance between a gene and a <b>Location</b> is " +
				"measured from a point/region of the gene and <b>Location</b>, as determined by the proximity criteria.  When " +
				"measuring the distance from a <b>Location</b> to a gene, the rule selected here determines " +
				"the portion of the gene used for the distance calculation (see individual selection tooltips for details).", 100, "<br>"));
		mainPanel.add(gcpPanel);

		JPanel lcpPanel = GuiUtilityMethods.getComboPanel(lcpCombo, "Select Location Proximity Criterion");
		lcpPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Proximity distance between a gene and a <b>Location</b> is " +
				"measured from a point/region of the gene and <b>Location</b>, as determined by the proximity criteria.  When " +
				"measuring the distance from a <b>Location</b> to a gene, the rule selected here determines " +
				"the portion of the <b>Location</b> used for the distance calculation (see individual selection tooltips for details).", 100, "<br>"));
		mainPanel.add(lcpPanel);

		// The output combo is shown under the same condition that validation uses to read it;
		// otherwise NoExport is assumed and the combo is ignored.
		if (showExportOption  &&  !annotationOnlyOverride) {
			JPanel outputPanel = GuiUtilityMethods.getComboPanel(outputCombo, "Select Output Format");
			outputPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Choose the file format for the exported proximity assignments.", 100, "<br>"));
			mainPanel.add(outputPanel);
		}

		
		JPanel settings = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Settings");
		
		JPanel s1 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxNumberGenesSpin, " Maximum number of genes");
		s1.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Indicate the maximum number for genes that can be assigned to a " +
				"given <b>Location</b>.  Note that this maximum can be exceeded if multiple genes are " +
				"equidistant from the <b>Location</b>.", 100, "<br>"));
		
		JPanel s2 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxSearchDistanceSpin, " Maximum search distance (bp)");
		s2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines the maximum allowed proximity distance (if no matches " +
				"are found within this distance no gene is assigned to the <b>Location</b>).", 100, "<br>"));
		
		JPanel s3 = GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxSearchDistanceBeyondClosestSpin, " Maximum search distance beyond closest gene (bp)");
		s3.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines the maximum allowed proximity distance beyond the closest " +
				"matching gene.  This is useful to prevent the assignment of distant genes if the first gene is very close to " +
				"the <b>Location</b>.", 100, "<br>"));
		
		JPanel s4 = GuiUtilityMethods.leftAlignUsingBoxLayout(maxOnePerStrandUnlessEquidistantCheckBox);
		maxOnePerStrandUnlessEquidistantCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This setting restricts the gene assignements " +
				"to include only the closest match on the plus and minus strands (subject to all the other setting restrictions).  Note " +
				"that this restriction is overridden if multiple genes on a strand are equidistant from the <b>Location</b>.", 100, "<br>"));
		
		JPanel s41 = GuiUtilityMethods.leftAlignUsingBoxLayout(partOfTheLocationMustBeUpstreamOfStartCodonCheckBox);
		partOfTheLocationMustBeUpstreamOfStartCodonCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When checked, " +
				"a gene assignment is only valid if at least part of the <b>Location</b> is upstream of the start " +
				"of the gene.  This is useful for binding site regions when the assumption is that the binding site lies upstream of the gene.", 100, "<br>"));
		
		settings.add(s1);
		settings.add(Box.createVerticalStrut(2));
		settings.add(s2);
		settings.add(Box.createVerticalStrut(2));
		settings.add(s3);
		settings.add(Box.createVerticalStrut(2));
		settings.add(s4);
		settings.add(Box.createVerticalStrut(2));
		settings.add(s41);
		
		// Under annotationOnlyOverride the check box is hidden but initSettings has already
		// selected it, so annotation stays on and cannot be turned off.
		if (showAnnotationOption  &&  !annotationOnlyOverride) {
			JPanel s5 = GuiUtilityMethods.leftAlignUsingBoxLayout(updateAnnoDescCheckbox);
			updateAnnoDescCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the annotation tags/descriptions are " +
					"set to reflect the gene proximity assignments.  Note that this will overwrite any existing annotations in the <b>" + 
					"Location Set</b>!", 100, "<br>"));
			settings.add(Box.createVerticalStrut(2));
			settings.add(s5);
		}

		JPanel s6 = GuiUtilityMethods.leftAlignUsingBoxLayout(doMaximumOneGenePerSide);
		// The two tooltips differ only in whether the output format is named as one of the
		// overridden options.
		if (showExportOption)
			doMaximumOneGenePerSide.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This " +
					"alternative approach to proximity assignments identifies the closest gene in each direction of the <b>" +
					"Location</b> relative to the <i>Location Proximity Criterion</i>.  Certain options are disabled " +
					"or overridden when this box is checked, including the output format.  See the manual for further details.", 100, "<br>"));
		else
			doMaximumOneGenePerSide.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This " +
					"alternative approach to proximity assignments identifies the closest gene in each direction of the <b>" +
					"Location</b> relative to the <i>Location Proximity Criterion</i>.  Certain options are disabled " +
					"or overridden when this box is checked.  See the manual for further details.", 100, "<br>"));
		settings.add(Box.createVerticalStrut(2));
		settings.add(s6);

		mainPanel.add(settings);

		mainPanel.add(refinementPanel);

		// Vertical glue takes up the spare height so the components stay packed at the top.
		mainPanel.add(Box.createVerticalGlue());

		this.setLayout(new BorderLayout());
		add(mainPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Sets the filter component settings based on what was stored in
	 * GlobalSettings (the settings below the comboboxes).
	 */
	private void initSettings() {
		// If the preferred sequence set is absent from the combo, as can happen in restricted
		// mode, the first entry is selected instead; with no preference the first entry is always
		// used.
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (seqSet!=null) {
			boolean found = ssCombo.setObjectAsSelected(seqSet);
			if (!found)
				ssCombo.setFirstObjectAsSelected();
			
			// The preferred gene set is looked up with the preferred sequence set and applied only
			// when one is stored.
			LocationSet ls = GlobalSettings.getInstance().getPreferredGeneSet(seqSet);
			if (ls!=null)
				gene2ssCombo.setObjectAsSelected(ls);
		} else {
			ssCombo.setFirstObjectAsSelected();
		}
		
		// Defaults: StartCodon for the gene point, the first location point and output format,
		// upstream required, and annotation on only when forced.
		gcpCombo.setObjectAsSelected(GeneProximityConfig.GeneCalculationPoint.StartCodon);
		lcpCombo.setFirstObjectAsSelected();
	    outputCombo.setFirstObjectAsSelected();
	    partOfTheLocationMustBeUpstreamOfStartCodonCheckBox.setSelected(true);
	    updateAnnoDescCheckbox.setSelected(annotationOnlyOverride);
	}
	
	/**
	 * Returns null when valid, otherwise an HTML list with one item for each problem found. With
	 * no location set chosen and 6000 beyond-closest against a 5000 maximum, the message holds two
	 * items. noExportAndNoAnnotationIsOK lets callers accept a setup that neither exports nor
	 * annotates.
	 */
	public String getErrorMessageIfConfigurationInvalid(boolean noExportAndNoAnnotationIsOK) {
		LocationSet locationSet = ls2ssCombo.getCurrentSelectedObject();
		LocationSet geneSet = gene2ssCombo.getCurrentSelectedObject();
		// When the output combo is hidden, the output counts as NoExport, so the
		// nothing-will-happen rule applies unless annotations are on or the caller allows it.
		OutputFormat output = (showExportOption && !annotationOnlyOverride) ? outputCombo.getCurrentSelectedObject() : OutputFormat.NoExport;
		boolean writeAnnotations = updateAnnoDescCheckbox.isSelected();

		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):</b><ul>";

		if (locationSet == null) {
			error = true;
			errMessage += "<li>No <b>Location Set</b> selected.";
		}
		if (geneSet == null) {
			error = true;
			errMessage += "<li>No gene set selected.";
		}
		// Since getOrdered omits NoExport, this case arises only when the output combo is hidden
		// and annotation is off.
		if (!noExportAndNoAnnotationIsOK  &&  output == OutputFormat.NoExport  &&  !writeAnnotations) {
			error = true;
			errMessage += "<li>Nothing will happen if you select 'do not export' without adding proximity annotations.";
		}
		
		
		int maxDistance = ((Integer)maxSearchDistanceSpin.getValue()).intValue();
		int maxDistanceBeyond = ((Integer)maxSearchDistanceBeyondClosestSpin.getValue()).intValue();
		// Equal values pass; only a strictly larger beyond-closest distance is an error.
		if (maxDistanceBeyond > maxDistance) {
			error = true;
			errMessage += "<li>\"Max search distance beyond closest gene\" cannot exceed \"max search distance\".";
		}
		
		
		if (!error)
			return null;
		else
			return errMessage;
	}

	/**
	 * Runs the same validation first and returns null on any problem, so a non-null result always
	 * has both sets chosen and beyond-closest distance at or below the maximum.
	 */
	public GeneProximityConfig getCurrentProximityConfigIfValid(boolean noExportAndNoAnnotationIsOK) {
		boolean valid = (getErrorMessageIfConfigurationInvalid(noExportAndNoAnnotationIsOK) == null);
		if (!valid)
			return null;
		
		LocationSet locationSet = ls2ssCombo.getCurrentSelectedObject();
		LocationSet geneSet = gene2ssCombo.getCurrentSelectedObject();
		GeneProximityConfig.GeneCalculationPoint geneCalcPoint = gcpCombo.getCurrentSelectedObject();
		GeneProximityConfig.LocationCalculationPoint locCalcPoint = lcpCombo.getCurrentSelectedObject();
		// Same substitution as in validation, so a hidden output combo yields NoExport here too.
		OutputFormat output = (showExportOption  &&  !annotationOnlyOverride) ? outputCombo.getCurrentSelectedObject() : OutputFormat.NoExport;
		
		int maxNumGenes = ((Integer)maxNumberGenesSpin.getValue()).intValue();
		int maxDistance = ((Integer)maxSearchDistanceSpin.getValue()).intValue();
		int maxDistanceBeyond = ((Integer)maxSearchDistanceBeyondClosestSpin.getValue()).intValue();
		boolean maxOnePerStrandUnlessEquidistant = maxOnePerStrandUnlessEquidistantCheckBox.isSelected();
		boolean partMustBeUpstream = partOfTheLocationMustBeUpstreamOfStartCodonCheckBox.isSelected();
		
		// The upstream flag is passed before the one-per-strand flag, and the one-gene-per-side
		// flag is read straight from its check box as the last argument.
		return new GeneProximityConfig(locationSet, geneSet, output, geneCalcPoint, locCalcPoint, 
				maxNumGenes, maxDistance, maxDistanceBeyond, partMustBeUpstream, maxOnePerStrandUnlessEquidistant,
				doMaximumOneGenePerSide.isSelected());
	}
	
	/**
	 * Delegates to the refinement panel; its result may be null when refinement is not activated.
	 */
	public RefinementPanel.RefinementCriteria getCurrentRefinementCriteriaIfActivated() {
		return refinementPanel.getRefinementCriteriaIfActivated();
	}
	
	/**
	 * Reports the check box even when it is hidden, so it returns true whenever
	 * annotationOnlyOverride was set.
	 */
	public boolean isAnnotateLocationSetSelected() {
		return updateAnnoDescCheckbox.isSelected();
	}
	
	/**
	 * The listener is sent the current selection at once, which may be null, so it starts in step
	 * with the combo without waiting for a change.
	 */
	public void addListenerToLocationSet2SequenceSetCombo(SelectionListener<LocationSet> listener) {
		ls2ssCombo.addListener(listener);
		listener.newSelection(ls2ssCombo.getCurrentSelectedObject());
	}
	
	/**
	 * Each constant carries the HTML label shown for it.
	 */
	public enum OutputFormat {
		GenesAsRows("<html>Genes as rows and proximal <b>Location</b>s in columns"),
		LocationsAsRows("<html>Locations in rows and proximal genes in columns"),
		NoExport("<html>Do not export to file (only valid if annotating <b>Location Set</b>)");

		private final String text;
		OutputFormat(String text) {this.text = text;}
		/**
		 * Lists LocationsAsRows first and leaves out NoExport, so the output combo never offers
		 * it; NoExport only comes from the substitution used when the combo is hidden.
		 */
		public static List<OutputFormat> getOrdered() {
			 List<OutputFormat> list = new ArrayList<OutputFormat>();
			 list.add(LocationsAsRows);
			 list.add(GenesAsRows);
			 return list;
		}
		@Override
		public String toString() {return text;}
	}
}
