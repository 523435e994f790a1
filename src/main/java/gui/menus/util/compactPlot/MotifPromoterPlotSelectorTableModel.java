/*
 * Keeps parallel arrays indexed by motif position: the motifs, their draw settings, their lazily
 * loaded logo labels and their selection flags. getValueAt and setValueAt turn a visible row into
 * an array index through rowRemap, which updateRowRemap rebuilds from hiddenRows. isCellEditable
 * also handles clicks: a click on the logo column reverses the motif, and a click on the settings
 * column opens a modal MotifPromoterPlotChooser. The two getters at the end gather the selected
 * motifs, one as a plain list and one paired with their settings.
 */
package gui.menus.util.compactPlot;

import annotations.enums.ShapeType;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.UpdateListener;
import gui.main.GUIController;
import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.newplot.choosers.ThreeColorScheme;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class MotifPromoterPlotSelectorTableModel extends AbstractTableModel{


	/**
	 * hiddenRows holds array indices to leave out, and rowRemap maps each visible row number to
	 * its array index.
	 */
	private final List<Integer> hiddenRows = new ArrayList<Integer>();
	private final Map<Integer,Integer> rowRemap = new HashMap<Integer, Integer>();

	private String[] columnNames = {"","", "Name", "Description", "Project", "LOGO"};

	private final ScorableSeq[] motifs;
	private final PromoterDrawSettings[] settings;
	private final AbstractMotifLogoLabel[] labels;
	private final boolean[] isSelected;

	/**Table model is for displaying a list of motifs + additional settings for drawing them in an image*/
	protected MotifPromoterPlotSelectorTableModel (ScorableSeq[] motifs){
		this.motifs = motifs;	

		isSelected = new boolean[motifs.length];
		for (int i=0; i<motifs.length; i++) isSelected[i] = false;

		labels = new AbstractMotifLogoLabel [motifs.length];
		for (int i=0; i<motifs.length; i++){
			// Every label fires a full table refresh when it updates, so a reloaded or reversed
			// logo is repainted.
			labels[i] = MotifUtilities.getLogoLabel(motifs[i], 25, 10, false, false);
			labels[i].addListener(new UpdateListener(){
				@Override
				public void updated(Object o) {
					fireTableDataChanged();
				}});
		}

		settings = new PromoterDrawSettings[motifs.length];
		for (int i=0; i<motifs.length; i++){
			// Default settings use a half-size of 6 (the chooser spinner shows 12), and a cutoff
			// of 2.5 that equals the gradient's min value.
			settings[i] = new PromoterDrawSettings(ShapeType.DiagonalCross, 6, 2.5, new double[]{2.5, 5, 7.5}, ThreeColorScheme.yor.getColors());
		}

		// Must run before any getValueAt call, because adjustRow reads this map; with nothing
		// hidden it maps each row to itself.
		updateRowRemap();

	}
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	@Override
	public int getRowCount() {
		return motifs.length - hiddenRows.size();
	}
	/**
	 * Empty tables report String. Column 5 returns the abstract label type so it matches the
	 * renderer and comparator registered for that class.
	 */
	public Class getColumnClass(int c) {
		if (motifs.length==0) return String.class;
		if (c==5) return AbstractMotifLogoLabel.class;
		return getValueAt(0, c).getClass();
	}
	/**
	 * Works as a click hook. Logo and settings clicks do their work here and return false, so only
	 * the checkbox column gets a cell editor.
	 */
	public boolean isCellEditable(int row, int col) {
		if (col==5){
			labels[row].reverseMotif();
			fireTableDataChanged();
			return false;
		}
		if (col==1){
			MotifPromoterPlotChooser menu = new MotifPromoterPlotChooser(settings[row]);
			GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Configure motif settings");
			// Applying new settings also selects that motif.
			if (menu.wasSubmitted()){
				isSelected[row] = true;
				settings[row] = menu.getNewSettings();
				fireTableRowsUpdated(row, row);
			}
			return false;
		}
		return col==0;
	}
	public Object getValueAt(int row, int col) {
		row = adjustRow(row);
		MotifAnnotation anno = motifs[row].getOptionalAnnotation();
		switch (col){
		case 0: return (Boolean)isSelected[row];
		case 1: return settings[row];
		case 2: return motifs[row];
		// Gives an empty description when the motif has no annotation.
		case 3: return anno != null ? anno.getDescription() : "";
		case 4: if (anno != null && anno.getProjectAnno() != null) return anno.getProjectAnno();
			else return MotifIndex.globalNonProject;
		// The logo is loaded on first request, not in the constructor.
		case 5: if (!labels[row].isLoaded()) labels[row].loadMotif();
			return labels[row];
		}
		return null;
	}
	public void setValueAt(Object value, int row, int col) {
		row = adjustRow(row);
		if (col == 0) isSelected[row] = (Boolean) value;
		fireTableCellUpdated (row, col);
	}
	
	public void selectMotif(ScorableSeq motif){
		for (int i=0; i<motifs.length; i++){
			// Matches by reference, not equals, and stops at the first match.
			if (motifs[i] == motif){
				isSelected[i] = true;
				fireTableRowsUpdated(i, i);
				return;
			}
		}
	}

	public ScorableSeq[] getMotifs(){
		return motifs;
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	/**
	 * Example: with 4 motifs and index 1 hidden there are 3 rows. Row 0 maps to 0, row 1 skips
	 * index 1 and maps to 2, and row 2 maps to 3.
	 */
	private void updateRowRemap(){
		rowRemap.clear();
		int offset = 0;
		for (int i=0; i<getRowCount(); i++){
			while(true){
				if (hiddenRows.contains(i+offset)) offset++;
				else break;
			}
			rowRemap.put(i, i+offset);

		}
		fireTableDataChanged();
	}
	private int adjustRow(int row){
		// A row with no entry returns null, and unboxing it throws a NullPointerException.
		return rowRemap.get(row);
	}

	public void setCurrentlyVisibleSelectionState(boolean selected){
		// Sets every flag, whether or not its row is visible.
		for (int i=0; i<isSelected.length; i++) isSelected[i] = selected;
		fireTableDataChanged();
	}
	public List<ScorableSeq> getCurrentlySelectedAndVisibleMotifs(){
		List<ScorableSeq> list = new ArrayList<ScorableSeq>();
		for (int i=0; i<isSelected.length; i++){
			if (isSelected[i]){
				list.add(motifs[i]);
			}
		}
		return list;
	}
	/**
	 * The map keys come from getCopy(), and the suggested cutoff from each motif's settings is set
	 * on those keys, not on the entries in motifs.
	 */
	public Map<ScorableSeq, PromoterDrawSettings> getCurrentlySelectedAndVisibleMotifs2Settings(){
		Map<ScorableSeq, PromoterDrawSettings> motif2settings = new HashMap<ScorableSeq, PromoterDrawSettings>();
		for (int i=0; i<isSelected.length; i++){
			if (isSelected[i]){
				motif2settings.put(motifs[i].getCopy(), settings[i]);
			}
		}
		for (ScorableSeq motif: motif2settings.keySet()){
			motif.setSuggestedCutoff(motif2settings.get(motif).getCutoff());
		}
		return motif2settings;
	}

}
