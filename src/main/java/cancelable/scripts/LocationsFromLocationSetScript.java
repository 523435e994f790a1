/*
 * Produces a sorted list of Locations from one Location set, optionally narrowed by strand and by
 * a filter. run takes the Locations from the overlap filter when one is given, or otherwise
 * straight from the database. It then removes those on the unwanted strand and applies the data
 * filter only when no overlap filter was given. Cancellation is checked after the fetch and after
 * the data filter, and an empty final list is an error. The list is sorted and published only on
 * success; getResult returns an empty list otherwise.
 */
package cancelable.scripts;

import annotations.LocationSet;
import annotations.enums.Strand;
import annotations.location.Location;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocationsFromLocationSetScript extends AbstractCancelableScript {

	private final LocationSet locationSet;
	private final Strand strandToKeep;
	/**
	 * Ignored whenever an overlap filter is also supplied; see useDataFilter.
	 */
	private final DataFilter optionalDataFilter;
	private final OverlapFilter optionalOverlapFilter;

	private List<Location> results;
	
	public LocationsFromLocationSetScript (LocationSet locationSet, 
			Strand strandToKeep, DataFilter optionalDataFilter, OverlapFilter optionalOverlapFilter) {
		
		this.locationSet = locationSet;
		this.strandToKeep = strandToKeep;
		this.optionalDataFilter = optionalDataFilter;
		this.optionalOverlapFilter = optionalOverlapFilter;
	}
	
	@Override
	public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
		if (this.isDone) {
			return;
		}
		if (locationSet == null) {
			this.errorReport.addErrorMessage("No Location Set submitted.");
			this.isDone = true;
			return;
		}
		progress.setIndeterminate(true);
		
		List<Location> locations;
		
		if (optionalOverlapFilter != null) {
			// The waiting message appears only when the filter has not finished, and the fetch
			// message replaces it straight away.
			if (!optionalOverlapFilter.isDone()) {
				progress.setProgress("Waiting for overlap filter to complete...");
			}
			progress.setProgress("Fetching " + locationSet.getName() + " Locations from overlap filter...");
			try {
				locations = optionalOverlapFilter.getPassingLocations(true);
			} catch (RuntimeException e) {
				// A RuntimeException from the overlap filter ends the run with an error message
				// and nothing published.
				this.errorReport.addErrorMessage("The overlap filter failed while fetching the Locations");
				Logger.getLogger("log").log(Level.SEVERE, "Overlap filter error from script", e);
				this.isDone = true;
				return;
			}
			
		} else {
			progress.setProgress("Fetching " + locationSet.getName() + " Locations from database...");
			try {
				locations = DatabaseFetcher.getInstance().locations_GET(locationSet);
			} catch (SQLException e) {
				this.errorReport.addErrorMessage("A database error occurred while fetching the Locations");
				Logger.getLogger("log").log(Level.SEVERE, "Location anno fetch error from script", e);
				this.isDone = true;
				return;
			}
		}
		
		if (cancelRequester.isCancelRequested()) {
			this.isDone = true;
			return;
		}
		
		// Strand.Both keeps everything; otherwise the fetched list is filtered in place through
		// its iterator, so that list must support removal.
		if (strandToKeep != Strand.Both) {
			ListIterator<Location> iter = locations.listIterator();
			// true keeps plus-strand Locations and false keeps minus-strand ones.
			boolean strand = (strandToKeep == Strand.Plus);
			
			while (iter.hasNext()) {
				if (iter.next().isPlusStrand() != strand) {
					iter.remove();
				}
			}
		}
		
		// The data filter is skipped when an overlap filter is present, even if both were passed
		// in.
		boolean useDataFilter = (optionalDataFilter != null && optionalOverlapFilter == null);
		if (useDataFilter) {
			if (!optionalDataFilter.isDone()) {
				progress.setProgress("Waiting for data filter to complete...", 0);	
			}
			progress.setProgress("Applying data filter to " + NumberFormat.getInstance().format(locations.size())
					+ " Locations...");
			
			// Blocks this thread for up to 60 seconds; a false result is treated as a timeout and
			// ends the run.
			boolean success = optionalDataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
			if (!success) {
				this.errorReport.addErrorMessage("Sorry, data filter timed out.");
				this.isDone = true;
				return;
			}
			
			// The capacity only sizes the new list from the filter's passing count; the list still
			// grows if more Locations pass.
			List<Location> newLocations = new ArrayList<Location>(optionalDataFilter.getNumPassingIfDone());
			
			for (Location l : locations) {
				// Membership is tested by the Location's unique ID rather than by the object
				// itself.
				if (optionalDataFilter.passes(l.getUNIQUE_ID())) {
					newLocations.add(l);
				}
			}
			// The old list is cleared before the reference is replaced.
			locations.clear();
			locations = newLocations;
		}
		
		if (cancelRequester.isCancelRequested()) {
			this.isDone = true;
			return;
		}
		
		if (locations.isEmpty()) {
			this.errorReport.addErrorMessage("No valid Locations remained after filtering!");
			this.isDone = true;
			return;
		}
		
		// Sorted by Location's natural order before publication, so callers receive an ordered
		// list.
		Collections.sort(locations);
		this.results = locations;
		progress.setProgress("Successfully fetched " + NumberFormat.getInstance().format(locations.size())
				+ " Locations...");
		
		this.isDone = true;
		this.finishedSuccessfully = true;
	}
	
	public List<Location> getResult() {
		if (!this.finishedSuccessfully) {
			return new ArrayList<Location>();
		}
		return this.results;
	}
}
