package utilities.sequence;

import annotations.location.Location;

import gui.interfaces.CancelListener;
import gui.interfaces.SelectionListener;

import java.util.List;

/**
 * Used to scan instances of Locations or FASTA sequences. The results are the locations of the hits or text hits, respectively. This interface can also be
 * implemented by objects that are themselves containers for Locations or FASTA sequences.
 * 
 * Scanning of FASTA sequences implies that all matched text in a sequence must be returned.
 * 
 * Scanning of Locations lets implementations return whole or partial hits, as defined by the implementation.
 * 
 * The last hit must be null.
 */
public interface SeqScannable extends CancelListener {

	/**
	 * Start the scan, with the scan results going to listeners.
	 */
	public void startScanInBackground();

	/**
	 * 
	 * @param maxNumberHits
	 *            Limit how many hits to retrieve. Use Integer.MAX_VALUE to get all hits.
	 * @return Hits
	 */
	public List<Location> startScanInForeground(int maxNumberHits);

	/**
	 * Listeners receive each hit and then null as the end marker, so they must check for null
	 * before using a hit.
	 */
	public void addListener(SelectionListener<Location> listener);

	public void removeListener(SelectionListener<Location> listener);
}
