/*
 * Shows scan rows in a sortable Swing table: the raw model is wrapped in a TableSorter before it
 * is installed, and a direct reference is kept for getCoreModel. Each model installed through the
 * constructor or setModel gets its column renderers and widths rebuilt, and the renderers of the
 * color-graded threshold columns are remembered so newColorScale can retune them together.
 */
package gui.menus.util.motifanalysis;

import gui.menus.components.tables.DataColorRenderer;
import gui.menus.components.tables.ProgressRenderer;
import gui.table.rendererseditors.CustomFontRenderer;
import gui.table.rendererseditors.TableSorter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class MotifAnalysisResultsTable extends JTable
{

	
	private MotifAnalysisResultsTableModel model;
	/**
	 * Renderers of the columns from 6 on, refilled by each updateColumns call.
	 */
	private List<DataColorRenderer> currentRenderers = new ArrayList<DataColorRenderer>();
	
	
	public MotifAnalysisResultsTable(MotifAnalyzerPanel.DataRow[] dataRows, boolean allowShowAlign)
	{
		// Tables built here never allow the p-value view.
		model = new MotifAnalysisResultsTableModel(dataRows, allowShowAlign, false);
		TableSorter sorterModel = new TableSorter(model, this.getTableHeader());
		this.setModel(sorterModel);
		
		this.getTableHeader().setReorderingAllowed(false);
		this.setColumnSelectionAllowed(false);
		this.setCellSelectionEnabled(false);
		this.setRowSelectionAllowed(true);
		
		this.updateColumns();
	}
	
	public void setModel( MotifAnalysisResultsTableModel newModel )
	{
		TableSorter sorterModel = new TableSorter(newModel, this.getTableHeader());
		this.setModel(sorterModel);
		// The field must be set before updateColumns, which reads its column count.
		this.model = newModel;
		this.updateColumns();
	}

	public void newColorScale(int value)
	{
		double d = value;
		// A zero value is replaced by .001, so no renderer is ever given a zero gradient.
		if (value == 0)
			d = .001;
		for (DataColorRenderer dcr : this.currentRenderers)
			dcr.setGradient(d);
		this.repaint();
	}

	public void updateColumns() 
	{
		// Cleared first so renderers of replaced columns are no longer rescaled.
		this.currentRenderers.clear();
		
		//set a TableCellRenderer for every column.
		this.getColumnModel().getColumn(0).setCellRenderer(new ProgressRenderer());
		// Columns 1 to 5 get the text renderer, so the model needs at least six columns.
		for (int i = 1; i < 6; i++)
		{
			this.getColumnModel().getColumn(i).setCellRenderer(new CustomFontRenderer(9,false,false,false));
		}
		for (int i = 6; i < this.model.getColumnCount(); i++) 
		{
			DataColorRenderer dcr = new DataColorRenderer(50000);
			this.getColumnModel().getColumn(i).setCellRenderer(dcr);
			this.currentRenderers.add(dcr);
		}
				
		//set column widths
		TableColumn column = null;
		// Column 0 gets 50, columns 1 and 2 get 100, columns 3 to 5 get 50, and each threshold
		// column gets 30.
		for (int i = 0; i < this.getModel().getColumnCount(); i++)
		{
			column = this.getColumnModel().getColumn(i);
            switch (i)
            {
            	case 0:
            		column.setPreferredWidth(50);
            		break;
            	case 1:
            		column.setPreferredWidth(100);
            		break;
            	case 2:
            		column.setPreferredWidth(100);
            		break;
            	case 3:
            		column.setPreferredWidth(50);
            		break;
            	case 4:
            		column.setPreferredWidth(50);
            		break;
            	case 5:
            		column.setPreferredWidth(50);
            		break;
            	default:
            		column.setPreferredWidth(30);
            }
		}
	}
	
	public MotifAnalysisResultsTableModel getCoreModel()
	{
		return model;
	}
	
}
