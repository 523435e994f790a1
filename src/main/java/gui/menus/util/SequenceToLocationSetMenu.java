/*
 * Swing menu panel that turns sequence search matches into a new Location Set, built from a chosen
 * Sequence Set, a name and description, a background-frequency choice, two option checkboxes and
 * the search settings of an embedded SequenceBrowserMenu. The constructor builds the components,
 * then wires listeners, applies default settings and lays out two tabs. The Sequence Set combo
 * feeds the search tab, so both tabs describe the same set. Submitting runs attemptToFinalize,
 * which validates every input, gathers background frequencies and hands everything to a
 * ConvertSequenceMatchToLocationSet task run under a modal progress display.
 */
package gui.menus.util;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.ConvertSequenceMatchToLocationSet;
import gui.menus.workers.DatabaseTask;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import plot.browsers.sequence.SearchMode;
import plot.browsers.sequence.SequenceBrowserMenu;
import plot.browsers.sequence.SequenceBrowserSettings;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class SequenceToLocationSetMenu extends MenuPanel{
    private final GenericComboBox<SequenceSet> seqSetCombo;
    private final JCheckBox mergeOverlappingLocationsCheckBox, observeLocationSetDirectionalityCheckBox;
    private final TextEditorPanel lsAnno;
    private final BGChoicePanel bgChoicePanel;
    private final SequenceBrowserMenu seqMenu;

    public SequenceToLocationSetMenu(){
        // The combo lists every Sequence Set from the annotation index, in the index's order.
        seqSetCombo=new GenericComboBox<SequenceSet>(AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED());

        // Falls back to the first entry when no preferred Sequence Set is set globally.
        SequenceSet ss=GlobalSettings.getInstance().getPreferredSequenceSet();
        if (ss!=null){
            seqSetCombo.setObjectAsSelected(ss);
        } else {
            seqSetCombo.setFirstObjectAsSelected();
        }

        bgChoicePanel=new BGChoicePanel(true, true);
        // Built after the combo's selection is made, so the search tab starts on the same Sequence
        // Set that the combo shows.
        seqMenu=new SequenceBrowserMenu(seqSetCombo.getCurrentSelectedObject(), null, true, 0);
        lsAnno=TextEditorPanel.getStandardNameDescMenu();
        mergeOverlappingLocationsCheckBox=new JCheckBox(" Merge any overlapping sequence matches (if allowing overlaps)");
        observeLocationSetDirectionalityCheckBox=new JCheckBox(" Observe Location Set directionality (if using Location Set search)");

        submitButton.setToolTipText("Create Location Set");
        initListeners();
        // Runs after initListeners and before initLayout.
        initSettings();
        initLayout();
    }
    private void initSettings(){
        // Directionality starts checked; the merge option keeps its unchecked default.
        observeLocationSetDirectionalityCheckBox.setSelected(true);
    }
    /**
     * Registers seqMenu on the combo so later Sequence Set changes reach the search tab, then adds
     * the template picker and the button handlers.
     */
    private void initListeners(){
        //------Tab 1:
        seqSetCombo.addListener(seqMenu);

        // Shared right-click handler for both name and description entries. It lists existing
        // Location Sets of the currently selected Sequence Set and copies the chosen one's name
        // and description into the editor. It leaves the fields unchanged when no Sequence Set is
        // selected, when the set has no Location Sets (error sound plus a 2000 ms status message),
        // or when the dialog is closed without submitting.
        ActionListener al=new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                SequenceSet obj= seqSetCombo.getCurrentSelectedObject();
                if (obj==null){
                    return;
                }
                List<? extends Object> list=AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(obj);
                if (list.isEmpty()){
                    SoundController.getInstance().playError();
                    BottomDisplay.getInstance().setText("No existing items available...", 2000);
                    return;
                }
                NameOptionsBox box=new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Location Set"));
                // The modal frame blocks until the user closes it, so entrySubmitted is read only
                // after the choice is made.
                GUIController.getInstance().launchInModalFrame(box, new Dimension(400,450), "Choose existing Location Set as template");
                if (!box.entrySubmitted()){
                    return;
                }
                // The cast relies on every listed Location Set implementing Annotated.
                Annotated annotated=(Annotated) box.getSelectedObject();
                SoundController.getInstance().playClick1();
                lsAnno.setText(0, annotated.getName());
                lsAnno.setText(1, annotated.getDescription());                
            }
        };
        lsAnno.addRightClickActionListenerToEntry(0, al);
        lsAnno.addRightClickActionListenerToEntry(1, al);

        //--------buttons:
        cancelButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent arg0) {
                GuiUtilityMethods.closeFrame(SequenceToLocationSetMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent arg0) {
                attemptToFinalize();
            }
        });
    }
    /**
     * Toggles submit and cancel together, so neither can fire while a submission is in progress.
     */
    private void buttonsEnabled(boolean enabled){
            submitButton.setEnabled(enabled);
            cancelButton.setEnabled(enabled);
    }
    private void initLayout(){
        JPanel settingsTab=new JPanel();
        settingsTab.setLayout(new BoxLayout(settingsTab, BoxLayout.PAGE_AXIS));
        JPanel ssPanel=GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set");        
        ssPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select <b>Sequence Set</b> to search.  The selection can be further refined in the second tab",100,"<br>"));
        settingsTab.add(ssPanel);

        JPanel annoPanel=new JPanel();
        annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
        annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Location Set Annotation"));
        annoPanel.add(lsAnno);
        settingsTab.add(annoPanel);
        // When the global setting hides the panel, it is still read in attemptToFinalize, so its
        // current selection still decides the background frequencies.
        if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()){
            settingsTab.add(bgChoicePanel);
        }

        JPanel additionalOptionsPanel=GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Options");
        mergeOverlappingLocationsCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If you elect to allow overlapping sequence matches (see other tab), checking this box will merge all overlapping matches into a single <b>Location</b> prior to creating the <b>Location Set</b>",100,"<br>"));
        observeLocationSetDirectionalityCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If you are using <b>Location Set</b> search mode, checking this box will result in plus strand and minus strand <b>Location</b>s only being scanned on that strand (otherwise, the plus <i>and</i> minus strand sequence of each <b>Location</b> is searched)",100,"<br>"));
        JPanel cb1=GuiUtilityMethods.getCheckBoxPanelLeftAligned(mergeOverlappingLocationsCheckBox);
        JPanel cb2=GuiUtilityMethods.getCheckBoxPanelLeftAligned(observeLocationSetDirectionalityCheckBox);
        additionalOptionsPanel.add(cb1);
        additionalOptionsPanel.add(cb2);
        settingsTab.add(additionalOptionsPanel);


        //------done with Tab 1
        JTabbedPane tabPane=new JTabbedPane();
        tabPane.addTab("Annotation", settingsTab);
        // The second tab is the embedded SequenceBrowserMenu itself.
        tabPane.addTab("Search Configuration", seqMenu);

        //----------finalize layout:
        add(tabPane, BorderLayout.CENTER);
    }
    private void attemptToFinalize(){
        // Stops double submission while validating and running the task. Every exit (the error
        // returns and the end of the method) turns the buttons back on.
        buttonsEnabled(false);
        // Must run before getSubmittedSettings so the returned settings reflect what is currently
        // entered in the search tab.
        seqMenu.attemptToFinalize();        
        SequenceBrowserSettings sbSettings=seqMenu.getSubmittedSettings();
        
        //before finalizing, evaluate the sequence for validity given the search mode:
        
        String name=lsAnno.getEntry(0, true);
        String desc=lsAnno.getEntry(1, true);
        SequenceSet ss=seqSetCombo.getCurrentSelectedObject();
        
        boolean mergeOverlappingLocations=mergeOverlappingLocationsCheckBox.isSelected();
        boolean observeLocationSetDirectionality=observeLocationSetDirectionalityCheckBox.isSelected();

        boolean error = false;
        // Every check below appends an HTML list item rather than returning early, so one dialog
        // reports all problems at once.
        String errMessage= "<html><b>Missing parameter(s):<ul>";

        
        SearchMode sm= sbSettings.getSearchMode();
        SequenceBrowserMenu.SearchArea sa=sbSettings.getSearchArea();

        // Name checks are exclusive: only the first failure among empty, already used, and too
        // long is reported. For example, an empty name never triggers the duplicate lookup.
        if (name.isEmpty()){
            error = true;
            errMessage += "<li>Location Set requires name";
        } else if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(name)!=null){
                error = true;
                errMessage += "<li>Name already exists in database.";
        } else if (name.length()>StaticSettings.MAX_NAME_SIZE){
            error = true;
            errMessage += "<li>Name cannot exceed "+StaticSettings.MAX_NAME_SIZE+" charaters.";
        }
        
        // The LocationSet search area needs an actual Location Set to scan.
        if (sa==SequenceBrowserMenu.SearchArea.LocationSet && sbSettings.getOptionalLocationSet()==null){
            error = true;
            errMessage += "<li>Search Location Set selected, but no Location Set is available";
        }
        if (sbSettings.getSequence().isEmpty()){
            error = true;
            errMessage += "<li>No sequence submitted";
        }else if (sm==SearchMode.Standard){
            // IUPAC letters, optionally followed by {min,max} repeat counts
            Pattern pVarChar=Pattern.compile("(?i)^([ACGTNRYKMSWBDHV]+(\\{(\\d+),(\\d+)})?)+$");
            Matcher m=pVarChar.matcher(sbSettings.getSequence());
            boolean ok=m.find();
            if (!ok){
                error = true;
                errMessage += "<li>Invalid sequence for 'standard' search mode";
            }
        }else if (sm==SearchMode.GappedRepeat){
            // Gapped repeat accepts IUPAC letters only, with no brace counts, so "ACG{1,2}" is
            // rejected here although Standard mode accepts it.
            Pattern pGap=Pattern.compile("(?i)^[ACGTNRYKMSWBDHV]+$");
            Matcher m=pGap.matcher(sbSettings.getSequence());
            boolean ok=m.find();
            if (!ok){
                error = true;
                errMessage += "<li>Invalid sequence for 'gapped repeat' search mode";
            }
        } else {//must be (DetailedRepeat)
            // Same letter set as gapped repeat, plus the letter P.
            Pattern pPalinP=Pattern.compile("(?i)^[ACGTNRYKMSWBDHVP]+$");
            Matcher m=pPalinP.matcher(sbSettings.getSequence());
            boolean ok=m.find();
            if (!ok){
                error = true;
                errMessage += "<li>Invalid sequence for 'detailed repeat' search mode";
            }
        }
        
        if (error){
            JOptionPane optionPane=new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "");
            // JOptionPane.createDialog returns a modal dialog, so this blocks until it is
            // dismissed, and the buttons come back only afterwards.
            dialog.setVisible(true);
            buttonsEnabled(true);
            return;
        }
        
        // When neither background option is selected, null is passed on to the task.
        double[] acgtBG=null;
        if (bgChoicePanel.isUseSequenceSetSelected()){
            // On SQLException the trace is printed, the user is told, and the task does not run.
            try {
                // Frequencies are read for the Sequence Set selected in the combo.
                acgtBG=DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(ss);
            } catch (SQLException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(getRootPane(), "Could not read the background frequencies of the selected Sequence Set.", "", JOptionPane.ERROR_MESSAGE);
                buttonsEnabled(true);
                return;
            }
        } else if (bgChoicePanel.isEnterManuallySelected()){
            acgtBG=bgChoicePanel.getManualBackgroundFrequencies();
        }
        // if neither is selected, acgtBG stays null
        
        //initialize LocationSet
        LocationSet tempLocationSet=new LocationSet(name, desc, LocationType.SequenceMatch, null, ss);
          
        // The Location Set is built here in memory with type SequenceMatch and the chosen Sequence
        // Set. The task receives it together with the search settings, the two checkbox values and
        // the background frequencies.
        DatabaseTask task=new ConvertSequenceMatchToLocationSet(this, tempLocationSet, sbSettings, mergeOverlappingLocations, observeLocationSetDirectionality, acgtBG);
        task.runTaskWithModalProgressDisplay();
        // On failure, or when the close-after-completion setting is off, the menu stays open with
        // its inputs intact for another attempt.
        if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion() ){
            GuiUtilityMethods.closeFrame(this);
        }
        // Reached on every completed run, including after the frame has been closed.
        buttonsEnabled(true);
    }
}
