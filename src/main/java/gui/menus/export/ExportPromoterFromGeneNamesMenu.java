/*
 * Lets the user pick a sequence set, a gene-type location set belonging to it, optional gene names
 * and promoter size settings, then exports promoter sequences through
 * ExportPromoterSequenceFromGeneNames. The sequence-set combo is registered as a listener source
 * for the gene-set combo, so changing it changes which gene sets are offered. initSettings then
 * preselects the stored preferred sequence set and its preferred gene set. Submit validates and
 * asks for a destination first, and disables the buttons only around the modal task run.
 */
package gui.menus.export;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GeneNameEntryPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportPromoterSequenceFromGeneNames;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ExportPromoterFromGeneNamesMenu extends MenuPanel {
	//Components
	private final GeneNameEntryPanel genePanel;
	private final GenericComboBox <SequenceSet> ssCombo;
	private final GenericConditionalComboBox <LocationSet, SequenceSet> geneLs2ssCombo;
	private final PromoterCalibrationPanel promoterSettingsPanel;
	//other
	private final boolean isFasta;
	
	public ExportPromoterFromGeneNamesMenu(boolean isFasta) {
		this.isFasta = isFasta;
		AnnoIndex ai = AnnoIndex.getInstance();
		ssCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		// The map is restricted to Gene location sets and ties each to its sequence set, which is
		// what lets the conditional combo filter by the chosen sequence set.
		geneLs2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(ai.locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene), ai.locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.Gene));
		promoterSettingsPanel = new PromoterCalibrationPanel();
		genePanel = new GeneNameEntryPanel("Enter gene names below (optional)", "[Enter return/space-delimited gene names here (or leave blank to include all genes)]");
		
		// initListeners runs before initSettings so the sequence-set selection made there already
		// reaches the gene-set combo through the listener.
		initListeners();
		initSettings();
		initLayout();
	}
	private void initSettings(){
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (seqSet != null){
			ssCombo.setObjectAsSelected(seqSet);
			// The preferred gene set is looked up per sequence set; if there is none, the gene
			// combo keeps whatever the listener left selected.
			LocationSet ls = GlobalSettings.getInstance().getPreferredGeneSet(seqSet);
			if (ls != null){
				geneLs2ssCombo.setObjectAsSelected(ls);
			}
		}
		else{
			// Without a preferred sequence set the first one is chosen and no gene set is
			// preselected here.
			ssCombo.setFirstObjectAsSelected();
		}
	}
	private void initListeners(){
		ssCombo.addListener(geneLs2ssCombo);
		
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(ExportPromoterFromGeneNamesMenu.this);
			}});
		submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				attemptToFinalize();
			}});
	}
	private void buttonsEnabled(boolean enable){
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}
	private void initLayout(){
		JPanel geneTabPanel = new JPanel(new BorderLayout());
		JPanel comboPanel = new JPanel(new GridLayout(2,1));
		
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
		ssPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Controls which <b>Location Set</b>s are available in the pulldown menu below.", 100, "<br>"));
		comboPanel.add(ssPanel);
		JPanel lsPanel = GuiUtilityMethods.getComboPanel(geneLs2ssCombo, "Select Gene Set");
		lsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The selected <b>Location Set</b> of <b>Location Type</b> <i>Gene</i> will be searched for matches to the names entered below.", 100, "<br>"));
		comboPanel.add(lsPanel);

		geneTabPanel.add(comboPanel, BorderLayout.NORTH);
		
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>Use this panel to fetch promoter sequences for specific genes.  Just enter a return-delimited list of gene names.  Alternatively, leave blank to include all genes.", 100, "<br>");
		genePanel.setToolTipText(tt);
		
		genePanel.add(promoterSettingsPanel, BorderLayout.SOUTH);
		
		geneTabPanel.add(genePanel, BorderLayout.CENTER);
		
		add(geneTabPanel, BorderLayout.CENTER);
	}
	/**
	 * Unlike the other export menus, the buttons stay enabled through validation and the save
	 * prompt, so the early returns need not re-enable them.
	 */
	private void attemptToFinalize(){
		LocationSet geneSet = geneLs2ssCombo.getCurrentSelectedObject();
		List <String> submittedGeneNames;
		
		//now check for errors
		boolean error = false;
		// Problems are appended as list items and shown together; for example, no gene set plus a
		// minimum of 500 over a maximum of 200 yields two items in one dialog.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		if (geneSet == null){
			error = true;
			errMessage += "<li>No Gene Set selected";
		}
		// The names are read whether or not an error is found and passed unchanged to the task.
		submittedGeneNames = genePanel.getSubmittedNames();
			
		// Only a strictly larger minimum is rejected; equal minimum and maximum pass.
		if (promoterSettingsPanel.getMinPromoterSize() > promoterSettingsPanel.getMaxPromoterSize()){
			error = true;
			errMessage += "<li>Minimum promoter size cannot be greater than the maximum!";
		}
		
		errMessage += "</html>";
		if (error){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}
	
		//get save file
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		String suffix = isFasta ? "fasta" : "tab";
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, suffix);
		// A missing or refused destination ends here with the buttons untouched, since they were
		// never disabled.
		if (destination == null || ! GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) return;
		
		buttonsEnabled(false);
		DatabaseTask task = new ExportPromoterSequenceFromGeneNames(this, geneSet, destination, submittedGeneNames, isFasta, promoterSettingsPanel.getSettings());
		task.runTaskWithModalProgressDisplay();
		
		if (task.wasSuccessful()){
			//Check if user wants to open the file or containing directory
			GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
			//close
			if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(ExportPromoterFromGeneNamesMenu.this);
		}
		// Runs whether or not the task succeeded, so the menu can be used again after a failure.
		buttonsEnabled(true);
	}

}
