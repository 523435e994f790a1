/*
 * Prompts the user to pick one sequence set from a list the caller supplies. Submitting, by button
 * or Enter key, stores the current choice and closes the frame; cancelling closes it and leaves
 * the stored value null. The caller reads the result through getSubmittedSequenceSet once the
 * frame has closed.
 */
package gui.menus.util;

import annotations.SequenceSet;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class SeqSetPromptMenu extends MenuPanel {
	
	// Components
	private GenericComboBox<SequenceSet> ssCombo;
	/**
	 * Stays null until submit is pressed, so null tells the caller the prompt was cancelled.
	 */
	private SequenceSet seqSet = null;
	
	public SeqSetPromptMenu(List<SequenceSet> seqSets) {
		ssCombo = new GenericComboBox<>(seqSets);
		super.mapEnterKeystrokeToSubmitButton();
		initButtons();
		initSettings();
		initLayout();
		
		
	}
	
	private void initSettings() {
		SequenceSet preferredSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		// The preferred set is used only if it is in the supplied list; otherwise the first entry
		// is selected.
		if (preferredSet != null && ssCombo.containsObject(preferredSet)) ssCombo.setObjectAsSelected(preferredSet);
		else ssCombo.setFirstObjectAsSelected();
	}
	
	private void initLayout() {
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");		
		JPanel outer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		outer.add(ssPanel);
		outer.add(Box.createVerticalGlue());
		add(outer, BorderLayout.CENTER);
	}
	
	private void initButtons() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(SeqSetPromptMenu.this);
			}
		});

		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Captured before the frame closes so that getSubmittedSequenceSet can return it
				// later.
				seqSet = ssCombo.getCurrentSelectedObject();
				GuiUtilityMethods.closeFrame(SeqSetPromptMenu.this);

			}
		});
	}
	
	public SequenceSet getSubmittedSequenceSet() {
		return seqSet;
	}
}
