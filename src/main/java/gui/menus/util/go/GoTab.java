/*
 * Shows the results of a GO enrichment run as a tab. A header strip holds a count label and a save
 * button, and the results table sits below it. An optional footer names the scanned location set
 * or motif and any ignored query genes. The tab starts in a "calculation in progress" state;
 * setNumbers fills in the header, and setResults fills the table (or shows an empty-result label)
 * and enables saving. The isMannWhitney flag, fixed at construction, picks the header tooltip, the
 * table layout and the column set written by saveRequest (Mann-Whitney or hypergeometric).
 */
package gui.menus.util.go;

import annotations.LocationSet;
import annotations.location.gene.GeneAnno;
import annotations.motifs.ScorableSeq;

import gui.menus.components.commonelements.AbstractResultTab;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import org.apache.commons.math.util.MathUtils;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;
import utilities.ontology.GOMannWhitneyResult;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;
import utilities.ontology.GoSubset;

/**
 * 
 * GUI wrapper for viewing GO results
 *
 */
public class GoTab extends AbstractResultTab {

	/**
	 * Number of GO terms and query genes for viewing after job completes
	 */
	private Integer numGenes = null, numGoTerms = null;

	/**
	 * Other details for viewing
	 */
	private LocationSet optionalScannedLocationSet = null;
	/**
	 * Set together with optionalCutoff by setOptionalSequenceMotif; both are shown in the footer
	 * only when no location set has been given.
	 */
	private ScorableSeq optionalMotif = null;
	private Double optionalCutoff = null;

	// True = Mann Whitney, false = hypergeometric
	private final boolean isMannWhitney;

	/**
	 * Ignored query genes
	 */
	private Set<GeneAnno> ignoredQueryGenes = null;
	
	// GUI elements
	private final JLabel overviewLabel, footerLabel;
	/**
	 * Built with the same config and analysis flag as this tab, and replaced in place through
	 * updateModel when results arrive.
	 */
	private final GoTable table;
	private final GoConfig config;
	/**
	 * Kept so that setResults can take the table out of mainPanel when there are no results.
	 */
	private final JScrollPane tableScroll;
	private final JButton saveButton;
	/**
	 * CENTER holds the table scroll pane (or the empty-result label); NORTH is kept for
	 * footerLabel.
	 */
	private final JPanel mainPanel;

	/**
	 * The order of steps matters here: the labels must exist before setHeaderText and
	 * setHeaderToolTip use them. The table and save button must also exist before initLayout
	 * places them.
	 */
	public GoTab(GoConfig config, boolean isMannWhitney) {
		this.config = config;
		this.overviewLabel = GuiUtilityMethods.getHeaderLabel("");
		this.footerLabel = GuiUtilityMethods.getHeaderLabel("", new Color(50, 0, 0));
		this.mainPanel = new JPanel(new BorderLayout());
		this.isMannWhitney = isMannWhitney;
		
		// The header uses 18pt text and the footer 14pt; the footer also gets a raised border so
		// it stands apart from the table.
		overviewLabel.setFont(overviewLabel.getFont().deriveFont(18.0f));
		overviewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		footerLabel.setFont(footerLabel.getFont().deriveFont(14.0f));
		footerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		footerLabel.setBorder(new BevelBorder(BevelBorder.RAISED));
		// Both counts are still null at this point, so the header shows "Calculation in
		// progress...".
		setHeaderText();
		setHeaderToolTip();
		
		saveButton = new JButton(StaticSettings.ICON_SAVE);
		// Stays disabled until setResults receives a non-empty result list.
		saveButton.setEnabled(false);
		saveButton.setToolTipText("Save results to a tab-delimited file.  " +
				"Button is enabled when analysis is complete");
		saveButton.setFocusable(false);
		
		// Must come before initLayout, which wraps this table in the scroll pane that it returns.
		table = new GoTable(config, isMannWhitney);
		tableScroll = initLayout();
		initListeners();
	}
	
	/**
	 * Set header tool tip
	 */
	private void setHeaderToolTip() {
		// HTML spaces that indent the continuation lines of the tooltip entries.
		final String spaces = "&nbsp&nbsp&nbsp&nbsp ";
		String tt;
		
		// Each branch describes the columns of its own table layout: Venn, shared genes and a
		// single p-value for hypergeometric; optimistic and conservative p-values for
		// Mann-Whitney.
		if (!isMannWhitney) {
			tt = "<html><b><i><h2>--Click on any row to get more details on the exact genes involved--</h2></i></b>" +
				"<b>Venn (Enrichment): </b>Shows, from left-to-right:<br>" + spaces +
				"[1] (<i><font color='blue'>BLUE</font></i>): # of genes in the query set but not the GO Term set<br>" + spaces +
				"[2] (<i><font color='green'>GREEN</font></i>): # of genes shared between the query and the GO Term<br>" + spaces +
				"[3] (<i><font color='CCCC00'>YELLOW</font></i>): # of genes in the GO Term set but not the query set<br>" +
				"<b># Matching: </b>The # of genes in the GO Term set that are found in the query set.<br>" +
				"<b>pVal (-log10): </b> The -log10-transformed p-value calculated by hypergeometric distribution<br>" +
				"<b>pVal: corrected: </b> The -log10-transformed p-value following simple Bonferroni correction for multiple testing.<br>" +
				"<b>GO Term: </b> The name of the GO Term that was significantly enriched.<br>" +
				"<b>GO Aspect: </b> The aspect (<i>Biological/Molecular/Cellular</i>) of the GO Term that was significantly enriched.<br>" +
				"<b>Shared genes: </b> A list of genes that were found in the query set and assocated with the GO Term.<br>" +
				"<b>Venn (Terms): </b> When you mouse-over a row, this Venn graph provides an overview of the similarity between the mouse-over GO Term and the other GO Terms<br>" +
				spaces +	 
				" The design is similar to <i>Venn (Enrichment)</i>, except that the " +
				"<i><font color='blue'>BLUE</font></i> represents the set of genes associated with the mouse-over GO Term.<br>" +
				"<b>P/C: </b> When you mouse-over a row, this entry updates in each row to reflect whether that row's " +
				"GO Term is a direct parent or child term of the mouse-over GO Term.";
		} else {
			tt = "<html><b><i><h2>--Click on any row to get more details on the exact genes involved--</h2></i></b>" +
			"<b># Genes: </b>The # of genes in the GO Term set.<br>" +
			"<b>pVal[+] (-log10): </b> The -log10-transformed p-value calculated by an 'optimistic' Mann-Whitney U test in which all ties are ranked to favor genes belonging to the query set.<br>" +
			"<b>pVal[-] (-log10): </b> The -log10-transformed p-value calculated by a conservative Mann-Whitney U test in which all ties are ranked to favor genes not belonging to the query set.<br>" +
			"<b>pVal[-]: corrected: </b> The conservative -log10-transformed p-value following simple Bonferroni correction for multiple testing.<br>" +
			"<b>GO Term: </b> The name of the GO Term that was significantly enriched.<br>" +
			"<b>GO Aspect: </b> The aspect (<i>Biological/Molecular/Cellular</i>) of the GO Term that was significantly enriched.<br>" +
			"<b>GO Genes: </b> A list of genes in the GO Term set.<br>" +
			"<b>Venn (Terms): </b> When you mouse-over a row, this Venn graph provides an overview of the similarity between the mouse-over GO Term and the other GO Terms<br>" +
			spaces +	 
			" The design is similar to <i>Venn (Enrichment)</i>, except that the " +
			"<i><font color='blue'>BLUE</font></i> represents the set of genes associated with the mouse-over GO Term.<br>" +
			"<b>P/C: </b> When you mouse-over a row, this entry updates in each row to reflect whether that row's " +
			"GO Term is a direct parent or child term of the mouse-over GO Term.";
		}
		
		overviewLabel.setToolTipText(tt);
	}
	
	/**
	 * Set main header text
	 */
	private void setHeaderText() {
		// Only setNumbers sets these, so the header keeps the in-progress text until that call is
		// made.
		if (numGenes == null || numGoTerms == null) {
			overviewLabel.setText("<html><i>Calculation in progress...</i>");
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("<html>--<b>Enrichment Analysis for <i>");
			// Formatted with the default locale, so in an English locale 12345 shows as "12,345".
			sb.append(NumberFormat.getInstance().format(numGenes));
			sb.append(" genes</i> and <i>");
			sb.append(NumberFormat.getInstance().format(numGoTerms));
			sb.append(" GO terms</i></b>--");
			overviewLabel.setText(sb.toString());
		}
	}
	
	/**
	 * Results and ignored genes must both be non-null, since isEmpty is called on each. An empty
	 * ignored set leaves the footer as it was.
	 */
	public void setResults(final List<GoResult> results, final Set<GeneAnno> ignoredQueryGenes) {
		if (!ignoredQueryGenes.isEmpty()) {
			// The field must be set before setFooterText runs, because the footer text is built
			// from it.
			this.ignoredQueryGenes = ignoredQueryGenes;
			setFooterText();
			
			StringBuilder sb = new StringBuilder();
			sb.append("<html><b><i>Ignored Gene(s): </b></i>");
			// The tooltip lists at most 1000 ignored genes, wrapped every 150 characters with HTML
			// line breaks.
			sb.append(GoResult.getSample(ignoredQueryGenes, 1000));
			footerLabel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(sb.toString(), 150, "<br>"));
		}
		
		// With no results, the table's scroll pane is swapped for a centred grey message. The
		// table still receives the empty list below.
		if (results.isEmpty()) {
			JLabel lbl = new JLabel("No Significant Enrichment");
			lbl.setForeground(Color.LIGHT_GRAY);
			lbl.setFont(lbl.getFont().deriveFont(Font.BOLD|Font.ITALIC, 24.0f));
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			lbl.setVerticalAlignment(SwingConstants.CENTER);
			mainPanel.remove(tableScroll);
			mainPanel.add(lbl, BorderLayout.CENTER);
			// Needed so the container lays itself out again after the swap.
			revalidate();
		}
		
		// Allow saving if there are result
		saveButton.setEnabled(!results.isEmpty());
		// Replaces the table model with one built from these results.
		table.updateModel(results);
	}
	
	private void initListeners() {
		saveButton.addActionListener(new ActionListener() {	
			@Override
			public void actionPerformed(ActionEvent e) {
				saveRequest();
			}
		});
	}
	
	/**
	 * The header strip goes at the top of the tab and mainPanel fills the rest. The scroll pane is
	 * returned so the constructor can keep it in a final field.
	 */
	private JScrollPane initLayout() {
		JScrollPane tableScroll = new JScrollPane(table);
		
		mainPanel.add(tableScroll, BorderLayout.CENTER);
		
		JPanel top = new JPanel(new BorderLayout());
		top.setBackground(overviewLabel.getBackground());
		top.setBorder(new BevelBorder(BevelBorder.RAISED));
		top.add(overviewLabel, BorderLayout.CENTER);
		top.add(saveButton, BorderLayout.EAST);
		add(top, BorderLayout.NORTH);
		
		add(mainPanel, BorderLayout.CENTER);
		
		return tableScroll;
	}
	
	/**
	 * Sets number of terms and genes to display to the user
	 * @param numGoTerms -- number of GO terms studied
	 * @param numGenesConsidered -- number of genes considered
	 */
	protected void setNumbers(final Integer numGoTerms, final Integer numGenesConsidered) {
		this.numGoTerms = numGoTerms;
		this.numGenes = numGenesConsidered;
		setHeaderText();
	}
	
	/**
	 * User wants to save results to a file
	 */
	private void saveRequest() {
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		// A "txt" suffix is added when the chosen name has none.
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
		
		// Writing goes ahead only if the user picked a file and either it does not exist or
		// overwriting was confirmed.
		if (destination != null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
			// Get results and write
			List<GoResult> results = table.getCurrentResults();
			// Returns before the writer is opened, so no file is created when there are no
			// results.
			if (results.isEmpty()) return;

			BufferedWriter out = null;
			
			try {
				out = new BufferedWriter(new FileWriter(destination));

				// Header includes query set, # query genes, # total GO terms tested
				List<GeneAnno> queryGenes = new ArrayList<GeneAnno>(results.get(0).getQueryGenes());
				Collections.sort(queryGenes);
				out.write("! Query genes = ");
				// 100000 caps how many genes are written, here and in the rows below.
				out.write(GoResult.getSample(queryGenes, 100000));
				out.newLine();
				out.write("! # Query genes = ");
				out.write(""+queryGenes.size());
				out.newLine();
				out.write("! # GO Terms tested = ");
				// Concatenation writes "null" if setNumbers was never called.
				out.write(""+numGoTerms);
				out.newLine();
				out.write("! Evidence Codes = ");
				out.write(FileAndStringUtilities.getSample(config.getIncludedEvidenceCodes(), 100000, false));
				out.newLine();
				out.write("! GO Aspects = ");
				out.write(FileAndStringUtilities.getSample(config.getIncludedAspects(), 100000, false));
				out.newLine();
				out.write("! Relationships = ");
				out.write(FileAndStringUtilities.getSample(config.getIncludedRelationships(), 100000, false));
				out.newLine();
				GoSubset subset = config.getOptionalSlim();
				// The subset line is written only when a GO slim is configured.
				if (subset != null) {
					out.write("! Subset = " + subset.getName());
					out.newLine();
				}
				out.write("! Min# Genes = " + config.getMinNumberGenes());
				out.newLine();
				out.write("! Max# Genes = " + config.getMaxNumberGenes());
				out.newLine();
				
				// Main file starts here
				List<GeneAnno> genes;
				String go, tab;
				
				// Mann-Whitney rows have nine columns ending with all genes of the term.
				// Hypergeometric rows have ten, ending with query-only, shared and term-only gene
				// lists.
				if (isMannWhitney) {
					out.write("GO Term [ID]\tGO Term [Name]\tGO Term [Description]\tGO Term [Aspect]\t# Genes in GO\t"
							+ "'Optimistic' P-Value (-log10)\tConservative P-Value (-log10)\tConservative P-Value: Corrected (-log10)\tGenes in GO");
					out.newLine();
					
					tab = "\t";
					// Pads the numeric GO id to seven digits, so id 1234 becomes "GO:0001234".
					DecimalFormat format = new DecimalFormat("0000000");

					for (GoResult gor : results) {
						go = "GO:" + format.format(gor.getGoAnno().getId());
						out.write(go);
						out.write(tab);

						out.write(gor.getGoAnno().getName());
						out.write(tab);
						out.write(gor.getGoAnno().getDescription());
						out.write(tab);
						out.write(gor.getGoAnno().getAspect().getTxt());
						out.write(tab);
						out.write(""+gor.getGoGenes().size());
						out.write(tab);
						// The cast requires every result to be a GOMannWhitneyResult whenever this
						// tab is in Mann-Whitney mode. Math.max clamps negative -log10 values to
						// zero, so -0.2 is written as 0.0.
						out.write(""+Math.max(0.0, ((GOMannWhitneyResult)gor).getOptimisticValueBeforeCorrection(true)));
						out.write(tab);
						out.write(""+Math.max(0.0, gor.getNegativeLog10pValueBeforeCorrection()));
						out.write(tab);
						out.write(""+Math.max(0.0, gor.getNegativeLog10pValueAfterCorrection()));
						out.write(tab);
						
						// Each gene set is copied into a list and sorted so the gene order in the
						// file does not depend on set iteration order.
						genes = new ArrayList<GeneAnno>(gor.getGoGenes());
						Collections.sort(genes);
						out.write(GoResult.getSample(genes, 100000));
						
						out.newLine();
					}
				} else {
					out.write("GO Term [ID]\tGO Term [Name]\tGO Term [Description]\tGO Term [Aspect]\t# Matching\tP-Value (-log10)\tP-Value (-log10): Corrected\tGenes [Query only]\tGenes [Shared]\tGenes [GO Term only]");
					out.newLine();
					
					tab = "\t";
					DecimalFormat format = new DecimalFormat("0000000");

					for (GoResult gor : results) {
						go = "GO:" + format.format(gor.getGoAnno().getId());
						out.write(go);
						out.write(tab);

						out.write(gor.getGoAnno().getName());
						out.write(tab);
						out.write(gor.getGoAnno().getDescription());
						out.write(tab);
						out.write(gor.getGoAnno().getAspect().getTxt());
						out.write(tab);
						// Written as shared over term size, e.g. 3 shared genes of a 40-gene term
						// gives "3 of 40".
						out.write(gor.getSharedGenes().size() + " of " + gor.getGoGenes().size());
						out.write(tab);
						out.write(""+Math.max(0.0, gor.getNegativeLog10pValueBeforeCorrection()));
						out.write(tab);
						out.write(""+Math.max(0.0, gor.getNegativeLog10pValueAfterCorrection()));
						out.write(tab);
						
						// The three gene columns match the three Venn regions: query only, shared,
						// and GO term only.
						genes = new ArrayList<GeneAnno>(gor.getQueryOnlyGenes());
						Collections.sort(genes);
						out.write(GoResult.getSample(genes, 100000));
						out.write(tab);
						genes = new ArrayList<GeneAnno>(gor.getSharedGenes());
						Collections.sort(genes);
						out.write(GoResult.getSample(genes, 100000));
						out.write(tab);
						genes = new ArrayList<GeneAnno>(gor.getGoOnlyGenes());
						Collections.sort(genes);
						out.write(GoResult.getSample(genes, 100000));
						
						out.newLine();
					}
				}

				JOptionPane.showMessageDialog(this, "File saved", "", JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, "Error: " + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
			} finally {
				// Closing flushes the buffered writer; it runs on both the success and the failure
				// path.
				try {
					if (out != null) out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sets the genomic location details so that they can be included
	 * in the main footer of the tab
	 */
	protected void setOptionalScannedLocationSet(LocationSet optionalScannedLocationSet) {
		// The footer is rebuilt at once to show the new location set.
		this.optionalScannedLocationSet = optionalScannedLocationSet;
		setFooterText();
	}
	
	/**
	 * Sets the sequence motif details so that they can be included
	 * in the main footer of the tab
	 */
	protected void setOptionalSequenceMotif(ScorableSeq optionalSequenceMotif, Double cutoff) {
		this.optionalMotif = optionalSequenceMotif;
		this.optionalCutoff = cutoff;
		// The footer is rebuilt at once; a null cutoff shows the motif name without a score
		// cutoff.
		setFooterText();
	}
	
	/**
	 * Sets the footer text based on various options that may be set
	 */
	private void setFooterText() {
		// The footer is removed first so it disappears when none of the branches below applies;
		// otherwise one branch adds it back.
		mainPanel.remove(footerLabel);
		String queryText = "";
		if (ignoredQueryGenes != null) {
			// A single ignored gene is named directly; the loop just takes the set's only element.
			if (ignoredQueryGenes.size() == 1) {
				String name = "";
				for (GeneAnno gene : ignoredQueryGenes) name = gene.getName();
				queryText = "<b>One query gene was ignored: </b>" + name;
			} else {
				// Two or more genes are shown as a count, e.g. 1234 becomes "1,234 query genes
				// were ignored".
				queryText = "<b>" +NumberFormat.getInstance().format(ignoredQueryGenes.size()) + 
						" query genes were ignored (see tooltip)</b>"; 
			}
		} 
		 
		// A location set takes precedence over a motif. The ignored-gene text is appended after "
		// --- " when present, or shown on its own if neither is set.
		if (this.optionalScannedLocationSet != null) {
			// Location
			String txt = "<html><b><i>Location Set: " + optionalScannedLocationSet.getName() + "</i></b>";
			if (ignoredQueryGenes != null) txt = txt + " --- " +queryText;
			footerLabel.setText(txt);
			mainPanel.add(footerLabel, BorderLayout.NORTH);
		} else if (optionalMotif != null) {
			// Sequence
			String txt = "<html><b><i>Motif: " + optionalMotif.getName();
				// The cutoff is rounded to three decimals before formatting, so 2.71828 shows as
				// 2.718.
				if (optionalCutoff != null) txt = txt + " (Score cutoff: " + NumberFormat.getInstance().format(
						MathUtils.round(optionalCutoff, 3)) +")";
			txt = txt + "</i></b>";
			if (ignoredQueryGenes != null) txt = txt + " --- " +queryText;
			footerLabel.setText(txt);
			mainPanel.add(footerLabel, BorderLayout.NORTH);
		} else if (ignoredQueryGenes != null) {
			footerLabel.setText("<html>" + queryText);
			mainPanel.add(footerLabel, BorderLayout.NORTH);
		}
		// Re-lays out mainPanel after the footer was removed or added.
		revalidate();
	}
}
