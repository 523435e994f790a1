package gui.menus.util.motifFinder;

import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.main.BottomDisplay;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.motiffinding.MotifFinderTask;
import utilities.motiffinding.MotifResultListener;
import utilities.motiffinding.MotifSearchConfiguration;
import utilities.motiffinding.MotifSearchResult;

/**
 * Motif finder that searches sequences pasted in by the user.
 */
public class MotifFindingUtilityFromSequences extends JPanel implements MotifResultListener {

	//Members
	private final JTabbedPane menuTabPane;
	private final JButton cancelButton;
	private final JButton submitButton;
	private final JButton abortButton;
	private final ProgressRibbon ribbon;

	private final MotifSearchSettingsPanel motifSettingsPanel;

	//search settings panel
	private final GenericComboBox<SequenceSet> ssCombo;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> bgLs2ssCombo; // uses Location Set
	/**
	 * This set is filled by initBackgroundFrequencyCombo and marks which combo entries stand for a
	 * SequenceSet rather than a real LocationSet.
	 */
	private final Set<LocationSet> dummySeqSetsForBGFreqs = new HashSet<>();
	private final JToolTippedSpinner markovSpinner;

	//Motif Paste panel
	private final JTextArea pastedSequenceTextArea;

	//Results panel
	private final MotifResultTable motifTable;
	private final JButton clearResultsTableButton;

	/**
	 * This is true from submission until searchEnded and drives which buttons updateButtons
	 * enables.
	 */
	private boolean searchInProgress = false;
	private ProcessPromotersTask currentPSU = null;
	private MotifFinderTask currentMFT = null;
	/**
	 * This increments once per started search and is never reset while the panel exists.
	 */
	private int numberOfSearches = 0;

	/**
	 * Default constructor
	 */
	public MotifFindingUtilityFromSequences() {
		BottomDisplay.getInstance().setText(""); //so that GUI wont retain info about last object that was pressed

		menuTabPane = new JTabbedPane();
		motifSettingsPanel = new MotifSearchSettingsPanel();
		ssCombo = new GenericComboBox<>(AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED());
		bgLs2ssCombo = MotifFindingMenu.initBackgroundFrequencyCombo(dummySeqSetsForBGFreqs);
		// The Markov order defaults to 4 and ranges from 0 to 5 in steps of 1.
		markovSpinner = new JToolTippedSpinner(new SpinnerNumberModel(4, 0, 5, 1));

		cancelButton = new JButton(StaticSettings.ICON_NO);
		submitButton = new JButton(StaticSettings.ICON_GO);
		abortButton = new JButton("Cancel Search");
		submitButton.setToolTipText("Begin motif search using current settings");
		cancelButton.setToolTipText("Close utility");
		abortButton.setToolTipText("Abort current motif search");

		ribbon = new ProgressRibbon();
		ribbon.setBorder(new BevelBorder(BevelBorder.LOWERED));

		//init panel for pasting, needs to be done before initListeners() is called
		pastedSequenceTextArea = new JTextArea();

		//init results table.
		this.setLayout(new BorderLayout());
		motifTable = new MotifResultTable(new ArrayList<>());
		clearResultsTableButton = new JButton("Clear Table");
		clearResultsTableButton.setToolTipText("Remove all current results from table");
		clearResultsTableButton.setFont(clearResultsTableButton.getFont().deriveFont(10f));

		initListeners();
		initSettings();
		initLayout();
	}

	/**
	 * Initialize action listeners
	 */
	private void initListeners() {
		ssCombo.addListener(bgLs2ssCombo); //linking ss combo to bg frequency combo

		cancelButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Running tasks are cancelled before the frame is closed.
				cancelExistingTasks();
				GuiUtilityMethods.closeFrame(MotifFindingUtilityFromSequences.this);
			}
		});
		submitButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
		abortButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				cancelExistingTasks();
			}
		});
		clearResultsTableButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				motifTable.clearAllMotifs();
			}
		});


	}

	/**
	 * Initialize dialog layout
	 */
	private void initLayout() {
		//MAIN PANEL, LOCATION SET SETTINGS
		this.setLayout(new BorderLayout());
		JPanel mainTabPanel = new JPanel();
		mainTabPanel.setLayout(new BoxLayout(mainTabPanel, BoxLayout.PAGE_AXIS));

		//ABSTRACT SETTINGS AND PRESET CHOOSING
		mainTabPanel.add(motifSettingsPanel);
		//SEQUENCE SET SETTINGS
		JPanel outerbgPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Background Model Settings");
		JPanel bgPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		//sequence set
		JPanel bgSsPanel = GuiUtilityMethods.getPanelWithHeaderLabel(ssCombo.getJComboBox(), Color.BLACK, "Sequence Set");
		//Location Set

		JPanel bgLsPanel = GuiUtilityMethods.getPanelWithHeaderLabelGenericSearch(bgLs2ssCombo, "Location Set");
		//Spinner
		JPanel bgSpinPanel = GuiUtilityMethods.getPanelWithHeaderLabel(markovSpinner, new Color(0,100,0), "Markov Order");
		bgPanel.add(bgSpinPanel);
		bgPanel.add(bgLsPanel);
		bgSpinPanel.setMaximumSize(new Dimension(150,200));
		bgSpinPanel.setBorder(new EmptyBorder(0,0,0,10));
		bgPanel.setMaximumSize(new Dimension(2000,20));
		bgLsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The background base frequencies from the selected <b>Location Set</b> are factored into the motif finding algorithm.", 100, "<br>"));


		outerbgPanel.add(bgSsPanel);
		outerbgPanel.add(Box.createVerticalStrut(2));
		outerbgPanel.add(bgPanel);
		mainTabPanel.add(outerbgPanel);

		mainTabPanel.add(Box.createVerticalGlue());
		menuTabPane.addTab("Settings", mainTabPanel);

		//Paste sequence panel
		JPanel pasteSeqTab = new JPanel(new BorderLayout());
		JPanel geneNamePanel = new JPanel();
		geneNamePanel.setLayout(new BorderLayout());

		JScrollPane textScroll = new JScrollPane(pastedSequenceTextArea);

		geneNamePanel.add(textScroll, BorderLayout.CENTER);

		JLabel header = GuiUtilityMethods.getHeaderLabel("Enter sequences below");
		header.setFont(header.getFont().deriveFont(12f));
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>Paste your return-delimited sequences in this panel.  "
				+ "FASTA headers (e.g. '>MyGeneName') will be ignored, all other lines will be assumed to be independent sequences.", 100, "<br>");
		header.setToolTipText(tt);
		geneNamePanel.add(header,BorderLayout.NORTH); //paste sequences label

		pasteSeqTab.add(geneNamePanel, BorderLayout.CENTER);

		menuTabPane.addTab("Paste Sequences", pasteSeqTab);
		// Index 1 is the Paste Sequences tab and depends on the addTab order above.
		menuTabPane.setToolTipTextAt(1, tt);


		//RESULTS PANEL
		JScrollPane tableScroll = new JScrollPane(motifTable); 
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(clearResultsTableButton, BorderLayout.CENTER); 


		JPanel motifPanel = new JPanel(new BorderLayout());
		motifPanel.setBorder(new LineBorder(Color.BLACK, 1));
		motifPanel.add(tableScroll, BorderLayout.CENTER);
		bottom.setBorder(new LineBorder(Color.BLACK, 2));
		motifPanel.add(bottom, BorderLayout.SOUTH);
		menuTabPane.addTab("Results", motifPanel);
		// Index 2 is the Results tab, the third tab added.
		menuTabPane.setBackgroundAt(2, Color.YELLOW);

		tableScroll.getViewport().setOpaque(true);
		tableScroll.getViewport().setBackground(Color.BLACK);



		//Adding tooltip to the Results tab
		menuTabPane.setToolTipTextAt(2, "All search results are added to the table in this tab.");
		//BOTTOM PANEL WITH BUTTONS AND RIBBON
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
		buttonPanel.add(submitButton);
		buttonPanel.add(abortButton);
		buttonPanel.add(cancelButton);

		JPanel p = new JPanel(new BorderLayout());
		p.add(buttonPanel,BorderLayout.CENTER);
		p.add(ribbon, BorderLayout.SOUTH);
		this.add(p, BorderLayout.SOUTH);



		this.add(menuTabPane, BorderLayout.CENTER);
	}

	/**
	 * Initialize all settings (combo boxes, text fields)
	 */
	private void initSettings() {
		// At startup, go and cancel are enabled but abort is not.
		buttonsEnabled(true, true,false);        //enable go and cancel, but not abort

		//SequenceSet combo box
		ssCombo.setFirstObjectAsSelected();

		//other stuff
		ribbon.setText(" Awaiting configuration...");
	}

	/**
	 * Attempts to finalize this popup, starting the search process.
	 * @return        "True" if finalization was successful and the search was started, "false" if not.
	 */
	private boolean attemptToFinalize() {
		SoundController.getInstance().playClick1();
		// All buttons stay disabled while validating so a second click cannot start another
		// search. updateButtons restores them on an error.
		buttonsEnabled(false,false, false);

		//gather genomic info
		List<String> submittedSeqs = getSubmittedSequences(pastedSequenceTextArea.getText()); //get sequences from text field
		Annotated bgSourceLsOrSs =bgLs2ssCombo.getCurrentSelectedObject();
		if (bgSourceLsOrSs != null) {
			if(this.dummySeqSetsForBGFreqs.contains(bgSourceLsOrSs)) {
				// Entries in dummySeqSetsForBGFreqs are LocationSets that stand for a whole
				// SequenceSet, so the background source is swapped for that SequenceSet before the
				// configuration is built.
				bgSourceLsOrSs = ((LocationSet) bgSourceLsOrSs).getSequenceSet();
			}
		}
		// The configuration receives the background source after the dummy-set swap, and it may
		// still be null here. That case is reported below.
		MotifSearchConfiguration config = motifSettingsPanel.getSearchConfiguation(bgSourceLsOrSs, (Integer) markovSpinner.getValue());

		//validate the settings
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";

		// At least two sequences are needed to search.
		if (submittedSeqs.isEmpty()) {
			error =true;
			errMessage += "<li>No valid sequences entered";
		}
		else if (submittedSeqs.size() == 1) {
			error = true;
			errMessage += "<li>More than one sequence is required";
		}



		//SEQUENCE SET SETTINGS
		if (bgSourceLsOrSs == null) {
			error = true;
			errMessage += "<li>No Location Set selected for background settings";
		}
		else {//can potentially be size restricted, do some error checking on the size of the LocationSet
			// The location count limit applies only to real LocationSets; swapped SequenceSets are
			// not size-checked.
			if (!dummySeqSetsForBGFreqs.contains(bgSourceLsOrSs) && bgSourceLsOrSs instanceof LocationSet) {
				try {
					long count = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT((LocationSet) bgSourceLsOrSs);
					//if more than X locations, and if markov> 0, then don't allow
					if (count > 500000 && (Integer) markovSpinner.getValue() > 0) {
						error = true;
						errMessage += "<li>Location Sets with more than " + 500000 + " Locations cannot be used for background settings with markov > 0";
					}
				} catch (SQLException e) {
					e.printStackTrace();
					if ((Integer) markovSpinner.getValue() > 0) {
						error = true;
						errMessage += "<li>Could not determine the number of Locations in the background Location Set";
					}
				}
			}
		}

		if (error) {
			SoundController.getInstance().playError();
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(),"");
			dialog.setVisible(true);
			updateButtons();
			return false;
		}

		//if successful, bring the result tab into view.
		menuTabPane.setSelectedIndex(menuTabPane.getTabCount() - 1);

		// Pasted sequences are not tied to a species or project, so fixed values are passed to the
		// task.
		Species species = Species.OTHER;
		ProjectAnno project = null;

		//start processing
		searchInProgress = true;
		ribbon.setProgressEnabled(true);
		ribbon.setProgress(0);
		numberOfSearches++;
		// This number is captured for the task so results from successive searches carry distinct
		// search numbers.
		final int searchNum=numberOfSearches;
		updateButtons();
		// Closing the parent dialog stays blocked from here on, so every later exit path,
		// including each cancel in motifSearchRequested and the task's DONE event, must call
		// searchEnded to re-enable it.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		//start search
		ListIterator<String> iter = submittedSeqs.listIterator();
		while (iter.hasNext()) {
			String seq = iter.next();
			// Input was already upper-cased, so any character other than A, C, G or T becomes 'N',
			// e.g. "ACRT" becomes "ACNT". Length is kept, so the later motif-size filter sees the
			// original lengths.
			seq = seq.replaceAll("[^ACGTacgt]", "N"); //replaces any ambiguous nucleotides with an 'N'
			iter.set(seq);
		}
		SoundController.getInstance().playClick1();
		motifSearchRequested(species, project, searchNum, submittedSeqs, config);
		return true;
	}



	private void motifSearchRequested(Species species, ProjectAnno project, int searchNum, List<String> seqs, MotifSearchConfiguration config) {

		//remove seqs smaller than requested length from the list of sequences
		Iterator<String> iter = seqs.iterator();
		int tooSmallSeqs = 0;
		while (iter.hasNext())  {
			String seq = iter.next();
			// This removes entries from the caller's list in place. Sequences exactly as long as
			// the motif are kept.
			if (seq.length() < config.getMotifSize()) {
				tooSmallSeqs++;
				iter.remove();
			}
		}

		if(tooSmallSeqs > 0) {
			String[] options = new String[] { "Yes", "Abort"};
			int n = JOptionPane.showOptionDialog(this,
					tooSmallSeqs + " Location(s) were smaller than the requested motif size. \n"
							+ "Ignore them and continue?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// Index 1 is "Abort". Closing the dialog returns -1, which falls through and continues
			// the search.
			if (n == 1) {
				ribbon.setText(" Search cancelled.");
				searchEnded();
				return;
			}
		}

		//error checking before proceeding!
		//if not enough Locations were found, cancel with a dialog box explaining the error.
		String dialogMsg = null;
		// This repeats the two-sequence minimum, because the motif-size filter above can drop the
		// count below two.
		if (seqs.size() < 2 ) {
			dialogMsg = "Search cancelled.  Only found ("+seqs.size()+") Location(s)";
		}
		if (dialogMsg != null) {
			ribbon.setText(" Search cancelled.");
			JOptionPane.showMessageDialog(this, dialogMsg);
			searchEnded();
			return;
		}

		//check to see if average size is too large if so, warn the user and if yes, don't bother running
		long ttlBases = 0;
		for (int i = 0; i < seqs.size(); ++i) {
			ttlBases += seqs.get(i).length();
		}
		// The average is rounded before comparing, e.g. lengths 2000, 3000 and 3001 give 8001/3 =
		// 2667, which warns, while an average of 2500.4 rounds to 2500 and does not.
		long avgLength = Math.round((((double) ttlBases) / seqs.size()));
		if (avgLength > 2500) {
			//warn user
			String[] options = new String[] { "Continue", "Cancel"};
			int n = JOptionPane.showOptionDialog(this,
					"Your average sequence length is "+ NumberFormat.getInstance().format(avgLength) +" bases.  This will result in a very slow\n "
							+ "search (sequence length is more limiting than the number of sequences).\n\nWould you like to continue or cancel and refine your search?",
							"", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// Index 1 is "Cancel". Closing the dialog continues the search.
			if (n == 1) {
				ribbon.setText(" Search cancelled.");
				searchEnded();
				return;
			}
		}
		//proceed with creating a task

		ribbon.setText(" Searching "+ seqs.size() + " sequences for motifs...");
		final MotifFinderTask task = new MotifFinderTask(species, project, searchNum, seqs.toArray(new String[seqs.size()]), config, null);
		currentMFT = task;
		task.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					// Progress events only move the bar, so return early.
					ribbon.setProgress((Integer) evt.getNewValue());
					return;
				} else if (MotifFinderTask.STATUS_REPORT.equals(evt.getPropertyName())) {
					ribbon.setText(" " + evt.getNewValue().toString());
				} else if (MotifFinderTask.PROGRESS_TYPE.equals(evt.getPropertyName())) {
					if (evt.getNewValue().equals(MotifFinderTask.INDETERMINATE)) ribbon.setIndeterminate(true);
					else ribbon.setIndeterminate(false);
				} else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					if (task.isCancelled()) {
						ribbon.setText(" Cancelled...");
						SoundController.getInstance().playFootstep();
						searchEnded();
					} else {
						SoundController.getInstance().playFootstep();
						// This clears the finished task so a later abort or close does not cancel
						// it.
						currentMFT = null;
						try {
							task.get();
							ribbon.setText(" Search complete!");
						}
						catch (Exception e) {
							ribbon.setText(" Error!");
							e.printStackTrace();
						}
						finally {
							searchEnded();
						}
					}
				}
			}
		});
		// Results arrive one at a time through newMotifResult.
		task.addMotifListener(this);
		task.execute();
	}

	/**
	 * Upon a search finishing, resets the buttons and showing on MotifFinder to be ready for a new search.
	 */
	private void searchEnded() {
		// Reset the state first so updateButtons re-enables submit and disables abort.
		searchInProgress = false;
		ribbon.setProgressEnabled(false);
		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		updateButtons();        
	}

	/**
	 * cancel(false) asks the tasks to stop without interrupting a running thread. The DONE event
	 * then ends the search.
	 */
	private void cancelExistingTasks() {
		if (currentPSU != null) currentPSU.cancel(false);
		if (currentMFT != null) currentMFT.cancel(false);
	}

	private void updateButtons() {
		// Abort is enabled only during a search and submit only outside one. Cancel is always
		// enabled.
		boolean enableAbort = searchInProgress;
		boolean enableSubmit = !searchInProgress;
		buttonsEnabled(enableSubmit, true, enableAbort);
	}

	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel, boolean enableAbort) {
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
		abortButton.setEnabled(enableAbort);
	}

	//each result reported by the MotifFinderTask is added to the results table
	@Override
	public void newMotifResult(MotifSearchResult result) {
		motifTable.addMotif(result);
	}

	/**
	 * Simple helper method that gets all sequences entered on new lines and adds the sequences to the list
	 * @param fieldText the entered text, with new lines for each sequence
	 * @return        A list of all sequences, upper-cased, one sequence per item.
	 */
	public static List<String> getSubmittedSequences(String fieldText) {
		// The returned list is a new, modifiable list; attemptToFinalize and motifSearchRequested
		// change it in place.
		List<String> seqs = new ArrayList<String>();
		// Either line-break character splits the text, so "\r\n" leaves an empty entry that the
		// isEmpty check drops.
		String entries[] = fieldText.split("[\\n\\r]"); //splits the entries, new lines mark the end variables
		for (String entry : entries) {
			entry =entry.trim(); //take away any whitespace on the bounds
			// Trimming happens first, so an indented ">name" line is still skipped as a header.
			if(!entry.startsWith(">") && !entry.isEmpty()) {
				seqs.add(entry.toUpperCase()); //adding new sequences, converted to upper case
			}
		}
		return seqs;
	}

}
