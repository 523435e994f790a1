/*
 * Pages through the numbered locations of one of several data sets in a Swing combo box, showing
 * each location's value, nearest gene and description, with extra items that jump to the previous
 * or next page. selectDataSet shows a loading item, disables the combo, queues a WorkBatchTicket
 * and asks that data set's DataSeriesLoad to load the batch. When the ticket completes,
 * ticketCompleted checks that it is the newest queued ticket, records the page in
 * currentDisplayState and calls displayData, which rebuilds the items and applies the requested
 * first or last selection. Registered location listeners receive null whenever the list is cleared
 * and a location when a data row is picked; picking a page item loads the neighbouring page
 * instead. Every method that changes this state is synchronized on the instance.
 */
package plot.browser.data.small;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.Sort;
import annotations.location.Location;
import annotations.location.NumberedLocation;
import annotations.location.gene.GeneAnno;

import gui.interfaces.SelectionListener;
import gui.interfaces.TicketCompletionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.ResizableFontJLabel;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jvnet.substance.api.renderers.SubstanceDefaultListCellRenderer;

import plot.browser.data.big.DataBrowserSearchSettings;
import plot.browser.data.big.DataBrowserView;
import plot.browser.data.big.DataSearchPanel;

import settings.GlobalSettings;

import utilities.gui.WorkBatchTicket;
import utilities.gui.WorkTicket;

/**
 * This class represents the combo box used to display locations, values,
 * and the closest gene of each location.
 */
public class DataSeriesComboRefined implements TicketCompletionListener<DataSeriesLoad> {
	// ---- Objects to manage listeners ------------------------------------------
	Set<SelectionListener<Location>> listeners = new HashSet<SelectionListener<Location>>();

	// ---- Fields for tracking data and display settings ------------------------
	private static int PAGE_SIZE = DataSearchPanel.PAGE_SIZE;
	/**
	 * Gene set that getGeneText searches for each row's nearest gene; when it is null every row
	 * shows "N/A".
	 */
	private final LocationSet geneSet;
	boolean sortAscending;
	private final GenericComboBox<DataPanel> combo;
	/**
	 * One loader per known data set; selectDataSet ignores any data set that is not a key here.
	 */
	private final Map<DataSet, DataSeriesLoad> dataset2data;
	/**
	 * The four placeholder panels carry no location and are shared instances, because selectNext,
	 * selectBefore and the selection listener recognise them by identity (==).
	 */
	private final DataPanel prevBatchComboItem;
	private final DataPanel emptyComboItem;
	private final DataPanel nextBatchComboItem;
	private final DataPanel loadingDataComboItem;
	/**
	 * Set only when a ticket completes, so it describes the page on screen rather than the one
	 * loading; null until the first load finishes.
	 */
	private DisplayState currentDisplayState = null;
	/**
	 * Outstanding tickets in issue order; a completed ticket is displayed only if it is still the
	 * last one added.
	 */
	private final LinkedList<WorkBatchTicket<DataSeriesLoad>> ticketQueue = new LinkedList<WorkBatchTicket<DataSeriesLoad>>();

	/**
	 * The combo starts with no items, so nothing is shown until selectDataSet is called.
	 */
	public DataSeriesComboRefined(List<DataSet> datasets, LocationSet geneSet) {
		this.dataset2data = new HashMap<DataSet, DataSeriesLoad>();
		for (DataSet ds : datasets) {
			this.dataset2data.put(ds, new DataSeriesLoad(ds, null, PAGE_SIZE));
		}

		this.geneSet = geneSet;
		this.emptyComboItem = new DataPanel();
		this.emptyComboItem.setLayout(new BorderLayout());
		this.emptyComboItem.setBorder(new BevelBorder(BevelBorder.LOWERED));
		JLabel emptyLabel = new JLabel("<html><b><i> -- No data available --");
		emptyLabel.setForeground(Color.WHITE);
		emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.emptyComboItem.add(emptyLabel, BorderLayout.CENTER);

		this.prevBatchComboItem = new DataPanel();
		this.prevBatchComboItem.setLayout(new BorderLayout());
		this.prevBatchComboItem.setBorder(new BevelBorder(BevelBorder.LOWERED));
		JLabel prevLabel = new JLabel("<html><b><i> -- Jump to previous " + PAGE_SIZE
				+ " locations --");
		prevLabel.setForeground(Color.WHITE);
		prevLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.prevBatchComboItem.add(prevLabel, BorderLayout.CENTER);

		this.nextBatchComboItem = new DataPanel();
		this.nextBatchComboItem.setLayout(new BorderLayout());
		this.nextBatchComboItem.setBorder(new BevelBorder(BevelBorder.LOWERED));
		JLabel nextLabel = new JLabel("<html><b><i> -- Jump to next " + PAGE_SIZE + " locations --");
		nextLabel.setForeground(Color.WHITE);
		nextLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.nextBatchComboItem.add(nextLabel, BorderLayout.CENTER);

		this.loadingDataComboItem = new DataPanel();
		this.loadingDataComboItem.setLayout(new BorderLayout());
		this.loadingDataComboItem.setBackground(Color.BLACK);
		this.loadingDataComboItem.setBorder(new BevelBorder(BevelBorder.LOWERED));
		JLabel loadingLabel = new JLabel("<html><b><i> -- Loading Data --");
		loadingLabel.setForeground(Color.YELLOW);
		loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
		loadingLabel.setVerticalAlignment(SwingConstants.CENTER);
		this.loadingDataComboItem.add(loadingLabel, BorderLayout.CENTER);

		// The custom renderer lets each DataPanel draw itself as its own list cell.
		this.combo = new GenericComboBox<DataPanel>(new ArrayList<DataPanel>());
		this.combo.getJComboBox().setRenderer(new MyRenderer());
		this.combo.getJComboBox().setMaximumRowCount(25);
		this.combo.getJComboBox().getInsets(new Insets(0, 0, 0, 0));
		this.combo.getJComboBox().setDoubleBuffered(false);
		
	}

	/**
	 * Replaces the loader for ds with a new one and, if ds is the data set on screen, reloads page
	 * 1 with the same sort and selects its first row.
	 */
	public synchronized void updatedDataSet(DataSet ds) {
		this.dataset2data.put(ds, new DataSeriesLoad(ds, null, PAGE_SIZE));
		if (this.currentDisplayState != null)
			if (this.currentDisplayState.dataSet == ds)
				selectDataSet(ds, SelectRequest.SelectFirstInList, currentDisplayState.sort, 1, null);
	}

	public synchronized void selectDataSet(DataSet newDataSet, SelectRequest selectRequest,
			Sort sort, int batchNum, SelectionListener<Location> optionalListener) {
		// An unknown data set is ignored and the current display is left as it is.
		if (!this.dataset2data.containsKey(newDataSet))
			return;
		// Listeners are detached before the items are cleared so that clearing and adding the
		// loading item fire no navigation; location listeners get null to mean nothing is
		// selected.
		this.combo.removeAllListeners();
		this.notifyListeners(null);
		this.combo.removeAll();
		this.combo.getJComboBox().repaint();
		this.combo.addObjectToEndOfList(this.loadingDataComboItem);
		this.combo.setFirstObjectAsSelected();
		this.combo.getJComboBox().repaint();
		// While disabled, selectNext and selectBefore return false; displayData enables the combo
		// again unless the page is empty.
		this.combo.getJComboBox().setEnabled(false);

		// The ticket carries the batch number, sort and select request so that ticketCompleted can
		// pass them to displayData.
		WorkBatchTicket<DataSeriesLoad> ticket = new WorkBatchTicket<DataSeriesLoad>(batchNum, sort,
				selectRequest);
		// The optional listener hears only the selection made when this batch is displayed; its
		// listeners are removed once the ticket completes or is cancelled.
		if (optionalListener != null)
			ticket.addListener(optionalListener);
		// Queued and subscribed before loadBatch runs, so a completion reported at any time finds
		// the ticket in the queue; getLast on an empty LinkedList would throw.
		this.ticketQueue.add(ticket);
		ticket.addTicketCompletionListener(this);
		this.dataset2data.get(newDataSet).loadBatch(ticket);
	}

	public JComboBox getJComboBox() {
		return this.combo.getJComboBox();
	}

	/*
	 * Selects the given item if the given data set and batch are still the
	 * ones displayed.
	 */
	public synchronized void selectItemIfStillSameBatch(int item, DataSet ds, int batchNum) {
		if (this.currentDisplayState == null)
			return;
		if (this.currentDisplayState.batchNum == batchNum && this.currentDisplayState.dataSet == ds) {
			int numItems = this.combo.getJComboBox().getItemCount();
			// item is a 1-based position within the page: on page 1 position 3 is index 2, while
			// on later pages the previous-page item sits at index 0, so position 3 is index 3.
			if (batchNum == 1)
				item--;
			if (item < numItems)
				this.combo.getJComboBox().setSelectedIndex(item);
		}
	}

	public synchronized void selectPrevBatch(SelectRequest selectRequest,
			SelectionListener<Location> optionalListener) {
		// Page 1 has no previous page, so the call only prints a message and changes nothing.
		if (this.currentDisplayState == null || this.currentDisplayState.batchNum == 1) {
			System.out.println("Coding error...");
			return;
		}
		selectDataSet(this.currentDisplayState.dataSet, selectRequest, this.currentDisplayState.sort,
				this.currentDisplayState.batchNum - 1, optionalListener);
	}

	/**
	 * No upper bound is checked; the next-page item is offered only when the current batch is
	 * full.
	 */
	public synchronized void selectNextBatch(SelectRequest selectRequest,
			SelectionListener<Location> optionalListener) {
		if (this.currentDisplayState == null) {
			System.out.println("Coding error...");
			return;
		}
		selectDataSet(this.currentDisplayState.dataSet, selectRequest, this.currentDisplayState.sort,
				this.currentDisplayState.batchNum + 1, optionalListener);
	}

	/**
	 * Returns whether the move was handled. With 10 items whose last is the next-page item, index
	 * 8 is the last data row, so the next page is loaded with its first row selected; on the final
	 * index it returns false.
	 */
	public synchronized boolean selectNext(final SelectionListener<Location> listener) {
		if (!this.combo.getJComboBox().isEnabled())
			return false;
		int index = this.combo.getJComboBox().getSelectedIndex();
		int lastIndex = this.combo.getJComboBox().getItemCount() - 1;
		if (index == lastIndex - 1
				&& this.combo.getJComboBox().getItemAt(lastIndex) == this.nextBatchComboItem) {
			selectNextBatch(SelectRequest.SelectFirstInList, listener);
			return true;
		} else if (index == lastIndex) {
			return false;
		} else {
			this.combo.getJComboBox().setSelectedIndex(index + 1);
			listener.newSelection(this.combo.getCurrentSelectedObject().getDataPanelLocation());
			return true;
		}
	}

	/**
	 * Index 1 with the previous-page item at index 0 is the first data row, so moving back loads
	 * the previous page with its last row selected; index 0 returns false.
	 */
	public synchronized boolean selectBefore(final SelectionListener<Location> listener) {
		if (!this.combo.getJComboBox().isEnabled())
			return false;
		int index = this.combo.getJComboBox().getSelectedIndex();
		if (index == 1 && this.combo.getJComboBox().getItemAt(0) == this.prevBatchComboItem) {
			selectPrevBatch(SelectRequest.SelectLastInList, listener);
			return true;
		} else if (index > 0) {
			this.combo.getJComboBox().setSelectedIndex(index - 1);
			listener.newSelection(this.combo.getCurrentSelectedObject().getDataPanelLocation());
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Display the given data, including calculating bp distances to closest
	 * gene (for display only). At the same time, set prev/next buttons and
	 * labels.
	 * 
	 * Selects the request selection.
	 */
	private synchronized void displayData(DataSeriesLoad data, SelectRequest selectRequest,
			int batchNum, Sort sort, Set<SelectionListener<Location>> optionalListeners) {
		// Listeners are detached while the items are rebuilt, so the placeholder and page items
		// added below trigger no navigation.
		this.combo.removeAllListeners();
		this.notifyListeners(null);

		// Pull relevent data from DataSeriesLoad object
		NumberedLocationList lns;
		boolean isNotLastBatch;
		boolean isEmpty;
		// A null result is shown like an empty page: only the empty item is listed and the combo
		// stays disabled.
		if (data == null) {
			System.out.println("unexpected null result...");
			lns = new NumberedLocationList(new ArrayList<NumberedLocation>());
			isNotLastBatch = false;
			isEmpty = true;
		} else {
			// get data
			lns = data.getDataReturnsNullIfNotAvaliable(sort, batchNum);
			// When the loader has no data for this sort and batch, an empty list is used so the
			// empty item is shown.
			if(lns == null) {
				Logger.getLogger("log").log(Level.SEVERE, "DataSeriesLoad returned null");
				System.out.println("unexpected null result#2...");
				lns = new NumberedLocationList(new ArrayList<NumberedLocation>());
			}
			// A full batch means more locations may follow. In that case its last loaded location
			// is not given a row, and the next-page item takes its place.
			isNotLastBatch = data.isBatchFull(batchNum, sort);
			isEmpty = lns.getLocs().size() == 0;
		}

		// create combo items
		int numPanels = lns.getLocs().size();
		// numPanels only sizes the list: data rows plus one slot each for the next-page and
		// previous-page items.
		if (isNotLastBatch)
			numPanels++;
		if (batchNum != 1)
			numPanels++;
		List<DataPanel> comboItem = new ArrayList<DataPanel>(numPanels);

		// Add the previous batch entry
		if (batchNum != 1)
			comboItem.add(this.prevBatchComboItem);

		if (!isEmpty) {
			List<NumberedLocation> lnsData = lns.getLocs();
			// Row text colour scales with distance from the first value over the first-to-last
			// range. With first 2.0, last 6.0 and value 5.0, colorVal is 3/4 of 255, or 191: red
			// (191,0,0) when ascending, green otherwise. If every value is equal, 0/0 gives NaN,
			// which casts to 0, so rows are black.
			if (lns.isDecimal()) {
				double firstVal = lnsData.get(0).getDoubleValue();
				double lastVal = lnsData.get(lnsData.size() - 1).getDoubleValue();
				double range = Math.abs(lastVal - firstVal);
				// The range still spans to the last loaded value, including one left without a
				// row.
				int stop = isNotLastBatch ? lnsData.size() - 1 : lnsData.size();
				for (int i = 0; i < stop; i++) {
					NumberedLocation loc = lnsData.get(i);
					Double val = loc.getDoubleValue();
					double diffFromFirst = Math.abs(val - firstVal);
					// Within a batch ordered by value, every row lies between the first and last
					// values, which keeps colorVal within the 0 to 255 that Color accepts.
					int colorVal = (int) ((diffFromFirst / range) * 255);
					java.awt.Color color;
					if (sort == Sort.ascending) {
						color = new Color(colorVal, 0, 0);
					} else {
						color = new Color(0, colorVal, 0);
					}
					comboItem.add(new DataPanel(loc, val.toString(), color));
				}
			} else {
				Integer firstVal = lnsData.get(0).getIntValue();
				Integer lastVal = lnsData.get(lnsData.size() - 1).getIntValue();
				Integer range = Math.abs(lastVal - firstVal);
				int stop = isNotLastBatch ? lnsData.size() - 1 : lnsData.size();
				for (int i = 0; i < stop; i++) {
					NumberedLocation loc = lnsData.get(i);
					Integer val = loc.getIntValue();
					Integer diffFromFirst = Math.abs(val - firstVal);
					// The cast to double avoids integer division, which would give 0 for every row
					// except one whose value equals the last.
					int colorVal = (int) (((double) diffFromFirst / range) * 255);
					java.awt.Color color;
					if (sort == Sort.ascending) {
						color = new Color(colorVal, 0, 0);
					} else {
						color = new Color(0, colorVal, 0);
					}
					comboItem.add(new DataPanel(loc, val.toString(), color));
				}
			}
		}
		if (isNotLastBatch) {
			comboItem.add(this.nextBatchComboItem);
		}
		// An empty later page lists the previous-page item and then the empty item.
		if (isEmpty) {
			comboItem.add(this.emptyComboItem);
		}

		// add combo items
		this.combo.getJComboBox().setEnabled(!isEmpty);
		// The combo is disabled when empty, so selectNext and selectBefore return false and no row
		// can be picked.
		this.combo.removeAll();
		this.combo.getJComboBox().repaint();
		for (DataPanel item : comboItem)
			this.combo.addObjectToEndOfList(item);
		this.combo.getJComboBox().revalidate();
		this.combo.getJComboBox().repaint();

		// set selection (and notify listeners)
		this.combo.getJComboBox().setEnabled(!isEmpty);
		// Turns combo selections into actions: page items start loading the neighbouring page,
		// placeholder items are ignored, and a data row or null is passed on to the location
		// listeners.
		this.combo.addListener(new SelectionListener<DataPanel>() {
			@Override
			public synchronized void newSelection(DataPanel object) {
				Location loc = null;
				if (object != null) {
					if (object == nextBatchComboItem) {
						selectNextBatch(SelectRequest.SelectFirstInList, null);
						return;
					}
					if (object == prevBatchComboItem) {
						selectPrevBatch(SelectRequest.SelectLastInList, null);
						return;
					}
					if (object == loadingDataComboItem || object == emptyComboItem) {
						return;
					}
					loc = object.getDataPanelLocation();
				}
				notifyListeners(loc);
			}
		});
		// On page 1 the first data row is index 0. The combo's own listeners are notified
		// explicitly so location listeners hear the new selection, and the optional listeners are
		// told separately.
		if (batchNum == 1 && !isEmpty) {// first batch
			switch (selectRequest) {
				case SelectFirstInList:
					this.combo.setFirstObjectAsSelected();
					this.combo.notifyListeners();
					for (SelectionListener<Location> listener : optionalListeners)
						listener.newSelection(this.combo.getCurrentSelectedObject()
								.getDataPanelLocation());

					break;
				case SelectLastInList:
					// With a next-page item at the end, the last data row is the second-to-last
					// item; otherwise it is the last item.
					if (isNotLastBatch) {
						// select second to last item
						this.combo.getJComboBox().setSelectedIndex(
								this.combo.getJComboBox().getItemCount() - 2);
						for (SelectionListener<Location> listener : optionalListeners)
							listener.newSelection(this.combo.getCurrentSelectedObject()
									.getDataPanelLocation());
					} else {// last batch, select last item
						this.combo.getJComboBox().setSelectedIndex(
								this.combo.getJComboBox().getItemCount() - 1);
						for (SelectionListener<Location> listener : optionalListeners)
							listener.newSelection(this.combo.getCurrentSelectedObject()
									.getDataPanelLocation());
					}
					break;
				default:
					break;
			}
		} else if (!isEmpty) {// subsequent batch
			// Past page 1, index 0 holds the previous-page item, so the first data row is index 1.
			switch (selectRequest) {
				case SelectFirstInList:
					// select 2nd item (first data item)
					this.combo.getJComboBox().setSelectedIndex(1);
					for (SelectionListener<Location> listener : optionalListeners)
						listener.newSelection(this.combo.getCurrentSelectedObject()
								.getDataPanelLocation());
					break;
				case SelectLastInList:
					if (isNotLastBatch) {
						// select second to last item
						this.combo.getJComboBox().setSelectedIndex(
								this.combo.getJComboBox().getItemCount() - 2);
						for (SelectionListener<Location> listener : optionalListeners)
							listener.newSelection(this.combo.getCurrentSelectedObject()
									.getDataPanelLocation());
					} else {// last batch, select last item
						this.combo.getJComboBox().setSelectedIndex(
								this.combo.getJComboBox().getItemCount() - 1);
						for (SelectionListener<Location> listener : optionalListeners)
							listener.newSelection(this.combo.getCurrentSelectedObject()
									.getDataPanelLocation());
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * A cancelled ticket is dropped with its optional listeners and the display is left as it is.
	 */
	@Override
	public synchronized void ticketCancelled(WorkTicket<DataSeriesLoad> ticket) {
		System.out.println("Cancelled ticket...");
		WorkBatchTicket<DataSeriesLoad> wbt = (WorkBatchTicket<DataSeriesLoad>) ticket;
		wbt.removeListeners();
		this.ticketQueue.remove(ticket);
	}

	@Override
	public synchronized void ticketCompleted(DataSeriesLoad data, WorkTicket<DataSeriesLoad> ticket) {
		// An older ticket that completes after a newer request is discarded, so after rapid paging
		// only the most recently requested page appears.
		if (this.ticketQueue.getLast() != ticket) {
			this.ticketQueue.remove(ticket);
			return;
		}
		WorkBatchTicket<DataSeriesLoad> wbt = (WorkBatchTicket<DataSeriesLoad>) ticket;
		// The display state is updated before displayData, because selections made there can
		// trigger selectNextBatch or selectPrevBatch, which read the new page number.
		this.currentDisplayState = new DisplayState(wbt.getBatchNum(), wbt.getSort(),
				data.getDataSet());
		displayData(data, wbt.getSelectRequest(), wbt.getBatchNum(), wbt.getSort(),
				wbt.getListeners());
		wbt.removeListeners();
		this.ticketQueue.remove(wbt);
	}

	public synchronized void addListener(SelectionListener<Location> listener) {
		this.listeners.add(listener);
	}

	public synchronized void removeListener(SelectionListener<Location> listener) {
		this.listeners.remove(listener);
	}

	/**
	 * A null location tells listeners that nothing is selected.
	 */
	public synchronized void notifyListeners(Location loc) {
		for (SelectionListener<Location> listener : this.listeners) {
			listener.newSelection(loc);
		}
	}

	public DataBrowserSearchSettings getCurrentDataBrowserSettings() {
		if (this.currentDisplayState == null)
			return null;
		// Not synchronized. Builds settings for the larger data browser from the page on screen,
		// or returns null before any page has been shown.
		int batch = this.currentDisplayState.batchNum;
		DataSet ds = this.currentDisplayState.dataSet;
		boolean ascending = this.currentDisplayState.sort == Sort.ascending;

		// get settings - start/end
		int start = (batch - 1) * PAGE_SIZE + 1;
		// start and end are 1-based ranks. If PAGE_SIZE were 100, batch 3 would give start 201 and
		// end the smaller of 300 and the data set's location count.
		long maxEntries = DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(ds);
		int end = (int) Math.min(maxEntries, start + PAGE_SIZE - 1);

		// get settings - current
		Integer current = null;
		// The combo index becomes a 1-based position in the page: index 4 is 5 on page 1 but 4 on
		// later pages, where the previous-page item takes index 0. It stays null when nothing is
		// selected or the position falls outside start to end.
		int index = this.combo.getJComboBox().getSelectedIndex();
		if (index >= 0) {
			index++;
			if (batch != 1)
				index--;
			if (index >= 1 && index <= end - start + 1)
				current = Integer.valueOf(index);
		}

		// get data browser settings
		LocationSet ls = ds.getLocationSet().getProjectAnno() == ds.getProjectAnno() ? ds
				.getLocationSet() : null;
		// The location set is passed only when it belongs to the same project annotation as the
		// data set; otherwise null is passed.
		return new DataBrowserSearchSettings(DataBrowserView.TopRibbon,
				ds.getProjectAnno(), ls, ds, ascending, true, start, end, current);
	}

	/**
	 * Gives "N/A" without a gene set and "No Gene" when no gene is found within the search
	 * distance or the query throws (the SQLException is logged). Otherwise it gives the name and
	 * the distance from the location's midpoint to the gene start, formatted with locale grouping,
	 * for example midpoint 1,500 and start 1,200 give "(300bp)".
	 */
	public static String getGeneText(LocationSet geneSet, Location loc) {
		GeneAnno gene = null;
		if (geneSet != null) {
			try {
				gene = DatabaseFetcher
						.getInstance()
						.geneAnno_GET_CLOSEST_TO_LOCATION(
								geneSet,
								loc,
								GlobalSettings.getInstance().getGeneSearchDistance());
			} catch (SQLException e) {
				Logger.getLogger("log").log(Level.SEVERE, "Data Series Combo", e);
				e.printStackTrace();
			}
		}
		String geneText;
		if (gene == null && geneSet != null) {
			geneText = "No Gene";
		} else if (geneSet == null) {
			geneText = "N/A";
		} else {
			geneText = gene.getName()
					+ " ("
					+ NumberFormat.getInstance().format(
							Math.abs(loc.getMidpointRoundDown() - gene.getStart())) + "bp)";
		}
		return geneText;
	}

	/**
	 * Snapshot of the page on screen, used to page back and forth and to reload after
	 * updatedDataSet.
	 */
	private class DisplayState {
		Sort sort;
		int batchNum;
		DataSet dataSet;

		public DisplayState(int batchNum, Sort sort, DataSet dataset) {
			this.batchNum = batchNum;
			this.sort = sort;
			this.dataSet = dataset;
		}
	}

	/**
	 * A combo item showing a value, the closest gene and the location; without
	 * a location it serves as a placeholder item.
	 */
	private class DataPanel extends JPanel {
		private final Location loc;

		public DataPanel() {
			this.loc = null;
		}

		/**
		 * Builds three cells: value, nearest gene and location description. The gene lookup runs
		 * here, so each displayed row costs one database query.
		 */
		public DataPanel(Location loc, String value, Color color) {
			this.loc = loc;

			String geneText = getGeneText(DataSeriesComboRefined.this.geneSet, loc);

			ResizableFontJLabel p = new ResizableFontJLabel(value, 12f, 7f, true, false);
			ResizableFontJLabel g = new ResizableFontJLabel(geneText, 12f, 7f, true, false);
			ResizableFontJLabel c = new ResizableFontJLabel(loc.toDetailedString(), 12f, 7f, true,
					false);
			p.setHorizontalAlignment(SwingConstants.CENTER);
			g.setHorizontalAlignment(SwingConstants.LEFT);
			c.setHorizontalAlignment(SwingConstants.LEFT);
			p.setVerticalTextPosition(SwingConstants.CENTER);
			g.setVerticalTextPosition(SwingConstants.CENTER);
			c.setVerticalTextPosition(SwingConstants.CENTER);
			g.setFont(g.getFont().deriveFont(Font.BOLD));
			p.setForeground(color);
			g.setForeground(new Color(0, 150, 0));

			Border b = new CompoundBorder(new LineBorder(new Color(225, 225, 225), 1),
					new EmptyBorder(0, 3, 0, 3));
			p.setBorder(b);
			g.setBorder(b);
			c.setBorder(b);

			this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			p.setPreferredSize(new Dimension(50, 20));
			p.setMaximumSize(new Dimension(50, 30));
			p.setMinimumSize(new Dimension(50, 20));
			g.setPreferredSize(new Dimension(120, 20));
			g.setMinimumSize(new Dimension(120, 30));
			g.setMaximumSize(new Dimension(120, 30));
			c.setMaximumSize(new Dimension(400, 30));
			this.add(p);
			this.add(g);
			this.add(c);
		}

		public Location getDataPanelLocation() {
			return this.loc;
		}

		/**
		 * Used by the renderer to give placeholder items their black background.
		 */
		public boolean notALocationPanel() {
			return this.loc == null;
		}
	}

	/**
	 * Which data row to select once a batch arrives: the first when paging forward, the last when
	 * paging back.
	 */
	public enum SelectRequest {
		SelectFirstInList, SelectLastInList
	};

	/*
	 * This is the renderer which handles rendering prev and next batch buttons
	 */
	class MyRenderer extends SubstanceDefaultListCellRenderer {
		public MyRenderer() {
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// The superclass is called with a dummy value only to obtain the look-and-feel
			// foreground and background; the DataPanel itself is returned as the cell.
			Component c = super.getListCellRendererComponent(list, "x", index, isSelected,
					cellHasFocus);
			if (value instanceof DataPanel) {
				DataPanel panel = (DataPanel) value;

				// Placeholder items are black, or a doubly darkened selection colour when
				// highlighted.
				if (panel.notALocationPanel()) {
					if (isSelected) {
						panel.setBackground(list.getSelectionBackground().darker().darker());
					} else {
						panel.setBackground(Color.black);
					}
					return panel;
				} else {
					if (isSelected) {
						panel.setForeground(list.getSelectionForeground().darker().darker());
						panel.setBackground(list.getSelectionBackground());
					} else {
						panel.setForeground(c.getForeground());
						panel.setBackground(c.getBackground());
					}
					return panel;
				}
			} else {
				// A value that is not a DataPanel, such as null when nothing is selected, is drawn
				// as the empty item when no data sets exist and as the loading item otherwise.
				if (dataset2data.isEmpty()) {
					return emptyComboItem;
				} else {
					return loadingDataComboItem;
				}
			}
		}
	}

}
