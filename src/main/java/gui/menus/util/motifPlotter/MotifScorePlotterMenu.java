/*
 * Builds a two-tab menu where the user picks a sequence set, scoring settings, up to 25 motifs and
 * up to 25 location sets, then runs a two-stage background job for each submission.
 * attemptToFinalize validates the selection and replaces the synthetic "full sequence set" entries
 * before calling step1scoreMotifs. step1scoreMotifs opens a result tab and starts a
 * MotifLocScoreTask. When that task finishes, step2populateGraph runs a MotifPlotTask that fills
 * the same tab. Running tasks and Substance tab-close listeners are kept in lists so that
 * isClosing can cancel and unregister them when the menu goes away.
 */
package gui.menus.util.motifPlotter;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.interfaces.Annotated;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ClosingListener;
import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.motif.ScoringTypePanel;
import gui.menus.components.tables.MotifSelectorTable;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.tabbed.TabCloseListener;

import belbefen.FisherExact;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.motiffinding.MotifFinderTask;

public class MotifScorePlotterMenu extends MenuPanel implements ClosingListener{
    private final LocationSetMotifPlotterSelectorTable lsTable;
    private final MotifSelectorTable motifTable;
    private final GenericComboBox<SequenceSet> seqSetCombo;
    private final SelectAndSearchButtonPanel lsButtonPanel, motifButtonPanel;
    public final JTabbedPane tabPane;
    /**
     * Name given to every synthetic location set built in the constructor; each such set stands
     * for scanning a whole sequence set rather than stored locations.
     */
    private final String fullSequenceSetScan = "-- FULL SEQUENCE SET --";
    /**
     * Holds the synthetic full-set entries, one per sequence set. Later code uses membership here
     * to tell a full-set entry apart from a real location set.
     */
    private Set<LocationSet> globalLocSets;
    /**
     * Scoring tasks still running; each is removed by its property listener when it finishes or is
     * cancelled, and isClosing cancels whatever remains.
     */
    private final List<MotifLocScoreTask> activeMotifScorings = new ArrayList<>();
    private final List<MotifPlotTask> activeMotifPlots = new ArrayList<>();
    private final List<TabCloseListener> tabCloseListeners = new ArrayList<>();
    private final ScoringTypePanel scoreTypePanel;
    /**
     * Numbers the result tabs as "Query#n"; it is decremented when a cancelled tab is removed, so
     * a later query can reuse that number.
     */
    private int numQueries = 0;
    /**
     * Set by isClosing; a scoring task that finishes afterwards does not start its plotting stage.
     */
    private boolean menuClosed = false;
    /**
     * Created lazily on the first submission that has a control, then shared with every later
     * RocResultTab.
     */
    private FisherExact fisherExact = null;
    /**
     * Read only when fisherExact is first created, so changing it afterwards has no effect on the
     * existing instance.
     */
    public static int maxSumForFisher = 10000000;

    public MotifScorePlotterMenu(){
        tabPane = new JTabbedPane();
        scoreTypePanel = new ScoringTypePanel();
        
        List<SequenceSet> seqSets = AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED();
        seqSetCombo = new GenericComboBox<>(seqSets);

        List<ScorableSeq> motifs = MotifIndex.getInstance().getMotifsOrderedByName();
        motifTable = new MotifSelectorTable(motifs.toArray(new ScorableSeq[motifs.size()]));

        List<LocationSet> locationSets = AnnoIndex.getInstance().locationSet_GET_ALL_ORDERED();
        globalLocSets = new HashSet<>();
        // Each sequence set gets one synthetic location set, added both to globalLocSets and to
        // the list shown in the location set table.
        for (SequenceSet ss : seqSets) {
            LocationSet global = new LocationSet(fullSequenceSetScan, "", LocationType.Other, null, ss);
            global.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
            globalLocSets.add(global);
            locationSets.add(global);
        }
        lsTable = new LocationSetMotifPlotterSelectorTable(locationSets.toArray(new LocationSet[locationSets.size()]));

        lsButtonPanel = new SelectAndSearchButtonPanel();
        motifButtonPanel = new SelectAndSearchButtonPanel();

        // initListeners runs before initSettings, so the combo's listeners are already attached
        // when the default sequence set is selected.
        initTooltips();
        initListeners();
        initSettings();
        initLayout();
    } 

    
    public void initLayout(){
        JPanel motifPanel = new JPanel();
        motifPanel.setLayout(new BorderLayout());
        motifPanel.setBackground(new Color(255, 255, 200));
        motifPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Motif(s)"));
        JScrollPane motifScroll = new JScrollPane(motifTable);
        motifScroll.getViewport().setBackground(Color.DARK_GRAY);
        motifScroll.getViewport().setOpaque(true);
        motifScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.RAISED)));
        motifPanel.add(motifScroll, BorderLayout.CENTER);
        motifPanel.add(motifButtonPanel, BorderLayout.SOUTH);
        
        JPanel motifSettingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
        JPanel ssPanel = GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set");
        motifSettingsPanel.add(ssPanel);
        motifSettingsPanel.add(scoreTypePanel);
        motifSettingsPanel.add(motifPanel);
        motifSettingsPanel.add(Box.createVerticalGlue());
        
        JPanel lsPanel = new JPanel(new BorderLayout());
        lsPanel.setBackground(new Color(200, 255, 255));
        lsPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Location Set(s)"));
        JScrollPane lsScroll = new JScrollPane(lsTable);
        lsScroll.getViewport().setBackground(Color.DARK_GRAY);
        lsScroll.getViewport().setOpaque(true);
        lsScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.RAISED)));
        lsPanel.add(lsScroll, BorderLayout.CENTER);
        lsPanel.add(lsButtonPanel, BorderLayout.SOUTH);
        
        tabPane.addTab("Motif Settings", motifSettingsPanel);
        tabPane.addTab("Location Set Settings", lsPanel);
        this.add(tabPane, BorderLayout.CENTER);
    }


    public void initTooltips() {
        submitButton.setToolTipText("Start scan");
        cancelButton.setToolTipText("Exit utility");
    }

    public void initListeners() {
        // Each new sequence set selection filters the location set table to that set;
        // scoreTypePanel is registered as a second listener on the same combo.
        seqSetCombo.addListener(new SelectionListener<SequenceSet>() {
            @Override
            public void newSelection(SequenceSet ss) {
                lsTable.getCoreModel().showForSequenceSet(ss);
            }
        });
        seqSetCombo.addListener(scoreTypePanel);
        
        this.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                GuiUtilityMethods.closeFrame(MotifScorePlotterMenu.this);
            }
        });
        this.submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                attemptToFinalize();
            }
        });
        motifTable.hookUpButtonPanel(motifButtonPanel);
        lsTable.hookUpButtonPanel(lsButtonPanel);
    }

    
    public void initSettings() {
        // Falls back to the first combo entry when no preferred sequence set is configured.
        SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
        if (defaultSeqSet != null) {
            seqSetCombo.setObjectAsSelected(defaultSeqSet);
        } else {
            seqSetCombo.setFirstObjectAsSelected();
        }
        
    }

    
    public void buttonsEnabled(boolean submit, boolean cancel) {
        submitButton.setEnabled(submit);
        cancelButton.setEnabled(cancel);
    }

    /**
     * Collects every problem into one HTML message rather than stopping at the first one, and only
     * starts a scan when none was found.
     */
    public void attemptToFinalize() {
        SequenceSet seqSet = seqSetCombo.getCurrentSelectedObject();
        List<ScorableSeq> motifs = motifTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs();
        List<LocationSet> locationSets = lsTable.getCoreModel().getCurrentlySelectedAndVisibleLocationSets();
        LocationSet queryLocationSet = lsTable.getCoreModel().getCurrentQueryLocationSetIfAnySelected();
        LocationSet ctrlLocationSet = lsTable.getCoreModel().getCurrentControlLocationSetIfAnySelected();
        List<Color> colors = lsTable.getCoreModel().getCurrentlySelectedAndVisibleLocationSetColors();
        boolean error = false;
        String errMessage = "<html><b>Missing parameter(s):"; 
        if (seqSet == null) {
            error = true;
            errMessage += "<li>No Sequence Set selected";
        }
        if (motifs.isEmpty()) {
            error = true;
            errMessage += "<li>No motifs selected";
        }else if(motifs.size() > 25){
            error = true;
            errMessage += "<li>Please select no more than 25 Motifs";
        }
        if (locationSets.isEmpty()) {
            error = true;
            errMessage += "<li>No Location Sets selected";
        }else{
            // Total location count across the chosen sets, used for the size limit below.
            long locCount = 0;
            for(LocationSet ls : locationSets){
                // A full-set entry counts as the number of sequences in the chosen sequence set.
                // When no sequence set is chosen, it goes to the database branch instead. A failed
                // count lookup prints the stack trace and adds nothing.
                if(globalLocSets.contains(ls) && seqSet != null){
                    locCount += AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(seqSet).size();
                }else{
                    try {
                        locCount += DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // The product is computed as a long because locCount is long. Example: 5 motifs times
            // 600,000 locations gives 3,000,000, which exceeds 2,500,000 and is rejected.
            if(motifs.size() * locCount > 2500000){
                error = true;
                errMessage += "<li>(# Motifs  * ttl # Locations) cannot exceed 2,500,000";
            }
            // The location set limit is checked only when at least one set is selected.
            if(locationSets.size() > 25){
                error = true;
                errMessage += "<li>Please select no more than 25 Location Sets";
            }
        }
        // createDialog returns a modal dialog, so the menu waits here until the message is
        // dismissed.
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
        } else {
            //Null is for the "full scan" sets.
            List<LocationSet> lsNullForSeqSet = new ArrayList<LocationSet>();
            // Builds a list parallel to locationSets and colors, with null for each full-set
            // entry, so index i still matches color i in RocResultTab.
            for(LocationSet ls : locationSets){
                if(globalLocSets.contains(ls)){
                    lsNullForSeqSet.add(null);
                }else{
                    lsNullForSeqSet.add(ls);
                }
            }
            // Query and control use the same mapping: null means none was chosen, a full-set entry
            // becomes the SequenceSet itself, and any other set is passed as is.
            Annotated query;
            if(queryLocationSet == null){
                query = null;
            }else if(globalLocSets.contains(queryLocationSet)){
                query = seqSet;
            }else{
                query = queryLocationSet;
            }
            Annotated ctrl;
            if(ctrlLocationSet == null){
                ctrl = null;
            }else if(globalLocSets.contains(ctrlLocationSet)){
                ctrl = seqSet;
            }else{
                ctrl = ctrlLocationSet;
            }
            
            step1scoreMotifs(seqSet, query, ctrl, motifs, lsNullForSeqSet, colors, scoreTypePanel.getScoreSettings());
        }
    }
    
    /**
     * Opens a result tab for this submission and starts scoring; the tab and task captured here
     * are reused by every listener below.
     */
    private void step1scoreMotifs(SequenceSet seqSet, Annotated query, Annotated optionalCtrl, List<ScorableSeq> motifs, List<LocationSet> lsNullForSeqSet, List<Color> colors, final MotifLocationScoringSettings scoreSettings) {
        // A FisherExact is built only once a control is present, and every later tab then receives
        // that same instance.
        if(optionalCtrl != null && fisherExact == null){
            fisherExact = new FisherExact(maxSumForFisher);
        }
        final MotifLocScoreTask task = new MotifLocScoreTask(seqSet, lsNullForSeqSet, motifs, scoreSettings);
        activeMotifScorings.add(task);
        final RocResultTab tab = new RocResultTab(seqSet, query, optionalCtrl, lsNullForSeqSet, colors, fisherExact);
        // Validation guarantees at least one motif, so one of these two ribbon texts is always
        // set.
        if(motifs.size() > 1){
            tab.setRibbonText(" Looking up Locations and scoring Motifs for selected Location Set(s)...");
        }else if(motifs.size() == 1){
            tab.setRibbonText(" Looking up Locations and scoring Motif (" + motifs.get(0).getName() + ") for selected Location Set(s)...");
        }
        numQueries++;
        tabPane.addTab("Query#" + numQueries, tab);
        // The new tab was just appended, so its index is the last one; it is highlighted yellow
        // and brought to the front.
        int tabIndex = tabPane.getTabCount() - 1;
        tabPane.setBackgroundAt(tabIndex, Color.yellow);
        tabPane.setSelectedIndex(tabIndex);
        // Client property that makes the Substance look and feel draw a close button on this tab.
        tab.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
        
        // Substance tab-close listeners are registered globally, so this one checks identity
        // against its own tab. On a match it cancels an unfinished scoring task, unregisters
        // itself and returns to the first tab.
        TabCloseListener tcl = new TabCloseListener() {
            public void tabClosing(JTabbedPane tabPane, Component tabComponent) {
            }
            
            public void tabClosed(JTabbedPane tabPane, Component tabComponent) {
                if(tabComponent == tab){
                    if(!task.isDone()){
                        // cancel(false) does not interrupt the worker. The resulting state change
                        // runs the cancelled branch of the property listener below, which drops
                        // the task from activeMotifScorings.
                        task.cancel(false);
                    }
                    SubstanceLookAndFeel.unregisterTabCloseChangeListener(this);
                    MotifScorePlotterMenu.this.tabPane.setSelectedIndex(0);
                }
            }
        };
        SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);
        // Kept so that isClosing can unregister any listener still registered.
        tabCloseListeners.add(tcl);
        
        task.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The cancellation check comes first, so every event after a cancel lands here.
                // The branch removes the tab if it is still present and forgets the task.
                if (task.isCancelled()) {
                    int numTabs = tabPane.getTabCount();
                    for (int i = 0; i < numTabs; i++) {
                        if (tabPane.getComponentAt(i) == tab) {
                            numQueries--;
                            tabPane.removeTabAt(i);
                            break;
                        }
                    }
                    synchronized (activeMotifScorings) {
                        activeMotifScorings.remove(task);
                    }
                } else if ("progress".equals(evt.getPropertyName())) {
                    tab.updateProgress((Integer) evt.getNewValue());
                } else if (MotifFinderTask.STATUS_REPORT.equals(evt.getPropertyName())) {
                    tab.setRibbonText(" " + evt.getNewValue().toString());
                } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    synchronized (activeMotifScorings) {
                        activeMotifScorings.remove(task);
                    }
                    MotifLocScoreResults results;
                    try {
                        results = task.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(MotifScorePlotterMenu.this, "An error occurred while trying to score the Motifs", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(MotifScorePlotterMenu.this, "An error occurred while trying to fetch the Motifs", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // A null result is treated as a failed location fetch, and no plotting stage
                    // is started.
                    if (results == null) {
                        JOptionPane.showMessageDialog(MotifScorePlotterMenu.this, "An error occurred while trying to fetch the Loactions", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if (!menuClosed) {
                        step2populateGraph(results, tab, scoreSettings);
                    }
                }
            }
        
        });
        task.execute();
    }

    /**
     * Second stage, run on the result tab from step1; the plot task receives the single score type
     * from the scoring settings.
     */
    private void step2populateGraph(MotifLocScoreResults results, RocResultTab tab, MotifLocationScoringSettings scoreSettings) {
        final MotifPlotTask task = new MotifPlotTask(tab, results, scoreSettings.getScoreTypeIfSingle());
        activeMotifPlots.add(task);
       
        tab.setRibbonText(" Building plots...");
        
        // Follows the same listener pattern as the scoring stage, without status reports. The
        // ribbon reads "Plot complete." before get() is checked for an error.
        task.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (task.isCancelled()) {
                    int numTabs = tabPane.getTabCount();
                    for (int i = 0; i < numTabs; i++) {
                        if (tabPane.getComponentAt(i) == tab) {
                            numQueries--;
                            tabPane.removeTabAt(i);
                            break;
                        }
                    }
                    synchronized (activeMotifPlots) {
                        activeMotifPlots.remove(task);
                    }
                } else if ("progress".equals(evt.getPropertyName())) {
                    tab.updateProgress((Integer) evt.getNewValue());
                } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    synchronized (activeMotifPlots) {
                        activeMotifPlots.remove(task);
                    }
                    tab.setRibbonText(" Plot complete.");
                    try {
                        task.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(MotifScorePlotterMenu.this, "An error occurred while trying to build the plots", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(MotifScorePlotterMenu.this, "An error occurred while trying to build the plots", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * Sets menuClosed first, so any scoring that completes afterwards skips plotting. The task
     * lists are copied before iterating because the listeners' cancel branches remove tasks from
     * them.
     */
    public void isClosing() {
        menuClosed = true;
        List<MotifLocScoreTask> copy = new ArrayList<MotifLocScoreTask>(activeMotifScorings);
        for(SwingWorker task: copy){
            task.cancel(false);
        }
        List<MotifPlotTask> copy2 = new ArrayList<MotifPlotTask>(activeMotifPlots);
        for(SwingWorker task: copy2){
            task.cancel(false);
        }
        // Substance keeps these listeners globally, so they are unregistered here or they would
        // outlive the menu.
        for(TabCloseListener tcl : tabCloseListeners){
            SubstanceLookAndFeel.unregisterTabCloseChangeListener(tcl);
        }
        tabCloseListeners.clear();
    }

}
