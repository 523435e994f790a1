/*
 * A Swing table that lists track styles by order number, lets the user drag a contiguous block of
 * rows to a new position, and lets them link or unlink rows that share an order number. The table
 * never edits its model directly: it reads rows and linkage facts from TrackOrderTableModel and
 * sends moves, links and unlinks to the OrderTracker. A selection listener widens each selection
 * to whole linked groups, then enables the link or the unlink button. A nested transfer handler
 * carries the selected row indices as an int array, and a mouse listener tracks the hovered row
 * for highlighting.
 */
package gui.newplot.tables.ordering;

import gui.table.rendererseditors.CustomFontRenderer;
import gui.table.rendererseditors.LinkedTrackRenderer;
import gui.table.rendererseditors.TrackStyleRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jvnet.lafwidget.animation.FadeConfigurationManager;
import org.jvnet.lafwidget.animation.FadeKind;

import plot.settings.TrackStyle;

public class TrackOrderTable extends JTable {
	
	private static Color rolloverColor = new Color(255, 240, 195);
	/**
	 * Row under the mouse, or -1 when there is none; prepareRenderer reads it to paint the
	 * highlight.
	 */
	private int rollOverRowIndex = -1;
	private final TrackOrderTableModel model;
	private final OrderTracker orderTracker;
	private final JButton linkButton;
	private final JButton unlinkButton;
	
	public TrackOrderTable(TrackOrderTableModel model, OrderTracker orderTracker, JButton linkButton, JButton unlinkButton) {
		super();
		this.model = model;
		this.orderTracker = orderTracker;
		this.linkButton = linkButton;
		this.unlinkButton = unlinkButton;
		this.setModel(model);
		getTableHeader().setReorderingAllowed(false);
		// With INSERT_ROWS the drop location names a gap before a row, from 0 to the row count,
		// which is what canImport, importData and supportsDrop expect.
		setDropMode(DropMode.INSERT_ROWS);
		setDragEnabled(true);
		// A single interval keeps the selection contiguous, so the first and last selected indices
		// bound the whole block in the selection listener and the transfer handler.
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		setTransferHandler(new OrderTransferHandler());
		RollOverListener lst = new RollOverListener();
		addMouseMotionListener(lst);
		addMouseListener(lst);
		setDefaultRenderer(TrackStyle.class, new TrackStyleRenderer(450, 200, true));
		setDefaultRenderer(Integer.class, new CustomFontRenderer());
		setDefaultRenderer(String.class, new LinkedTrackRenderer(model));
		TableColumn column = null;
        // Widths are set by column index: order is narrow, name and style are wide.
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            switch (i) {
            case 0:
                column.setPreferredWidth(50);
                break; 
            case 1:
                column.setPreferredWidth(450);
                break;
            case 2: 
            	column.setPreferredWidth(450);
            	break;
            default:
            	column.setPreferredWidth(300);
     
            }
        }
        setRowHeight(40);
        // Turns off the look-and-feel widget library's rollover and selection fade animations for
        // this table.
        FadeConfigurationManager.getInstance().disallowFades(FadeKind.ROLLOVER, this);
        FadeConfigurationManager.getInstance().disallowFades(FadeKind.SELECTION, this);
        // Both buttons stay disabled until a settled selection of at least two rows exists.
        linkButton.setEnabled(false);
        unlinkButton.setEnabled(false);
        initListeners();
	}

	public void initListeners() {
		this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent ev) {
				// While a selection is still being dragged out, both buttons stay off and only the
				// final event decides.
				if (ev.getValueIsAdjusting()) {
					linkButton.setEnabled(false);
			        unlinkButton.setEnabled(false);
					return;
				}
				int[] rows = getSelectedRows();
				if (rows.length == 0) {
					linkButton.setEnabled(false);
	        		unlinkButton.setEnabled(false);
	        		return;
				}
				// Extend the selection so that linked groups are always selected as a whole
				List<Integer> allRows = new ArrayList<Integer>();
				// Example with orders [1,2,2,3,3,4] and rows 2–3 selected: row 1 matches row 2's
				// order and row 4 matches row 3's, so allRows is 1..4. Because it is larger than
				// the selection, the interval is reset and the listener runs again; that time
				// nothing is added and the button logic runs.
				for (int i = 0; i < model.getRowCount(); i++) {
					if (i < rows[0]) {
						if (model.getOrderable(i).getOrder().equals(model.getOrderable(rows[0]).getOrder())) {
							allRows.add(i);
						}
					} else if (i <= rows[rows.length-1]) {
						allRows.add(i);
					} else {
						if (model.getOrderable(i).getOrder().equals(model.getOrderable(rows[rows.length-1]).getOrder())) {
							allRows.add(i);
						}
					}
				}
				if (allRows.size() > rows.length) {
					getSelectionModel().setSelectionInterval(allRows.get(0), allRows.get(allRows.size()-1));
					return;
				}
				// A single row can be neither linked nor unlinked.
				if (rows.length < 2) {
					linkButton.setEnabled(false);
	        		unlinkButton.setEnabled(false);
	        		return;
				}
				// If every selected row has the same order, only unlinking makes sense; otherwise
				// only linking does.
				boolean allSameLinked = model.areAllRowsInSameLinkedGroup(rows);
				linkButton.setEnabled(allSameLinked == false);
        		unlinkButton.setEnabled(allSameLinked == true);
			}
		});
		linkButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				int[] rows = getSelectedRows();
				Orderable[] orderables = model.getOrderables(rows);
				boolean success = orderTracker.linkOrderables(orderables);
				// A false result means the tracker refused the link; the user is told and nothing
				// else changes here.
				if (success == false) {
					JOptionPane.showMessageDialog(getRootPane(), "Sorry.  Combining these tracks is not supported.");
				}
			}
		});
		unlinkButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				int[] rows = getSelectedRows();
				Orderable[] orderables = model.getOrderables(rows);
				// Sorting by order puts orderables with the same order number next to each other,
				// so the loop can gather them by comparing with the current order.
				Arrays.sort(orderables, new Comparator<Orderable>() {

					@Override
					public int compare(Orderable o1, Orderable o2) {
						return o1.getOrder().compareTo(o2.getOrder());
					}
				});
				List<Orderable> sameOrderOrderables = new ArrayList<Orderable>();
				Integer currentOrder = null;
				for (int i = 0; i < orderables.length; i++) {
					if (currentOrder == null) {
						currentOrder = orderables[i].getOrder();
						sameOrderOrderables.clear();
						sameOrderOrderables.add(orderables[i]);
					} else if (currentOrder.equals(orderables[i].getOrder())) {
						sameOrderOrderables.add(orderables[i]);
					} else if (!currentOrder.equals(orderables[i].getOrder())) {
						if (sameOrderOrderables.size() > 1) {
							orderTracker.unlinkOrderables(sameOrderOrderables.toArray(new Orderable[sameOrderOrderables.size()]));
						}
						sameOrderOrderables.clear();
						currentOrder = orderables[i].getOrder();
					}
				}
				// The loop never flushes the last gathered run, so it is unlinked here if it holds
				// more than one orderable.
				if (sameOrderOrderables.size() > 1) {
					orderTracker.unlinkOrderables(sameOrderOrderables.toArray(new Orderable[sameOrderOrderables.size()]));
				}
			}
		});
	}
	
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		// The colours are applied after the renderer has set its own, so the hovered row's
		// highlight wins over the selection colouring.
		boolean rollOver = row == rollOverRowIndex;
	    Component c = super.prepareRenderer(renderer, row, column);
	    if (rollOver) {
	      c.setForeground(getSelectionForeground());
	      c.setBackground(rolloverColor);
	    }
	    return c;
	}
	
	private class RollOverListener extends MouseInputAdapter {
		@Override
		public void mouseExited(MouseEvent e) {
			// Leaving the table clears the highlight; repainting removes the old one.
			rollOverRowIndex = -1;
			TrackOrderTable.this.repaint();
		}

	    @Override
	    public void mouseMoved(MouseEvent e) {
	      // rowAtPoint returns -1 below the last row, which also clears the highlight; the table
	      // is repainted only when the hovered row changes.
	      int row = rowAtPoint(e.getPoint());
	      if (row != rollOverRowIndex) {
	        rollOverRowIndex = row;
	        TrackOrderTable.this.repaint();
	      }
	    }
	}

	private class OrderTransferHandler extends TransferHandler {
		
		DataFlavor intFlavor;
		
		public OrderTransferHandler() {
			try {
				// A JVM-local object reference flavor for int[] passes the row array itself within
				// this JVM. If the class lookup fails, the flavor stays null.
				intFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=\"" + int[].class.getName() + "\"");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				intFlavor = null;
			}
		}
		
		@Override
		public boolean canImport(TransferSupport info) {
			if (info.isDataFlavorSupported(intFlavor) == false) {
				return false;
			}
			JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
			int row = dl.getRow();
			int[] rows = TrackOrderTable.this.getSelectedRows();

			int minRow = 1000;
			int maxRow = -1;
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] < minRow) minRow = rows[i];
				if (rows[i] > maxRow) maxRow = rows[i];
			}
			// The gap must lie outside the block and its trailing edge. For rows 3–5, gaps 3 to 6
			// would leave the order unchanged, so only gaps below 3 or above 6 pass. supportsDrop
			// additionally rejects gaps inside a linked group.
			boolean useful = (minRow > row || maxRow < row-1);
			boolean allowed = model.supportsDrop(row);
			return useful && allowed;
		}

		@Override
		public boolean importData(TransferSupport info) {
			if (!info.isDrop()) {
				return false;
			}
			if (info.isDataFlavorSupported(intFlavor) == false) {
				return false;
			}
			JTable.DropLocation dl = (JTable.DropLocation) info.getDropLocation();
			int destinationRow = dl.getRow();
			Transferable t = info.getTransferable();
			int[] rowNumbersBeingMoved;
			
			try {
				rowNumbersBeingMoved = (int[]) t.getTransferData(intFlavor);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// The same rejection is repeated here using the transferred indices: a drop at the
			// first row up to one past the last row is ignored.
			int firstMovingRow = rowNumbersBeingMoved[0];
			int lastMovingRow = rowNumbersBeingMoved[rowNumbersBeingMoved.length-1];
			if (destinationRow <= (lastMovingRow+1) && destinationRow >= firstMovingRow) {
				return false;
			}
			List<Orderable> styles = new ArrayList<Orderable>();
			for (int i = 0; i < rowNumbersBeingMoved.length; i++) {
				styles.add(model.getOrderable(rowNumbersBeingMoved[i]));
			}
			Integer orderNumberAtInsert;
			// A drop after the last row has no row to take an order number from, so null is
			// passed.
			if (destinationRow >= model.getRowCount()) {
				orderNumberAtInsert = null;
			} else {
				orderNumberAtInsert = model.getOrderable(destinationRow).getOrder();
			}
			orderTracker.insertOrMoveToOrderNumberPreservingLinkageState(styles, orderNumberAtInsert);
			// Reselects the moved block at its new place. Rows 5–6 dropped at gap 2 give index1 =
			// 2, selecting 2–3. Rows 1–2 dropped at gap 6 give 6 − 2 = 4, selecting 4–5.
			int index1 = lastMovingRow > destinationRow ? destinationRow : destinationRow-rowNumbersBeingMoved.length;
			getSelectionModel().setSelectionInterval(index1, index1+rowNumbersBeingMoved.length-1);
			// Returns false even after a move. Because exportDone does nothing, nothing after the
			// drop acts on this result.
			return false;
		}

		
		@Override
		public void exportDone(JComponent c, Transferable t, int action) {
			return;
		}

		@Override
		public int getSourceActions(JComponent c) {
			
			// Only moving is offered; copying rows is not.
			return MOVE;
		}

		@Override
		protected Transferable createTransferable(JComponent c) {

			JTable table = (JTable) c;
			// Row indices are captured when the drag starts. The same array is returned for any
			// requested flavor.
			final int[] values = table.getSelectedRows();

			return new Transferable() {
			
				@Override
				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
					return values;
				}
				
				@Override
				public DataFlavor[] getTransferDataFlavors() {				
					return new DataFlavor[]{intFlavor};
				}
				
				@Override
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					// Flavors are compared by identity, so only this handler's own flavor instance
					// is accepted.
					return flavor == intFlavor;
				}
			};
		}
		
	}

}
