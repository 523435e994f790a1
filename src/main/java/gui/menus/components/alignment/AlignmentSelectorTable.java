package gui.menus.components.alignment;

import annotations.LocationSet;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.table.TableColumn;

import org.jvnet.lafwidget.animation.FadeConfigurationManager;
import org.jvnet.lafwidget.animation.FadeKind;

public class AlignmentSelectorTable extends JTable
{
	private final AlignmentSelectorTableModel model;
	
	
	public AlignmentSelectorTable(Map<LocationSet,List<String>> ls2names, boolean allowReordering)
	{
		model = new AlignmentSelectorTableModel(ls2names);
		
		setModel(model);
		getTableHeader().setReorderingAllowed(false);
		
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);
		// A single interval keeps dragged rows contiguous, so only the first and last row are
		// needed to describe the move.
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		
		FadeConfigurationManager.getInstance().disallowFades(FadeKind.ROLLOVER, this);
		
		setDropMode(DropMode.INSERT_ROWS);
		setDragEnabled(true);
		// Rows can only be reordered with this handler installed; otherwise the table's default
		// handler applies.
		if(allowReordering)
		{
			setTransferHandler(new OrderTransferHandler());
		}
		
		TableColumn column = null;
		for (int i = 0; i < getModel().getColumnCount(); i++) 
		{
			column = getColumnModel().getColumn(i);
			switch(i)
			{
				// Column 0 holds the checkbox, so it is kept narrow.
				case 0:
					column.setPreferredWidth(25);
					column.setMaxWidth(25);
					break;
				case 1:
					column.setPreferredWidth(500);
					break;
				default:
					column.setPreferredWidth(350);
					break;		
			}
		}
	}
	
	public AlignmentSelectorTableModel getCoreModel()
	{
		return model;
	}
	
	
	private class OrderTransferHandler extends TransferHandler
	{
		/**
		 * This flavor carries a JVM-local int[] of row indices, so only in-process drags can match
		 * it.
		 */
		DataFlavor intFlavor;
		
		public OrderTransferHandler()
		{
			try 
			{
				intFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=\"" +
				        int[].class.getName() + "\"");
			} 
			catch (ClassNotFoundException e) 
			{
				//shouldn't happen
				e.printStackTrace();
				intFlavor = null;
			}
		}
		
		@Override
		public boolean canImport(TransferSupport info) 
		{
			//we want to accept only INTERNAL int[](the raw rows we are moving)
			//don't allow within our selection
			
			//first make sure we have a valid type
			if(!info.isDataFlavorSupported(intFlavor))
			{
				return false;
			}
			
			//don't accept drops within selection
			JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
			int row = dl.getRow();
			
			int[] rows = getSelectedRows();
			// With no rows selected, minRow stays MAX_VALUE and maxRow stays -1, so every drop
			// location passes.
			int minRow = Integer.MAX_VALUE;
			int maxRow = -1;
			for(int i = 0; i < rows.length; i++)
			{
				if(rows[i] < minRow)
				{
					minRow = rows[i];
				}
				if(rows[i] > maxRow)
				{
					maxRow = rows[i];
				}
			}
			//cases to prevent self drop:
			//1) In between top and bottom of cursor
			//2) At the top of the cursor
			//3) At the bottom of the legal range
			//((e.g., dropped on row maxRow+1; because then contents will be placed where they started))
			return row > maxRow+1 || row < minRow;
		}

		@Override
		public boolean importData(TransferSupport info)
		{
			//only accept drops, not pastes
			if(!info.isDrop())
			{
				return false;
			}
			
			if(!info.isDataFlavorSupported(intFlavor))
			{
				return false;
			}
			
			JTable.DropLocation dl = (JTable.DropLocation)info.getDropLocation();
			int destinationRow = dl.getRow();
			
			
			Transferable t = info.getTransferable();
			
			int[] rowNumbersBeingMoved;
			try
			{
				rowNumbersBeingMoved = (int[])t.getTransferData(intFlavor);
			}
			catch(Exception e)
			{
				//shouldn't ever get here...
				e.printStackTrace();
				return false;
			}
			
			int firstMovingRow = rowNumbersBeingMoved[0];
			int lastMovingRow = rowNumbersBeingMoved[rowNumbersBeingMoved.length-1];
			
			//a drop inside the moved block or right below it would leave the order unchanged
			if(destinationRow <= lastMovingRow + 1 && destinationRow >= firstMovingRow)
			{
				return false;
			}
			
			//move here, not in exportDone, so the selection model gets the correct indices to work with when redrawing
			model.moveRows(firstMovingRow, lastMovingRow, destinationRow);
			

			// For example, rows 2 to 4 dropped at 8 end up at 5 to 7 after removal. Dropped at 0,
			// they end up at 0 to 2.
			int index1 = lastMovingRow > destinationRow ? destinationRow : destinationRow-rowNumbersBeingMoved.length;
			int index2 = index1 + rowNumbersBeingMoved.length-1;
			
			getSelectionModel().setSelectionInterval(index1, index2);
			
			return true;
		}

		   @Override
		    public int getSourceActions(JComponent c) {
		        return MOVE;
		    }

		   @Override
			public void exportDone(JComponent c, Transferable t, int action)
		   {
		   }

		   @Override
		    protected Transferable createTransferable(JComponent c) {
		        final JTable table = (JTable)c;
		        // JTable returns selected rows in ascending order, so the first and last entries
		        // are the block's ends.
		        final int[] values = table.getSelectedRows();
		        return new Transferable() {
		            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		                return values;
		            }
		            public DataFlavor[] getTransferDataFlavors() {
		                return new DataFlavor[] {intFlavor};
		            }
		            public boolean isDataFlavorSupported(DataFlavor flavor) {
		                // This is an identity comparison, so only this handler's own flavor
		                // instance matches.
		                return flavor == intFlavor;
		            }
		        };
		    }
		
	}

}
