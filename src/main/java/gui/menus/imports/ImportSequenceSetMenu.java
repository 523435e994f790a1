/*
 * Builds a Swing form that gathers a species, a name and description, one or more files,
 * name-extraction options and optional manual background frequencies, then passes them to an
 * ImportSequenceSetToDB database task. The submit button calls attemptToFinalize, which checks
 * every input and collects all problems into one HTML message instead of stopping at the first.
 * When the view/edit option is checked, a FastaHeadersScript first scans the files and a
 * TextEditMenu lets the user change the extracted names, which reach the task as a per-file
 * override map; otherwise that map stays null.
 */
package gui.menus.imports;

import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;

import cancelable.scripts.ErrorReport;
import cancelable.scripts.FastaHeadersScript;

import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.MultiFileSelectionPanel;
import gui.menus.components.commonelements.TextEditMenu;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportSequenceSetToDB;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

/**
 * Imports a Sequence Set from one or more FASTA files.
 */
public class ImportSequenceSetMenu extends MenuPanel{
	
	//Annotation fields
	private final GenericComboBox<Species> speciesComboBox; 
	private final TextEditorPanel seqSetAnno = TextEditorPanel.getStandardNameDescMenu();

	//File selection	
	private final MultiFileSelectionPanel fileSelectionField;

	//Sequence name option
	private final JCheckBox spaceCheckBox;
	private final JCheckBox viewEditHeadersCheckBox;
	
	//Background frequency selection
	private final BGChoicePanel bgChoice;
	
	/**
	 * The fields are assigned before initSettings and initLayout run, because both of those
	 * methods read them.
	 */
	public ImportSequenceSetMenu(){
		speciesComboBox = new GenericComboBox<Species>(Species.getSortedByName());
		fileSelectionField = new MultiFileSelectionPanel();
		spaceCheckBox = new JCheckBox("Extract Sequence name from header text up to first whitespace");
		spaceCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the FASTA header '>Chr1 blah blah blah' would be extracted as "
				+ "'Chr1'.  Otherwise, the entire header (except the '>') is used. (Keep in mind that the maximum allowed length for "
				+ "a <b>Sequence</b> name is "+StaticSettings.MAX_NAME_SIZE+".)", 100, "<br>"));
		// Whitespace truncation is on by default, so a header such as '>Chr1 blah' becomes 'Chr1'
		// unless the user unchecks it.
		spaceCheckBox.setSelected(true);
		viewEditHeadersCheckBox = new JCheckBox("View/edit header text before import");
		viewEditHeadersCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the submitted file(s) will be pre-scanned "
				+ "and you will be given the option to view and edit the extracted headers before import begins.", 100, "<br>"));
		bgChoice = new BGChoicePanel(false, true);
		
		// Settings are applied before layout, so the species combo already shows its default when
		// it is wrapped in the search panel.
		initSettings();
		initLayout();
	}
	private void initLayout(){
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		//Species combo panel
		mainPanel.add(GuiUtilityMethods.getComboPanelWithSearch(speciesComboBox, "Select Species", false));
		
		//Sequence Set
		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for Sequence Set"));
		annoPanel.add(seqSetAnno);
		mainPanel.add(annoPanel);
		
		//Sequence name options
		JPanel cbOuter = GuiUtilityMethods.getBasicBoxLayoutPanel("Sequence name options");
		JPanel cbPanel = GuiUtilityMethods.getCheckBoxPanelLeftAligned(spaceCheckBox);
		JPanel cbPanel2 = GuiUtilityMethods.getCheckBoxPanelLeftAligned(viewEditHeadersCheckBox);
		cbOuter.add(cbPanel);
		cbOuter.add(cbPanel2);
		mainPanel.add(cbOuter);
		
		//File selection panel
		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Load File(s)"));
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH,20));
		mainPanel.add(fileSelectionField);

		// When the background menu is hidden, the panel is still created and attemptToFinalize
		// still queries it for manual entry.
		if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()){
			mainPanel.add(bgChoice);
		}

		//Action listeners
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				GuiUtilityMethods.closeFrame(ImportSequenceSetMenu.this);
			}
		});
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				attemptToFinalize();
			}
		});

		add(mainPanel, BorderLayout.CENTER);		
	}
	
	private void initSettings(){
		// The species combo starts on C_alb rather than on the first sorted entry.
		speciesComboBox.setObjectAsSelected(Species.C_alb);
	}

	
	private void attemptToFinalize(){
		Species species = speciesComboBox.getCurrentSelectedObject();
		String annoName = seqSetAnno.getEntry(0, true);
		String annoDescription = seqSetAnno.getEntry(1, true);
		List<File> sourceFiles = fileSelectionField.getSelectedFiles();
		
		// Stays null unless manual entry is selected, and the null is passed through to the import
		// task unchanged.
		double[] acgtBG = null;
		if (bgChoice.isEnterManuallySelected()) acgtBG = bgChoice.getManualBackgroundFrequencies();
		
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):";
		// The duplicate-name lookup is an else branch, so the index is only queried for a
		// non-empty name, and each name can map to at most one Sequence Set.
		if (annoName.isEmpty()){
			error = true;
			errMessage += "<li>Sequence Set name field is blank";
		}else if (AnnoIndex.getInstance().sequenceSet_GET_BY_NAME(annoName) != null){
			error = true;
			errMessage += "<li>Sequence Set name already exists";
		}
		if (sourceFiles.isEmpty()){
			error = true;
			errMessage += "<li>No valid files selected";
		}
		// Each missing or null file adds its own item, so two missing files produce two "File not
		// found" lines.
		for (File sourceFile: sourceFiles){
			if (sourceFile == null || !sourceFile.exists()){
				error = true;
				errMessage += "<li>File not found";
			}
		}
		if (species == null){
			error = true;
			errMessage += "<li>Species not selected";
		}
		if (bgChoice.isEnterManuallySelected()){
			// Manual frequencies are accepted only when their sum lies between 0.90 and 1.01. For
			// example, 0.25 for each base sums to 1.00 and passes, 0.85 is rejected as too low,
			// and 1.02 is rejected as too high.
			if (bgChoice.getSumOfEnteredBackgroundFrequencies() < 0.90){
				error = true;
				errMessage += "<li>Sum of background frequencies should be close to 100%";
			}else if (bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01){
				error = true;
				errMessage += "<li>Sum of background frequencies cannot exceed 100%";
			}
		}
		if (error){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this, "");
			dialog.setVisible(true);
		}else{
			Map<File, List<String>> optionalHeaderOverride = null;
			
			//Offer optional override if user selects the view/edit header option
			if (viewEditHeadersCheckBox.isSelected()){
			
				//Find all headers
				String[] options = { "Yes", "No" };
				int n = JOptionPane.showOptionDialog(GUIController.getInstance().getFrame(), 
						"Do any of your file(s) have multiple headers?\n(If not, scan stops after first header is found)", 
						"Header extraction", JOptionPane.YES_NO_OPTION, 
						JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				// Only option 0 ("Yes") counts as multiple headers; choosing "No" or closing the
				// dialog, which returns -1, makes the scan stop at each file's first header.
				boolean hasMultipleHeaders = n == 0;
				FastaHeadersScript script = new FastaHeadersScript(sourceFiles, hasMultipleHeaders);
				GUIController.getInstance().launchScriptWithProgressModal(script,
						"Finding headers...", new Dimension(450, 150), "");
				ErrorReport er = script.getErrorReport();
				// If the scan fails, its errors are shown and the import is abandoned without
				// starting the database task.
				if (!script.finishedSuccessfully()) {
					er.showErrorMessages(this);
					return;
				}
				Map<File, List<String>> file2header = script.getResult();
				
				//Add data to editable text menu
				List<String> headers = new ArrayList<String>(); //File names
				List<List<String>> startVals = new ArrayList<List<String>>();
				// Counts one row per file name plus one per header and sizes the editor from it.
				// For example, 2 files with 3 headers each give 8 rows, so the height is 8 × 30 =
				// 240, clamped to the range 75 to 600.
				int numItems = 0;
				for (File f : sourceFiles) {
					headers.add(f.getName());
					numItems++;
					List<String> starts = new ArrayList<String>();
					startVals.add(starts);
					for (String name : file2header.get(f)) {
						numItems++;
						if (spaceCheckBox.isSelected()){
							// Applies the same whitespace rule the import task would use, so the
							// user edits the names that would actually be stored.
							starts.add(FileAndStringUtilities.getSubstringBeforeFirstWhitespaceIgnoreLeadingWhitespace(name));
						}else{
							starts.add(name);
						}
					}
				}
				TextEditMenu tem = new TextEditMenu(headers, startVals, StaticSettings.MAX_NAME_SIZE);
				int height = Math.max(75, Math.min(600, numItems * 30));
				GUIController.getInstance().launchInModalFrame(tem, new Dimension(500, height), "View/edit Sequence names");
				// Cancelling the editor aborts the whole import.
				if (!tem.wasSubmitted()) return;
				
				//Iterate through tem to get entries
				optionalHeaderOverride = new HashMap<File, List<String>>();
				Map<String, List<String>> header2text = tem.getResults();
				for (int i=0; i < sourceFiles.size(); i++){
					File f = sourceFiles.get(i);
					// The editor's results are keyed by file name, matching the headers list built
					// above, so each file is looked up by getName().
					List<String> text = header2text.get(f.getName());
					optionalHeaderOverride.put(f, text);
				}
			}
			
			DatabaseTask task = new ImportSequenceSetToDB(this, new SequenceSet(
					species, annoName, annoDescription),
					sourceFiles, acgtBG,
					spaceCheckBox.isSelected(), optionalHeaderOverride);
			task.runTaskWithModalProgressDisplay();

			// The frame closes only after a successful task and only when the global
			// close-after-completion setting is on; otherwise the buttons are re-enabled for
			// another attempt.
			if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(this);
			buttonsEnabled(true);
		}
	}
	
	private void buttonsEnabled(boolean enable){
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}

}
