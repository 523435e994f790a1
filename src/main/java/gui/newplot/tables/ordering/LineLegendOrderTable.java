/*
 * A single-selection Swing table whose rows can be dragged to a new position to reorder legend
 * entries. At drag start the handler packs the selected row indices into a JVM-local transferable.
 * On drop it reads them back and turns the destination gap into an order number through the model.
 * It then asks the shared OrderTracker to move the entries and reselects the moved rows. The table
 * does not reorder rows itself; the new order is written into the tracker's Orderable objects.
 */
package gui.newplot.tables.ordering;

import gui.table.rendererseditors.CustomFontRenderer;
import gui.table.rendererseditors.LineStyleRenderer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.table.TableColumn;

import plot.settings.LineStyle;

public class LineLegendOrderTable extends JTable {
	
	private final OrderTracker orderTracker;
	private final LineLegendOrderTableModel model;

	public LineLegendOrderTable(LineLegendOrderTableModel model, OrderTracker orderTracker) {
		setModel(model);
		this.orderTracker = orderTracker;
		this.model = model;

		// Column 0 gets a narrow width and columns 1 and 2 wide ones; any further column falls to
		// 300.
		getTableHeader().setReorderingAllowed(false);
		// INSERT_ROWS makes each drop location a gap between rows, so getRow() in the handler is
		// an insertion index from 0 to rowCount.
		setDropMode(DropMode.INSERT_ROWS);
		setDragEnabled(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);
		setTransferHandler(new OrderTransferHandler());

		setDefaultRenderer(LineStyle.class, new LineStyleRenderer(true));
		setDefaultRenderer(Integer.class, new CustomFontRenderer());

		TableColumn c = null;
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			c = getColumnModel().getColumn(i);
			switch (i) {
				case 0:
					c.setPreferredWidth(50);
					break;
				case 1:
					c.setPreferredWidth(450);
					break;
				case 2:
					c.setPreferredWidth(450);
					break;
				default:
					c.setPreferredWidth(300);
					break;
			}
		}
		setRowHeight(40);
	}
	
	private class OrderTransferHandler extends TransferHandler {
		
		/**
		 * Local-object flavor carrying an int[] of selected row indices; the transferable below
		 * reports support only for this exact instance.
		 */
		DataFlavor intFlavor;

		public OrderTransferHandler() {
			try {
				// The MIME type names a JVM-local object reference of class int[], so the array is
				// handed over by reference within this JVM.
				intFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=\""
						+ int[].class.getName() + "\"");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				intFlavor = null;
			}
		}

		public boolean canImport(TransferHandler.TransferSupport info) {
			// Check for flavor
			if (!info.isDataFlavorSupported(intFlavor)) {
				return false;
			}

			// The cast holds because the table uses an insert drop mode, which yields
			// JTable.DropLocation objects.
			JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
			int row = dl.getRow();
			int[] rows = getSelectedRows();
			
			// Find maximum and minimum array rows
			int minRow = 1000;
			int maxRow = -1;
			// Scans the selection for its bounds; with an empty selection minRow stays 1000 and
			// maxRow -1, so the test below passes for any smaller row.
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] < minRow)
					minRow = rows[i];
				if (rows[i] > maxRow)
					maxRow = rows[i];
			}
				
			// Ensures that the new row isn't one of the points of the
			// selection, or immediately following it
			if (minRow > row || maxRow < row-1)
				return true;
			
			// With rows 2..3 selected, drop gaps 2, 3 and 4 would leave the block where it is and
			// are refused, while gaps 1 and 5 are accepted.
			return false;
		}

		public boolean importData(TransferHandler.TransferSupport info) {
			// Check if drop or a paste
			if (!info.isDrop())
				return false;

			// Check for flavor
			if (!info.isDataFlavorSupported(intFlavor))
				return false;

			// Get the drop row
			JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
			// Insertion gap index, counted in rows as they stand before the move.
			int destinationRow = dl.getRow();

			// Get Transferable
			Transferable t = info.getTransferable();

			// Get row index data
			int[] rowNumbersBeingMoved;
			try {
				rowNumbersBeingMoved = (int[]) t.getTransferData(intFlavor);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			// Ensures that the new row isn't one of the points of the
			// selection, or immediately following it
			int firstMovingRow = rowNumbersBeingMoved[0];
			// Uses the first and last entries as the block's bounds, which depends on the array
			// being ascending, as getSelectedRows returns it.
			int lastMovingRow = rowNumbersBeingMoved[rowNumbersBeingMoved.length-1];
			if (destinationRow <= lastMovingRow+1 &&
					destinationRow >= firstMovingRow) {
				return false;
			}
			
			// Change list order
			List<Orderable> styles = new ArrayList<Orderable>();
			// Collects the Orderables behind the dragged rows in row order.
			for (int i = 0; i < rowNumbersBeingMoved.length; i++)
				styles.add(model.getOrderable(rowNumbersBeingMoved[i]));
			Integer orderNumberAtInsert;
			// A gap past the last row maps to null, which the tracker treats as placing after all
			// groups; otherwise the entries take the order of the row now at the gap.
			if (destinationRow >= model.getRowCount())
				orderNumberAtInsert = null;
			else
				orderNumberAtInsert = model.getOrderable(destinationRow).getOrder();
			orderTracker.insertOrMoveToOrderNumberPreservingLinkageState(styles, orderNumberAtInsert);
			
			// Reselect curves
			int index1;
			// Moving up, the block starts at the gap; moving down, the rows above the gap shift up
			// by the block size, so moving row 1 to gap 4 selects row 3.
			if (lastMovingRow > destinationRow)
				index1 = destinationRow;
			else
				index1 = destinationRow - rowNumbersBeingMoved.length;
			getSelectionModel().setSelectionInterval(index1, index1 + rowNumbersBeingMoved.length - 1);
			return false;
		}

		public void exportDone(JComponent c, Transferable t, int action) {
		}

		public int getSourceActions(JComponent c) {
			// Only moves are offered to the drag system.
			return TransferHandler.MOVE;
		}

		protected Transferable createTransferable(JComponent c) {
			JTable table = (JTable) c;
			// Captured at drag start; this array is what importData later reads back.
			final int[] values = table.getSelectedRows();

			return new Transferable() {

				public Object getTransferData(DataFlavor flavor)
						throws UnsupportedFlavorException, IOException {
					return values;
				}

				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { intFlavor };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return flavor == intFlavor;
				}
			};
		}
	}
}
