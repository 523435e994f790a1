/*
 * Builds the GO enrichment settings panel out of Swing controls and turns their state into a
 * GoConfig. The constructor creates every control and loads the sorted subset list from the
 * database fetcher. It then wires the listener, applies the default settings and lays everything
 * out, in that order. Aspect and evidence code check boxes live in insertion-ordered maps keyed by
 * their enum values: the layout reads those maps to place the boxes, and getConfigOrNullIfInvalid
 * reads them back. Validation gates config building, so any listed problem makes it return null.
 */
package gui.menus.components.commonelements;

import io.database.DatabaseFetcher;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import utilities.gui.GuiUtilityMethods;
import utilities.ontology.EvidenceCode;
import utilities.ontology.GoAspect;
import utilities.ontology.GoConfig;
import utilities.ontology.GoSubset;

/**
 * Settings panel for GO term enrichment: p-value cutoff, allowed GO term sizes, aspects,
 * evidence codes, relationships followed to child terms, and an optional subset (slim).
 */
public class GoConfigPanel extends JPanel {

	private final JToolTippedSpinner pValueSpinner;
	private final JCheckBox applyCutoffAfterCorrectingCheckBox;
	private final JToolTippedSpinner minGenesSpinner;
	private final JToolTippedSpinner maxGenesSpinner;
	private final JCheckBox ignoreGenesWithNoAnnotationCheckBox;
	/**
	 * LinkedHashMap keeps insertion order, so the aspect grid shows Process, Function and
	 * Component left to right in that order, and the evidence boxes keep their group order.
	 */
	private final Map<GoAspect, JCheckBox> aspect2checkBox;
	private final Map<EvidenceCode, JCheckBox> evidenceCode2checkBox;
	private final JCheckBox isACheckBox, partOfCheckBox, regulatesCheckBox;
	private final JCheckBox useSlimCheckBox;
	private final GenericComboBox<GoSubset> slimCombo;

	public GoConfigPanel() {
		// The value starts at 0.05 within 0.0 to 1.0 and steps by 0.01. Its values are Double
		// because the model was built from doubles, which is what the cast in
		// getConfigOrNullIfInvalid relies on.
		pValueSpinner = new JToolTippedSpinner(new SpinnerNumberModel(0.05, 0.0, 1.0, 0.01));
		// The pattern keeps up to ten decimals, so a cutoff such as 0.0000001 is shown as typed
		// instead of being rounded to 0.0.
		pValueSpinner.setEditor(new JSpinner.NumberEditor(pValueSpinner, "0.0#########"));
		applyCutoffAfterCorrectingCheckBox = new JCheckBox("Apply cutoff to corrected p-values (Bonferroni)");
		// The min and max spinners share the range 1 to 1000000 but do not limit each other. A min
		// above the max is caught only by getErrorMessageIfCurrentSettingsInvalid.
		minGenesSpinner = new JToolTippedSpinner(new SpinnerNumberModel(5, 1, 1000000, 1));
		maxGenesSpinner = new JToolTippedSpinner(new SpinnerNumberModel(500, 1, 1000000, 1));
		ignoreGenesWithNoAnnotationCheckBox = new JCheckBox("Ignore genes without a valid annotation");

		aspect2checkBox = new LinkedHashMap<GoAspect, JCheckBox>();
		for (GoAspect aspect : new GoAspect[] { GoAspect.Process, GoAspect.Function, GoAspect.Component }) {
			aspect2checkBox.put(aspect, new JCheckBox(aspect.toString()));
		}

		evidenceCode2checkBox = new LinkedHashMap<EvidenceCode, JCheckBox>();
		// Every code in the three groups gets one box keyed by its code. getEvidenceRow later
		// looks the boxes up through the same three lists, so each box built here lands in a row.
		List<EvidenceCode> codes = new ArrayList<EvidenceCode>();
		codes.addAll(EvidenceCode.getAllExperimental());
		codes.addAll(EvidenceCode.getAllComputational());
		codes.addAll(EvidenceCode.getAllOther());
		for (EvidenceCode ec : codes) {
			JCheckBox cb = new JCheckBox(ec.getAcronym());
			cb.setToolTipText(ec.getToolTip());
			evidenceCode2checkBox.put(ec, cb);
		}

		isACheckBox = new JCheckBox("is_a");
		partOfCheckBox = new JCheckBox("part_of");
		regulatesCheckBox = new JCheckBox("regulates");

		// Sorting a new list leaves the fetcher's collection untouched; the combo then lists the
		// subsets in their natural order.
		List<GoSubset> subsets = new ArrayList<GoSubset>(DatabaseFetcher.getInstance().goTable_GET_SUBSETS());
		Collections.sort(subsets);
		useSlimCheckBox = new JCheckBox("Restrict to GO subset:");
		slimCombo = new GenericComboBox<GoSubset>(subsets);

		initListeners();
		initSettings();
		initLayout();
	}

	private void initListeners() {
		useSlimCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The combo is usable only while the box is ticked and at least one subset exists.
				slimCombo.getJComboBox().setEnabled(useSlimCheckBox.isSelected() && !slimCombo.isEmpty());
			}
		});
	}

	private void initSettings() {
		applyCutoffAfterCorrectingCheckBox.setSelected(true);
		ignoreGenesWithNoAnnotationCheckBox.setSelected(true);
		for (JCheckBox cb : aspect2checkBox.values()) {
			cb.setSelected(true);
		}
		for (JCheckBox cb : evidenceCode2checkBox.values()) {
			cb.setSelected(true);
		}
		isACheckBox.setSelected(true);
		partOfCheckBox.setSelected(true);
		regulatesCheckBox.setSelected(false);
		useSlimCheckBox.setSelected(false);
		// With no subsets the slim box cannot be ticked at all, so an empty combo is never
		// offered.
		useSlimCheckBox.setEnabled(!slimCombo.isEmpty());
		slimCombo.setFirstObjectAsSelected();
		// setSelected does not fire action listeners, so the listener added in initListeners never
		// runs here. The combo is disabled directly to match the unticked slim box.
		slimCombo.getJComboBox().setEnabled(false);
	}

	private void initLayout() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		// One shared size keeps the three spinners the same width, so their labels line up.
		Dimension d = new Dimension(80, 22);
		pValueSpinner.setPreferredSize(d);
		minGenesSpinner.setPreferredSize(d);
		maxGenesSpinner.setPreferredSize(d);

		JPanel statsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Significance");
		statsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, pValueSpinner, " p-value cutoff"));
		statsPanel.add(Box.createVerticalStrut(3));
		statsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(applyCutoffAfterCorrectingCheckBox));
		applyCutoffAfterCorrectingCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If checked, the cutoff is applied to "
				+ "p-values multiplied by the number of GO terms tested.  Otherwise it is applied to the uncorrected p-values.", 100, "<br>"));
		add(statsPanel);

		JPanel sizePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("GO terms and genes considered");
		sizePanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, minGenesSpinner, " Min# genes per GO term"));
		sizePanel.add(Box.createVerticalStrut(3));
		sizePanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxGenesSpinner, " Max# genes per GO term"));
		sizePanel.add(Box.createVerticalStrut(3));
		sizePanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(ignoreGenesWithNoAnnotationCheckBox));
		ignoreGenesWithNoAnnotationCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If checked, genes without any GO "
				+ "annotation are left out of the genes tested (query and background).  Any annotation counts, whatever its evidence code or "
				+ "aspect, so a gene annotated only with unticked evidence codes stays in.", 100, "<br>"));
		add(sizePanel);

		JPanel aspectPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("GO aspects");
		// One row with a column per aspect, so three columns for the three aspects.
		JPanel aspectGrid = new JPanel(new GridLayout(1, aspect2checkBox.size()));
		for (JCheckBox cb : aspect2checkBox.values()) {
			aspectGrid.add(cb);
		}
		aspectPanel.add(aspectGrid);
		add(aspectPanel);

		JPanel evidencePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Evidence codes");
		evidencePanel.add(getEvidenceRow("Experimental:", EvidenceCode.getAllExperimental()));
		evidencePanel.add(getEvidenceRow("Computational:", EvidenceCode.getAllComputational()));
		evidencePanel.add(getEvidenceRow("Other:", EvidenceCode.getAllOther()));
		add(evidencePanel);

		JPanel relationPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Relationships followed to child GO terms");
		JPanel relationGrid = new JPanel(new GridLayout(1, 3));
		relationGrid.add(isACheckBox);
		relationGrid.add(partOfCheckBox);
		relationGrid.add(regulatesCheckBox);
		relationPanel.add(relationGrid);
		relationPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The genes of a GO term include those of its child terms "
				+ "along the checked relationships.", 100, "<br>"));
		add(relationPanel);

		JPanel slimPanel = GuiUtilityMethods.getInternalComboPanel(useSlimCheckBox, slimCombo.getJComboBox(), "Optional GO subset (slim)");
		add(slimPanel);

		add(Box.createVerticalGlue());
	}

	private JPanel getEvidenceRow(String header, List<EvidenceCode> codes) {
		// One column for the header plus one per code; a group of five codes gives six columns.
		JPanel row = new JPanel(new GridLayout(1, codes.size() + 1));
		row.add(GuiUtilityMethods.getHeaderLabel(header));
		for (EvidenceCode ec : codes) {
			row.add(evidenceCode2checkBox.get(ec));
		}
		return row;
	}

	/**
	 * Returns the problems of the current settings as HTML list items, or null if they are valid.
	 */
	public String getErrorMessageIfCurrentSettingsInvalid() {
		// Each problem appends one unclosed li item. With no aspect ticked and a min of 10 against
		// a max of 5, the result holds two items; with no problems the builder stays empty and
		// null is returned.
		StringBuilder sb = new StringBuilder();
		boolean anyAspect = false;
		for (JCheckBox cb : aspect2checkBox.values()) {
			anyAspect |= cb.isSelected();
		}
		if (!anyAspect) {
			sb.append("<li>No GO aspect selected");
		}
		boolean anyCode = false;
		for (JCheckBox cb : evidenceCode2checkBox.values()) {
			anyCode |= cb.isSelected();
		}
		if (!anyCode) {
			sb.append("<li>No evidence code selected");
		}
		// Only a strictly greater min is rejected, so min 5 with max 5 passes.
		if ((Integer) minGenesSpinner.getValue() > (Integer) maxGenesSpinner.getValue()) {
			sb.append("<li>Min# genes per GO term exceeds the max#");
		}
		// Ticking the slim box without a selected subset is an error, but an unticked box ignores
		// whatever the combo holds.
		if (useSlimCheckBox.isSelected() && slimCombo.getCurrentSelectedObject() == null) {
			sb.append("<li>No GO subset selected");
		}
		if (sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * Returns a new GoConfig for the current settings, or null if they are invalid.
	 */
	public GoConfig getConfigOrNullIfInvalid() {
		// Validation runs again here, so a null config always means at least one listed problem.
		if (getErrorMessageIfCurrentSettingsInvalid() != null) {
			return null;
		}
		// GoConfig fills in the codes and aspects left out, so it gets maps of its own.
		Map<EvidenceCode, Boolean> evidenceCode2include = new HashMap<EvidenceCode, Boolean>();
		for (EvidenceCode ec : evidenceCode2checkBox.keySet()) {
			evidenceCode2include.put(ec, evidenceCode2checkBox.get(ec).isSelected());
		}
		Map<GoAspect, Boolean> aspect2include = new HashMap<GoAspect, Boolean>();
		for (GoAspect aspect : aspect2checkBox.keySet()) {
			aspect2include.put(aspect, aspect2checkBox.get(aspect).isSelected());
		}
		// The subset is dropped whenever the slim box is unticked, even though the combo keeps its
		// selection.
		GoSubset slim = useSlimCheckBox.isSelected() ? slimCombo.getCurrentSelectedObject() : null;
		// The casts depend on the spinner models: the p-value model yields Double and the gene
		// count models yield Integer.
		return new GoConfig((Double) pValueSpinner.getValue(), applyCutoffAfterCorrectingCheckBox.isSelected(),
				(Integer) minGenesSpinner.getValue(), (Integer) maxGenesSpinner.getValue(),
				evidenceCode2include, aspect2include,
				isACheckBox.isSelected(), partOfCheckBox.isSelected(), regulatesCheckBox.isSelected(),
				ignoreGenesWithNoAnnotationCheckBox.isSelected(), slim);
	}
}
