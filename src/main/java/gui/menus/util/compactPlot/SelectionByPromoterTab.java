/*
 * Builds a tab that selects genes by their promoters. It combines a combo of the sequence set's
 * gene-type location sets, a promoter boundary settings panel and an optional gene-name entry
 * panel. The constructor fills the combo, preselects the preferred gene set from global settings,
 * and lays out the components. getSettings reads all three inputs and bundles them into one
 * PromoterSelectionSettings.
 */
package gui.menus.util.compactPlot;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GeneNameEntryPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.PromoterCalibrationPanel;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class SelectionByPromoterTab extends JPanel 
{
	private final GeneNameEntryPanel nameEntryPanel; 
	private final PromoterCalibrationPanel promoterSettingsPanel = new PromoterCalibrationPanel("Enter promoter settings");
	private final GenericComboBox<LocationSet> geneSetCombo;
	
	protected SelectionByPromoterTab(SequenceSet sequenceSet)
	{
		geneSetCombo = new GenericComboBox<LocationSet>(
				AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_AND_LOCATIONTYPE_ORDERED(sequenceSet, LocationType.Gene));
		nameEntryPanel = new GeneNameEntryPanel("Enter gene names below", "[To limit your search, enter return/space-delimited gene names here...]");
		
		initSettings(sequenceSet);
		initLayout();
	}
	
	private void initSettings(SequenceSet sequenceSet)
	{
		// A null result means no preferred gene set is stored for this sequence set, so the first
		// entry in the combo is selected instead.
		LocationSet preferredGeneSet = GlobalSettings.getInstance().getPreferredGeneSet(sequenceSet);
		if (preferredGeneSet == null)
			geneSetCombo.setFirstObjectAsSelected();
		else
			geneSetCombo.setObjectAsSelected(preferredGeneSet);
	}
	
	private void initLayout()
	{
		JPanel shell = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		// The combo holds only location sets of type Gene, in the order AnnoIndex returns them.
		shell.add(GuiUtilityMethods.getComboPanel(geneSetCombo, "Select gene set"));
		shell.add(promoterSettingsPanel);
		nameEntryPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Limit gene search (optional)"));
		shell.add(nameEntryPanel);
		shell.add(Box.createVerticalGlue());
		
		setLayout(new BorderLayout());
		add(shell, BorderLayout.CENTER);
	}
	
	public List<String> getGeneNames()
	{
		return nameEntryPanel.getSubmittedNames();
	}
	
	public LocationSet getGeneSet()
	{
		return geneSetCombo.getCurrentSelectedObject();
	}
	
	public PromoterCalibrationPanel.PromoterBoundarySettings getPromoterSettings()
	{
		return promoterSettingsPanel.getSettings();
	}
	
	/**
	 * Builds a new snapshot from the current widget state on each call and does no checking of its
	 * own.
	 */
	public PromoterSelectionSettings getSettings()
	{
		return new PromoterSelectionSettings(getGeneNames(), getPromoterSettings(), getGeneSet());
	}

}
