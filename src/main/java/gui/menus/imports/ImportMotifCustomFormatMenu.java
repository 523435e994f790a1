/*
 * Builds a Swing menu that parses motifs from MEME or Bioprospector result files, shows them in a
 * table, and rebuilds their frequency matrices whenever the pseudocount, background-frequency or
 * minimum-frequency settings change. A file selection triggers loadMotifs, which parses each file,
 * sets background frequencies, names the motifs, adds them to foundMotifs and the table, then
 * calls updateMotifMatrices. Every setting widget's listener first runs updateEnableStates, which
 * refreshes the shared currentBGFreqs array and its labels through getCurrentBGFrequencies. The
 * constructor must run initSettings before initLayout, because the layout loop sizes itself from
 * currentBGFreqs.
 */
package gui.menus.imports;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.motifs.MotifUtilities;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.interfaces.SelectionListener;
import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.MultiFileSelectionPanel;
import gui.menus.util.motifFinder.MotifResultTable;

import io.database.DatabaseFetcher;
import io.flatfiles.ImportBioprospectorResults;
import io.flatfiles.ImportMemeResults;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.math.util.MathUtils;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * The menu for one file format; the format is fixed at construction and picks both the parser in
 * loadMotifs and the title of the file panel.
 */
public class ImportMotifCustomFormatMenu extends MenuPanel{		
		
	
	/**
	 * A selection event on this panel starts loadMotifs; loadMotifs empties the panel's file list
	 * once it has read it.
	 */
	private final MultiFileSelectionPanel fileSelectionPanel;	
	private final MotifResultTable resultTable = new MotifResultTable();
	//bg frequencies
	private double[] currentBGFreqs;
	/**
	 * Holds one value label per base in A, C, G, T order; the entries stay null until initLayout
	 * fills them, and updateBGLabels uses that null to skip work before then.
	 */
	private final JLabel[] bgLabels = new JLabel[4];
	
	//pseudocount settings
	private final JCheckBox checkAddPseudocount;
	private final ButtonGroup radioGroup;
	private final JRadioButton radio1to1, radioFreq;
	private final GenericComboBox<SequenceSet> ssComboForPseudo;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	
	//other settings
	private final JToolTippedSpinner minFreqSpinner;
	private final JCheckBox minFreqCheckbox;
	/**
	 * Name of the synthetic location set added for each sequence set; getCurrentBGFrequencies
	 * matches on this name, so any location set with this name is treated as the whole sequence
	 * set.
	 */
	private static String seqSetLSName = "-- FULL SEQUENCE SET --";
		
	//misc
	private final MotifCustomFormat fileFormat;
	/**
	 * Holds every motif loaded so far, across all loads; updateMotifMatrices may replace entries
	 * in place with minimum-frequency copies.
	 */
	private final List<SequenceMotif> foundMotifs = new ArrayList<SequenceMotif>();
	
	
	/**
	 * Supported input formats; each constant carries the label shown in the file panel's border
	 * title.
	 */
	public static enum MotifCustomFormat{
		MEME("MEME"), Bioprospector("Bioprospector");	
		
		String name;
		MotifCustomFormat(String name){
			this.name = name;
		}			
	};
	
	/**
	 * Builds every widget, then wires listeners before applying settings, so the selections made
	 * in initSettings already fire them.
	 */
	public ImportMotifCustomFormatMenu(MotifCustomFormat fileFormat){
		super(false, true, false);		
		this.fileFormat = fileFormat;
		
		this.fileSelectionPanel = new MultiFileSelectionPanel();
		
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>Choose file(s) or a directory, and the <b>motif</b>s in the file(s) " +
				"will be displayed in the table below.  You can then add one or more <b>Motif</b>s to the table using " +
				"the '+' button in the first column.", 100, "<br>");			
		this.fileSelectionPanel.setFileButtonTooltip(tt);
		this.fileSelectionPanel.setToolTipText(tt);
		
		this.checkAddPseudocount = new JCheckBox("Add Pseudocount");		
		this.checkAddPseudocount.setToolTipText("<html>Creates a more conservative frequency matrix by including an extra 'count' at each<br>" +
				"&nbsp&nbsp The effect is minimal if the motif is created from a large number of sequences, but<br>" +
				"&nbsp&nbsp can be substantial if only a few sequences are used to create the motif");
	
		
		this.radio1to1 = new JRadioButton("1/pos");		
		this.radio1to1.setToolTipText("Adds a pseudocount of 1 to every base at each position in the matrix.");		
		
		this.radioFreq = new JRadioButton("BG Freq.");
		this.radioFreq.setToolTipText("Adds a pseudocount equal to every base's background frequency at each position in the matrix.");		
				
		this.radioGroup = new ButtonGroup();
		this.radioGroup.add(this.radio1to1);
		this.radioGroup.add(this.radioFreq);
		
		// Lists all sequence sets as the choices for the pseudocount background source.
		this.ssComboForPseudo = new GenericComboBox<SequenceSet>(AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED(), false);			
	
		// Default minimum frequency 0.01, limited to 0.001 through 0.1 in steps of 0.001; the
		// spinner stays disabled until its checkbox is ticked.
		this.minFreqSpinner = new JToolTippedSpinner(new SpinnerNumberModel(0.01, 0.001, 0.1, 0.001));
		this.minFreqCheckbox = new JCheckBox();
		this.minFreqSpinner.setEnabled(false);
		
		// Changes the sequence-set-to-location-set map in place: each sequence set gains a
		// synthetic whole-set entry, and loses every location set without base frequencies.
		Map<SequenceSet, Set<LocationSet>> ss2ls = AnnoIndex.getInstance().locationSets_GET_SEQUENCESET_MAP();
		List<LocationSet> lsGood = new ArrayList<LocationSet>();
		// The synthetic entry goes into lsGood before the real location sets, so for each sequence
		// set it comes first in the combo list.
		for(SequenceSet ss:ss2ls.keySet()){
			LocationSet seqSetAsLS = new LocationSet(seqSetLSName, "Use BG frequencies of entire Sequence Set", 
					LocationType.Other, null, ss);
			seqSetAsLS.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
			ss2ls.get(ss).add(seqSetAsLS);
			lsGood.add(seqSetAsLS);
		
			for(LocationSet ls:AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(ss)){
				// Location sets without stored base frequencies are removed, because
				// getCurrentBGFrequencies would have nothing to fetch for them.
				if (!ls.hasBaseFrequencies()){
					ss2ls.get(ss).remove(ls);
				}else{
					lsGood.add(ls);
				}
			}
		}
		
		// The location set combo is built from lsGood together with the filtered map, so its
		// choices depend on the sequence set chosen in ssComboForPseudo.
		this.ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(lsGood, ss2ls, false);		
		
		// initSettings fills currentBGFreqs, which initLayout needs for the length of its label
		// loop; moving initLayout earlier would read a null array.
		this.initToolTips();
		this.initListeners();	
		this.initSettings();
		this.initLayout();		
		this.setupKeyboardListeners();
	}
	
	
	private void initToolTips(){
		this.cancelButton.setToolTipText("Close menu");
	}
	
	
	private void initListeners(){
		
		this.cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				GuiUtilityMethods.closeFrame(ImportMotifCustomFormatMenu.this);
			}
		});
		
		
		// Parses as soon as files are picked; an event that arrives with an empty selection does
		// nothing.
		this.fileSelectionPanel.addUpdateListener(new UpdateListener(){
			public void updated(Object event){
				if (!ImportMotifCustomFormatMenu.this.fileSelectionPanel.getSelectedFiles().isEmpty()){
					ImportMotifCustomFormatMenu.this.loadMotifs();								
				}
			}
		});
		
		
		// Registers the location set combo as a listener of the sequence set combo, so a new
		// sequence set changes the location sets on offer.
		this.ssComboForPseudo.addListener(ls2ssCombo);
		
		
		this.checkAddPseudocount.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent event){	
				ImportMotifCustomFormatMenu.this.updateEnableStates();	
				ImportMotifCustomFormatMenu.this.updateMotifMatrices();
			}
		});
		
		// A ButtonGroup switch fires item events on both radios, so this listener also handles the
		// switch to BG Freq; it recomputes only while the radio is enabled, which means the
		// pseudocount box is ticked.
		this.radio1to1.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent event){								
				ImportMotifCustomFormatMenu.this.updateEnableStates();					
				if (ImportMotifCustomFormatMenu.this.radio1to1.isEnabled()){
					ImportMotifCustomFormatMenu.this.updateMotifMatrices();
				}
			}
		});		
		
		// Switching to BG Freq deselects radio1to1, whose listener recomputes the matrices, so
		// this listener only refreshes the enable states.
		this.radioFreq.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent event){				
				ImportMotifCustomFormatMenu.this.updateEnableStates();
			}
		});
		
		// Recomputes only while the combo is enabled, meaning BG Freq pseudocounts are active;
		// otherwise a new location set has no effect on the matrices.
		this.ls2ssCombo.addListener(new SelectionListener<LocationSet>(){
			public void newSelection(LocationSet object){
				ImportMotifCustomFormatMenu.this.updateEnableStates();
				
				if (ImportMotifCustomFormatMenu.this.ls2ssCombo.getJComboBox().isEnabled()){
					ImportMotifCustomFormatMenu.this.updateMotifMatrices();
				}
			}
		});			
		
		
		this.minFreqCheckbox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				ImportMotifCustomFormatMenu.this.updateEnableStates();
				ImportMotifCustomFormatMenu.this.updateMotifMatrices();
			}			
		});
		
		this.minFreqSpinner.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				ImportMotifCustomFormatMenu.this.updateEnableStates();
				ImportMotifCustomFormatMenu.this.updateMotifMatrices();
			}			
		});
		
	}
		
	
	
	/**
	 * Keeps the widgets consistent with the pseudocount and minimum-frequency choices, then
	 * refreshes the background frequencies, since those depend on the same choices.
	 */
	private void updateEnableStates(){
		this.radio1to1.setEnabled(this.checkAddPseudocount.isSelected());
		this.radioFreq.setEnabled(this.checkAddPseudocount.isSelected());
		
		this.minFreqSpinner.setEnabled(this.minFreqCheckbox.isSelected());
		
		// The sequence set combo, and with it the location set combo, is usable only when the list
		// has entries, pseudocounts are on and the BG Freq source is chosen.
		this.ssComboForPseudo.getJComboBox().setEnabled(
				!this.ssComboForPseudo.isEmpty()
				&& this.checkAddPseudocount.isSelected()
				&& this.radioFreq.isSelected());
		
		this.ls2ssCombo.getJComboBox().setEnabled(
				this.ssComboForPseudo.getJComboBox().isEnabled());
				
		// The result is discarded; the call is made for its side effect of updating currentBGFreqs
		// and the labels.
		getCurrentBGFrequencies(null);
		
		updateBGLabels();
	}

	
	private void initLayout(){		
		JPanel mainPanel = new JPanel();		
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));		
		
		this.fileSelectionPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select " + this.fileFormat.name + " File(s)")); 
		fileSelectionPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		
		mainPanel.add(this.fileSelectionPanel);
		
		JPanel pseudoCountPanel = new JPanel();		
		pseudoCountPanel.setLayout(new BoxLayout(pseudoCountPanel, BoxLayout.X_AXIS));		
		pseudoCountPanel.setBorder(GuiUtilityMethods.getTitledBorder("Pseudocount Settings"));
		pseudoCountPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		
		JPanel checkPanel = new JPanel(new BorderLayout());
		checkPanel.setBorder(new CompoundBorder(
				new BevelBorder(BevelBorder.RAISED),
				new LineBorder(Color.LIGHT_GRAY, 1)));
		checkPanel.add(this.checkAddPseudocount);
		checkPanel.setMaximumSize(new Dimension(100, 300));
		pseudoCountPanel.add(checkPanel, BorderLayout.WEST);		
		
		
		JPanel comboPanel = new JPanel();		
		comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));
		comboPanel.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
		
		comboPanel.add(this.radioFreq);
		JPanel gaPanel = new JPanel();
		gaPanel.setLayout(new BoxLayout(gaPanel, BoxLayout.PAGE_AXIS));
		JLabel gaLabel = new JLabel("Sequence Set for pseudocount");
		gaLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.ssComboForPseudo.getJComboBox().setAlignmentX(Component.LEFT_ALIGNMENT);
		gaLabel.setFont(gaLabel.getFont().deriveFont(java.awt.Font.ITALIC, 9f));
		gaPanel.add(gaLabel);
		gaPanel.add(this.ssComboForPseudo.getJComboBox());
		
		JPanel lsPanel = new JPanel();
		lsPanel.setLayout(new BoxLayout(lsPanel, BoxLayout.PAGE_AXIS));
		JLabel lsLabel = new JLabel("Location Set for pseudocount");
		lsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.ls2ssCombo.getJComboBox().setAlignmentX(Component.LEFT_ALIGNMENT);
		lsLabel.setFont(gaLabel.getFont().deriveFont(java.awt.Font.ITALIC, 9f));
		lsPanel.add(lsLabel);
		lsPanel.add(this.ls2ssCombo.getJComboBox());
		
		JPanel gridPanel = new JPanel(new GridLayout(2,1));
		gridPanel.add(gaPanel);
		gridPanel.add(lsPanel);
		
		Color panelColor = new Color(240,255,255);
		comboPanel.setBackground(panelColor);
		gaPanel.setBackground(panelColor);
		lsPanel.setBackground(panelColor);
		
		
		comboPanel.add(gridPanel);
		
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.PAGE_AXIS));
		
		JPanel r1panel = new JPanel();
		r1panel.setLayout(new BoxLayout(r1panel, BoxLayout.LINE_AXIS));	
		r1panel.setBorder(new LineBorder(Color.LIGHT_GRAY, 1));
		
		r1panel.add(this.radio1to1);
		r1panel.add(Box.createHorizontalGlue());
		
		r1panel.setBackground(new Color(255, 255, 240));
		
		this.radio1to1.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		
		
		radioPanel.add(r1panel);
		radioPanel.add(comboPanel);
		
		
		radioPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		pseudoCountPanel.add(radioPanel, BorderLayout.CENTER);		
		
		mainPanel.add(pseudoCountPanel);
		
		JPanel bgPanel = new JPanel();
		bgPanel.setBackground(new Color(220,220,255));
		bgPanel.setLayout(new BoxLayout(bgPanel, BoxLayout.LINE_AXIS));
		
		bgPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		bgPanel.add(Box.createHorizontalGlue());
		
		
		
		bgPanel.putClientProperty("substancelaf.colorizationFactor", 1.0); 
		bgPanel.setBackground(Color.DARK_GRAY);
		JLabel lbl = new JLabel("Current Background Frequencies: ");
		lbl.setForeground(Color.WHITE);
		lbl.setFont(lbl.getFont().deriveFont(java.awt.Font.ITALIC, 11f));
		
		bgPanel.add(lbl);
		bgPanel.add(Box.createHorizontalStrut(10));
		
		String[] letters = new String[]{"A:", "C:", "G:", "T:"};
		// Builds one letter label and one value label per base; the loop uses the length of
		// currentBGFreqs, so it needs that array to be set first.
		for (int base = 0; base < this.currentBGFreqs.length; ++base){	
			
			JLabel baseLbl = new JLabel();
			baseLbl.setText(letters[base]);
			baseLbl.setFont(baseLbl.getFont().deriveFont(java.awt.Font.BOLD | java.awt.Font.ITALIC, 9f));
			baseLbl.setBorder(new EmptyBorder(1, 3, 1,3));
			baseLbl.setBackground(Color.LIGHT_GRAY);
			baseLbl.setOpaque(true);
			
			JLabel bgLbl = new JLabel();
			bgLbl.setBorder(new EmptyBorder(0, 3, 0, 3));
			bgLbl.setBackground(Color.BLACK);
			bgLbl.setForeground(Color.white);
			bgLbl.setOpaque(true);
			bgLbl.putClientProperty("substancelaf.colorizationFactor", 1.0); 		
			
			bgPanel.add(baseLbl);			
			bgPanel.add(bgLbl);
			bgPanel.add(Box.createHorizontalStrut(5));			
			
			this.bgLabels[base] = bgLbl;
		}
		
		JPanel minFreq =  GuiUtilityMethods.leftAlignUsingBoxLayout(this.minFreqCheckbox, this.minFreqSpinner, 
				new JLabel(" Enforce minimum frequency for each base and position"));
		JPanel freqPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Other Settings");		
		freqPanel.add(minFreq);		
		
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>If checked, all imported frequency matrices " +
				"are adjusted as needed to ensure that no frequency is lower than the entered value. " +
				" (Note that this does not apply to affinity matrices.)", 100, "<br>");
		minFreq.setToolTipText(tt);
		this.minFreqCheckbox.setToolTipText(tt);		
		mainPanel.add(freqPanel);	
		
		// The value labels now exist, so this fills them with the frequencies computed during
		// initSettings.
		updateBGLabels();				
		
		bgPanel.add(Box.createHorizontalGlue());
		bgPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(bgPanel);	
		
		JScrollPane tableScroll = new JScrollPane(resultTable);
		mainPanel.add(tableScroll);
		
		this.add(mainPanel, BorderLayout.CENTER);
	}
	
	
	private void initSettings(){
		
		// The globally preferred sequence set is the default choice; when none is set, the first
		// one in the list is chosen.
		SequenceSet prefSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (prefSeqSet != null) this.ssComboForPseudo.setObjectAsSelected(prefSeqSet);
		else this.ssComboForPseudo.setFirstObjectAsSelected();
		
		// Pseudocounts start off, with BG Freq preselected as the source used once they are turned
		// on.
		this.checkAddPseudocount.setSelected(false);
		this.radioFreq.setSelected(true);		
		
		this.currentBGFreqs = getCurrentBGFrequencies(null);		
		this.updateEnableStates();		
	}
	
	

	private void setupKeyboardListeners(){		
		InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = this.getActionMap();
		
		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
		inputMap.put(enterKey, "EnterPress");
		
		actionMap.put("EnterPress", new AbstractAction(){
			public void actionPerformed(ActionEvent e) {	
				// Enter in this window acts as the submit button, but only while that button is
				// enabled.
				if (ImportMotifCustomFormatMenu.this.submitButton.isEnabled()){
					ImportMotifCustomFormatMenu.this.submitButton.doClick();
				}		
			}
		});
	}

	
	/**
	 * Does nothing until initLayout has created the labels, because getCurrentBGFrequencies calls
	 * this during construction.
	 */
	private void updateBGLabels(){	
		if (this.bgLabels[0] == null) return;
		
		NumberFormat format = new DecimalFormat("0.00");			
		for (int base = 0; base < this.bgLabels.length; ++base){					
			// Rounds to two places and then prints two decimals, so 0.256 shows as "0.26" and 0.25
			// as "0.25".
			this.bgLabels[base].setText(format.format(MathUtils.round(this.currentBGFreqs[base], 2))+"");				
		}
	}
	
	
	
	private void loadMotifs(){
		
		// The file list is read and then cleared, so each selection is parsed once, and a later
		// selection adds its motifs to those already loaded.
		List<File> motifFiles = this.fileSelectionPanel.getSelectedFiles();	
		this.fileSelectionPanel.clearCurrentFiles();
		
		if (motifFiles == null || motifFiles.isEmpty()){
			JOptionPane optionPane = new JOptionPane();	
			optionPane.setMessage("No files found.");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");	
			dialog.setVisible(true);	
			return;
		}	
		
		boolean error = false;
		List<String> errors = new ArrayList<String>();
		// The list starts with a header entry, so more than one entry means a real error was
		// added.
		errors.add("<html><b>Parsing Error(s):<ul>");
		// A failure to fetch background frequencies adds an error here, and that error stops every
		// file from being parsed.
		double[] bgFreq = getCurrentBGFrequencies(errors);	
		
		if (errors.size() > 1) error = true;
		
		List<SequenceMotif> currentMotifs = new ArrayList<SequenceMotif>();
		if (!error){
			for(File motifFile:motifFiles){
				// Records where this file's motifs start in currentMotifs, so numbering below
				// covers only this file.
				int index = currentMotifs.size();		
				try{				
					if (this.fileFormat == MotifCustomFormat.MEME){
						currentMotifs.addAll(ImportMemeResults.getMemeResultsFromFile(motifFile, false));
					}else if (this.fileFormat == MotifCustomFormat.Bioprospector){
						currentMotifs.addAll(ImportBioprospectorResults.getBioprospectorResultsFromFile(motifFile, false));
					}						
					
					// Sets background frequencies on every motif parsed so far, so those from
					// earlier files are set again each time; the null check always passes because
					// getCurrentBGFrequencies falls back to uniform frequencies.
					for(SequenceMotif motif:currentMotifs){
						if (bgFreq != null) motif.setCurrentBackgroundFrequenciesAndUpdateLOD(bgFreq);				
					}
					
					
					//name motifs
					int number = 1;
					for(int i = index; i <currentMotifs.size(); ++i){
						SequenceMotif motif = currentMotifs.get(i);
						// The name is the file name up to its first dot plus a counter restarted
						// for each file: "run1.meme.txt" gives "run1_motif#1", "run1_motif#2", and
						// so on, cut to MAX_NAME_SIZE characters.
						String name = motifFile.getName().split("\\.")[0]+"_motif#"+number;
						if (name.length() > StaticSettings.MAX_NAME_SIZE) name = name.substring(0, StaticSettings.MAX_NAME_SIZE);
						motif.setName(name);	
						number++;
					}				
									
				}catch(Exception e){
					// Any failure marks the load as failed, but the loop goes on so that errors
					// from every file are collected.
					e.printStackTrace();
					error = true;
					errors.add("<li>"+GuiUtilityMethods.wrapTextWithNewLine(e.getMessage()+" - "+motifFile.getName(), 100, "<br>"));
				}
			}
		}
			
			
		// If any error occurs, nothing is added, including motifs parsed without trouble from
		// other files.
		if (error){
			JOptionPane optionPane = new JOptionPane();	
			StringBuffer sb = new StringBuffer();
			int count = 0;
			for(String msg:errors){
				// The header counts toward the ten entries, so at most nine error messages are
				// shown before the "too many" line.
				if (count >= 10) {
					sb.append("<li>too many to list...");
					break;
				}
				sb.append(msg);
				count++;
			}				
			optionPane.setMessage(sb.toString());
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");	
			dialog.setVisible(true);				
			return;
		}
			
			
		// Motifs from every load accumulate here, and updateMotifMatrices applies the current
		// settings to all of them. They go into the table first, so that its minimum-frequency
		// copies are swapped in there too.
		this.foundMotifs.addAll(currentMotifs);
		for(SequenceMotif motif:currentMotifs){
			this.resultTable.addMotif(motif);
		}
		updateMotifMatrices();
	}
	
	private double[] getCurrentBGFrequencies(List<String> errors){
		double[] bgFreq = null;	
		
		// Location set frequencies are used only when pseudocounts are on, BG Freq is chosen and a
		// location set is selected; in any other case the preferred sequence set's frequencies are
		// used.
		if (this.checkAddPseudocount.isSelected() && this.radioFreq.isSelected() && this.ls2ssCombo.getCurrentSelectedObject() != null){
			LocationSet ls = this.ls2ssCombo.getCurrentSelectedObject();
			
			try{
				// The synthetic whole-set entry is recognised by its name and fetches the
				// frequencies of its sequence set instead of a location set.
				if (ls.getName().equals(seqSetLSName)){
					bgFreq = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(ls.getSequenceSet());
				}else{
					bgFreq = DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(ls);
				}					
			}catch(SQLException e){
				// On a database error bgFreq stays null and falls back to uniform frequencies
				// below; only callers that pass an error list learn of the failure.
				if (errors != null) errors.add("<li>Error occurred during attempt to fetch BG frequencies.");				
			}				
		}else{
			SequenceSet seqSet =GlobalSettings.getInstance().getPreferredSequenceSet();
			if (seqSet != null) bgFreq = GlobalSettings.getInstance().getPreferredBGFrequencies(seqSet);
		}			
		
		// Never returns null: with no frequencies available every base gets 0.25. The result also
		// becomes currentBGFreqs and updates the labels.
		if (bgFreq == null) bgFreq = new double[]{.25, .25, .25, .25};	
		this.currentBGFreqs = bgFreq;
		this.updateBGLabels();
		return bgFreq;
	}		
	

	
	/**
	 * Rebuilds each motif's frequency matrix from its stored base counts under the current
	 * settings, then recomputes its LOD scores against the current background.
	 */
	private void updateMotifMatrices(){
		
		if (this.foundMotifs.isEmpty()) return;		
		
		double[] bgFreq = getCurrentBGFrequencies(null);
		
		//update
		ListIterator<SequenceMotif> iter = this.foundMotifs.listIterator();
		while(iter.hasNext()){
			SequenceMotif motif = iter.next();
			// A motif without an annotation or without base counts is skipped entirely, so its
			// matrix and LOD scores are left unchanged.
			double[][] baseCounts = motif.getOptionalBaseCounts();
			SeqMotifAnno anno = motif.getOptionalAnnotation();
			if (anno == null) continue;
			int numSites = anno.getNumSequences();
			if (baseCounts == null) continue;				
			
			// With pseudocounts off, the plain count matrix is used; "1/pos" passes true to the
			// same builder, while BG Freq adds pseudocounts from the background, scaled by the
			// annotation's number of sequences.
			if (!this.checkAddPseudocount.isSelected()){
				motif.setFrequencyMatrix(SequenceMotif.createFrequencyMatrix(baseCounts, false));
			}else{
				if (this.radio1to1.isSelected()){
					motif.setFrequencyMatrix(SequenceMotif.createFrequencyMatrix(baseCounts, true));
				}else{
					motif.setFrequencyMatrix(SequenceMotif.createFrequencyMatrixWithBackgroundFreqPseudoCounts(baseCounts, numSites, bgFreq));
				}
			}			
			
			
			// Enforcing a minimum produces a new motif object, so it must replace the old one both
			// in foundMotifs and in the table model, or the table would go on showing the old one.
			if (this.minFreqCheckbox.isSelected()){
				double minFreq = (Double) this.minFreqSpinner.getValue();
				SequenceMotif oldMotif = motif;
				// LOD scores are set on the copy after the minimum is enforced, so the scores
				// match the adjusted frequencies.
				motif = MotifUtilities.getCopyWithMinimumFrequenciesEnforced(motif, minFreq);
				motif.setCurrentBackgroundFrequenciesAndUpdateLOD(bgFreq);
				iter.set(motif);
				this.resultTable.getCoreModel().swapMotif(oldMotif, motif);
			}else{
				motif.setCurrentBackgroundFrequenciesAndUpdateLOD(bgFreq);
			}
		}		
		
		// Notifies the table once, after every matrix has been rebuilt.
		this.resultTable.frequencyMatricesChanged();	
	}
}
