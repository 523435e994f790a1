/*
 * Swing panel that lets the user choose an alignment-block location set and export it to a text
 * file. The constructor loads the alignment sets and wires the buttons; pressing submit runs
 * attemptToFinalize, which validates the choice, asks for a destination, runs an
 * ExportAlignmentFasta task behind a modal progress display and, on success, offers to open the
 * folder and may close the window.
 */
package gui.menus.export;

import annotations.LocationSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportAlignmentFasta;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ExportAlignmentMenu extends MenuPanel
{
	private final GenericComboBox<LocationSet> alignCombo;
	
	public ExportAlignmentMenu()
	{
		submitButton.setToolTipText("Export Alignment");
		alignCombo = new GenericComboBox<LocationSet>(
				AnnoIndex.getInstance().locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.AlignmentBlock));
		
		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}
	private void initListeners()
	{
		//None
	}
	private void initSettings()
	{
		// A null selection is reported as an error by attemptToFinalize.
		alignCombo.setFirstObjectAsSelected();
	}
	private void initLayout()
	{
		//main panel
		JPanel mainPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		//what do you want to submit?
		JPanel alignPanel = GuiUtilityMethods.getComboPanel(alignCombo, "Select Alignment");
		mainPanel.add(alignPanel);

		mainPanel.add(Box.createVerticalGlue()); //keep stuff up top
		add(mainPanel, BorderLayout.CENTER);
	}
	private void initButtons()
	{
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				//close
				GuiUtilityMethods.closeFrame(ExportAlignmentMenu.this);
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
	private void attemptToFinalize()
	{
		// Buttons are disabled before any check so a second click cannot start another export;
		// every exit path below turns them back on.
		buttonsEnabled(false, false); //clearly disable them
		//make sure we can do this...
		LocationSet locSet = alignCombo.getCurrentSelectedObject();
		boolean error = false;
		// Built as an HTML list so more missing-parameter items can be appended; the only check
		// now is for the alignment.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		if(locSet ==null)
		{
			error= true;
			errMessage += "<li>No alignment selected.";
		}
		if(error)
		{
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			// Without re-enabling here, the panel would be left with dead buttons after the
			// message closes.
			buttonsEnabled(true, true); //need to change back to continue working
			return;
		}	
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		//make sure the file has the proper suffix
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
		//make sure we can overwrite it is ok
		if(destination == null || !GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this))
		{
			// Reached when no destination came back or the user declined to overwrite; the export
			// is abandoned and the buttons are restored.
			buttonsEnabled(true,true);
			return;
		}
		//start a new thread
		DatabaseTask task = new ExportAlignmentFasta(this, locSet, destination);
		//run task w/ progress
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
		// Runs whether the task succeeded or not, so the panel stays usable if it is not closed.
		buttonsEnabled(true,true); //need to change back to continue working
	}
	/**
	 * Separate flags let submit and cancel be toggled independently, though current callers always
	 * pass equal values.
	 */
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel)
	{
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}
}
