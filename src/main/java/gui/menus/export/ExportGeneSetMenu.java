package gui.menus.export;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportGeneSet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

/**
 * Panel that exports a gene location set, limited to the chosen sequence set, to a .txt file,
 * optionally with a protein sequence column.
 */
public class ExportGeneSetMenu extends MenuPanel
{
	private final GenericComboBox<SequenceSet> ssCombo;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	/**
	 * This initial box is replaced in the constructor; only the labelled one is laid out.
	 */
	private JCheckBox includeProteinSequenceCheckbox = new JCheckBox(); 
	public ExportGeneSetMenu()
	{
		//get the DB
		AnnoIndex ai = AnnoIndex.getInstance();
		ssCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
				ai.locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene), 
				ai.locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.Gene));
		
		includeProteinSequenceCheckbox = new JCheckBox("Include a column for protein sequences");
		
		initListeners();
		initSettings();
		initLayout();
	}
	private void initSettings()
	{
		// Falls back to the first sequence set when no preferred one is stored.
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if(seqSet != null)
		{
			ssCombo.setObjectAsSelected(seqSet);
		}
		else
		{
			ssCombo.setFirstObjectAsSelected();
		}
	}
	private void initListeners()
	{
		//link them
		ssCombo.addListener(ls2ssCombo);
		
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				//close
				GuiUtilityMethods.closeFrame(ExportGeneSetMenu.this);
			}
		});
		submitButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				attemptToFinalize();
			}
		});
	}
	private void buttonsEnabled(boolean enable)
	{
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}
	private void initLayout()
	{
		//main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		//otherSettingsPanel (checkboxes?)
		JPanel cbPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(includeProteinSequenceCheckbox);
		JPanel cbOuter = GuiUtilityMethods.getBasicBoxLayoutPanel("Other Settings");
		cbOuter.add(cbPanel);
		includeProteinSequenceCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Protein sequence is only provided for genes with coding exons that sum in length to a multiple of three.",
				100, "<br>"));
		
		//add sequence set, gene set and other settings
		mainPanel.add(GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set"));
		mainPanel.add(GuiUtilityMethods.getComboPanel(ls2ssCombo, "Select Gene Set"));
		mainPanel.add(cbOuter);
		mainPanel.add(Box.createVerticalGlue()); //keep stuff up top
		
		add(mainPanel, BorderLayout.CENTER);
	}
	/**
	 * Unlike ExportAlignmentMenu, the buttons stay enabled through validation and the file prompt
	 * and are disabled only just before the task runs. Early returns therefore need no
	 * re-enabling.
	 */
	private void attemptToFinalize()
	{
		//make sure we can do this
		LocationSet genes;
		//make sure we have a gene set (mandatory)
		genes = ls2ssCombo.getCurrentSelectedObject();
		
		boolean error = false;
		String errorText = "<html><b>Could not complete:</b>";
		if(genes == null)
		{
			error = true;
			errorText += "<li>No Gene Set selected.";
		}
		errorText += "</html>";
		
		if(error)
		{
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errorText);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}
		//we'll run on a thread, but we need to check with the user where to export
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		//make sure the file has the proper suffix
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
		//make sure we can overwrite it is ok
		if(destination == null || !GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this))
		{
			return;
		}
		
		//we're ok to run now, disable the buttons
		buttonsEnabled(false);
		
		//run on a thread, so just make the runnable after getting the DIR
		DatabaseTask task = new ExportGeneSet(this, genes, destination, includeProteinSequenceCheckbox.isSelected());
		//run, with a modal dialog encapsulating this
		task.runTaskWithModalProgressDisplay();
		//maybe a secondary task
		if(task.wasSuccessful())
		{
			GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
			//close yes/no
			if(GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion())
			{	
				GuiUtilityMethods.closeFrame(this);
			}
		}
		//always re-enable buttons at the end...
		buttonsEnabled(true);
	}
}
