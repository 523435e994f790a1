package utilities.sequence;

import annotations.location.Location;

import gui.interfaces.CancelListener;
import gui.interfaces.SelectionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A basic hit scanner for regular expressions; each sequence is scanned separately against its Location.
 * 
 * Handles scanning of sequences forward and backward (if searches are on both strands).
 * 
 * Never returns partial hit locations.
 */
public class SequenceScannerBasic implements CancelListener {

	/**
	 * Volatile because it is set from one thread and polled by the scanning loop in another.
	 */
	private volatile boolean cancelRequested = false;
	private final List<Location> locations;
	private final List<String> sequences;
	private final boolean plusStrand;
	private final boolean minusStrand;
	private Set<SelectionListener<Location>> listeners = new HashSet<SelectionListener<Location>>();

	public SequenceScannerBasic(List<Location> nonOverlappingLocations, final List<String> plusStrandSequences, final boolean plusStrand,
			final boolean minusStrand) {
		this.locations = nonOverlappingLocations;
		this.sequences = plusStrandSequences;
		this.plusStrand = plusStrand;
		this.minusStrand = minusStrand;
	}

	/**
	 * Synchronized, so scans on one instance run one at a time. Minus-strand hits come from
	 * matching the reverse-complemented pattern against the plus-strand sequence.
	 */
	private synchronized void doScan(final String searchString) {

		final String regexPlus = plusStrand ? searchString : null;
		final String regexMinus = minusStrand ? SequenceUtilities.reverseComplement(searchString): null;

		final Pattern pPlus = plusStrand ? Pattern.compile(regexPlus) : null;
		final Pattern pMinus = minusStrand ? Pattern.compile(regexMinus) : null;
		MatchResult mr;
		int index = -1;
		for (final Location locToScan : locations) {
			index++;// counting up front, so skipped iterations don't cause off-by-one problems
			if (cancelRequested) {
				break;
			}
			// locations and sequences are parallel lists matched by position.
			final String seq = sequences.get(index);
			final Matcher mPlus = plusStrand ? pPlus.matcher(seq) : null;
			final Matcher mMinus = minusStrand ? pMinus.matcher(seq) : null;

			if (plusStrand) {
				while (!cancelRequested && mPlus.find()) {
					mr = mPlus.toMatchResult();

					notifyListeners(getHitLocation(mPlus, mr, locToScan, true));

					// Continue searching one past the start of this match, so overlapping hits are found.
					if (mr.start() + 1 != locToScan.getLength()) {
						// region() resets the matcher so the next find starts here. Its end
						// assumes the sequence is as long as the Location.
						mPlus.region(mr.start() + 1, locToScan.getLength());
					}
				}
			}

			if (minusStrand) {
				while (!cancelRequested && mMinus.find()) {
					mr = mMinus.toMatchResult();

					notifyListeners(getHitLocation(mMinus, mr, locToScan, false));

					// Continue searching one past the start of this match, so overlapping hits are found.
					if (mr.start() + 1 != locToScan.getLength()) {
						mMinus.region(mr.start() + 1, locToScan.getLength());
					}
				}
			}
		}

		// The null end marker is sent only when the scan was not cancelled.
		if (!cancelRequested) {
			notifyListeners(null);
		}
	}

	public List<Location> startScanInForeground(final String searchString, final int maxNumberHits) {
		final List<Location> hits = new ArrayList<Location>();
		final SelectionListener<Location> collector = new SelectionListener<Location>() {

			@Override
			public void newSelection(final Location hit) {
				// Cancelling inside the callback stops the loop at its next cancel check. The list
				// is returned on the calling thread once doScan ends.
				if (hits.size() >= maxNumberHits) {
					SequenceScannerBasic.this.cancelRequested();
				} else if (hit != null) {
					hits.add(hit);
				}
			}
		};
		addListener(collector);
		try {
			doScan(searchString);
		} finally {
			removeListener(collector);
		}
		return hits;
	}

	/**
	 * Use when scanning for multiple search strings, but using the same scanner instance. The next scan will continue as if it were the first scan (since all
	 * the listeners are still here).
	 */
	public void resetCancelState() {
		cancelRequested = false;
	}

	public void startScanInBackground(final String searchString) {
		final Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				doScan(searchString);
			}
		});
		t.start();
	}

	/**
	 * Calculates the full Location for the hit, offsetting the match by the minimum of the scanned Location.
	 * 
	 * @param m
	 * @param mr
	 * @return
	 */
	private synchronized Location getHitLocation(final Matcher m, final MatchResult mr, final Location locScanned, final boolean isPlus) {

		final int start = mr.start(); // inclusive
		// The match end is exclusive, so x2 is inclusive. With min 100 and a match from 3 to 7,
		// the hit spans 103 to 106.
		final int x1 = start + locScanned.getMin();
		final int x2 = x1 + (mr.end() - start - 1);

		// Minus-strand hits keep plus-strand coordinates and differ only in the strand flag.
		return new Location(x1, x2, isPlus, locScanned.getSequence());
	}

	private synchronized void notifyListeners(final Location hitOrNull) {
		for (final SelectionListener<Location> listener : listeners) {
			listener.newSelection(hitOrNull);
		}
	}

	public synchronized void addListener(final SelectionListener<Location> listener) {
		listeners.add(listener);
	}

	public synchronized void removeListener(final SelectionListener<Location> listener) {
		listeners.remove(listener);
	}

	@Override
	public void cancelRequested() {
		this.cancelRequested = true;
	}

}
