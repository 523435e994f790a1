/*
 * Table cell renderer that returns the DistributionGraph cell value itself as the drawn component.
 * It widens the column and sets the row height to fit the graph, and shows "??" for any other
 * value.
 */
package gui.menus.util.motifDistanceProfiler;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/**
 * Used in JTables filled with {@link DistributionGraph}s
 */
public class DistributionGraphRenderer extends SubstanceDefaultTableCellRenderer{
	public DistributionGraphRenderer() {
		super();
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object result, boolean isSelected, boolean hasFocus, int row, int column) {
		if(!(result instanceof DistributionGraph)) {
            return new JLabel("??");
        }
        final DistributionGraph graph = (DistributionGraph) result;
        
        int w = graph.getGraphWidth();
        // The preferred width only ever grows, so the widest graph rendered so far sets the column
        // width.
        if (w > table.getColumnModel().getColumn(column).getPreferredWidth()) {
        	table.getColumnModel().getColumn(column).setPreferredWidth(w);
        }
        // The row height is reset on every render of that row, to that graph's height.
        table.setRowHeight(row, graph.getGraphHeight());
        return graph;
    }
}
