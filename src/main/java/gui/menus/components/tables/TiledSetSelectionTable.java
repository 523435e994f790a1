/*
 * Shows tiled sets as a sortable, row-selectable table with checkbox, name, description and
 * project columns. The constructor wraps a TiledSetSelectionTableModel in a TableSorter and sets
 * column widths. hookUpButtonPanel then wires search, select-all and select-none buttons to the
 * unwrapped model, whose actions apply only to tiled sets of the sequence set it is currently
 * showing.
 */
package gui.menus.components.tables;

import annotations.TiledSet;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.table.rendererseditors.TableSorter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Table for selecting tiled sets.
 */
public class TiledSetSelectionTable extends JTable{

	private final TiledSetSelectionTableModel model;

	public TiledSetSelectionTable( TiledSet[] tiledSets ){
		model = new TiledSetSelectionTableModel( tiledSets );
		
		// The table reads from the sorter; the core model is kept separately for the button
		// actions and getCoreModel.
		TableSorter sorterModel = new TableSorter( model, getTableHeader() );
		setModel( sorterModel );

		getTableHeader().setReorderingAllowed( false );
		setColumnSelectionAllowed( false );
		setCellSelectionEnabled( false );
		setRowSelectionAllowed( true );

		
		TableColumn column = null;
		// Widths go by index, kept stable by disabling header reordering; the default branch
		// covers any column past the model's four.
		for ( int i = 0; i < getModel().getColumnCount(); i++ )
		{
			column = getColumnModel().getColumn( i );
			switch ( i )
			{
			case 0:
				column.setPreferredWidth( 25 ); // selected
				break;
			case 1:
				column.setPreferredWidth( 250 ); // name
				break;
			case 2:
				column.setPreferredWidth( 300 ); // desc
				break;
			case 3:
				column.setPreferredWidth( 250 ); // project
				break;
			default:
				column.setPreferredWidth( 150 );
				break;
			}
		}
		
	}
	
	/**
	 * The search offers only tiled sets of the shown sequence set, and an empty array if none is
	 * shown; select-all and select-none likewise affect only those sets, and selecting an already
	 * selected set fires nothing.
	 */
	@SuppressWarnings( "unchecked" )
	public void hookUpButtonPanel( SelectAndSearchButtonPanel buttonPanel )
	{
		// search+select button
		buttonPanel.getSearchAndSelectButton().addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e )
			{
				SearchBox<TiledSet> searchBox = new SearchBox<TiledSet>( model.getCurrentlyVisibleTiledSets(), 2 );
				GUIController.getInstance().launchInModalFrame( searchBox, new Dimension( 400, 400 ), "Tiled Set Search" );
				List<TiledSet> selected = searchBox.getSelectedItems();
				for ( TiledSet ts : selected )
					model.selectTiledSet( ts );
			}
		} );
		
		// select all button
		buttonPanel.getSelectAllButton().addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0 )
			{
				model.setCurrentlyVisibleSelectionState( true );
			}
		} );
		
		// select none button
		buttonPanel.getSelectNoneButton().addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0 )
			{
				model.setCurrentlyVisibleSelectionState( false );
			}
		} );
		
	}


	
	public TiledSetSelectionTableModel getCoreModel()
	{
		return model;
	}

}
