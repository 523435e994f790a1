/*
 * Sets up a non-selectable table of motif comparisons whose rows are target motifs and whose
 * columns are query motifs, backed by MotifComparisonTableModel wrapped in a TableSorter. Every
 * constructor and newModel call goes through configModel. It builds a fresh model and sorter,
 * installs the renderers, column widths and comparator, and optionally feeds existing results into
 * the model. getCoreModel exposes that model so later results can be passed to its newActivity,
 * which updates single cells.
 */
package gui.menus.util.motifComparison;

import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class MotifComparisonTable extends JTable {

	private MotifComparisonTableModel model;
	private TableSorter sorterModel;
	
	public MotifComparisonTable() {
		this(new ArrayList<ScorableSeq>(), new ArrayList<ScorableSeq>());
	}
	
	/**
	 * Create a new table for comparing the given row and column motifs.
	 */
	public MotifComparisonTable(List<ScorableSeq> rowMotifs, List<ScorableSeq> colMotifs) {
		// Rows are target motifs and columns are query motifs; configModel hands them to the model
		// in (query, target) order.
		configModel(rowMotifs, colMotifs, null);
	}

	/**
	 * Will cause the table to fire an update of its data.
	 * In fact, will cause repaint; if old model isn't relevant for
	 * target/query, user should instantiate new one
	 */
	public void notifyModelThatMotifsUpdated() {
		// Fires a full data change on the current model, so every cell is rebuilt while the motif
		// lists stay the same.
		model.fireTableDataChanged();
	}
	
	private void configModel(List<ScorableSeq> targetMotifs, List<ScorableSeq> queryMotifs, 
			List<MotifComparisonResult> optionalFullResults) {
		
		// make table
		model = new MotifComparisonTableModel(queryMotifs, targetMotifs);
		sorterModel = new TableSorter(model, this.getTableHeader());
		
		/** Disable column reordering and selection.
		 * 
		 */
		this.setModel(sorterModel);
		this.getTableHeader().setReorderingAllowed(false);
        this.setColumnSelectionAllowed(false);        
        this.setCellSelectionEnabled(false);
        this.setRowSelectionAllowed(false);
        this.getTableHeader().setFont(this.getTableHeader().getFont().deriveFont(Font.BOLD, 16));
        
        // Orders comparison cells with pending results last, then by ascending E-value, breaking
        // ties and pending pairs by target motif name.
        sorterModel.setColumnComparator(MotifComparisonCellData.class, 
                	new Comparator<MotifComparisonCellData>() {
            		public int compare(MotifComparisonCellData arg0,
            				MotifComparisonCellData arg1) {
            			if (!arg0.isCalculated() && !arg1.isCalculated()) {
            				return arg0.getTargetLabel().getMotif().getName().compareTo(
            						arg1.getTargetLabel().getMotif().getName());
            			} else if (!arg0.isCalculated() && arg1.isCalculated()) {
            				return 1;
            			} else if (arg0.isCalculated() && !arg1.isCalculated()) {
            				return -1;
            			}
            			
            			double score1 = arg0.getResult().getEValue();
            			double score2 = arg1.getResult().getEValue();
            			if (score1 == score2) {
            				return arg0.getTargetLabel().getMotif().getName().compareTo(
            						arg1.getTargetLabel().getMotif().getName());
            			} else if (score1 > score2) {
            				return 1;
            			} else return -1;
            		}
        });
        
		
		JLabel fakeLabel = new JLabel();
		Font font = fakeLabel.getFont().deriveFont(Font.BOLD, 12);
        ToolTipRenderer renderer = new ToolTipRenderer();
        renderer.setOverrideFont(font);
        this.setDefaultRenderer(SequenceMotif.class, renderer);
        this.setDefaultRenderer(MotifComparisonCellData.class, 
        		new MotifComparisonRenderer());
        // Each 145-pixel row holds the renderer's text line above two logos.
        this.setRowHeight(145);

        int rowWidth;
        TableColumn column = null;
        for (int i = 0; i < this.getModel().getColumnCount(); i++) { 
            column = this.getColumnModel().getColumn(i);
            // handle only special cases.
            switch (i) {
                // Column 0 holds the row motif and is capped at 200 pixels; every comparison
                // column is at least 300 pixels wide.
                case 0: rowWidth = 200; 
                	column.setPreferredWidth(rowWidth);
                	column.setMaxWidth(rowWidth);
                	break;
                default:
                	column.setMinWidth(300);
                	break;
            }
        }
        
		// Preloaded results must refer to the same motif objects as the lists, because the model
		// finds their cells by identity.
		if (optionalFullResults != null) {
			for (MotifComparisonResult mcr : optionalFullResults) {
				model.newActivity(mcr);
			}
		}
		
		// initially sort by the first motif column.
		if (queryMotifs.size() > 0) {
			sorterModel.setSortingStatus(1, 1);
		}
	}

	public MotifComparisonTableModel getCoreModel() {
		return model;
	}

	public void newModel(List<ScorableSeq> targetMotifs, List<ScorableSeq> queryMotifs) {
			configModel(targetMotifs, queryMotifs, null);
	}

	/**
	 * Builds a one-column table for a single query, with one row per result in list order, and
	 * then fills every cell from those results.
	 */
	public void newModel(ScorableSeq queryMotif, List<MotifComparisonResult> results) {
		List<ScorableSeq> targetMotifs = new ArrayList<ScorableSeq>();
		List<ScorableSeq> queryMotifs = new ArrayList<ScorableSeq>();
		queryMotifs.add(queryMotif);
		for (MotifComparisonResult mcr : results) targetMotifs.add(mcr.getTargetMotif());
		configModel(targetMotifs, queryMotifs, results);
	}
}
