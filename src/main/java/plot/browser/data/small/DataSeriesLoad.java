package plot.browser.data.small;

import annotations.DataSet;
import annotations.enums.Sort;
import annotations.location.NumberedLocation;

import data.filters.DataFilter;

import gui.interfaces.TicketCompletionListener;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import utilities.gui.WorkBatchTicket;
import utilities.gui.WorkTicket;

/**
 * Loads a data set's locations and values in numbered batches, one cache per sort order. Each
 * batch is fetched once on a background thread, and the result is stored on the Swing event
 * thread.
 */
public class DataSeriesLoad {

	private final int batchSize;
	private final DataSet dataSet;
	private final DataFilter optionalFilter;
	private Integer numberLocations = null;
	
	/**
	 * Per sort order, this maps a batch number to its loaded list. An entry, even an empty list,
	 * means later requests for that batch complete at once without fetching.
	 */
	private Map<Sort, Map<Integer, NumberedLocationList>> sort2batch2locVal; 
	/**
	 * Per sort order, this maps a batch number to the ticket loading it. A null value means the
	 * load has finished and nothing is in flight.
	 */
	private Map<Sort, Map<Integer, WorkBatchTicket<DataSeriesLoad>>> sort2batch2loading;

	public DataSeriesLoad(final DataSet ds, DataFilter optionalFilter, int batchSize){
		this.dataSet = ds;
		this.batchSize = batchSize;
		this.optionalFilter = optionalFilter;
		
		sort2batch2locVal = new HashMap<Sort, Map<Integer,NumberedLocationList>>();
		sort2batch2locVal.put(Sort.ascending, new HashMap<Integer, NumberedLocationList>());
		sort2batch2locVal.put(Sort.descending, new HashMap<Integer, NumberedLocationList>());
		sort2batch2loading = new HashMap<Sort, Map<Integer, WorkBatchTicket<DataSeriesLoad>>>();
		sort2batch2loading.put(Sort.ascending, new HashMap<Integer, WorkBatchTicket<DataSeriesLoad>>());
		sort2batch2loading.put(Sort.descending, new HashMap<Integer, WorkBatchTicket<DataSeriesLoad>>());
	}

	/**
	 * This is true only when the stored list holds more than batchSize entries. The fetch range
	 * spans one row more than batchSize, so batch 1 with size 100 asks for 1 to 101.
	 */
	public synchronized boolean isBatchFull(final int batchNum, final Sort sort){
		if (sort2batch2locVal.get(sort).containsKey(batchNum))
			return sort2batch2locVal.get(sort).get(batchNum).getLocs().size()>batchSize;
		return false;
	}
	
	public synchronized NumberedLocationList getDataReturnsNullIfNotAvaliable(final Sort sort, final int batchNum){
		if (sort2batch2locVal.get(sort).containsKey(batchNum))
			return sort2batch2locVal.get(sort).get(batchNum);
		else 
			return null;
	}

	/** Will load and add the location and values to the map in a new thread which the supplied ticket will be notified on its completion.*/
	public synchronized void loadBatch(WorkBatchTicket<DataSeriesLoad> ticket){
		final int batchNum = ticket.getBatchNum();
		final Sort sort = ticket.getSort();
		final Map<Integer, NumberedLocationList> batch2locVal = sort2batch2locVal.get(sort);
		
		//check if either this batch is already loaded
		if (batch2locVal.containsKey(batchNum)){
			ticket.ticketCompleted(this);
			return;
		}
		
		//check if the ticket is already loading this asset	
		if (sort2batch2loading.get(sort).containsKey(batchNum)){
			WorkTicket<DataSeriesLoad> currentTicket = sort2batch2loading.get(sort).get(batchNum);
			//the ticket is currently loading ... 
			if (currentTicket != null){
				// This piggybacks on the ticket already loading the batch instead of starting a
				// second fetch. If that ticket is cancelled, this one retries the load itself
				// unless it was cancelled too.
				boolean notAlreadyResolved =currentTicket.addTicketCompletionListener(new TicketCompletionListener<DataSeriesLoad>() {
					//the ticket being finished was cancelled ... 
					public void ticketCancelled(WorkTicket<DataSeriesLoad> cancelTicket){
						//we can load it ourself
						if (!ticket.isCanceled())
							loadBatch(ticket);
						else 
							ticket.ticketCancelled();
					}
					//the ticket being finished completed, so this one is done too
					public void ticketCompleted(DataSeriesLoad object,WorkTicket<DataSeriesLoad> completedTicket) {
						ticket.ticketCompleted(DataSeriesLoad.this);
					}
				});
				// A false return means the running ticket resolved before the listener was
				// attached, so this ticket mirrors its outcome directly.
				if (!notAlreadyResolved){
					//was just completed .. . might have been cancelled or not
					if (currentTicket.isCanceled())
						ticket.ticketCancelled();
					else
						ticket.ticketCompleted(this);
				}
				return;
			}
		}
		
		//not currently loading this batch and not loaded already
		
		//first dole out if there are no ds in the location set ... 
		if (numberLocations == null){
			try {
				// The location count is queried once and cached. A database error is treated as an
				// empty location set.
				numberLocations = (int) DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(dataSet.getLocationSet());
			} catch (SQLException e) {
				//just put some dummy value...
				numberLocations = 0;				
			}
		}
		
		if (numberLocations==0){
			batch2locVal.put(batchNum, new NumberedLocationList(new ArrayList<NumberedLocation>()));
			ticket.ticketCompleted(this);
			return;
		}
		
		// The batch is registered as loading before the thread starts, so concurrent requests for
		// it attach as listeners.
		sort2batch2loading.get(sort).put(batchNum, ticket);
		
		
		
		
		Thread t = new Thread (new Runnable() {
			public void run(){
				DatabaseFetcher dataFetch = DatabaseFetcher.getInstance();
				try {
					//waits for the filter to finish if needed
					if (optionalFilter!=null){
						// The thread blocks up to 180 seconds for the filter. A timeout takes the
						// same path as a database error.
						boolean success = optionalFilter.startIfNeededAndBlockUntilDone(180, TimeUnit.SECONDS);
						if (!success)
							//not sure if a SQL exception is the best exception here
							throw new SQLException("Filter timed out in Data Browser");
					}
				
					// For batch 2 with batchSize 100, this requests 101 to 201.
					final NumberedLocationList data = dataFetch.data_GET_TOP_X_to_X_FROM_DATA_SET
						(dataSet, (1 + (batchNum - 1)*batchSize), (batchSize * batchNum)+1, sort==Sort.ascending);
					SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						batch2locVal.put(batchNum, data);
						sort2batch2loading.get(sort).put(batchNum, null);
						ticket.ticketCompleted(DataSeriesLoad.this);
					}
				});
				} catch (SQLException e) {
					e.printStackTrace();
					
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							// On failure an empty list is cached, so later requests for this batch
							// complete with no data rather than retrying, and the ticket is
							// cancelled.
							batch2locVal.put(batchNum, new NumberedLocationList(new ArrayList<NumberedLocation>()));
							sort2batch2loading.get(sort).put(batchNum, null);
							ticket.ticketCancelled();
							Logger.getLogger("log").log(Level.SEVERE, "Failed to load DataSeriesBrowser data");
						}
					});
				}
			}
		});
	
		t.start();
		
	}

	public boolean isFiltered() {
		return optionalFilter != null;
	}
	
	public boolean isNoLocations(){
		return numberLocations!=null && numberLocations==0;
	}

	

	public int getBatchSize() {
		return batchSize;
	}

	public DataSet getDataSet() {
		return dataSet;
	}
}
