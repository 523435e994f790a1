/*
 * Supplies the data for the motif selector: per motif a selection flag, the motif itself, its
 * annotation's description and project, and a logo label. Three parallel arrays share one index
 * per motif, and view rows reach that index through rowRemap, which updateRowRemap rebuilds from
 * hiddenRows. Each logo label notifies the model through an UpdateListener, which repaints the
 * whole table, and a logo is loaded the first time column 4 is read.
 */
package gui.menus.components.tables;

import annotations.indices.MotifIndex;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.UpdateListener;
import gui.menus.components.motif.AbstractMotifLogoLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Just keeps references to the motifs and logos. Controlled by TableSorter.
 */
public class MotifSelectorTableModel extends AbstractTableModel
{

	/**
	 * Model indexes left out of the view, and the map from view row to model index; with
	 * hiddenRows empty, as it is here, each row maps to itself.
	 */
	private final List<Integer> hiddenRows = new ArrayList<Integer>();
	private final Map<Integer, Integer> rowRemap = new HashMap<Integer, Integer>();

	private String[] columnNames = new String[] { "", "Name", "Description", "Project", "LOGO" };

	/**
	 * Parallel arrays: index i of labels and isSelected belongs to motifs[i]; the caller's array
	 * is kept, not copied.
	 */
	private final ScorableSeq[] motifs;
	private final AbstractMotifLogoLabel[] labels;
	private final boolean[] isSelected;

	public MotifSelectorTableModel( ScorableSeq[] motifs )
	{
		this.motifs = motifs;

		// init selected states to false
		isSelected = new boolean[motifs.length];
		for ( int i = 0; i < motifs.length; i++ )
		{
			isSelected[i] = false;
		}

		labels = new AbstractMotifLogoLabel[motifs.length];
		for ( int i = 0; i < motifs.length; i++ )
		{

			labels[i] = MotifUtilities.getLogoLabel( motifs[i], 25, 10, false, false );
			labels[i].addListener( new UpdateListener() {
				
				public void updated( Object o )
				{
					fireTableDataChanged();
				}
				
			});
		}
		// Must run before any value is read, because adjustRow has no entry to look up until the
		// map is filled.
		updateRowRemap();
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public int getRowCount()
	{
		return motifs.length - hiddenRows.size();
	}

	/**
	 * With no motifs there is no row 0 to inspect, so String is reported. Column 4 reports the
	 * abstract label type so the renderer and comparator keyed on it apply; other columns take row
	 * 0's runtime class, e.g. Boolean for column 0, which JTable shows as a checkbox.
	 */
	public Class getColumnClass( int c )
	{
		if ( motifs.length == 0 )
			return String.class;
		if ( c == 4 )
			return AbstractMotifLogoLabel.class;
		return getValueAt( 0, c ).getClass();
	}

	public boolean isCellEditable( int row, int col )
	{
		// Asking whether the logo column is editable flips that row's logo and repaints, then
		// still refuses the edit; the row indexes labels directly, without the remap.
		if ( col == 4 )
		{
			labels[row].reverseMotif();
			fireTableDataChanged();
			return false;
		}
		else
			return col == 0;
	}

	public Object getValueAt( int row, int col )
	{
		row = adjustRow( row );
		MotifAnnotation anno;
		anno = motifs[row].getOptionalAnnotation();

		switch ( col )
		{
		case 0:
			return isSelected[row];
		case 1:
			return motifs[row];
		case 2:
			if ( anno == null )
				return "";
			return anno.getDescription();
		// Column 3 falls back to MotifIndex.globalNonProject when there is no annotation or the
		// annotation has no project.
		case 3:
			if ( anno != null && anno.getProjectAnno() != null )
				return anno.getProjectAnno();
			else
				return MotifIndex.globalNonProject;
		case 4:
			if ( !labels[row].isLoaded() )
				labels[row].loadMotif();
			return labels[row];
		default:
			// shouldn't get here
			return null;
		}
	}

	public void setValueAt( Object value, int row, int col )
	{
		row = adjustRow( row );
		// Only the checkbox column is stored, and the value must be a Boolean.
		if ( col == 0 )
			isSelected[row] = (Boolean) value;
		fireTableCellUpdated( row, col );
	}

	public void selectMotif( ScorableSeq motif )
	{
		for ( int i = 0; i < motifs.length; i++ )
		{
			// Matches by identity, stops at the first hit and does nothing if the motif is absent;
			// the update is fired with the model index.
			if ( motifs[i] == motif )
			{
				isSelected[i] = true;
				fireTableCellUpdated( i, 0 );
				return;
			}
		}
	}

	public void motifChanged( ScorableSeq motif )
	{
		for ( int i = 0; i < motifs.length; i++ )
		{
			// Only repaints the motif's checkbox cell; no stored state changes.
			if ( motifs[i] == motif )
			{
				fireTableCellUpdated( i, 0 );
				return;
			}
		}
	}

	public ScorableSeq[] getMotifs()
	{
		return motifs;
	}

	public String getColumnName( int col )
	{
		return columnNames[col];
	}

	private void updateRowRemap()
	{
		rowRemap.clear();
		int offset = 0;
		// Example: five motifs with hiddenRows [1, 3] give three rows, and each hidden index
		// pushes the offset up by one, yielding 0 to 0, 1 to 2 and 2 to 4.
		for ( int i = 0; i < getRowCount(); i++ )
		{
			while ( hiddenRows.contains( i + offset ) )
				offset++;
			rowRemap.put( i, i + offset );
		}
		fireTableDataChanged();
	}

	private int adjustRow( int row )
	{
		// A row missing from the map unboxes null and throws NullPointerException.
		return rowRemap.get( row );
	}

	/**
	 * @param selected
	 *            The selection state of all currently visible rows.
	 */
	public void setCurrentlyVisibleSelectionState( boolean selected )
	{
		// Sets the flag of every motif, visible or not, then repaints all rows.
		for ( int i = 0; i < isSelected.length; i++ )
		{
			isSelected[i] = selected;
		}
		fireTableDataChanged();
	}

	public List<ScorableSeq> getCurrentlySelectedAndVisibleMotifs()
	{
		List<ScorableSeq> list = new ArrayList<ScorableSeq>();
		// Returns selected motifs in array order, without consulting hiddenRows.
		for ( int i = 0; i < isSelected.length; i++ )
		{
			if ( isSelected[i] )
				list.add( motifs[i] );
		}
		return list;
	}
}
