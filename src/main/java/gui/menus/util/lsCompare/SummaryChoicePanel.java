/*
 * Builds a tabbed Swing panel where the user picks a sequence set and one or two location sets,
 * then runs per-set summaries and a comparison of them. Sequence set selections are passed to both
 * location set combos as listeners. Submit hands the chosen sets to two summary panels and the
 * comparison panel, passing this panel as their task listener. finishedTask then enables saving
 * once the comparison reports all data loaded. Save writes the tables of all three panels, in a
 * fixed order, to one text file.
 */
package gui.menus.util.lsCompare;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.interfaces.TaskListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MyFileChooser;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * The Location Set summary "control panel" for the location set comparison utility.
 */

public class SummaryChoicePanel extends JPanel implements TaskListener{

	private final GenericComboBox<SequenceSet> seqSetCombo;
	private final JButton cancelButton, submitButton, saveButton;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo1, ls2ssCombo2;
	/**
	 * When unchecked, submit treats location set #2 as null whatever the second combo shows.
	 */
	private final JCheckBox includeLs2CheckBox;  // if checked, a second LS is incorporated into analysis

	private final SummaryLocSetPanel ls1panel, ls2panel;
	/**
	 * Built from both summary panels, so it is created after them in the constructor.
	 */
	private final LocationSetComparisonUtility ls1ls2CompPanel;
	public final JTabbedPane tabPane;

	/** Constructor.  */
    public SummaryChoicePanel() {
    	// The AnnoIndex singleton supplies the ordered sequence sets, the location sets and the
    	// location-set-to-sequence-set map used by both conditional combos.
    	AnnoIndex ai = AnnoIndex.getInstance();

    	cancelButton = new JButton(StaticSettings.ICON_NO);
    	submitButton = new JButton(StaticSettings.ICON_GO);
    	saveButton = new JButton(StaticSettings.ICON_SAVE);
    	tabPane = new JTabbedPane();

        List<SequenceSet> seqSets = ai.sequenceSets_GET_ALL_ORDERED();
    	seqSetCombo = new GenericComboBox<SequenceSet>(seqSets);

    	ls2ssCombo1 = new GenericConditionalComboBox<LocationSet, SequenceSet>(ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP());
    	ls2ssCombo2 = new GenericConditionalComboBox<LocationSet, SequenceSet>(ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP(), false);

    	includeLs2CheckBox = new JCheckBox();

    	ls1panel = new SummaryLocSetPanel(1);
    	ls2panel = new SummaryLocSetPanel(2);
    	ls1ls2CompPanel = new LocationSetComparisonUtility(ls1panel, ls2panel);

    	// All fields are assigned before these calls because each init method uses them.
    	// initListeners runs before initSettings, so the combos are already registered when the
    	// default sequence set is selected.
    	initTooltips();
        initListeners();
        initSettings();
        initLayout();
    }


    /** Sets up layout of components on panel. */
    public void initLayout(){
    	setLayout(new BorderLayout());
    	JPanel tab1Panel = new JPanel();

    	tab1Panel.setLayout(new BoxLayout(tab1Panel, BoxLayout.PAGE_AXIS));
    	tab1Panel.add(GuiUtilityMethods.getComboPanel(seqSetCombo.getJComboBox(),"Select Sequence Set"));

    	tab1Panel.add(GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo1,"Select Location Set #1"), BorderLayout.NORTH);

    	JPanel ls2wSearch = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo2,"Select Location Set #2 (optional)");
    	// Inserting at index 0 places the checkbox ahead of the components that
    	// getComboPanelWithSearch added to this panel.
    	ls2wSearch.add(includeLs2CheckBox,0);
    	tab1Panel.add(ls2wSearch);
    	tab1Panel.add(Box.createVerticalGlue());

    	ls1panel.setBorder(GuiUtilityMethods.getTitledBorder("Location Set #1 Summary"));
    	ls2panel.setBorder(GuiUtilityMethods.getTitledBorder("Location Set #2 Summary"));

    	JPanel sumPanel = new JPanel(new GridLayout(2,1));
    	sumPanel.add(ls1panel);
    	sumPanel.add(ls2panel);

    	tabPane.addTab("Selection",tab1Panel);
    	tabPane.addTab("Location Set Summaries", sumPanel);
    	// Tab indices follow the order of these calls: 0 is Selection, 1 is Summaries and 2 is
    	// Comparison, which submit relies on when it switches to index 1.
    	tabPane.addTab("Location Set Comparison", ls1ls2CompPanel);

        JPanel buttonPanel = new JPanel(new GridLayout(1,3));
        buttonPanel.add(submitButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);

    	add(tabPane, BorderLayout.CENTER);
    	add(buttonPanel, BorderLayout.SOUTH);
    }

    public void initTooltips(){
    	submitButton.setToolTipText("Start comparison");
    	cancelButton.setToolTipText("Exit utility");
    	saveButton.setToolTipText("Save current comparison as text file.  (Button is only enabled when an analysis is complete.)");
    }

    public void initListeners(){
    	seqSetCombo.addListener(ls2ssCombo1);
    	seqSetCombo.addListener(ls2ssCombo2);

    	ls2ssCombo2.addListener(new SelectionListener<LocationSet>(){
			@Override
			public void newSelection(LocationSet object) {
				// The second combo is enabled only when the checkbox is checked and the combo
				// holds candidates. The checkbox listener below recomputes the same condition, so
				// either event leaves the combo in a consistent state.
				ls2ssCombo2.getJComboBox().setEnabled(includeLs2CheckBox.isSelected() && !ls2ssCombo2.getCurrentObjectsInCombo().isEmpty());
			}
    	});

    	includeLs2CheckBox.addItemListener(new ItemListener(){
    		@Override
    		public void itemStateChanged(ItemEvent e) {
    			ls2ssCombo2.getJComboBox().setEnabled(includeLs2CheckBox.isSelected() && !ls2ssCombo2.getCurrentObjectsInCombo().isEmpty());
    		}
    	});

    	cancelButton.addActionListener(new ActionListener(){
    		@Override
    		public void actionPerformed(ActionEvent event) {
    			// Passing null with no listener resets each panel, so reopening the utility starts
    			// without stale results, and save stays disabled.
    			ls1panel.updateData(null, null);
    			ls2panel.updateData(null, null);
    			ls1ls2CompPanel.updateData(null, null, null);
    			saveButton.setEnabled(false);
    			GuiUtilityMethods.closeFrame(SummaryChoicePanel.this);
    		}
    	});

    	submitButton.addActionListener(new ActionListener(){
    		@Override
    		public void actionPerformed(ActionEvent event) {
    			LocationSet ls1 = ls2ssCombo1.getCurrentSelectedObject();
    			LocationSet ls2 = includeLs2CheckBox.isSelected() ? ls2ssCombo2.getCurrentSelectedObject() : null;
    			boolean changed = false;

    			// This is a reference comparison: only a summary panel whose set differs reloads,
    			// but the comparison reruns if either panel changed. For example, with #1
    			// unchanged and the checkbox newly unchecked, ls2 becomes null, so panel 2 is
    			// cleared and the comparison reruns with ls1 and null.
    			if (ls1panel.getCurrentLocSet() != ls1){
    				ls1panel.updateData(ls1, SummaryChoicePanel.this);
    				changed = true;
    			}
    			if (ls2panel.getCurrentLocSet() != ls2){
    				ls2panel.updateData(ls2, SummaryChoicePanel.this);
    				changed = true;
    			}

    			if(changed){
    				// finishedTask re-enables the button once the comparison panel reports all
    				// data loaded.
    				saveButton.setEnabled(false);  // will be enabled after analysis is complete
    				ls1ls2CompPanel.updateData(ls1,ls2, SummaryChoicePanel.this);
    				tabPane.setSelectedIndex(1);
    			} else {
    				String msg;
    				// Reaching here with both sets null means the panels already show nothing, so
    				// no selection exists rather than an unchanged one.
    				if (ls1 == null && ls2 == null) msg = "No Location Sets selected!";
    				else msg = "Configuration has not changed.";
    				JOptionPane.showMessageDialog(SummaryChoicePanel.this, msg, "", JOptionPane.INFORMATION_MESSAGE);
    			}
    		}
    	});

    	saveButton.addActionListener(new ActionListener(){
    		@Override
			public void actionPerformed(ActionEvent event) {
    			// This guard blocks saving while the comparison is still loading, even if the
    			// button was left enabled.
    			if (!ls1ls2CompPanel.allLoaded())
    				return;

    			JFileChooser fc = new MyFileChooser();
    	    	if (fc.showSaveDialog(SummaryChoicePanel.this.getRootPane()) == JFileChooser.APPROVE_OPTION){
    	    		File destination = fc.getSelectedFile();

    	    		if (destination.exists()){
    	    			String[] options = {"Overwrite", "Cancel"};
    	        		int n = JOptionPane.showOptionDialog(getRootPane(), "A file with this name already exists.  Overwrite?", "OVERWRITE FILE", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
    	        		// Options are indexed by position: "Overwrite" is 0 (YES_OPTION) and
    	        		// "Cancel" is 1 (NO_OPTION). Any result other than 0 aborts the save.
    	        		if (n != JOptionPane.YES_OPTION){
    	        			return;
    	        		}
    	    		}

    	    		// The writer is declared outside the try block so the finally block can close
    	    		// it after either success or an IOException.
    	    		BufferedWriter out = null;
    	    		try{
    	    			out = new BufferedWriter(new FileWriter(destination));
    	    			// The file holds location set #1's tables, a blank line, location set #2's
    	    			// tables, a blank line, then the comparison tables.
    	    			ls1panel.writeTables(out);
    	    			out.newLine();
    	    			ls2panel.writeTables(out);
    	    			out.newLine();
    	    			ls1ls2CompPanel.writeTables(out);

    	    			// Only when os.name starts with "Windows" is the user offered to open the
    	    			// folder through explorer.exe. Other systems get a plain confirmation.
    	    			if (System.getProperty("os.name").startsWith("Windows")){
    	    				String[] options = {"Yes", "No"};
    	    				int n = JOptionPane.showOptionDialog(getRootPane(), "File saved.  Open Folder?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
    	    				if (n == JOptionPane.YES_OPTION){
    	    					File dir = destination.getParentFile();
    	    					boolean success = false;
    	    					// getParentFile returns null for a bare file name, so the folder
    	    					// is opened only when a real parent directory exists. Otherwise
    	    					// the error message below is shown.
    	    					if (dir != null && dir.isDirectory()){
    	    						try {
	    	    						Runtime.getRuntime().exec("explorer.exe "+dir.getPath());  // opens the containing folder
	    	    						success = true;
    	    						} catch (Exception e){
    	    							e.printStackTrace();
    	    						}
    	    					}

    	    					if (!success)
    	    						JOptionPane.showMessageDialog(SummaryChoicePanel.this, "Could not open folder.", "", JOptionPane.ERROR_MESSAGE);
    	    				}
    	    			} else {
    	    				JOptionPane.showMessageDialog(SummaryChoicePanel.this, "File saved.", "", JOptionPane.INFORMATION_MESSAGE);
    	    			}

    	    		} catch (IOException e){
    	    			// Any write failure aborts the remaining output. The finally block still
    	    			// attempts to close the writer.
    	    			JOptionPane.showMessageDialog(getRootPane(), "Failed to write file: " + e.getMessage());
    	    		} finally {
    	        		if (out != null){
    	            		try {
    	        	        	out.close();
    	        	        } catch (IOException e){
    	        	        	JOptionPane.showMessageDialog(getRootPane(), "Failed to write file: " + e.getMessage());
    	        	        }
    	            	}
    	    		}
    	    	}
    		}
    	});
    }


    public void initSettings(){
    	// The preferred sequence set from global settings is selected when one is set. Otherwise
    	// the first entry is used, so the location set combos start filtered to a sequence set.
    	SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
    	if (defaultSeqSet != null)
    		seqSetCombo.setObjectAsSelected(defaultSeqSet);
    	else
    		seqSetCombo.setFirstObjectAsSelected();

    	// Save starts disabled because no analysis has completed yet.
    	saveButton.setEnabled(false);
    }


    /** Enables or disables buttons according to parameter. */
    public void buttonsEnabled(boolean submit, boolean cancel){
    	// Each button's enabled state is set independently from its own argument.
    	submitButton.setEnabled(submit);
    	cancelButton.setEnabled(cancel);
    }


	/** Enable save button when calculation is complete. */
	@Override
	public synchronized void finishedTask(boolean success) {
		// Task callbacks may arrive off the event dispatch thread, so the button update is queued
		// with invokeLater. Because allLoaded is re-checked at that point, save is enabled only
		// once every part of the comparison has finished loading.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				saveButton.setEnabled(ls1ls2CompPanel.allLoaded());
			}
		});
	}


} // end of SummaryChoicePanel class
