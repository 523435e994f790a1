/*
 * Builds a Swing panel that gathers motif-search settings, checks them, and then runs two
 * background SwingWorker tasks one after the other. A ProcessSequenceTask fetches and refines the
 * sequences of the chosen Location Set, and when it finishes its listener hands those sequences to
 * a MotifFinderTask. That task streams each result back through newMotifResult into the results
 * table. The fields searchInProgress, currentPSU and currentMFT hold the run state that
 * updateButtons and cancelExistingTasks read. The sequence set combo drives the other choosers
 * through listeners, so those listeners must be attached before a sequence set is selected.
 */
package gui.menus.util.motifFinder;

import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.menus.components.alignment.AlignmentConstraintMenu;
import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.components.filters.CombinedFilterChooser;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.motiffinding.MotifFinderTask;
import utilities.motiffinding.MotifResultListener;
import utilities.motiffinding.MotifSearchConfiguration;
import utilities.motiffinding.MotifSearchResult;

/**
 * Registers itself with each MotifFinderTask it starts so that found motifs arrive through
 * newMotifResult.
 */
public class MotifFindingMenu extends JPanel implements MotifResultListener{

	private final JTabbedPane menuTabPane;
	private final JButton cancelButton, submitButton, abortButton;
	private final ProgressRibbon ribbon;

	private final MotifSearchSettingsPanel motifSettingsPanel;

	private final GenericComboBox<SequenceSet> ssCombo;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> bgLs2ssCombo;
	private final JToolTippedSpinner markovSpinner;
	/**
	 * Holds the synthetic "-- FULL SEQUENCE SET --" entries, one per sequence set, that
	 * initBackgroundFrequencyCombo creates; attemptToFinalize uses membership here to tell them
	 * apart from real location sets.
	 */
	private final Set<LocationSet> dummySeqSetsForBGFreqs = new HashSet<>();
	private final RefinementPanel refinementPanel;
	private final AlignmentConstraintMenu alignMenu;
	private final CombinedFilterChooser filterChoosers;

	private final MotifResultTable motifTable;
	private final JButton clearResultsTableButton;

	/**
	 * True from a passed validation until searchEnded runs; updateButtons uses it to switch
	 * between the Submit and Abort buttons.
	 */
	private boolean searchInProgress = false;
	/**
	 * Point at the running tasks so the abort and close buttons can cancel them; each is set to
	 * null in its own DONE handling.
	 */
	private ProcessSequenceTask currentPSU = null;
	private MotifFinderTask currentMFT = null;
	/**
	 * Incremented once per submitted search and passed to MotifFinderTask as its search number.
	 */
	private int numberOfSearches = 0;

	/**
	 * Creates every component first, then wires listeners, then applies the initial selection,
	 * then lays out. initSettings must come after initListeners, because its sequence set
	 * selection is what fills the dependent combos, the refinement panel and the alignment menu.
	 */
	public MotifFindingMenu(){
		AnnoIndex annoIndex = AnnoIndex.getInstance();
		BottomDisplay.getInstance().setText("");

		menuTabPane = new JTabbedPane();
		motifSettingsPanel = new MotifSearchSettingsPanel();
		cancelButton = new JButton(StaticSettings.ICON_NO);
		submitButton = new JButton(StaticSettings.ICON_GO);
		abortButton = new JButton("Cancel Search");
		submitButton.setToolTipText("Begin motif search using current settings");
		cancelButton.setToolTipText("Close utility");
		abortButton.setToolTipText("Abort current motif search");
		ribbon = new ProgressRibbon();
		ribbon.setBorder(new BevelBorder(BevelBorder.LOWERED));
		setLayout(new BorderLayout());


		ssCombo = new GenericComboBox<SequenceSet>(annoIndex.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(annoIndex.locationSet_GET_ALL_ORDERED(), annoIndex.locationSets_GET_SEQUENCESET_MAP());
		bgLs2ssCombo = initBackgroundFrequencyCombo(dummySeqSetsForBGFreqs);
		// Markov order starts at 4 and ranges from 0 to 5 in steps of 1; attemptToFinalize reads
		// it as an Integer.
		markovSpinner = new JToolTippedSpinner(new SpinnerNumberModel(4,0,5,1));
		filterChoosers = new CombinedFilterChooser();
		refinementPanel = new RefinementPanel();
		alignMenu = new AlignmentConstraintMenu(null, false, false);
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>Any base in each <b>Location</b> that is not conserved among the indicated number of genomes (among those selected for consideration) will be masked with the letter 'N'.  Any <b>Location</b> that is completely masked in this fashion (or has no alignment data) will be ignored.", 100, "<br>");
		alignMenu.setNumMatchesLabelAndTooltip("Minimum number of conserved genomes: ", tt);
		
		// The results table starts empty and only grows through newMotifResult until Clear Table
		// is pressed.
		motifTable = new MotifResultTable(new ArrayList<>());
		clearResultsTableButton = new JButton("Clear Table");
		clearResultsTableButton.setToolTipText("Remove all current results from table");
		clearResultsTableButton.setFont(clearResultsTableButton.getFont().deriveFont(10f));



		initListeners();
		initSettings();

		initLayout();
	}

	/**
	 * For each sequence set, in index order, keeps only the location sets for which a background
	 * frequency fetch returns non-null. It sorts them, inserts a synthetic full-sequence-set
	 * entry, and records which entries belong to that sequence set. The flat list carries the
	 * final order across all sequence sets, and the map gives membership per sequence set. The
	 * caller's set is filled with the synthetic entries so they can be recognized later.
	 */
	protected static GenericConditionalComboBox<LocationSet, SequenceSet> initBackgroundFrequencyCombo(Set<LocationSet> dummySeqSetsForBGFreqs) {
		AnnoIndex index = AnnoIndex.getInstance();
		Map<SequenceSet, Set<LocationSet>> seqSet2bgLocSets = new HashMap<SequenceSet, Set<LocationSet>>();
		List<SequenceSet> seqSets = index.sequenceSets_GET_ALL_ORDERED();
		List<LocationSet> allLocationSetsSorted = new ArrayList<LocationSet>();
		for (SequenceSet ss: seqSets){
			List<LocationSet> locationSets = index.locationSet_GET_BY_SEQUENCESET_ORDERED(ss);

			// The synthetic entry is typed Other, so the comparator below never treats it as a
			// promoter.
			LocationSet FULL_SEQUENCESET = new LocationSet("-- FULL SEQUENCE SET --", "", LocationType.Other, null, ss);
			FULL_SEQUENCESET.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
			dummySeqSetsForBGFreqs.add(FULL_SEQUENCESET);
			
			List<LocationSet> lsWithBG = new ArrayList<LocationSet>();
			for (LocationSet ls: locationSets) {
				//skip location sets that have no background frequencies
				try {
					if (DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(ls) != null) lsWithBG.add(ls);
				} catch (SQLException e) {
					e.printStackTrace();
				} 
			}
			
		
			// Promoter sets come first, ordered by location count from largest to smallest; ties
			// or a failed count fall back to compareTo. Non-promoters follow in compareTo order.
			// Example: promoters A(100) and B(300) and a non-promoter C sort as B, A, C.
			Collections.sort(lsWithBG, new Comparator<LocationSet>(){
				public int compare(LocationSet ls1, LocationSet ls2) {
					if (ls1.getLocationType() == LocationType.Promoter && ls2.getLocationType() != LocationType.Promoter) return -1;
					if (ls2.getLocationType() == LocationType.Promoter && ls1.getLocationType() != LocationType.Promoter) return 1;
					if (ls1.getLocationType() == LocationType.Promoter && ls2.getLocationType() == LocationType.Promoter) {
						try {
							long c1 = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls1);
							long c2 = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls2);
							if (c1 < c2) return 1;
							if (c1 > c2) return -1;
						} catch (SQLException e) {e.printStackTrace();}
						return ls1.compareTo(ls2);
					}
					return ls1.compareTo(ls2);
				}});
			
			//insert dummy before the first non-promoter location set, at the end if all are promoters, or alone if no location set has background frequencies
			for (int i=0; i<=lsWithBG.size(); i++) {
				if (i == lsWithBG.size() || lsWithBG.get(i).getLocationType() != LocationType.Promoter) {
					lsWithBG.add(i, FULL_SEQUENCESET);
					break;
				}
			}
			if (lsWithBG.isEmpty()) lsWithBG.add(FULL_SEQUENCESET);

			// Entries are appended per sequence set, so the combined list stays grouped by
			// sequence set in the index's order.
			allLocationSetsSorted.addAll(lsWithBG);
			Set<LocationSet> lsSet = new HashSet<LocationSet>(lsWithBG);
			seqSet2bgLocSets.put(ss, lsSet);
		}
		return new GenericConditionalComboBox<LocationSet, SequenceSet>(allLocationSetsSorted, seqSet2bgLocSets);
	}

	/**
	 * Changing the sequence set updates both location set combos, the refinement panel and the
	 * alignment menu. Changing the search location set rechecks the Submit button and updates the
	 * filter choosers.
	 */
	private void initListeners (){
		ssCombo.addListener(ls2ssCombo);
		ssCombo.addListener(bgLs2ssCombo);
		ssCombo.addListener(refinementPanel);
		ssCombo.addListener(new SelectionListener<SequenceSet>(){
			public void newSelection(SequenceSet ss) {
				alignMenu.setSequenceSet(ss);
			}});
		ls2ssCombo.addListener(new SelectionListener<LocationSet>(){
			public void newSelection(LocationSet ls) {updateButtons();}});
		ls2ssCombo.addListener(filterChoosers);

		// Closing cancels any running tasks and filters before the frame is removed, so no task
		// keeps running without a visible panel.
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				cancelExistingTasks();
				filterChoosers.cancelFilters();
				GuiUtilityMethods.closeFrame(MotifFindingMenu.this);
			}});
		submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {attemptToFinalize();
			}});
		// Abort only requests cancellation; the DONE listeners in attemptToFinalize and
		// motifSearchRequested then report the cancellation and call searchEnded.
		abortButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				cancelExistingTasks();
			}});
		// Empties the table only; it has no effect on a search that is running.
		clearResultsTableButton.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent event) {motifTable.clearAllMotifs();}
		});
	}	

	/**
	 * Tabs are added in the order Settings, Alignment, Filters, Results, which gives indices 0 to
	 * 3. The setToolTipTextAt and setBackgroundAt calls use those numbers, and attemptToFinalize
	 * picks the last tab as Results. Changing the tab order would therefore misplace tooltips,
	 * colours and that jump.
	 */
	private void initLayout(){
		setLayout(new BorderLayout());

		JPanel mainTabPanel = new JPanel();
		mainTabPanel.setLayout(new BoxLayout(mainTabPanel, BoxLayout.PAGE_AXIS));
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
		ssPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Controls which <b>Location Set</b>s are available in the two pulldown menus below.", 100, "<br>"));
		mainTabPanel.add(ssPanel);
		JPanel bgPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("Background Model Settings");
		JPanel bgLsPanel = GuiUtilityMethods.getPanelWithHeaderLabelGenericSearch(bgLs2ssCombo, "Location Set");
		JPanel bgSpinPanel = GuiUtilityMethods.getPanelWithHeaderLabel(markovSpinner, new Color(0,100,0), "Markov Order");
		bgPanel.add(bgSpinPanel);
		bgPanel.add(bgLsPanel);
		bgSpinPanel.setMaximumSize(new Dimension(150,200));
		bgSpinPanel.setBorder(new EmptyBorder(0, 0, 0, 6));
		bgPanel.setMaximumSize(new Dimension(2000, 20));
		bgLsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The background base frequencies from the selected <b>Location Set</b> are factored into the motif finding algorithm.", 100, "<br>"));
		mainTabPanel.add(bgPanel);
		JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set (to search for Motifs)");
		lsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Every <b>Location</b> in the selected <b>Location Set</b> will be searched for motifs (unless you use the filters below to select a subset of <b>Location<b>s).", 100, "<br>"));
		mainTabPanel.add(lsPanel);
		mainTabPanel.add(motifSettingsPanel);
		mainTabPanel.add(refinementPanel);
		mainTabPanel.add(Box.createVerticalGlue());
		menuTabPane.addTab("Settings", mainTabPanel);

		menuTabPane.addTab("Alignment Masking (optional)", alignMenu);
		menuTabPane.setToolTipTextAt(1, "Configure masking of sequences that are not well conserved.");
		menuTabPane.addTab("Filters (optional)", filterChoosers);
		menuTabPane.setToolTipTextAt(2, "<html>Configure filters that restrict the <b>Location</b>s searched.");
		
		menuTabPane.setBackgroundAt(1, new Color(0, 100, 255));
		menuTabPane.setBackgroundAt(2, Color.GREEN);

		JScrollPane tableScroll = new JScrollPane(motifTable);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(clearResultsTableButton, BorderLayout.CENTER);
		JPanel motifPanel = new JPanel(new BorderLayout());
		motifPanel.setBorder(new LineBorder(Color.BLACK, 1));
		motifPanel.add(tableScroll, BorderLayout.CENTER);
		bottom.setBorder(new LineBorder(Color.BLACK, 2));
		motifPanel.add(bottom, BorderLayout.SOUTH);
		menuTabPane.addTab("Results", motifPanel);
		menuTabPane.setBackgroundAt(3, Color.YELLOW);
		tableScroll.getViewport().setOpaque(true);
		tableScroll.getViewport().setBackground(Color.BLACK);
		menuTabPane.setToolTipTextAt(3, "All search results are added to the table in this tab.");
		
		//init bottom
		JPanel buttonPanel = new JPanel(new GridLayout(1,3));
		buttonPanel.add(submitButton);
		buttonPanel.add(abortButton);
		buttonPanel.add(cancelButton);
		JPanel p = new JPanel(new BorderLayout());
		p.add(buttonPanel, BorderLayout.CENTER);
		p.add(ribbon, BorderLayout.SOUTH);

		//add all to this panel
		add(p, BorderLayout.SOUTH);
		add(menuTabPane, BorderLayout.CENTER);
	}

	/**
	 * Enables Submit and Close but not Abort, then selects the preferred sequence set, or else the
	 * first one. The listeners then fill the dependent combos, and updateButtons reruns whenever
	 * the location set combo reports a selection.
	 */
	private void initSettings(){
		buttonsEnabled(true, true, false);
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (seqSet != null) ssCombo.setObjectAsSelected(seqSet);
		else ssCombo.setFirstObjectAsSelected();
		ribbon.setText(" Awaiting configuration...");
	}

	/**
	 * Jumps to the Results tab and disables all buttons while it reads every setting. It gathers
	 * every problem into one HTML list before deciding anything. On error it shows the list,
	 * restores the buttons and returns false. Otherwise it marks a search as running, blocks
	 * closing of the parent dialog, and starts the sequence task, whose DONE handler continues in
	 * motifSearchRequested.
	 */
	private boolean attemptToFinalize(){

		SoundController.getInstance().playClick1();
		menuTabPane.setSelectedIndex(menuTabPane.getTabCount()-1);

//		disable widgets for duration of run
		buttonsEnabled(false, false, false);

//		check to see if there are problems with the filter settings
		LocationSet sourceLocationSet = ls2ssCombo.getCurrentSelectedObject();
		RefinementPanel.RefinementCriteria refineCriteria = refinementPanel.getRefinementCriteriaIfActivated();
		OverlapFilter overlapFilter = filterChoosers.getCurrentOverlapFilter(true);
		DataFilter dataFilter = filterChoosers.getCurrentDataFilter(true);
		AlignmentConstraintSettings alignSettings = alignMenu.getAlignSettings();
		Annotated bgSourceLsOrSs = bgLs2ssCombo.getCurrentSelectedObject();
		// A synthetic full-sequence-set choice is replaced by its SequenceSet, so the background
		// model uses the whole sequence set rather than a location set.
		if (bgSourceLsOrSs != null && dummySeqSetsForBGFreqs.contains(bgSourceLsOrSs)) bgSourceLsOrSs = ((LocationSet)bgSourceLsOrSs).getSequenceSet();
		// The configuration is built before validation, with whatever background source was
		// chosen; it is only used if every check below passes.
		final MotifSearchConfiguration config = motifSettingsPanel.getSearchConfiguation(bgSourceLsOrSs, (Integer)markovSpinner.getValue());
		
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		if (sourceLocationSet == null){
			error = true;
			errMessage += "<li>No Location Set selected";
		}
		if (bgSourceLsOrSs == null) {
			error = true;
			errMessage += "<li>No Location Set selected for background settings";
		} else if (!dummySeqSetsForBGFreqs.contains(bgSourceLsOrSs)) {
			// A SequenceSet source fails the instanceof test, so only real location sets get their
			// size checked.
			try {
			if (bgSourceLsOrSs instanceof LocationSet) {
				long count = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT((LocationSet)bgSourceLsOrSs);
				// Rejects a background Location Set with more than 500000 Locations unless the
				// Markov order is 0. For example, 600000 Locations with order 2 is refused, but
				// with order 0 it is accepted.
				if (count > 500000 && (Integer)markovSpinner.getValue() > 0) {
					error = true;
					errMessage += "<li>Location Sets with more than 500000 Locations cannot be used for background settings with markov > 0";
				}
			}
			} catch (SQLException e) {
				e.printStackTrace();
				if ((Integer)markovSpinner.getValue() > 0) {
					error = true;
					errMessage += "<li>Could not determine the number of Locations in the background Location Set";
				}
			}
		}

		// A null result while the alignment menu is active means its inputs could not be turned
		// into settings.
		if (alignSettings == null && alignMenu.isActive()){
			error = true;
			errMessage += "<li>Alignment Menu configuration error";
		}
		// Non-null settings need at least one genome and no more required matches than genomes.
		// For example, 3 selected genomes with 4 required is refused.
		if (alignSettings != null) {
			if (alignSettings.getIndices().length== 0) {
				error = true;
				errMessage += "<li>Alignment constraint enabled but no genomes selected.";
			} else if (alignSettings.getNumRequiredToPass() > alignSettings.getIndices().length) {
				error = true;
				errMessage += "<li>Alignment settings invalid: more genomes required to pass than are selected";
			}
		}

		if (error){
			SoundController.getInstance().playError();
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			dialog.setVisible(true);
			// updateButtons restores Submit and Close, which were turned off at the start of this
			// method.
			updateButtons();
			return false;
		}

		//everything checks out, setup variables
		final Species species = sourceLocationSet.getSequenceSet().getSpecies();
		final ProjectAnno project = sourceLocationSet.getProjectAnno();
		searchInProgress = true;
		ribbon.setProgressEnabled(true);
		ribbon.setProgress(0);
		updateButtons();
		// The parent dialog cannot be closed during a search; searchEnded allows it again.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		//start processSeqThread
		numberOfSearches++;
		// Captured as a final copy because numberOfSearches may change before the sequence task
		// finishes.
		final int searchNum = numberOfSearches;
		final ProcessSequenceTask psu = new ProcessSequenceTask(sourceLocationSet, refineCriteria, overlapFilter, dataFilter, alignSettings);
		currentPSU = psu;
		ribbon.setText(" Fetching and refining sequence...");
		SoundController.getInstance().playClick1();

		//start the motif search once the sequences have been fetched
		psu.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getNewValue() == SwingWorker.StateValue.DONE){
					currentPSU = null;
					if (psu.isCancelled()){
						ribbon.setText(" Cancelled...");
						searchEnded();
					}else{
						try{
							List<String> seqs = psu.get();
							ribbon.setText(" Found "+seqs.size()+" sequence(s)");
							motifSearchRequested(species, project, searchNum, seqs, config);
						}catch (Exception e){
							String msg = e.getMessage();
							msg = msg != null ? msg.replaceAll("^.*ption:\\s*", "") : "Error!";
							if (e.getMessage() == null) e.printStackTrace();
							JOptionPane.showMessageDialog(MotifFindingMenu.this, msg);
							ribbon.setText(" Scan aborted.");
							searchEnded();
						}
					}
				}
			}});
		psu.execute();
		return true;
	}

	/**
	 * Drops sequences shorter than the motif size from the list in place and asks before
	 * continuing. It stops if fewer than two sequences remain, and warns when the average length
	 * is large. Every early exit calls searchEnded so the buttons and the dialog close action are
	 * restored.
	 */
	private void motifSearchRequested(final Species species, final ProjectAnno project, final int searchNum, final List<String> seqs, final MotifSearchConfiguration config) {
		//trim any seqs too small
		Iterator<String> iter = seqs.iterator();
		int tooSmallSeqs = 0;
		while(iter.hasNext()) {
			String seq = iter.next();
			if (seq.length() < config.getMotifSize()) {
				tooSmallSeqs ++;
				iter.remove();
			}
		}
		if (tooSmallSeqs > 0) {
			String[] options = {"Yes", "Abort"};
			int n = JOptionPane.showOptionDialog(this,
					tooSmallSeqs + " Location(s) were smaller than the requested motif size. \n" +
					"Ignore them and continue?",
					"",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			// Index 1 is "Abort"; closing the dialog returns -1, which falls through and continues
			// with the shortened list.
			if (n ==1 ) {
				ribbon.setText(" Search cancelled.");
				searchEnded();
				return;
			}
		}

		//at least two sequences are needed for a search
		String dialogMsg = null;
		if (seqs.size() < 2) dialogMsg = "Search cancelled.  Only found ("+seqs.size()+") Location(s)";
		if (dialogMsg != null) {
			ribbon.setText(" Search cancelled.");
			JOptionPane.showMessageDialog(this, dialogMsg);
			searchEnded();
			return;
		}

		//check the size
		long ttlBases = 0;
		for (int i=0; i<seqs.size(); i++) {
			ttlBases += seqs.get(i).length();
		}
		// The average is rounded to the nearest base. For example, 3 sequences totalling 16000
		// bases average 5333, which is above 5000 and triggers the prompt.
		long avgLength = Math.round((double)ttlBases/seqs.size());
		if (avgLength > 5000) {
			String[] options = {"Continue", "Cancel"};
			int n = JOptionPane.showOptionDialog(this,
					"Your average sequence length is " + NumberFormat.getInstance().format(avgLength) + " bases"+
					".  This will result in a very slow\n"+
					" search (sequence length is more limiting than the number of sequences).\n\n" +
					"Would you like to continue or cancel and refine your search?",
					"",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (n == 1) {
				ribbon.setText(" Search cancelled.");
				searchEnded();
				return;
			}
		}

		ribbon.setText(" Searching " + seqs.size() + " sequences for motifs...");
		final MotifFinderTask task = new MotifFinderTask(species, project, searchNum, seqs.toArray(new String[seqs.size()]), config, null);
		currentMFT = task;
		// Routes this task's progress value, status text and progress type to the ribbon. Any
		// other event whose new value is DONE ends the search, with or without cancellation.
		task.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())){
					ribbon.setProgress((Integer) evt.getNewValue());
				}
				else if (MotifFinderTask.STATUS_REPORT.equals(evt.getPropertyName())) ribbon.setText(" " + evt.getNewValue().toString());
				else if (MotifFinderTask.PROGRESS_TYPE.equals(evt.getPropertyName())){
					if (evt.getNewValue().equals(MotifFinderTask.INDETERMINATE)) ribbon.setIndeterminate(true);
					else ribbon.setIndeterminate(false);
				}
				else if (evt.getNewValue() == SwingWorker.StateValue.DONE){
					if (task.isCancelled()) {
						ribbon.setText(" Cancelled...");
						SoundController.getInstance().playFootstep();
						searchEnded();
					} else {
					SoundController.getInstance().playFootstep();
					currentMFT = null;
					try{
						// get is called only to surface an exception from the task; its return
						// value is not used here.
						task.get();
						ribbon.setText(" Search complete!");
					}catch (Exception e){
						ribbon.setText(" Error!");
						e.printStackTrace();
					}finally{
						searchEnded();
					}
				}}
			}});
		// Attached before execute so that every result the task reports reaches the table.
		task.addMotifListener(this);
		task.execute();
	}	

	/**
	 * Every way a search ends, whether by cancellation, error, user refusal or completion, comes
	 * through here. That resets the run flag, hides progress, allows closing again and recomputes
	 * the buttons.
	 */
	private void searchEnded(){
		searchInProgress = false;
		ribbon.setProgressEnabled(false);
		GuiUtilityMethods.enableCloseOfParentalJDialog(MotifFindingMenu.this);
		updateButtons();
	}

	/**
	 * Submit needs both an idle state and a search location set; Close is always available; Abort
	 * only during a search.
	 */
	private void updateButtons(){
		final boolean enableAbort = searchInProgress;
		final boolean enableSubmit =  !searchInProgress && ls2ssCombo.getCurrentSelectedObject() != null;
		buttonsEnabled(enableSubmit, true, enableAbort);
	}
	private void cancelExistingTasks(){
		// cancel(false) does not interrupt running work; each task's DONE listener handles the
		// cancelled outcome.
		if (currentPSU !=null)currentPSU.cancel(false);
		if (currentMFT !=null)currentMFT.cancel(false); 
	}
	
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel, boolean enableAbort){
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
		abortButton.setEnabled(enableAbort);
	}

	/**
	 * Called by the running MotifFinderTask for each result; results from every search so far
	 * accumulate in the same table.
	 */
	public void newMotifResult(MotifSearchResult result) {
		motifTable.addMotif(result);
	}
}
