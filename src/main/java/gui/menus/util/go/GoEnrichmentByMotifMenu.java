/*
 * Runs a gene ontology (GO) enrichment query for a motif in three chained background stages, all
 * driven from a Swing menu. First it extracts promoters for a chosen gene set. Then it scans those
 * promoters with the motif to score each gene. Last it runs either a cutoff-based enrichment on
 * the genes that pass or a Mann-Whitney test on the full score ranking. Each submit opens a
 * "Query#n" tab whose GoTab shows progress, and each stage's SwingWorker listener starts the next
 * stage on DONE unless the menu has closed. In-flight workers and tab-close listeners are tracked
 * in synchronized lists so that closing the menu can cancel and unregister them all.
 */
package gui.menus.util.go;

import annotations.LocationSet;
import annotations.indices.MotifIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.ScoredGeneAnno;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ClosingListener;
import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GoConfigPanel;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.PromoterCalibrationPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.tabbed.TabCloseListener;

import utilities.gui.GuiUtilityMethods;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

/**
 * Tab 0 holds the GO settings and tab 1 the motif settings; query tabs are appended after them,
 * and tab-close handlers jump back to index 0.
 */
public class GoEnrichmentByMotifMenu extends MenuPanel implements ClosingListener {
	private final GenericComboBox<ScorableSeq> motifCombo;
	private final JSpinner cutoffSpinner;
	private final GenericComboBox<LocationSet> geneSetCombo;
	private final GoConfigPanel goConfigPanel;
	private final PromoterCalibrationPanel promPanel;
	private final JTabbedPane tabPane;
	/**
	 * Incremented on each submit to label the new tab, and decremented only when this code itself
	 * removes a query tab after a failure or cancellation. A tab closed by the user is already
	 * gone, so the loops that search for it find nothing and the count stays as it is.
	 */
	private int numQueries;
	/**
	 * Set in isClosing and checked before steps 2 and 3 start, so a worker that finishes after the
	 * menu has closed does not launch the next stage.
	 */
	private boolean menuClosed;
	private final JRadioButton useMannWhitneyButton;
	private final JRadioButton useCutoffButton;
	private final ButtonGroup radioGroup;

	/**
	 * These lists hold every worker and close listener still live, so isClosing can cancel or
	 * unregister them. Workers remove themselves in their property-change listeners, which is why
	 * the lists are synchronized and why isClosing iterates over copies.
	 */
	private final List<ProcessPromotersTaskSimpleVersion> activePromoterTasks;
	private final List<MotifPromoterScanTask> activeScanTasks;
	private final List<SwingWorker<List<GoResult>, GoResult>> activeGoTasks;
	private final List<TabCloseListener> registeredTabCloseListeners;

	/**
	 * The widgets are created first, because initListeners, initSettings and initLayout all use
	 * the fields. Listeners are attached before initSettings picks the first motif, so that
	 * selection can already update the cutoff spinner through the motif listener.
	 */
	public GoEnrichmentByMotifMenu(List<LocationSet> geneSetsWithOntologyAvailable) {
		this.activePromoterTasks = Collections.synchronizedList(new ArrayList<ProcessPromotersTaskSimpleVersion>());
		this.activeScanTasks = Collections.synchronizedList(new ArrayList<MotifPromoterScanTask>());
		this.activeGoTasks = Collections.synchronizedList(new ArrayList<SwingWorker<List<GoResult>, GoResult>>());
		this.registeredTabCloseListeners = Collections.synchronizedList(new ArrayList<TabCloseListener>());
		this.numQueries = 0;
		this.menuClosed = false;
		this.useMannWhitneyButton = new JRadioButton("Continuous (Mann-Whitney)");
		this.useCutoffButton = new JRadioButton("Use Cutoff");
		this.radioGroup = new ButtonGroup();
		radioGroup.add(useMannWhitneyButton);
		radioGroup.add(useCutoffButton);
		// Offers every motif known to the MotifIndex singleton, ordered by name.
		this.motifCombo = new GenericComboBox<ScorableSeq>(MotifIndex.getInstance().getMotifsOrderedByName());
		this.promPanel = new PromoterCalibrationPanel();
		this.cutoffSpinner = GuiUtilityMethods.getMotifCutoffSpinner();
		this.geneSetCombo = new GenericComboBox<LocationSet>(geneSetsWithOntologyAvailable);
		this.goConfigPanel = new GoConfigPanel();
		this.tabPane = new JTabbedPane();
		initListeners();
		initSettings();
		initLayout();
	}

	/**
	 * The order in which the tabs are added fixes their indices: "GO Settings" is 0 and the motif
	 * tab is 1. setToolTipTextAt(1, ...) below relies on that order.
	 */
	private void initLayout() {
		JPanel mainTab = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JPanel gsPanel = GuiUtilityMethods.getComboPanel(geneSetCombo, "Select Gene Set");
		gsPanel.setToolTipText("<html>Only <b>Location Set</b>s of <b>Location Type</b> <i>Gene</i> with associated gene ontologies are offered.");
		mainTab.add(gsPanel);
		mainTab.add(goConfigPanel);
		tabPane.addTab("GO Settings", mainTab);

		JPanel motifTab = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JPanel pMotif = GuiUtilityMethods.getComboPanelWithSearchSelectButton(motifCombo, "Select Motif");
		motifTab.add(pMotif);

		JPanel pCutoff = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Statistical Approach");
		JPanel mwPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(useMannWhitneyButton);
		JPanel cutoffPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(useCutoffButton, cutoffSpinner);
		pCutoff.add(mwPanel);
		pCutoff.add(Box.createVerticalStrut(2));
		pCutoff.add(cutoffPanel);
		motifTab.add(pCutoff);

		motifTab.add(promPanel);
		// The oversized preferred size lets this spacer take the leftover height in the box
		// layout, so the controls above it stay packed at the top.
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(3000, 1000));
		motifTab.add(spacer);
		motifTab.add(Box.createVerticalGlue());

		tabPane.addTab("Configure Motif Settings", motifTab);

		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>Use this panel to select a <b>Motif</b>, configure the score cutoff, and enter the settings for extracting the promoters.", 100, "<br>");
		motifTab.setToolTipText(tt);
		tabPane.setToolTipTextAt(1, tt);

		pMotif.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select a <b>Motif</b> to scan against the promoters.", 100, "<br>"));
		pCutoff.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each promoter will be scanned for the selected <b>Motif</b>, and the " +
				"associated gene will be added to the query set if the maximum <b>Motif</b> score in the promoter " +
				"is greater than or equal to the cutoff.", 100, "<br>"));
		promPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The promoters against which the selected <b>Motif</b> is scanned are extracted using these parameters.", 100, "<br>"));

		add(tabPane, BorderLayout.CENTER);
	}

	private void initListeners() {
		// cancelButton and submitButton come from MenuPanel; cancel closes the enclosing frame and
		// submit validates and starts a query.
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(GoEnrichmentByMotifMenu.this);
			}
		});
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
		// A motif that carries a preferred cutoff in its optional annotation loads that value into
		// the spinner. Otherwise the spinner keeps whatever value it had.
		motifCombo.addListener(new SelectionListener<ScorableSeq>() {
			@Override
			public void newSelection(ScorableSeq motif) {
				if (motif.getOptionalAnnotation() != null) {
					Double cutoff = motif.getOptionalAnnotation().getOptionalPreferredCutoff();
					if (cutoff != null) {
						cutoffSpinner.setValue(cutoff);
					}
				}
			}
		});

		// Both radio buttons share this logic, so the spinner is editable only while "Use Cutoff"
		// is selected.
		useMannWhitneyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				cutoffSpinner.setEnabled(useCutoffButton.isSelected());
			}
		});
		useCutoffButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				cutoffSpinner.setEnabled(useCutoffButton.isSelected());
			}
		});
	}

	/**
	 * Mann-Whitney is the default mode, so the spinner starts disabled to match.
	 */
	private void initSettings() {
		geneSetCombo.setFirstObjectAsSelected();
		motifCombo.setFirstObjectAsSelected();
		useMannWhitneyButton.setSelected(true);
		cutoffSpinner.setEnabled(false);
	}

	/**
	 * Gathers the current settings and reports every missing parameter at once in one dialog. Only
	 * when nothing is missing does it start stage 1.
	 */
	private void attemptToFinalize() {
		PromoterCalibrationPanel.PromoterBoundarySettings promSettings = promPanel.getSettings();
		LocationSet geneSet = geneSetCombo.getCurrentSelectedObject();
		GoConfig goConfig = goConfigPanel.getConfigOrNullIfInvalid();
		ScorableSeq motif = motifCombo.getCurrentSelectedObject();
		// A null cutoff is the mode flag for every later stage: null means Mann-Whitney, and any
		// number means cutoff filtering.
		Double lodCutoffOrNullIfMannWhitney = useCutoffButton.isSelected() ? (Double) cutoffSpinner.getValue() : null;

		String configError = goConfigPanel.getErrorMessageIfCurrentSettingsInvalid();
		boolean error = false;
		// Each problem adds an HTML list item; the GO config panel's message is appended exactly
		// as it is returned.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		if (motif == null) {
			error = true;
			errMessage += "<li>Motif not selected";
		}
		if (geneSet == null) {
			error = true;
			errMessage += "<li>Gene Set not selected";
		}
		if (configError != null) {
			error = true;
			errMessage += configError;
		}
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}

		step1getPromoterLocations(motif, lodCutoffOrNullIfMannWhitney, promSettings, geneSet, goConfig);
	}

	/**
	 * Buttons are disabled while promoters are looked up and re-enabled once the scan starts or a
	 * stage fails. So only one promoter lookup runs at a time, but scans and GO tasks from earlier
	 * queries can overlap with new submissions.
	 */
	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}

	/**
	 * Sets menuClosed first so that workers finishing during shutdown stop the chain. It then
	 * cancels every tracked worker and unregisters every tab-close listener still recorded.
	 */
	@Override
	public void isClosing() {
		this.menuClosed = true;
		// Copies are iterated because cancelling can trigger listeners that remove entries from
		// the live lists.
		List<SwingWorker<List<GoResult>, GoResult>> copyGoTasks = new ArrayList<SwingWorker<List<GoResult>, GoResult>>(activeGoTasks);
		for (SwingWorker<List<GoResult>, GoResult> task : copyGoTasks) {
			task.cancel(false);
		}
		List<ProcessPromotersTaskSimpleVersion> copyPromoterTasks = new ArrayList<ProcessPromotersTaskSimpleVersion>(activePromoterTasks);
		for (ProcessPromotersTaskSimpleVersion task : copyPromoterTasks) {
			task.cancel(false);
		}
		List<MotifPromoterScanTask> copyScanTasks = new ArrayList<MotifPromoterScanTask>(activeScanTasks);
		for (MotifPromoterScanTask task : copyScanTasks) {
			task.cancel(false);
		}
		List<TabCloseListener> copyListeners = new ArrayList<TabCloseListener>(registeredTabCloseListeners);
		for (TabCloseListener listener : copyListeners) {
			SubstanceLookAndFeel.unregisterTabCloseChangeListener(listener);
		}
		registeredTabCloseListeners.clear();
	}

	/**
	 * Stage 1 creates the query tab, then runs the promoter task. On success with at least two
	 * mapped genes it hands off to stage 2.
	 */
	private void step1getPromoterLocations(final ScorableSeq motif,
										   final Double scoreCutoffOrNullIfMannWhitney,
										   PromoterCalibrationPanel.PromoterBoundarySettings promSettings,
										   final LocationSet geneSet,
										   final GoConfig goConfig) {
		buttonsEnabled(false);
		final ProcessPromotersTaskSimpleVersion promoterTask = new ProcessPromotersTaskSimpleVersion(geneSet, promSettings, null);
		activePromoterTasks.add(promoterTask);

		// The second argument is true in Mann-Whitney mode, when no cutoff was given.
		final GoTab goTab = new GoTab(goConfig, scoreCutoffOrNullIfMannWhitney == null);
		goTab.setRibbonText(" Looking up promoter locations...");
		numQueries++;
		tabPane.addTab("Query#" + numQueries, goTab);
		// The tab just added is the last one, so its index is the count minus one.
		int tabIndex = tabPane.getTabCount() - 1;
		tabPane.setBackgroundAt(tabIndex, Color.yellow);
		tabPane.setSelectedIndex(tabIndex);
        // Turns on the look-and-feel close button for this query tab only.
        goTab.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
		// Substance close listeners are global, so each one compares the closed component with its
		// own goTab and ignores every other tab. It unregisters itself after handling its own tab.
		TabCloseListener tcl = new TabCloseListener() {
			@Override
			public void tabClosed(JTabbedPane tabbedPane, Component component) {
				if (component == goTab) {
					// Once the promoter task is done, stage 2 has its own close listener that
					// cancels the scan instead.
					if (!promoterTask.isDone()) {
						promoterTask.cancel(false);
					}
					SubstanceLookAndFeel.unregisterTabCloseChangeListener(this);
					tabPane.setSelectedIndex(0);
				}
			}
			@Override
			public void tabClosing(JTabbedPane tabbedPane, Component component) {
			}
		};
        SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);
		registeredTabCloseListeners.add(tcl);
		// The cancelled check comes first because a cancelled worker also reports DONE, and
		// calling get() on it would throw.
		promoterTask.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (promoterTask.isCancelled()) {
					// Removes the query tab if it is still open and frees its number; after a user
					// close the search finds nothing.
					int numTabs = tabPane.getTabCount();
					for (int i = 0; i < numTabs; i++) {
						if (tabPane.getComponentAt(i) == goTab) {
							numQueries--;
							tabPane.removeTabAt(i);
							break;
						}
					}
					synchronized (activePromoterTasks) {
						activePromoterTasks.remove(promoterTask);
					}
					buttonsEnabled(true);
					return;
				}
				// Progress events only update the tab's bar; state changes fall through to the
				// DONE check.
				if ("progress".equals(evt.getPropertyName())) {
					goTab.updateProgress((Integer) evt.getNewValue());
					return;
				}
				if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					synchronized (activePromoterTasks) {
						activePromoterTasks.remove(promoterTask);
					}

					Map<GeneAnno, Location> gene2prom;
					try {
						gene2prom = promoterTask.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(GoEnrichmentByMotifMenu.this, "An error occurred while trying to fetch the promoters", "Error", JOptionPane.ERROR_MESSAGE);
						buttonsEnabled(true);
						return;
					} catch (ExecutionException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(GoEnrichmentByMotifMenu.this, "An error occurred while trying to fetch the promoters", "Error", JOptionPane.ERROR_MESSAGE);
						int numTabs = tabPane.getTabCount();
						for (int i = 0; i < numTabs; i++) {
							if (tabPane.getComponentAt(i) == goTab) {
								numQueries--;
								tabPane.removeTabAt(i);
								break;
							}
						}
						buttonsEnabled(true);
						return;
					}
					// Stage 2 needs at least two mapped genes. For example, zero genes gives the
					// "No genes" message and one gene gives the "Only one gene" message, and
					// either way the query tab is removed.
					if (gene2prom.keySet().size() < 2) {
						int numTabs = tabPane.getTabCount();
						for (int i = 0; i < numTabs; i++) {
							if (tabPane.getComponentAt(i) == goTab) {
								numQueries--;
								tabPane.removeTabAt(i);
								break;
							}
						}
						String msg = gene2prom.isEmpty() ?
								"No genes mapped to promoters using the given settings." :
								"Only one gene mapped to a promoter using the given settings (need at least two).";
						JOptionPane.showMessageDialog(GoEnrichmentByMotifMenu.this, msg, "", JOptionPane.WARNING_MESSAGE);
						buttonsEnabled(true);
						return;
					}

					if (!menuClosed) {
						step2scoreMotifsAndGetPassingGenes(motif,
								scoreCutoffOrNullIfMannWhitney,
								geneSet,
								goConfig,
								promoterTask.getAllGenes(),
								gene2prom,
								goTab);
					}
				}
			}
		});
		promoterTask.execute();
	}

	/**
	 * Stage 2 scores each gene's promoter with the motif, sorts the genes by score, and hands them
	 * to stage 3.
	 */
	private void step2scoreMotifsAndGetPassingGenes(final ScorableSeq motif,
													final Double scoreCutoffOrNullIfMannWhitney,
													final LocationSet geneSet,
													final GoConfig goConfig,
													final List<GeneAnno> allGenes,
													final Map<GeneAnno, Location> gene2prom,
													final GoTab goTab) {
		// In Mann-Whitney mode there is no cutoff to report, so the ribbon keeps its previous text
		// and only the progress resets.
		if (scoreCutoffOrNullIfMannWhitney != null) {
			goTab.setRibbonText(" Finding genes that pass cutoff (" + scoreCutoffOrNullIfMannWhitney + ")...");
		}
		goTab.updateProgress(0);
		final MotifPromoterScanTask scanTask = new MotifPromoterScanTask(motif, gene2prom, true, scoreCutoffOrNullIfMannWhitney);
		activeScanTasks.add(scanTask);
		TabCloseListener tcl = new TabCloseListener() {
			@Override
			public void tabClosed(JTabbedPane tabbedPane, Component component) {
				if (component == goTab) {
					scanTask.cancel(false);
					SubstanceLookAndFeel.unregisterTabCloseChangeListener(this);
					tabPane.setSelectedIndex(0);
				}
			}
			@Override
			public void tabClosing(JTabbedPane tabbedPane, Component component) {
			}
		};
        SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);
		registeredTabCloseListeners.add(tcl);
		scanTask.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A cancelled scan marks the tab as cancelled instead of removing it.
				if (scanTask.isCancelled()) {
					goTab.setCancelled();
					synchronized (activeScanTasks) {
						activeScanTasks.remove(scanTask);
					}
					return;
				}
				if ("progress".equals(evt.getPropertyName())) {
					goTab.updateProgress((Integer) evt.getNewValue());
					return;
				}
				if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					synchronized (activeScanTasks) {
						activeScanTasks.remove(scanTask);
					}
					try {
						List<ScoredGeneAnno> scoredGenes = scanTask.get();
						// Sorts by descending score, which getPassing depends on. For example,
						// scores 5.2, 3.1, 4.0 become 5.2, 4.0, 3.1; equal scores compare as 0 and
						// keep their relative order.
						Collections.sort(scoredGenes, new Comparator<ScoredGeneAnno>() {
							@Override
							public int compare(ScoredGeneAnno o1, ScoredGeneAnno o2) {
								double d1 = o1.getScore();
								double d2 = o2.getScore();
								if (d1 > d2) {
									return -1;
								} else if (d1 < d2) {
									return 1;
								}
								return 0;
							}
						});

						if (!menuClosed) {
							step3runGoTask(motif,
									scoreCutoffOrNullIfMannWhitney,
									geneSet,
									goConfig,
									gene2prom,
									allGenes,
									scoredGenes,
									goTab);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						goTab.setError();
					} catch (ExecutionException e) {
						e.printStackTrace();
						goTab.setError();
					}
				}
			}
		});
		// Buttons come back as soon as the scan is queued, so the user can submit another query
		// while this one runs.
		buttonsEnabled(true);
		scanTask.execute();
	}

	/**
	 * Stage 3 picks the gene list and the test type from the cutoff, labels the tab, and runs the
	 * GO worker. It then fills the tab with that worker's results.
	 */
	private void step3runGoTask(final ScorableSeq motif,
								final Double scoreCutoffOrNullIfMannWhitney,
								LocationSet geneSet,
								final GoConfig goConfig,
								Map<GeneAnno, Location> gene2prom,
								List<GeneAnno> allGenes,
								List<ScoredGeneAnno> scoredGenes,
								final GoTab goTab) {
		boolean useCutoff = scoreCutoffOrNullIfMannWhitney != null;
		final List<GeneAnno> genes;
		if (useCutoff) {
			genes = getPassing(scoredGenes, scoreCutoffOrNullIfMannWhitney);
			// The cutoff test needs at least two passing genes; with fewer, the query ends and its
			// tab is removed.
			if (genes.size() < 2) {
				int numTabs = tabPane.getTabCount();
				for (int i = 0; i < numTabs; i++) {
					if (tabPane.getComponentAt(i) == goTab) {
						numQueries--;
						tabPane.removeTabAt(i);
						break;
					}
				}
				String msg = genes.isEmpty() ?
						"No genes passed the cutoff." :
						"Only one gene passed the cutoff (need at least two).";
				JOptionPane.showMessageDialog(GoEnrichmentByMotifMenu.this, msg, "", JOptionPane.WARNING_MESSAGE);
				buttonsEnabled(true);
				return;
			}
			goTab.setRibbonText(
					" Searching for enriched GO Terms (Score cutoff: " + scoreCutoffOrNullIfMannWhitney +
							"; Genes passing: " + NumberFormat.getInstance().format(genes.size()) + ")...");
		} else {
			// In Mann-Whitney mode this list stays empty, because that task receives the whole
			// scored ranking instead.
			genes = new ArrayList<GeneAnno>();
			goTab.setRibbonText(" Searching for enriched GO Terms (Mann-Whitney U)...");
		}
		goTab.updateProgress(0);
		// Finds this query's tab by component, since its index moves as other tabs close, and sets
		// a tooltip describing the query.
		int numTabs = tabPane.getTabCount();
		for (int i = 0; i < numTabs; i++) {
			if (tabPane.getComponentAt(i) == goTab) {
				String tt;
				if (useCutoff) {
					tt = "<html><b>" + NumberFormat.getInstance().format(genes.size()) + " genes:</b> (" + GoResult.getSample(genes, 1000) + ")";
				} else {
					tt = "<html>Results from Mann-Whitney U search.";
				}
				tabPane.setToolTipTextAt(i, GuiUtilityMethods.wrapTextWithNewLine(tt, 100, "<br>"));
				break;
			}
		}
		final SwingWorker<List<GoResult>, GoResult> goTask;

		if (useCutoff) {
			// The cutoff test compares the set of passing genes against allGenes from stage 1.
			goTask = new GoEnrichmentTask(geneSet, new HashSet<GeneAnno>(genes), allGenes, goConfig, false);
		} else {
			// The Mann-Whitney test uses every scored gene, already sorted by descending score.
			goTask = new GoEnrichmentMannWhitneyTask(geneSet, scoredGenes, goConfig, false);
		}
		activeGoTasks.add(goTask);
		TabCloseListener tcl = new TabCloseListener() {
			@Override
			public void tabClosed(JTabbedPane tabbedPane, Component component) {
				if (component == goTab) {
					goTask.cancel(false);
					SubstanceLookAndFeel.unregisterTabCloseChangeListener(this);
					tabPane.setSelectedIndex(0);
				}
			}
			@Override
			public void tabClosing(JTabbedPane tabbedPane, Component component) {
			}
		};
        SubstanceLookAndFeel.registerTabCloseChangeListener(tcl);
		registeredTabCloseListeners.add(tcl);
		goTask.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Follows the same pattern as the earlier stages: cancellation is checked first,
				// then progress, then DONE.
				if (goTask.isCancelled()) {
					goTab.setCancelled();
					synchronized (activeGoTasks) {
						activeGoTasks.remove(goTask);
					}
					return;
				}
				if ("progress".equals(evt.getPropertyName())) {
					goTab.updateProgress((Integer) evt.getNewValue());
					return;
				}
				if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					goTab.setRibbonText(" Analysis complete!");
					synchronized (activeGoTasks) {
						activeGoTasks.remove(goTask);
					}
					try {
						List<GoResult> results = goTask.get();
						// A null result means no GO term qualified. It becomes an empty list after
						// a warning, so the tab still shows its numbers and the unannotated genes.
						if (results == null) {
							results = new ArrayList<GoResult>();
							String msg = "No GO Terms qualified for consideration using your current settings (see tab#1)";
							JOptionPane.showMessageDialog(GoEnrichmentByMotifMenu.this, msg, "", JOptionPane.WARNING_MESSAGE);
						}
						// Each worker type is cast separately so its own counters and its list of
						// unannotated query genes can be read.
						if (goTask instanceof GoEnrichmentTask) {
							GoEnrichmentTask get = (GoEnrichmentTask) goTask;
							goTab.setNumbers(get.getNumGoTermsPassing(),
									get.getNumberOfGenesConsidered());
							goTab.setOptionalSequenceMotif(motif, scoreCutoffOrNullIfMannWhitney);
							goTab.setResults(
									results,
									get.getQueryGenesThatWereNotConsideredBecauseNotAnnotated());
						} else {
							GoEnrichmentMannWhitneyTask gmwt = (GoEnrichmentMannWhitneyTask) goTask;
							goTab.setNumbers(gmwt.getNumGoTermsPassing(),
									gmwt.getNumberOfGenesConsidered());
							goTab.setOptionalSequenceMotif(motif, scoreCutoffOrNullIfMannWhitney);
							goTab.setResults(
									results,
									gmwt.getQueryGenesThatWereNotConsideredBecauseNotAnnotated());
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						goTab.setError();
					} catch (ExecutionException e) {
						e.printStackTrace();
						goTab.setError();
					}
				}
			}
		});
		buttonsEnabled(true);
		goTask.execute();
	}

	/**
	 * Takes the leading genes whose score is at least the cutoff, stopping at the first one below
	 * it, so the input must be sorted in descending order. For example, scores 6, 4, 2 with cutoff
	 * 4 give the first two genes, because 4 passes the >= test; an empty input gives an empty
	 * list.
	 */
	private static List<GeneAnno> getPassing(List<ScoredGeneAnno> scoredSortedDescending, double lodCutoff) {
		List<GeneAnno> passing = new ArrayList<GeneAnno>();
		for (ScoredGeneAnno sga : scoredSortedDescending) {
			if (sga.getScore() >= lodCutoff) {
				passing.add(sga);
			} else {
				break;
			}
		}
		return passing;
	}
}
