/*
 * Shows the selector table model's motifs in a sortable table with one selectable row per motif.
 * The core model is wrapped in a TableSorter that the table uses as its model, and a comparator
 * for the logo column sorts by motif length and then by name. Renderers are set for the settings,
 * text and logo columns, and preferred widths are set per column. hookUpButtonPanel wires the
 * search, select-all and select-none buttons straight to the core model.
 */
package gui.menus.util.compactPlot;

import annotations.motifs.ScorableSeq;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.menus.components.motif.MotifLabel;
import gui.table.rendererseditors.MotifLogoLabelRenderer;
import gui.table.rendererseditors.ShapeStyleRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class MotifPromoterPlotSelectorTable extends JTable{

	private final MotifPromoterPlotSelectorTableModel model;

	protected MotifPromoterPlotSelectorTable (ScorableSeq[] motifs){

		model = new MotifPromoterPlotSelectorTableModel (motifs);
		// The table's own model is the sorter, so getCoreModel() is the way to reach the unsorted
		// model that holds the motif arrays.
		TableSorter sorterModel = new TableSorter (model, getTableHeader());
		setModel (sorterModel);

		// With reordering off, view column indices stay equal to model indices, which the width
		// switch below relies on.
		getTableHeader().setReorderingAllowed(false);

		setColumnSelectionAllowed (false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);

		//table comparators
		sorterModel.setColumnComparator(AbstractMotifLogoLabel.class, new Comparator<AbstractMotifLogoLabel>(){
			@Override
			public int compare(AbstractMotifLogoLabel arg0,
					AbstractMotifLogoLabel arg1) {
				ScorableSeq motif1 = arg0.getMotif();
				ScorableSeq motif2 = arg1.getMotif();
				if (motif1.getLength() != motif2.getLength()){
					return Integer.valueOf(motif1.getLength()).compareTo(Integer.valueOf(motif2.getLength()));
				}
				return motif2.getName().compareTo(motif1.getName());
			}
		});
		setDefaultRenderer(PromoterDrawSettings.class, new ShapeStyleRenderer(0));

		// Looks up the classes of columns 2 to 4, which come from row 0's values, and gives each
		// of those classes a tooltip renderer.
		for (int i=2; i<5; i++) setDefaultRenderer (getColumnClass(i), new ToolTipRenderer (true));
		
		setDefaultRenderer(AbstractMotifLogoLabel.class, new MotifLogoLabelRenderer());
		setRowHeight(40);//normal height of most logos

		TableColumn column = null;

		for (int i = 0; i < getModel().getColumnCount(); i++) {
			column = getColumnModel().getColumn(i);
			switch (i){
			case 0:// check box			
				column.setPreferredWidth(25);
				break;
			case 1://shapeStyle			
				column.setPreferredWidth(40);
				break;
			case 2://name			
				column.setPreferredWidth(250);
				break;
			case 3://description			
				column.setPreferredWidth(200);
				break;
			case 4://project column			
				column.setPreferredWidth(100);
				break;
			case 5://logo			
				column.setPreferredWidth(300);
				break;
			default:
				column.setPreferredWidth(50);
				break;
			}
		}
	}

	public MotifPromoterPlotSelectorTableModel getCoreModel(){
		return model;
	}
	public void hookUpButtonPanel(SelectAndSearchButtonPanel buttonPanel){
		buttonPanel.getSearchAndSelectButton().addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Searches over every motif in the model, including hidden ones. The selected
				// items are read once the modal frame returns, and each is marked selected.
				SearchBox<ScorableSeq> searchBox = new SearchBox<ScorableSeq> (model.getMotifs(), 2);
				GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Motif Search");
				List<ScorableSeq> selected = searchBox.getSelectedItems();
				for (ScorableSeq m: selected) model.selectMotif(m);
			}		
		});
		buttonPanel.getSelectAllButton().addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The model call sets the flag for every motif, not only the rows shown.
				model.setCurrentlyVisibleSelectionState(true);
			}
		});
		buttonPanel.getSelectNoneButton().addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent arg0) {
				model.setCurrentlyVisibleSelectionState(false);
			}
		});
	}


}
