package gui.menus.util.compactXYPlot.tables;

import annotations.SequenceSet;
import annotations.enums.DataMergeOperation;
import annotations.enums.MotifScoreType;
import annotations.enums.PlotStrokeFormats;
import annotations.enums.StrandRelationship;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.UpdateListener;
import gui.main.GUIController;
import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.menus.util.compactXYPlot.choosers.CompactXySettingsMotifChooser;
import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

import plot.utilities.ChartSeriesPaints;

import utilities.gui.ColorPool;

/**
 * Table model for selecting Motifs to plot
 */
public class MotifSelectionLineTableModel extends AbstractTableModel {

	/**
	 * Column order must match the switch cases in getValueAt and the index checks in
	 * isCellEditable (0 check box, 1 settings, 5 logo), so reordering means changing all three.
	 */
	private String[] columnNames = {"",					// Check box indicating whether the motif should be used
			"", 										// Card for configuring settings
			"Name",										// Name of motif
			"Description", 								// Description of motif, if present
			"Project",									// Project, if present
			"LOGO", 									// Sequence logo label
			};								
	private final ScorableSeq[] scorableSeqs;
	private final CompactXySettingsMotif[] settings;
	private final boolean[] isSelected;
	private final AbstractMotifLogoLabel[] labels;
	private final List<CompactXyRangeAxis> axes;
	private final ColorPool colorPool;
	private final List<Integer> hiddenRows = new ArrayList<Integer>();
	/**
	 * Maps a visible row index to an index in the full arrays, rebuilt by updateRowRemap. With
	 * four motifs and hiddenRows [1], visible rows map 0->0, 1->2 and 2->3.
	 */
	private final Map<Integer, Integer> rowRemap = new HashMap<Integer, Integer>();
	
	public MotifSelectionLineTableModel(SequenceSet sequenceSet, ScorableSeq[] motifs, ColorPool colorPool, List<CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
		// Without a shared pool, this table draws colors from its own pool built from the chart
		// series colors.
		this.colorPool = colorPool == null ? new ColorPool(ChartSeriesPaints.getColors()) : colorPool;
		this.axes = axes;
		scorableSeqs = motifs;
		isSelected = new boolean[motifs.length];
		labels = new AbstractMotifLogoLabel[motifs.length];
		for(int i = 0; i < motifs.length; i++) {
			labels[i] = MotifUtilities.getLogoLabel(motifs[i], 25, 10, false, false);
			labels[i].addListener(new UpdateListener() {
				@Override
				public void updated(Object o) {
					// A logo change, such as a load or reversal, redraws the whole table.
					fireTableDataChanged();
				}
			});
		}
		settings = new CompactXySettingsMotif[motifs.length];
		for(int i = 0; i < motifs.length; i++) {
			Set<MotifScoreType> scoreTypes = new HashSet<MotifScoreType>(1);
			scoreTypes.add(MotifScoreType.MaxScore);
			// Every motif starts with max-score scoring, a continuous line, no color and the
			// default axis; a color is only assigned on selection or configuration.
			settings[i] = new CompactXySettingsMotif(motifs[i], new MotifLocationScoringSettings(scoreTypes, sequenceSet, 3, false), 50, new CompactXyLineConfig(PlotStrokeFormats.ContinuousLine.getValue(), null, defaultAxis), StrandRelationship.EitherStrand, DataMergeOperation.Mean, 0.0, 0);
		}
		//all are unselected by default
		for (int i = 0; i < motifs.length; i++) {
			isSelected[i] = false;
		}
		//update row remap so the first row is set to row 0
		updateRowRemap();
	}
	
	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return scorableSeqs.length - hiddenRows.size();
	}

	public Class getColumnClass(int c) {
		//if there are no rows, just return a dummy column
		if (scorableSeqs.length == 0) return String.class;
		else return getValueAt(0,c).getClass();
	}

	public boolean isCellEditable(int row, int col) {
		//sequence logo column is not editable, but clicking it reverses the motif
		if (col ==5) {
			// Clicking a logo cell reverses the motif as a side effect. Returning false keeps the
			// cell out of edit mode.
			labels[row].reverseMotif();
			fireTableDataChanged();
			return false;
		}
		// Launch settings menu for editing if the edit column is clicked
		else if (col == 1) {
			Color colorFromPool = null;
			// A color is borrowed so the dialog has one to show. On cancel it goes back to the
			// pool unless the row is selected or the color was applied to all.
			boolean wasNullColor = settings[row].getLineConfig().getLineColor() == null;
			if (wasNullColor) {
				colorFromPool = colorPool.getColor();
				settings[row].getLineConfig().setLineColor(colorFromPool);
			}
			CompactXySettingsMotifChooser menu = new CompactXySettingsMotifChooser(this, settings[row], settings, axes);
			GUIController.getInstance().launchInModalFrame(menu, new Dimension(750,650), "Configure Motif settings");
			// The result is read right after launching, so the frame is expected to be closed by
			// then.
			if(menu.wasSubmitted()) {
				menu.updateSettingsToMatchCurrentSelection(false);
				isSelected[row] = true;
			}
			else {
				if (wasNullColor && !menu.wasColorAllSelected() && !isSelected[row]) {
					settings[row].getLineConfig().setLineColor(null);
					colorPool.returnColor(colorFromPool);
				}
			}
			fireTableDataChanged();
			return false;
		}
		//editable column is check box indicating whether to use that data in the plot
		else return col == 0;
	}

	public Object getValueAt(int row, int col) {
		row = adjustRow(row);
		MotifAnnotation anno = settings[row].getMotif().getOptionalAnnotation();
		switch(col) {
		case 0:
			return isSelected[row];
		case 1:
			return settings[row];
		case 2:
			return settings[row].getMotif().getName();
		case 3:
			return anno == null ? "" : anno.getDescription();
		case 4:
			// Motifs without an annotation or project show the global non-project marker.
			if (anno == null || anno.getProjectAnno() == null) return MotifIndex.globalNonProject;
			else return anno.getProjectAnno();
		case 5:
			// Logos load on first display, not in the constructor.
			if(!labels[row].isLoaded()) {
				labels[row].loadMotif();
			}
			return labels[row];
		} 
		return null;
	}
	
	public void setValueAt(Object value, int row, int col) {
		row = adjustRow(row);
		if(col == 0) {
			boolean select = (Boolean) value;
			// A row with no color takes one from the pool when it is checked. A deselected row
			// keeps its color.
			if(!isSelected[row] && settings[row].getLineConfig().getLineColor() == null) {
				settings[row].getLineConfig().setLineColor(colorPool.getColor());
			}
			isSelected[row] = select;
		}
		fireTableCellUpdated(row, col);
	}
	
	public String getColumnName(int col) { return columnNames[col]; }
	
	/**
	 * Remap visible rows (0 to row count) for use in adjustRow
	 */
	private void updateRowRemap() {
		rowRemap.clear();
		int offset = 0;
		for(int i = 0; i < getRowCount(); i++) {
			while(hiddenRows.contains(i+offset)) {
				offset++;
			}
			rowRemap.put(i, i+offset);
		}
		fireTableDataChanged();
	}
	
	/**
	 * Get actual row in complete data set from visible row in table (which can have hidden rows)
	 * @param row row visible in table
	 * @return relevant row in complete data set, or -1 if unknown
	 */
	private int adjustRow(int row) {
		Integer arow = rowRemap.get(row);
		if(arow == null) {
			return -1;
		}
		return arow;
	}
	
	/**
	 * @return All settings for currently selected series
	 */
	public List<CompactXySettingsMotif> getCurrentlySelectedAndVisibleSettings() {
		List<CompactXySettingsMotif> list = new ArrayList<CompactXySettingsMotif>();
		// Walks every entry, not only visible rows. A selected entry adds its own settings, then
		// its subsettings.
		for(int i = 0; i < isSelected.length; i++) {
			if(isSelected[i]) {
				list.add(settings[i]);
				list.addAll(settings[i].getSubsettings());
			}
		}
		return list;
	}
	
}
