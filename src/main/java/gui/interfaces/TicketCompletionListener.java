/*
 * Callback for a WorkTicket that either completes with a T result or is cancelled.
 */
package gui.interfaces;

import utilities.gui.WorkTicket;

public interface TicketCompletionListener<T> {

	public void ticketCompleted(T t, WorkTicket<T> ticket);
	public void ticketCancelled(WorkTicket<T> ticket);

}
