/*
 * Runs a motif scan over one or more location sets in the background and shows per-motif results
 * in a colored table with display, coloring and save controls. startAnalysis builds one DataRow
 * per motif copy and location set, links each test row to the control row with the same motif
 * name, and groups rows into one MotifCountTask per location set. It hands these tasks to an
 * AnalysisJob that starts them in batches. Progress reaches each DataRow through updateContents,
 * which notifies the AnalysisJob; the job forwards it to the table model and starts further tasks
 * as rows finish. Panel listeners are told when a job starts, is cancelled or completes, and the
 * save button follows that state.
 */
package gui.menus.util.motifanalysis;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ActivityListener;
import gui.interfaces.UpdateListener;
import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.MyFileChooser;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belbefen.FisherExact;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class MotifAnalyzerPanel extends JPanel{
	// stores results table/scan job
	private MotifAnalysisResultsTable rTable;
	/**
	 * Job of the latest startAnalysis call, null until the first scan and replaced after
	 * cancellation on each new scan; save and the align toggle act on its model.
	 */
	private AnalysisJob currentJob;
	/**
	 * Told by notifyListeners when a job starts, is cancelled, or finishes.
	 */
	private List<UpdateListener> listeners = new ArrayList<UpdateListener>();
	
	// user settings
	private final Set<LocationSet> globalLocationSets;
	
	// gui stuff
	private final JSlider colorSlider;	
	/**
	 * Enabled only when a finished or cancelled job exists (set in notifyListeners), because it
	 * writes currentJob's model.
	 */
	private final JButton saveResults;
	
	private final JRadioButton showNumHits;
	private final JRadioButton showSitesPerHit;
	private final JRadioButton showPvalues;
	/**
	 * startAnalysis enables it only when alignSettings is non-null, and cancelAnalysis disables
	 * and clears it.
	 */
	private final JCheckBox showWithAlignConstraint = new JCheckBox();
	private final JLabel alignLabel;
	
	// settings
	private static final int numBins = 10;
	private static final double percentIncrement = 10.0;
	/**
	 * Built lazily on the first startAnalysis and reused by every DataRow's p-value calculation.
	 */
	private FisherExact fisherExact = null;
	/**
	 * Largest total site count for which a Fisher test is run; the same value sizes the
	 * FisherExact instance, and larger tables yield NaN p-values. Staying at or below it also
	 * keeps the counts within int range when cast.
	 */
	private static int maxSumForFisher = 20000000;
		
	@SuppressWarnings("serial")
	public MotifAnalyzerPanel(Set<LocationSet> globalLocationSets){
		// Starts with an empty table; startAnalysis later swaps in a real model through setModel.
		rTable = new MotifAnalysisResultsTable(new DataRow[0],false);
		this.globalLocationSets = globalLocationSets;
		
		showNumHits = new JRadioButton("Show number hits");
		showSitesPerHit = new JRadioButton("Show sites per hit");
		showPvalues = new JRadioButton("Show -log10 p-values");
		showPvalues.setEnabled(false);
		showPvalues.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>For each motif and non-control <b>Location Set</b>, the table shows the (-log10 transformed) p-values of a simple chi-square test comparison of the number of hits and misses of the control <b>Location Set</b> and the <b>Location Set</b> of interest. " +
				" This option is only available after the scan is completed.  Please note that if an alignment constraint is in effect, if the different <b>Location Set</b>(s) " +
				"have different overall levels of alignment coverage, an unintersting yet highly significant result may occur.",100,"<br>"));
		showNumHits.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Switches the table display to show the actual number of hits " +
				"(i.e. matches to the motif that pass the <b>Motif</b> score cutoff).",100,"<br>"));
		showSitesPerHit.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Switches the table display to show the average number of sites scanned (i.e. sliding windows) per match " +
				"that exceeds the <b>Motif</b> score cutoff.",100,"<br>"));
		ButtonGroup group = new ButtonGroup();
		group.add(showNumHits);
		group.add(showSitesPerHit);
		group.add(showPvalues);
		
		// Initial range and ticks match the sites-per-hit view selected in initSettings;
		// updateTableViewType rescales them when the view changes, and every value change recolors
		// the table through newColorScale.
		colorSlider = new JSlider(0,500000);
		colorSlider.setValue(25000);
		colorSlider.setMajorTickSpacing(50000);
		colorSlider.setMinorTickSpacing(10000);
		colorSlider.setPaintLabels(true);
		colorSlider.setPaintTicks(true);		
		colorSlider.setFont(colorSlider.getFont().deriveFont(9.0f));
		colorSlider.setLabelTable(getSliderLabels(0,500000,100000));
		colorSlider.addChangeListener(new ChangeListener(){			
			@Override
			public void stateChanged(ChangeEvent e){
				rTable.newColorScale(colorSlider.getValue());
			}			
		});
		colorSlider.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This slider simply colors the result columns based on value to aid in visualization of the results.  " +
				"The location of slider sets the cutoff point for the upper end of the color spectrum (color spectrum is RED-->YELLOW-->GREEN)",100,"<br>"));
		
		saveResults = new JButton(StaticSettings.ICON_SAVE);
		saveResults.setToolTipText("Saves completed table to tab-delimited text file");
		
		alignLabel = new JLabel("Align constraint: ");
		
		// Listeners are attached before initSettings, so selecting the default radio button there
		// already runs updateTableViewType.
		initListeners();
		initSettings();
		initLayout();
	}
	public void initListeners(){
		saveResults.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
				JFileChooser fc = new MyFileChooser();
				// Cancelling or closing the chooser abandons the save.
				if (fc.showSaveDialog(getRootPane())!=JFileChooser.APPROVE_OPTION){					
					return;
				}
				else{
		    		File destination = fc.getSelectedFile();
		    		if (destination.exists()){
		    			String[] options = {"Overwrite","Cancel"};
		    			int n = JOptionPane.showOptionDialog(getRootPane(),"A file with this name already exists.  Overwrite?","OVERWRITE FILE", 
		    					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,null, options, options[1]);
		    			// Only index 0 (Overwrite) proceeds; Cancel and closing the dialog (-1)
		    			// both stop.
		    			if (n!=0){ // cancel
		    				return;
		    			}		    			
		    		}
		    		try{
		    			// The button is only ever enabled while currentJob is non-null, so the
		    			// model is available here.
		    			currentJob.model.writeToFile(destination);
		    			
		    			// On Windows the user may open the destination's parent folder in
		    			// Explorer; elsewhere only a confirmation is shown.
		    			boolean isWindows = System.getProperty("os.name").startsWith("Windows");
		    			if (isWindows){
		    				String[] options = {"Yes","No"};
			    			int n = JOptionPane.showOptionDialog(getRootPane(),"File saved.  Open Folder?","", 
			    					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,null, options, options[1]);
			    			if (n!=0){ // cancel
			    				return;
			    			}
			    			else{
			    				File dir = destination.getParentFile();
			    				boolean success = false;
			    				// When there is no parent directory the folder is not opened and
			    				// an error message is shown instead.
			    				if (dir!=null && dir.isDirectory()){
			    					try{
			    						Runtime.getRuntime().exec("explorer.exe "+dir.getPath());
			    						success = true;
			    					} catch (Exception e) {
										e.printStackTrace();
									}
			    				}	
			    				if (!success){
			    					JOptionPane.showMessageDialog(MotifAnalyzerPanel.this,"Could not open folder.","",JOptionPane.ERROR_MESSAGE);
			    				}
			    			}	    			
		    			}	    			
		    			else{
			    			JOptionPane.showMessageDialog(MotifAnalyzerPanel.this, "File saved.", "", JOptionPane.INFORMATION_MESSAGE);		    	
		    			}		    				    			
		    		} catch (IOException e){
		    			JOptionPane.showMessageDialog(getRootPane(), "Failed to write file: " + e.getMessage());
		    		}
				}										
			}			
		});
		showNumHits.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				updateTableViewType();
			}
		});
		showSitesPerHit.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				updateTableViewType();				
			}
		});
		showPvalues.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				updateTableViewType();				
			}
		});
		showWithAlignConstraint.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				if (currentJob!=null){
					// The align view is shown only when the box is both checked and enabled, so a
					// check left from an earlier scan cannot turn it on.
					currentJob.model.setShowAlign(showWithAlignConstraint.isSelected() && showWithAlignConstraint.isEnabled());
				}
			}
		});
	}
	/**
	 * Maps the selected radio button to a view type and, when it differs from the model's current
	 * one, rescales the color slider so its thumb keeps the same relative position. Called from
	 * each radio listener and at the end of startAnalysis.
	 */
	public void updateTableViewType(){
		MotifAnalysisTableViewType tvt;
		if (showNumHits.isSelected()){
			tvt = MotifAnalysisTableViewType.Hits;
		}
		else if (showSitesPerHit.isSelected()){
			tvt = MotifAnalysisTableViewType.WindowsPerHit;
		}
		else if (showPvalues.isSelected()){
			tvt = MotifAnalysisTableViewType.Pvalues;
		}
		else{
			// No button selected: the view is left unchanged.
			return;
		}
		
		// same value
		if (rTable.getCoreModel().getTableViewType()==tvt){
			// Returning here also avoids rescaling the slider when a radio listener fires without
			// a real view change.
			return;
		}
		
		rTable.getCoreModel().setTableViewType(tvt);
		
		// update slider components if necessary.
		int currValue = colorSlider.getValue();
		// The fraction is taken before the range changes. Example: 25000 of 500000 is 0.05, which
		// becomes 250 of 5000 in Hits view, or 0.5 truncated to 0 of 10 in p-value view.
		int currRange = colorSlider.getMaximum();
		double currPercentage = (double)currValue/(double)currRange;
		if (tvt == MotifAnalysisTableViewType.Hits){
			colorSlider.setLabelTable(colorSlider.createStandardLabels(100000,0));
			colorSlider.setMajorTickSpacing(500);
			colorSlider.setMinorTickSpacing(100);
			colorSlider.setMaximum(5000);
			// setMaximum has already run, so setValue places the thumb within the new range; the
			// change listener then recolors the table.
			colorSlider.setValue((int)(currPercentage*colorSlider.getMaximum()));
			colorSlider.setLabelTable(getSliderLabels(0,5000,1000));
		}
		else if (tvt == MotifAnalysisTableViewType.WindowsPerHit){
			colorSlider.setLabelTable(getSliderLabels(0,500000,100000));
			colorSlider.setMajorTickSpacing(50000);
			colorSlider.setMinorTickSpacing(10000);
			colorSlider.setMaximum(500000);
			colorSlider.setValue((int)(currPercentage*colorSlider.getMaximum()));
		}
		else{ // p-value mode
			colorSlider.setLabelTable(colorSlider.createStandardLabels(100000,0));
			colorSlider.setMajorTickSpacing(2);
			colorSlider.setMinorTickSpacing(1);
			colorSlider.setMaximum(10);
			colorSlider.setValue((int)(currPercentage*colorSlider.getMaximum()));
			// Labels at 0, 2, 4, 6, 8 and 10 on the -log10 p-value scale.
			colorSlider.setLabelTable(getSliderLabels(0,10,2));
		}
	}
	
	/**
	 * Builds one formatted label per step from min to max inclusive; with 0, 500000, 100000 that
	 * gives six labels, 0 through 500,000, grouped by the default locale.
	 */
	private Hashtable<Integer,JLabel> getSliderLabels(int min, int max, int increment){
		Hashtable<Integer,JLabel> ht = new Hashtable<Integer,JLabel>();
		NumberFormat f = NumberFormat.getInstance();
		for (int i=min; i<=max; i+=increment){
			JLabel lbl = new JLabel(f.format(i));
			lbl.setFont(lbl.getFont().deriveFont(9.0f));
			ht.put(i, lbl);
		}
		return ht;
	}
	
	/**
	 * State before any scan: nothing to save, sites-per-hit view, align toggle unchecked and
	 * disabled.
	 */
	public void initSettings(){
		saveResults.setEnabled(false);
		showSitesPerHit.setSelected(true);	
		showWithAlignConstraint.setSelected(false);
		showWithAlignConstraint.setEnabled(false);
		alignLabel.setEnabled(false);
	}
	public void addActivityListener(UpdateListener activityListener){
		listeners.add(activityListener);
	}
	/**
	 * The table fills the center inside a scroll pane; save, display toggles and the coloring
	 * slider sit in a shaded bar along the bottom.
	 */
	public void initLayout(){
		setLayout(new BorderLayout());

		Color bgColor = new Color(245, 245, 210);
		
		JPanel settingsPanel = new JPanel();
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.LINE_AXIS));
		settingsPanel.setBackground(bgColor);
		settingsPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
				
		JPanel switchRadioAndButton = new JPanel(new GridLayout(3,1));
		switchRadioAndButton.add(showNumHits);
		switchRadioAndButton.add(showSitesPerHit);
		switchRadioAndButton.add(showPvalues);	
		JPanel alignPanel = GuiUtilityMethods.centerAlignUsingBoxLayout(alignLabel,showWithAlignConstraint);
		alignPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>When checked, the table shows results with the alignment constraint imposed.",100,"<br>"));
		
		JPanel tableTogglePanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("Table Display Settings");
		tableTogglePanel.setBackground(bgColor);
		tableTogglePanel.add(Box.createHorizontalGlue());					
		tableTogglePanel.add(alignPanel);	
		tableTogglePanel.add(switchRadioAndButton);					
		tableTogglePanel.add(Box.createHorizontalGlue());					
		
		JPanel sliderPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("Table Coloration");
		sliderPanel.setBackground(bgColor);
		sliderPanel.add(Box.createHorizontalGlue());					
		sliderPanel.add(colorSlider);
		sliderPanel.add(Box.createHorizontalGlue());							
		sliderPanel.add(Box.createVerticalGlue());	
				
		JPanel savePanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("Save Results");
		savePanel.setBackground(bgColor);
		savePanel.add(Box.createHorizontalGlue());							
		savePanel.add(saveResults);
		savePanel.add(Box.createHorizontalGlue());			
		savePanel.add(Box.createVerticalGlue());	
		
		alignPanel.setBackground(bgColor);
		colorSlider.setBackground(bgColor);
		switchRadioAndButton.setBackground(bgColor);
		
		settingsPanel.add(savePanel);							
		settingsPanel.add(tableTogglePanel);
		settingsPanel.add(sliderPanel);
						
		JScrollPane rScroll = new JScrollPane(rTable);		
				
		add(rScroll,BorderLayout.CENTER);
		add(settingsPanel,BorderLayout.SOUTH);
	}
	/**
	 * Cancels the current job, if any, resets the align toggle and tells listeners. currentJob
	 * stays set, so partial results can still be saved.
	 */
	public void cancelAnalysis(){
		if (currentJob!=null){
			currentJob.cancelJob();
			alignLabel.setEnabled(false);
			showWithAlignConstraint.setEnabled(false);
			showWithAlignConstraint.setSelected(false);
			notifyListeners();				
		}
	}
	/**
	 * True only while a job exists that is neither finished nor cancelled.
	 */
	public boolean isActive(){
		return currentJob!=null && !currentJob.isJobComplete() && !currentJob.isCancelled();		
	}
	/**
	 * Also refreshes the save button after each listener call, enabling it when a job exists and
	 * is no longer active.
	 */
	public void notifyListeners(){		
		for (UpdateListener ul : listeners){
			ul.updated(this);
			saveResults.setEnabled(!isActive() && currentJob!=null);
		}		
	}
	/**
	 * Starts a new scan, replacing any current one. controlLocationSet, when given, must be one of
	 * locationSets, since its row map is looked up among theirs. Global location sets use the
	 * sequence set's background and are passed to their task as a null location set.
	 */
	public void startAnalysis(SequenceSet sequenceSet, List<ScorableSeq> motifs, List<LocationSet> locationSets, LocationSet controlLocationSet, 
								boolean takeUnionOfLocations, boolean useLocationSetBackgrounds,AlignmentConstraintSettings alignSettings){
		cancelAnalysis();
		
		if (fisherExact==null){
			fisherExact = new FisherExact(maxSumForFisher);
		}
		
		// align view is only enabled when an alignment constraint is in effect.
		showWithAlignConstraint.setEnabled(alignSettings!=null);
		alignLabel.setEnabled(alignSettings!=null);
		showPvalues.setEnabled(controlLocationSet!=null);
		// If p-values were showing but the new scan has no control, the view falls back to hits;
		// the radio listener then updates the table.
		if (showPvalues.isSelected() && !showPvalues.isEnabled()){
			showNumHits.setSelected(true);
		}
		
		Map<LocationSet,Map<ScorableSeq,DataRow>> ls2motif2dr = new HashMap<LocationSet,Map<ScorableSeq,DataRow>>();
		// Uniform fallback, kept if reading the sequence set's background fails.
		double[] acgtBG = {0.25,0.25,0.25,0.25};
		try{
			acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(sequenceSet);
		}
		catch (SQLException e){
			e.printStackTrace();
		}	
		List<DataRow> rows = new ArrayList<DataRow>();
		for (LocationSet locationSet : locationSets){
			ls2motif2dr.put(locationSet, new HashMap<ScorableSeq,DataRow>());
			List<ScorableSeq> motifCopies = new ArrayList<ScorableSeq>();
			double[] lsBG = acgtBG;
			
			if (useLocationSetBackgrounds && !globalLocationSets.contains(locationSet)){ // non-global location sets use their own background frequencies
				try{
					// On failure lsBG stays the sequence-set background.
					lsBG = DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(locationSet);
				} catch (SQLException e){
					Logger.getLogger("log").log(Level.SEVERE,"Motif Analyzer acgt error",e);
					e.printStackTrace();
				}
			}
		
			// Each location set gets its own motif copies, so cutoffs and background-adjusted
			// scores are per set and each copy keys one DataRow.
			for (ScorableSeq motif : motifs){			
				// main motif
				ScorableSeq mCopy = motif.getCopy();
				
				// suggested cutoff just below 10% of the max possible score
				double cutoff = mCopy.getMaxPossibleScore()*(1 - .9) - .001;
				// Example: a maximum score of 20 gives a cutoff of 20 × 0.1 − 0.001 = 1.999.
				mCopy.setSuggestedCutoff(cutoff);
				
				DataRow dr = new DataRow(mCopy,locationSet);
				ls2motif2dr.get(locationSet).put(mCopy,dr);
				rows.add(dr);
				motifCopies.add(mCopy);
			}				
			// Backgrounds are applied to all of this set's copies once they exist.
			MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(lsBG, motifCopies, false);
		}	
		
		// control?
		if (controlLocationSet!=null){
			for (LocationSet ls : ls2motif2dr.keySet()){
				if (ls == controlLocationSet){
					continue;
				}
				for (ScorableSeq m : ls2motif2dr.get(ls).keySet()){					
					for (ScorableSeq mc : ls2motif2dr.get(controlLocationSet).keySet()){
						if (m.getName().equals(mc.getName())){
							ls2motif2dr.get(ls).get(m).setCtrlDataRow(ls2motif2dr.get(controlLocationSet).get(mc));
							break;
						}
					}
				}				
			}
		}
				
		// The flags tell the model whether align columns and p-value columns apply.
		MotifAnalysisResultsTableModel currentModel = new MotifAnalysisResultsTableModel(rows.toArray(new DataRow[rows.size()]),alignSettings!=null,controlLocationSet!=null);			
											
		// sort locations
		List<LocationSet> sortedLS = new ArrayList<LocationSet>(ls2motif2dr.keySet());
		// Tasks are created, and later started, in LocationSet's natural order.
		Collections.sort(sortedLS);
		
		// one task per location set
		List<MotifCountTask> tasks = new ArrayList<MotifCountTask>();	
		for (LocationSet locationSet : sortedLS){
			List<ScorableSeq> motifsForLS= new ArrayList<ScorableSeq>(ls2motif2dr.get(locationSet).keySet()); // turn into list and DataRows
			List<DataRow> rowsForLS = new ArrayList<DataRow>();
			for (ScorableSeq m : motifsForLS){
				rowsForLS.add(ls2motif2dr.get(locationSet).get(m));
			}
			// Global location sets are passed as null, which also makes getNumLocs count them as
			// 100 locations.
			LocationSet lsForTask = globalLocationSets.contains(locationSet) ? null : locationSet;
			MotifCountTask task = new MotifCountTask(locationSet.getSequenceSet(),lsForTask,takeUnionOfLocations,alignSettings,motifsForLS,rowsForLS,numBins,percentIncrement);
			tasks.add(task);
		}
									
		// The job registers as listener on every row before start launches the first batch of
		// tasks.
		currentJob = new AnalysisJob(currentModel,tasks);
		rTable.setModel(currentModel);
		currentJob.start();
		notifyListeners();
		
		// update the slider/view
		updateTableViewType();
	}
	
	
	/**
	 * One table row: a motif copy scanned over one location set, holding the latest scan progress
	 * and an optional link to the control row for the same motif. Counts read before any progress
	 * arrives come back as zero.
	 */
	class DataRow{
		private final ScorableSeq motif;
		private final LocationSet locationSet;
		/**
		 * Row of the control location set for the same motif name; null for control rows
		 * themselves and when no control is used.
		 */
		private DataRow optionalCtrlRow = null;
		private Double pVal = null;
		/**
		 * Cached align p-value and the bin it belongs to, with -1 meaning none; only the most
		 * recent bin is kept.
		 */
		private Double pValAlign = null;
		private int pValAlignBin = -1;
		private MotifAnalysisScanProgress currentProgress = null;
		private List<ActivityListener<DataRow>> listeners = new ArrayList<ActivityListener<DataRow>>();
		public DataRow(ScorableSeq motif, LocationSet ls){
			this.motif = motif;
			this.locationSet = ls;
		}		
		public void setCtrlDataRow(DataRow ctrl){
			this.optionalCtrlRow = ctrl;
		}
		public ScorableSeq getMotif(){
			return motif;
		}
		public LocationSet getLocationSet(){
			return locationSet;
		}
		public void addListener(ActivityListener<DataRow> listener){
			listeners.add(listener);
		}
		/**
		 * A row is done only after it has received progress that reports done.
		 */
		public boolean isDoneScanning(){
			return currentProgress!=null && currentProgress.isDone();
		}
		/**
		 * NaN until the first progress arrives, which getPercentageOfBasesScannedSoFar turns into
		 * 0.
		 */
		public double getTtlNumBasesToBeScannedIfAvailable(){
			if (currentProgress==null){
				return Double.NaN;
			}
			return currentProgress.getTtlNumberBasesToBeScanned();
		}
		public long getNumLocationsChecked(){
			if (currentProgress==null){
				return 0;
			}
			return currentProgress.getNumLocationsChecked();
		}
		
		public long getNumSitesChecked(){
			if (currentProgress==null){
				return 0;
			}
			return currentProgress.getNumSitesChecked();
		}
		public double getPercentageOfBasesScannedSoFar(){
			double ttlNum = getTtlNumBasesToBeScannedIfAvailable();
			if (Double.isNaN(ttlNum)){
				return 0;
			}
			// A fraction, not a percent: 250 of 1000 bases gives 0.25.
			return currentProgress.getNumBasesScanned()/ttlNum;
		}
		public long getNumHitsAlign(int binNumberLowToHigh){
			if (currentProgress==null){
				return 0;
			}
			return currentProgress.getAlignBinnedScore().getNumHitsInBin(binNumberLowToHigh);
		}
		public long getNumHits(int binNumberLowToHigh){
			if (currentProgress==null){
				return 0;
			}
			return currentProgress.getBinnedScore().getNumHitsInBin(binNumberLowToHigh);
		}
		/**
		 * Sites checked per align hit in the bin: 50000 sites with 25 hits gives 2000. No hits
		 * gives infinity; no progress yet gives 0.
		 */
		public double getSitesPerHitAlign(int binNumberLowToHigh){
			if (currentProgress==null){
				return 0;
			}
			long numHits = getNumHitsAlign(binNumberLowToHigh);
			if (numHits==0){
				return Double.POSITIVE_INFINITY;
			}
			return getNumSitesChecked()/(double)numHits;
		}
		/**
		 * Same rules as getSitesPerHitAlign, but counted from getBinnedScore instead of
		 * getAlignBinnedScore.
		 */
		public double getSitesPerHit(int binNumberLowToHigh){
			if (currentProgress==null){
				return 0;
			}
			long numHits = getNumHits(binNumberLowToHigh);
			if (numHits==0){
				return Double.POSITIVE_INFINITY;
			}
			return getNumSitesChecked()/(double)numHits;
		}
		
		/**
		 * Returns -log10 of the left-tailed Fisher p-value comparing control and test hits against
		 * misses in the given bin, using align hit counts. NaN until both this row and its control
		 * are done, or when the table is too large.
		 */
		public double getPValueAlign(int binNumberLowToHigh){
			if (optionalCtrlRow==null || !isDoneScanning() || !optionalCtrlRow.isDoneScanning()){
				return Double.NaN;
			}
			
			if (pValAlign!=null && pValAlignBin==binNumberLowToHigh){
				return pValAlign;
			}
				
//											 hits   	   misses
//			table needs to look like this for fisher:			
//                  		hits <x   hits >=x  
//		rows type 1		 
//			rows type 2
			
//			Therefore:
//				hits <x = misses of rows type 1, misses of rows type 2
//				hits >=x = hits of rows type 1, hits of rows type 2
				
			long numCtrlHits = optionalCtrlRow.getNumHitsAlign(binNumberLowToHigh);
			// Misses are sites checked minus hits; 1000 sites with 10 hits gives 990 misses.
			long numTestHits = getNumHitsAlign(binNumberLowToHigh);
			long numCtrlMisses = (optionalCtrlRow.getNumSitesChecked() - numCtrlHits);
			long numTestMisses = (getNumSitesChecked() - numTestHits);						
			
			long sum = numCtrlHits + numTestHits + numCtrlMisses + numTestMisses;
			// sum is the total sites of both rows; above the FisherExact size the test is skipped
			// and NaN is cached for this bin.
			if (sum > maxSumForFisher){
				pValAlign = Double.NaN;
				pValAlignBin = binNumberLowToHigh;
				return pValAlign;
			}
			
			double pVal = fisherExact.getLeftTailedP((int)numCtrlHits, (int)numCtrlMisses, (int)numTestHits, (int)numTestMisses);			
			// A p-value that underflows to zero is reported as the 1000 cap.
			if (pVal == 0){
				return 1000;
			}
			// Example: p = 1e-5 gives 5; abs turns the -0.0 from p = 1 into 0.
			pValAlign = Math.min(1000, Math.abs(-Math.log10(pVal)));			
			pValAlignBin = binNumberLowToHigh;
			return pValAlign;
		}
		
		/**
		 * Same test on the unconstrained hit counts; the result is stored in pVal but recomputed
		 * on every call.
		 */
		public double getPValue(int binNumberLowToHigh){
			if (optionalCtrlRow==null || !isDoneScanning() || !optionalCtrlRow.isDoneScanning()){
				return Double.NaN;
			}
//			table needs to look like this for fisher:			
//				                     hits   	   misses
//                  		hits <x   hits >=x  
//		rows type 1		 
//			rows type 2
			
//			Therefore:
//				hits <x = misses of rows type 1, misses of rows type 2
//				hits >=x = hits of rows type 1, hits of rows type 2
				
			long numCtrlHits = optionalCtrlRow.getNumHits(binNumberLowToHigh);
			long numTestHits = getNumHits(binNumberLowToHigh);
			long numCtrlMisses = (optionalCtrlRow.getNumSitesChecked() - numCtrlHits);
			long numTestMisses = (getNumSitesChecked() - numTestHits);						
			long sum = numCtrlHits + numTestHits + numCtrlMisses + numTestMisses;
			if (sum > maxSumForFisher){
				pVal = Double.NaN;
				return pVal;
			}
			
			pVal = fisherExact.getLeftTailedP((int)numCtrlHits, (int)numCtrlMisses, (int)numTestHits, (int)numTestMisses);			
			if (pVal == 0){
				pVal = 1000.;
				return pVal;
			}
			pVal = Math.min(1000, Math.abs(-Math.log10(pVal)));
			return pVal;
		}
		/**
		 * Stores the latest progress snapshot and tells every row listener, including the
		 * AnalysisJob that registered in its constructor.
		 */
		protected void updateContents(MotifAnalysisScanProgress progress){
			currentProgress = progress;			
			notifyUpdate();
		}
		private void notifyUpdate(){
			for (ActivityListener<DataRow> listener : listeners){
				listener.newActivity(this);
			}
		}
	}
	
	/**
	 * Owns one scan: its table model and the location-set tasks. It limits how many tasks run at
	 * once, starts more as tasks finish, and records start and end times.
	 */
	protected class AnalysisJob implements ActivityListener<DataRow>{
		private final MotifAnalysisResultsTableModel model;
		private final List<MotifCountTask> tasks;
		private boolean isCancelled = false;
		/**
		 * Cap on total locations across running tasks; a lone task may exceed it (see
		 * runMoreTasks).
		 */
		private int maxNumberLocsToScanSimultaneously = 1000000;
		private int maxNumberSimultaneousTasks = 1;
		private long startTime = 0;
		private long endTime = 0;
		
		int ttlNumUpdates = 0;
		public AnalysisJob(MotifAnalysisResultsTableModel model, List<MotifCountTask> tasks){			
			// One core is left free: 4 cores allow 3 tasks, while 1 core still allows 1.
			int cores = Runtime.getRuntime().availableProcessors();
			maxNumberSimultaneousTasks = Math.max(1, cores-1);
			
			this.model = model;
			this.tasks = tasks;
			DataRow[] drs = model.getDataRows();
			for (int i=0; i<drs.length; i++){
				drs[i].addListener(this);
			}
			for (MotifCountTask task : tasks){
				// A task reaching DONE either completes the job or frees a slot for more tasks;
				// the endTime check stops completion from being announced again here.
				task.addPropertyChangeListener(new PropertyChangeListener(){
					public void propertyChange(PropertyChangeEvent evt){
						if (evt.getNewValue()==SwingWorker.StateValue.DONE && endTime==0){
							if (isJobComplete()){
								endTime = System.currentTimeMillis();
								notifyListeners();
							} else{
								runMoreTasks();
							}
						}
					}});
			}
		}
		/**
		 * Repeated calls do nothing. cancel(false) does not interrupt running threads; pending
		 * tasks never start, since runMoreTasks checks isCancelled.
		 */
		public void cancelJob(){
			if (isCancelled){
				return;
			}
			
			isCancelled = true;
			
			for (MotifCountTask task : tasks){
				task.cancel(false);
			}
		}
		/**
		 * SwingWorker.isDone is also true for cancelled tasks, and an empty task list counts as
		 * complete.
		 */
		public boolean isJobComplete(){
			for (MotifCountTask task : tasks){
				if (!task.isDone()){
					return false;
				}
			}
			return true;
		}
		public boolean isCancelled(){
			return isCancelled;
		}
		public void start(){
			startTime = System.currentTimeMillis();
			runMoreTasks();
		}
		/**
		 * Counts running tasks and their locations, then starts pending tasks in list order while
		 * both the task limit and the location cap allow. The loop does not stop at a task that is
		 * too large: with a cap of 1,000,000 and 600,000 running, a 500,000 task waits but a later
		 * 300,000 task starts.
		 */
		public void runMoreTasks(){
			if (isCancelled()){
				return;
			}
			
			List<MotifCountTask> pendingTasks = new ArrayList<MotifCountTask>();
			int numRunning = 0;
			int numLocsBeingScanned = 0;
			for (MotifCountTask task : tasks){
				if (task.getState()==SwingWorker.StateValue.PENDING){
					pendingTasks.add(task);
				}
				else if (task.getState()==SwingWorker.StateValue.STARTED){
					numRunning++;
					numLocsBeingScanned += getNumLocs(task);
				}
			}
			Iterator<MotifCountTask> iter = pendingTasks.iterator();
			while (iter.hasNext()){
				MotifCountTask task = iter.next();
				long taskLocs = getNumLocs(task);
				if (numRunning < maxNumberSimultaneousTasks){
					// When nothing is running, the first task always runs, even if it alone exceeds
					// the location cap, so one large set cannot stall the queue. Later tasks start
					// only while the running total stays under maxNumberLocsToScanSimultaneously.
					// numRunning counts tasks already STARTED as well as those started in this call.
					if (numRunning==0 || (numLocsBeingScanned + taskLocs < maxNumberLocsToScanSimultaneously)){
						numLocsBeingScanned += taskLocs;
						numRunning++;
						task.execute();
						iter.remove();
					}
				}
			}
		}
		/**
		 * Location count for a task, read from the database; 100 when the task has no location set
		 * or the lookup fails.
		 */
		private long getNumLocs(MotifCountTask task){
			LocationSet ls = task.getLocationSet();
			long numLocsForTask = 100; // default when no location set is given
			try{

				if (ls!=null){
					numLocsForTask = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return numLocsForTask;
		}
		/**
		 * Forwards each row update to the table model; a finished row either completes the job or
		 * lets more tasks start.
		 */
		public void newActivity(DataRow dr) {
			model.newActivity(dr);
			if (dr.isDoneScanning()){
				if (isJobComplete()){
					endTime = System.currentTimeMillis();
					notifyListeners();
				} else{
					runMoreTasks();
				}
			}
		}
		/**
		 * Seconds since start: 0 before start, measured against the current time while running,
		 * and against the recorded end time after completion.
		 */
		public double getTimeElapsed(){
			if (startTime == 0){
				return 0;
			}
			if (endTime == 0){
				return (System.currentTimeMillis() - startTime)/1000.;
			}
			return (endTime - startTime)/1000.;
		}
	}	
}
