package gui.menus.util.motifDistanceProfiler;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Single-column table of {@link DistributionGraph}s, one graph per row. It starts empty; graphs
 * are added through the core model.
 */
public class MotifDistributionTable extends JTable {

	private final MotifDistributionTableModel model;

	public MotifDistributionTable() {
		model = new MotifDistributionTableModel(new ArrayList<DistributionGraph>());
		setModel(model);
		getTableHeader().setReorderingAllowed(false);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The model reports the graph class once it holds rows, so this renderer draws them.
		setDefaultRenderer(DistributionGraph.class, new DistributionGraphRenderer());
	}

	public MotifDistributionTableModel getCoreModel() {
		return model;
	}

	/**
	 * Sets each row's height to the tallest preferred height of its cells plus the margin above
	 * and below.
	 * 
	 * @param margin
	 *            Pixels added above and below the tallest cell
	 */
	public void packRows(int margin) {
		for (int row = 0; row < getRowCount(); row++) {
			int height = 0;
			for (int col = 0; col < getColumnCount(); col++) {
				Component c = prepareRenderer(getCellRenderer(row, col), row, col);
				height = Math.max(height, c.getPreferredSize().height);
			}
			height += 2 * margin;
			if (height > 0 && height != getRowHeight(row)) {
				setRowHeight(row, height);
			}
		}
	}
}
