/*
 * A panel of eight checkboxes, all checked at start and laid out in a 2×4 grid. It reports the
 * checked GFF feature types as uppercase strings for the GFF gene import.
 */
package gui.menus.imports.gff;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

public class GffGeneTypePanel extends JPanel {
	private final JCheckBox mRNA = new JCheckBox("mRNA");
	private final JCheckBox miRNA = new JCheckBox("miRNA");
	private final JCheckBox snRNA = new JCheckBox("snRNA");
	private final JCheckBox snoRNA = new JCheckBox("snoRNA");
	private final JCheckBox rRNA;
	private final JCheckBox tRNA = new JCheckBox("tRNA");
	private final JCheckBox pseudo;
	private final JCheckBox ncRNA;
	
	/**
	 * These three final fields must be assigned before initSettings runs, because it calls
	 * setSelected on them.
	 */
	public GffGeneTypePanel() {
		rRNA = new JCheckBox("rRNA");
		ncRNA = new JCheckBox("ncRNA");
		pseudo = new JCheckBox("Pseudogene");
		
		initSettings();
		initLayout();
	}
	
	private void initSettings() {
		mRNA.setSelected(true);
		miRNA.setSelected(true);
		snRNA.setSelected(true);
		snoRNA.setSelected(true);
		tRNA.setSelected(true);
		rRNA.setSelected(true);
		ncRNA.setSelected(true);
		pseudo.setSelected(true);
	}
	
	private void initLayout() {
		// Two rows of four hold exactly the eight boxes, filled row by row in the order they are
		// added.
		this.setLayout(new GridLayout(2,4));
		this.add(mRNA);
		this.add(miRNA);
		this.add(snRNA);
		this.add(snoRNA);
		this.add(tRNA);
		this.add(rRNA);
		this.add(ncRNA);
		this.add(pseudo);
		
		this.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select 'Types' to Include", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
	}
	
	/**
	 * Builds a new list in a fixed order. For example, if only mRNA and tRNA are checked, it
	 * returns ["MRNA", "TRNA"]. If nothing is checked, the list is empty, which
	 * ImportGffGeneSetMenu rejects.
	 */
	public List<String> getSelectedTypes() {
		final List<String> types = new ArrayList<String>();
		if (mRNA.isSelected()) types.add("MRNA");
		if (miRNA.isSelected()) types.add("MIRNA");
		if (snRNA.isSelected()) types.add("SNRNA");
		if (snoRNA.isSelected()) types.add("SNORNA");
		if (tRNA.isSelected()) types.add("TRNA");
		if (rRNA.isSelected()) types.add("RRNA");
		if (ncRNA.isSelected()) types.add("NCRNA");
		if (pseudo.isSelected()) types.add("PSEUDOGENE");
		
		return types;
	}
	
}
