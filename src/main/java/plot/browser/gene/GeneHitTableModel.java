package plot.browser.gene;

import annotations.location.gene.GeneAnno;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only model listing the genes a search matched, one row per gene. Every cell is a String,
 * because GeneBrowser reads each cell as text to build its tooltip and bold matching names.
 */
public class GeneHitTableModel extends AbstractTableModel {

	/**
	 * The first three columns are the names a search matches against.
	 */
	private String[] columnNames = {"Feature Name", "Gene Name", "Aliases", "Description"};
	private final List<GeneAnno> genes = new ArrayList<GeneAnno>();

	public GeneHitTableModel() {
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return genes.size();
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Class getColumnClass(int c) {
		return String.class;
	}

	@Override
	public Object getValueAt(int row, int col) {
		GeneAnno gene = genes.get(row);
		switch (col) {
		case 0:
			return gene.getFeatureName();
		case 1:
			return gene.getGeneName();
		case 2:
			return gene.getAliasesAsString(", ");
		case 3:
			return gene.getDescription();
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * @param row
	 *            Model row
	 */
	public GeneAnno getGeneAnnoAtRow(int row) {
		return genes.get(row);
	}

	/**
	 * Appends the genes after the current rows.
	 */
	public void addHits(List<GeneAnno> hits) {
		genes.addAll(hits);
		fireTableDataChanged();
	}

	public void clearHits() {
		genes.clear();
		fireTableDataChanged();
	}
}
