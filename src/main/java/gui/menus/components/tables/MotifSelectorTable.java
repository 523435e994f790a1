/*
 * Shows an array of motifs as a sortable, row-selectable table with a checkbox, name, description,
 * project and logo column per motif. The constructor wraps a MotifSelectorTableModel in a
 * TableSorter, registers renderers and a logo comparator, and fixes column widths. The unwrapped
 * model stays in a field, so getCoreModel and the button listeners work on motif indexes rather
 * than on sorted view rows. hookUpButtonPanel must be called separately to wire a search,
 * select-all and select-none button to that model.
 */
package gui.menus.components.tables;

import annotations.motifs.ScorableSeq;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.menus.components.motif.MotifLabel;
import gui.table.rendererseditors.MotifLogoLabelRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Table for selecting Motifs.
 */
public class MotifSelectorTable extends JTable
{

	private final MotifSelectorTableModel model;

	public MotifSelectorTable( ScorableSeq[] motifs )
	{
		model = new MotifSelectorTableModel( motifs );

		// The table reads from the sorter, not from the core model, so view row numbers may differ
		// from the core model's indexes.
		TableSorter sorterModel = new TableSorter( model, getTableHeader() );
		setModel( sorterModel );

		getTableHeader().setReorderingAllowed( false );
		setColumnSelectionAllowed( false );
		setCellSelectionEnabled( false );
		setRowSelectionAllowed( true );

		// sort motif columns by length, then by name
		sorterModel.setColumnComparator( AbstractMotifLogoLabel.class, new Comparator<AbstractMotifLogoLabel>() {
			// Orders logos by motif length ascending, then by name descending, since the names are
			// compared with the arguments swapped: lengths 8 and 10 put the 8 first, and
			// equal-length names A and B put B first.
			public int compare( AbstractMotifLogoLabel arg0, AbstractMotifLogoLabel arg1 )
			{
				ScorableSeq motif1 = arg0.getMotif();
				ScorableSeq motif2 = arg1.getMotif();
				if ( motif1.getLength() != motif2.getLength() )
					return Integer.valueOf( motif1.getLength() ).compareTo( motif2.getLength() );
				else
					return motif2.getName().compareTo( motif1.getName() );
			}
		} );

		// Columns 1 to 3 get the tooltip renderer through whatever class each column reports;
		// columns reporting the same class share one registration, and with no motifs every column
		// reports String.
		for ( int i = 1; i < 4; i++ )
			setDefaultRenderer( getColumnClass( i ), new ToolTipRenderer( true ) );
		setDefaultRenderer( AbstractMotifLogoLabel.class, new MotifLogoLabelRenderer() );
		setRowHeight( 40 );

		TableColumn column = null;
		// Widths are set by index, which stays valid because header reordering is disabled above;
		// the default branch applies to any column beyond the five the model defines.
		for ( int i = 0; i < getModel().getColumnCount(); i++ )
		{
			column = getColumnModel().getColumn( i );
			switch ( i )
			{
			case 0:
				column.setPreferredWidth( 25 ); // selected
				break;
			case 1:
				column.setPreferredWidth( 250 ); // motif
				break;
			case 2:
				column.setPreferredWidth( 200 ); // description
				break;
			case 3:
				column.setPreferredWidth( 100 ); // project
				break;
			case 4:
				column.setPreferredWidth( 300 ); // logo
				break;
			default:
				column.setPreferredWidth( 50 );
				break;
			}
		}

	}

	public MotifSelectorTableModel getCoreModel()
	{
		return model;
	}

	public void hookUpButtonPanel( SelectAndSearchButtonPanel buttonPanel )
	{
		// search+select button
		buttonPanel.getSearchAndSelectButton().addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0 )
			{
				// The search offers every motif, and once the launch call returns each item the
				// box reports is marked selected; motifs already selected stay selected.
				SearchBox<ScorableSeq> searchBox = new SearchBox<ScorableSeq>( model.getMotifs(), 2 );
				GUIController.getInstance().launchInModalFrame( searchBox, new Dimension( 400, 400 ), "Motif Search" );
				List<ScorableSeq> selected = searchBox.getSelectedItems();
				for ( ScorableSeq m : selected )
					model.selectMotif( m );
			}
		} );

		// select all button
		buttonPanel.getSelectAllButton().addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent arg0 )
			{
				// In the motif model this sets the flag of every motif in the array.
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

}
