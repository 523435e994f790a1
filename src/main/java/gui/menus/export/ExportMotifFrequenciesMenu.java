/*
 * Lets the user pick motifs from a searchable table and writes their frequencies to a file, either
 * as plain text or, when the constructor flag is set, in XMS format. The format flag is fixed at
 * construction and drives three choices on submit: an extra check that every motif is a
 * FrequencyMotif, the file suffix ("xms" or "txt"), and which database task class runs. The submit
 * action validates the selection, prompts for a save file, confirms any overwrite, and runs the
 * task with a modal progress display. Both buttons stay disabled throughout that sequence.
 */
package gui.menus.export;

import annotations.enums.MotifType;
import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;

import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.tables.MotifSelectorTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportMotifFrequencies;
import gui.menus.workers.ExportMotifFrequenciesAsXMS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ExportMotifFrequenciesMenu extends MenuPanel{
	/**
	 * Filled with every motif from MotifIndex in name order; only rows that are both selected and
	 * visible are exported.
	 */
	private final MotifSelectorTable motifTable;
	
//--------BUTTONS AND FIELDS------*
	private final SelectAndSearchButtonPanel motifButtonPanel;

//--------SETTINGS----------*
	private final boolean isXMSformat;

//-----INITIALIZATION-------*
	public ExportMotifFrequenciesMenu(boolean isXMSformat) {
		super();
		
		submitButton.setToolTipText("Export motif(s)");
		motifButtonPanel = new SelectAndSearchButtonPanel();
		
		this.isXMSformat = isXMSformat;
		List<ScorableSeq> motifs = MotifIndex.getInstance().getMotifsOrderedByName();
		motifTable = new MotifSelectorTable(motifs.toArray(new ScorableSeq[motifs.size()]));

		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}
	private void initListeners() {
		// Connects the select and search buttons to the table, so their actions change which rows
		// count as selected and visible when submit reads them.
		motifTable.hookUpButtonPanel(motifButtonPanel);
	}
	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));

		JPanel motifPanel = new JPanel();
		motifPanel.setLayout(new BorderLayout());
		motifPanel.setBackground(new Color(255,255,200));
		motifPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Motif(s)"));
		JScrollPane motifScroll = new JScrollPane(motifTable);
		motifScroll.getViewport().setBackground(Color.DARK_GRAY);
		motifScroll.getViewport().setOpaque(true);
		motifScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.LOWERED)));
		motifPanel.add(motifScroll,BorderLayout.CENTER);
		motifPanel.add(motifButtonPanel,BorderLayout.SOUTH);
		mainPanel.add(motifPanel);

		add(mainPanel, BorderLayout.CENTER);
	}
	/**
	 * Left empty: this form has no stored defaults to restore.
	 */
	private void initSettings() {}
	private void initButtons() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(ExportMotifFrequenciesMenu.this);			
			}
		});
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
	}
	
//-----IMPLEMENTATION-------*
	private void attemptToFinalize() {
		buttonsEnabled(false,false);	
		// Reading only selected rows that are still visible means a row hidden by a search filter
		// is not exported, even if it was selected earlier.
		List<ScorableSeq> motifs = motifTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs();
				
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):";

		// An empty selection short-circuits the else-if, so the XMS type check never runs on an
		// empty list.
		if (motifs.isEmpty()) {
			error=true;
			errMessage += "<li>No motifs selected";
		} else if (isXMSformat) { //if exporting in XMS format, make sure we are only exporting frequency motifs
			// The loop stops at the first motif that is not a FrequencyMotif, so only that motif's
			// name appears in the message. For example, with [A (FrequencyMotif), B (other type),
			// C (other type)] the message names B alone.
			for (ScorableSeq motif:motifs){
				if (motif.getMotifType()!=MotifType.FrequencyMotif) {
					error=true;
					errMessage+="<li>Sorry, MochiView only supports PSFM motifs in XMS format ("+motif.getName()+")";
					break;
				}
			}
		}

		// The dialog is modal, so the buttons are re-enabled only after the user closes it, and no
		// file prompt follows.
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true,true);
			return;
		}
		
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		String suffix;
		if (isXMSformat) {
			suffix = "xms";
		} else
			suffix = "txt";
		
		// The suffix follows the format flag; a chosen name such as "out" becomes "out.xms" in XMS
		// mode or "out.txt" otherwise, and a name that already has a suffix is left alone.
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, suffix);

		if (destination!=null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
			DatabaseTask task;
			
			// The same motif list goes to either task; the XMS task is reached only after the loop
			// above has confirmed that every motif is a FrequencyMotif.
			if (isXMSformat) {
				task = new ExportMotifFrequenciesAsXMS(this,motifs,destination);
			} else
				task = new ExportMotifFrequencies(this,motifs,destination);
			
			task.runTaskWithModalProgressDisplay();
			// A failed task leaves the panel open with the user's selection intact; only success
			// offers to open the folder and may close the frame.
			if (task.wasSuccessful()) {
				GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
				if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
					GuiUtilityMethods.closeFrame(this);
				}
			}
			buttonsEnabled(true,true);
		} else
			buttonsEnabled(true,true);
	}
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}
}
