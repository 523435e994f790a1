/*
 * Lets the user pick a non-gene Location Set under a Sequence Set, along with a data file, and
 * runs an UpdateAnnotation task on them. Before building the conditional location combo, the
 * constructor removes every gene-type set from the Sequence Set to Location Set map, so gene sets
 * cannot be offered. Choosing a file triggers scanFile, which checks for the annotation tag and
 * description columns and only then enables submit; submit starts disabled. On submit,
 * attemptToFinalize checks the Location Set and the file again before starting the task.
 */
package gui.menus.imports;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.UpdateAnnotation;

import io.flatfiles.ScanFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * Updates the annotation of a (non-gene) Location Set from a file.
 */
public class UpdateAnnotationMenu extends MenuPanel {

	private final GenericComboBox<SequenceSet> seqSetComboBox = new GenericComboBox<SequenceSet>(AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED());
	private final GenericConditionalComboBox<LocationSet, SequenceSet> locationSetCombo;
	private final FileSelectionPanel fileSelectionField;

	public UpdateAnnotationMenu(){
		Map<SequenceSet,Set<LocationSet>> g2ls = AnnoIndex.getInstance().locationSets_GET_SEQUENCESET_MAP();
		List<LocationSet> geneSets = AnnoIndex.getInstance().locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene);
		//Remove gene sets
		for (LocationSet geneSet: geneSets){
			// Each gene set is removed from its own Sequence Set's entry in the map. The full
			// ordered list passed to the combo below is left unfiltered.
			g2ls.get(geneSet.getSequenceSet()).remove(geneSet);
		}
		locationSetCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(AnnoIndex.getInstance().locationSet_GET_ALL_ORDERED(), g2ls);
		fileSelectionField = new FileSelectionPanel();
		initListeners();
		initSettings();
		initLayout();
	}

	private void initLayout(){
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(GuiUtilityMethods.getComboPanel(seqSetComboBox, "Select Sequence Set"));
		mainPanel.add(GuiUtilityMethods.getComboPanel(locationSetCombo, "Select Location Set"));

		//File selection panel
		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Select a File"));
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH,20));
		mainPanel.add(fileSelectionField);
		
		mainPanel.add(Box.createVerticalGlue());

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				GuiUtilityMethods.closeFrame(UpdateAnnotationMenu.this);
			}
		});
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				attemptToFinalize();
			}
		});

		add(mainPanel, BorderLayout.CENTER);
	}
	
	private void initListeners(){
		// The location combo listens to the Sequence Set combo, so its choices follow the selected
		// Sequence Set.
		seqSetComboBox.addListener(locationSetCombo);
		fileSelectionField.addUpdateListener(new UpdateListener(){
			public void updated(Object source) {
				File f = fileSelectionField.getSelectedFile();
				// Only a non-null selection is scanned, so clearing the field does not trigger a
				// scan.
				if (f != null) scanFile(f);
			}
		});
	}
	
	private void initSettings(){
		SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (defaultSeqSet != null){
			seqSetComboBox.setObjectAsSelected(defaultSeqSet);
		}else{
			seqSetComboBox.setFirstObjectAsSelected();
		}

		// Submit stays off until scanFile accepts a file.
		submitButton.setEnabled(false);	//Initially disabled
	}


	private void buttonsEnabled(boolean submit, boolean cancel){
		submitButton.setEnabled(submit);
		cancelButton.setEnabled(cancel);
	}
	
	private void scanFile(File dataFile){
		//Clear current
		buttonsEnabled(false, true);

		//Scan data file:
		ScanFile scanner = new ScanFile(ImportFileType.Normal, dataFile, 1);
		scanner.scanFile(false, null);
		// Null here means the scanner found no format problems.
		String errMessage = scanner.getErrorHtmlOrNullifValid();
		
		// Header matching ignores case, so either column name in any letter case satisfies the
		// check.
		boolean tagHeader = scanner.containsHeaderCaseInsensitive(StaticSettings.HEADER_ANNO_TAG);
		boolean descHeader = scanner.containsHeaderCaseInsensitive(StaticSettings.HEADER_ANNO_DESC);
		
		//Check for missing columns
		if (errMessage == null && (!tagHeader || !descHeader)) errMessage = "<html><b>File format invalid:</b><ul>";
		// If the scanner already reported errors, the missing-column items are appended to its
		// message; otherwise the message starts with the header set on the line above. For
		// example, a file lacking only the description column yields a single item.
		if (!tagHeader){
			errMessage += "<li>Missing column header: "+StaticSettings.HEADER_ANNO_TAG;
		}
		if (!descHeader){
			errMessage += "<li>Missing column header: "+StaticSettings.HEADER_ANNO_DESC;
		}
		
		// On any error the file display is cleared and submit stays disabled, so only a file that
		// passes the scan can be submitted.
		if (errMessage != null) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			dialog.setVisible(true);
			fileSelectionField.clearFileDisplay();
		} else { //Looks ok, continue
			buttonsEnabled(true, true);
		}
	}
	
	private void attemptToFinalize(){
		LocationSet locationSet = locationSetCombo.getCurrentSelectedObject();
		File sourceFile = fileSelectionField.getSelectedFile();
			
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):";
		if (locationSet == null){
			error = true;
			errMessage += "<li>Location Set field is blank";
		}
		if (sourceFile == null || !sourceFile.exists()){
			error = true;
			errMessage += "<li>No valid file selected";
			fileSelectionField.clearFileDisplay();
		}

		if (error){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			dialog.setVisible(true);
		}else{
			DatabaseTask task = new UpdateAnnotation(this,
					locationSet, sourceFile);
			task.runTaskWithModalProgressDisplay();

			if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(this);
			// The single-flag overload re-enables both buttons after the task, whatever its
			// outcome.
			buttonsEnabled(true);
		}
	}


	/**
	 * Sets cancel and submit together, unlike the two-flag overload that scanFile uses to enable
	 * cancel alone.
	 */
	private void buttonsEnabled(boolean enable){
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}
}
