package gui.menus.workers;

/**
 * Interface for checking whether cancellation was requested
 *
 */
public interface CancelRequester {
	/**
	 * Returns true once cancellation has been asked for. Long-running steps poll it between units
	 * of work.
	 */
	boolean isCancelRequested();

}
