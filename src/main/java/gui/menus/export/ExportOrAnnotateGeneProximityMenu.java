/*
 * Builds a tabbed panel that gathers gene-proximity settings, optional overlap and data filters
 * and, unless annotationOnlyOverride is set, optional data sets, then runs an
 * ExportGeneProximities database task. A listener on the proximity panel's location-set combo
 * refreshes which data sets the table shows, so the third tab follows the first. On submit,
 * attemptToFinalize disables both buttons and checks the panel configuration, then whether the
 * selected data sets fit the output format. It asks for a save file only when the format writes
 * one, runs the task modally and re-enables the buttons on every return path.
 */
package gui.menus.export;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.indices.AnnoIndex;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GeneProximityPanel;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.filters.CombinedFilterChooser;
import gui.menus.components.tables.DataSetSelectionTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportGeneProximities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.GeneProximityConfig;
import utilities.gui.GuiUtilityMethods;

public class ExportOrAnnotateGeneProximityMenu extends MenuPanel {
	
	/*Menu Tabs*/
	private final CombinedFilterChooser filterChoosers; //Contains and manages all filters
	private final GeneProximityPanel geneProximityPanel; //Corresponding panel for gene proximity read out
	private final DataSetSelectionTable dataSetTable; //Lists Data Sets in Data Sets tab
	private final SelectAndSearchButtonPanel ssbp;
	/**
	 * When true, the Data Sets tab is never added, an empty data-set list is passed to the task,
	 * and the same flag is handed to the proximity panel.
	 */
	private final boolean annotationOnlyOverride;
	/**
	 * Every field is assigned before the init calls, since they read them; initLayout in
	 * particular reads annotationOnlyOverride.
	 */
	public ExportOrAnnotateGeneProximityMenu(boolean annotationOnlyOverride) {
		submitButton.setToolTipText("Submit");
		this.filterChoosers = new CombinedFilterChooser();
		// filterChoosers is created first because the proximity panel receives it as an argument.
		this.geneProximityPanel = new GeneProximityPanel(annotationOnlyOverride, true, true, filterChoosers, null);
		List <DataSet> dsList = AnnoIndex.getInstance().dataSet_GET_ALL_ORDERED();
		// The table starts with every data set in the index's order; the location-set listener
		// then narrows what is visible.
		this.dataSetTable = new DataSetSelectionTable(dsList.toArray(new DataSet[dsList.size()]));
		this.ssbp = new SelectAndSearchButtonPanel();
		this.annotationOnlyOverride = annotationOnlyOverride;
		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}
	
	private void initListeners(){
		dataSetTable.hookUpButtonPanel(ssbp);
		// Choosing a location set in the Settings tab changes the rows of the Data Sets tab, which
		// is why its tooltip says the table depends on the first tab.
		geneProximityPanel.addListenerToLocationSet2SequenceSetCombo(new SelectionListener<LocationSet>() {
			public void newSelection(LocationSet source) {
				dataSetTable.getCoreModel().showForLocationSet(source);
			}
		});
	}
	
	private void initLayout(){
		JTabbedPane menuTabPane = new JTabbedPane();
		menuTabPane.addTab("Settings", geneProximityPanel);
		menuTabPane.addTab("Filters (optional)", filterChoosers);
		// Index 1 is the Filters tab, added second just above.
		menuTabPane.setBackgroundAt(1, Color.GREEN);
		
		JPanel dsTab = new JPanel(new BorderLayout());
		JScrollPane tableScroll = new JScrollPane(dataSetTable);
		tableScroll.getViewport().setBackground(Color.DARK_GRAY);
		tableScroll.getViewport().setOpaque(true);
		tableScroll.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		dsTab.add(tableScroll, BorderLayout.CENTER);
		dsTab.add(ssbp, BorderLayout.SOUTH);
		if (!annotationOnlyOverride) {
			menuTabPane.addTab("Data Sets (optional)", dsTab);
			// Tab index 2 exists only when this branch adds the Data Sets tab, so this call must
			// stay inside the if.
			menuTabPane.setToolTipTextAt(2, GuiUtilityMethods.wrapTextWithNewLine("<html>Data from any selected <b>Data Set</b>s will be included in the output file.  The contents of the table change based on the output <b>Location Set</b> chosen in the first tab.", 100, "<br>"));
		}
		add(menuTabPane, BorderLayout.CENTER);
	}
	private void initSettings(){
	}
	private void initButtons(){
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(ExportOrAnnotateGeneProximityMenu.this);
			}});
		submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				attemptToFinalize();
			}});
	}
	private void attemptToFinalize(){
		// Both buttons are off while dialogs and the task run, so a second submit cannot start a
		// second job.
		buttonsEnabled(false, false);
		// Only selected rows that are also visible for the current location set are taken; with
		// the override the list is empty, so the format check below can never reject.
		List <DataSet> dataSets = annotationOnlyOverride ? new ArrayList<>() : dataSetTable.getCoreModel().getCurrentlySelectedAndVisibleDataSets();
		
		String errorMessage = geneProximityPanel.getErrorMessageIfConfigurationInvalid(false);
		if (errorMessage != null) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errorMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true, true);
			return;
		}
		
		//Now get the configuration object
		GeneProximityConfig config = geneProximityPanel.getCurrentProximityConfigIfValid(false);
		// For example, one selected data set with any output other than LocationsAsRows is
		// refused, because data-set values can only be shown with locations as rows.
		if (!dataSets.isEmpty() && config.getOutput() != GeneProximityPanel.OutputFormat.LocationsAsRows) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage("The selected Data Set values can only be displayed in 'Locations in Rows...' format.");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true, true);
			return;
		}
		boolean writeAnnotations = geneProximityPanel.isAnnotateLocationSetSelected();
		
		// A null refinement is passed to the task as-is.
		RefinementPanel.RefinementCriteria refineCriteria = geneProximityPanel.getCurrentRefinementCriteriaIfActivated(); //null unless refinement is activated
		OverlapFilter overlapFilter = filterChoosers.getCurrentOverlapFilter(true);
		DataFilter dataFilter = filterChoosers.getCurrentDataFilter(true) ;
		
		//Get save file, if a file is being written
		File destination = null;
		// With NoExport, destination stays null and is passed as null both to the task and to the
		// open-directory prompt.
		if (config.getOutput() != GeneProximityPanel.OutputFormat.NoExport) {
			destination = GuiUtilityMethods.promptUserForSaveFile(this);
			// The suffix step runs before the null check, so it receives whatever the prompt
			// returned.
			destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
			if (destination == null || !GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)){
				buttonsEnabled(true, true);
				return;
			}
		}
		
		//Now launch the job
		DatabaseTask task = new ExportGeneProximities(this, config, destination, refineCriteria, dataFilter, overlapFilter, writeAnnotations, dataSets.toArray(new DataSet[dataSets.size()]));
		// The success check and the buttons below run only after this modal call returns.
		task.runTaskWithModalProgressDisplay();
		if (task.wasSuccessful()){
			//Check if user wants to open the file or containing directory
			GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
			// The panel closes only when the global setting asks for it; on failure it stays open
			// with its inputs.
			if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(ExportOrAnnotateGeneProximityMenu.this);
		}
		// Reached on both success and failure, so the buttons come back even if the frame was just
		// closed.
		buttonsEnabled(true, true);
	}
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel){
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}
}
