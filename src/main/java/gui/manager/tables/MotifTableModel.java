package gui.manager.tables;

import annotations.ProjectAnno;
import annotations.enums.Species;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.UpdateListener;
import gui.menus.components.motif.AbstractMotifLogoLabel;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only model over a fixed array of motifs, one row per motif in array order. The motifs and
 * motifLabels arrays run in parallel; removing motifs means building a new model.
 */
public class MotifTableModel extends AbstractTableModel {

	/**
	 * Column 6 holds the logo, which MotifTable reverses on click; column 7 holds the date.
	 */
	private String[] columnNames = {"Name", "Description", "Project", "Species", "Type", "Length", "Logo", "Date"};
	private final ScorableSeq[] motifs;
	private final AbstractMotifLogoLabel[] motifLabels;
	private final int rowHeight;

	/**
	 * @param motifs
	 *            Motifs to show, one per row
	 * @param rowHeight
	 *            Row height of the table; the logos are sized to fit it
	 */
	public MotifTableModel(ScorableSeq[] motifs, int rowHeight) {
		this.motifs = motifs;
		this.rowHeight = rowHeight;
		motifLabels = new AbstractMotifLogoLabel[motifs.length];
		for (int i = 0; i < motifs.length; i++) {
			motifLabels[i] = getLabel(motifs[i], false);
		}
	}

	/**
	 * Builds a logo sized for the table row. Any logo update refreshes the whole table.
	 */
	private AbstractMotifLogoLabel getLabel(ScorableSeq motif, boolean startAsReverse) {
		AbstractMotifLogoLabel label = MotifUtilities.getLogoLabel(motif,
				AbstractMotifLogoLabel.getTableHeight(rowHeight),
				AbstractMotifLogoLabel.getTablePosWidth(motif), false, startAsReverse);
		label.addListener(new UpdateListener() {

			@Override
			public void updated(Object o) {
				fireTableDataChanged();
			}
		});
		return label;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return motifs.length;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Class getColumnClass(int c) {
		// Fixed per column, so the renderers and the logo comparator registered by class apply
		// even while the table is empty.
		switch (c) {
		case 2:
			return ProjectAnno.class;
		case 3:
			return Species.class;
		case 5:
			return Integer.class;
		case 6:
			return AbstractMotifLogoLabel.class;
		case 7:
			return Date.class;
		default:
			return String.class;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		ScorableSeq motif = motifs[row];
		MotifAnnotation anno = motif.getOptionalAnnotation();
		switch (col) {
		case 0:
			return motif.getName();
		case 1:
			return anno != null ? anno.getDescription() : "";
		case 2:
			// Motifs with no annotation, or a global one, are shown under the global project.
			if (anno != null && !anno.isGlobal()) {
				return anno.getProjectAnno();
			}
			return ProjectAnno.getGlobal(null);
		case 3:
			return anno != null ? anno.getSourceSpecies() : null;
		case 4:
			return motif.getMotifType().getShortText();
		case 5:
			return motif.getLength();
		case 6:
			// Logos are loaded lazily, the first time the cell is read.
			if (!motifLabels[row].isLoaded()) {
				motifLabels[row].loadMotif();
			}
			return motifLabels[row];
		case 7:
			return motif.getCreatedDate();
		default:
			return null;
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * @param row
	 *            Model row
	 */
	public ScorableSeq getMotif(int row) {
		return motifs[row];
	}

	/**
	 * Returns a copy, so callers may sort it without changing the rows.
	 */
	public ScorableSeq[] getMotifs() {
		ScorableSeq[] copy = new ScorableSeq[motifs.length];
		System.arraycopy(motifs, 0, copy, 0, motifs.length);
		return copy;
	}

	/**
	 * Flips the logo of the given model row between forward and reverse complement.
	 */
	public void reverseMotif(int row) {
		motifLabels[row].reverseMotif();
		fireTableRowsUpdated(row, row);
	}

	/**
	 * Refreshes the row of a motif whose annotation was edited. The row is found by the
	 * annotation's id, because a reversed motif is a new object; when reversed is set, that new
	 * motif takes the row's place and gets a new logo.
	 * 
	 * @param motif
	 *            Updated motif, or the reversed copy that replaces it
	 * @param reversed
	 *            Whether the motif's frequencies were reversed
	 */
	public void motifAnnoUpdate(ScorableSeq motif, boolean reversed) {
		for (int i = 0; i < motifs.length; i++) {
			if (motifs[i] == motif || (motifs[i].getOptionalAnnotation() != null
					&& motif.getOptionalAnnotation() != null
					&& motifs[i].getOptionalAnnotation().getUNIQUE_ID() == motif.getOptionalAnnotation().getUNIQUE_ID())) {
				if (reversed) {
					motifs[i] = motif;
					motifLabels[i] = getLabel(motif, false);
				}
				fireTableRowsUpdated(i, i);
				return;
			}
		}
	}
}
