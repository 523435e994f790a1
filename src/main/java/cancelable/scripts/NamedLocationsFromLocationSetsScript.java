/*
 * Fetches the locations of each location set from the database and skips any longer than
 * maxLocationLength. Each location is named from its first annotation string, else optionally its
 * coordinate string, else an empty name. The list is returned sorted by NamedLocation's natural
 * order. Empty input, a database error, a cancel, going over maxNumberLocations or ending with no
 * locations all end run without success, and no partial list is kept.
 */
package cancelable.scripts;

import annotations.LocationSet;
import annotations.location.Location;
import annotations.location.NamedLocation;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NamedLocationsFromLocationSetsScript extends
		AbstractCancelableScript {
	private final int maxLocationLength;
	private final int maxNumberLocations;
	private final boolean isUseCoordinatesAsNameIfNoAnnoTag;
	/**
	 * Stored as given, not copied.
	 */
	private final List<LocationSet> locationSets;
	
	private List<NamedLocation> results;

	public NamedLocationsFromLocationSetsScript(int maxLocationLength,
			int maxNumberLocations, boolean isUseCoordinatesAsNameIfNoAnnoTag,
			List<LocationSet> locationSets) {
		this.maxLocationLength = maxLocationLength;
		this.maxNumberLocations = maxNumberLocations;
		this.isUseCoordinatesAsNameIfNoAnnoTag = isUseCoordinatesAsNameIfNoAnnoTag;
		this.locationSets = locationSets;
	}

	@Override
	public synchronized void run(CancelRequester cancelRequester,
			ProgressReporter progress) {
		if (isDone) return;
		if (locationSets.isEmpty()) {
			errorReport.addErrorMessage("No Location Sets submitted.");
			isDone = true;
			return;
		}
		// No numeric progress is reported during fetching, only per-set messages.
		progress.setIndeterminate(true);
		List<NamedLocation> finalLocationList = new ArrayList<>();
		DatabaseFetcher df = DatabaseFetcher.getInstance();
		for (LocationSet ls : locationSets) {
			progress.setProgress("Fetching Locations from: " + ls.getName() + "...");
			List<Location> locs;
			try {
				locs = df.locations_GET(ls);
			} catch (SQLException e) {
				errorReport.addErrorMessage("A database error occurred while fetching the Locations");
				Logger.getLogger("log").log(Level.SEVERE, "Location fetch error from script", e);
				isDone = true;
				return;
			}
			if (cancelRequester.isCancelRequested()) {
				isDone = true;
				return;
			}
			for (Location loc : locs) {
				// Over-long locations are skipped silently and never count toward
				// maxNumberLocations.
				if (loc.getLength() > maxLocationLength) continue;
				if (cancelRequester.isCancelRequested()) {
					isDone = true;
					return;
				}
				String[] anno = null;
				// Annotations are queried only for sets flagged as annotated; otherwise anno stays
				// null and the fallbacks below apply.
				if (ls.isContainsAnnotatedLocations()) {
					try {
						anno = df.locationAnno_GET(ls, loc);
					} catch (SQLException e) {
						errorReport.addErrorMessage("A database error occurred while fetching the Location annotations");
						Logger.getLogger("log").log(Level.SEVERE, "Location anno fetch error from script", e);
						isDone = true;
						return;
					}
				}
				String name;
				// Only the first annotation element is used, and a null or empty one falls through
				// to the fallback names.
				if (anno != null && anno[0] != null && !anno[0].isEmpty()) {
					name = anno[0];
				} else if (isUseCoordinatesAsNameIfNoAnnoTag) {
					name = loc.toDetailedNoLengthString();
				} else {
					name = "";
				}
				// Names are capped at 50 characters, so a 60-character annotation keeps its first
				// 50.
				if (name.length()>50) name = name.substring(0, 50);
				// Checked before adding, so exactly maxNumberLocations locations are allowed; one
				// more fails the whole run rather than truncating.
				if (finalLocationList.size() == maxNumberLocations) {
					errorReport.addErrorMessage("Exceeded maximum number of Locations allowed: "+
				NumberFormat.getInstance().format(maxNumberLocations));
					isDone = true;
					return;
				}
				finalLocationList.add(new NamedLocation(loc, name));
			}
		}
		if (finalLocationList.isEmpty()) {
			errorReport.addErrorMessage("No valid Locations were found!");
			isDone = true;
			return;
		}
		progress.setProgress("Sorting "+NumberFormat.getInstance().format(finalLocationList.size()) 
		+" Locations...");
		// Sorting relies on NamedLocation's own compareTo, so the result does not follow the order
		// of the sets or their fetch order.
		Collections.sort(finalLocationList);
		this.results = finalLocationList;
		progress.setProgress("Done!", 100);
		isDone = true;
		finishedSuccessfully = true;
	}

	/**
	 * 
	 * @return the result, otherwise an empty list if
	 *         {@link NamedLocationsFromLocationSetsScript#run(CancelRequester, ProgressReporter)}
	 *         was not called or did not finish successfully.
	 */
	public List<NamedLocation> getResult() {
		if (!finishedSuccessfully) return new ArrayList<>();
		return results;
	}

}
