/*
 * Menu panel that runs a two-stage GO term enrichment analysis for a chosen Location Set. On
 * submit, the settings are checked, and a ProcessGeneProximityAssignmentTask assigns genes to the
 * locations, reporting into a new closable query tab. When that worker finishes, the user sees the
 * hit distribution and can choose to continue, which starts a GoEnrichmentTask whose results fill
 * the same tab. Running workers and the global Substance tab-close listeners are tracked in shared
 * lists, so isClosing can cancel and unregister whatever is still active.
 */
package gui.menus.util.go;

import annotations.LocationSet;
import annotations.location.gene.GeneAnno;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.ClosingListener;
import gui.menus.components.commonelements.GeneProximityPanel;
import gui.menus.components.commonelements.GoConfigPanel;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.components.filters.CombinedFilterChooser;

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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.tabbed.TabCloseListener;

import utilities.GeneProximityConfig;
import utilities.gui.GuiUtilityMethods;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

/**
 * Panel with fixed tabs for GO settings, gene assignment and filters, plus one extra tab per
 * submitted query. It implements ClosingListener so that its background work can be shut down when
 * the enclosing frame goes away.
 */
public class GoEnrichmentByLocationSetMenu extends MenuPanel implements ClosingListener {

    private final GoConfigPanel goConfigPanel;
    private final GeneProximityPanel geneProximityPanel;
    private final JTabbedPane tabPane;
    /**
     * Counter used only to label query tabs. It is decremented whenever this code removes a query
     * tab itself, so the number is reused: after Query#1 and a removed Query#2, the next tab is
     * Query#2 again.
     */
    private int numQueries = 0;

    private final CombinedFilterChooser filterChoosers;

    /**
     * Synchronized lists because workers are added here and removed from their listeners, while
     * isClosing copies them. Removals are also wrapped in explicit synchronized blocks on the same
     * list.
     */
    private final List<ProcessGeneProximityAssignmentTask> activeGeneAssignmentTasks = Collections.synchronizedList(new ArrayList<>());
    private final List<GoEnrichmentTask> activeGoTasks = Collections.synchronizedList(new ArrayList<>());

    /** Tab-close listeners registered globally for query tabs that are still open. */
    private final List<TabCloseListener> tabCloseListeners = new ArrayList<>();

    /**
     * filterChoosers must exist before geneProximityPanel, which receives it. Listeners and layout
     * are wired only after every final panel field is set.
     */
    public GoEnrichmentByLocationSetMenu(List<LocationSet> availableSequenceSets) {
        super();
        filterChoosers = new CombinedFilterChooser();
        geneProximityPanel = new GeneProximityPanel(false, false, false, filterChoosers, availableSequenceSets);

        goConfigPanel = new GoConfigPanel();
        tabPane = new JTabbedPane();
        initListeners();
        initSettings();
        initLayout();
    }

    private void initLayout() {
        JPanel mainTab = GuiUtilityMethods.getBasicBoxLayoutPanel();
        mainTab.add(goConfigPanel);

        tabPane.addTab("GO Settings", mainTab);
        tabPane.addTab("Configure Gene Assignments", geneProximityPanel);
        tabPane.addTab("Filters (optional)", filterChoosers);
        // Index 2 is the "Filters (optional)" tab added just above; the tab order here fixes the
        // indices used by the tooltip calls below.
        tabPane.setBackgroundAt(2, Color.GREEN);

        String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>Use this panel to configure the assignment of one or more genes to each "
                + "<b>Location</b> in the selected <b>Location Set</b>.  Note that only <b>Sequence Set</b>s containing a <b>Location Set</b>"
                + " of <b>Location Type</b> <i>Gene</i> that contains ontology annotations are included.",
                100, "<br>");
        geneProximityPanel.setToolTipText(tt);
        // The same wrapped tooltip is placed on both the panel and its tab (index 1), so it shows
        // either way.
        tabPane.setToolTipTextAt(1, tt);

        tabPane.setToolTipTextAt(2, "<html>You can refine the <b>Location Set</b> chosen in the gene assignments tagb using these filters.");

        add(tabPane, BorderLayout.CENTER);
    }

    private void initListeners() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Cancel only closes the frame. Stopping running tasks is left to isClosing.
                GuiUtilityMethods.closeFrame(GoEnrichmentByLocationSetMenu.this);

            }
        });
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The boolean result of attemptToFinalize is ignored here; its dialogs already
                // report any problem.
                attemptToFinalize();

            }
        });
    }

    private void initSettings() {
    }

    /**
     * Validates input, then starts the gene-assignment worker and wires the whole pipeline through
     * listeners. It returns false after showing a dialog when validation fails, and true once the
     * worker has been started. The GO stage is launched later from the worker's DONE event, not
     * from here.
     */
    private boolean attemptToFinalize() {
        // Gene-proximity problems are checked first, and the dialog points to tab 2. Only when
        // that passes are the proximity config, refinement criteria and filters read.
        String geneProxError = geneProximityPanel.getErrorMessageIfConfigurationInvalid(true);
        if (geneProxError != null) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(geneProxError + "<hr>See tab#2 to address the problem(s)...");
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "");
            dialog.setVisible(true);
            return false;
        }
        final GeneProximityConfig geneProxConfig = geneProximityPanel.getCurrentProximityConfigIfValid(true);
        RefinementPanel.RefinementCriteria refineCriteria = geneProximityPanel.getCurrentRefinementCriteriaIfActivated();
        OverlapFilter overlapFilter = filterChoosers.getCurrentOverlapFilter(true);
        DataFilter dataFilter = filterChoosers.getCurrentDataFilter(true);

        LocationSet finalGeneSet = geneProxConfig.getGeneSet();
        GoConfig config = goConfigPanel.getConfigOrNullIfInvalid();

        String configError = goConfigPanel.getErrorMessageIfCurrentSettingsInvalid();
        boolean error = false;
        // Messages from the GO settings and the gene-set check are concatenated into one HTML
        // message, so both problems can be reported in a single dialog.
        String errMessage = "<html><b>Missing parameter(s):<ul>";
        if (configError != null) {
            error = true;
            errMessage += configError;
        }
        if (finalGeneSet == null) {
            error = true;
            errMessage += "No gene set selected";
        }

        //if there was an error, show an error dialog and return
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage += "<hr>See tab#1 to address the problem(s)...");
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "");
            dialog.setVisible(true);
            return false;
        }

        // Submit and Cancel stay disabled while genes are being looked up. They are re-enabled on
        // every exit path of the gene stage, including cancel, error, too few genes, user cancel
        // and proceed.
        buttonsEnabled(false);
        // create the task
        final ProcessGeneProximityAssignmentTask geneTask = new ProcessGeneProximityAssignmentTask(geneProxConfig, refineCriteria, dataFilter, overlapFilter);
        activeGeneAssignmentTasks.add(geneTask);

        final GoTab goTab = new GoTab(config, false);
        goTab.setRibbonText(" Looking up genes...");
        // Incremented before the tab is added, so the first query is labelled Query#1.
        numQueries++;

        tabPane.addTab("Query#" + numQueries, goTab);
        // The new tab was appended, so its index is the last one. It is then highlighted and
        // selected.
        int tabIndex = tabPane.getTabCount() - 1;
        tabPane.setBackgroundAt(tabIndex, Color.yellow);
        tabPane.setSelectedIndex(tabIndex);
        // Client property read by the Substance look and feel to give this tab a close button.
        goTab.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
        //add a tab listener to cancel the task in the case of tab closure
        TabCloseListener tcl = new TabCloseListener() {
            @Override
            public void tabClosing(JTabbedPane tabbedPane, Component component) {
            }

            @Override
            public void tabClosed(JTabbedPane tabbedPane, Component component) {
                if (component == goTab) {
                    if (!geneTask.isDone()) {
                        geneTask.cancel(false);
                    }
                    unregisterTabCloseListener(this);
                    tabPane.setSelectedIndex(0);
                }
            }

        };
        SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);
        // Kept locally as well, so isClosing can unregister any listener still registered.
        tabCloseListeners.add(tcl);

        geneTask.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Checked before the DONE branch because a cancelled SwingWorker also reports
                // DONE, and calling get() on it would throw CancellationException. On cancel the
                // query tab is removed and the counter decremented.
                if (geneTask.isCancelled()) {
                    int numTabs = tabPane.getTabCount();
                    for (int i = 0; i < numTabs; i++) {
                        if (tabPane.getComponentAt(i) == goTab) {
                            numQueries--;
                            tabPane.removeTabAt(i);
                            break;
                        }
                    }
                    synchronized (activeGeneAssignmentTasks) {
                        activeGeneAssignmentTasks.remove(geneTask);
                    }
                    unregisterTabCloseListener(tcl);
                    buttonsEnabled(true);
                } else if ("progress".equals(evt.getPropertyName())) {
                    // SwingWorker progress is an int from 0 to 100, forwarded to the tab's
                    // progress display.
                    goTab.updateProgress((Integer) evt.getNewValue());
                } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    // The worker is no longer active once DONE, so it is dropped before get() is
                    // called, whichever branch follows.
                    synchronized (activeGeneAssignmentTasks) {
                        activeGeneAssignmentTasks.remove(geneTask);
                    }
                    List<GeneAnno> genes;
                    try {
                        genes = geneTask.get();
                    } catch (InterruptedException e) {
                        JOptionPane.showMessageDialog(GoEnrichmentByLocationSetMenu.this, "An error occurred while trying to fetch the genes", "Error", JOptionPane.ERROR_MESSAGE);
                        Logger.getLogger("log").log(Level.SEVERE, "GO error", e);
                        // After an interrupt the tab and its close listener are left in place. The
                        // execution-failure branch below removes both.
                        buttonsEnabled(true);
                        return;
                    } catch (ExecutionException e) {
                        JOptionPane.showMessageDialog(GoEnrichmentByLocationSetMenu.this, "An error occurred while trying to fetch the genes", "Error", JOptionPane.ERROR_MESSAGE);
                        Logger.getLogger("log").log(Level.SEVERE, "GO error", e);
                        int numTabs = tabPane.getTabCount();
                        for (int i = 0; i < numTabs; i++) {
                            if (tabPane.getComponentAt(i) == goTab) {
                                numQueries--;
                                tabPane.removeTabAt(i);
                                break;
                            }
                        }
                        unregisterTabCloseListener(tcl);
                        buttonsEnabled(true);
                        return;
                    }

                    // Enrichment needs at least two genes. With 0 or 1 the tab is removed and the
                    // warning names which case happened.
                    if (genes.size() < 2) {
                        int numTabs = tabPane.getTabCount();
                        for (int i = 0; i < numTabs; i++) {
                            if (tabPane.getComponentAt(i) == goTab) {
                                numQueries--;
                                tabPane.removeTabAt(i);
                                break;
                            }
                        }
                        String msg = genes.isEmpty() ? "No genes matched your query." : "Only one gene matched your query (need at least two).";
                        JOptionPane.showMessageDialog(GoEnrichmentByLocationSetMenu.this, msg, "", JOptionPane.WARNING_MESSAGE);
                        unregisterTabCloseListener(tcl);
                        buttonsEnabled(true);
                        return;
                    }

                    int[] hitDistribution = geneTask.getNumLocsWithXAssignedGenes();
                    goTab.setRibbonText(" Assigned " + NumberFormat.getInstance().format(genes.size()) + " genes...");

                    //check with the user to see if they want to continue with the assigned genes, or adjust the query settings
                    StringBuilder msg = new StringBuilder();
                    msg.append("The gene assignment distribution was:\n\n");
                    // Each index is a number of assigned genes per location, and the last bucket
                    // is open-ended. With length 4 the labels are "0 hits", "1 hit", "2 hits" and
                    // "3+ hits". Index 1 is checked first, so with length 2 the last line reads "1
                    // hit", not "1+ hits".
                    for (int i = 0; i < hitDistribution.length; i++) {
                        msg.append("   ");
                        if (i == 1) {
                            msg.append("1 hit: ");
                        } else if (i + 1 == hitDistribution.length) {
                            msg.append((i) + "+ hits: ");
                        } else {
                            msg.append(i + " hits: ");
                        }
                        msg.append(NumberFormat.getInstance().format(hitDistribution[i]));
                        msg.append("\n");
                    }
                    msg.append("\n");

                    String[] options = new String[]{"Proceed", "Cancel"};
                    int choice = JOptionPane.showOptionDialog(GoEnrichmentByLocationSetMenu.this,
                            msg.toString(),
                            "Partial Gene Match",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            options,
                            options[0]);

                    // Index 1 is "Cancel". Closing the dialog returns -1, which falls through to
                    // the analysis as if Proceed were chosen.
                    if (choice == 1) {
                        int numTabs = tabPane.getTabCount();
                        for (int i = 0; i < numTabs; i++) {
                            if (tabPane.getComponentAt(i) == goTab) {
                                numQueries--;
                                tabPane.removeTabAt(i);
                                break;
                            }
                        }
                        unregisterTabCloseListener(tcl);
                        buttonsEnabled(true);
                        return;

                    }

                    // Progress is reset to 0 because the tab now shows the second stage.
                    goTab.setRibbonText(" Analyzing GO Term enrichment...");
                    goTab.updateProgress(0);

                    // The tab's tooltip gets the gene count and a sample from GoResult.getSample,
                    // wrapped at 100 characters with HTML line breaks.
                    int numTabs = tabPane.getTabCount();
                    for (int i = 0; i < numTabs; i++) {
                        if (tabPane.getComponentAt(i) == goTab) {
                            String tt = "<html><b>" + NumberFormat.getInstance().format(genes.size()) + " genes:</b> ("
                                    + GoResult.getSample(genes, 1000) + ")";
                            tabPane.setToolTipTextAt(i, GuiUtilityMethods.wrapTextWithNewLine(tt, 100, "<br>"));
                            break;
                        }
                    }

                    // The assigned genes are passed as a HashSet, so duplicate assignments count
                    // once, together with geneTask.getAllGenes() and the GO config captured at
                    // submit time.
                    final GoEnrichmentTask goTask = new GoEnrichmentTask(finalGeneSet, new HashSet<>(genes), geneTask.getAllGenes(), config, false);
                    activeGoTasks.add(goTask);
                    //add a tab listener to cancel the task in the case of tab closure
                    TabCloseListener tcl = new TabCloseListener() {
                        @Override
                        public void tabClosing(JTabbedPane tabbedPane, Component component) {
                        }

                        @Override
                        public void tabClosed(JTabbedPane tabbedPane, Component component) {
                            if (component == goTab) {
                                goTask.cancel(false);
                                unregisterTabCloseListener(this);
                                tabPane.setSelectedIndex(0);
                            }
                        }

                    };
                    SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);
                    tabCloseListeners.add(tcl);

                    goTask.addPropertyChangeListener(new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            // Unlike the gene stage, a cancelled GO task keeps its tab and only
                            // marks it cancelled. Checking this first again keeps get() from being
                            // called on a cancelled worker.
                            if (goTask.isCancelled()) {
                                goTab.setCancelled();
                                synchronized (activeGoTasks) {
                                    activeGoTasks.remove(goTask);
                                }
                            } else if ("progress".equals(evt.getPropertyName())) {
                                goTab.updateProgress((Integer) evt.getNewValue());
                            } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                                goTab.setRibbonText("Analysis complete!");
                                synchronized (activeGoTasks) {
                                    activeGoTasks.remove(goTask);
                                }
                                try {
                                    List<GoResult> results = goTask.get();
                                    // A null result means no GO term qualified. It is replaced by
                                    // an empty list, so the tab is still filled with counts and an
                                    // empty result set.
                                    if (results == null) {
                                        results = new ArrayList<>();
                                        String msg = "No GO Terms qualified for consideration using your current settings (see tab#1)";
                                        JOptionPane.showMessageDialog(GoEnrichmentByLocationSetMenu.this, msg, "", JOptionPane.WARNING_MESSAGE);
                                    }
                                    goTab.setNumbers(goTask.getNumGoTermsPassing(), goTask.getNumberOfGenesConsidered());
                                    // Counts and the scanned Location Set are set before the
                                    // results, followed by query genes skipped for lacking
                                    // annotations.
                                    goTab.setOptionalScannedLocationSet(geneProxConfig.getLocationSet());
                                    goTab.setResults(results, goTask.getQueryGenesThatWereNotConsideredBecauseNotAnnotated());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Logger.getLogger("log").log(Level.SEVERE, "GO error", e);
                                    goTab.setError();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                    Logger.getLogger("log").log(Level.SEVERE, "GO error", e);
                                    goTab.setError();
                                }
                            }
                        }
                    });

                    // Buttons are re-enabled before the GO task runs, so a new query can be
                    // submitted while this analysis continues.
                    buttonsEnabled(true);
                    goTask.execute();
                }
            }
        });

        // The worker starts only after its property listener is attached, so no progress or state
        // event is missed.
        geneTask.execute();

        return true;

    }

    /**
     * Removes the listener both from Substance's global registry and from the local list, so
     * tabCloseListeners holds only listeners still registered.
     */
    private void unregisterTabCloseListener(TabCloseListener listener) {
        SubstanceLookAndFeel.unregisterTabCloseChangeListener(listener);
        tabCloseListeners.remove(listener);
    }

    /**
     * Submit and Cancel are always toggled together.
     */
    private void buttonsEnabled(boolean enable) {
        cancelButton.setEnabled(enable);
        submitButton.setEnabled(enable);
    }

    @Override
    public void isClosing() {
        // Iterates over copies because cancelling leads listeners to remove tasks from the live
        // lists, and unregistering removes entries from tabCloseListeners. Each list is copied
        // once and then emptied through these calls.
        List<GoEnrichmentTask> copy = new ArrayList<>(activeGoTasks);
        for(GoEnrichmentTask task:copy){
            task.cancel(false);
        }

        List<ProcessGeneProximityAssignmentTask> copy2 = new ArrayList<>(activeGeneAssignmentTasks);
        for(ProcessGeneProximityAssignmentTask task:copy2){
            task.cancel(false);
        }

        List<TabCloseListener> copy3 = new ArrayList<>(tabCloseListeners);
        for(TabCloseListener listener:copy3){
            unregisterTabCloseListener(listener);
        }
    }
}
