/*
 * A Swing panel that collects a gene Location Set, a list of gene names, promoter settings and
 * motif search settings, then runs a search in two background stages. On submit, a
 * ProcessPromotersTask fetches promoter sequences for the names. Its DONE listener reports which
 * names failed, asks whether to go on, and passes the sequences to motifSearchRequested. That
 * method filters them and starts a MotifFinderTask, whose results arrive through newMotifResult
 * into the results table. The fields searchInProgress, currentPSU and currentMFT track the running
 * stage, and the abort and completion paths call searchEnded to reset them and refresh the
 * buttons.
 */
package gui.menus.util.motifFinder;

import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.location.gene.GeneAnno;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.menus.components.commonelements.GeneNameEntryPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.PromoterCalibrationPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import javax.swing.border.LineBorder;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.motiffinding.MotifFinderTask;
import utilities.motiffinding.MotifResultListener;
import utilities.motiffinding.MotifSearchConfiguration;
import utilities.motiffinding.MotifSearchResult;
import utilities.sequence.MarkovChain;

/**
 * Motif finding utility for promoters.
 *  
 */

public class MotifFindingUtilityFromPromoters extends JPanel implements MotifResultListener{
	
	/**
	 * Three tabs, in the order initLayout adds them: Settings (index 0), Gene Names (index 1) and
	 * Results (last).
	 */
	private final JTabbedPane menuTabPane; // menu tabs
	private final JButton cancelButton;
	private final JButton submitButton;
	private final JButton abortButton;
	private final ProgressRibbon ribbon;

	private final MotifSearchSettingsPanel motifSettingsPanel;  // settings components
	/**
	 * Order of the Markov background model; starts at 4 and is limited to 0 through 5 in steps of
	 * 1.
	 */
	private final JToolTippedSpinner markovSpin;
		
	private final GeneNameEntryPanel genePanel;
	private final GenericComboBox<SequenceSet> ssCombo;
	/**
	 * Lists the Gene-type Location Sets that belong to the Sequence Set chosen in ssCombo; its
	 * selection decides whether submit is enabled.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> geneLs2ssCombo;
	private final PromoterCalibrationPanel promoterSettingsPanel;
		
	private final MotifResultTable motifTable; // results table
	private final JButton clearResultsTableButton;

	/**
	 * True from a valid submit until searchEnded; updateButtons reads it to choose between submit
	 * and abort.
	 */
	private boolean searchInProgress = false; // state trackers
	/**
	 * Promoter fetch task while it runs; cleared in its DONE listener so abort stops targeting it.
	 */
	private ProcessPromotersTask currentPSU= null; 
	private MotifFinderTask currentMFT = null;
	/**
	 * Counts submitted searches so each MotifFinderTask gets its own number; the third valid
	 * submit passes 3.
	 */
	private int numberOfSearches = 0;
	
	public MotifFindingUtilityFromPromoters(){
		AnnoIndex annoIndex = AnnoIndex.getInstance();
		// Clears any text left in the shared bottom display by earlier use.
		BottomDisplay.getInstance().setText(""); // wipe any garbage away
		this.menuTabPane = new JTabbedPane();
		this.motifSettingsPanel = new MotifSearchSettingsPanel();		
		this.markovSpin = new JToolTippedSpinner(
			new SpinnerNumberModel(4, 0, 5, 1));
		this.cancelButton = new JButton(StaticSettings.ICON_NO);
		this.submitButton = new JButton(StaticSettings.ICON_GO);
		this.abortButton = new JButton("Cancel Search");
		this.submitButton.setToolTipText("Begin motif search using current " +
				"settings");
		this.cancelButton.setToolTipText("Close utility");
		this.abortButton.setToolTipText("Abort current motif search");
		this.ribbon = new ProgressRibbon();
		this.ribbon.setBorder(new BevelBorder(BevelBorder.LOWERED));
		this.setLayout(new BorderLayout());		
		
		this.ssCombo = new GenericComboBox<SequenceSet>(annoIndex.
			sequenceSets_GET_ALL_ORDERED());
		this.geneLs2ssCombo = new GenericConditionalComboBox<LocationSet, 
			SequenceSet>(annoIndex.locationSet_GET_BY_LOCATIONTYPE_ORDERED(
			LocationType.Gene), annoIndex.
			locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(
			LocationType.Gene));
		this.motifTable = new MotifResultTable(new ArrayList<>());
		this.clearResultsTableButton = new JButton("Clear Table");
		this.clearResultsTableButton.setToolTipText("Remove all current " +
				"results from table");
		this.clearResultsTableButton.setFont(this.clearResultsTableButton.getFont().
			deriveFont(10f));
		this.promoterSettingsPanel = new PromoterCalibrationPanel();
		this.genePanel = new GeneNameEntryPanel();
		// Listeners are added before initSettings, so choosing the preferred sequence set there
		// fills the gene-set combo and calls updateButtons.
		this.initListeners();	
		this.initSettings();
		this.initLayout();
	}
	
	private void initListeners(){
	
		// fill second combo as first one changes
		this.ssCombo.addListener(this.geneLs2ssCombo);
		
		// enable or disable buttons based on combo selection
		this.geneLs2ssCombo.addListener(new SelectionListener<LocationSet>() {
			public void newSelection(LocationSet ls) {
				MotifFindingUtilityFromPromoters.this.updateButtons();
			}
		});
		
		// cancel button
		this.cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Cancels any running stage before closing; cancel only requests a stop, and the
				// task's DONE listener still runs its cancelled branch.
				MotifFindingUtilityFromPromoters.this.cancelExistingTasks();
				GuiUtilityMethods.closeFrame(MotifFindingUtilityFromPromoters.this);
			}
		});
		
		// initiate promoter fetch and then initiate motif search
		this.submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				MotifFindingUtilityFromPromoters.this.attemptToFinalize();
			}
		});
		
		// abort search
		this.abortButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				MotifFindingUtilityFromPromoters.this.cancelExistingTasks();
			}
		});
		
		// clear results table
		this.clearResultsTableButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				MotifFindingUtilityFromPromoters.this.motifTable.clearAllMotifs();
			}
		});
	}
	
	private void initLayout(){
		// The constructor already set this layout; it is set again here, which changes nothing.
		this.setLayout(new BorderLayout());
		
		// main tab panel
		JPanel mainTabPanel = new JPanel();
		mainTabPanel.setLayout(new BoxLayout(mainTabPanel, BoxLayout.PAGE_AXIS));
		mainTabPanel.add(this.motifSettingsPanel);
		
		JPanel bgPanel = GuiUtilityMethods.getBasicBoxLayoutPanel(
			"Background Model Settings");
		
		JPanel markov = GuiUtilityMethods.
			leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, this.markovSpin, 
			" Markov model order");
		markov.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
			"<html>Select the order of Markov model that will be constructed from " +
			"the set of all promoter sequences.  (order '0' is the same as " +
			"ACGT frequencies, order '1' considers the frequencies of all " +
			"combinations of two bases, and so forth.)", 100, "<br>"));
		
		bgPanel.add(markov);

		bgPanel.add(Box.createVerticalGlue());
		mainTabPanel.add(bgPanel);
		mainTabPanel.add(Box.createVerticalGlue());
		this.menuTabPane.addTab("Settings", mainTabPanel);
	
		// Gene set panel
		JPanel geneTabPanel = new JPanel(new BorderLayout());
		
		
			// select gene set panel
			JPanel comboPanel = new JPanel(new GridLayout(2,1));
		
				JPanel ssPanel = GuiUtilityMethods.getComboPanel(this.ssCombo, 
					"Select Sequence Set");
				ssPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
					"<html>Controls which <b>Location Set</b>s are available " +
					"in the pulldown menu below.", 100, "<br>"));
				comboPanel.add(ssPanel);		
		
				JPanel lsPanel = GuiUtilityMethods.getComboPanel(
					this.geneLs2ssCombo, "Select Gene Set");
				lsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
					"<html>The selected <b>Location Set</b> of <b>Location Type" +
					"</b> <i>Gene</i> will be searched for matches to the names " +
					"entered below.", 100, "<br>"));		
				comboPanel.add(lsPanel);
	
			// gene entry panel
			geneTabPanel.add(comboPanel, BorderLayout.NORTH);
			String tt = GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Use this panel to fetch promoter sequences for specific genes.  " +
				"Just enter a return-delimited list of gene names.", 100, "<br>");
			this.genePanel.setToolTipText(tt);

		this.genePanel.add(this.promoterSettingsPanel, BorderLayout.SOUTH);
		geneTabPanel.add(this.genePanel, BorderLayout.CENTER);
		
		
		this.menuTabPane.addTab("Gene Names", geneTabPanel);
		// Index 1 is the Gene Names tab, because Settings was added first at index 0.
		this.menuTabPane.setToolTipTextAt(1, tt);
		
		// table panel
		JScrollPane tableScroll = new JScrollPane(this.motifTable);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(this.clearResultsTableButton, BorderLayout.CENTER);
		JPanel motifPanel = new JPanel(new BorderLayout());
		motifPanel.setBorder(new LineBorder(Color.BLACK,1));
		motifPanel.add(tableScroll, BorderLayout.CENTER);
		bottom.setBorder(new LineBorder(Color.BLACK, 2));
		
		motifPanel.add(bottom, BorderLayout.SOUTH);
		this.menuTabPane.addTab("Results", motifPanel);
		// The Results tab was added last, so its index is the tab count minus one, as in
		// attemptToFinalize.
		int index = this.menuTabPane.getTabCount() - 1;
		this.menuTabPane.setBackgroundAt(index, Color.YELLOW);
		
		// results table
		tableScroll.getViewport().setOpaque(true);
		tableScroll.getViewport().setBackground(Color.BLACK);
		this.menuTabPane.setToolTipTextAt(index, "All search results are added to " +
			"the table in this tab.");
		
		// bottom area
		JPanel buttonPanel = new JPanel(new GridLayout(1,3));
		buttonPanel.add(this.submitButton);
		buttonPanel.add(this.abortButton);
		buttonPanel.add(this.cancelButton);
		JPanel p = new JPanel(new BorderLayout());
		p.add(buttonPanel, BorderLayout.CENTER);
		p.add(this.ribbon, BorderLayout.SOUTH);
		this.add(p, BorderLayout.SOUTH);

		// add tabs
		this.add(this.menuTabPane, BorderLayout.CENTER);	
	}
	
	// settings and button state
	private void initSettings(){
		
		// Submit and close start enabled and abort disabled; the combo selections below can then
		// change submit through updateButtons.
		this.buttonsEnabled(true, true, false);
		SequenceSet seqSet = GlobalSettings.getInstance().
			getPreferredSequenceSet();
		if(seqSet != null){
			this.ssCombo.setObjectAsSelected(seqSet);
			LocationSet ls = GlobalSettings.getInstance().
				getPreferredGeneSet(seqSet);
			// A preferred gene set is applied only when one is stored for that sequence set;
			// otherwise the combo keeps its default choice.
			if (ls!= null) this.geneLs2ssCombo.setObjectAsSelected(ls);
			
		}else {
			// With no preferred sequence set, the first one is chosen so the gene-set combo has a
			// list to show.
			this.ssCombo.setFirstObjectAsSelected();
		}
		
		this.ribbon.setText(" Awaiting configuration...");

	}
	
	// called by the submit button: validates input, fetches promoters, then starts the motif search
  	private boolean attemptToFinalize(){
		SoundController.getInstance().playClick1();
		// All buttons are disabled while input is read and checked, so a second click cannot start
		// another run; both the error path and the start path restore them through updateButtons.
		this.buttonsEnabled(false, false, false);
		LocationSet geneSet = 
			this.geneLs2ssCombo.getCurrentSelectedObject();
		List<String> submittedGeneNames = this.genePanel.getSubmittedNames();
		MotifSearchConfiguration config = 
			this.motifSettingsPanel.getSearchConfiguation(null,
			(Integer)this.markovSpin.getValue());

		// validate input
		boolean error = false;
		// Every failed check adds an HTML list item, so the user sees all problems in one dialog
		// rather than the first only.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		if (geneSet == null){
			error = true;
			errMessage = errMessage + "<li>No Gene Set selected";
		}
		if (this.promoterSettingsPanel.getMinPromoterSize() > 
				this.promoterSettingsPanel.getMaxPromoterSize()){
			error = true;
			errMessage = errMessage + "<li>Minimum promoter size cannot be " +
					"greater than the maximum!";
		}
		if (submittedGeneNames.isEmpty()){
			error = true;
			errMessage = errMessage + "<li>No gene names entered";
		}
		else if (submittedGeneNames.size() == 1){
			error = true;
			errMessage = errMessage + "<li>More than one gene name is required";
		}
		if(error){
			SoundController.getInstance().playError();
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			dialog.setVisible(true);
			this.updateButtons();
			return false;
		}	
		
		// advance to results
		int tabSize = this.menuTabPane.getTabCount();
		// Switches to the Results tab, the last one, so results are visible as they arrive.
		this.menuTabPane.setSelectedIndex(tabSize-1);
		Species species = geneSet.getSequenceSet().getSpecies();
		ProjectAnno project = geneSet.getProjectAnno();
		this.searchInProgress = true;		
		this.ribbon.setProgressEnabled(true);	
		this.ribbon.setProgress(0);
		this.numberOfSearches++;
		// Copied into a final local so the listener below sends this run's number even if another
		// search starts later.
		final int searchNum = this.numberOfSearches;
		this.updateButtons();

		// Blocks closing of the enclosing dialog during the search; searchEnded enables it again.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		// This same MarkovChain instance is given to the promoter task here and later to the
		// MotifFinderTask.
		MarkovChain markov = new MarkovChain((Integer)this.markovSpin.getValue());
		final ProcessPromotersTask psu = 
			new ProcessPromotersTask(geneSet, this.promoterSettingsPanel.getSettings(), 
				submittedGeneNames, markov, null, false);
		this.currentPSU = psu;
		this.ribbon.setText(" Fetching and refining sequence...");
		SoundController.getInstance().playClick1();
		
		psu.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				// Only the DONE state is handled; other property events from this task are
				// ignored.
				if (evt.getNewValue() == SwingWorker.StateValue.DONE){
					MotifFindingUtilityFromPromoters.this.currentPSU = null;
					if(psu.isCancelled()==false){
						try{
							// get rethrows any failure of the task wrapped in an exception, which
							// is handled by the catch below.
							List<String> seqs = psu.get();
							
							// update ribbon
							List<String> notFoundNames = psu.getNotFoundNames();
							List<String> ambiguousNames = psu.getAmbiguousNames();
							StringBuilder msg = new StringBuilder();				
							msg.append(" Retrieved "+seqs.size()+" sequence(s)");				
							if(psu.getNotFoundNames().isEmpty() == false)
								msg.append(", "+ notFoundNames.size()+ " not found");							
							if(psu.getAmbiguousNames().isEmpty() == false)
								msg.append(", "+ ambiguousNames.size()+ " ambiguous");							
							msg.append(".");									
							MotifFindingUtilityFromPromoters.this.ribbon.setText(msg.toString());	
							
							// see if only some was found
							int numSubmitted = psu.getSubmittedNames().size();
							int numFound = seqs.size();
							// A mismatch means some names gave no sequence: they were not found,
							// were ambiguous, or lay at an edge or failed the promoter checks.
							if (numSubmitted != numFound) {
								String problemNames = "";
								// Names are listed only when fewer than 11 are missing: 20
								// submitted and 12 found (8 missing) lists them, while 20 and 5
								// (15 missing) shows only the counts.
								if((numSubmitted - numFound) < 11){
									StringBuilder sb = new StringBuilder();
									boolean notFound = notFoundNames.isEmpty() == false;
									boolean ambig = ambiguousNames.isEmpty() == false;
									boolean edge = psu.getOffEdgeOrNotPassingGenes().isEmpty() == false;
									if (notFound) {
										sb.append("\nNOT FOUND: "+concat(notFoundNames));
									
									}
									if (ambig) {
										sb.append("\nAMBIGUOUS: "+concat(ambiguousNames));
									}
									if(edge) {
										List<String> names = new ArrayList<String>();
										for(GeneAnno g: psu.getOffEdgeOrNotPassingGenes()){
											names.add(g.getName());
										}
										sb.append("\nAT EDGE: "+concat(names));
									}
									problemNames = sb.toString();
								}
								// The search needs two or more sequences, so 0 or 1 ends the run
								// after telling the user why.
								if (numFound < 2){
									String message = 
										numFound == 0 ? "No valid sequences found!":
										"Only one valid sequnce found!";
									JOptionPane.showMessageDialog(
										MotifFindingUtilityFromPromoters.this, 
										message + problemNames);
									MotifFindingUtilityFromPromoters.this.ribbon.
									setText(" Scan aborted.");
									MotifFindingUtilityFromPromoters.this.searchEnded();
									return;
									
								}else{
									// Cancel is the default choice; Proceed returns YES_OPTION
									// (0), while Cancel or closing the dialog returns another
									// value and aborts.
									Object[] options = {"Proceed","Cancel"};
									int n = JOptionPane.showOptionDialog(
										MotifFindingUtilityFromPromoters.this.getRootPane(), 
										"Found sequences for "+numFound+" of "+numSubmitted+
										" entries.  Continue anyway?" + problemNames,"",
										JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,null,options,options[1]);
									boolean pressedYes = n == JOptionPane.YES_OPTION;
									if (pressedYes == false){
										MotifFindingUtilityFromPromoters.this.ribbon.
										setText(" Scan aborted.");
										MotifFindingUtilityFromPromoters.this.searchEnded();
										return;
									}
								}
							}
							// Reached when every name was found, or when the user chose to proceed
							// with a partial set.
							MotifFindingUtilityFromPromoters.this.
								motifSearchRequested(species, project, searchNum, seqs, 
									config, markov);
						}catch(Exception e){
							String msg = e.getMessage();
							// The greedy pattern removes everything through the last "ption:" and
							// the spaces after it, so "ExecutionException: IOException: Bad file"
							// becomes "Bad file"; a null message becomes "Error!".
							msg = msg != null ? msg.replaceAll("^.*ption:\\s*", ""):	"Error!";	
							// A stack trace is printed only when there is no message to show.
							if (e.getMessage() == null) e.printStackTrace();
							JOptionPane.showMessageDialog(
								MotifFindingUtilityFromPromoters.this,
								msg);
							MotifFindingUtilityFromPromoters.this.ribbon.
								setText(" Scan aborted.");
							MotifFindingUtilityFromPromoters.this.searchEnded();
							return;
						}
					}
					else{
						// The fetch was cancelled through abort or close, so no motif search
						// starts.
						MotifFindingUtilityFromPromoters.this.ribbon.setText(" Cancelled...");
						MotifFindingUtilityFromPromoters.this.searchEnded();
					}
				}
			}
		});
		psu.execute();
		return true;		
	}


	/**
	 * Runs in the fetch task's DONE listener; it checks the sequences, may ask the user up to two
	 * questions, and then starts the motif search task.
	 */
	private void motifSearchRequested(Species species, ProjectAnno project, 
		int searchNum, List<String> seqs, MotifSearchConfiguration config, 
		MarkovChain markov){
		
		// scan for small seqs
		Iterator<String> iter = seqs.iterator();
		int tooSmallSeqs = 0;
		// Sequences shorter than the motif size are removed from the list itself; with motif size
		// 8, a 6-base sequence is dropped and counted.
		while(iter.hasNext()) {
			String seq = iter.next();
			if (seq.length() < config.getMotifSize()) {
				tooSmallSeqs++;
				iter.remove();
			}
		}
		
		// notify if bad seqs
		if (tooSmallSeqs > 0) {
			String[] options = { "Yes", "Abort" };
			int n = JOptionPane.showOptionDialog(this,
					tooSmallSeqs + " Location(s) were smaller than the requested motif size. \n" +
					"Ignore them and continue?", "", 
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, options[0]);
			// Only Abort (index 1) stops here; Yes continues with the sequences that are left.
			if (n == 1) {
				this.ribbon.setText(" Search cancelled.");
				searchEnded();
				return;
			}
		}

		// see if we should continue
		String dialogMsg = null;
		// Removing short sequences can leave fewer than the two the search needs, so this is
		// checked again.
		if (seqs.size() < 2) {
			dialogMsg = "Search cancelled.  Only found (" + seqs.size() + ") Location(s)";			
		}		
		if (dialogMsg != null) {
			this.ribbon.setText(" Search cancelled.");
			JOptionPane.showMessageDialog(this, dialogMsg);
			searchEnded();
			return;
		}
		
		// average seq length warning
		long ttlBases = 0;
		for(int i = 0; i < seqs.size(); i++) ttlBases = ttlBases + seqs.get(i).length();
		// The list has at least two entries here, so the division is valid; 3 sequences with 9000
		// bases in all give an average of 3000, which is above 2500 and triggers the warning.
		long avgLength = Math.round((double)ttlBases / (double)seqs.size());
		if (avgLength > 2500) {
			String[] options = { "Continue", "Cancel" };
			int n = JOptionPane.showOptionDialog(this,
						"Your average sequence length is " + 
						NumberFormat.getInstance().format(avgLength) + " bases.  This will result in a very slow\n" +
						" search (sequence length is more limiting than the number of sequences).\n\n" +
						"Would you like to continue or cancel and refine your search?", "", 
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
						null, options, options[0]);
			// Only Cancel (index 1) stops the search; Continue goes ahead.
			if (n == 1) {
				this.ribbon.setText(" Search cancelled.");
				searchEnded();
				return;
			} 
		}

		// start search		
		this.ribbon.setText(" Searching "+seqs.size()+" sequences for motifs...");						
		MotifFinderTask task = new MotifFinderTask(species, project, searchNum,
			seqs.toArray(new String[seqs.size()]), config, markov);
		this.currentMFT = task;
		task.addPropertyChangeListener(new PropertyChangeListener(){
			
			public void propertyChange(PropertyChangeEvent evt) {
				
				// progress bar
				if ("progress".equals(evt.getPropertyName())) {
					MotifFindingUtilityFromPromoters.this.ribbon.
						setProgress((Integer)evt.getNewValue());	

				// status report
				}else if(MotifFinderTask.STATUS_REPORT.equals(evt.getPropertyName())){
					MotifFindingUtilityFromPromoters.this.ribbon.
						setText(" "+evt.getNewValue().toString());
					
				// indeterminate
				}else if(MotifFinderTask.PROGRESS_TYPE.equals(evt.getPropertyName())){
					if (evt.getNewValue().equals(MotifFinderTask.INDETERMINATE)){
						MotifFindingUtilityFromPromoters.this.ribbon.setIndeterminate(true);
					} else MotifFindingUtilityFromPromoters.this.ribbon.setIndeterminate(false);
					
			    // end search
				}else if (evt.getNewValue() == SwingWorker.StateValue.DONE){
					
					// cancelled
					if (task.isCancelled()){	
						MotifFindingUtilityFromPromoters.this.ribbon.setText(" Cancelled...");
						SoundController.getInstance().playFootstep();
						MotifFindingUtilityFromPromoters.this.searchEnded();
						return;
					}
					SoundController.getInstance().playFootstep();
					MotifFindingUtilityFromPromoters.this.currentMFT = null;
					try{
						// Called only so that a failure inside the task is caught and shown as an
						// error on the ribbon.
						task.get();
						MotifFindingUtilityFromPromoters.this.ribbon.setText(" Search complete!");
					}catch(Exception e){
						MotifFindingUtilityFromPromoters.this.ribbon.setText(" Error!");
						e.printStackTrace();
					}finally{
						MotifFindingUtilityFromPromoters.this.searchEnded();	
					}
				}
			}	
		});				
		// Registers this panel so each result the task produces reaches newMotifResult and the
		// table.
		task.addMotifListener(this);		
		task.execute();
	}
	
	/**
	 * Resets the state set up in attemptToFinalize: clears the in-progress flag, hides progress,
	 * allows the dialog to close again, and recomputes the buttons.
	 */
	private void searchEnded(){
		this.searchInProgress = false;
		this.ribbon.setProgressEnabled(false);		
		GuiUtilityMethods.enableCloseOfParentalJDialog(this);			
		this.updateButtons();
	}
	
	private void cancelExistingTasks(){
		// cancel(false) does not interrupt a running task; it marks it cancelled, and the task's
		// DONE listener then takes its cancelled branch.
		if (this.currentPSU != null) this.currentPSU.cancel(false);
		if (this.currentMFT != null) this.currentMFT.cancel(false);
	}
	
	// submit | close | abort
	private void updateButtons(){
		// Abort is enabled only during a search; submit needs no search running and a selected
		// gene set; close stays enabled.
		boolean enableAbort = this.searchInProgress == true;
		boolean enableSubmit = this.searchInProgress == false &&
			this.geneLs2ssCombo.getCurrentSelectedObject() != null;
		this.buttonsEnabled (enableSubmit, true, enableAbort);
	}
	
	// submit | close | abort
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel, 
		boolean enableAbort){
		this.cancelButton.setEnabled(enableCancel);
		this.submitButton.setEnabled(enableSubmit);
		this.abortButton.setEnabled(enableAbort);
	}

	// add to motif table
	public void newMotifResult(MotifSearchResult result){
		// MotifResultListener callback; results are appended to the table, which keeps earlier
		// searches until Clear Table empties it.
		this.motifTable.addMotif(result);
	}
	
	/**
	 * Joins names with ", " and no separator at either end; an empty list gives an empty string.
	 */
	private String concat(List<String> names){
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String name: names ){
			if (!first) sb.append(", ");
			sb.append(name);
			first = false;
		}
		return sb.toString();
	}
	
}
