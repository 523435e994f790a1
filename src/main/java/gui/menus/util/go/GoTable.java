/*
 * Displays GO results in a sortable table. Every new GoTableModel is wrapped in a fresh
 * TableSorter, and the renderers, Venn comparator and column widths are reapplied each time.
 * Sorted view rows are converted to model rows before currentModel is queried. A single-row
 * selection opens a summary frame for that result, while mouse movement tells the model which row
 * is hovered, which the Venn and parent/child columns react to.
 */
package gui.menus.util.go;

import gui.main.GUIController;
import gui.table.rendererseditors.ResizableTextRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.VennRenderer;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import utilities.gui.SoundController;
import utilities.ontology.GOMannWhitneyResult;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

/**
 * JTable subclass to display GO results
 */
public class GoTable extends JTable {
	/**
	 * Always the model wrapped by the current TableSorter; it is replaced on each updateModel
	 * call.
	 */
	private GoTableModel currentModel;
	private final GoConfig config;
	private boolean isMannWhitney;
	/**
	 * Ensures the hover listeners are added only once, on the first model that has rows, even
	 * though configureForModel runs again on every update.
	 */
	private boolean vennListenersAdded = false;
	
	public GoTable(GoConfig config, 
			boolean 
			isMannWhitney) {
		// Starts with an empty result list; updateModel supplies the real results later.
		this(new ArrayList<GoResult>(), config, isMannWhitney);
	}
	
	public GoTable(List<GoResult> results, GoConfig config, boolean isMannWhitney) {
		this.isMannWhitney = isMannWhitney;
		this.currentModel = new GoTableModel(config, results, isMannWhitney);
		this.config = config;
		configureForModel(currentModel);

		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int[] rows = getSelectedRows();
				// Ignores events unless exactly one row is selected, e.g. when the selection is
				// cleared.
				if (rows.length != 1) return;
				selectedRow(rows[0]);	
			}
		});
	}

	public void updateModel(List<GoResult> results) {
		// Builds a fresh model and re-runs configuration, so sorting and column widths are reset
		// on each update.
		currentModel = new GoTableModel(config, results, isMannWhitney);
		configureForModel(currentModel);
	}
	
	public List<GoResult> getCurrentResults() {
		if (currentModel == null) return new ArrayList<GoResult>();
		return currentModel.getCurrentResults();
	}

	private void configureForModel(GoTableModel model) {
		// A new sorter per model, hooked to the header so column clicks re-sort the view.
		TableSorter sorterModel = new TableSorter(model, getTableHeader());
		setModel(sorterModel);

		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Use the sorter model to set comparator
		sorterModel.setColumnComparator(VennResult.class, new Comparator<VennResult>() {
			@Override
			public int compare(VennResult v1, VennResult v2) {
				// Sorts Venn cells by descending maximum shared frequency, so 0.8 comes before
				// 0.5. Ties are broken by the larger middle count first.
				double shared1 = v1.getMaxFreqShared(), shared2 = v2.getMaxFreqShared();
				if (shared1 < shared2) return 1;
				if (shared1 > shared2) return -1;
				return Integer.valueOf(v2.getNumInMiddle()).compareTo(v1.getNumInMiddle());
			}
		});

		final ResizableTextRenderer renderer = new ResizableTextRenderer(8.0f, 11.0f);
		renderer.setBlankText("N/A", true, true);
		setDefaultRenderer(String.class, renderer);
		setDefaultRenderer(GoTableModel.ToolTippedString.class, renderer);
		setDefaultRenderer(Double.class, renderer);
		setDefaultRenderer(VennResult.class, new VennRenderer());
		
		// Add listeners for venns
		if (model.getRowCount() > 0 && !vennListenersAdded) {
			vennListenersAdded = true;
			this.addMouseListener(new MouseListener() {
				@Override
				public void mouseClicked(MouseEvent arg0) {}
				@Override
				public void mouseEntered(MouseEvent arg0) {}
				@Override
				public void mouseExited(MouseEvent arg0) {
					// Leaving the table clears the hovered result.
					mouseInRow(-1);
				}
				@Override
				public void mousePressed(MouseEvent arg0) {}
				@Override
				public void mouseReleased(MouseEvent arg0) {}
			});
			
			this.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseDragged(MouseEvent e) {}
				@Override
				public void mouseMoved(MouseEvent e) {
					// rowAtPoint gives -1 below the last row, which also clears the hovered
					// result.
					mouseInRow(rowAtPoint(e.getPoint()));
				}
			});
		}
		
		// Set preferred widths of columns
		TableColumn column = null;
		// Widths are set by column index. Columns 0 and 1 differ between the two analysis layouts,
		// and any column past 8 gets 50.
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			column = getColumnModel().getColumn(i);
			int w;
			
			switch (i) {
			case 0 : 
				w = (isMannWhitney ? 50 : 100); 
				column.setPreferredWidth(w); 
				break;
			case 1: 
				w = (isMannWhitney ? 60 : 50); 
				column.setPreferredWidth(w); 
				break;
			case 2: column.setPreferredWidth(60); break;
			case 3: column.setPreferredWidth(60); break;
			case 4: column.setPreferredWidth(300); break;
			case 5: column.setPreferredWidth(75); break;
			case 6: column.setPreferredWidth(250); break;
			case 7: column.setPreferredWidth(100); break;
			case 8: column.setPreferredWidth(50); break;
			default: column.setPreferredWidth(50); break;
			}
		}
	}
	
	/**
	 * User selected a row and wants to know more
	 */
	private void selectedRow(int row) {
		if (row == -1) return;
		
		// Get actual row number
		row = ((TableSorter)getModel()).getUnsortedRowNumber(row);
		
		GoResult result = currentModel.getGoResult(row);
		// The table is disabled while the summary frame is launched and re-enabled after the
		// launch call returns.
		setEnabled(false);
		SoundController.getInstance().playClick1();
		
		// Mann-Whitney results get a narrower 300x600 summary; hypergeometric ones get 600x600.
		if (result instanceof GOMannWhitneyResult) {
			GoMannWhitneySummary summary = new GoMannWhitneySummary(result);
			GUIController.getInstance().launchInModalFrame(summary, 
					new Dimension(300, 600), result.getGoAnno().getName());
		} else {
			GoSummary summary = new GoSummary(result);
			GUIController.getInstance().launchInModalFrame(summary, 
					new Dimension(600, 600), result.getGoAnno().getName());
		}
		setEnabled(true);
	}		
	
	/**
	 * For tracking where mouse is at any given time
	 */
	private void mouseInRow(int row) {
		// A null current result means no row is hovered.
		if (row == -1) currentModel.setCurrentResult(null);
		else {
			// Get actual row number
			row = ((TableSorter)getModel()).getUnsortedRowNumber(row);
			currentModel.setCurrentResult(row);
		}
	}
	
	public GoTableModel getCoreModel() {
		return currentModel;
	}
}
