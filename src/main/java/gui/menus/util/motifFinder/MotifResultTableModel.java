package gui.menus.util.motifFinder;

import annotations.motifs.MotifUtilities;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.interfaces.UpdateListener;
import gui.menus.components.motif.AbstractMotifLogoLabel;

import io.database.DatabaseUpdater;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.math.util.MathUtils;

/**
 * The core data model backing our Motif search results table view.
 *
 */
public class MotifResultTableModel extends AbstractTableModel {

	//Column Names.
	private String columnNames[] = {
			"Add", "Remove", "Name", "# Seqs", "Info (bits)", "LOGO"
	};
	
	//Database motifs.
	private final List<SequenceMotif> motifs;
	//Motif labels.
	private final List<AbstractMotifLogoLabel> labels;
	//Has this motif been added the database?  relevant column should show this....
	private final List<Boolean> hasBeenAddedToDB;
	
	/**
	 * The motifs in the rows last clicked in the add and remove columns.
	 */
	private SequenceMotif lastAddMotifClicked = null;
	/**
	 * Set as a side effect of isCellEditable and read by the table's button actions.
	 */
	private SequenceMotif lastRemoveMotifClicked = null;
	
	/**
	 * Removal rebuilds the table through changeModel, which replaces this model.
	 */
	private final MotifResultTable table;

	/**
	 * hasBeenAdded needs at least newMotifs.size() entries. Extra entries are ignored.
	 */
	public MotifResultTableModel(MotifResultTable table, List<SequenceMotif> newMotifs, List<Boolean> hasBeenAdded) {
		this.table = table;
		motifs = new ArrayList<SequenceMotif>();
		labels = new ArrayList<AbstractMotifLogoLabel>();
		hasBeenAddedToDB = new ArrayList<Boolean>();

		//Make a copy to store locally, to avoid external mods.
		for (int i = 0; i < newMotifs.size(); i++) {
			// The lists are copied, but the motif objects are shared with the caller.
			addResult(newMotifs.get(i), hasBeenAdded.get(i));
		}
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return motifs.size();
	}

	/**
	 * Return the class type for the requested column, so e.g. the sorting algorithm can figure out how to sort
	 * each column properly.
	 * @param c
	 * @return
	 */
	public Class getColumnClass(int c) {
		// With no rows, every column reports String so row 0 is never read.
		if (motifs.size() == 0) {
			return String.class;
		}
		// This gives Boolean for columns 0 and 1 and a motif class for column 2. The table uses
		// these to choose comparators and renderers.
		return getValueAt(0, c).getClass();
	}

	public boolean isCellEditable(int row, int col) {
		//Note that the data/cell address is constant,
		//no matter where the cell appears onscreen.

		switch (col) {
		
		//Add/Remove always editable...
		case 0: lastAddMotifClicked = motifs.get(row);
				// JTable asks this when a click starts editing, so the clicked row is recorded
				// here before the button's action runs.
				return true;
		case 1: lastRemoveMotifClicked = motifs.get(row);
				return true;
		//Let the user flip motifs by hitting the "LOGO" column cells.
		//Even though the cell itself is not editable.
		case 5: labels.get(row).reverseMotif();
				// Clicking a logo flips it, and false keeps any editor from opening.
				fireTableDataChanged();
				return false;
		default:
			return false;
		}
	}

	public Object getValueAt(int row, int col) {

		SequenceMotif motif = motifs.get(row);

		switch (col) {
		// The add renderer reads this flag to enable its button. The remove column gets the same
		// flag but does not use it.
		case 0: return hasBeenAddedToDB.get(row);
		case 1: return hasBeenAddedToDB.get(row);
		case 2:	return motif;
		// Motifs without an annotation show 0.
		case 3: if (motif.getOptionalAnnotation() != null) {
				return motif.getOptionalAnnotation().getNumSequences();
				}
				return 0;
		// Rounded to two decimals, so 7.4567 shows as 7.46.
		case 4: return MathUtils.round(motif.getBitScore(), 2);
		// Logos load lazily the first time the cell is read.
		case 5: if (!labels.get(row).isLoaded()) {
					labels.get(row).loadMotif();
				}
				return labels.get(row);
		}
		// Only reached for a column index outside 0 to 5.
		return null;
	}

	/**
	 * Edits are dropped, because the button actions do the work instead.
	 */
	public void setValueAt(Object value, int row, int col) {

	}

	/**
	 * Expose column name to users.
	 * @param col
	 * @return
	 */
	public String getColumnName(int col) {
		return columnNames[col];
	}
	
	/**
	 * Returns the last row/MotifResult clicked by the user in the "remove" column,
	 * @return
	 */
	public SequenceMotif getLastRemoveClickedRowMotif() {
		return lastRemoveMotifClicked;
	}
	
	/**
	 * Returns the last row/MotifResult clicked by the user in the "add" column
	 * @return
	 */
	public SequenceMotif getLastAddClickedRowMotif() {
		return lastAddMotifClicked;
	}
	
	/**
	 * Perform update to status in our local repository, and then add this motif to the database.
	 * @param motif
	 * @throws SQLException 
	 */
	public void doMotifAdd(SequenceMotif motif) throws SQLException {
		
		// A motif with no annotation gets an empty-description one before insertion.
		SeqMotifAnno anno = motif.getOptionalAnnotation();
		if (anno == null) {
			anno = new SeqMotifAnno();
			anno.setDescription("");
			motif.setOptionalAnnotation(anno);
		}
		
		for (int i = 0; i < motifs.size(); i++) {
			// Matched by identity, so an equal but distinct motif object is not marked.
			if (motifs.get(i) == motif) {
				hasBeenAddedToDB.set(i, true);
				break;
			}
		}
		
		// Cleared so a stale add click is not reused.
		lastAddMotifClicked = null;

		DatabaseUpdater.getInstance().motif_ADD(motif);
		// Repainting shows the add button disabled for this row.
		fireTableDataChanged();
	}
	
	/*
	 * This occurs when the frequency matrices used to define motifs have 
	 * changed in some fashion, and our LOGOs need to be updated to reflect
	 * that.
	 */
	public void frequencyMatricesChanged() {
		for (AbstractMotifLogoLabel lbl : labels) {
			lbl.reloadMotif();
		}
		fireTableDataChanged();
	}
	
	/**
	 * Replace the current motif with the new one, and handle all 
	 * internal data and GUI display appropriately.
	 * 
	 * @param currentMotif
	 * @param newMotif
	 */
	public void swapMotif(SequenceMotif currentMotif, SequenceMotif newMotif) {
		
		ListIterator<SequenceMotif> iter = motifs.listIterator();
		SequenceMotif m;
		int i = 0;
		while (iter.hasNext()) {
	
			m = iter.next();
			// Identity match, and only the first occurrence is replaced.
			if (m == currentMotif) {
				iter.set(newMotif);
				
				//Handle LOGO associated as well.
				boolean rev = labels.get(i).isReversed();
				labels.set(i, getLabelAndAddListener(newMotif));
				if (rev) { //start reversed if old one was.
					// A new label starts unflipped, so it is flipped to keep the old orientation.
					labels.get(i).reverseMotif();
				}
				
				//Update add/remove variables if needed.
				if (lastAddMotifClicked == m) {
					lastAddMotifClicked = newMotif;
				}
				if (lastRemoveMotifClicked == m) {
					lastRemoveMotifClicked = newMotif;
				}
				
				fireTableDataChanged();
				return;
			}
			
			i++;
		}
	}
	
	/**
	 * Remove the specified motif.
	 * @param motif
	 */
	public void removeMotif(SequenceMotif motif) {
		
		//fetch by identity.
		int index = -1;
		for (int i = 0; i < motifs.size(); i++) {
			if (motifs.get(i) == motif) {
				index = i;
				break;
			}
		}
		
		// A motif not in the table leaves everything unchanged.
		if (index == -1) {
			System.out.println("Coding error...");
			return;
		}
		
		// The three lists are parallel, so all three drop the same index.
		motifs.remove(index);
		labels.remove(index);
		hasBeenAddedToDB.remove(index);
		lastRemoveMotifClicked = null; //and let's update the view accordingly...
		// changeModel builds a new model from these copies and keeps the sort, then this model is
		// discarded.
		table.changeModel(new ArrayList<SequenceMotif>(motifs), 
				new ArrayList<Boolean>(hasBeenAddedToDB));
	}
	
	/**
	 * Remove all motifs from our search table.
	 */
	public void clearAllMotifs() {
		motifs.clear();
		labels.clear();
		hasBeenAddedToDB.clear();
		table.changeModel(new ArrayList<SequenceMotif>(), 
				new ArrayList<Boolean>());
	}

	/**
	 * Add a result to our memory model.
	 * @param motif
	 * @param hasBeenAdded
	 */
	public void addResult(SequenceMotif motif, boolean hasBeenAdded) {
		// Appended together, so index i names the same row in all three lists.
		motifs.add(motif);
		hasBeenAddedToDB.add(hasBeenAdded);
		labels.add(getLabelAndAddListener(motif));
		fireTableDataChanged();
	}
	
	/*
	 * Get an AbstractMotifLogoLabel for the given motif, register a listener that
	 * refreshes the table whenever the label updates, and return it.
	 */
	private AbstractMotifLogoLabel getLabelAndAddListener(SequenceMotif motif) {
		
		int width = motif.getLength();
		// Up to 450 pixels are shared among the bases, with 5 to 25 pixels each. Length 10 gives
		// 45, clamped to 25. Length 30 gives 15. Length 100 gives 4.5, raised to 5.
		int perBaseLogoWidth = (int) Math.max(5,Math.min(25, 450.0 / width));
		AbstractMotifLogoLabel ml = MotifUtilities.getLogoLabel(motif, 
				65, perBaseLogoWidth, false, false);
		ml.addListener(new UpdateListener() {
			
			@Override
			public void updated(Object o) {
				// Any label update repaints the whole table.
				MotifResultTableModel.this.fireTableDataChanged();
				
			}
		});
		
		return ml;
	}
}
