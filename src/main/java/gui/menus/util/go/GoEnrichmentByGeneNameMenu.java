/*
 * Lets the user pick a gene location set, set GO options and enter gene names, then runs each
 * submission as a two-stage background job shown in its own closable "Query#n" tab. Submitting
 * checks the inputs, locks the buttons and starts a ProcessGeneNamesTask. That task's
 * property-change listener checks the matched genes, may ask the user to confirm a partial match,
 * and then starts a GoEnrichmentTask whose listener fills the tab with results. Running tasks and
 * the global tab-close listeners are kept in shared lists so isClosing can cancel and unregister
 * them when the menu goes away.
 */
package gui.menus.util.go;

import annotations.LocationSet;
import annotations.location.gene.GeneAnno;

import gui.interfaces.ClosingListener;
import gui.menus.components.commonelements.GeneNameEntryPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GoConfigPanel;
import gui.menus.components.commonelements.MenuPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.tabbed.TabCloseListener;

import utilities.gui.GuiUtilityMethods;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

/**
 * Menu allowing user to conduct GO Enrichment using a list of gene names, 
 * ostensibly entered manually
 */
public class GoEnrichmentByGeneNameMenu extends MenuPanel implements ClosingListener {
    /**
     * Offers the sets passed to the constructor; initSettings preselects the first one.
     */
    private final GenericComboBox<LocationSet> geneSetCombo;
    private final GoConfigPanel goConfigPanel;
    private final GeneNameEntryPanel genePanel;

    private final JTabbedPane tabPane;
    /**
     * Used only for tab titles. It goes up once per submission and down whenever this code removes
     * a query tab itself, so the next query reuses the number. Closing a tab with its close button
     * leaves it unchanged.
     */
    private int numQueries = 0;

    /**
     * Gene lookups not yet finished. The task's own listener removes each entry on cancellation or
     * completion, and isClosing cancels whatever is left. The synchronized wrapper guards each
     * single call, not iteration, which is why isClosing copies before looping.
     */
    private final List<ProcessGeneNamesTask> activeGeneAssignmentTasks = 
        Collections.synchronizedList(new ArrayList<ProcessGeneNamesTask>());
    /**
     * GO analyses still running. Each is removed by its listener when cancelled or done.
     */
    private final List<GoEnrichmentTask> activeGoTasks = 
        Collections.synchronizedList(new ArrayList<GoEnrichmentTask>());
    /**
     * Every tab-close listener this menu registers with the look and feel, kept so isClosing can
     * unregister them. Entries are not removed when a listener unregisters itself, so the list
     * only grows until isClosing clears it.
     */
    private final List<TabCloseListener> registeredTabCloseListeners = 
        Collections.synchronizedList(new ArrayList<TabCloseListener>());

    /**
     * All components are built before the init methods run, because initListeners, initSettings
     * and initLayout all use these fields.
     */
    public GoEnrichmentByGeneNameMenu(List<LocationSet> geneSetsWithOntologyAvailable) {
        super();

        geneSetCombo = new GenericComboBox<LocationSet>(geneSetsWithOntologyAvailable);
        genePanel = new GeneNameEntryPanel();
        goConfigPanel = new GoConfigPanel();

        tabPane = new JTabbedPane();
        
        initListeners();
        initSettings();
        initLayout();
    }

    private void initLayout() {
        JPanel mainTab = GuiUtilityMethods.getBasicBoxLayoutPanel();
        
        JPanel gsPanel = GuiUtilityMethods.getComboPanel(geneSetCombo, "Select Gene Set");
        gsPanel.setToolTipText("<html>Only <b>Location Set</b>s of <b>Location Type</b> <i>Gene</i>"
            + " with associated gene ontologies are offered.");
        
        mainTab.add(gsPanel);
        mainTab.add(goConfigPanel);
        
        // The settings tab sits at index 0 and the gene-entry tab at index 1, which the
        // setToolTipTextAt(1, ...) call below relies on. Query tabs are appended after them, so
        // the first query lands at index 2.
        tabPane.addTab("GO Settings", mainTab);
        tabPane.addTab("Enter Gene List", genePanel);

        super.add(tabPane, BorderLayout.CENTER);
        
        String tt = "<html>Use this panel to enter the genes you would like to search for GO term enrichment."
                + "  Just enter a return-delimited list of gene names.";
        // Breaks the tooltip into lines of about 100 characters joined by "<br>", so it does not
        // become one very wide line.
        tt = GuiUtilityMethods.wrapTextWithNewLine(tt, 100, "<br>");
        genePanel.setToolTipText(tt);
        tabPane.setToolTipTextAt(1, tt);
    }

    private void initListeners() {
        super.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(GoEnrichmentByGeneNameMenu.this);
            }
        });

        super.submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });
    }

    private void initSettings() {
        geneSetCombo.setFirstObjectAsSelected();
    }

    /**
     * @return true if a closable tab might have been added to tabPane
     */
    private boolean attemptToFinalize() {
        // All inputs are read before any validation, so one pass can report every problem at once.
        LocationSet finalGeneSet = geneSetCombo.getCurrentSelectedObject();
        List<String> submittedGeneNames = genePanel.getSubmittedNames();
        GoConfig config = goConfigPanel.getConfigOrNullIfInvalid();
        String configError = goConfigPanel.getErrorMessageIfCurrentSettingsInvalid();

        // Check for problems
        boolean error = false;
        // Each problem is appended as a list item under one HTML header. configError is appended
        // as it comes, so it must carry its own markup.
        String errMessage = "<html><b>Missing parameter(s):<ul>";
        if (finalGeneSet == null) {
            error = true;
            errMessage += "<li>Gene Set not selected";
        }
        if (submittedGeneNames.isEmpty()) {
            error = true;
            errMessage += "<li>No gene names were provided (see the second tab)";
        }
        if (configError != null) {
            error = true;
            errMessage += configError;
        }

        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            // createDialog returns a modal dialog, so setVisible blocks until the user dismisses
            // it. Only then does the method return false, with no task or tab created.
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            return false;
        }

        // From this point on, the user is not allowed to tinker with anything in this menu.
        buttonsEnabled(false);
        
        // The buttons stay disabled from here until the gene lookup ends through one of the
        // listener's exits, or the GO stage starts.
        ProcessGeneNamesTask geneTask = new ProcessGeneNamesTask(finalGeneSet, submittedGeneNames);
        activeGeneAssignmentTasks.add(geneTask);

        // The result tab is created before the lookup starts so lookup progress can be shown in
        // it.
        final GoTab goTab = new GoTab(config, false);
        goTab.setRibbonText(" Looking up genes...");
        numQueries++;
        // For example, with numQueries at 0 this adds "Query#1". If the code later removes that
        // tab itself, the counter drops back to 0 and the next submission is titled "Query#1"
        // again.
        tabPane.addTab("Query#" + numQueries, goTab);
        final int tabIndex = tabPane.getTabCount() - 1;
        // The tab was just appended, so it is the last index. It is highlighted and brought to the
        // front.
        tabPane.setBackgroundAt(tabIndex, Color.yellow);
        tabPane.setSelectedIndex(tabIndex);

        // Allow closing
        goTab.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
        // Listeners registered with SubstanceLookAndFeel hear tab closes from any tabbed pane, so
        // each one compares the closed component with its own goTab.
        TabCloseListener tcl = new TabCloseListener() {
            @Override
            public void tabClosing(JTabbedPane pane, Component component) {
                // Not used
            }
            @Override
            public void tabClosed(JTabbedPane pane, Component component) {
                if (component == goTab) {
                    if (!geneTask.isDone()) {
                        // cancel(false) does not interrupt a running lookup. It triggers the gene
                        // listener's cancelled branch, which removes the task from the active list
                        // and re-enables the buttons. The tab is already gone, so that branch's
                        // tab search finds nothing and numQueries is not decremented.
                        geneTask.cancel(false);
                    }
                    SubstanceLookAndFeel.unregisterTabCloseChangeListener(this);
                    // Returns the user to the settings tab after a query tab is closed.
                    tabPane.setSelectedIndex(0);
                }
            }
        };
        SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);
        registeredTabCloseListeners.add(tcl);

        // SwingWorker delivers property changes on the event dispatch thread, so the Swing updates
        // and modal dialogs below run on that thread.
        geneTask.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Checked first on every event, so a cancelled task takes this path whether the
                // event is a progress or a state change.
                if (geneTask.isCancelled()) {
                    // Close the tab if still open
                    int numTabs = tabPane.getTabCount();
                    // The tab is found by component rather than by the index saved earlier,
                    // because closing other tabs shifts indices.
                    for (int i = 0; i < numTabs; i++) {
                        if (tabPane.getComponentAt(i) == goTab) {
                            numQueries--;
                            tabPane.removeTabAt(i);
                            break;
                        }
                    }

                    activeGeneAssignmentTasks.remove(geneTask);
                    SubstanceLookAndFeel.unregisterTabCloseChangeListener(tcl);
                    buttonsEnabled(true);
                    return;
                }
                // Progress events carry the Integer that SwingWorker clamps to 0 through 100.
                if ("progress".equals(evt.getPropertyName())) {
                    goTab.updateProgress((Integer) evt.getNewValue());
                    return;
                }

                // The state change to DONE marks the end of the lookup. A cancelled task also
                // reaches DONE, but the branch above has already handled it.
                if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    List<GeneAnno> genes;
                    activeGeneAssignmentTasks.remove(geneTask);

                    try {
                        // get does not block here, because the task is done. It rethrows any
                        // failure from the background work.
                        genes = geneTask.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // On interruption the tab and its close listener are left in place; only
                        // the buttons are re-enabled.
                        JOptionPane.showMessageDialog(GoEnrichmentByGeneNameMenu.this,
                            "An error occurred while trying to fetch the genes", "Error", JOptionPane.ERROR_MESSAGE);
                        buttonsEnabled(true);
                        return;
                    } catch (ExecutionException e) {
                        // An ExecutionException wraps an exception thrown during the lookup. The
                        // query tab is removed and its listener unregistered before the buttons
                        // come back.
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(GoEnrichmentByGeneNameMenu.this,
                            "An error occurred while trying to fetch the genes", "Error", JOptionPane.ERROR_MESSAGE);
                        int numTabs = tabPane.getTabCount();
                        for (int i = 0; i < numTabs; i++) {
                            if (tabPane.getComponentAt(i) == goTab) {
                                numQueries--;
                                tabPane.removeTabAt(i);
                                break;
                            }
                        }
                        SubstanceLookAndFeel.unregisterTabCloseChangeListener(tcl);
                        buttonsEnabled(true);
                        return;
                    }

                    // Ensure minimum number of genes
                    if (genes.size() < 2) {
                        // Close the tab
                        int numTabs = tabPane.getTabCount();
                        for (int i = 0; i < numTabs; i++) {
                            if (tabPane.getComponentAt(i) == goTab) {
                                numQueries--;
                                tabPane.removeTabAt(i);
                                break;
                            }
                        }

                        SubstanceLookAndFeel.unregisterTabCloseChangeListener(tcl);
                        // A query needs at least two matched genes. Zero matches gives the first
                        // message, and exactly one gives the second.
                        String msg = genes.isEmpty() ? "No genes matched your query." :
                            "Only one gene matched your query (need at least two).";
                        JOptionPane.showMessageDialog(GoEnrichmentByGeneNameMenu.this, msg,
                            "", JOptionPane.WARNING_MESSAGE);
                        buttonsEnabled(true);
                        return;
                    }

                    // See if we need to warn user that not all genes were found.
                    if (genes.size() < submittedGeneNames.size()) {
                        StringBuilder msg = new StringBuilder();
                        // For example, 48 matches out of 50 entered names gives " Found 48 of 50
                        // genes." NumberFormat applies the default locale's grouping, so 1234 may
                        // show as 1,234.
                        msg.append(" Found " + NumberFormat.getInstance().format(genes.size())
                            + " of " + NumberFormat.getInstance().format(submittedGeneNames.size()) + " genes.");
                        if (!geneTask.getNotFoundNames().isEmpty()) {
                            msg.append("\n\n" + NumberFormat.getInstance().format(geneTask.getNotFoundNames().size())
                                + " name(s) were not found (" + geneTask.getNotFoundSample() + ").");
                        }
                        if (!geneTask.getAmbiguousNames().isEmpty()) {
                            msg.append("\n\n" + NumberFormat.getInstance().format(geneTask.getAmbiguousNames().size())
                                + " name(s) were ambiguous (" + geneTask.getAmbiguousSample() + ").");
                        }

                        String[] options = {"Proceed", "Cancel"};
                        // Returns the chosen option index: 0 for Proceed, 1 for Cancel, and -1 if
                        // the dialog is dismissed. Only 1 stops the query, so dismissing the
                        // dialog continues as if Proceed were chosen.
                        int n = JOptionPane.showOptionDialog(
                            GoEnrichmentByGeneNameMenu.this,
                            msg.toString(),
                            "Partial Gene Match",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[0]);

                        if (n == 1) {
                            // Cancel. Close the tab.
                            int numTabs = tabPane.getTabCount();
                            for (int i = 0; i < numTabs; i++) {
                                if (tabPane.getComponentAt(i) == goTab) {
                                    numQueries--;
                                    tabPane.removeTabAt(i);
                                    break;
                                }
                            }
                            SubstanceLookAndFeel.unregisterTabCloseChangeListener(tcl);
                            buttonsEnabled(true);
                            return;
                        }
                    }

                    // Start GO enrichment analysis
                    goTab.setRibbonText(" Analyzing GO Term enrichment...");
                    goTab.updateProgress(0);
                    // Better denote the genes
                    int numTabs = tabPane.getTabCount();
                    // Sets the query tab's tooltip to the gene count and the sample text that
                    // GoResult.getSample builds from the matched genes, wrapped at 100 characters.
                    for (int i = 0; i < numTabs; i++) {
                        if (tabPane.getComponentAt(i) == goTab) {
                            String tt = "<html><b>" + NumberFormat.getInstance().format(genes.size())
                                + " genes:</b> (" + GoResult.getSample(genes, 1000) + ")";
                            tabPane.setToolTipTextAt(i, GuiUtilityMethods.wrapTextWithNewLine(tt, 100, "<br>"));
                            break;
                        }
                    }

                    // The HashSet drops duplicate GeneAnno entries before analysis. The gene
                    // collection from geneTask.getAllGenes is passed alongside them.
                    final GoEnrichmentTask goTask = new GoEnrichmentTask(
                        finalGeneSet, new HashSet<>(genes), geneTask.getAllGenes(), config, false);
                    activeGoTasks.add(goTask);

                    // Allow closing
                    TabCloseListener tcl = new TabCloseListener() {
                        @Override
                        public void tabClosing(JTabbedPane pane, Component component) {
                            // Not used
                        }
                        @Override
                        public void tabClosed(JTabbedPane pane, Component component) {
                            if (component == goTab) {
                                // Called even when the task is already finished, since cancel then
                                // has no effect. The gene-stage listener is still registered on
                                // this path, so closing the tab runs both listeners. That one sees
                                // a finished lookup and only unregisters itself and selects tab 0.
                                goTask.cancel(false);
                                SubstanceLookAndFeel.unregisterTabCloseChangeListener(this);
                                tabPane.setSelectedIndex(0);
                            }
                        }
                    };
                    SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);
                    registeredTabCloseListeners.add(tcl);


                    goTask.addPropertyChangeListener(new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            // Cancellation here comes from closing the tab or from isClosing. The
                            // tab is marked cancelled rather than removed, and the buttons are
                            // left alone because they were re-enabled when this stage started.
                            if (goTask.isCancelled()) {
                                goTab.setCancelled();
                                activeGoTasks.remove(goTask);
                                return;
                            }
                            if ("progress".equals(evt.getPropertyName())) {
                                goTab.updateProgress((Integer) evt.getNewValue());
                                return;
                            }

                            if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                                goTab.setRibbonText("Analysis complete!");
                                activeGoTasks.remove(goTask);
                                List<GoResult> results;
                                try {
                                    results = goTask.get();
                                    // A null result is replaced by an empty list after a warning,
                                    // so the numbers and the empty results are still shown in the
                                    // tab.
                                    if (results == null) {
                                        results = new ArrayList<>();
                                        // Show a pop-up to indicate nothing qualified
                                        String msg = "No GO Terms qualified for consideration using your current settings (see tab#1)";
                                        JOptionPane.showMessageDialog(GoEnrichmentByGeneNameMenu.this, msg,
                                            "", JOptionPane.WARNING_MESSAGE);
                                    }

                                    //update numbers, then results
                                    goTab.setNumbers(goTask.getNumGoTermsPassing(), goTask.getNumberOfGenesConsidered());
                                    // Passes the query genes left out because they had no
                                    // annotation, together with the results.
                                    goTab.setResults(results, goTask.getQueryGenesThatWereNotConsideredBecauseNotAnnotated());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // Failures in the analysis are shown in the tab itself rather
                                    // than in a dialog.
                                    goTab.setError();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                    goTab.setError();
                                }
                            }
                        }
                    });

                    // The buttons are re-enabled before the analysis starts, so another query can
                    // be submitted while this one runs; only the lookup stage locks the menu.
                    buttonsEnabled(true);
                    // Started only after its listener is attached, so no progress or state events
                    // are missed.
                    goTask.execute();
                }
            }
        });

        // Try to fetch the genes
        geneTask.execute();

        //if we made it this far without encountering an error, return true
        return true;
    }

    /**
     * Toggles the inherited submit and cancel buttons together. The other inputs stay editable
     * either way.
     */
    private void buttonsEnabled(boolean enable) {
        cancelButton.setEnabled(enable);
        submitButton.setEnabled(enable);
    }
    
    @Override
    public void isClosing() {
        // Each loop works on a copy, so task listeners changing the shared lists cannot disturb
        // the iteration. cancel(false) does not interrupt running work; each task's listener then
        // runs its cancelled branch.
        List<GoEnrichmentTask> copy = new ArrayList<>(activeGoTasks);
        for (GoEnrichmentTask task : copy) {
            task.cancel(false);
        }
        List<ProcessGeneNamesTask> copy2 = new ArrayList<>(activeGeneAssignmentTasks);
        for (ProcessGeneNamesTask task : copy2) {
            task.cancel(false);
        }
        List<TabCloseListener> copy3 = new ArrayList<>(registeredTabCloseListeners);
        for (TabCloseListener listener : copy3) {
            SubstanceLookAndFeel.unregisterTabCloseChangeListener(listener);
        }
        // Cleared after unregistering, so a second call finds nothing left to unregister.
        registeredTabCloseListeners.clear();
    }
}
