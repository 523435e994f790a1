/*
 * Callback given each motif result that a search task publishes.
 */
package utilities.motiffinding;

public interface MotifResultListener {

	public void newMotifResult(MotifSearchResult msr);
}
