/*
 * Draws a progress cell with one JProgressBar shared by every cell: a Double value from 0 to 100
 * is rounded onto the bar, NaN counts as 0, and a value that rounds to 100, such as 99.5, turns
 * the bar green with the text Done. A non-Double value leaves the bar at whatever value the
 * previously drawn cell set.
 */
package gui.menus.components.tables;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

// Set value as progress percentage (Double). (default 0)
public class ProgressRenderer implements TableCellRenderer
{
	Border unselectedBorder = null;
	Border selectedBorder = null;
	boolean isBordered = true;

	JProgressBar pb;
	Color defaultBG;
	
	public ProgressRenderer()
	{
		super();
		// Range 0 to 100; the bar's model clamps values outside it, so 150.0 also shows Done.
		pb = new JProgressBar( 0, 100 );
		defaultBG = pb.getBackground();
		pb.setValue( 0 );
		pb.setFont( pb.getFont().deriveFont( 9f ) );
	}

	public Component getTableCellRendererComponent( JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int column )
	{

		if ( val instanceof Double )
		{
			Double v = (Double) val;
			if ( v.isNaN() )
				v = 0d;
			pb.setValue( (int) Math.round( v ) );
		}
		
		if(pb.getValue() == 100)
		{
			pb.setBackground( Color.GREEN );			
			pb.setString( "Done" );
			pb.setStringPainted( true );
		}
		else
		{
			// The shared bar must be reset here, or a Done cell's green and text would carry into
			// the next cell drawn.
			pb.setBackground( defaultBG );			
			pb.setStringPainted( false );
			
		}

		return pb;

	}


}
